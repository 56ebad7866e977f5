/*
 * Highlight over text; quad points and export come from TextMarkupAnnotation, and only the type
 * name differs.
 */
package udk.android.reader.pdf.annotation;

import udk.android.reader.pdf.PDF;

public class HighlightAnnotation extends TextMarkupAnnotation {
	public HighlightAnnotation(PDF pdf, int page, double[] pgPts, double[] quadPoints) { super(pdf, page, pgPts, quadPoints); }

	@Override
	public String getTypeName() { return "Highlight"; }
}
