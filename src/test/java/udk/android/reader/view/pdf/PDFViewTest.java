/*
 * Exercises PDFView laid out at 400 by 600 pixels: opening from a path or a stream, drawing, page
 * turns in single and double page modes, the outline as XML, taps on a link and elsewhere,
 * scrolling a focused field into view, and text search both directly and through its dialog. A
 * proxy PDFViewListener records every callback name with its event, so the tests compare exact
 * callback sequences. Positions are worked out from page points with the page bounds and zoom,
 * taking y down from the top of a 792-point letter page.
 */
package udk.android.reader.view.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import udk.android.reader.env.LibConfiguration;
import udk.android.reader.pdf.TextSearchEvent;
import udk.android.reader.pdf.TextSearchListener;
import udk.android.reader.pdf.TextSearchService;
import udk.android.reader.pdf.form.FormPdf;

/**
 * PDFView over a three-page PDF made here: text on each page, an outline, a link from page 1 to page 3.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PDFViewTest {
	/**
	 * Each string goes on its own page: apple in any case is on pages 1 and 3, and Apple with a
	 * capital only on page 3.
	 */
	private static final String[] TEXTS = { "Alpha apple one", "Beta banana two", "Gamma Apple three" };

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File file;
	private PDFView view;
	private final List<String> events = new ArrayList<String>();
	private PDFViewEvent lastEvent;

	@Before
	public void setUp() throws Exception {
		file = tmp.newFile("three.pdf");
		try (PDDocument doc = new PDDocument()) {
			PDDocumentOutline outline = new PDDocumentOutline();
			for (int i = 0; i < TEXTS.length; i++) {
				PDPage page = new PDPage(PDRectangle.LETTER);
				doc.addPage(page);
				try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
					cs.beginText();
					cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 24);
					cs.newLineAtOffset(72, 700);
					cs.showText(TEXTS[i]);
					cs.endText();
				}
				PDOutlineItem item = new PDOutlineItem();
				// The ampersand in the first title checks that getOutline escapes it as &amp;.
				item.setTitle("Chapter " + (i + 1) + (i == 0 ? " & intro" : ""));
				PDPageFitDestination dest = new PDPageFitDestination();
				dest.setPage(page);
				item.setDestination(dest);
				// The second item becomes a child of the first, giving two top-level entries with
				// one nested under the first.
				if (i == 1) outline.getFirstChild().addLast(item); else outline.addLast(item);
			}
			// Only the first entry is opened, which getOutline reports as open="1"; the others
			// read "0".
			outline.getFirstChild().openNode();
			doc.getDocumentCatalog().setDocumentOutline(outline);
			PDAnnotationLink link = new PDAnnotationLink();
			// The link covers x 72 to 272 and y 100 to 150 on page 1, and leads to page 3.
			link.setRectangle(new PDRectangle(72, 100, 200, 50));
			PDActionGoTo goTo = new PDActionGoTo();
			PDPageFitDestination dest = new PDPageFitDestination();
			dest.setPage(doc.getPage(2));
			goTo.setDestination(dest);
			link.setAction(goTo);
			doc.getPage(0).getAnnotations().add(link);
			doc.save(file);
		}
		// Static switches shared by all tests and changed by some of them, so each run starts with
		// single pages and no built-in link following.
		LibConfiguration.DOUBLE_PAGE_VIEWING = false;
		LibConfiguration.USE_DEFAULT_LINK_ACTION = false;
		view = new PDFView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build());
		// Records every callback's name and first argument, whatever the method; returning null is
		// enough because the recorded callbacks give nothing back.
		view.setPDFViewListener((PDFViewListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { PDFViewListener.class }, (p, m, a) -> {
			events.add(m.getName());
			lastEvent = (PDFViewEvent) a[0];
			return null;
		}));
		// Measure and layout give the view its 400 by 600 size before any page is fitted or drawn.
		view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 400, 600);
	}

	private Bitmap screenshot() {
		Bitmap bitmap = Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * Counts pixels in the rectangle whose red channel is below 100, which the black text gives
	 * and a white page does not.
	 */
	private static int darkPixels(Bitmap b, float left, float top, float right, float bottom) {
		int n = 0;
		for (int x = (int) left; x < right; x++)
			for (int y = (int) top; y < bottom; y++) if (Color.red(b.getPixel(x, y)) < 100) n++;
		return n;
	}

	/**
	 * Each tap is a down and an up 50 ms apart, with taps 150 ms apart. Idling the main looper for
	 * a second then runs delayed gesture callbacks, so a single tap is told from a double one.
	 */
	private void tap(float x, float y, int times) {
		for (int i = 0; i < times; i++) {
			long t = SystemClock.uptimeMillis() + i * 150;
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void opensFromPathShowsPageTurnsPagesAndGivesOutline() {
		view.openPDF(file.getPath(), 1);
		assertEquals("onOpenCompleted", events.get(0));
		assertTrue(view.isOpened());
		assertEquals(3, view.getPageCount());

		Bitmap shot = screenshot();
		assertTrue(events.contains("onZoomChanged"));
		RectF page = view.getPageBounds();
		float zoom = view.getZoom();
		assertEquals(400f / 612f, zoom, 0.001f); // page-full fitting of a letter page into 400x600
		// The baseline is 700 points up, so 92 points below the top; the band checked runs 16
		// points above it, where the letters lie.
		float baseline = page.top + (792 - 700) * zoom;
		assertTrue(darkPixels(shot, page.left + 72 * zoom, baseline - 16 * zoom, page.left + 240 * zoom, baseline) > 50);
		// A lower region with no text must have no dark pixel at all.
		assertEquals(0, darkPixels(shot, page.left + 72 * zoom, page.top + 300 * zoom, page.left + 400 * zoom, page.top + 400 * zoom));

		events.clear();
		// Five page calls give three events: the first two moves and page(3); the moves past
		// either end give none.
		view.nextPage();
		assertEquals(2, view.getPage());
		view.prevPage();
		view.prevPage(); // stays on the first page, no event
		assertEquals(1, view.getPage());
		view.page(3);
		view.nextPage(); // stays on the last page
		assertEquals(3, view.getPage());
		assertEquals(List.of("onPageChanged", "onPageChanged", "onPageChanged"), events);

		assertEquals("<outlines><outline page=\"1\" title=\"Chapter 1 &amp; intro\" open=\"1\">"
				+ "<outline page=\"2\" title=\"Chapter 2\" open=\"0\"></outline></outline>"
				+ "<outline page=\"3\" title=\"Chapter 3\" open=\"0\"></outline></outlines>", view.getOutline());

		view.closePDF();
		assertFalse(view.isOpened());
	}

	@Test
	public void opensFromStreamAndReportsTapsOnLinksAndElsewhere() throws Exception {
		// Opening a missing file fails quietly: the view stays closed and no callback runs, not
		// even onOpenCompleted.
		view.openPDF(new File(tmp.getRoot(), "missing.pdf").getPath(), 1);
		assertFalse(view.isOpened());
		assertEquals(List.of(), events);
		// The same bytes opened through a stream, starting at page 2.
		view.openPDF(new ByteArrayInputStream(java.nio.file.Files.readAllBytes(file.toPath())), 2);
		assertEquals(2, view.getPage());
		view.page(1);
		RectF page = view.getPageBounds();
		float zoom = view.getZoom();
		// Page point (100, 120) lies inside the link rectangle.
		float linkX = page.left + 100 * zoom, linkY = page.top + (792 - 120) * zoom;

		events.clear();
		tap(linkX, linkY, 1);
		assertEquals(List.of("onLinkTapped"), events);
		assertTrue(lastEvent.link.isForPage());
		assertEquals(3, lastEvent.link.getDestPage());
		assertEquals(1, view.getPage()); // the app acts on the link

		events.clear();
		// Page y 742 is above the link, so this is a plain single tap, reported with its view x.
		tap(linkX, page.top + 50 * zoom, 1);
		assertEquals(List.of("onSingleTapUp"), events);
		assertEquals(linkX, lastEvent.motionEvent.getX(), 0.01f);
		events.clear();
		tap(linkX, page.top + 50 * zoom, 2);
		assertEquals(List.of("onDoubleTapUp"), events); // no single tap, so the app turns no page

		// With the default link action on, the view follows the link itself unless the pre-listener takes it.
		LibConfiguration.USE_DEFAULT_LINK_ACTION = true;
		List<Integer> pre = new ArrayList<Integer>();
		// ArrayList.add always returns true, so the pre-listener returns true only on its first
		// call. It takes the first tap and lets the second through to the default action, which
		// turns to page 3.
		view.setOnPreLinkTappedListener(link -> pre.add(link.getDestPage()) && pre.size() == 1);
		tap(linkX, linkY, 1);
		assertEquals(1, view.getPage());
		tap(linkX, linkY, 1);
		assertEquals(3, view.getPage());
		assertEquals(List.of(3, 3), pre);
	}

	@Test
	public void doublePageViewShowsCoverAloneThenSpreads() {
		LibConfiguration.DOUBLE_PAGE_VIEWING = true;
		// With a cover, page 1 shows alone and pages 2 and 3 form one spread, so getPage stays 2
		// on that spread.
		view.setDoublePageCoverExists(true);
		view.openPDF(file.getPath(), 1);
		view.nextPage();
		assertEquals(2, view.getPage());
		RectF left = view.getPageBounds();
		view.nextPage(); // pages 2 and 3 are the last spread
		assertEquals(2, view.getPage());
		// Right-to-left binding puts page 2 on the right half of the spread.
		view.setBookDirection(2, true);
		assertTrue(view.getPageBounds().left > left.left); // right to left: page 2 moves to the right
		// One step back from the spread returns to the cover.
		view.prevPage();
		assertEquals(1, view.getPage());
	}

	@Test
	public void formFocusScrollsTheFieldIntoView() throws Exception {
		FormPdf p = new FormPdf();
		p.add(new PDTextField(p.acro), "top", null);
		// The low field spans y 60 to 80, near the page foot, outside the 200-pixel-high view at
		// first.
		p.add(new PDTextField(p.acro), "low", null).getWidgets().get(0).setRectangle(new PDRectangle(50, 60, 120, 20));
		// The fitting mode is held by a shared singleton, so it is put back in finally.
		GlobalConfigurationService.getInstance().setFittingMode(GlobalConfigurationService.FITTING_MODE_HORIZONTAL);
		try {
			view.layout(0, 0, 400, 200);
			view.openPDF(p.save(tmp.newFile("form.pdf")).getPath(), 1);
			assertEquals(0, view.getPageBounds().top, 0.01f);
			// The field's lower edge is 60 points above the page foot, so with that edge at view y
			// 200 the page bottom must lie at 200 + 60 * zoom.
			view.getPDF().getFormService().setFocus("low");
			assertEquals(200 + 60 * view.getZoom(), view.getPageBounds().bottom, 0.01f); // the field's foot at the view's foot
		} finally {
			GlobalConfigurationService.getInstance().setFittingMode(GlobalConfigurationService.FITTING_MODE_IMAGE_FULL);
		}
	}

	@Test
	public void textSearchFindsWordOnItsPagesOnly() throws Exception {
		view.openPDF(file.getPath(), 1);
		TextSearchService tss = listen(view.getTextSearchService());
		// By default search ignores case and matches inside words; matching case keeps only page
		// 3, and whole-word mode rejects appl.
		assertEquals(List.of(1, 3), search(tss, "apple", false, false));
		assertEquals(List.of(3), search(tss, "Apple", true, false));
		assertEquals(1, tss.getSearchedForPage(3).size());
		assertEquals(List.of(1, 3), search(tss, "appl", false, false));
		assertEquals(List.of(), search(tss, "appl", false, true));
		assertEquals(List.of(), search(tss, "zebra", false, false));
	}

	@Test
	public void searchDialogSearchesWithTheChosenOptions() throws Exception {
		view.openPDF(file.getPath(), 1);
		TextSearchService tss = listen(view.getTextSearchService());
		// The latch is made before the dialog because the search it starts counts the latch down
		// when it finishes.
		done = new CountDownLatch(1);
		tss.uiSearch(view.getContext(), "APPLE", "Match case", "Whole word", "Scope", "All", "Document", "Page", "Direction", "Normal", "Reverse",
				"Start", "First", "Current", "Last", "Search", "OK", "Cancel");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		LinearLayout form = (LinearLayout) ((ScrollView) shadowOf(dialog).getView()).getChildAt(0);
		// The dialog holds a ScrollView over a LinearLayout whose fifth and sixth rows are the
		// start position and the direction, each with its field as the second child.
		LinearLayout startFrom = (LinearLayout) form.getChildAt(4), direction = (LinearLayout) form.getChildAt(5);
		// Clicking the start field opens a list dialog; item 2 is the last page, which also
		// switches the direction to Reverse.
		startFrom.getChildAt(1).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2); // last page, which turns the direction
		assertEquals("Direction Reverse", ((EditText) direction.getChildAt(1)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(done.await(20, TimeUnit.SECONDS));
		// A reverse search from the last page reports page 3 before page 1.
		assertEquals(List.of(3, 1), found);
	}

	/**
	 * JUnit makes a new instance for each test, so this list starts empty in every test.
	 */
	private final List<Integer> found = new ArrayList<Integer>();
	private CountDownLatch done;

	/**
	 * Collects each page with a hit and releases the latch on finish; done must be set before any
	 * search starts.
	 */
	private TextSearchService listen(TextSearchService tss) {
		tss.addListener(new TextSearchListener() {
			public void onTextSearchStarted(TextSearchEvent e) {}
			public void onTextSearchedInPage(TextSearchEvent e) { found.add(e.page); }
			public void onTextSearchFinished(TextSearchEvent e) { done.countDown(); }
			public void onTextSearchDisposed(TextSearchEvent e) {}
		});
		return tss;
	}

	/**
	 * Searches from index 0 and waits up to 20 seconds, returning a copy so later searches cannot
	 * change it.
	 */
	private List<Integer> search(TextSearchService tss, String word, boolean matchCase, boolean wholeWord) throws InterruptedException {
		found.clear();
		done = new CountDownLatch(1);
		tss.startSearch(word, matchCase, wholeWord, 0);
		assertTrue(done.await(20, TimeUnit.SECONDS));
		return new ArrayList<Integer>(found);
	}
}
