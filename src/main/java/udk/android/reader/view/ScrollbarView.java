/*
 * Draws a vertical thumb showing which part of the PDFView page is on screen. onFrameRendered
 * shows or hides the bar based on the page height, and it redraws only when the page bounds
 * change. Each draw restarts a delayed message 101 on ScrollbarHandler, unless the configuration
 * keeps the bar always visible. dispose cancels that pending message.
 */
package udk.android.reader.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.view.View;

import udk.android.reader.env.LibConfiguration;
import udk.android.reader.view.pdf.PDFView;

/**
 * 스크롤을 표시하는 뷰.
 * 이 뷰는 항상 프레임렌더에 의해서 갱신된다.
 */
public class ScrollbarView extends View {

	private Handler hideHandler = new ScrollbarHandler(this);
	
	/**
	 * Clears a pending delayed message so none is left queued for this view after disposal.
	 */
	public void dispose() {
		if (hideHandler.hasMessages(101)) {
			hideHandler.removeMessages(101);
		}
	}
	
	public ScrollbarView(Context context, PDFView pdfView) {
		super(context);
		
		this.pdfView = pdfView;
		
		setBackgroundColor(LibConfiguration.DEFAULT_SCROLLBAR_BACKGROUND_COLOR);
		
		thumbPaint = new Paint();
		thumbPaint.setStyle(Paint.Style.FILL);
		thumbPaint.setColor(LibConfiguration.DEFAULT_SCROLLBAR_THUMB_COLOR);
	}
	
	/**
	 * 비동기적으로 설정 가능토록 한다.
	 */
	private void postVisibility(final int visibility) {
		// View.post runs the change on the UI thread, so callers on other threads can request a
		// visibility change.
		if (getVisibility() != visibility) {
			post(new Runnable() {
				@Override
				public void run() {
					setVisibility(visibility);
				}
			});
		}
	}
	
	/**
	 * SDK19 이상에서 정상적으로 체크한다.
	 */
	final boolean isAttachedSafely() {
		// isAttachedToWindow exists only from API 19, so older devices are treated as attached.
		if (Build.VERSION.SDK_INT < 19) {
			return true;
		}
		return isAttachedToWindow();
	}
	
	/**
	 * 현재 PDF 페이지의 위치를 표시하는 페인트.
	 */
	private Paint thumbPaint;
	
	/**
	 * 스크롤이 표시하는 PDFView.
	 */
	private PDFView pdfView;
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (!isAttachedSafely()) {
			return;
		}
		if (!isShown()) {
			return;
		}

		RectF bounds = pdfView.getPageBounds();
		
		float barHeight = getHeight();
		// The ratio maps page pixels onto the bar. With a 500-pixel bar and a 2000-pixel page,
		// ratio=0.25, a page top of -400 gives areaTop=100, and the thumb ends at 100+125=225.
		float ratio = barHeight / bounds.height();
		
		float areaTop = Math.abs(bounds.top) * ratio;
		float areaBottom = areaTop + barHeight * ratio;
		
		if (areaTop < 0) {
			areaTop = 0;
		}
		if (areaBottom > barHeight) {
			areaBottom = barHeight;
		}
		
		canvas.drawRect(new RectF(0, areaTop, getWidth(), areaBottom), thumbPaint);
		
		starthiddenTimer();
	}
	
	/**
	 * 이전에 확인한 페이지 경계.
	 */
	private RectF lastPageBounds;
	
	/**
	 * 프레임이 렌더링 될 때 수행한다.
	 */
	public void onFrameRendered() {
		if (!isAttachedSafely()) {
			return;
		}

		RectF bounds = pdfView.getPageBounds();
		// The bar is shown only when the page is at least 2% taller than the bar itself.
		boolean shown = getHeight() < bounds.height() * 0.98f;
		
		if (!shown) {
			postVisibility(GONE);
			return;
		}

		RectF newPageBounds = pdfView.getPageBounds();
		// Invalidating only when the bounds differ from the last frame avoids redrawing, and so
		// restarting the timer, on frames where the page did not move.
		boolean changed = (lastPageBounds == null) || (lastPageBounds != null && !lastPageBounds.equals(newPageBounds));
		lastPageBounds = newPageBounds;

		if (changed) {
			postVisibility(VISIBLE);
			if (isShown()) {
				postInvalidate();
			}
		}
	}
	
	/**
	 * 감추는 타이머를 동작시킨다.
	 */
	public void starthiddenTimer() {
		// With an always-visible bar, no timer message is ever queued.
		if (LibConfiguration.USE_ALWAYS_VISIBLE_SCROLLBAR) {
			return;
		}
		if (hideHandler.hasMessages(101)) {
			hideHandler.removeMessages(101);
		}
		hideHandler.sendEmptyMessageDelayed(101, LibConfiguration.DEFAULT_SCROLLBAR_HIDE_DELAY);
	}
}
