package udk.android.widget.media.imageslide;

import android.graphics.Canvas;

/**
 * 두 장면 사이의 전환 효과. ImageSlideViewEx 가 끝날 때까지 nextFrame 으로 진행시키며 그린다.
 * isFinished() 는 전환이 끝났는지, draw(Canvas, ...) 는 지금 장면을 그리는 일이다.
 */
public abstract class ImageSlideTransition {

	public abstract boolean isFinished();

	public abstract void nextFrame();

	/** drawCurrent 는 전환 전 장면을 그린다. */
	public abstract void draw(Canvas canvas, int width, int height, Runnable drawCurrent);
}
