/*
 * Lists books on the shelf. Each row shows a cover, title, author, and the created and due dates.
 * For four content codes it also shows a circular reading-progress indicator. getView binds one
 * row per position and maintains holderMap, which maps a book id to the holder currently showing
 * that book. Two optional listeners are wired on every bind. The view button reports the read
 * action and a tap on the row reports the detail action, each with that row's book.
 */
package com.mileno.B2BLib.ebook0010.adapter;

import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mileno.B2BLib.ebook0010.R;
import com.mileno.B2BLib.ebook0010.activity.CircularProgressBar;
import com.mileno.B2BLib.ebook0010.common.DateUtil;
import com.mileno.B2BLib.ebook0010.model.Book;
import com.mileno.B2BLib.ebook0010.widget.BookImageView;

import java.util.ArrayList;
import java.util.HashMap;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class BookShelfAdapter extends ArrayAdapter<Book> {
	
    private static final int PROGRESS_MAX = 100;
    private static final int LAYOUT_ID = R.layout.list_item_books_new;
    /**
     * Sentinel held by a holder that is not currently recorded in holderMap for any book.
     */
    private static final long BOOK_ID_NONE = -1;

    /**
     * The pattern contains spaces, but getView strips all whitespace from its output, so dates
     * appear as year.month.day with a zero-padded month and day.
     */
    private static final DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy. MM. dd");
    
    public interface OnReadButtonClickListener {
        public void onClick(Book book);
    }

    public interface OnBookDetailClickListener {
        public void onClick(Book book);
    }
	
	private ArrayList<Book> items;
	private HashMap<Long, ViewHolder> holderMap;
	private OnReadButtonClickListener OnReadButtonClickListener;
	private OnBookDetailClickListener OnBookDetailClickListener;

	public BookShelfAdapter(Context context, ArrayList<Book> items) {
		super(context, LAYOUT_ID, items);
		this.items = items;
		holderMap = new HashMap<Long, ViewHolder>();
	}
	
    public void setOnReadButtonClickListener(OnReadButtonClickListener l) {
        OnReadButtonClickListener = l;
    }

    public void setOnBookDetailClickListener(OnBookDetailClickListener l) {
        OnBookDetailClickListener = l;
    }
    
    /**
     * Linear search by book id that skips null entries and returns null when no book matches.
     * Because it overloads ArrayAdapter.getItem(int), an int argument still resolves to the
     * position-based method, as in getView; only a long argument reaches this one.
     */
    public Book getItem(long bookId){
    	for(Book book : items){
    		if(book != null && book.getBookId() == bookId){
    			return book;
    		}
    	}
    	return null;
    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(LAYOUT_ID, null);

			ViewHolder holder = new ViewHolder();
			holder.bookId = BOOK_ID_NONE;
			holder.textView_Title = (TextView) convertView.findViewById(R.id.textview_title);
	        holder.textView_Author = (TextView) convertView.findViewById(R.id.textview_author);
	        holder.textView_CreatedDate = (TextView) convertView.findViewById(R.id.textview_createdDate);
	        holder.textView_DueDate = (TextView) convertView.findViewById(R.id.textview_dueDate);
	        holder.textView_Progress = (TextView) convertView.findViewById(R.id.studydegree);
	        holder.progressBar = (CircularProgressBar) convertView.findViewById(R.id.progressbar);
			holder.imageView = (BookImageView) convertView.findViewById(R.id.imageview);
			holder.viewButton = (ImageButton) convertView.findViewById(R.id.button_view);
			
			convertView.setTag(holder);
		}
		
		final Book book = getItem(position);
		ViewHolder holder = (ViewHolder) convertView.getTag();

		Log.i("SRman", "Book INFO["+book+"] BOOKID["+holder.bookId+"] getBookId["+(book != null ? String.valueOf(book.getBookId()) : "null")+"]");
		// When a holder is bound to a different book, any other holder recorded for that id is
		// reset to BOOK_ID_NONE before this holder replaces it. As a result each id maps to at
		// most one holder. A null book leaves the holder's id and its previous texts unchanged.
		if(book != null && holder.bookId != book.getBookId()){
			holder.bookId = book.getBookId();
			if(holderMap.containsKey(book.getBookId())){
				ViewHolder holder2 = holderMap.remove(book.getBookId());
				holder2.bookId = BOOK_ID_NONE;
			}
			holderMap.put(book.getBookId(), holder);
		}

		if(book != null){
	        // ePub과 PDF는 0~100 퍼센트, 그 외는 0~1 비율로 진행률을 계산한다.
	        if (book.getComCode().equalsIgnoreCase("Y2BK") || book.getComCode().equalsIgnoreCase("eKPC") || book.getComCode().equalsIgnoreCase("KPC") || book.getComCode().equalsIgnoreCase("Y2PK")) {
	            int progress = 0;

	            if (book.getFileExt().equalsIgnoreCase("epub") || book.getFileExt().equalsIgnoreCase("pdf")) {
	                // Here the stored value is already a percentage. The cast truncates, so 99.9
	                // shows as 99, and anything outside 0..100 falls back to 0.
	                progress = (int) book.getTotalPercentage();

	                if (progress < 0 || progress > 100)
	                    progress = 0;

	            }else {
	                // Other formats store a 0..1 ratio, so 0.42 becomes 42. A ratio above 1.0,
	                // such as 1.5, gives 150 and is reset to 0.
	                progress = (int) (book.getTotalPercentage() * 100);

	                if (progress < 0 || progress > 100)
	                    progress = 0;

	            }

	            holder.progressBar.setProgress(progress);
	            holder.textView_Progress.setText(progress + "%");
	            holder.progressBar.setVisibility(View.VISIBLE);
	            holder.textView_Progress.setVisibility(View.VISIBLE);

	        } else {
	            // INVISIBLE rather than GONE keeps the space of both views, so rows keep the same
	            // layout whether or not progress is shown.
	            holder.progressBar.setVisibility(View.INVISIBLE);
	            holder.textView_Progress.setVisibility(View.INVISIBLE);
	        }

	        holder.imageView.setBook(book, true, true);
	        holder.textView_Title.setText(book.getTitle());
	        holder.textView_Author.setText(Html.fromHtml("<FONT COLOR='#555555' size='24'>글쓴이 : </FONT>" + "<FONT COLOR='#555555' size='24'>" + book.getAuthor() + "</FONT>"));
	        holder.textView_CreatedDate.setText(Html.fromHtml("<FONT COLOR='#555555' size='24'>생성일 : </FONT>" + "<FONT COLOR='#555555' size='24'>" + DateUtil.toFormattedString(formatter, book.getCreatedTime()).replaceAll("\\s","") + "</FONT>"));
	        holder.textView_DueDate.setText(Html.fromHtml("<FONT COLOR='#555555' size='24'>만료일 : </FONT>" + "<FONT COLOR='#555555' size='24'>" + DateUtil.toFormattedString(formatter, book.getDueTime()).replaceAll("\\s","") + "</FONT>"));
	    }

		// Listeners are replaced on every bind, so a recycled row always reports the book of its
		// current position. The listener fields are read at click time, so setting them after
		// binding still takes effect.
		holder.viewButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (OnReadButtonClickListener != null) {
					OnReadButtonClickListener.onClick(book);
				}
			}
		});
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (OnBookDetailClickListener != null) {
					OnBookDetailClickListener.onClick(book);
				}
			}
		});

		return convertView;
	}
	
	private static class ViewHolder {
		long bookId;
		BookImageView imageView;
		ImageButton viewButton;
        TextView textView_Title;
        TextView textView_Author;
        TextView textView_CreatedDate;
        TextView textView_DueDate;
        TextView textView_Progress;
        CircularProgressBar progressBar;
	}

}
