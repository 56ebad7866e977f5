/*
 * Tests the toolbar and its annotation tools, tap selection, file commands and the scrap layer of
 * a PDFView laid out at 400 by 600 over a letter page with two phrases on one line. Touches go in
 * as synthetic MotionEvents at view positions computed from page points, and the main looper is
 * idled so queued work runs before the checks. Results are read from the annotation service cache.
 * On rotated pages they are also read from the saved file, rendered or reloaded with PDFBox, to
 * compare where marks land with where content is drawn.
 */
package udk.android.reader.view.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.util.Matrix;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import udk.android.reader.env.LibConfiguration;
import udk.android.reader.pdf.annotation.Annotation;
import udk.android.reader.pdf.form.FormFieldWidget;
import udk.android.reader.pdf.form.FormPdf;
import udk.android.reader.pdf.quiz.QuizServiceTest;
import udk.android.reader.view.pdf.scrap.DrawingScrap;
import udk.android.reader.view.pdf.scrap.Scrap;
import udk.android.widget.FileDialog;

/**
 * The toolbar, its annotation tools and the scrap layer over a PDFView showing a one-page PDF made here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PDFViewToolsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File file;
	private PDFView view;
	private RectF page;
	private float zoom;

	@Before
	public void setUp() throws Exception {
		file = tmp.newFile("tools.pdf");
		try (PDDocument doc = new PDDocument()) {
			PDPage p = new PDPage(PDRectangle.LETTER);
			doc.addPage(p);
			try (PDPageContentStream cs = new PDPageContentStream(doc, p)) {
				cs.beginText();
				cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 24);
				cs.newLineAtOffset(72, 700);
				cs.showText("Left words");
				// newLineAtOffset is relative to the line start, so Right words begins at x 372, y
				// 700.
				cs.newLineAtOffset(300, 0);
				cs.showText("Right words");
				cs.endText();
			}
			doc.save(file);
		}
		// Static switches shared by all tests, set here for each run: single pages and no
		// immediate saving of annotations.
		LibConfiguration.DOUBLE_PAGE_VIEWING = false;
		LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY = false;
		view = new PDFView(RuntimeEnvironment.getApplication());
		view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 400, 600);
		view.openPDF(file.getPath(), 1);
		// The page bounds and zoom are read only after a first draw; the rotated-page tests repeat
		// that order after reopening.
		view.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(400, 600, android.graphics.Bitmap.Config.ARGB_8888)));
		page = view.getPageBounds();
		zoom = view.getZoom();
	}

	/** view position of a page point (PDF user space) */
	private PointF at(float x, float y) {
		// Flips y from PDF user space, which grows up from the page foot, to view space, which
		// grows down, using the 792-point letter height. For example, page (72, 700) maps to
		// (page.left + 72 * zoom, page.top + 92 * zoom).
		return new PointF(page.left + x * zoom, page.top + (792 - y) * zoom);
	}

	/**
	 * A press, a move to the midpoint, a move to the end and a release, 20 ms apart, then idling
	 * so the tool acts on the stroke.
	 */
	private void drag(PointF from, PointF to) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from.x, from.y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (from.x + to.x) / 2, (from.y + to.y) / 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, to.x, to.y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, to.x, to.y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Walks the views depth-first and collects every Button; the last one found is used for the
	 * scroll check.
	 */
	private static List<Button> buttons(View v, List<Button> found) {
		if (v instanceof Button) found.add((Button) v);
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) buttons(((ViewGroup) v).getChildAt(i), found);
		return found;
	}

	private void click(String title) {
		assertTrue("no button " + title, QuizServiceTest.click(view, title));
	}

	private List<String> annotationTypes() {
		List<String> types = new ArrayList<String>();
		for (Annotation a : view.getAnnotationService().getAnnotationsFromCached(1)) types.add(a.getTypeName());
		return types;
	}

	@Test
	public void toolbarShowsOverTheViewAndItsToolsCreateAnnotations() {
		view.getToolbarService().uiForAnnotation();
		assertTrue(view.getToolbarService().isEnabled());
		List<String> titles = new ArrayList<String>();
		for (Button b : buttons(view, new ArrayList<Button>())) titles.add(b.getText().toString());
		// Each tool's title must appear among the buttons found.
		assertTrue(titles.toString(), titles.containsAll(List.of("메모", "손글씨", "글상자", "형광펜", "취소선", "밑줄", "사각형", "원", "선", "화살표")));
		// on this phone-sized view the row scrolls sideways: a swipe brings its last button into sight, every title on one line
		view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 400, 600);
		List<Button> all = buttons(view, new ArrayList<Button>());
		Button last = all.get(all.size() - 1);
		// The button's parent is the row content, and that parent's parent is the scrolling row.
		ViewGroup row = (ViewGroup) last.getParent().getParent();
		// Before scrolling, the last button ends beyond the row's width.
		assertTrue(last.getRight() > row.getWidth());
		long t = SystemClock.uptimeMillis();
		// A swipe from x 390 far to the left in 40-pixel steps overshoots. The row stops at its
		// end, where the last button's right edge minus the scroll offset equals the row width.
		row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 390, 10, 0));
		for (int x = 350; x >= -5000; x -= 40) row.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, 10, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, -5000, 10, 0));
		assertEquals(row.getWidth(), last.getRight() - row.getScrollX());
		for (Button b : all) assertEquals(b.getText().toString(), 1, b.getLineCount());

		click("사각형"); // the tool starts and its submenu (confirm, cancel) opens
		assertEquals(PDFView.TOOL_RECTANGLE, view.getAnnotationCreation());
		assertTrue(view.getToolbarService().isSubMenuActivated());
		// The rectangle runs from page point (100, 300) to (200, 200), read back below as left
		// 100, bottom 200 and top 300.
		drag(at(100, 300), at(200, 200));
		click("형광펜");
		drag(at(75, 710), at(150, 705)); // over "Left words" only
		click("메모");
		// A drag of zero length works as a tap for the note tool.
		drag(at(400, 400), at(400, 400));
		click("손글씨");
		drag(at(100, 100), at(150, 150));
		// Confirming ends the tool and keeps all four marks, in the order they were made.
		click("확인");
		assertNull(view.getAnnotationCreation());
		assertEquals(List.of("Square", "Highlight", "Text", "Ink"), annotationTypes());
		Annotation square = view.getAnnotationService().getAnnotationsFromCached(1).get(0);
		double[] r = square.getPgPts();
		assertEquals(100, r[0], 0.5);
		assertEquals(200, r[1], 0.5);
		assertEquals(300, r[3], 0.5);
		assertEquals("Left words", view.getAnnotationService().getMarkedTextString((udk.android.reader.pdf.annotation.TextMarkupAnnotation) view.getAnnotationService().getAnnotationsFromCached(1).get(1)));

		// with no tool on, a tap selects the annotation under it, and a tap elsewhere lets it go
		long time = SystemClock.uptimeMillis();
		// Page point (150, 250) is inside the square, and (500, 50) is on blank page.
		PointF in = at(150, 250), out = at(500, 50);
		for (PointF p : List.of(in, out)) {
			view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
			view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
			assertEquals(p == in ? square : null, view.getAnnotationService().getSelected());
			// Taps are two seconds apart so the second is not read as a double tap.
			time += 2000;
		}

		// a tool chosen through the service shows only its submenu; cancel drops the stroke being drawn
		view.getToolbarService().uiAnnotationCreateFreehand(view);
		assertEquals(PDFView.TOOL_FREEHAND, view.getAnnotationCreation());
		drag(at(300, 100), at(350, 150));
		// Cancel drops the unconfirmed freehand stroke, so the count stays at four; uiDisable then
		// removes every toolbar button.
		click("취소");
		assertEquals(4, annotationTypes().size());
		view.getToolbarService().uiDisable();
		assertTrue(buttons(view, new ArrayList<Button>()).isEmpty());
	}

	@Test
	public void onARotatedPageATapFindsTheFieldShownThereAndASquareIsSavedWhereDrawn() throws Exception {
		FormPdf p = new FormPdf();
		p.page.setRotation(90); // shown turned: page point (x, y) of the A4 page is at view (y, x) times zoom, i.e. at(y, 792 - x)
		p.add(new PDTextField(p.acro), "name", null); // its widget at x 50-170, y 775-795
		view.openPDF(p.save(file).getPath(), 1);
		view.draw(new android.graphics.Canvas(Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888)));
		page = view.getPageBounds();
		zoom = view.getZoom();
		// Page point x 110, y 785, inside the widget, sits at at(785, 792 - 110) on the turned
		// page.
		PointF field = at(785, 792 - 110);
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, field.x, field.y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, field.x, field.y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertEquals("name", ((FormFieldWidget) view.getAnnotationService().getSelected()).getField().getTitle());

		view.getToolbarService().uiForAnnotation();
		click("사각형");
		// By the same mapping the drag spans page points (300, 300) to (400, 400), where the saved
		// square must be drawn.
		drag(at(300, 792 - 300), at(400, 792 - 400));
		click("확인");
		view.getPDF().save();
		Rect drawn = drawn(file); // page point (x, y) at pixel (y, x)
		// The four edges together may differ from 300 and 400 by at most 6 pixels, which leaves
		// room for the border lying inside the square.
		assertTrue(drawn.toString(), Math.abs(drawn.left - 300) + Math.abs(drawn.top - 300) + Math.abs(drawn.right - 400) + Math.abs(drawn.bottom - 400) <= 6); // its border inside the drawn square
	}

	/** the box of the pixels that PDFBox draws on the first page at scale 1 */
	private static Rect drawn(File file) throws Exception {
		try (PDDocument doc = Loader.loadPDF(file)) {
			// At scale 1 PDFBox renders 72 pixels per inch, so one pixel is one point, with the
			// page rotation applied.
			BufferedImage shown = new PDFRenderer(doc).renderImage(0);
			// Starts inverted, with left and top at the far side and right and bottom at 0, so the
			// pixels unioned in set its edges. -1 is opaque white in ARGB, so every other pixel
			// counts as drawn.
			Rect drawn = new Rect(shown.getWidth(), shown.getHeight(), 0, 0);
			for (int x = 0; x < shown.getWidth(); x++)
				for (int y = 0; y < shown.getHeight(); y++) if (shown.getRGB(x, y) != -1) drawn.union(x, y);
			return drawn;
		}
	}

	@Test
	public void onARotatedPageWithUprightTextTheSearchMarkAndAHighlightLieOverTheWordShown() throws Exception {
		try (PDDocument doc = new PDDocument()) {
			PDPage p = new PDPage(PDRectangle.LETTER);
			p.setRotation(90);
			doc.addPage(p);
			try (PDPageContentStream cs = new PDPageContentStream(doc, p)) {
				cs.beginText();
				cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 24);
				cs.setTextMatrix(Matrix.getRotateInstance(Math.PI / 2, 144, 181)); // written upward, so that it reads upright on the turned page
				cs.showText("quokka");
				cs.endText();
			}
			doc.save(file);
		}
		// The box of the word as actually drawn, in pixels equal to points of the shown page.
		Rect word = drawn(file);
		view.openPDF(file.getPath(), 1);
		view.draw(new android.graphics.Canvas(Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888)));
		page = view.getPageBounds();
		zoom = view.getZoom();
		view.getTextSearchService().startSearch("quokka", false, false, 0);
		// Waits up to five seconds, 10 ms at a time, for the search to report page 1.
		for (int i = 0; i < 500 && view.getTextSearchService().getSearchedForPage(1) == null; i++) Thread.sleep(10);
		double[] q = view.getTextSearchService().getSearchedForPage(1).get(0).getQuads();
		// Quad values 4, 5 and 2, 3 are passed as two opposite corners. The check compares the
		// result with the word centre scaled by zoom, without the page offset.
		RectF mark = view.getPDF().viewRect(1, zoom, new double[] { q[4], q[5], q[2], q[3] }); // as PDFView fills it
		assertTrue(mark + " " + word, mark.contains(word.exactCenterX() * zoom, word.exactCenterY() * zoom));

		view.getToolbarService().uiForAnnotation();
		click("형광펜");
		// The highlight is dragged along the word's middle, 2 pixels in from each end.
		drag(new PointF(page.left + (word.left + 2) * zoom, page.top + word.exactCenterY() * zoom), new PointF(page.left + (word.right - 2) * zoom, page.top + word.exactCenterY() * zoom));
		click("확인");
		assertEquals("quokka", view.getAnnotationService().getMarkedTextString((udk.android.reader.pdf.annotation.TextMarkupAnnotation) view.getAnnotationService().getAnnotationsFromCached(1).get(0)));
		view.getPDF().save();
		try (PDDocument doc = Loader.loadPDF(file)) {
			PDRectangle r = doc.getPage(0).getAnnotations().get(0).getRectangle(); // page point (x, y) at pixel (y, x)
			// The saved rectangle's x and y are swapped to compare it with the pixel box of the
			// turned page.
			assertTrue(r + " " + word, new RectF(r.getLowerLeftY(), r.getLowerLeftX(), r.getUpperRightY(), r.getUpperRightX()).contains(word.exactCenterX(), word.exactCenterY()));
		}
	}

	/** picks the file in the file dialog that a command opened, and confirms */
	private static void choose(String name) {
		// Takes the latest dialog as the FileDialog; the second child of its root layout is the
		// file grid. The entry with that name is clicked, then the positive button.
		FileDialog dialog = (FileDialog) ShadowDialog.getLatestDialog();
		AdapterView<?> grid = (AdapterView<?>) dialog.rootLayout.getChildAt(1);
		for (int i = 0; i < grid.getCount(); i++) if (((File) grid.getItemAtPosition(i)).getName().equals(name)) grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void fileCommandsPlaceAnImageAttachAFileAndShareTheDocument() throws Exception {
		// The two files are written to external storage for the file dialog to pick.
		File storage = Environment.getExternalStorageDirectory();
		storage.mkdirs();
		Files.write(new File(storage, "note.txt").toPath(), "hello".getBytes());
		try (FileOutputStream out = new FileOutputStream(new File(storage, "pic.png"))) {
			Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		view.getToolbarService().uiForAnnotation();
		click("그림");
		choose("pic.png");
		click("파일 첨부");
		choose("note.txt");
		// Polls up to 500 times, 10 ms each, idling the looper so that posted results can land.
		for (int i = 0; i < 500 && annotationTypes().size() < 2; i++) { // the attachment is added off the UI thread
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(List.of("Stamp", "FileAttachment"), annotationTypes());
		double[] r = view.getAnnotationService().getAnnotationsFromCached(1).get(0).getPgPts();
		// The 40 by 20 picture is placed 200 pixels wide, half the view, so in page points it is
		// 200 / zoom wide and 100 / zoom high, keeping its 2:1 shape.
		assertEquals(200 / zoom, r[2] - r[0], 0.5); // half the view wide, as the picture is shaped
		assertEquals(100 / zoom, r[3] - r[1], 0.5);

		view.getToolbarService().uiForAmazonDemo(); // the toolbar that offers sharing
		click("공유");
		// The started activity is a chooser wrapping the real intent, so the send intent is read
		// from EXTRA_INTENT.
		Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void scrapIsCutFromAPageRegionAndExported() throws Exception {
		List<Scrap> made = new ArrayList<Scrap>();
		// Starts a right-angled scrap; the callback receives each scrap made.
		view.getScrapService().addScrapStart(DrawingScrap.DrawingType.RIGHTANGLED, made::add);
		// From (60, 740) to (250, 680) is 190 by 60 points, the size the exported page must have.
		drag(at(60, 740), at(250, 680)); // around "Left words"
		assertEquals(1, made.size());
		assertNotNull(view.getScrapService().getSelected());
		drag(at(60, 740), at(250, 680)); // the drag listener is gone: no second scrap
		assertEquals(1, made.size());

		File pdfOut = new File(tmp.getRoot(), "scrap.pdf"), thumb = new File(tmp.getRoot(), "scrap.png");
		// Confirming writes the scrap as a one-page PDF and a thumbnail, and returns the same
		// scrap the callback got.
		assertEquals(made.get(0), view.getScrapService().addScrapEndConfirm(pdfOut.getPath(), thumb.getPath()));
		try (PDDocument doc = Loader.loadPDF(pdfOut)) {
			assertEquals(1, doc.getNumberOfPages());
			PDRectangle box = doc.getPage(0).getMediaBox();
			assertEquals(190, box.getWidth(), 2);
			assertEquals(60, box.getHeight(), 2);
			assertTrue(new PDFTextStripper().getText(doc).startsWith("Left words"));
		}
		// The thumbnail is drawn at the view's zoom, so it is 190 * zoom pixels wide.
		assertEquals((int) (190 * zoom), javax.imageio.ImageIO.read(thumb).getWidth(), 2);
		assertTrue(view.getScrapService().getPageScraps(1).isEmpty()); // history is off: the scrap is gone
	}

	@Test
	public void scrapCancelledBeforeDrawingLeavesNoScrap() {
		List<Scrap> made = new ArrayList<Scrap>();
		view.getScrapService().addScrapStart(DrawingScrap.DrawingType.RIGHTANGLED, made::add);
		// Cancelling before any drag makes no scrap and leaves nothing selected.
		view.getScrapService().addScrapEndCancel();
		assertTrue(made.isEmpty());
		assertNull(view.getScrapService().getSelected());
	}
}
