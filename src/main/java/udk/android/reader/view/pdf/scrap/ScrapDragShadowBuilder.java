/*
 * Builds the drag shadow for a Scrap. The shadow's size is the scrap's screen rectangle at the
 * view's current zoom, and its picture is painted by PDFView.snapshot inside the scrap's outline.
 */
package udk.android.reader.view.pdf.scrap;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.View;

import udk.android.reader.view.pdf.PDFView;

/**
 * 오려낸 부분을 끌 때 손가락 아래 보이는 그림: 그 부분의 화면 모습
 */
public class ScrapDragShadowBuilder extends View.DragShadowBuilder {

	private final Scrap scrap;
	private final PDFView pdfView;
	private final float x, y;

	public ScrapDragShadowBuilder(Scrap scrap, PDFView pdfView, float x, float y) {
		super(pdfView);
		this.scrap = scrap;
		this.pdfView = pdfView;
		this.x = x;
		this.y = y;
	}

	@Override
	public void onProvideShadowMetrics(Point size, Point touch) {
		RectF a = scrap.area(pdfView.getZoom());
		RectF page = pdfView.getPageBounds();
		size.set(Math.max(1, (int) a.width()), Math.max(1, (int) a.height()));
		// x and y are view coordinates, but the area is measured from the page corner, so both
		// offsets are subtracted: x 300, page left 100 and area left 150 give 50.
		touch.set((int) (x - page.left - a.left), (int) (y - page.top - a.top));
	}

	@Override
	public void onDrawShadow(Canvas canvas) {
		float zoom = pdfView.getZoom();
		pdfView.snapshot(canvas, scrap.area(zoom), scrap.getPath(zoom));
	}
}
