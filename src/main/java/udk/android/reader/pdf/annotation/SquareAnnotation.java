/*
 * Rectangle drawn by dragging; it also reports whether its quiz drag-and-drop property marks it as
 * a drop target.
 */
package udk.android.reader.pdf.annotation;

import udk.android.reader.pdf.PDF;

public class SquareAnnotation extends ClosedFigureAnnotation {
	public SquareAnnotation(PDF pdf, int page, double[] pgPts) { super(pdf, page, pgPts); }

	@Override
	public String getTypeName() { return "Square"; }

	/**
	 * 퀴즈에서 스티커를 놓는 칸인가
	 */
	public boolean isQuizDropbox() { return "Drop".equals(quizValue("EZPDF_DRAGNDROP.TYPE")); }
}
