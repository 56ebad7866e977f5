package udk.android.reader.view.pdf;

import android.graphics.RectF;

/**
 * 페이지를 그리는 화면 (PDFView) 의 크기
 */
class RenderedSurface {

	float width, height;

	RectF getBounds() { return new RectF(0, 0, width, height); }
}
