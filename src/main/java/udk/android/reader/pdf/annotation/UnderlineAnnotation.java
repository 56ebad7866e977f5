/*
 * Text-markup annotation for underlines; it passes page, page points and quad points to its parent
 * unchanged and reports the type name Underline.
 */
package udk.android.reader.pdf.annotation;

import udk.android.reader.pdf.PDF;

public class UnderlineAnnotation extends TextMarkupAnnotation {
	public UnderlineAnnotation(PDF pdf, int page, double[] pgPts, double[] quadPoints) { super(pdf, page, pgPts, quadPoints); }

	@Override
	public String getTypeName() { return "Underline"; }
}
