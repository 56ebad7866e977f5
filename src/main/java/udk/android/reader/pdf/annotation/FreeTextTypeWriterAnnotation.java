/*
 * Typewriter-style free text: it has no border width or fill colour, and it may widen as well as
 * grow taller. Its XFDF export is the free-text export plus an intent attribute.
 */
package udk.android.reader.pdf.annotation;

import org.w3c.dom.Element;

import udk.android.reader.pdf.PDF;

/**
 * 타자기 글 (/IT /FreeTextTypeWriter): 테두리와 바탕이 없다
 */
public class FreeTextTypeWriterAnnotation extends FreeTextAnnotation {
	public FreeTextTypeWriterAnnotation(PDF pdf, int page, double[] pgPts) { super(pdf, page, pgPts); }

	@Override
	public boolean isInnerColorUsable() { return false; }

	@Override
	public boolean isBorderWidthUsable() { return false; }

	@Override
	public boolean isHorizontalExpandable() { return true; }

	@Override
	public void exportToXFDF(AnnotationService as, Element e) {
		super.exportToXFDF(as, e);
		e.setAttribute("intent", "FreeTextTypeWriter");
	}
}
