/*
 * Tests the PDF viewer on book 1002 from the server. Most tests open a local copy with a
 * three-entry outline through an outside app's VIEW intent, then turn pages by tapping, search,
 * change settings and open the outline submenu. The others put the book on the shelf: they check
 * the shelf's progress text, and that the viewer shows no pages for the plain file or for the same
 * file behind the DRM marker.
 */
package com.mileno.B2BLib.ebook0010.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.markany.drm.xsync.DRMHeader;
import com.mileno.B2BLib.ebook0010.R;
import com.mileno.B2BLib.ebook0010.activity.PdfViewerActivity;
import com.mileno.B2BLib.ebook0010.dialog.PDFViewerSearchDialog;
import com.mileno.B2BLib.ebook0010.dialog.PDFViewerSettingDialog;
import com.mileno.B2BLib.ebook0010.storage.SharedPreferenceController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import udk.android.reader.view.pdf.PDFView;

public class PdfViewerTest extends ShelfTest {
	private PdfViewerActivity viewer;

	/** Opens a local copy of the server's PDF as an outside app's VIEW intent does. */
	private PDFView openLocal() throws Exception {
		// The copy goes in the app's cache directory and is opened by a file URI, so the viewer
		// treats it as a local file and not as a shelf book.
		File pdf = new File(RuntimeEnvironment.getApplication().getCacheDir(), "local.pdf");
		// the server's PDF with a table of contents, a chapter a page
		try (PDDocument document = Loader.loadPDF(server.books.get(1002L).file)) {
			PDDocumentOutline outline = new PDDocumentOutline();
			// Each outline entry points at one of the first three pages. This is the table of
			// contents that the submenu test expects to list three entries.
			for (int i = 0; i < 3; i++) {
				PDOutlineItem item = new PDOutlineItem();
				item.setTitle((i + 1) + "장");
				item.setDestination(document.getPage(i));
				outline.addLast(item);
			}
			document.getDocumentCatalog().setDocumentOutline(outline);
			document.save(pdf);
		}
		viewer = Robolectric.buildActivity(PdfViewerActivity.class,
				new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(pdf), "application/pdf")).setup().get();
		PDFView pdfView = viewer.findViewById(R.id.pdfview);
		await(() -> viewer.findViewById(R.id.layout_cover).getVisibility() == android.view.View.GONE);
		return pdfView;
	}

	/**
	 * Sends a touch down and a touch up 50 ms apart at height 200, then runs 500 ms of main looper
	 * time so the page turn the tap posts takes effect before any assert.
	 */
	private void tap(PDFView pdfView, float x) {
		long now = SystemClock.uptimeMillis();
		pdfView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 200, 0));
		pdfView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 200, 0));
		org.robolectric.shadows.ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	@Test
	public void localPdfShowsAndPagesTurnBothDirections() throws Exception {
		PDFView pdfView = openLocal();
		assertEquals(3, pdfView.getPageCount());
		TextView pageText = viewer.findViewById(R.id.text_page);
		assertEquals("1 / 3", pageText.getText().toString());
		// Without right-to-left, a tap at x 300 turns forward. After the right-to-left preference
		// is set, the same tap turns back and a tap at x 20 turns forward. The preference is read
		// again on each tap, not only when the viewer opens.
		tap(pdfView, 300);
		assertEquals("2 / 3", pageText.getText().toString());
		new SharedPreferenceController(viewer).setSettingUsePDFRTL(true);
		tap(pdfView, 300);
		assertEquals("1 / 3", pageText.getText().toString());
		tap(pdfView, 20);
		assertEquals("2 / 3", pageText.getText().toString());
	}

	@Test
	public void searchDialogListsPagesAndSettingsSetBrightness() throws Exception {
		openLocal();
		viewer.findViewById(R.id.button_topmenu_search).performClick();
		ViewGroup search = dialog(viewer, PDFViewerSearchDialog.TAG);
		EditText keyword = search.findViewById(R.id.edittext_keyword);
		keyword.setText("page");
		keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ListView results = search.findViewById(R.id.listview_search);
		// The adapter can still be null while the search runs, so the test checks it before
		// counting the three hits.
		await(() -> results.getAdapter() != null && results.getAdapter().getCount() == 3);
		((DialogFragment) viewer.getFragmentManager().findFragmentByTag(PDFViewerSearchDialog.TAG)).dismiss();

		viewer.findViewById(R.id.toggle_topmenu_style).performClick();
		SeekBar brightness = dialog(viewer, PDFViewerSettingDialog.TAG).findViewById(R.id.seek_set_brightness);
		assertEquals(150, brightness.getProgress());
		// A progress of 51 sets the window's screen brightness to 0.2, which is 51/255.
		brightness.setProgress(51);
		assertEquals(0.2f, viewer.getWindow().getAttributes().screenBrightness, 0.001f);
	}

	@Test
	public void tocSubmenuListsTheOutlineAndTurnsThereAndBookmarksNone() throws Exception {
		openLocal();
		viewer.findViewById(R.id.toggle_topmenu_bookmark).performClick(); // refused: a local file is no book of the shelf
		assertFalse(viewer.findViewById(R.id.toggle_topmenu_bookmark).isSelected());
		viewer.findViewById(R.id.toggle_topmenu_sub).performClick();
		ViewGroup submenu = dialog(viewer, "PDFViewerSubmenuDialog");
		ListView toc = submenu.findViewById(R.id.list_submenu);
		assertEquals(3, toc.getAdapter().getCount());
		// Clicking position 2 chooses the third outline entry, which points at the third page, so
		// the counter should read "3 / 3".
		toc.performItemClick(toc.getAdapter().getView(2, null, toc), 2, 2);
		await(() -> ((TextView) viewer.findViewById(R.id.text_page)).getText().toString().equals("3 / 3"));
		// a local file keeps no bookmarks, and deleting them all leaves it open
		viewer.findViewById(R.id.toggle_topmenu_sub).performClick();
		submenu = dialog(viewer, "PDFViewerSubmenuDialog");
		submenu.findViewById(R.id.radio_submenu_bookmark).performClick();
		assertEquals(0, ((ListView) submenu.findViewById(R.id.list_submenu)).getAdapter().getCount());
		submenu.findViewById(R.id.button_delete_all).performClick();
		dialog(viewer, "bookmark_delete_all").findViewById(R.id.button_positive).performClick();
		// Deleting all bookmarks of a local file, which has none, must leave the viewer open.
		assertFalse(viewer.isFinishing());
	}

	@Test
	public void shelfShowsPdfProgressInPercent() throws Exception {
		openFromShelf(1002);
		// the server keeps a PDF's position as an EPUB's, a percent sent times 100
		lent(1002).reading.put("global_position", "5000");
		ListView shelf = openLibrary().findViewById(R.id.mylib_listview);
		// The shelf list fills asynchronously, so the test waits for a first row whose progress
		// text reads 50%, from the stored 5000.
		await(() -> shelf.getAdapter().getCount() > 0 && ((TextView) shelf.getAdapter().getView(0, null, shelf)
				.findViewById(R.id.studydegree)).getText().toString().equals("50%"));
	}

	@Test
	public void libraryPdfStopsAtTheDrmCheck() throws Exception {
		// openFromShelf gives the intent that a shelf read would use. The viewer built from it
		// opens the book's downloaded file, which is the server's plain PDF.
		Intent intent = openFromShelf(1002);
		viewer = Robolectric.buildActivity(PdfViewerActivity.class, intent).setup().get();
		PDFView pdfView = viewer.findViewById(R.id.pdfview);
		// a plain file is not a DRM file: the code opens library PDFs only as DRM files
		await(() -> pdfView.getPageCount() == 0);

		// a marked file is refused for want of a licence
		try (FileOutputStream out = new FileOutputStream(book(1002).getFilePath())) {
			// Writing the DRM marker and then the original bytes over the book's file makes it
			// look like a DRM file, and the second viewer built from the same intent still shows
			// no pages.
			out.write(DRMHeader.MARKER);
			out.write(Files.readAllBytes(server.books.get(1002L).file.toPath()));
		}
		viewer = Robolectric.buildActivity(PdfViewerActivity.class, intent).setup().get();
		await(() -> ((PDFView) viewer.findViewById(R.id.pdfview)).getPageCount() == 0);
	}
}
