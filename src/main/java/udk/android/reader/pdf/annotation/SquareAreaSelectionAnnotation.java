/*
 * Rectangular selection area, shown on screen only like its parents, yet it reports the PDF type
 * name Square.
 */
package udk.android.reader.pdf.annotation;

import udk.android.reader.pdf.PDF;

/**
 * 페이지의 사각 영역 선택
 */
public class SquareAreaSelectionAnnotation extends AreaSelectionAnnotation {
	public SquareAreaSelectionAnnotation(PDF pdf, int page, double[] pgPts) { super(pdf, page, pgPts); }

	@Override
	public String getTypeName() { return "Square"; }
}
