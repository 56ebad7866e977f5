/*
 * Abstract base for media annotations; it adds nothing to Annotation.
 */
package udk.android.reader.pdf.annotation;

import udk.android.reader.pdf.PDF;

public abstract class MediaAnnotation extends Annotation {
	public MediaAnnotation(PDF pdf, int page, double[] pgPts) { super(pdf, page, pgPts); }
}
