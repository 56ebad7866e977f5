/*
 * Test helper that builds a one-page A4 document with an AcroForm. Its default resources hold
 * Helvetica under Helv, and the default appearance uses that font. Each add call places widgets
 * with one shared y cursor that drops 25 points per widget, so the first widget's bottom edge is
 * at 775, the next at 750, and so on. Button widgets get a normal appearance with their on state
 * and Off, and start in Off. Fields are attached at the top level or under a group made by group.
 * save writes the document and closes it, so the helper cannot be used after saving.
 */
package udk.android.reader.pdf.form;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDNonTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;

/**
 * Builds one-page PDFs with AcroForm fields for the form and quiz tests. Fields are placed top down.
 */
public class FormPdf {

	public final PDDocument doc = new PDDocument();
	public final PDPage page = new PDPage(PDRectangle.A4);
	public final PDAcroForm acro = new PDAcroForm(doc);
	/**
	 * The y cursor is shared by every add call, so fields are laid out in the order they are
	 * added.
	 */
	private float y = 800;

	public FormPdf() {
		doc.addPage(page);
		doc.getDocumentCatalog().setAcroForm(acro);
		PDResources dr = new PDResources();
		dr.put(COSName.getPDFName("Helv"), new PDType1Font(Standard14Fonts.FontName.HELVETICA));
		acro.setDefaultResources(dr);
		// Helv in the default appearance string must match the name registered in the default
		// resources above.
		acro.setDefaultAppearance("/Helv 10 Tf 0 g");
	}

	/**
	 * Adds the field under parent (a top-level field when null) with one widget per on-state name given
	 * (buttons), or one plain widget.
	 */
	public <T extends PDTerminalField> T add(T field, String name, PDNonTerminalField parent, String... onStates) throws IOException {
		field.setPartialName(name);
		List<PDAnnotationWidget> widgets = new ArrayList<PDAnnotationWidget>();
		// Math.max makes one widget when no on states are given. For example, two on states give
		// two widgets at x 50 and 80, each 25 points lower than the last.
		for(int i = 0; i < Math.max(1, onStates.length); i++) {
			PDAnnotationWidget w = new PDAnnotationWidget();
			// The cursor is decremented before use, so the first widget's rectangle starts at y
			// 775, with a width of 120 and a height of 20.
			w.setRectangle(new PDRectangle(50 + i * 30, y -= 25, 120, 20));
			w.setPage(page);
			if(onStates.length > 0) {
				COSDictionary n = new COSDictionary();
				// The normal appearance holds one entry for the on state and one for Off, each an
				// empty 20 by 20 stream.
				n.setItem(COSName.getPDFName(onStates[i]), box());
				n.setItem(COSName.Off, box());
				PDAppearanceDictionary ap = new PDAppearanceDictionary();
				ap.getCOSObject().setItem(COSName.N, n);
				w.setAppearance(ap);
				// Widgets start in the Off state, and at 693 a button with on states gets a
				// matching V of Off.
				w.setAppearanceState("Off");
			}
			page.getAnnotations().add(w);
			widgets.add(w);
		}
		field.setWidgets(widgets);
		if(field instanceof PDButton && onStates.length > 0) field.getCOSObject().setName(COSName.V, "Off");
		attach(field, parent);
		return field;
	}

	private PDAppearanceStream box() {
		PDAppearanceStream s = new PDAppearanceStream(doc);
		s.setBBox(new PDRectangle(20, 20));
		return s;
	}

	public PDNonTerminalField group(String name, PDNonTerminalField parent) {
		PDNonTerminalField g = new PDNonTerminalField(acro);
		g.setPartialName(name);
		attach(g, parent);
		return g;
	}

	/**
	 * A top-level field goes into the form's field list. A child gets both a Parent entry and a
	 * place in its parent's Kids array, and Kids is created for the first child.
	 */
	private void attach(PDField field, PDNonTerminalField parent) {
		if(parent == null) {
			acro.getFields().add(field);
			return;
		}
		field.getCOSObject().setItem(COSName.PARENT, parent);
		COSArray kids = parent.getCOSObject().getCOSArray(COSName.KIDS);
		if(kids == null) parent.getCOSObject().setItem(COSName.KIDS, kids = new COSArray());
		kids.add(field);
	}

	/**
	 * Closes the document after writing it and returns the file so the call can be chained.
	 */
	public File save(File file) throws IOException {
		doc.save(file);
		doc.close();
		return file;
	}
}
