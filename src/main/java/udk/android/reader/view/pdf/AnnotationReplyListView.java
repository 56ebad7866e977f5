/*
 * ListView of annotation replies that is bound to the given adapter when it is built and passes
 * new replies to it.
 */
package udk.android.reader.view.pdf;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import udk.android.reader.pdf.annotation.Reply;

/**
 * 주석 내용 아래의 답글 목록
 */
public class AnnotationReplyListView extends ListView {

	private final AnnotationReplyListAdapter adapter;

	public AnnotationReplyListView(Context context, AttributeSet attrs, AnnotationReplyListAdapter adapter) {
		super(context, attrs);
		this.adapter = adapter;
		setAdapter(adapter);
	}

	/**
	 * Goes through the adapter, which adds the reply to its copy and triggers the list refresh.
	 */
	public void add(Reply reply) { adapter.add(reply); }
}
