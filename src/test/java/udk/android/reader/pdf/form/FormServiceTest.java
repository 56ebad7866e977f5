/*
 * Drives FormService against a PDF that setUp builds with FormPdf and opens through PDF, so each
 * test starts from a fresh file in its own temporary folder. A FormListener appends the reset,
 * submit and value-update events to the shared events list in the order they arrive. The tests
 * check what FormService reports for each field and, after pdf.save(), what a separate PDFBox load
 * reads back from the file. Fields are addressed by dotted full names: the group name, a dot, then
 * the field name. The memo field sits outside the group and keeps a plain name.
 */
package udk.android.reader.pdf.form;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.filespecification.PDSimpleFileSpecification;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionResetForm;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionSubmitForm;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDComboBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDListBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDNonTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDPushButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDRadioButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import udk.android.reader.env.LibConfiguration;
import udk.android.reader.pdf.PDF;
import udk.android.reader.pdf.annotation.AnnotationEvent;
import udk.android.reader.pdf.annotation.AnnotationListener;
import udk.android.util.xml.XMLManager;

/**
 * FormService over a PDF made here: under "form1" a text, check, radio, combo and list field, a reset and a
 * submit push button and a signed signature field.
 */
@RunWith(RobolectricTestRunner.class)
public class FormServiceTest {

	/**
	 * Each test gets its own folder, removed afterwards, so a file saved by one test is never seen
	 * by the next.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File file;
	private PDF pdf;
	private FormService fs;
	/**
	 * Filled by the listener added in setUp; the tests assert on its size and on its first and
	 * last entries, so each call must add exactly the number of events these counts assume.
	 */
	private final List<FormEvent> events = new ArrayList<FormEvent>();

	@Before
	public void setUp() throws Exception {
		// LibConfiguration fields are static and outlive a single test, so this flag is set back
		// before every test; the icon test turns it on.
		LibConfiguration.SAVE_FORMFIELD_IMMEDIATELY = false;
		FormPdf p = new FormPdf();
		PDNonTerminalField form1 = p.group("form1", null);
		p.add(new PDTextField(p.acro), "name", form1);
		// The trailing strings are widget on-state names: one widget for the check box, and two
		// for the radio, which is why the radio counts 2 annotations and export value 1 is Blue.
		p.add(new PDCheckBox(p.acro), "agree", form1, "Yes");
		p.add(new PDRadioButton(p.acro), "color", form1, "Red", "Blue");
		p.add(new PDComboBox(p.acro), "size", form1).setOptions(List.of("S", "M", "L"));
		p.add(new PDListBox(p.acro), "fruit", form1).setOptions(List.of("a", "p"), List.of("Apple", "Pear"));
		p.add(new PDPushButton(p.acro), "reset", form1).getWidgets().get(0).setAction(new PDActionResetForm());
		PDActionSubmitForm submit = new PDActionSubmitForm();
		submit.setFile(new PDSimpleFileSpecification(new COSString("http://localhost/submit")));
		// Only the name field is listed, so the submit event carries that one field.
		COSArray names = new COSArray();
		names.add(new COSString("form1.name"));
		submit.setFields(names);
		p.add(new PDPushButton(p.acro), "send", form1).getWidgets().get(0).setAction(submit);
		PDSignature sign = new PDSignature();
		sign.setName("Kim");
		sign.setSignDate(Calendar.getInstance());
		// The signature dictionary goes straight into V, the field's value entry; that is what the
		// signed check and the signer name are read from.
		p.add(new PDSignatureField(p.acro), "sig", form1).getCOSObject().setItem("V", sign);
		// A null parent leaves memo at the top level, so its full name has no group part.
		p.add(new PDTextField(p.acro), "memo", null);
		file = p.save(tmp.newFile("form.pdf"));
		pdf = new PDF();
		pdf.open(file.getPath());
		fs = pdf.getFormService();
		// All three callbacks go into the same list, so event counts mix value updates with reset
		// and submit events.
		fs.addListener(new FormListener() {
			public void onActionFormReset(FormEvent e) { events.add(e); }
			public void onActionFormSubmit(FormEvent e) { events.add(e); }
			public void onFieldValueUpdated(FormEvent e) { events.add(e); }
		});
	}

	@Test
	public void readsTheFieldsAfterOpen() {
		assertTrue(fs.hasFormFields());
		assertTrue(fs.getField("form1.name") instanceof TextField);
		// Exact class checks: a check box maps to the plain ButtonField and a list box to the
		// plain ChoiceField, not to a subclass.
		assertEquals(ButtonField.class, fs.getField("form1.agree").getClass());
		assertTrue(fs.getField("form1.color") instanceof RadioField);
		assertTrue(fs.getField("form1.size") instanceof ComboField);
		assertEquals(ChoiceField.class, fs.getField("form1.fruit").getClass());
		// Options were given as export values a and p with display texts Apple and Pear; index 1
		// reads back its display text.
		assertEquals("Pear", ((ChoiceField) fs.getField("form1.fruit")).getOptions().get(1).getString());
		assertTrue(fs.getField("form1.reset") instanceof PushButtonField);
		// An unchecked check box reads as an empty string, not null.
		assertEquals("", fs.getField("form1.agree").getNullSafeValue());
		assertTrue(fs.isSignedSignField("form1.sig"));
		assertEquals("Kim", fs.getSignedFieldData("form1.sig").name);
		assertEquals(2, fs.getFieldAnnotationCount("form1.color"));
		assertEquals("Blue", fs.getExportValue("form1.color", 1));
	}

	@Test
	public void setsValuesRunsActionsAndSavesThem() throws Exception {
		// Seven value calls follow and the test expects six events, the rejected Green adding
		// none; the first event must be the name update.
		fs.setValue("form1.name", "Kim");
		fs.setValue("form1.agree", "Yes");
		fs.setValue("form1.color", "Blue");
		fs.setValue("form1.size", "M");
		fs.setChoiceFieldSelection("form1.fruit", new int[] { 1 });
		fs.setValue("form1.color", "Green"); // not one of its states: left as it is
		assertEquals("Blue", fs.getValue("form1.color"));
		// State index 1 is the Blue widget, so after the change only that widget is on.
		assertTrue(fs.getButtonFieldState("form1.color", 1));
		assertFalse(fs.getButtonFieldState("form1.color", 0));
		fs.setValue("memo", "홍길동"); // the file keeps it, though Helvetica can't draw it
		assertEquals("홍길동", fs.getValue("memo"));
		assertEquals(6, events.size());
		assertEquals("form1.name", events.get(0).current.getTitle());
		assertArrayEquals(new int[] { 1 }, fs.getChoiceFieldSelection("form1.fruit"));

		// Submit runs from the first widget of the send button; its event is the last one recorded
		// and holds the action's target and only the fields the action names.
		fs.handleActionSubmit(fs.getFieldFirstAnnotation(fs.getField("form1.send")));
		FormEvent submit = events.get(events.size() - 1);
		assertEquals("http://localhost/submit", submit.uri);
		assertEquals(1, submit.currents.size());
		assertEquals("Kim", submit.currents.get(0).getValue());

		// After saving, an independent PDFBox load must see every change in the file, including
		// the Hangul text.
		pdf.save();
		PDDocument saved = Loader.loadPDF(file);
		PDAcroForm acro = saved.getDocumentCatalog().getAcroForm();
		assertEquals("Kim", acro.getField("form1.name").getValueAsString());
		assertTrue(((PDCheckBox) acro.getField("form1.agree")).isChecked());
		assertEquals("Blue", ((PDRadioButton) acro.getField("form1.color")).getValue());
		assertEquals(List.of("M"), ((PDComboBox) acro.getField("form1.size")).getValue());
		assertEquals("홍길동", acro.getField("memo").getValueAsString());
		saved.close();

		// Reset runs after the save, so it is checked on the in-memory form only; its single event
		// must list at least five fields.
		fs.handleActionReset(fs.getFieldFirstAnnotation(fs.getField("form1.reset")));
		assertEquals("", fs.getValue("form1.name"));
		assertEquals("", fs.getValue("form1.agree"));
		assertEquals("", fs.getValue("form1.color"));
		assertEquals("", fs.getValue("form1.size"));
		assertTrue(events.get(events.size() - 1).currents.size() >= 5);
	}

	@Test
	public void buttonImagesSetByNameAreShownOnceAndSaved() throws Exception {
		final File png = tmp.newFile("icon.png");
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
		final List<AnnotationEvent> changes = new ArrayList<AnnotationEvent>();
		// The dynamic proxy answers every AnnotationListener method: it records appearance-change
		// events and returns false for any method with a primitive boolean result. A proxy
		// returning null there would throw a NullPointerException on unboxing.
		pdf.getAnnotationService().addListener((AnnotationListener) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { AnnotationListener.class },
				(proxy, m, args) -> m.getName().equals("onAnnotationAppearenceChanged") && changes.add((AnnotationEvent) args[0]) ? null : m.getReturnType() == boolean.class ? false : null));
		LibConfiguration.SAVE_FORMFIELD_IMMEDIATELY = true;
		// A one-element array lets the lambda hand back an error; a throw on the worker thread
		// would otherwise be lost and the test would pass.
		final Throwable[] failure = new Throwable[1];
		try {
			// not on the UI thread
			Thread t = new Thread(() -> {
				try {
					fs.setBtnFieldImage(Collections.singletonMap("form1.reset", png.getPath()));
				} catch (Throwable e) {
					failure[0] = e;
				}
			});
			t.start();
			t.join();
		} finally {
			// Reset in finally so that a failure cannot leave the static flag on for later tests.
			LibConfiguration.SAVE_FORMFIELD_IMMEDIATELY = false;
		}
		assertNull(failure[0]);
		assertEquals("one event for the whole request", 1, changes.size());

		// the save runs on a thread of its own
		boolean saved = false;
		for (int i = 0; i < 100 && !saved; i++) {
			Thread.sleep(100);
			try (PDDocument doc = Loader.loadPDF(file)) {
				COSDictionary mk = doc.getDocumentCatalog().getAcroForm().getField("form1.reset").getWidgets().get(0).getCOSObject().getCOSDictionary(COSName.MK);
				saved = mk != null && mk.getDictionaryObject(COSName.I) != null;
			} catch (Exception e) {
				// still being written
			}
		}
		assertTrue("the icon reaches the file", saved);
	}

	@Test
	public void exportsAndImportsXfdfAndXml() throws Exception {
		fs.setValue("form1.name", "Kim");
		fs.setValue("form1.agree", "Yes");
		// An empty skeleton with annots and fields elements, which exportToXFDF fills in place.
		XMLManager xfdf = new XMLManager("<xfdf><annots/><fields/></xfdf>", "utf-8");
		fs.exportToXFDF(xfdf, null);
		String xml = fs.exportFormDataToXML(null);
		// The plain XML nests each field as an element named after the last part of its name, so
		// the name field shows up as a name element holding its value.
		assertTrue(xml, xml.contains("<name>Kim</name>"));

		fs.clearFormFieldValues();
		assertEquals("", fs.getValue("form1.name"));
		fs.importFromXFDF(xfdf);
		assertEquals("Kim", fs.getValue("form1.name"));
		assertEquals("Yes", fs.getValue("form1.agree"));

		// The exported XML is reused with the value swapped, so the import must map element
		// nesting back to full field names.
		assertTrue(fs.importFormDataFromXML(xml.replace("Kim", "Lee"), "utf-8"));
		assertEquals("Lee", fs.getValue("form1.name"));
		assertNull(fs.getField("form1.extra"));
		// form1.extra does not exist before this call; with the third argument true the import
		// creates it, and its value reads back as 1.
		assertTrue(fs.importFormDataFromXML("<form1><extra>1</extra></form1>", "utf-8", true));
		assertEquals("1", fs.getValue("form1.extra"));
	}
}
