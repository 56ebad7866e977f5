/*
 * Shows a reader's bookmarks with a check box that appears only in check mode, a position label
 * and a chapter line. bookType picks the label: 0 shows the bookmark's total percentage, and any
 * other value shows its current itemref followed by a page suffix.
 */
package com.mileno.B2BLib.ebook0010.adapter;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.draledex.commonlib.util.StringUtil;
import com.mileno.B2BLib.ebook0010.R;
import com.mileno.B2BLib.ebook0010.model.Bookmark;
import com.mileno.B2BLib.ebook0010.model.ViewerToc;

import java.util.ArrayList;
import java.util.List;

public class ViewerBookmarkAdapter extends SelectableAdapter<Bookmark> {

	private ArrayList<ViewerToc> tocList = new ArrayList<ViewerToc>();
	
	private int bookType;
	
	public ViewerBookmarkAdapter(Context context, int resource, List<Bookmark> objects, int bookType) {
		super(context, resource, objects);
		
		this.bookType = bookType;
	}

	@Override
	public AbstractViewHolder initView(View view) {
		ViewHolder holder = new ViewHolder();
		holder.check = (CheckBox) view.findViewById(R.id.check);
		holder.page = (TextView) view.findViewById(R.id.item_text_page);
		holder.date = (TextView) view.findViewById(R.id.item_text_date);
		holder.chapter = (TextView) view.findViewById(R.id.item_text_chapter);
		
		return holder;
	}

	@Override
	public void setView(AbstractViewHolder viewHolder, int position, Bookmark item) {
		ViewHolder holder = (ViewHolder) viewHolder;
		holder.check.setVisibility(checkMode ? View.VISIBLE : View.GONE);

		if (bookType == 0) {
			// The value is cast to int before the percent sign is added, so any fractional part is
			// dropped.
			holder.page.setText((int) item.getTotalPercentage() + "%");
			
			// A negative percentage hides the label but keeps its space in the row.
			holder.page.setVisibility(item.getTotalPercentage() < 0 ? View.INVISIBLE : View.VISIBLE);
		} else {
			holder.page.setText(item.getCurrentItemref() + " 페이지");
		}
		String date = item.getCreatedTime();
		// Strings of four characters or fewer are kept whole; longer ones lose their last four, so
		// abcdefgh becomes abcd.
		if(date.length() > 4) {
			date = item.getCreatedTime().substring(0, item.getCreatedTime().length() - 4);
		}
		// The trimmed created time stands in for the chapter when the chapter is empty; the
		// separate date view is filled but hidden.
		holder.chapter.setText(StringUtil.isEmpty(item.getChapter()) ? date : item.getChapter());
		holder.date.setText(date);
		holder.date.setVisibility(View.GONE);

	}
	
	public void setTocList(ArrayList<ViewerToc> tocList) {
		this.tocList = tocList;
	}
	
	private static class ViewHolder extends AbstractViewHolder {
		CheckBox check;
		TextView chapter;
		TextView page;
		TextView date;
	}

}
