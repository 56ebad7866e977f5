/*
 * Drives the EPUB viewer on book 1001, mostly from the shelf. Each test opens it through open(),
 * which clears the page engine's static queues and sets six pages a chapter before building the
 * activity, then waits for the cover to hide. The tests work the viewer through its top-menu
 * buttons and the dialog fragments those buttons show, fetched by tag through dialog(). They check
 * the result in the app's DB, in shared preferences or in the page counter text. The preview tests
 * instead reach the viewer through the signed-in home page's links and the intent that page
 * starts.
 */
package com.mileno.B2BLib.ebook0010.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.mileno.B2BLib.ebook0010.R;
import com.mileno.B2BLib.ebook0010.activity.EpubViewerActivity;
import com.mileno.B2BLib.ebook0010.activity.MainWebViewActivity;
import com.mileno.B2BLib.ebook0010.common.Util;
import com.mileno.B2BLib.ebook0010.dialog.EpubViewerSearchDialog;
import com.mileno.B2BLib.ebook0010.dialog.EpubViewerSettingDialog;
import com.mileno.B2BLib.ebook0010.dialog.EpubViewerSubmenuDialog;
import com.mileno.B2BLib.ebook0010.dialog.EpubViewerTTSDialog;
import com.mileno.B2BLib.ebook0010.storage.DbController;
import com.mileno.B2BLib.ebook0010.storage.SharedPreferenceController;
import com.mitabex.epub.PageEngine;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/**
 * PageEngine is used as a Robolectric shadow, so its static pageCount sets how many pages each
 * chapter gets.
 */
@Config(shadows = PageEngine.class)
public class EpubViewerTest extends ShelfTest {
	private EpubViewerActivity viewer;
	private ActivityController<EpubViewerActivity> controller;

	/** Opens the book from the shelf until its first page shows, PageEngine answering for the page script default.js. */
	private void open() throws Exception {
		open(openFromShelf(1001));
	}

	/** Opens the viewer with the intent until its first page shows: six pages a chapter, 12 in the book's two. */
	private void open(Intent intent) throws Exception {
		// the engine loads one page at a time, JVM-wide: a viewer an earlier test left open must not hold the turn
		Class<?> webView = Class.forName("com.mitabex.epub.EpubWebView");
		ReflectionHelpers.setStaticField(webView, "current", null);
		ReflectionHelpers.<java.util.List<?>>getStaticField(webView, "contentQueue").clear();
		ReflectionHelpers.<java.util.List<?>>getStaticField(webView, "researchQueue").clear();
		PageEngine.pageCount = 6;
		controller = Robolectric.buildActivity(EpubViewerActivity.class, intent).setup();
		viewer = controller.get();
		View cover = viewer.findViewById(R.id.layout_cover);
		// The cover is hidden only once the first page has been shown, so the tests below start on
		// a laid-out page.
		await(() -> cover.getVisibility() == View.GONE);
	}

	@Test
	public void pageSliderTurnsAndPositionIsSaved() throws Exception {
		open();
		TextView pageText = viewer.findViewById(R.id.text_page);
		// Moving the slider to page 9 should show "9 / 12". Pausing then saves the position, and 9
		// of 12 pages is 75 percent.
		viewer.onPageSliderStopTrackingTouch(9);
		await(() -> pageText.getText().toString().equals("9 / 12"));
		controller.pause();
		assertEquals(75f, book(1001).getTotalPercentage(), 0.01f);
	}

	@Test
	public void bookmarkAddedListedWithTocAndDeleted() throws Exception {
		open();
		// This adds a bookmark on the current page before the submenu opens. The submenu first
		// lists the table of contents, which has two entries for the book's two chapters, and the
		// bookmark tab then lists the single bookmark.
		viewer.findViewById(R.id.toggle_topmenu_bookmark).performClick();
		viewer.findViewById(R.id.toggle_topmenu_sub).performClick();
		ViewGroup submenu = dialog(viewer, EpubViewerSubmenuDialog.TAG);
		ListView list = submenu.findViewById(R.id.list_submenu);
		assertEquals(2, list.getAdapter().getCount());
		submenu.findViewById(R.id.radio_submenu_bookmark).performClick();
		assertEquals(1, list.getAdapter().getCount());
		DbController db = new DbController(viewer);
		db.open();
		assertEquals(1, db.getBookmarkList(1001).size());
		db.close();
		submenu.findViewById(R.id.button_delete_all).performClick();
		// Deleting all bookmarks asks for confirmation in a dialog tagged bookmark_delete_all, and
		// only its positive button clears the rows.
		dialog(viewer, "bookmark_delete_all").findViewById(R.id.button_positive).performClick();
		db.open();
		assertEquals(0, db.getBookmarkList(1001).size());
		db.close();
	}

	@Test
	public void bookmarksDeletedOffline() throws Exception {
		open();
		viewer.findViewById(R.id.toggle_topmenu_bookmark).performClick();
		// A null active network puts the device offline. Deleting all bookmarks must still empty
		// the local DB.
		shadowOf(viewer.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		viewer.findViewById(R.id.toggle_topmenu_sub).performClick();
		ViewGroup submenu = dialog(viewer, EpubViewerSubmenuDialog.TAG);
		submenu.findViewById(R.id.radio_submenu_bookmark).performClick();
		submenu.findViewById(R.id.button_delete_all).performClick();
		dialog(viewer, "bookmark_delete_all").findViewById(R.id.button_positive).performClick();
		DbController db = new DbController(viewer);
		db.open();
		assertEquals(0, db.getBookmarkList(1001).size());
		db.close();
	}

	@Test
	public void searchDialogShowsResults() throws Exception {
		open();
		viewer.findViewById(R.id.button_topmenu_search).performClick();
		ViewGroup search = dialog(viewer, EpubViewerSearchDialog.TAG);
		EditText keyword = search.findViewById(R.id.edittext_keyword);
		keyword.setText("본문");
		// The search runs from the keyboard's search action, not from a button. Results come back
		// asynchronously, so the test waits for the list to hold two hits.
		keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ListView results = search.findViewById(R.id.listview_search);
		await(() -> results.getAdapter().getCount() == 2);
	}

	@Test
	public void settingsSavedToBook() throws Exception {
		open();
		viewer.findViewById(R.id.toggle_topmenu_style).performClick();
		ViewGroup setting = dialog(viewer, EpubViewerSettingDialog.TAG);
		// Brightness starts at 150 when the setting dialog opens.
		assertEquals(150, ((SeekBar) setting.findViewById(R.id.seek_set_brightness)).getProgress());
		setting.findViewById(R.id.button_set_font_size_plus).performClick();
		setting.findViewById(R.id.radio_set_line_spacing3).performClick();
		setting.findViewById(R.id.radio_set_background_color3).performClick();
		// Nothing is saved until the positive button is pressed. After one font size step, the
		// book's font size reads 1.25 and the stored theme reads 7.
		setting.findViewById(R.id.button_positive).performClick();
		assertEquals(1.25f, book(1001).getBookFontSize(), 0.001f);
		assertEquals(7, new SharedPreferenceController(viewer).getEpubViewerTheme());
	}

	@Test
	public void settingsShowAgainWhenRecreated() throws Exception {
		open();
		viewer.findViewById(R.id.toggle_topmenu_style).performClick();
		dialog(viewer, EpubViewerSettingDialog.TAG);
		// a rotation recreates the viewer: Android rebuilds the open dialog without newInstance
		controller.recreate();
		viewer = controller.get();
		ViewGroup setting = dialog(viewer, EpubViewerSettingDialog.TAG);
		// The reflowable section being visible shows that the rebuilt dialog still knows the book
		// is a reflowable EPUB, even though newInstance never ran for it.
		assertEquals(View.VISIBLE, setting.findViewById(R.id.layout_set_reflowable).getVisibility());
		controller.pause().stop().destroy();
	}

	@Test
	public void readAloudWithSleepTimer() throws Exception {
		open();
		viewer.findViewById(R.id.button_topmenu_tts).performClick();
		viewer.findViewById(R.id.button_topmenu_clock).performClick();
		ViewGroup timer = dialog(viewer, EpubViewerTTSDialog.TAG);
		TimePicker picker = timer.findViewById(R.id.timepicker_tts);
		// Zero hours and one minute give a 60 second timer. Two one-second ticks later it shows
		// 00:00:58, once speech has started.
		picker.setCurrentHour(0);
		picker.setCurrentMinute(1);
		timer.findViewById(R.id.button_tts_start).performClick();
		// sentence by sentence, turning to the next chapter at the end of one
		await(() -> shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList().contains("어린 왕자 2장의 본문입니다."));
		TextView remaining = viewer.findViewById(R.id.text_topmenu_tts);
		await(() -> remaining.getText().toString().equals("00:00:58"));
		// paused by the clock button, its dialog closed before the pending tick: one tick a second goes on
		viewer.findViewById(R.id.button_topmenu_clock).performClick();
		// Running the pending transactions makes sure the timer dialog that the clock button just
		// showed can be found by its tag.
		viewer.getFragmentManager().executePendingTransactions();
		((DialogFragment) viewer.getFragmentManager().findFragmentByTag(EpubViewerTTSDialog.TAG)).getDialog()
				.findViewById(R.id.button_back).performClick();
		// 3.5 seconds of looper time covers three one-second ticks, so 00:00:58 drops to 00:00:55.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		assertEquals("00:00:55", remaining.getText().toString());
	}

	@Test
	public void previewKeepsItsBookWhenRecreated() throws Exception {
		openPreview();
		// a rotation on a tablet recreates the viewer: the preview's book stays for the new one
		controller.recreate();
		viewer = controller.get();
		assertNotNull(book(1001));
		// The row survives recreation and keeps the product value 9 that the preview stored,
		// rather than being removed when the first viewer is destroyed.
		assertEquals(9, book(1001).getProduct());
		View cover = viewer.findViewById(R.id.layout_cover);
		await(() -> cover.getVisibility() == View.GONE);
		controller.pause().stop().destroy();
	}

	@Test
	public void previewStopsAtTenPercentAndIsDeletedOnClose() throws Exception {
		openPreview();
		// page 1 of 12 is 8.3 %: it shows; a tap on the right turns to page 2, 16.7 %, past the preview's 10 %
		TextView pageText = viewer.findViewById(R.id.text_page);
		await(() -> pageText.getText().toString().equals("1 / 12"));
		// No alert dialog, other than a progress dialog, may show while the preview is still under
		// its limit.
		assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		View page = viewer.findViewById(R.id.v_layout_viewer);
		long now = SystemClock.uptimeMillis();
		// A tap at 90 percent of the width and half the height lands on the right side of the
		// page, which turns it forward.
		page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, page.getWidth() * 0.9f, page.getHeight() / 2f, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, page.getWidth() * 0.9f, page.getHeight() / 2f, 0));
		await(() -> pageText.getText().toString().equals("2 / 12"));
		await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		AlertDialog end = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("미리보기가 끝났습니다.\n대출 후 전체 보기가 가능합니다.", ((TextView) end.findViewById(android.R.id.message)).getText().toString());
		end.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(viewer::isFinishing);
		controller.pause().stop().destroy();
		// After the end dialog closes the viewer and it is destroyed, both the book's DB row and
		// its preview/B1001 folder must be gone.
		assertEquals(null, book(1001));
		assertFalse(new File(Util.getDefaultPath() + "preview/B1001").exists());
	}

	/**
	 * Opens the preview as a user would: sign in, tap the detail link for B1001 on the home page,
	 * tap the preview link on the detail page, then open the intent that the home activity
	 * started.
	 */
	private void openPreview() throws Exception {
		MainWebViewActivity home = signIn();
		WebView web = home.findViewById(R.id.webview);
		tap(web, link(page(web), "bookdetailview.html[^\"]*B1001"));
		tap(web, link(page(web), "goPreivew"));
		open(started(home));
	}
}
