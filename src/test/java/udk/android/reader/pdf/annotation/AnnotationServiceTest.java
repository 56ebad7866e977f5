/*
 * Runs AnnotationService against a real file. setUp writes the document with PDFBox and sets
 * static LibConfiguration so that each change is written to the file at once under a fixed author.
 * It then opens the file through PDF. Tests make annotations with the service's start, draw and
 * confirm calls, then check the result by loading the file with PDFBox or by opening a second PDF
 * and service and comparing. Rendered bitmaps of a small page area are compared to show what is or
 * is not drawn. XFDF export and import, screen media, replies through AnnotationContentsView,
 * group replies, colour spaces and bad import input each have their own test.
 */
package udk.android.reader.pdf.annotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static udk.android.widget.WidgetJobsTest.find;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationMarkup;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationSquare;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import udk.android.reader.env.LibConfiguration;
import udk.android.reader.pdf.CaretPosition;
import udk.android.reader.pdf.PDF;
import udk.android.reader.view.pdf.AnnotationContentsView;
import udk.android.reader.view.pdf.AnnotationReplyListView;
import udk.android.util.xml.XMLManager;

/**
 * AnnotationService over a two-page PDF made here: text on page 1, a square and a link already on page 1, page 2 empty.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnnotationServiceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * These are rebuilt by setUp before every test. Some tests reopen pdf on a rewritten file and
	 * keep using as afterwards.
	 */
	private File file;
	private PDF pdf;
	private AnnotationService as;

	@Before
	public void setUp() throws Exception {
		file = tmp.newFile("annots.pdf");
		try (PDDocument doc = new PDDocument()) {
			PDPage page = new PDPage(PDRectangle.LETTER);
			doc.addPage(page);
			doc.addPage(new PDPage(PDRectangle.LETTER));
			// Page 1 text is 24 pt Helvetica starting at (72, 700). Its four words are the targets
			// that the caret positions below select.
			try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
				cs.beginText();
				cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 24);
				cs.newLineAtOffset(72, 700);
				cs.showText("Alpha apple one two");
				cs.endText();
			}
			// The rectangle is at x 300, y 300, 100 wide and 50 tall, so its corners are 300,300
			// and 400,350, as used at the render check further down. The name sq1 is how tests
			// find it and how XFDF replies point to it.
			PDAnnotationSquare square = new PDAnnotationSquare();
			square.setRectangle(new PDRectangle(300, 300, 100, 50));
			square.setAnnotationName("sq1");
			square.setContents("old square");
			page.getAnnotations().add(square);
			PDAnnotationLink link = new PDAnnotationLink();
			link.setRectangle(new PDRectangle(72, 100, 200, 50));
			page.getAnnotations().add(link);
			doc.save(file);
		}
		// With immediate saving on, each add or edit is written to the file, so loading the file
		// with PDFBox sees the changes without calling pdf.save.
		LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY = true;
		LibConfiguration.ANNOTATION_AUTHOR = "Kim";
		pdf = new PDF();
		pdf.open(file.getPath());
		as = pdf.getAnnotationService();
	}

	/**
	 * Keeps the order of the list, so the assertions check both the type names and the sequence.
	 */
	private static List<String> types(List<Annotation> annots) {
		List<String> types = new ArrayList<String>();
		for (Annotation a : annots) types.add(a.getTypeName());
		return types;
	}

	/**
	 * Simulates one drag from (x, y) through (x+40, y+30) to (x+50, y+40), then confirms the
	 * figure. For example, draw(..., 100, 400) ends at (150, 440).
	 */
	private static <T extends ClosedFigureAnnotation> T draw(T figure, AnnotationService as, float x, float y) {
		figure.newDrawStart(x, y, 1f);
		figure.newDrawUpdate(x + 40, y + 30, 1f);
		figure.newDrawEnd(x + 50, y + 40, 1f);
		as.addClosedFigureEndConfirm(figure);
		return figure;
	}

	@Test
	public void listsCreatesEditsDeletesAndKeepsAnnotationsInTheSavedFile() throws Exception {
		// Page 1 has the square and the link, so the lookup returns true. Page 2 has no
		// annotations, so it returns false.
		assertTrue(as.lookupAnnotations(1));
		assertEquals(List.of("Square", "Link"), types(as.getAnnotationsFromCached(1)));
		assertFalse(as.lookupAnnotations(2));

		// Positions 0,0 to 0,1 cover the first two words, as the marked-text check shows. By the
		// same numbering, 0,2 and 0,3 below are the third and fourth words.
		TextMarkupAnnotation highlight = as.addHihglight(1, new CaretPosition(0, 0), new CaretPosition(0, 1));
		assertEquals("Alpha apple", as.getMarkedTextString(highlight));
		as.addUnderline(1, new CaretPosition(0, 2), new CaretPosition(0, 2));
		as.addStrikeOut(1, new CaretPosition(0, 3), new CaretPosition(0, 3));
		TextAnnotation note = as.addNote("Memo", "note text", 1, 1f, 100, 300);
		FreeTextAnnotation box = draw(as.addTextBoxStart(1), as, 100, 400);
		as.updateAnnotationContents(box, "boxed", true, true);
		LineAnnotation line = draw(as.addArrowStart(1), as, 300, 500);
		SquareAnnotation rect = draw(as.addRectangleStart(1), as, 50, 600);
		CircleAnnotation oval = draw(as.addOvalStart(1), as, 200, 600);
		InkAnnotation ink = as.addFreehandStart(1);
		ink.newLineStart(10, 10, 1f);
		ink.newLineAppend(60, 80, 1f);
		ink.newLineEnd();
		assertNotNull(as.addFreehandEndConfirm(ink));
		android.graphics.Rect around = new android.graphics.Rect(); // the note's spot: no other annotation reaches it
		// Maps the note's page points to view coordinates and rounds outward to whole pixels. The
		// render below is the picture taken before the reply exists.
		pdf.viewRect(1, 1f, note.getPgPts()).roundOut(around);
		Bitmap drawn = pdf.render(1, 1f, around);
		List<Annotation> added = new ArrayList<Annotation>();
		// A proxy listener records the current annotation of each onAnnotationAdded event. For
		// every other callback it returns false if the callback returns boolean, and null
		// otherwise, so those callbacks do nothing.
		as.addListener((AnnotationListener) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { AnnotationListener.class },
				(proxy, m, args) -> m.getName().equals("onAnnotationAdded") && added.add(((AnnotationEvent) args[0]).current) ? null : m.getReturnType() == boolean.class ? false : null));
		Reply reply = as.addAnnotationReply(note, "a reply", true);
		// The reply's author comes from ANNOTATION_AUTHOR, set in setUp.
		assertEquals("Kim", reply.getAuthor());
		assertEquals(List.of(reply), added);
		assertTrue("a reply is not drawn on the page", drawn.sameAs(pdf.render(1, 1f, around)));

		Annotation square = as.findFromLookuped(1, "sq1");
		as.updateAnnotationContents(square, "edited square", true, true);
		as.removeAnnotation(oval);
		// The oval was removed, so no Circle is listed. The arrow is listed as Line and the
		// rectangle as a second Square. The reply is not among the cached annotations.
		assertEquals(List.of("Square", "Link", "Highlight", "Underline", "StrikeOut", "Text", "FreeText", "Line", "Square", "Ink"), types(as.getAnnotationsFromCached(1)));

		// the file written by the immediate saves holds them, and a new PDF reads them back
		try (PDDocument doc = Loader.loadPDF(file)) {
			List<PDAnnotation> saved = doc.getPage(0).getAnnotations();
			assertEquals(11, saved.size()); // ten plus the reply
			assertEquals("edited square", saved.get(0).getContents());
			assertEquals(reply.getNm(), saved.get(6).getAnnotationName()); // the reply, after its note, has no appearance
			assertNull(saved.get(6).getAppearance());
		}
		// A separate PDF and service read only what the file holds. The lookup is needed before
		// the cached list has anything in it.
		PDF reopened = new PDF();
		reopened.open(file.getPath());
		AnnotationService as2 = reopened.getAnnotationService();
		as2.lookupAnnotations(1);
		List<Annotation> annots = as2.getAnnotationsFromCached(1);
		assertEquals(types(as.getAnnotationsFromCached(1)), types(annots));
		Annotation note2 = as2.findFromLookuped(1, note.getNm());
		// The detail lookup runs before contents and subject are read.
		as2.lookupAnnotationDetail(note2);
		assertEquals("note text", note2.getContents());
		assertEquals("Memo", note2.getSubject());
		List<Reply> replies = as2.instantLookupAnnotationReplies(note2);
		assertEquals("a reply", replies.get(0).getContents());
		assertTrue(drawn.sameAs(reopened.render(1, 1f, around)));
		assertEquals(note.getNm(), replies.get(0).getInReplyTo());
		// An arrow made with addArrowStart must be saved with OpenArrow as its start head type.
		assertEquals("OpenArrow", ((LineAnnotation) as2.findFromLookuped(1, line.getNm())).getStartHeadType());
		assertEquals(1, ((InkAnnotation) as2.findFromLookuped(1, ink.getNm())).getLines().size());
		// Uses the local double-array helper, which allows a tolerance of 0.01.
		assertArrayEquals(highlight.getQuadPoints(), ((TextMarkupAnnotation) as2.findFromLookuped(1, highlight.getNm())).getQuadPoints());
		assertArrayEquals(rect.getPgPts(), as2.findFromLookuped(1, rect.getNm()).getPgPts());
		assertEquals(((FreeTextAnnotation) as2.findFromLookuped(1, box.getNm())).getFontSize(), box.getFontSize(), 0.01);
		assertNull(as2.findFromLookuped(1, oval.getNm()));

		// removing a note takes its replies with it
		as2.removeAnnotation(note2);
		// The note's replies have to be gone too, not just the note.
		assertTrue(as2.instantLookupAnnotationReplies(note2).isEmpty());
		// flattening draws the rectangle into the page and takes it out of the annotations
		as2.flattenAnnotation(as2.findFromLookuped(1, rect.getNm()));
		try (PDDocument doc = Loader.loadPDF(file)) {
			// 11 saved annotations, minus the note and its reply, leaves 9. Minus the flattened
			// rectangle, that leaves 8.
			assertEquals(8, doc.getPage(0).getAnnotations().size());
			// The flattened rectangle leaves at least one XObject in the page resources.
			assertTrue(doc.getPage(0).getResources().getXObjectNames().iterator().hasNext());
		}
		assertNull(as2.findFromLookuped(1, rect.getNm()));
	}

	/**
	 * Compares double arrays element by element within 0.01. It checks the lengths first so that a
	 * length mismatch fails before the loop.
	 */
	private static void assertArrayEquals(double[] expected, double[] actual) {
		assertEquals(expected.length, actual.length);
		for (int i = 0; i < expected.length; i++) assertEquals(expected[i], actual[i], 0.01);
	}

	@Test
	public void xfdfExportAndImportRoundTrip() throws Exception {
		// With immediate saving off, the new annotations stay in memory and the file keeps only
		// the square and the link.
		LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY = false;
		as.lookupAllAnnotationsSync(false); // as the view does for the pages it shows
		TextAnnotation note = as.addNote(null, "note text", 1, 1f, 100, 300);
		as.addAnnotationReply(note, "first reply", true);
		TextMarkupAnnotation highlight = as.addHihglight(1, new CaretPosition(0, 0), new CaretPosition(0, 1));
		LineAnnotation line = draw(as.addLineStart(1), as, 300, 500);
		InkAnnotation ink = as.addFreehandStart(2);
		ink.newLineStart(10, 10, 1f);
		ink.newLineAppend(60, 80, 1f);
		ink.newLineEnd();
		as.addFreehandEndConfirm(ink);
		FreeTextAnnotation box = draw(as.addTextBoxStart(2), as, 100, 400);
		as.updateAnnotationContents(box, "boxed", true, true);
		// An 8 by 8 all-blue bitmap serves as the stamp's image. Pixel (4, 4) is checked after
		// import.
		Bitmap blue = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		blue.eraseColor(Color.BLUE);
		ImageAnnotation stamp = as.addImageStart(2, blue);
		// An image is placed with a start and an end only. There is no update step.
		stamp.newDrawStart(300, 300, 1f);
		stamp.newDrawEnd(340, 340, 1f);
		as.addImageEndConfirm(stamp);
		List<Annotation> all = new ArrayList<Annotation>(as.getAnnotationsFromCached(1));
		all.addAll(as.getAnnotationsFromCached(2));
		// Exports both pages together. The inreplyto attribute must carry the note's name so the
		// reply stays linked to it.
		String xfdf = as.exportToXFDF(all);
		assertTrue(xfdf, xfdf.contains("<annots>") && xfdf.contains("inreplyto=\"" + note.getNm() + "\""));

		// into a fresh copy of the document without the new annotations
		File copy = tmp.newFile("copy.pdf");
		PDF other = new PDF();
		// The unchanged file is copied by loading and saving it with PDFBox.
		try (PDDocument doc = Loader.loadPDF(new File(file.getPath()))) {
			doc.save(copy);
		}
		other.open(copy.getPath());
		AnnotationService as2 = other.getAnnotationService();
		as2.importFromXFDF(new XMLManager(xfdf, "UTF-8"));
		as2.importFromXFDF(new XMLManager(xfdf, "UTF-8")); // the same names update, they are not added again
		// Imported annotations follow those already in the file, in export order. The reply is
		// reached through instantLookupAnnotationReplies instead.
		assertEquals(List.of("Square", "Link", "Text", "Highlight", "Line"), types(as2.getAnnotationsFromCached(1)));
		assertEquals(List.of("Ink", "FreeText", "Stamp"), types(as2.getAnnotationsFromCached(2)));
		ImageAnnotation stamp2 = (ImageAnnotation) as2.findFromLookuped(2, stamp.getNm());
		assertEquals(Color.BLUE, stamp2.getSrc().getPixel(4, 4));
		assertArrayEquals(stamp.getPgPts(), stamp2.getPgPts());
		Annotation note2 = as2.findFromLookuped(1, note.getNm());
		assertEquals("note text", note2.getContents());
		assertEquals(List.of("first reply"), contents(as2.instantLookupAnnotationReplies(note2)));
		assertArrayEquals(highlight.getQuadPoints(), ((TextMarkupAnnotation) as2.findFromLookuped(1, highlight.getNm())).getQuadPoints());
		assertArrayEquals(line.getHeadPts(), ((LineAnnotation) as2.findFromLookuped(1, line.getNm())).getHeadPts());
		assertArrayEquals(ink.getLines().get(0), ((InkAnnotation) as2.findFromLookuped(2, ink.getNm())).getLines().get(0));
		FreeTextAnnotation box2 = (FreeTextAnnotation) as2.findFromLookuped(2, box.getNm());
		assertEquals("boxed", box2.getContents());
		assertEquals(box.getArgb(), box2.getArgb());
		assertEquals(box.getFontSize(), box2.getFontSize(), 0.01);
		// Only the low 24 bits are compared, so the alpha byte of the highlight colour is not
		// checked.
		assertEquals(highlight.getArgb() & 0xFFFFFF, as2.findFromLookuped(1, highlight.getNm()).getArgb() & 0xFFFFFF);
	}

	@Test
	public void screenEmbedsItsMediaWithThePosterAsAppearance() throws Exception {
		// Three bytes of media are written, and the embedded copy must be exactly that long.
		File media = tmp.newFile("clip.mp4");
		java.nio.file.Files.write(media.toPath(), new byte[] { 1, 2, 3 });
		Bitmap poster = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		ScreenAnnotation screen = as.addScreen(1, 1f, new android.graphics.RectF(10, 10, 110, 60), media, "video/mp4", poster, 0, true);
		// A media file that does not exist must give null instead of a screen.
		assertNull(as.addScreen(1, 1f, new android.graphics.RectF(10, 10, 110, 60), new File(tmp.getRoot(), "none.mp4"), "video/mp4", null, 0, false));
		assertTrue(as.updatePosterSwitching(screen, true, true)); // the poster flag lets the appearance state switch
		// Saves explicitly before loading the file back with PDFBox.
		pdf.save();
		try (PDDocument doc = Loader.loadPDF(file)) {
			// Index 2 is the first annotation after the square and the link that setUp made.
			PDAnnotation saved = doc.getPage(0).getAnnotations().get(2);
			assertEquals("Screen", saved.getSubtype());
			assertNotNull(saved.getNormalAppearanceStream());
			// The appearance state entry AS is expected to name N1.
			assertEquals("N1", saved.getCOSObject().getNameAsString("AS"));
			// Follows the action dictionary A, then its R entry, then C, to reach the clip. Its D
			// file specification holds the embedded media.
			org.apache.pdfbox.cos.COSDictionary clip = (org.apache.pdfbox.cos.COSDictionary) saved.getCOSObject().getCOSDictionary(org.apache.pdfbox.cos.COSName.A)
					.getCOSDictionary(org.apache.pdfbox.cos.COSName.R).getDictionaryObject(org.apache.pdfbox.cos.COSName.C);
			assertEquals(3, new org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification(clip.getCOSDictionary(org.apache.pdfbox.cos.COSName.D)).getEmbeddedFile().toByteArray().length);
		}
	}

	@Test
	public void contentsViewShowsEditsAndRepliesToANote() {
		TextAnnotation note = as.addNote(null, "first", 1, 1f, 100, 100);
		as.addAnnotationReply(note, "r1", true);
		AnnotationContentsView view = new AnnotationContentsView(RuntimeEnvironment.getApplication(), pdf, note, false, true);
		// The shared find helper locates the reply list and the text field inside the contents
		// view.
		AnnotationReplyListView list = find(view, AnnotationReplyListView.class);
		assertEquals(1, list.getAdapter().getCount());
		EditText input = find(view, EditText.class);
		assertEquals("first", input.getText().toString());
		input.setText("second");
		// Pushes the edited text into the note. It is then read back by page and name through pdf.
		view.updateContents();
		assertEquals("second", pdf.getAnnotationContents(1, note.getNm()));

		// reply opens an AlertDialog. Its text field is filled and its positive button pressed,
		// and the main looper is idled so posted work runs before the count.
		view.reply();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		find(dialog.getWindow().getDecorView(), EditText.class).setText("r2");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(List.of("r1", "r2"), contents(as.instantLookupAnnotationReplies(note)));
	}

	private static List<String> contents(List<Reply> replies) {
		List<String> c = new ArrayList<String>();
		for (Reply r : replies) c.add(r.getContents());
		return c;
	}

	@Test
	public void drawsAndListsAnAnnotationGroupedWithANote() throws Exception {
		android.graphics.Rect around = new android.graphics.Rect(); // the square's spot, blank as the square has no colour
		// These page points are the square's rectangle from setUp, so the render shows the
		// square's area before it has a colour.
		pdf.viewRect(1, 1f, new double[] { 300, 300, 400, 350 }).roundOut(around);
		Bitmap blank = pdf.render(1, 1f, around);
		try (PDDocument doc = Loader.loadPDF(file)) {
			// The new note is added with PDFBox. The square becomes a group reply to it, with red
			// as its colour, so it now has something to draw.
			PDAnnotationText note = new PDAnnotationText();
			note.setRectangle(new PDRectangle(50, 50, 20, 20));
			doc.getPage(0).getAnnotations().add(note);
			PDAnnotationSquare square = (PDAnnotationSquare) doc.getPage(0).getAnnotations().get(0);
			square.setInReplyTo(note);
			square.setReplyType(PDAnnotationMarkup.RT_GROUP);
			square.setColor(new PDColor(new float[] { 1, 0, 0 }, PDDeviceRGB.INSTANCE));
			// The change is written to a new file, and the file field is pointed at it before
			// reopening.
			doc.save(file = tmp.newFile("grouped.pdf"));
		}
		// Reopens the same pdf object, and as is then used on the new content.
		pdf.open(file.getPath());
		as.lookupAnnotations(1);
		assertEquals(List.of("Square", "Link", "Text"), types(as.getAnnotationsFromCached(1)));
		// A group reply must not be listed among the note's replies.
		assertTrue(as.instantLookupAnnotationReplies(as.getAnnotationsFromCached(1).get(2)).isEmpty());
		assertFalse("the grouped square is drawn", blank.sameAs(pdf.render(1, 1f, around)));
	}

	@Test
	public void importSkipsBadElementsAndMarksUpTextlessPages() throws Exception {
		LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY = false;
		// Loads all pages first, as the view does, so imported annotations join the cached lists.
		as.lookupAllAnnotationsSync(false);
		// XFDF page numbers count from 0, while lookup pages count from 1. So page 1 here lands on
		// page 2, page 0 is page 1, and page 7 does not exist.
		as.importFromXFDF(new XMLManager("<xfdf><annots>"
				+ "<square page=\"7\" name=\"far\" rect=\"1,1,20,20\"/>"                // no such page
				+ "<line page=\"0\" name=\"broken\" rect=\"1,1,20,20\"/>"              // a line without start and end
				+ "<highlight page=\"1\" name=\"hl\" rect=\"10,10,50,30\" color=\"#FF0000\" coords=\"10,30,50,30,10,10,50,10\"/>"
				+ "<text page=\"0\" name=\"r1\" inreplyto=\"sq1\"><contents>answer</contents></text>"
				+ "</annots></xfdf>", "UTF-8"));
		// the highlight lands on the page without text, with the given quads and colour
		TextMarkupAnnotation hl = (TextMarkupAnnotation) as.findFromLookuped(2, "hl");
		// Page 2 has no text, so the quad points are kept exactly as given.
		assertArrayEquals(new double[] { 10, 30, 50, 30, 10, 10, 50, 10 }, hl.getQuadPoints());
		assertEquals(0xFF0000, hl.getArgb() & 0xFFFFFF);
		assertNull(as.findFromLookuped(1, "far"));
		// The text element with inreplyto sq1 becomes the single reply of the square.
		assertEquals(List.of("answer"), contents(as.instantLookupAnnotationReplies(as.findFromLookuped(1, "sq1"))));
		// a stroke-less freehand is not added
		InkAnnotation ink = as.addFreehandStart(1);
		// Confirming a freehand with no strokes gives null, and it must not appear in the cache.
		assertNull(as.addFreehandEndConfirm(ink));
		assertFalse(as.getAnnotationsFromCached(1).contains(ink));
	}

	@Test
	public void greyAndCmykColoursAreReadAsTheirRgb() throws Exception {
		try (PDDocument doc = Loader.loadPDF(file)) {
			List<PDAnnotation> annots = doc.getPage(0).getAnnotations();
			// Grey 0.5 is 127.5 of 255, which becomes 0x80 per channel, so the expected value is
			// 0xFF808080. CMYK 0,1,1,0 is red, 0xFFFF0000.
			COSArray grey = new COSArray();
			grey.setFloatArray(new float[] { 0.5f });
			annots.get(0).getCOSObject().setItem(COSName.C, grey);
			COSArray cmyk = new COSArray();
			cmyk.setFloatArray(new float[] { 0, 1, 1, 0 });
			annots.get(1).getCOSObject().setItem(COSName.C, cmyk);
			// Overwrites the same file, and pdf is then reopened on it.
			doc.save(file);
		}
		pdf.open(file.getPath());
		as.lookupAnnotations(1);
		List<Annotation> annots = as.getAnnotationsFromCached(1);
		assertEquals(0xFF808080, annots.get(0).getArgb());
		assertEquals(0xFFFF0000, annots.get(1).getArgb());
	}

	@Test
	public void markedTextOfAPageNotLookedUpYetIsEmpty() {
		// Page 2 was never looked up, so no cached marked text exists for it.
		assertTrue(as.getMarkedTextListFromCached(2, null).isEmpty());
	}
}
