/*
 * Checks QuizService over a form whose field names lay out a quiz, with answers written through
 * FormService and read back by QuizService to build groups, grade, solve and judge items. The
 * toolbar tests open the same file in a PDFView instead. They click its toolbar buttons by title,
 * watch appearance-change events, and compare rendered pictures of widgets before grading, after
 * it and after it is taken back.
 */
package udk.android.reader.pdf.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDNonTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDRadioButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import udk.android.reader.env.LibConfiguration;
import udk.android.reader.pdf.PDF;
import udk.android.reader.pdf.annotation.Annotation;
import udk.android.reader.pdf.annotation.AnnotationEvent;
import udk.android.reader.pdf.annotation.AnnotationListener;
import udk.android.reader.pdf.form.FormFieldWidget;
import udk.android.reader.pdf.form.FormPdf;
import udk.android.reader.pdf.form.FormService;
import udk.android.reader.pdf.quiz.QuizItem.QuizResult;
import udk.android.reader.pdf.quiz.QuizItem.QuizType;
import udk.android.reader.view.pdf.PDFView;

/**
 * A quiz in EZPDFTEST_G1: Q1 a radio question (answer Blue), Q2 a text question (cat), Q3 a check question
 * (catfish and salmon of the boxes catfish, cat, salmon); EZPDFTEST_NOTE names no item. The correct answer is the
 * on-state name of each question's check box. A second page holds no annotation.
 */
@RunWith(RobolectricTestRunner.class)
public class QuizServiceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File file;
	private PDF pdf;
	private FormService fs;
	private QuizService qs;

	@Before
	public void setUp() throws Exception {
		// The flag is static and shared by every test, so it is set back before each one.
		LibConfiguration.SAVE_FORMFIELD_IMMEDIATELY = false;
		FormPdf p = new FormPdf();
		PDNonTerminalField g = p.group("EZPDFTEST_G1", null);
		PDNonTerminalField q1 = p.group("Q1", g), q2 = p.group("Q2", g), q3 = p.group("Q3", g);
		p.add(new PDCheckBox(p.acro), "Q", q1, "Blue");
		p.add(new PDRadioButton(p.acro), "A", q1, "Red", "Blue");
		p.add(new PDCheckBox(p.acro), "Q", q2, "cat");
		p.add(new PDTextField(p.acro), "A", q2);
		// Two right answers are joined by ^ in one on-state name, and the EZPDFTEST_TYPE entry is
		// set on the question that the test expects to be MULTI_CHECK.
		p.add(new PDCheckBox(p.acro), "Q", q3, "catfish^salmon").getCOSObject().setName("EZPDFTEST_TYPE", "Check");
		// The options of Q3 are three boxes under A, named 1 to 3, so each option is set by its
		// own full name, such as EZPDFTEST_G1.Q3.A.2.
		PDNonTerminalField a3 = p.group("A", q3);
		p.add(new PDCheckBox(p.acro), "1", a3, "catfish");
		p.add(new PDCheckBox(p.acro), "2", a3, "cat");
		p.add(new PDCheckBox(p.acro), "3", a3, "salmon");
		p.add(new PDTextField(p.acro), "SCORE", g);
		p.add(new PDTextField(p.acro), "EZPDFTEST_NOTE", null);
		// An empty second page, used by the test that grades a page with no widgets.
		p.doc.addPage(new PDPage());
		pdf = new PDF();
		file = p.save(tmp.newFile("quiz.pdf"));
		pdf.open(file.getPath());
		fs = pdf.getFormService();
		qs = new QuizService(pdf);
	}

	/**
	 * Runs lookupQuiz anew on each call and takes group 0, so no item object is kept between
	 * calls.
	 */
	private QuizItem item(int i) {
		return qs.lookupQuiz().get(0).getItem(i);
	}

	@Test
	public void buildsTheQuizFromItsFields() {
		List<QuizGroup> groups = qs.lookupQuiz();
		assertTrue(pdf.isEdupdf());
		// G1 shows the EZPDFTEST_ prefix stripped from the group name; a second group with no
		// items is expected as well.
		assertEquals(2, groups.size());
		assertEquals(0, groups.get(1).getItemCount());
		assertEquals("G1", groups.get(0).getGroupName());
		assertEquals(3, groups.get(0).getItemCount());
		assertEquals(QuizType.SINGLE_RADIO, item(0).getItemType());
		assertEquals(QuizType.SINGLE_TEXT, item(1).getItemType());
		assertEquals(QuizType.MULTI_CHECK, item(2).getItemType());
		assertEquals(3, item(2).getAnswers().size());
		// No box of Q3 is checked yet, so the item counts as not tried.
		assertFalse(qs.isTryed(item(2)));
	}

	@Test
	public void gradesWrongAndRightAnswers() {
		// First round: a wrong radio state, a wrong text, and only one of the two right boxes, so
		// no question scores and the report ends with Total 0 / 3.
		fs.setValue("EZPDFTEST_G1.Q1.A", "Red");
		fs.setValue("EZPDFTEST_G1.Q2.A", "dog");
		fs.setValue("EZPDFTEST_G1.Q3.A.1", "catfish");
		assertTrue(qs.grade().endsWith("Total 0 / 3"));

		// Second round: the text differs from cat only in case and still counts, and adding salmon
		// completes Q3, giving 3 / 3.
		fs.setValue("EZPDFTEST_G1.Q1.A", "Blue");
		fs.setValue("EZPDFTEST_G1.Q2.A", "CAT");
		fs.setValue("EZPDFTEST_G1.Q3.A.3", "salmon");
		assertTrue(qs.grade().endsWith("Total 3 / 3"));

		// Checking the extra cat box makes Q3 wrong even with both right boxes on; setting it to
		// empty unchecks it and Q3 is right again.
		fs.setValue("EZPDFTEST_G1.Q3.A.2", "cat");
		assertFalse(qs.isCorrect(item(2)));
		fs.setValue("EZPDFTEST_G1.Q3.A.2", "");
		assertTrue(qs.isCorrect(item(2)));
	}

	@Test
	public void solvesEachItem() {
		// After solve, each item must judge correct; for Q3 the cat box stays empty, and the radio
		// takes Blue.
		for(int i = 0; i < 3; i++) {
			qs.solve(item(i));
			assertTrue(qs.isCorrect(item(i)));
		}
		assertEquals("", fs.getValue("EZPDFTEST_G1.Q3.A.2"));
		assertEquals("Blue", fs.getValue("EZPDFTEST_G1.Q1.A"));
	}

	/** clicks the button with that title under v */
	public static boolean click(View v, String title) {
		// performClick returns false when the button has no click listener, so a matching title
		// alone does not end the search.
		if (v instanceof Button && ((Button) v).getText().toString().equals(title)) return v.performClick();
		// Depth-first over child views; the first subtree that reports a click stops the walk.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) if (click(((ViewGroup) v).getChildAt(i), title)) return true;
		return false;
	}

	/** the page picture over the first widget of each field */
	private static List<Bitmap> pictures(PDF pdf, String... fields) {
		List<Bitmap> pictures = new ArrayList<Bitmap>();
		for (String f : fields) {
			Rect r = new Rect();
			// roundOut widens the widget area at zoom 1 to the whole pixels around it, and page 1
			// is rendered at zoom 1 clipped to that rectangle.
			pdf.getFormService().getFieldAnnotations(pdf.getFormService().getField(f)).get(0).area(1f).roundOut(r);
			pictures.add(pdf.render(1, 1f, r));
		}
		return pictures;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void toolbarGradesTheShownPageAndTakesTheGradeBack() {
		PDFView view = new PDFView(RuntimeEnvironment.getApplication());
		view.openPDF(file.getPath(), 1);
		Set<String> changed = new TreeSet<String>();
		// Collects the titles of fields whose widgets had their appearance changed, each once in a
		// TreeSet. Boolean methods get false, as returning null would fail to unbox.
		view.getAnnotationService().addListener((AnnotationListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { AnnotationListener.class }, (proxy, m, args) -> {
			if (m.getName().equals("onAnnotationAppearenceChanged")) for (Annotation a : ((AnnotationEvent) args[0]).currents) changed.add(((FormFieldWidget) a).getField().getTitle());
			return m.getReturnType() == boolean.class ? false : null;
		}));
		List<String> wrong = new ArrayList<String>();
		// The callback fires when grading finds a wrong answer; the test expects it once.
		view.getToolbarService().uiForQuiz(() -> wrong.add("wrong"));
		FormService vfs = view.getPDF().getFormService();
		String[] graded = { "EZPDFTEST_G1.Q1.Q", "EZPDFTEST_G1.Q2.Q", "EZPDFTEST_G1.Q3.A.1", "EZPDFTEST_G1.SCORE" }; // wrong, right, a right option, the score
		List<Bitmap> ungraded = pictures(view.getPDF(), graded);
		Bitmap optionCat = pictures(view.getPDF(), "EZPDFTEST_G1.Q3.A.2").get(0);
		vfs.setValue("EZPDFTEST_G1.Q1.A", "Red");
		vfs.setValue("EZPDFTEST_G1.Q2.A", "cat");
		// Cleared after the answers are set, so only changes made by grading are counted.
		changed.clear();

		// The first button grades the shown page: all three Q widgets change, Q1 is wrong and Q2
		// right, and the wrong-answer callback runs once.
		assertTrue(click(view, "채점"));
		assertTrue(changed.toString(), changed.containsAll(Set.of("EZPDFTEST_G1.Q1.Q", "EZPDFTEST_G1.Q2.Q", "EZPDFTEST_G1.Q3.Q")));
		assertEquals(List.of("wrong"), wrong);
		QuizGroup group = view.getQuizService().lookupQuiz(1).get(0);
		assertEquals(QuizResult.WRONG, group.getItem(0).getResult());
		assertEquals(QuizResult.CORRECT, group.getItem(1).getResult());
		List<Bitmap> marked = pictures(view.getPDF(), graded);
		// Every graded widget, the score field included, must render differently after grading.
		for (int i = 0; i < graded.length; i++) assertFalse(graded[i], ungraded.get(i).sameAs(marked.get(i)));
		assertTrue(pictures(view.getPDF(), "EZPDFTEST_G1.Q3.A.2").get(0).sameAs(optionCat)); // cat is part of catfish, not a right answer

		changed.clear();
		// The second button takes the grade back: results return to NOT_READY, the Q2 answer is
		// emptied, and each graded widget renders exactly as before.
		assertTrue(click(view, "채점 취소"));
		assertTrue(changed.toString(), changed.containsAll(Set.of("EZPDFTEST_G1.Q1.Q", "EZPDFTEST_G1.Q1.A", "EZPDFTEST_G1.Q2.A")));
		assertEquals(QuizResult.NOT_READY, group.getItem(0).getResult());
		assertEquals("", vfs.getValue("EZPDFTEST_G1.Q2.A"));
		List<Bitmap> back = pictures(view.getPDF(), graded);
		for (int i = 0; i < graded.length; i++) assertTrue(graded[i], ungraded.get(i).sameAs(back.get(i)));
	}

	@Test
	public void toolbarGradingOnAPageWithNoAnnotationsChangesNothing() {
		PDFView view = new PDFView(RuntimeEnvironment.getApplication());
		view.openPDF(file.getPath(), 2);
		view.getToolbarService().uiForQuiz(() -> {});
		view.getPDF().getFormService().setValue("EZPDFTEST_G1.Q2.A", "cat");
		assertTrue(click(view, "채점"));
		assertTrue(click(view, "채점 취소"));
		assertEquals(QuizResult.NOT_READY, view.getQuizService().lookupQuiz().get(0).getItem(1).getResult());
		assertEquals("cat", view.getPDF().getFormService().getValue("EZPDFTEST_G1.Q2.A"));
	}
}
