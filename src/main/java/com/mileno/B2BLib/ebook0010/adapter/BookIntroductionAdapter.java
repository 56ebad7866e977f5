/*
 * Shows a book's introduction texts as a list of header-and-body rows. The constructor runs
 * initData once. initData turns each non-empty text field of the book into an Item with a fixed
 * tag and a localized header. getView then binds items by position, and getItem exposes the tag
 * rather than the Item itself. The list is fixed at construction and never changes afterwards.
 */
package com.mileno.B2BLib.ebook0010.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mileno.B2BLib.ebook0010.R;
import com.mileno.B2BLib.ebook0010.common.StringUtil;
import com.mileno.B2BLib.ebook0010.model.Book;

import java.util.ArrayList;

public class BookIntroductionAdapter extends BaseAdapter
{
    private static final int LAYOUT_ID = R.layout.list_item_introduction;

    private Context context;
    private ArrayList<BookIntroductionAdapter.Item> itemList;
    /**
     * When true, row 0 gets the middlebar_01 header background; every other row gets middlebar_02.
     */
    private boolean firstItemShadow = true;

    public BookIntroductionAdapter(Context context, Book book)
    {
        this.context = context;
        this.itemList = new ArrayList<BookIntroductionAdapter.Item>();

        initData(book);

    }
    
    /**
     * Only rows bound after this call pick up the new value, because the adapter does not call
     * notifyDataSetChanged itself.
     */
    public void setFirstItemShadow(boolean show){
    	this.firstItemShadow = show;
    }

    @Override
    public int getCount()
    {
        return itemList.size();
    }

    /**
     * Returns the Item's tag string, such as "introduction_author", so callers can tell which
     * field a row shows even when earlier fields were skipped.
     */
    @Override
    public Object getItem(int position)
    {
        return itemList.get(position).getTag();
    }

    @Override
    public long getItemId(int position)
    {
        // Row ids are positions, which is enough because the item list never changes after
        // construction.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(LAYOUT_ID, null);

            ViewHolder viewHolder = new ViewHolder();

            viewHolder.headerLayout = convertView.findViewById(R.id.layout_header);
            viewHolder.header = (TextView) convertView.findViewById(R.id.textview_header);
            viewHolder.contents = (TextView) convertView.findViewById(R.id.textview_contents);

            convertView.setTag(viewHolder);

        }

        ViewHolder holder = (ViewHolder) convertView.getTag();
        Item item = itemList.get(position);

        // Both branches set a background, so a recycled row that once showed row 0 is reset when
        // it is bound to another position.
        if(firstItemShadow && position == 0)
        	holder.headerLayout.setBackgroundResource(R.drawable.middlebar_01);
        else
        	holder.headerLayout.setBackgroundResource(R.drawable.middlebar_02);

        holder.header.setText(item.getTitle());
        holder.contents.setText(item.getContent());

        return convertView;
    }

    /**
     * Adds up to five items in a fixed order: book, author, contents, media review, publisher
     * review. Empty fields are skipped, so positions shift. For example, with only the author and
     * publisher review set, position 0 is the author and position 1 is the publisher review.
     */
    private void initData(Book book)
    {
        Log.d("SRman", "Book[" + book.getIntroductionBook()+"]");
        Resources r = context.getResources();
        
        if(!StringUtil.isEmpty(book.getIntroductionBook()))
        	itemList.add(new Item("introduction_book", r.getString(R.string.introduction_book), book.getIntroductionBook()));
        
        if(!StringUtil.isEmpty(book.getIntroductionAuthor()))
        	itemList.add(new Item("introduction_author", r.getString(R.string.introduction_author), book.getIntroductionAuthor()));
        
        if(!StringUtil.isEmpty(book.getIntroductionContents()))
        	itemList.add(new Item("introduction_contents", r.getString(R.string.introduction_contents), book.getIntroductionContents()));
        
        if(!StringUtil.isEmpty(book.getReviewMedia()))
        	itemList.add(new Item("review_media", r.getString(R.string.review_media), book.getReviewMedia()));
        
        if(!StringUtil.isEmpty(book.getReviewPublisher()))
        	itemList.add(new Item("review_publisher", r.getString(R.string.review_publisher), book.getReviewPublisher()));
    }

    private static class ViewHolder
    {
    	View headerLayout;
        TextView header;
        TextView contents;
    }

    /**
     * One row: tag identifies the source field, header is the localized title and contents is the
     * book's text for it.
     */
    private class Item
    {
        private String tag;
        private String header;
        private String contents;

        public Item(String tag, String header, String contents)
        {
            this.tag = tag;
            this.header = header;
            this.contents = contents;
        }

        public String getTag()
        {
            return tag;
        }

        public String getTitle()
        {
            return header;
        }

        public String getContent()
        {
            return contents;
        }
    }
}
