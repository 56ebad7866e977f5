/*
 * Robolectric tests for widgets: two file dialogs, the Switcher segmented control, the abortable
 * text prompt and the timed popup menu. setUp gives each test a fresh activity and a temp tree
 * with a nested folder, an empty folder, a pdf, a txt and a hidden pdf. Tests act through
 * AdapterView listeners and Robolectric shadows instead of real touches. After each dialog button
 * they run queued main-looper work with idle(), so callbacks land before the assertions. Helpers
 * read each list as the names of the File items its adapter holds, drive the long-press folder
 * menu, and find views by type.
 */
package udk.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import udk.android.util.AbortableProcessCallback;
import udk.android.util.vo.menu.MenuCommand;

@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {

	private Activity activity;
	private File root;

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		root = Files.createTempDirectory("dialog").toFile();
		// books holds a subfolder, so it is the non-empty folder for the rename and delete checks;
		// empty is the one that can be deleted.
		new File(root, "books/old").mkdirs();
		new File(root, "empty").mkdirs();
		new File(root, "a.pdf").createNewFile();
		new File(root, "b.txt").createNewFile();
		new File(root, ".hidden.pdf").createNewFile();
	}

	@Test
	public void fileDialog2BrowsesFiltersAndManagesFolders() {
		FileDialog2 dialog = new FileDialog2(activity, root, root, new String[] { "pdf" }, false, true, true);
		dialog.show();
		AdapterView<?> list = find(dialog.ll, AdapterView.class);
		// With the "pdf" filter, folders come first and then a.pdf only: b.txt is filtered out and
		// .hidden.pdf is not listed.
		assertEquals(Arrays.asList("books", "empty", "a.pdf"), names(list));
		click(list, "a.pdf");
		// FileDialog2 reports the bare name; FileDialog below reports an absolute path ending in a
		// separator.
		assertEquals("a.pdf", dialog.getPath());
		click(list, "books");
		// Inside a subfolder, the first entry is the parent, shown by its own name and used to go
		// back up.
		assertEquals(Arrays.asList(root.getName(), "old"), names(list));
		click(list, root.getName());
		manageFolders(list);
	}

	@Test
	public void fileDialog2ReportsAFolderGoneBeforeItsDeleteIsConfirmed() {
		FileDialog2 dialog = new FileDialog2(activity, root, root, null, false, true, true);
		dialog.show();
		AdapterView<?> list = find(dialog.ll, AdapterView.class);
		int i = names(list).indexOf("empty");
		// Position 2 of the long-press menu is delete. The folder is removed after the menu choice
		// but before confirmation, so the expected outcome is the PROCESS_FAILURE toast.
		list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		new File(root, "empty").delete(); // removed meanwhile: it can no longer be listed
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(FileDialogMessage.PROCESS_FAILURE, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void fileDialog3BrowsesWithAbsolutePathsAndManagesFolders() {
		FileDialog dialog = new FileDialog(activity, root, root, null, false, false, true);
		dialog.show();
		AdapterView<?> grid = find(dialog.rootLayout, AdapterView.class);
		// With no filter, b.txt appears as well, but .hidden.pdf is still left out.
		assertEquals(Arrays.asList("books", "empty", "a.pdf", "b.txt"), names(grid));
		click(grid, "books");
		assertEquals(new File(root, "books").getAbsolutePath() + File.separator, dialog.getPath());
		click(grid, root.getName());
		click(grid, "a.pdf");
		// Clicking a file in FileDialog checks it instead of opening it, and getCheckedFiles
		// returns it as a File.
		assertEquals(new File(root, "a.pdf"), dialog.getCheckedFiles().get(0));
		manageFolders(grid);
	}

	/** Long press on a folder opens the folder menu: new folder inside it, rename it, delete it (only when empty). */
	private void manageFolders(AdapterView<?> view) {
		menu(view, "empty", 0, "made");
		assertTrue(new File(root, "empty/made").isDirectory());
		// Renaming moves the contents along: books/old ends up as novels/old.
		menu(view, "books", 1, "novels");
		assertTrue(new File(root, "novels/old").isDirectory());
		assertFalse(new File(root, "books").exists());
		// Delete on a folder that still has content leaves it in place.
		menu(view, "novels", 2, null);
		assertTrue("a folder with content stays", new File(root, "novels").exists());
		// Emptying the folder first lets the same delete succeed.
		new File(root, "empty/made").delete();
		menu(view, "empty", 2, null);
		assertFalse(new File(root, "empty").exists());
	}

	@Test
	public void switcherSelectsTheTouchedSegment() {
		Switcher switcher = new Switcher(activity);
		switcher.setTitles(new String[] { "A", "B", "C" }, 0);
		// 300 px across three titles gives 100 px per segment, so x = 250 selects index 2.
		switcher.layout(0, 0, 300, 50);
		final List<Integer> changes = new ArrayList<Integer>();
		switcher.setOnStateChangeListener(new Switcher.OnStateChangeListener() {
			public void onStateChanged(int index) {
				changes.add(index);
			}
		});
		touchUp(switcher, 250);
		touchUp(switcher, 1000);
		touchUp(switcher, -5);
		// The expected events [2, 0] mean the touch at 1000 produces no event, the -5 touch lands
		// on the first segment, and the last selection stays as the result.
		assertEquals(Arrays.asList(2, 0), changes);
		assertEquals("A", switcher.getSelectedTitle());
	}

	@Test
	public void switcherWithLeftPaddingSelectsTheSegmentDrawnUnderTheTouch() {
		Switcher switcher = new Switcher(activity);
		switcher.setTitles(new String[] { "A", "B", "C" }, 0);
		switcher.setPadding(60, 0, 0, 0);
		switcher.layout(0, 0, 360, 50); // segments 60..160, 160..260, 260..360
		// x = 150 falls in the first segment (60..160) only if the padding is subtracted first;
		// dividing 150 by 100 without it would pick the second.
		touchUp(switcher, 150);
		assertEquals("A", switcher.getSelectedTitle());
		touchUp(switcher, 250);
		assertEquals("B", switcher.getSelectedTitle());
	}

	@Test
	public void abortablePromptReportsTextOrAbort() {
		final List<String> results = new ArrayList<String>();
		AbortableProcessCallback<String, Throwable, Throwable> callback = new AbortableProcessCallback<String, Throwable, Throwable>() {
			public void onSuccess(String text) { results.add("ok:" + text); }
			public void onFailure(Throwable t) { results.add("fail"); }
			public void onAbort(Throwable t) { results.add("abort"); }
		};
		// The initial text "init" is shown, replaced by "abc", and the positive button reports
		// onSuccess with "ok:abc".
		WidgetFactory.uiAbortablePrompt(activity, null, EditorInfo.IME_ACTION_DONE, "init", callback, "Title", "OK", null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText input = find(dialog.getWindow().getDecorView(), EditText.class);
		assertEquals("init", input.getText().toString());
		input.setText("abc");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		WidgetFactory.uiAbortablePrompt(activity, null, null, null, callback, "Title", null, "No");
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A null positive label falls back to the platform's OK string; pressing the "No" button
		// reports onAbort.
		assertEquals(activity.getString(android.R.string.ok), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		WidgetFactory.uiAbortablePrompt(activity, null, null, "typed", callback, "Title", null, null);
		// Even with no IME action passed, the editor's DONE action submits the text, reporting
		// "ok:typed" and closing the dialog.
		find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), EditText.class).onEditorAction(EditorInfo.IME_ACTION_DONE);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("ok:abc", "abort", "ok:typed"), results);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void popupMenuRunsTheChosenCommandAndClosesAfterTimeout() throws Exception {
		final List<String> ran = new ArrayList<String>();
		Button button = new Button(activity);
		activity.setContentView(button);
		// The last argument is the 100 ms timeout after which the popup closes.
		WidgetFactory.uiPopupMenu(button, Arrays.asList(command("복사", ran), command("삭제", ran)), 100);
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		assertEquals(2, popup.getMenu().size());
		// Choosing the second item runs only its command, and the popup stays open until the
		// timeout.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(1));
		assertEquals(Arrays.asList("삭제"), ran);
		assertTrue(shadowOf(popup).isShowing());
		// Sleeping past the 100 ms timeout and then idling the looper runs the posted dismissal.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(shadowOf(popup).isShowing());
	}

	private static MenuCommand command(final String title, final List<String> ran) {
		return new MenuCommand(title, new Runnable() {
			public void run() {
				ran.add(title);
			}
		});
	}

	/**
	 * Sends ACTION_UP on its own, with y = 10 inside the 50 px height; Switcher picks the segment
	 * from this event alone.
	 */
	private static void touchUp(View view, float x) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 10, 0));
	}

	private static List<String> names(AdapterView<?> view) {
		List<String> names = new ArrayList<String>();
		// Casts each adapter item to File, so this works only with adapters that hold Files.
		for (int i = 0; i < view.getAdapter().getCount(); i++) names.add(((File) view.getAdapter().getItem(i)).getName());
		return names;
	}

	private static void click(AdapterView<?> view, String name) {
		int i = names(view).indexOf(name);
		// Passes the view the adapter builds for that position, as a real tap would.
		view.performItemClick(view.getAdapter().getView(i, null, view), i, i);
	}

	/** Chooses menu item (0 new folder, 1 rename, 2 delete) for a folder, typing text in the name prompt or confirming. */
	private void menu(AdapterView<?> view, String name, int item, String text) {
		// If a.pdf is not listed, the view is inside a subfolder, so it first returns to the root.
		if (!names(view).contains("a.pdf")) click(view, root.getName());
		int i = names(view).indexOf(name);
		view.getOnItemLongClickListener().onItemLongClick(view, null, i, i);
		view.performItemClick(null, i, i); // the click after a long press only re-arms clicking
		// The choice opens the next dialog (name prompt or delete confirmation), which becomes the
		// latest dialog read below.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		if (text != null) find(prompt.getWindow().getDecorView(), EditText.class).setText(text);
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@SuppressWarnings("unchecked")
	public static <T> T find(View view, Class<T> type) {
		if (type.isInstance(view)) return (T) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}
}
