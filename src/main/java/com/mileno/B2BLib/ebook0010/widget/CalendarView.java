/*
 * A month calendar built as one horizontal row per week, Sunday to Saturday, with seven cells in
 * each row. A cell's offset in days from the first shown Sunday maps to row offset/7 and column
 * offset%7. setCurrentDate drives everything: a date in another month rebuilds the grid and fires
 * onMonthChanged then onDayChanged, while a date in the same month only moves the current-day
 * highlight and fires onDayChanged. Tapping a cell, including one from a neighbouring month, calls
 * the same method with isInner true. Set the listener before the first date so the initial
 * callbacks arrive, and set a date before calling mark.
 */
package com.mileno.B2BLib.ebook0010.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mileno.B2BLib.ebook0010.R;

import java.util.ArrayList;

import org.joda.time.DateMidnight;
import org.joda.time.DateTimeConstants;
import org.joda.time.Days;

public class CalendarView extends LinearLayout {

    private CalendarListener calendarListener;

    private Context context;
    /**
     * The selected day, null until the first setCurrentDate; the grid always shows this date's
     * month.
     */
    private DateMidnight currentDate;
    private DateMidnight firstDateOfMonth;
    private DateMidnight lastDateOfMonth;
    /**
     * The grid bounds: the Sunday on or before the 1st and the Saturday on or after the last day
     * of the month.
     */
    private DateMidnight firstDateOfCalendar;
    private DateMidnight lastDateOfCalendar;
    /**
     * The Saturday that closes the second-to-last row; cells after it form the bottom row and get
     * the bottom backgrounds.
     */
    private DateMidnight weekBeforeLastDateOfCalendar;

    /**
     * Drawable resource ids for cell edges and day highlights, chosen by cell position in setTime.
     */
    private int backgroundLeft;
    private int backgroundCenter;
    private int backgroundRight;
    private int backgroundBottomLeft;
    private int backgroundBottomCenter;
    private int backgroundBottomRight;
    private int backgroundToday;
    private int backgroundCurrent;
    private int backgroundTransparent;
    private int todayColor;
    private int defaultColor;
    private int sundayColor;
    private int otherColor;

    private ArrayList<DateMidnight> dateList;

    public CalendarView(Context context) {
        super(context);
        init();
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CalendarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setCalendarListener(CalendarListener listener) {
        calendarListener = listener;
    }

    /**
     * Moving to day 1 first makes the 1st the current date of the new month; for example the 15th
     * of one month becomes the 1st of the previous month.
     */
    public void movePrevMonth() {
        if (currentDate == null) {
            return;
        }
        setCurrentDate(currentDate.withDayOfMonth(1).minusMonths(1), false);
    }

    public void moveNextMonth() {
        if (currentDate == null) {
            return;
        }
        setCurrentDate(currentDate.withDayOfMonth(1).plusMonths(1), false);
    }

    public DateMidnight getCurrentDate() {
        return currentDate;
    }

    public void setCurrentDate(DateMidnight date) {
        setCurrentDate(date, false);
    }

    /**
     * Needs a grid already built. Joda's withDayOfMonth rejects a day that the current month does
     * not have.
     */
    public void mark(int day) {
        DateMidnight markDate = currentDate.withDayOfMonth(day);
        CalendarItemView itemView = getItemView(Days.daysBetween(firstDateOfCalendar, markDate).getDays());
        itemView.mark();
    }
    
    /**
     * Walks every row and all seven cells, so it also clears markers on days from neighbouring
     * months.
     */
    public void clearMark() {
        for (int i = 0; i < getChildCount(); i++) {
            for (int j = 0; j < 7; j++) {
                final CalendarItemView itemView = (CalendarItemView) ((LinearLayout) getChildAt(i)).getChildAt(j);
                itemView.unmark();
            }
        }
    }

    private void init() {
        context = getContext();
        Resources resources = context.getResources();
        setOrientation(LinearLayout.VERTICAL);

        backgroundLeft = R.drawable.calendar_center_left;
        backgroundCenter = R.drawable.calendar_center_center;
        backgroundRight = R.drawable.calendar_center_right;
        backgroundBottomLeft = R.drawable.calendar_bottom_left;
        backgroundBottomCenter = R.drawable.calendar_bottom_center;
        backgroundBottomRight = R.drawable.calendar_bottom_right;
        backgroundToday = R.drawable.calendar_sel_1;
        backgroundCurrent = R.drawable.calendar_sel_0;
        backgroundTransparent = R.drawable.calendar_sel_2;

        todayColor = resources.getColor(R.color.white);
        defaultColor = resources.getColor(R.color.black);
        sundayColor = resources.getColor(R.color.red);
        otherColor = resources.getColor(R.color.gray);

        dateList = new ArrayList<DateMidnight>();
    }

    private void setCurrentDate(DateMidnight date, boolean isInner) {
        // A null date resets to today through the public overload, so that path reports isInner
        // false.
        if (date == null) {
            currentDate = null;
            setCurrentDate(DateMidnight.now());
            return;
        } else if (date.isEqual(currentDate)) {
            return;
        } else if (currentDate == null || date.getMonthOfYear() != currentDate.getMonthOfYear()
                || date.getYear() != currentDate.getYear()) {
            // currentDate is updated before any cells are built, because setTime compares each
            // cell against it for the other-month colour and the current-day highlight.
            currentDate = date;

            firstDateOfMonth = currentDate.withDayOfMonth(1);
            // Joda numbers days Monday 1 to Sunday 7, so dayOfWeek % 7 runs from 0 for Sunday to 6
            // for Saturday. Example: a month starting on a Wednesday (3) backs up 3 days to
            // Sunday; one starting on a Sunday is unchanged.
            firstDateOfCalendar = firstDateOfMonth.minusDays(firstDateOfMonth.getDayOfWeek() % 7);
            lastDateOfMonth = firstDateOfMonth.plusMonths(1).minusDays(1);
            // Example: a month ending on a Thursday (4) extends 6 - 4 = 2 days to Saturday; one
            // ending on a Sunday (0) extends 6 days.
            lastDateOfCalendar = lastDateOfMonth.plusDays(6 - lastDateOfMonth.getDayOfWeek() % 7);
            weekBeforeLastDateOfCalendar = lastDateOfCalendar.minusDays(7);

            LinearLayout week = null;

            removeAllViews();
            // The loop starts on a Sunday and ends on a Saturday, so each row is created on a
            // Sunday and attached on a Saturday with exactly seven cells.
            for (DateMidnight time = firstDateOfCalendar; !time.isAfter(lastDateOfCalendar); time = time
                    .plusDays(1)) {
                if (time.getDayOfWeek() == DateTimeConstants.SUNDAY) {
                    week = new LinearLayout(context);
                    week.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));

                    week.setOrientation(LinearLayout.HORIZONTAL);
                    week.setGravity(Gravity.CENTER_HORIZONTAL);
                    week.setBaselineAligned(false);
                }

                final CalendarItemView calendarItemView = new CalendarItemView();
                calendarItemView.setTime(time);
                week.addView(calendarItemView);

                if (time.getDayOfWeek() == DateTimeConstants.SATURDAY) {
                    addView(week);
                }

                dateList.add(time);
            }
            if (calendarListener != null) {
                calendarListener.onMonthChanged(this, currentDate, isInner);
                calendarListener.onDayChanged(this, currentDate);
            }
        } else {
            // redraw dates
            getItemView(Days.daysBetween(firstDateOfCalendar, currentDate).getDays()).unmarkCurrent();
            // The cell above was found from the old date, so currentDate changes only after that
            // cell has lost its highlight.
            currentDate = date;
            getItemView(Days.daysBetween(firstDateOfCalendar, currentDate).getDays()).markCurrent();

            if (calendarListener != null) {
                calendarListener.onDayChanged(this, currentDate);
            }
        }

    }

    /**
     * Example: offset 10 gives row 1, column 3, which is the second row's Wednesday.
     */
    private CalendarItemView getItemView(int days) {
        final LinearLayout week = (LinearLayout) getChildAt(days / 7);
        return (CalendarItemView) week.getChildAt(days % 7);
    }

    /**
     * On a rebuild onMonthChanged always comes before onDayChanged; isInner is true when a cell
     * tap caused the change.
     */
    public interface CalendarListener {
        public void onDayChanged(CalendarView calendarView, DateMidnight date);

        public void onMonthChanged(CalendarView calendarView, DateMidnight date, boolean isInner);
    }

    /**
     * One day cell. Its colours and backgrounds come from the outer view's fields and currentDate,
     * so it is built only during a rebuild.
     */
    private class CalendarItemView extends FrameLayout {

        private TextView day;
        private ImageView mark;

        private DateMidnight time;
        /**
         * True only for today's cell; markCurrent and unmarkCurrent leave that cell's highlight
         * alone.
         */
        boolean isNow = false;

        public CalendarItemView() {
            super(context);

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.calendar_cell, this);

            day = (TextView) findViewById(R.id.textview);
            mark = (ImageView) findViewById(R.id.imageview);

            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (currentDate == null) {
                        return;
                    }
                    setCurrentDate(time, true);
                }
            });
        }

        public void setTime(DateMidnight time) {
            isNow = DateMidnight.now().equals(time);
            this.time = time;

            day.setText(String.valueOf(time.getDayOfMonth()));
            // Text colour priority: today first, then days outside the current month in the other
            // colour, then Sundays, then the default colour.
            if (isNow) {
                day.setTextColor(todayColor);
            } else if (time.getMonthOfYear() != currentDate.getMonthOfYear()) {
                day.setTextColor(otherColor);
            } else if (time.getDayOfWeek() == DateTimeConstants.SUNDAY) {
                day.setTextColor(sundayColor);
            } else {
                day.setTextColor(defaultColor);
            }

            // Bottom-row cells get the bottom pieces, and in every row Sunday and Saturday take
            // the left and right edges.
            if (time.isAfter(weekBeforeLastDateOfCalendar)) {
                if (time.getDayOfWeek() == DateTimeConstants.SUNDAY) {
                    setBackgroundResource(backgroundBottomLeft);
                } else if (time.getDayOfWeek() == DateTimeConstants.SATURDAY) {
                    setBackgroundResource(backgroundBottomRight);
                } else {
                    setBackgroundResource(backgroundBottomCenter);
                }
            } else {
                if (time.getDayOfWeek() == DateTimeConstants.SUNDAY) {
                    setBackgroundResource(backgroundLeft);
                } else if (time.getDayOfWeek() == DateTimeConstants.SATURDAY) {
                    setBackgroundResource(backgroundRight);
                } else {
                    setBackgroundResource(backgroundCenter);
                }
            }

            // Today's highlight wins over the current-day highlight when both apply.
            if (isNow) {
                day.setBackgroundResource(backgroundToday);
            } else if (time.isEqual(currentDate)) {
                day.setBackgroundResource(backgroundCurrent);
            } else {
                day.setBackgroundResource(backgroundTransparent);
            }
        }

        public void mark() {
            mark.setVisibility(View.VISIBLE);
        }

        public void unmark() {
            mark.setVisibility(View.INVISIBLE);
        }

        public void markCurrent() {
            if (!isNow) {
                day.setBackgroundResource(backgroundCurrent);
            }
        }

        public void unmarkCurrent() {
            if (!isNow) {
                day.setBackgroundResource(backgroundTransparent);
            }
        }
    }

}
