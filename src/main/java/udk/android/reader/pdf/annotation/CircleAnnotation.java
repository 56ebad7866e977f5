/*
 * Ellipse drawn by dragging, using the rectangle logic of ClosedFigureAnnotation; its PDF type is
 * Circle.
 */
package udk.android.reader.pdf.annotation;

import udk.android.reader.pdf.PDF;

public class CircleAnnotation extends ClosedFigureAnnotation {
	public CircleAnnotation(PDF pdf, int page, double[] pgPts) { super(pdf, page, pgPts); }

	@Override
	public String getTypeName() { return "Circle"; }
}
