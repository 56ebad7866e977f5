/*
 * Base for shapes drawn by dragging. newDrawStart records the anchor, then each newDrawUpdate and
 * newDrawEnd rebuilds the page rectangle from the anchor and the current point. Start must run
 * first, because update reads drawStart.
 */
package udk.android.reader.pdf.annotation;

import android.graphics.PointF;
import android.graphics.RectF;

import udk.android.reader.pdf.PDF;

/**
 * 끌어서 그리는 도형: 시작점과 지금 점이 이루는 사각형이 /Rect 가 된다 (화면 좌표, zoom 배).
 */
public abstract class ClosedFigureAnnotation extends MarkupAnnotation {

	protected PointF drawStart;

	public ClosedFigureAnnotation(PDF pdf, int page, double[] pgPts) { super(pdf, page, pgPts); }

	@Override
	public boolean isBorderWidthUsable() { return true; }

	@Override
	public boolean isInnerColorUsable() { return true; }

	public void newDrawStart(float x, float y, float zoom) {
		drawStart = new PointF(x, y);
		newDrawUpdate(x, y, zoom);
	}

	public void newDrawUpdate(float x, float y, float zoom) {
		// min/max put the corners in order, so dragging from (50,80) to (20,30) gives
		// (20,30,50,80).
		RectF r = new RectF(Math.min(drawStart.x, x), Math.min(drawStart.y, y), Math.max(drawStart.x, x), Math.max(drawStart.y, y));
		setPgPts(pdf.pgPts(page, zoom, r));
	}

	public void newDrawEnd(float x, float y, float zoom) {
		newDrawUpdate(x, y, zoom);
	}
}
