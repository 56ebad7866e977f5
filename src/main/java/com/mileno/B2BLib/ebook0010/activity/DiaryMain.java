/*
 * Shows diary entries in two switchable panels: a month calendar that marks days having entries
 * and lists the chosen day's entries, and a flat list of all entries not flagged deleted. Calendar
 * callbacks drive the calendar panel: changeMonth rebuilds diaryMap from the database and marks
 * days, then changeDay copies one day's bucket into the calendar adapter, so changeDay depends on
 * changeMonth having run first. The flat list is filled through cloudHandler, which is handed to
 * Sync by refreshDiaryList and getDiaryList. Which panel is showing is stored in shared
 * preferences and restored on creation.
 */
package com.mileno.B2BLib.ebook0010.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.mileno.B2BLib.ebook0010.R;
import com.mileno.B2BLib.ebook0010.adapter.DiaryAdapter;
import com.mileno.B2BLib.ebook0010.base.BaseActivity;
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

public class DiaryMain extends BaseActivity {
	
	/**
	 * Message codes handled by cloudHandler: SYNC_DIARY_LIST starts a server fetch through
	 * getDiaryList, and SET_DIARY_LIST reloads the flat list from the database.
	 */
	public static final int SYNC_DIARY_LIST = 100;
	public static final int SET_DIARY_LIST = 200;

	private DbController dbController;
	private SharedPreferenceController spController;
	
	private View diaryCalendarView;
	private TextView monthText;
	private Button prevButton;
	private Button nextButton;
	private CalendarView calendar;
	private ListView listViewC;
	/**
	 * Backing list of diaryAdapterC; it is cleared and refilled in place so the adapter keeps the
	 * same reference.
	 */
	private ArrayList<Diary> diaryListC;
	/**
	 * Day of month mapped to that day's diaries for the displayed month only; changeMonth rebuilds
	 * it and changeDay reads it.
	 */
	private HashMap<Integer, ArrayList<Diary>> diaryMap;
	private DiaryAdapter diaryAdapterC;
	private DateTimeFormatter monthTextFormatter;
	
	private View diaryListView;
	private ListView listViewL;
	/**
	 * Backing list of diaryAdapterL, likewise changed only in place.
	 */
	private ArrayList<Diary> diaryListL;
	private DiaryAdapter diaryAdapterL;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.fragment_diary, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_write:
			Util.openDiaryWrite(DiaryMain.this, 0L);
			return true;
		}
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("SRman", "DiaryMain");
		setContentView(R.layout.fragment_diary);

		dbController = new DbController(this);
		spController = new SharedPreferenceController(this);

		initFields();

		initCalendarView();
		initListView();

		// The preference records whether the calendar is shown, while toggleView takes "show
		// list", hence the negation; toggleView also writes the preference back.
		toggleView(!spController.isDiaryCalendarViewShow());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		calendar.setCurrentDate(null);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only RESULT_OK continues; cancelled or other results leave the views untouched.
		switch (resultCode) {
		case RESULT_OK:
			break;
		default:
			return;
		}

		if (requestCode == 90 || requestCode == 91) {
			// changeMonth must run before changeDay, because changeDay reads the diaryMap that
			// changeMonth refills.
			changeMonth(calendar.getCurrentDate());
			changeDay(calendar.getCurrentDate());
			refreshDiaryList();
		}
	}

	private void initFields() {
		diaryCalendarView = findViewById(R.id.layout_diary_calendar);
		monthText = (TextView) findViewById(R.id.textview_month);
		prevButton = (Button) findViewById(R.id.button_prev);
		nextButton = (Button) findViewById(R.id.button_next);
		calendar = (CalendarView) findViewById(R.id.calendar);
		listViewC = (ListView) findViewById(R.id.listview_in_diary_calendar);
		diaryListC = new ArrayList<Diary>();
		diaryMap = new HashMap<Integer, ArrayList<Diary>>();
		diaryAdapterC = new DiaryAdapter(this, diaryListC);
		// Builds the month label as a four-digit year, the year string resource, the month number
		// with no zero padding (month 3 prints "3", not "03") and the month string resource.
		monthTextFormatter = new DateTimeFormatterBuilder()
				.appendYear(4, 4).appendLiteral(getString(R.string.year) + " ")
				.appendMonthOfYear(1).appendLiteral(getString(R.string.month) + " ")
				.toFormatter();

		diaryListView = findViewById(R.id.layout_diary_list);
		listViewL = (ListView) findViewById(R.id.listview_in_diary_list);
		diaryListL = new ArrayList<Diary>();
		diaryAdapterL = new DiaryAdapter(this, diaryListL);
	}

	private void initCalendarView() {
		listViewC.setAdapter(diaryAdapterC);
		listViewC.setItemsCanFocus(false);
		listViewC.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Util.openDiaryDetailInfo(DiaryMain.this, diaryAdapterC.getItem(position));
			}
		});

		calendar.setCalendarListener(new CalendarView.CalendarListener() {
			@Override
			public void onMonthChanged(CalendarView view, DateMidnight date,
					boolean forward) {
				changeMonth(date);
			}

			@Override
			public void onDayChanged(CalendarView view, DateMidnight date) {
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
		// Marks the flat list adapter with type 1; the calendar adapter keeps its default type.
		diaryAdapterL.setAdapterType(1);
		listViewL.setAdapter(diaryAdapterL);
		listViewL.setItemsCanFocus(false);
		listViewL.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Util.openDiaryDetailInfo(DiaryMain.this, diaryAdapterL.getItem(position));
			}
		});
		// Fills the flat list once at creation, using the login and service-mode checks in
		// refreshDiaryList.
		refreshDiaryList();
	}

	private void changeMonth(DateMidnight date) {
		// Clears old buckets and marks first so days from the previous month do not stay marked.
		diaryMap.clear();
		calendar.clearMark();

		String month = DateUtil.toFormattedString(date.toDateTime());
		monthText.setText(DateUtil.toFormattedString(monthTextFormatter, month));
		dbController.open();
		// The group key comes from Diary.DIARY_GROUP_KEY_FORMATTER, the same formatter
		// DiaryWriteActivity uses to set a new diary's group key, so the query returns the entries
		// created in this month.
		ArrayList<Diary> diaryList = dbController.getDiaryListByGroupKey(DateUtil.toFormattedString(Diary.DIARY_GROUP_KEY_FORMATTER, month));
		dbController.close();
		for (Diary di : diaryList) {
			// Buckets by the day of month of the created time; only the first diary of a day
			// creates its bucket and marks that day, so two entries on day 5 give one mark and a
			// bucket of two.
			int key = DateUtil.toDateTime(di.getCreatedTime()).getDayOfMonth();
			ArrayList<Diary> newDiaryList = diaryMap.get(key);
			if (newDiaryList == null) {
				newDiaryList = new ArrayList<Diary>();
				diaryMap.put(key, newDiaryList);
				calendar.mark(key);
			}
			newDiaryList.add(di);
		}
	}

	private void changeDay(DateMidnight date) {
		// Always clears and notifies, so a day without entries shows an empty list instead of the
		// previous day's entries.
		diaryListC.clear();

		int day = date.getDayOfMonth();
		if (diaryMap.containsKey(day)) {
			diaryListC.addAll(diaryMap.get(day));
		}
		diaryAdapterC.notifyDataSetChanged();
	}
	
	private Handler cloudHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case SYNC_DIARY_LIST:
				getDiaryList();
				break;
			case SET_DIARY_LIST:
				dbController.open();
				// Reloads every diary whose delete flag is not 1, newest first, and replaces the
				// list contents.
				ArrayList<Diary> retryArray = dbController.getDiaryList(null, "diary_delete_flag!= 1", null, null, null, "created_time DESC");
				dbController.close();
				
				diaryListL.clear();
				diaryListL.addAll(retryArray);
				diaryAdapterL.notifyDataSetChanged();
				break;
			}
		}
	};
	
	private void refreshDiaryList() {
		try {
			// When logged out, the list is emptied and no sync is attempted.
			if (!spController.isLogined()) {
				diaryListL.clear();
				diaryAdapterL.notifyDataSetChanged();
				return;
			}
		
			if (spController.isServiceMode()) {
				dbController.open();
				// Collects rows still pending on the server side (delete flag 1 or insert flag 1)
				// and passes them with cloudHandler to Sync; outside service mode nothing is
				// loaded, so the list keeps its current contents. Exceptions are ignored.
				ArrayList<Diary> retryArray = dbController.getDiaryList(null, "diary_delete_flag = 1 or diary_insert_flag = 1" , null, null, null, "created_time DESC");
				dbController.close();
				new Sync(this).syncDiary(cloudHandler, retryArray);
			}
		} catch (Exception e) {
		}
	}

	private void getDiaryList() {
		dbController.open();
		// Passes every book whose product value is not 4 to Sync.getDiaryList, together with
		// cloudHandler.
		ArrayList<Book> downloadedBookList = dbController.getBookList(null, "product!= 4" , null, null, null, null);
		dbController.close();

		new Sync(this).getDiaryList(cloudHandler, downloadedBookList);
	}
	
	private void toggleView() {
		// Flips the panels: if the calendar is visible, the list is shown, and the reverse.
		toggleView(diaryCalendarView.getVisibility() == View.VISIBLE);
	}
	
	private void toggleView(boolean doShowListView) {
		if (doShowListView) {
			spController.setDiaryCalendarViewShow(false);
			// INVISIBLE hides a panel but keeps its layout space, and the chosen panel is saved to
			// preferences before the visibility changes.
			diaryCalendarView.setVisibility(View.INVISIBLE);
			diaryListView.setVisibility(View.VISIBLE);
		} else {
			spController.setDiaryCalendarViewShow(true);
			diaryCalendarView.setVisibility(View.VISIBLE);
			diaryListView.setVisibility(View.INVISIBLE);
		}
	}

}
