/*
 * List adapter that shows annotation replies, one TextView per row in the form author: contents.
 * It works on its own copy of the replies, so add() changes only the adapter's list and then tells
 * attached list views to refresh.
 */
package udk.android.reader.view.pdf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import udk.android.reader.pdf.PDF;
import udk.android.reader.pdf.annotation.Annotation;
import udk.android.reader.pdf.annotation.Reply;

/**
 * 주석의 답글들: 한 줄에 "작성자: 내용"
 */
public class AnnotationReplyListAdapter extends BaseAdapter {

	private final List<Reply> replies;

	public AnnotationReplyListAdapter(PDF pdf, Annotation annotation, List<Reply> replies) {
		// A null list gives an empty adapter; otherwise the list is copied, so later changes to
		// the caller's list do not show here.
		this.replies = replies == null ? new ArrayList<Reply>() : new ArrayList<Reply>(replies);
	}

	void add(Reply reply) {
		replies.add(reply);
		// Needed so the attached ListView recounts rows and draws the new reply.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() { return replies.size(); }

	@Override
	public Reply getItem(int position) { return replies.get(position); }

	@Override
	public long getItemId(int position) { return replies.get(position).getRefNo(); }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused when it is a TextView; otherwise a new plain TextView is made
		// with the parent's context.
		TextView text = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
		Reply r = getItem(position);
		// A null author or null contents shows as empty text, so a reply with neither shows just
		// ": ".
		text.setText((r.getAuthor() == null ? "" : r.getAuthor()) + ": " + (r.getContents() == null ? "" : r.getContents()));
		return text;
	}
}
