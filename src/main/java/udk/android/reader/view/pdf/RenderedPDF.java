package udk.android.reader.view.pdf;

import android.graphics.RectF;

import udk.android.reader.env.MultipleConfigurationService;

/**
 * 화면에 그려진 페이지 (두 쪽 보기면 펼침): 화면 위 왼쪽 위 자리 (x, y) 와 크기.
 * 화면보다 작은 쪽은 가운데, 큰 쪽은 화면을 벗어나지 않게 놓인다 (adjustMoveForBounds).
 */
class RenderedPDF {

	private final PDFView view;
	private final RenderedSurface surface;
	private float x, y, width, height;

	RenderedPDF(PDFView view, RenderedSurface surface) {
		this.view = view;
		this.surface = surface;
	}

	RectF getBounds() { return new RectF(x, y, x + width, y + height); }

	float getX() { return x; }
	float getY() { return y; }
	void setX(float x) { this.x = x; }
	void setY(float y) { this.y = y; }
	float width() { return width; }
	float height() { return height; }

	void setSize(float width, float height) {
		this.width = width;
		this.height = height;
	}

	MultipleConfigurationService getMultiplConfigurationService() { return view.getPDF().getMultiplConfigurationService(); }

	boolean isEbookMode() { return false; }

	boolean isFirstPage() { return view.getPage() <= 1; }

	boolean isLastPage() { return view.getPage() >= view.getPageCount(); }

	void adjustMoveForBounds(boolean horizontal, boolean vertical) {
		if(horizontal) x = width <= surface.width ? (surface.width - width) / 2 : Math.max(surface.width - width, Math.min(0, x));
		if(vertical) y = height <= surface.height ? (surface.height - height) / 2 : Math.max(surface.height - height, Math.min(0, y));
	}

	/**
	 * 페이지 위 화면 좌표 → 화면(PDFView) 좌표
	 */
	float pdfX2rsX(float px) { return x + px; }

	float pdfY2rsY(float py) { return y + py; }

	void requestRendering() { view.requestRendering(); }
}
