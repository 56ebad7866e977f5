/*
 * Runs a 30-step blinds wipe, where each nextFrame advances one step until isFinished. draw first
 * paints the old scene through drawCurrent, then the new bitmap, fitted and centered, through ten
 * clipped strips that widen with the step.
 */
package udk.android.widget.media.imageslide;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

import udk.android.util.DrawUtil;

/** 블라인드 전환: 새 장면이 띠 BLINDS 개로 나뉘어 점점 넓어지며 덮는다. vertical 이면 세로 띠. */
public class ImageSlideTransitionBlinds extends ImageSlideTransition {

	private static final int BLINDS = 10;
	private static final int STEPS = 30;

	private Bitmap to;
	private boolean vertical;
	private int step;

	public ImageSlideTransitionBlinds(Bitmap from, Bitmap to, boolean vertical) {
		this.to = to;
		this.vertical = vertical;
	}

	@Override
	public boolean isFinished() {
		return step >= STEPS;
	}

	@Override
	public void nextFrame() {
		if (step < STEPS) step++;
	}

	@Override
	public void draw(Canvas canvas, int width, int height, Runnable drawCurrent) {
		drawCurrent.run();
		float r = DrawUtil.calcurateFitImageFull(to.getWidth(), to.getHeight(), width, height);
		float dw = to.getWidth() * r, dh = to.getHeight() * r;
		RectF dst = new RectF(width / 2 - dw / 2, height / 2 - dh / 2, width / 2 + dw / 2, height / 2 + dh / 2);
		float blind = (vertical ? width : height) / (float) BLINDS;
		// Each strip opens from its leading edge: a height of 1000 gives 100 px strips, which show
		// 50 px at step 15 and meet at step 30.
		float open = blind * step / STEPS;
		for (int i = 0; i < BLINDS; i++) {
			canvas.save();
			if (vertical) canvas.clipRect(i * blind, 0, i * blind + open, height);
			else canvas.clipRect(0, i * blind, width, i * blind + open);
			canvas.drawBitmap(to, new Rect(0, 0, to.getWidth(), to.getHeight()), dst, null);
			canvas.restore();
		}
	}
}
