/*
 * Shows diary entries either as a month calendar with a per-day list or as one full list, and the
 * chosen layout is stored in shared preferences. Calendar callbacks drive changeMonth, which loads
 * that month's entries from the local DB, buckets them by day in diaryMap and marks those days.
 * changeDay then copies one bucket into the day list, so it depends on changeMonth having run for
 * that month. The full list is filled asynchronously: refreshDiaryList starts a Sync whose results
 * come back to cloudHandler as SYNC_DIARY_LIST, then SET_DIARY_LIST. Each DB query is wrapped in
 * open() and close().
 */
package com.mileno.B2BLib.ebook0010.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import android.app.Fragment;

import com.mileno.B2BLib.ebook0010.R;
import com.mileno.B2BLib.ebook0010.adapter.DiaryAdapter;
import com.mileno.B2BLib.ebook0010.common.DateUtil;
import com.mileno.B2BLib.ebook0010.common.Sync;
import com.mileno.B2BLib.ebook0010.common.Util;
import com.mileno.B2BLib.ebook0010.model.Book;
import com.mileno.B2BLib.ebook0010.model.Diary;
import com.mileno.B2BLib.ebook0010.storage.DbController;
import com.mileno.B2BLib.ebook0010.storage.SharedPreferenceController;
import com.mileno.B2BLib.ebook0010.widget.CalendarView;

import java.util.ArrayList;
import java.util.HashMap;

import org.joda.time.DateMidnight;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;

public class DiaryFragment extends Fragment {
    /**
     * Message codes handled by cloudHandler; the Sync calls here are handed that handler.
     */
    public static final int SYNC_DIARY_LIST = 100;
    public static final int SET_DIARY_LIST = 200;

    private SharedPreferenceController spController;

    // 캘린더
    private View diaryCalendarView;
    private TextView monthText;
    private Button prevButton;
    private Button nextButton;
    private CalendarView calendar;
    private DateTimeFormatter monthTextFormatter;
    /**
     * Keyed by day of month for the displayed month only; changeMonth clears and rebuilds it on
     * each change.
     */
    private HashMap<Integer, ArrayList<Diary>> diaryMap;
    private ListView listViewC;
    private ArrayList<Diary> diaryListC;
    private DiaryAdapter diaryAdapterC;

    // 리스트
    private View diaryListView;
    private ListView listViewL;
    private ArrayList<Diary> diaryListL;
    private DiaryAdapter diaryAdapterL;

    private DbController dbController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_diary, container, false);
        setHasOptionsMenu(true);

        Resources res = getResources();
        dbController = new DbController(getActivity());
        spController = new SharedPreferenceController(getActivity());

        // 캘린더
        diaryCalendarView = view.findViewById(R.id.layout_diary_calendar);

        monthText = (TextView) view.findViewById(R.id.textview_month);
        prevButton = (Button) view.findViewById(R.id.button_prev);
        nextButton = (Button) view.findViewById(R.id.button_next);

        calendar = (CalendarView) view.findViewById(R.id.calendar);
        listViewC = (ListView) view.findViewById(R.id.listview_in_diary_calendar);
        diaryListC = new ArrayList<Diary>();
        diaryMap = new HashMap<Integer, ArrayList<Diary>>();
        diaryAdapterC = new DiaryAdapter(getActivity(), diaryListC);

        // Builds text as a four-digit year, the year suffix string and a space, then the month
        // number with no leading zero, the month suffix and a space.
        monthTextFormatter =
                new DateTimeFormatterBuilder().appendYear(4, 4).appendLiteral(res.getString(R.string.year) + " ")
                        .appendMonthOfYear(1).appendLiteral(res.getString(R.string.month) + " ").toFormatter();

        // 리스트
        diaryListView = view.findViewById(R.id.layout_diary_list);
        listViewL = (ListView) view.findViewById(R.id.listview_in_diary_list);
        diaryListL = new ArrayList<Diary>();
        diaryAdapterL = new DiaryAdapter(getActivity(), diaryListL);

        initCalendarView();
        initListView();

        // The stored flag is true when the calendar should show, while toggleView takes
        // showListView, hence the negation.
        toggleView(!spController.isDiaryCalendarViewShow());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        calendar.setCurrentDate(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only OK results refresh. Either handled request code re-reads the shown month and day
        // from the DB and restarts the list sync.
        if (resultCode != Activity.RESULT_OK)
            return;
        switch (requestCode) {
            case 90:
            case 91:
                changeMonth(calendar.getCurrentDate());
                changeDay(calendar.getCurrentDate());
                refreshDiaryList();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_diary, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unhandled items return false so other handlers can process them.
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.menu_write:
                Util.openDiaryWrite(this, null);
                result = true;
                break;
        }
        return result;
    }

    private void initCalendarView() {
        listViewC.setAdapter(diaryAdapterC);
        listViewC.setItemsCanFocus(false);
        listViewC.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Util.openDiaryDetailInfo(DiaryFragment.this, diaryAdapterC.getItem(position));
            }
        });

        // A month change rebuilds the marks and the map, and a day change filters from that map;
        // prev and next buttons only move the calendar and rely on these callbacks.
        calendar.setCalendarListener(new CalendarView.CalendarListener() {
            @Override
            public void onMonthChanged(CalendarView cal, DateMidnight date, boolean firstDayChanged) {
                changeMonth(date);
            }

            @Override
            public void onDayChanged(CalendarView cal, DateMidnight date) {
                changeDay(date);
            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calendar.movePrevMonth();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calendar.moveNextMonth();
            }
        });
    }

    private void initListView() {
        diaryAdapterL.setAdapterType(1);
        listViewL.setAdapter(diaryAdapterL);
        listViewL.setItemsCanFocus(false);
        listViewL.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Util.openDiaryDetailInfo(DiaryFragment.this, diaryAdapterL.getItem(position));
            }
        });

        // The full list stays empty until SET_DIARY_LIST arrives, and if the user is logged in but
        // not in service mode, nothing fills it.
        refreshDiaryList();
    }

    private void changeMonth(DateMidnight date) {
        // Old marks are cleared so days from the previous month are not left marked.
        diaryMap.clear();
        calendar.clearMark();

        String dateStr = DateUtil.toFormattedString(date.toDateTime());
        monthText.setText(DateUtil.toFormattedString(monthTextFormatter, dateStr));

        dbController.open();
        // Diary.DIARY_GROUP_KEY_FORMATTER turns the date into the key that selects this month's
        // rows.
        String groupKey = DateUtil.toFormattedString(Diary.DIARY_GROUP_KEY_FORMATTER, dateStr);
        ArrayList<Diary> list = dbController.getDiaryListByGroupKey(groupKey);
        dbController.close();

        for (Diary diary : list) {
            // Each day is marked only when its bucket is first created. For example, three entries
            // on day 5 and one on day 12 give {5: 3 entries, 12: 1 entry} and exactly two marks.
            Integer key = DateUtil.toDateTime(diary.getCreatedTime()).getDayOfMonth();
            ArrayList<Diary> dayList = diaryMap.get(key);
            if (dayList == null) {
                dayList = new ArrayList<Diary>();
                diaryMap.put(key, dayList);
                calendar.mark(key);
            }
            dayList.add(diary);
        }
    }

    private void changeDay(DateMidnight date) {
        diaryListC.clear();

        Integer day = date.getDayOfMonth();
        // Days with no entries leave the list empty, but it is still cleared and refreshed.
        if (diaryMap.containsKey(day))
            diaryListC.addAll(diaryMap.get(day));

        diaryAdapterC.notifyDataSetChanged();
    }

    private void refreshDiaryList() {
        try{
            // Logged out: the list is emptied. In service mode, locally flagged deleted or
            // inserted rows, newest first, are sent to Sync.syncDiary. Any exception ends the
            // refresh with the list unchanged.
            if (!spController.isLogined()) {
                diaryListL.clear();
                diaryAdapterL.notifyDataSetChanged();
                return;
            } else {
                if (spController.isServiceMode()) {
                    // 삭제 또는 추가된 목록 검색
                    dbController.open();
                    ArrayList<Diary> deleteList = dbController.getDiaryList(null, "diary_delete_flag = 1 or diary_insert_flag = 1", null, null, null, "created_time DESC");
                    dbController.close();
                    Sync sync = new Sync(getActivity());
                    sync.syncDiary(cloudHandler, deleteList);
                }
            }
        }catch(Exception e){
        }
    }

    private void getDiaryList() {
        dbController.open();
        // Local books matching the product filter are passed to Sync.getDiaryList, whose reply is
        // posted to cloudHandler.
        ArrayList<Book> myBookList = dbController.getBookList(null, "product!= 4", null, null, null, null);
        dbController.close();

        Sync sync = new Sync(getActivity());
        sync.getDiaryList(cloudHandler, myBookList);
    }

    // 수신한 데이터 처리
    private Handler cloudHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // SYNC_DIARY_LIST means the upload step finished, so the download starts.
            // SET_DIARY_LIST reloads every row not flagged deleted, newest first, into the same
            // list object the adapter holds.
            switch (msg.what) {
                case SYNC_DIARY_LIST:
                    getDiaryList();
                    break;
                case SET_DIARY_LIST:
                    dbController.open();
                    ArrayList<Diary> diaryList = dbController.getDiaryList(null, "diary_delete_flag!= 1", null, null, null, "created_time DESC");
                    dbController.close();

                    diaryListL.clear();
                    diaryListL.addAll(diaryList);

                    diaryAdapterL.notifyDataSetChanged();
                    break;
            }
        }
    };

    private void toggleView() {
        // Flips the current layout: when the calendar is visible the list is shown, and the
        // reverse.
        toggleView(diaryCalendarView.getVisibility() == View.VISIBLE);
    }

    /**
     * Saves the choice before switching, so the next onCreateView opens the same layout. INVISIBLE
     * keeps both layouts' space.
     */
    private void toggleView(boolean showListView) {
        if (showListView) {
            spController.setDiaryCalendarViewShow(false);
            diaryCalendarView.setVisibility(View.INVISIBLE);
            diaryListView.setVisibility(View.VISIBLE);
        } else {
            spController.setDiaryCalendarViewShow(true);
            diaryCalendarView.setVisibility(View.VISIBLE);
            diaryListView.setVisibility(View.INVISIBLE);
        }
    }
}
