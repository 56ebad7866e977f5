package udk.android.reader.pdf.annotation;

import udk.android.reader.pdf.PDF;

/**
 * 사용자가 다는 표시 주석 (화면 필터의 대상)
 */
public abstract class MarkupAnnotation extends Annotation {
	public MarkupAnnotation(PDF pdf, int page, double[] pgPts) { super(pdf, page, pgPts); }
}
