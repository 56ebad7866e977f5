/*
 * Abstract base for area-selection annotations; it adds no state or behaviour of its own.
 */
package udk.android.reader.pdf.annotation;

import udk.android.reader.pdf.PDF;

public abstract class AreaSelectionAnnotation extends InstantAnnotation {
	public AreaSelectionAnnotation(PDF pdf, int page, double[] pgPts) { super(pdf, page, pgPts); }
}
