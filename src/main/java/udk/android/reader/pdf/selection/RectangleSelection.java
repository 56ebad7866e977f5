/*
 * Holds one rectangle on a page in page coordinates and turns it into screen coordinates for the
 * zoom asked. Nothing is cached; each call converts again through the PDF.
 */
package udk.android.reader.pdf.selection;

import android.graphics.RectF;

import udk.android.reader.pdf.PDF;

/**
 * 페이지의 사각형 하나 (페이지 좌표 {x1,y1,x2,y2})
 */
public class RectangleSelection {

	private final PDF pdf;
	private final int page;
	private final double[] pgPts;

	public RectangleSelection(PDF pdf, int page, double[] pgPts) {
		this.pdf = pdf;
		this.page = page;
		this.pgPts = pgPts;
	}

	public int getPage() { return page; }

	public double[] getPgPts() { return pgPts; }

	/**
	 * Converts through pdf.viewRect, whose result PDFView offsets by the page's screen position,
	 * so this rectangle is measured from the page's top-left corner.
	 */
	public RectF area(float zoom) { return pdf.viewRect(page, zoom, pgPts); }

	/**
	 * x and y must use the same page-relative screen coordinates and zoom; RectF.contains includes
	 * the left and top edges but not the right and bottom ones.
	 */
	public boolean hitTest(float x, float y, float zoom) { return area(zoom).contains(x, y); }
}
