/*
 * Link annotation with type Link that cannot be removed; it has a settable highlight colour that
 * starts at 0.
 */
package udk.android.reader.pdf.annotation;

import udk.android.reader.pdf.PDF;

public class LinkAnnotation extends Annotation {

	private int linkHighlightColor;

	public LinkAnnotation(PDF pdf, int page, double[] pgPts) { super(pdf, page, pgPts); }

	@Override
	public String getTypeName() { return "Link"; }

	@Override
	public boolean isRemovable() { return false; }

	public void setLinkHighlightColor(int color) { this.linkHighlightColor = color; }
}
