/*
 * Lists diary entries in one of three layouts chosen by adapterType: with a book thumbnail, with a
 * date block, or with a date block plus month headers. getView compares each entry's creation time
 * with those of its neighbours. That comparison decides whether to show a month header above the
 * row and whether to hide the divider below it. For the grouping to look right, entries from the
 * same month must be adjacent. Header and update-time texts come from two formatters built in the
 * constructor from localized year, month and day suffixes.
 */
package com.mileno.B2BLib.ebook0010.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mileno.B2BLib.ebook0010.R;
import com.mileno.B2BLib.ebook0010.common.DateUtil;
import com.mileno.B2BLib.ebook0010.model.Diary;
import com.mileno.B2BLib.ebook0010.widget.BookImageView;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;

public class DiaryAdapter extends ArrayAdapter<Diary> {

    public static final int TYPE_THUMBNAIL_VIEW = 0;
    public static final int TYPE_DAY_VIEW_GROUP_BY_MONTH = 1;
    /**
     * TYPE_DAY_VIEW shows the date block like the grouped mode, but never shows month headers or
     * hides dividers.
     */
    public static final int TYPE_DAY_VIEW = 2;
    
    private static final int LAYOUT_ID = R.layout.list_item_diary;
    
    private int adapterType;
    private Resources r;
    private DateTimeFormatter formatterUpToMonth;
    private DateTimeFormatter formatterUpToTime;
    
    public DiaryAdapter(Context context, ArrayList<Diary> items){
        super(context, LAYOUT_ID, items);
        this.adapterType = TYPE_THUMBNAIL_VIEW;
        r = context.getResources();
        // Produces a four-digit year, the year suffix and a space, then the month without padding
        // followed by the month suffix.
        formatterUpToMonth = new DateTimeFormatterBuilder()
                .appendYear(4, 4)
                .appendLiteral(r.getString(R.string.year) + " ")
                .appendMonthOfYear(1)
                .appendLiteral(r.getString(R.string.month))
                .toFormatter();
        // Produces the month and day unpadded, each followed by its suffix, then the short weekday
        // name and a 24-hour time with a two-digit hour and minute, so five past nine in the
        // morning shows as 09:05.
        formatterUpToTime = new DateTimeFormatterBuilder()
                .appendMonthOfYear(1)
                .appendLiteral(r.getString(R.string.month) + " ")
                .appendDayOfMonth(1)
                .appendLiteral(r.getString(R.string.day) + " ")
                .appendDayOfWeekShortText()
                .appendLiteral(" ")
                .appendHourOfDay(2)
                .appendLiteral(":")
                .appendMinuteOfHour(2)
                .toFormatter();
    }
    
    /**
     * Does not refresh the list; rows already on screen switch layout only after
     * notifyDataSetChanged.
     */
    public void setAdapterType(int type) {
        adapterType = type;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null){
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(LAYOUT_ID, null);
            
            ViewHolder holder = new ViewHolder();
            holder.header = (TextView) convertView.findViewById(R.id.textview_header);
            // Keeps the header background from the layout, so a recycled row that was given
            // middlebar_01 at position 0 can be restored when it shows a later header.
            holder.headerBackground = holder.header.getBackground();
            holder.phrase = (ImageView) convertView.findViewById(R.id.imageview_phrase);
            holder.thumbnail = (BookImageView) convertView.findViewById(R.id.imageview);
            holder.layoutDate = (LinearLayout) convertView.findViewById(R.id.layout_date);
            holder.dayOfTheWeek = (TextView) convertView.findViewById(R.id.textview_day_of_the_week);
            holder.day = (TextView) convertView.findViewById(R.id.textview_day);
            holder.title = (TextView) convertView.findViewById(R.id.textview_title);
            holder.contents = (TextView) convertView.findViewById(R.id.textview_contents);
            holder.updatedTime = (TextView) convertView.findViewById(R.id.textview_updated_time);
            holder.divider = convertView.findViewById(R.id.divider);
            convertView.setTag(holder);
        }

        Diary item = getItem(position);
        ViewHolder holder = (ViewHolder) convertView.getTag();
        
        DateTime topTime;
        DateTime current;
        DateTime bottomTime;
        
        // topTime and bottomTime hold the neighbouring entries' creation times; they are null at
        // the first and last row.
        if(position == 0) {
            topTime = null;
        }else {
            topTime = DateUtil.toDateTime(getItem(position-1).getCreatedTime());
        }
        if(position == getCount()-1) {
            bottomTime = null;
        }else {
            bottomTime = DateUtil.toDateTime(getItem(position+1).getCreatedTime());
        }
        current = DateUtil.toDateTime(item.getCreatedTime());
        
        // Example: for entries from March, March and April, the grouped mode shows a header on
        // rows 0 and 2. Every other mode always hides the header.
        if(adapterType == TYPE_DAY_VIEW_GROUP_BY_MONTH 
                && (topTime == null 
                    || topTime.getYear() != current.getYear() 
                    || topTime.getMonthOfYear() != current.getMonthOfYear())){
            holder.header.setVisibility(View.VISIBLE);
        }else {
            holder.header.setVisibility(View.GONE);
        }
        
        if(holder.header.getVisibility() == View.VISIBLE){
            holder.header.setText(DateUtil.toFormattedString(formatterUpToMonth, item.getCreatedTime()));
            if(position == 0) {
                holder.header.setBackgroundResource(R.drawable.middlebar_01);
            }else {
                holder.header.setBackgroundDrawable(holder.headerBackground);
            }
        }

        // type 1: 문장
        if(item.getType() == 1){
            holder.phrase.setVisibility(View.VISIBLE);
        }else{
            holder.phrase.setVisibility(View.INVISIBLE);
        }
        
        if(adapterType == TYPE_THUMBNAIL_VIEW){
            holder.thumbnail.setVisibility(View.VISIBLE);
            holder.layoutDate.setVisibility(View.GONE);
            holder.thumbnail.setBook(item.getBook(), true, true);
        } else {
            holder.thumbnail.setVisibility(View.GONE);
            holder.layoutDate.setVisibility(View.VISIBLE);
            // Only Sunday gets the weekend background; Saturday uses the weekday one.
            if(current.getDayOfWeek() == DateTimeConstants.SUNDAY){
                holder.dayOfTheWeek.setBackgroundResource(R.drawable.calendar_weekend);
            }else{
                holder.dayOfTheWeek.setBackgroundResource(R.drawable.calendar_weekday);
            }
            holder.dayOfTheWeek.setText(current.dayOfWeek().getAsShortText());
            holder.day.setText(String.valueOf(current.getDayOfMonth()));
        }
        
        holder.title.setText(item.getTitle());
        holder.contents.setText(item.getContents());
        holder.updatedTime.setText(DateUtil.toFormattedString(formatterUpToTime, item.getUpdatedTime()));

        // Hides the divider on the last row of a month group, so the next header follows directly.
        // In the example above, row 1 loses its divider, while the very last row keeps it because
        // bottomTime is null.
        if(adapterType == TYPE_DAY_VIEW_GROUP_BY_MONTH 
                && bottomTime != null
                && (bottomTime.getYear() != current.getYear() 
                    || bottomTime.getMonthOfYear() != current.getMonthOfYear())){
            holder.divider.setVisibility(View.GONE);
        }else {
            holder.divider.setVisibility(View.VISIBLE);
        }
        
        return convertView;
    }

    private static class ViewHolder {
        TextView header;
        android.graphics.drawable.Drawable headerBackground;
        ImageView phrase;
        BookImageView thumbnail;
        LinearLayout layoutDate;
        TextView dayOfTheWeek;
        TextView day;
        TextView title;
        TextView contents;
        TextView updatedTime;
        View divider;
    }
}
