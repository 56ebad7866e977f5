/*
 * Tests the library screen against the test lending server. It covers downloads started from the
 * library page, the shelf list built from the local database, and the changes the server drives
 * through due dates, stopped lendings and returns. open() and openEmpty(), which signs in first,
 * store the activity and its WebView in fields that tap(), downloaded() and the tests share. Tests
 * that change the server's lendings put them back in finally blocks, so the server is left as they
 * found it even when an assertion fails.
 */
package com.mileno.B2BLib.ebook0010.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mileno.B2BLib.ebook0010.R;
import com.mileno.B2BLib.ebook0010.common.DateUtil;
import com.mileno.B2BLib.ebook0010.common.FileUtil;
import com.mileno.B2BLib.ebook0010.common.Sync;
import com.mileno.B2BLib.ebook0010.common.Util;
import com.mileno.B2BLib.ebook0010.model.Book;
import com.mileno.B2BLib.ebook0010.model.Bookmark;
import com.mileno.B2BLib.ebook0010.storage.DbController;
import com.mileno.B2BLib.ebook0010.storage.SharedPreferenceController;
import com.mileno.B2BLib.ebook0010.utils.DateU;

import booklending.BookLendingServer;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RuntimeEnvironment;

public class MyLibraryTest extends ServerTest {
	private MyLibraryActivity library;
	private WebView web;

	/** The library on its shelf, its page loaded. */
	private void open() {
		library = openLibrary();
		web = library.findViewById(R.id.webview);
	}

	/** reader01's library with an empty shelf. */
	private void openEmpty() {
		signIn();
		library = openEmptyLibrary();
		web = library.findViewById(R.id.webview);
	}

	private void tap(String link) {
		tap(web, link);
	}

	/** Taps the book's download link on the page shown; the download ends with its message. */
	private void downloaded(long bookId) throws Exception {
		// The link pattern comes from download(bookId); once the done message shows, the book is
		// saved in the database.
		tap(link(page(web), download(bookId)));
		assertEquals(string(R.string.message_download_done), dialogMessage());
	}

	@Test
	public void downloadsTheBookOnThePage() throws Exception {
		openEmpty();
		// The empty library loads the test library page, with the auth key as a query parameter.
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("http://b2b.library.example/apps/mylibrary_test.html?auth_key="));
		downloaded(1001);
		Book book = book(1001);
		BookLendingServer.Book served = server.books.get(1001L);
		// The saved file must match the served file byte for byte.
		assertArrayEquals(Files.readAllBytes(served.file.toPath()), Files.readAllBytes(new File(book.getFilePath()).toPath()));
		assertTrue(book.getFilePath().startsWith(Util.getDefaultPath() + "B1001/"));
		// The cover is saved in the book's folder, under the file name taken from the thumbnail
		// URL plus ".jpg"; it can arrive after the done message, so its length is awaited.
		String cover = Util.getDefaultPath() + "B1001/" + Sync.getFilenameFromURL(book.getThumbnailPath()) + ".jpg";
		await(() -> new File(cover).length() == served.cover.length());

		// the shelf, with the reading position the server keeps (an EPUB's percent, sent times 100)
		lent(1001).reading.put("global_position", "4000");
		open();
		ListView shelf = library.findViewById(R.id.mylib_listview);
		// The shelf takes the position from the server after it opens, so the database value is
		// awaited before the row is built.
		await(() -> book(1001).getTotalPercentage() == 40f);
		// Passing null builds the first row fresh, with no recycled view.
		View row = shelf.getAdapter().getView(0, null, shelf);
		assertEquals(served.title, ((TextView) row.findViewById(R.id.textview_title)).getText().toString());
		assertEquals("40%", ((TextView) row.findViewById(R.id.studydegree)).getText().toString());
	}

	@Test
	public void audioBookZipMeetsTheDrmCheck() throws Exception {
		openEmpty();
		// Book 1003 fails the DRM check: the error dialog shows and no book row is saved.
		tap(link(page(web), download(1003)));
		assertEquals(string(R.string.message_drm_error_not_drm_file), dialogMessage());
		assertNull(book(1003));
		// Waits until no progress dialog is still showing, so none is left open when the test
		// ends.
		await(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
	}

	@Test
	public void shelfFollowsTheServer() throws Exception {
		openEmpty();
		for (long id : new long[] {1001, 1002}) {
			downloaded(id);
		}
		// The clone gives a second row for id 1999, which the server does not lend, while read
		// gets a due date long past.
		Book read = book(1001), gone = (Book) read.clone();
		gone.setBookId(1999);
		gone.setBookDetailId("B1999");
		read.setDueTime("2000-01-01 00:00:00");
		// The rows are written straight into the database, so only opening the library can bring
		// them back in line with the server.
		DbController db = new DbController(RuntimeEnvironment.getApplication());
		db.open();
		db.insertBook(gone);
		db.updateBook(read);
		db.close();
		File folder = new File(Util.getDefaultPath() + "B1999");
		// A folder for 1999 exists so that its removal can be checked.
		folder.mkdirs();
		// a book the server no longer lends goes from the shelf and its folder
		open();
		await(() -> book(1999) == null);
		// Only the two lent books, 1001 and 1002, remain.
		assertEquals(2, ((ListView) library.findViewById(R.id.mylib_listview)).getAdapter().getCount());
		assertFalse(folder.exists());
		// updateLibrary: the due dates the server gives; the bought book has none, so it never falls due
		tap(link(page(web), "updateLibrary"));
		String due = lent(1001).dueDate;
		// The server's due date replaces the past one set above.
		await(() -> due.equals(book(1001).getDueTime()));
		assertFalse(book(1002).isOverDue());
		assertNull(book(1999));
		// the server stops lending 1002, then 1001: updateLibrary takes each off the shelf at once
		ListView shelf = library.findViewById(R.id.mylib_listview);
		List<BookLendingServer.Lending> stopped = List.of(lent(1002), lent(1001));
		try {
			for (BookLendingServer.Lending lending : stopped) {
				server.lendings.remove(lending);
				tap(link(page(web), "updateLibrary"));
				// Each removal shrinks the shelf by one: 1002, at index 0, leaves 1 row; 1001, at
				// index 1, leaves 0.
				await(() -> shelf.getAdapter().getCount() == 1 - stopped.indexOf(lending));
			}
		} finally {
			// removeAll then addAll puts both lendings back once each, however far the loop got,
			// without doubling one it never removed.
			server.lendings.removeAll(stopped);
			server.lendings.addAll(stopped);
		}
	}

	@Test
	public void boughtBookShowsNoDueDate() throws Exception {
		openEmpty();
		downloaded(1002); // bought: the server gives no due date
		// A bought book is stored with an empty due time.
		assertEquals("", book(1002).getDueTime());
		open();
		ListView shelf = library.findViewById(R.id.mylib_listview);
		await(() -> shelf.getAdapter().getCount() == 1);
		View row = shelf.getAdapter().getView(0, null, shelf);
		// Once trimmed, the row shows the due-date label alone, with no date after it.
		assertEquals("만료일 :", ((TextView) row.findViewById(R.id.textview_dueDate)).getText().toString().trim());
	}

	@Test
	public void datesOutsideThePatternGiveNoDifference() {
		// like an empty one: a date without its time counts as no difference
		assertArrayEquals(new int[] {0, 0}, DateUtil.diffDateTime("2024-01-01"));
		// DateU's pattern has milliseconds: a date without them is not after now and counts as no difference
		assertFalse(DateU.isAfterNow("2999-01-01 00:00:00"));
		assertArrayEquals(new int[] {0, 0}, DateU.diffDateTime("2999-01-01 00:00:00"));
	}

	@Test
	public void copyTellsWhetherTheFileWasCopied() throws Exception {
		File source = File.createTempFile("book", ".epub"), copy = File.createTempFile("copy", ".epub");
		Files.write(source.toPath(), new byte[] {1, 2, 3});
		// copyFile returns true once the bytes are copied.
		assertTrue(FileUtil.copyFile(source, copy));
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(copy.toPath()));
		// A source that does not exist gives false.
		assertFalse(FileUtil.copyFile(new File(source.getPath() + ".missing"), copy));
	}

	@Test
	public void returnOutsideViewerAndStaleLink() throws Exception {
		openEmpty();
		String page = page(web);
		// The page is kept from the empty shelf, so its download link is still there after the
		// book is returned.
		tap(link(page, "openURL"));
		// openURL starts an activity for the outside viewer's scheme.
		assertEquals("kyobolibrary://", started(library).getDataString());
		tap(link(page, download(1001)));
		assertEquals(string(R.string.message_download_done), dialogMessage());
		try {
			// the page's return link: the server takes the book back and its page asks the app to drop it
			open();
			ListView shelf = library.findViewById(R.id.mylib_listview);
			await(() -> shelf.getAdapter().getCount() == 1);
			// The pattern finds the return link for book_id 1001; the page the server returns
			// offers an alert link and an updateMyLibrary link.
			tap(link(page(web), "return.html[^\"]*book_id=1001"));
			String returned = page(web);
			tap(link(returned, "alertMessage"));
			assertEquals("도서가 반납되었습니다.", dialogMessage());
			// A second alert shows its own message, not the first one again.
			tap("app://alertMessage({\"message\":\"두 번째 알림\"})");
			assertEquals("두 번째 알림", dialogMessage());
			tap(link(returned, "updateMyLibrary"));
			// updateMyLibrary deletes the book's row and folder and restarts the library activity.
			assertNull(book(1001));
			assertFalse(new File(Util.getDefaultPath() + "B1001").exists());
			assertEquals(MyLibraryActivity.class.getName(), started(library).getComponent().getClassName());
			// the old page's link to the returned book: the server's error code in the app's dialog
			open();
			TextView status = library.findViewById(R.id.showstatus);
			// The status text fills once the reopened library has loaded, so the old link is
			// tapped only after that.
			await(() -> status.getText().length() > 0);
			tap(link(page, download(1001)));
			// The server no longer lends the book, so the stale download link is refused with 404.
			assertEquals("[code = 404] [contentsPv = Y2BK] " + string(R.string.message_pakage_error), dialogMessage());
		} finally {
			// Lends 1001 to reader01 again, restoring the lending the return removed.
			server.lend("reader01", 1001);
		}
	}

	@Test
	public void outsideCompanyBookGoesToItsViewer() throws Exception {
		openEmpty();
		downloaded(1004);
		downloaded(1001); // the next download, its done dialog closed without its button
		// Book 1004 is saved with its company code, which sends it to the outside viewer.
		assertEquals("KYOB", book(1004).getComCode());
		open();
		ListView shelf = library.findViewById(R.id.mylib_listview);
		await(() -> shelf.getAdapter().getCount() == 2);
		// The first row's view button starts the outside viewer by its URI, not the in-app viewer.
		shelf.getAdapter().getView(0, null, shelf).findViewById(R.id.button_view).performClick();
		assertEquals("kyobolibraryt3://", shadowOf(library).getNextStartedActivity().getDataString());
	}

	@Test
	public void outsideViewerAndStoreMissingOpenNothing() throws Exception {
		openEmpty();
		String page = page(web);
		downloaded(1004);
		open();
		ListView shelf = library.findViewById(R.id.mylib_listview);
		await(() -> shelf.getAdapter().getCount() == 1);
		// no app takes the viewer's link nor the store's page: the taps open nothing, the library stays
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		shelf.getAdapter().getView(0, null, shelf).findViewById(R.id.button_view).performClick();
		tap(link(page, "openURL"));
		// Nothing was started and the library was not finished.
		assertNull(shadowOf(library).getNextStartedActivity());
		assertFalse(library.isFinishing());
	}

	@Test
	public void viewerAppDownloadGoesToTheInstallerByAContentLink() throws Exception {
		openEmpty();
		// myLibraryHandler is private; the test sends it DOWNLOAD_APK messages directly, with a
		// URL as the message object.
		Handler handler = ReflectionHelpers.getField(library, "myLibraryHandler");
		// a download that fails opens nothing
		handler.dispatchMessage(Message.obtain(handler, MyLibraryActivity.DOWNLOAD_APK, BookLendingServer.FILES + "missing.apk"));
		// The download runs behind a progress dialog; once none shows, the failed download must
		// have started nothing.
		await(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
		assertNull(shadowOf(library).getNextStartedActivity());

		new File(Environment.getExternalStorageDirectory(), "download").mkdirs(); // as on a device
		// Any served file can stand in as the package; the cover of 1001 is used so its bytes can
		// be compared.
		handler.dispatchMessage(Message.obtain(handler, MyLibraryActivity.DOWNLOAD_APK, BookLendingServer.FILES + "cover/1001.jpg"));
		Intent install = started(library);
		assertEquals("content", install.getData().getScheme()); // Android 7 and later refuse a file link
		// The intent grants read access to the content URI, so the installer can open the file.
		assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// Reading through the content resolver must give back the downloaded bytes.
		try (InputStream in = library.getContentResolver().openInputStream(install.getData())) {
			assertArrayEquals(Files.readAllBytes(server.books.get(1001L).cover.toPath()), in.readAllBytes());
		}
	}

	@Test
	public void linksWithPercentSignsLoadAsGiven() throws Exception {
		open();
		// an escaped ampersand stays escaped, and a stray percent sign opens the page too
		for (String url : new String[] {"http://b2b.bookservice.example/apps/book_list.html?keyword=R%26D",
				"http://b2b.bookservice.example/apps/book_list.html?keyword=100%"}) {
			tap(url);
			assertEquals(url, shadowOf(web).getLastLoadedUrl());
		}
	}

	@Test
	public void readingPositionAndBookmarkReachTheServer() throws Exception {
		openEmpty();
		downloaded(1001);
		new SharedPreferenceController(library).setDrmResultMessage(""); // a licence check's note; plain files leave none
		ActivityController<EpubViewerActivity> viewer = Robolectric.buildActivity(EpubViewerActivity.class,
				new Intent().putExtra("BOOK_ID", 1001L)).setup();
		// opened is private to the viewer; the bookmark toggle is pressed only once it is true.
		await(() -> ReflectionHelpers.<Boolean>getField(viewer.get(), "opened"));
		viewer.get().findViewById(R.id.toggle_topmenu_bookmark).performClick();
		// The position and the bookmark reach the server asynchronously after the pause, so the
		// wait below covers both.
		viewer.pause();
		BookLendingServer.Lending lending = lent(1001);
		await(() -> lending.reading.containsKey("last_reading_date") && !lending.bookmarks.isEmpty());
		Book book = book(1001);
		assertEquals(book.getRecentReadTime(), lending.reading.get("last_reading_date"));
		// The position is sent as the stored percentage times 100, as float text: 40 sends
		// "4000.0".
		assertEquals(Float.toString(book.getTotalPercentage() * 100), lending.reading.get("global_position"));
		DbController db = new DbController(library);
		db.open();
		Bookmark mark = db.getBookmarkList(1001).get(0);
		db.close();
		// The server keys bookmarks by bookmark id, and a bookmark's position is sent unscaled,
		// unlike the reading position.
		Map<String, String> sent = lending.bookmarks.get(mark.getBookmarkId());
		assertEquals(String.valueOf(mark.getTotalPercentage()), sent.get("global_position"));
		assertEquals(mark.getCreatedTime(), sent.get("bookmark_date"));
		viewer.stop().destroy(); // releases the engine's page queue for later tests
	}

	@Test
	public void diariesOfABookReachTheServer() throws Exception {
		openEmpty();
		downloaded(1001);
		for (String text : new String[] {"첫 느낌", "다시 읽고"}) {
			open();
			// The escaped parenthesis matches the goDiary(1001 call in the page.
			tap(link(page(web), "goDiary\\(1001"));
			// The diary screen is built from the intent the library started.
			DiaryWriteActivity write = Robolectric.buildActivity(DiaryWriteActivity.class, started(library)).setup().get();
			((EditText) write.findViewById(R.id.edittext)).setText(text);
			shadowOf(write).clickMenuItem(R.id.menu_complete);
			// Waiting for finish lets each diary be sent before the next loop reopens the library.
			await(write::isFinishing);
		}
		// Both diaries reach the server's lending for 1001.
		assertEquals(2, lent(1001).diaries.size());
	}
}
