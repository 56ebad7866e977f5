package udk.android.reader.pdf.annotation;

import udk.android.reader.pdf.PDF;

/**
 * 화면에만 있고 문서에는 쓰지 않는 주석
 */
public abstract class InstantAnnotation extends Annotation {
	public InstantAnnotation(PDF pdf, int page, double[] pgPts) { super(pdf, page, pgPts); }
}
