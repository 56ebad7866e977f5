/*
 * Drives the book detail and diary screens under Robolectric against the app's database and the
 * book-lending server that ServerTest provides. Before each test, logIn creates a fresh user,
 * lends that user two books, logs in and stores three books in the local database. The tests then
 * start activities with start(), read the intent each one launches with next(), and check both the
 * local rows (stored) and the server's copy (serverDiaries). As the assertions show, insertFlag 1
 * marks a diary not yet accepted by the server and deleteFlag 1 a deletion not yet accepted. Every
 * access to the server object is synchronized on it.
 */
package com.mileno.B2BLib.ebook0010.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import booklending.BookLendingServer;

import com.mileno.B2BLib.ebook0010.R;
import com.mileno.B2BLib.ebook0010.common.DateUtil;
import com.mileno.B2BLib.ebook0010.model.Book;
import com.mileno.B2BLib.ebook0010.model.Diary;
import com.mileno.B2BLib.ebook0010.storage.DbController;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateMidnight;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Book detail and the diary screens against the book-lending stand-in: a new user of company ktebook for each test,
 * who borrows books 1001 and 1002 (not 1003), logged in on the login screen; the books are in the app's DB.
 */
public class DiaryTest extends ServerTest {
	/**
	 * Static, so the count survives across tests in one JVM and each test gets a new user name:
	 * diary1, diary2 and so on.
	 */
	private static int users;
	private String user;
	private Application app;
	/** the home screen the login hands on to */
	private Intent home;
	/**
	 * Opened and closed around each use rather than held open between steps.
	 */
	private DbController db;

	@Before
	public void logIn() {
		user = "diary" + ++users;
		// The user and the lendings must exist on the server before the login below, so that the
		// login and the later lending lists see them.
		synchronized (server) {
			server.user("ktebook", user, "", "박독서", 3);
			server.lend(user, 1001);
			server.lend(user, 1002);
		}
		app = RuntimeEnvironment.getApplication();
		// The intent the login starts is kept so that the calendar test can open the home screen
		// with it.
		home = started(LoginTest.login(LoginTest.KT, user, "박독서"));
		db = new DbController(app);
		db.open();
		// Book 1003 is stored locally even though it is not lent, so its screens can open while
		// the server refuses diaries for it.
		for (long id = 1001; id <= 1003; id++) {
			db.insertBook(book(server.books.get(id)));
		}
		db.close();
	}

	@Test
	public void bookDetailShowsBookAndItsDiaries() throws Exception {
		insert(diary("detail-1", 1001, "별을 보았다", DateUtil.now(), 0, 0));
		// a tap on the book's row of the library shelf, which the server's lending list leaves with books 1001 and 1002
		MyLibraryActivity library = openLibrary();
		ListView shelf = library.findViewById(R.id.mylib_listview);
		WebView web = library.findViewById(R.id.webview);
		// The updateLibrary link makes the shelf load the server's lending list.
		tap(web, link(page(web), "updateLibrary"));
		String due = server.lending(server.users.get(user), "1001").dueDate;
		// The wait also requires book 1001's stored due time to match the server's, so the detail
		// screen below reads the date from the list.
		await(() -> shelf.getCount() == 2 && due.equals(book(1001).getDueTime()));
		for (int i = 0; i < shelf.getCount(); i++) {
			if (((Book) shelf.getItemAtPosition(i)).getBookId() == 1001) {
				// getView builds the row's view, and the click on it must open the detail screen
				// for 1001.
				shelf.getAdapter().getView(i, null, shelf).performClick();
			}
		}
		BookDetailInfoActivity detail = start(BookDetailInfoActivity.class, next(library, BookDetailInfoActivity.class));
		assertEquals("어린 왕자", text(detail, R.id.textview_title));
		assertEquals("저자 : 생텍쥐페리", text(detail, R.id.textview_author));
		assertEquals("출판사 : 바다출판", text(detail, R.id.textview_publisher));
		// a rental: the due date is the one the server's list gave, two weeks from the lending
		assertEquals("대여 (1주 남음)", text(detail, R.id.textview_description));
		ListView diaries = detail.findViewById(R.id.listview_diary);
		assertEquals(1, diaries.getAdapter().getCount());

		// Clicking the single diary row must open the diary detail for that diary's id.
		diaries.performItemClick(null, 0, 0);
		assertEquals("detail-1", next(detail, DiaryDetailInfoActivity.class).getStringExtra("DIARY_ID"));
		click(detail, R.id.button_write);
		assertEquals(1001L, next(detail, DiaryWriteActivity.class).getLongExtra("BOOK_ID", 0));
		click(detail, R.id.button_share);
		assertEquals("http://b2b.library.example/apps/books/book_info.php?bookcd=B1001", shared(detail));
		click(detail, R.id.button_twitter);
		next(detail, TwitterCon.class);
		click(detail, R.id.button_view);
		assertEquals(1001L, next(detail, EpubViewerActivity.class).getLongExtra("BOOK_ID", 0));
	}

	@Test
	public void diaryWritePicksBookSavesAndEdits() {
		// BOOK_ID -1 means no book is chosen yet, so completing must show the empty-book message.
		DiaryWriteActivity write = start(DiaryWriteActivity.class, new Intent().putExtra("BOOK_ID", -1L));
		shadowOf(write).clickMenuItem(R.id.menu_complete);
		assertEquals(string(R.string.message_empty_book), dialogMessage());

		click(write, R.id.button_select);
		ShadowActivity.IntentForResult pick = shadowOf(write).getNextStartedActivityForResult();
		// The book picker is started for a result with request code 100.
		assertEquals(100, pick.requestCode);
		SearchActivity search = start(SearchActivity.class, pick.intent);
		// The search screen's list is the first child of its content view.
		ListView books = (ListView) ((ViewGroup) search.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < books.getCount(); i++) {
			if (((Book) books.getItemAtPosition(i)).getBookId() == 1001) {
				books.performItemClick(null, i, i);
			}
		}
		assertTrue(search.isFinishing());
		// Passes the search screen's result back to the write screen, as returning from the picker
		// would.
		shadowOf(write).receiveResult(pick.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
		assertEquals("어린 왕자", text(write, R.id.textview_title));
		shadowOf(write).clickMenuItem(R.id.menu_complete);
		assertEquals(string(R.string.message_empty_contents), dialogMessage());

		((EditText) write.findViewById(R.id.edittext)).setText("여우를 길들였다");
		shadowOf(write).clickMenuItem(R.id.menu_complete);
		await(write::isFinishing);
		db.open();
		Diary saved = db.getDiaryList(null, "contents = ?", new String[] {"여우를 길들였다"}, null, null, null).get(0);
		db.close();
		// A flag of 0 after saving shows that the server accepted the new diary.
		assertEquals(0, saved.getInsertFlag());
		// the server keeps it under the diary's own id
		assertEquals("여우를 길들였다", serverDiaries(1001).get(saved.getDiaryId()).get("quotation"));

		DiaryWriteActivity edit = start(DiaryWriteActivity.class,
				new Intent().putExtra("BOOK_ID", 1001L).putExtra("DIARY_ID", saved.getDiaryId()));
		assertEquals("여우를 길들였다", text(edit, R.id.edittext));
		// When an existing diary is edited, the book cannot be changed, so the select button is
		// hidden.
		assertEquals(View.INVISIBLE, edit.findViewById(R.id.button_select).getVisibility());
		((EditText) edit.findViewById(R.id.edittext)).setText("장미를 그리워했다");
		shadowOf(edit).clickMenuItem(R.id.menu_complete);
		await(edit::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		assertEquals("장미를 그리워했다", stored(saved.getDiaryId()).getContents());
		assertEquals("장미를 그리워했다", serverDiaries(1001).get(saved.getDiaryId()).get("quotation"));
	}

	@Test
	public void diaryRefusedByServerStaysPending() {
		// Book 1003 is not lent, so the server refuses the diary and the local row keeps
		// insertFlag 1 for a later sync.
		DiaryWriteActivity write = start(DiaryWriteActivity.class, new Intent().putExtra("BOOK_ID", 1003L));
		((EditText) write.findViewById(R.id.edittext)).setText("빌리지 않은 책");
		shadowOf(write).clickMenuItem(R.id.menu_complete);
		await(write::isFinishing);
		db.open();
		Diary pending = db.getDiaryList().get(0);
		db.close();
		assertEquals(1, pending.getInsertFlag());
	}

	@Test
	public void diaryDetailShowsSharesAndDeletes() {
		Diary diary = diary("detail-2", 1001, "바오밥나무를 뽑았다", DateUtil.now(), 0, 0);
		insert(diary);
		// The diary is also put on the server so that its deletion below can be accepted there.
		onServer(diary, 1001);
		DiaryDetailInfoActivity detail = start(DiaryDetailInfoActivity.class, new Intent().putExtra("DIARY_ID", "detail-2"));
		assertEquals("어린 왕자", text(detail, R.id.textview_title));
		assertEquals("바오밥나무를 뽑았다", text(detail, R.id.textview_contents));
		click(detail, R.id.button_share);
		assertEquals("http://b2b.library.example/apps/books/book_info.php?bookcd=B1001 바오밥나무를 뽑았다", shared(detail));
		click(detail, R.id.button_twitter);
		next(detail, TwitterCon.class);
		click(detail, R.id.button_view);
		next(detail, EpubViewerActivity.class);
		shadowOf(detail).clickMenuItem(R.id.menu_modify);
		assertEquals("detail-2", next(detail, DiaryWriteActivity.class).getStringExtra("DIARY_ID"));

		click(detail, R.id.button_delete);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(detail::isFinishing);
		assertNull(stored("detail-2"));
		assertFalse(serverDiaries(1001).containsKey("detail-2"));

		// a deletion the server refuses is kept for the next sync
		insert(diary("detail-3", 1003, "반납한 책", DateUtil.now(), 0, 0));
		detail = start(DiaryDetailInfoActivity.class, new Intent().putExtra("DIARY_ID", "detail-3"));
		click(detail, R.id.button_delete);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(detail::isFinishing);
		assertEquals(1, stored("detail-3").getDeleteFlag());
	}

	@Test
	public void diaryMainSyncsAndShowsCalendar() throws Exception {
		DateMidnight today = DateMidnight.now();
		// The first day of the previous month at 10:00, in the same yyyy-MM-dd HH:mm:ss shape that
		// diary() slices for the group key.
		String lastMonth = today.minusMonths(1).withDayOfMonth(1).toString("yyyy-MM-dd") + " 10:00:00";
		// Three cases for the sync: an unsent local diary, a local deletion not yet sent, and a
		// diary that exists only on the server.
		insert(diary("pending", 1001, "올릴 노트", DateUtil.now(), 1, 0));
		insert(diary("deleted", 1002, "지운 노트", DateUtil.now(), 0, 1));
		onServer(diary("remote", 1002, "다른 기기의 노트", lastMonth, 0, 0), 1002);

		// the diary link of the web page
		MainWebViewActivity main = start(MainWebViewActivity.class, home);
		WebView web = main.findViewById(R.id.webview);
		await(() -> shadowOf(web).getLastLoadedUrl() != null);
		tap(web, link(page(web), "goDiary"));
		DiaryMain diaryMain = start(DiaryMain.class, next(main, DiaryMain.class));
		ListView list = diaryMain.findViewById(R.id.listview_in_diary_list);
		// pushed: the pending diary (its flag cleared) and the deletion; pulled: the other device's note
		await(() -> list.getAdapter().getCount() == 2 && stored("pending").getInsertFlag() == 0 && stored("deleted") == null);
		assertEquals("올릴 노트", serverDiaries(1001).get("pending").get("quotation"));
		synchronized (server) {
			assertTrue(server.log.stream().anyMatch(l -> l.startsWith("remove_book_diary") && l.contains("diary_id=deleted")));
		}
		assertEquals("다른 기기의 노트", stored("remote").getContents());

		TextView month = diaryMain.findViewById(R.id.textview_month);
		ListView dayList = diaryMain.findViewById(R.id.listview_in_diary_calendar);
		// The month title has the form "<year>년 <month>월 ", with the trailing space.
		assertEquals(today.getYear() + "년 " + today.getMonthOfYear() + "월 ", month.getText().toString());
		// This month has one marked day, the pushed diary's. The previous month has one, the
		// pulled diary's. The month after this one has none.
		assertEquals(1, marks(diaryMain));
		assertEquals(1, dayList.getAdapter().getCount());
		click(diaryMain, R.id.button_prev);
		DateMidnight before = today.minusMonths(1);
		assertEquals(before.getYear() + "년 " + before.getMonthOfYear() + "월 ", month.getText().toString());
		assertEquals(1, marks(diaryMain));
		assertEquals("다른 기기의 노트", ((Diary) dayList.getAdapter().getItem(0)).getContents());
		click(diaryMain, R.id.button_next);
		click(diaryMain, R.id.button_next);
		assertEquals(0, marks(diaryMain));
		assertEquals(0, dayList.getAdapter().getCount());
	}

	private <T extends Activity> T start(Class<T> type, Intent intent) {
		// The class is set on the intent, so intents taken from next() or home start exactly the
		// given type.
		return Robolectric.buildActivity(type, intent.setClass(app, type)).setup().get();
	}

	/**
	 * Returns the intent the activity started, after checking that it targets the expected class.
	 */
	private static Intent next(Activity activity, Class<?> type) {
		Intent intent = started(activity);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/**
	 * Sharing must go through a chooser; the text is read from the intent wrapped inside it.
	 */
	private static String shared(Activity activity) {
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
	}

	private static void click(Activity activity, int id) {
		// performClick returns true only when a click listener handled the click, so a button with
		// no listener fails here.
		assertTrue(activity.findViewById(id).performClick());
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The calendar's marked days: cells whose mark image shows. */
	private static int marks(Activity activity) {
		// Each child of the calendar is a week row, and each child of a row is a day cell with its
		// own mark image.
		ViewGroup calendar = activity.findViewById(R.id.calendar);
		int marks = 0;
		for (int week = 0; week < calendar.getChildCount(); week++) {
			ViewGroup days = (ViewGroup) calendar.getChildAt(week);
			for (int day = 0; day < days.getChildCount(); day++) {
				marks += days.getChildAt(day).findViewById(R.id.imageview).getVisibility() == View.VISIBLE ? 1 : 0;
			}
		}
		return marks;
	}

	/**
	 * Returns null once the diary's row has been removed.
	 */
	private Diary stored(String diaryId) {
		db.open();
		Diary diary = db.getDiary(diaryId);
		db.close();
		return diary;
	}

	private void insert(Diary diary) {
		db.open();
		db.insertDiary(diary);
		db.close();
	}

	private void onServer(Diary diary, long bookId) {
		Map<String, String> fields = new HashMap<>();
		fields.put("diary_type", "note");
		fields.put("quotation", diary.getContents());
		fields.put("create_date", diary.getCreatedTime());
		synchronized (server) {
			// Puts the fields into the diary map of the user's lending for the book, keyed by the
			// diary's id.
			server.lending(server.users.get(user), String.valueOf(bookId)).diaries.put(diary.getDiaryId(), fields);
		}
	}

	private Map<String, Map<String, String>> serverDiaries(long bookId) {
		synchronized (server) {
			// The copy is taken inside the lock, so callers read a snapshot while the server keeps
			// changing.
			return new HashMap<>(server.lending(server.users.get(user), String.valueOf(bookId)).diaries);
		}
	}

	private static Diary diary(String id, long bookId, String contents, String created, int insertFlag, int deleteFlag) {
		Diary diary = new Diary();
		diary.setDiaryId(id);
		diary.setBookId(bookId);
		diary.setContents(contents);
		diary.setCreatedTime(created);
		diary.setUpdatedTime(created);
		// The group key is the first seven characters of the created time, the yyyy-MM part.
		diary.setGroupKey(created.substring(0, 7));
		diary.setInsertFlag(insertFlag);
		diary.setDeleteFlag(deleteFlag);
		return diary;
	}
}
