/*
 * Check-box widget that acts exactly like ButtonWidgetAnnotation, passing the field and export
 * value through unchanged.
 */
package udk.android.reader.pdf.annotation;

import udk.android.reader.pdf.PDF;
import udk.android.reader.pdf.form.FormField;

public class CheckWidgetAnnotation extends ButtonWidgetAnnotation {
	public CheckWidgetAnnotation(PDF pdf, int page, double[] pgPts, FormField field, String exportValue) { super(pdf, page, pgPts, field, exportValue); }
}
