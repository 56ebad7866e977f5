/*
 * Lets the user pick a rectangular region of a bitmap by dragging eight handles around a
 * highlighted rectangle. The inner Workspace keeps the selection in two forms: selection in bitmap
 * pixels and selectionBounds in view coordinates. layout() converts between them. Touch moves
 * change only selectionBounds and then redraw. getSelection runs layout() again, which converts
 * the dragged bounds back into bitmap pixels before returning. layout() also runs on every size
 * change, so the fitted image and the selection stay in step when the view is resized.
 */
package udk.android.reader.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

import udk.android.reader.env.LibConfiguration;
import udk.android.util.DrawUtil;
import udk.android.util.SystemUtil;

/**
 * 영역 선택을 위한 뷰.
 */
public class AreaSelectionView extends LinearLayout {

	/**
	 * 영역 선택을 위한 뷰.
	 */	
	public AreaSelectionView(Context context, Bitmap image, RectF selection) {
		super(context);
		
		// The 5dp padding surrounds the workspace, which is added with weight 1 so it takes the
		// layout's remaining vertical space.
		int pad = SystemUtil.dipToPixel(context, 5);
		setPadding(pad, pad, pad, pad);
		setOrientation(LinearLayout.VERTICAL);
		
		workspace = new Workspace(context, image, selection);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.weight = 1;
		addView(workspace, lp);
	}
	
	private Workspace workspace;
	
	/**
	 * 선택된 영역을 반환한다.
	 * @return 선택된 영역
	 */
	public RectF getSelection() {
		// The selection is returned in bitmap pixel coordinates, rebuilt from the on-screen bounds
		// by the workspace's layout pass.
		return workspace.getSelection2();
	}
	
	/**
	 * 이미지와 선택 영역을 보여주는 뷰.
	 */
	private static final class Workspace extends View {
		/**
		 * 컨스트럭터.
		 */
		public Workspace(Context context, Bitmap image, RectF selection) {
			super(context);
			this.bitmap = image;
			// A null selection defaults to the whole image, expressed in bitmap pixels.
			this.selection = (selection != null) ? selection : new RectF(0, 0, image.getWidth(), image.getHeight());
			this.margin = SystemUtil.dipToPixel(context, 10);
			this.picture = new Picture();
			this.handleSize = SystemUtil.dipToPixel(context, 16);
			this.handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			this.handlePaint.setColor(LibConfiguration.COLOR_32_FOR_SELECTED_BOUNDS);
			this.dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			this.dotPaint.setColor(Color.WHITE);
			
			// At construction imageBounds is still null, so layout() keeps the given selection
			// as-is and only derives the screen rectangles, which are fitted again once
			// onSizeChanged supplies a real size.
			layout();
		}
		
		/**
		 * 변형 타입.
		 */		
		private enum TransformingType {
			/**
			 * Each constant names the handle being dragged, given as horizontal then vertical
			 * position on the selection rectangle.
			 */
			SCALE_LEFT_TOP,
			SCALE_LEFT_MIDDLE,
			SCALE_LEFT_BOTTOM,
			SCALE_CENTER_TOP,
			SCALE_CENTER_BOTTOM,
			SCALE_RIGHT_TOP,
			SCALE_RIGHT_MIDDLE,
			SCALE_RIGHT_BOTTOM
		}
		
		/**
		 * 이미지 비트맵.
		 */
		private Bitmap bitmap;
		
		/**
		 * 선택 영역.
		 */
		private RectF selection;
		
		/**
		 * 여백.
		 */
		private int margin;

		/**
		 * 화면상의 이미지 영역.
		 */
		private RectF imageBounds;
		
		/**
		 * 화면상의 선택 경계.
		 */
		private RectF selectionBounds;
		
		/**
		 * 픽처.
		 */
		private Picture picture;
		
		/**
		 * 핸들 크기.
		 */
		private int handleSize;		

		/**
		 * 핸들 그림 페인트.
		 */
		private Paint handlePaint;

		/**
		 * 핸들 점 그림 페인트.
		 */
		private Paint dotPaint;
		
		/**
		 * 선택 영역을 반환한다.
		 * @return 선택 영역
		 */
		public final RectF getSelection2() {
			// Running layout() first folds any dragged selectionBounds back into the selection
			// field in bitmap pixels.
			layout();
			return selection;
		}
		
		@Override
		protected final void onDraw(Canvas canvas) {
			if (bitmap == null || bitmap.isRecycled()) {
				return;
			}
			canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), imageBounds, null);
			// The whole image is darkened by a translucent black fill, then the next block redraws
			// the bitmap clipped to the selection, so only the selected area shows undimmed.
			canvas.drawColor(0x88000000);
	
			canvas.save();
			canvas.clipRect(selectionBounds);
			canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), imageBounds, null);
			canvas.restore();
			
			// 핸들 그리기
			PointF handles[] = new PointF[] {
				new PointF(selectionBounds.left, selectionBounds.top),
				new PointF(selectionBounds.left + selectionBounds.width() / 2, selectionBounds.top),
				new PointF(selectionBounds.right, selectionBounds.top),
				new PointF(selectionBounds.right, selectionBounds.top + selectionBounds.height() / 2),
				new PointF(selectionBounds.right, selectionBounds.bottom),
				new PointF(selectionBounds.left + selectionBounds.width() / 2, selectionBounds.bottom),
				new PointF(selectionBounds.left, selectionBounds.bottom),
				new PointF(selectionBounds.left, selectionBounds.top + selectionBounds.height() / 2)
			};
			// Each handle is an outer circle of radius handleSize/2 in the selection colour with a
			// white dot of radius handleSize/4, both computed with integer division.
			for (PointF handle : handles) {
				canvas.drawCircle(handle.x, handle.y, handleSize / 2, handlePaint);
				canvas.drawCircle(handle.x, handle.y, handleSize / 4, dotPaint);
			}
		}
		
		@Override
		protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			layout();
		}
		
		/**
		 * 레이아웃을 계산한다.
		 */
		private void layout() {
			// Once the rectangles exist, the on-screen selection is mapped back to bitmap pixels
			// using a single width-based factor, since the image is scaled uniformly.
			if (imageBounds != null && selectionBounds != null) {
				float f = bitmap.getWidth() / imageBounds.width();
				this.selection = new RectF(
					(selectionBounds.left - imageBounds.left) * f,
					(selectionBounds.top - imageBounds.top) * f,
					(selectionBounds.right - imageBounds.left) * f,
					(selectionBounds.bottom - imageBounds.top) * f);
			}
			
			float mw = getWidth() - margin * 2, mh = getHeight() - margin * 2;
			float bw = bitmap.getWidth(), bh = bitmap.getHeight();
			float left = margin, top = margin, width = mw, height = mh;
			float scale = mw / bw;
			float scaleHeight = mh / bh;
			// The image fits inside the view minus margins at the smaller of the two axis scales
			// and is centred along the other axis. For example, with mw=200, mh=150 and a 400x200
			// bitmap, scale=0.5 and scaleHeight=0.75, so height becomes 100, top becomes 10+25=35,
			// and imageBounds is (10,35,210,135).
			if (scale > scaleHeight) {
				width = bw * scaleHeight;
				left += (mw - width) / 2;
				scale = scaleHeight;
			} else {
				height = bh * scale;
				top += (mh - height) / 2;
			}
			this.imageBounds = new RectF(left, top, left + width, top + height);
			
			// Continuing that example, a selection of (100,50,300,150) maps to (60,60,160,110).
			// The reverse step above uses f=400/200=2 and gives back (100,50,300,150).
			this.selectionBounds = new RectF(
				imageBounds.left + selection.left * scale,
				imageBounds.top + selection.top * scale,
				imageBounds.left + selection.right * scale,
				imageBounds.top + selection.bottom * scale
			);
		}
		
		/**
		 * 현재 변형 타입.
		 */
		private TransformingType transformType;
		
		@Override
		public final boolean onTouchEvent(MotionEvent event) {
			// Before the first layout there is nothing to hit-test, but the event is still
			// consumed.
			if (imageBounds == null) {
				return true;
			}
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// A press grabs a handle if it lands within three handle sizes of that handle's
				// centre. HashMap iteration order is unspecified, so when several handles are in
				// reach, which one wins does not follow their insertion order.
				int handleThreshold = handleSize * 3;
				
				Map<PointF, TransformingType> handles = new HashMap<PointF, TransformingType>();
				handles.put(new PointF(selectionBounds.left, selectionBounds.top), TransformingType.SCALE_LEFT_TOP);
				handles.put(new PointF(selectionBounds.left + selectionBounds.width() / 2, selectionBounds.top), TransformingType.SCALE_CENTER_TOP);
				handles.put(new PointF(selectionBounds.right, selectionBounds.top), TransformingType.SCALE_RIGHT_TOP);
				handles.put(new PointF(selectionBounds.right, selectionBounds.top + selectionBounds.height() / 2), TransformingType.SCALE_RIGHT_MIDDLE);
				handles.put(new PointF(selectionBounds.right, selectionBounds.bottom), TransformingType.SCALE_RIGHT_BOTTOM);
				handles.put(new PointF(selectionBounds.left + selectionBounds.width() / 2, selectionBounds.bottom), TransformingType.SCALE_CENTER_BOTTOM);
				handles.put(new PointF(selectionBounds.left, selectionBounds.bottom), TransformingType.SCALE_LEFT_BOTTOM);
				handles.put(new PointF(selectionBounds.left, selectionBounds.top + selectionBounds.height() / 2), TransformingType.SCALE_LEFT_MIDDLE);
				
				transformType = null;
				for (PointF handle : handles.keySet()) {
					if (DrawUtil.distance(handle.x, handle.y, event.getX(), event.getY()) <= handleThreshold) {
						transformType = handles.get(handle);
						break;
					}
				}
			}
			
			if (transformType != null) {
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					if (imageBounds != null && transformType != null) {
						float x = event.getX(), y = event.getY();
						
						// The dragged point is clamped to the displayed image, so the selection
						// can never leave the bitmap.
						if (x < imageBounds.left) {
							x = imageBounds.left;
						} else if (x > imageBounds.right) {
							x = imageBounds.right;
						}
						if (y < imageBounds.top) {
							y = imageBounds.top;
						} else if (y > imageBounds.bottom) {
							y = imageBounds.bottom;
						}
						
						PointF topLeft = null, bottomRight = null;
						// For each handle, one corner comes from the clamped touch and the other
						// is an edge of the current bounds that stays fixed.
						switch (transformType) {
						case SCALE_LEFT_TOP:
							topLeft = new PointF(x, y);
							bottomRight = new PointF(selectionBounds.right, selectionBounds.bottom);
							break;
						case SCALE_LEFT_MIDDLE:
							topLeft = new PointF(x, selectionBounds.top);
							bottomRight = new PointF(selectionBounds.right, selectionBounds.bottom);
							break;
						case SCALE_LEFT_BOTTOM:
							topLeft = new PointF(x, y);
							bottomRight = new PointF(selectionBounds.right, selectionBounds.top);
							break;
						
						case SCALE_RIGHT_TOP:
							topLeft = new PointF(x, y);
							bottomRight = new PointF(selectionBounds.left, selectionBounds.bottom);
							break;
						case SCALE_RIGHT_MIDDLE:
							topLeft = new PointF(x, selectionBounds.top);
							bottomRight = new PointF(selectionBounds.left, selectionBounds.bottom);
							break;
						case SCALE_RIGHT_BOTTOM:
							topLeft = new PointF(x, y);
							bottomRight = new PointF(selectionBounds.left, selectionBounds.top);
							break;
						
						case SCALE_CENTER_TOP:
							topLeft = new PointF(selectionBounds.left, y);
							bottomRight = new PointF(selectionBounds.right, selectionBounds.bottom);
							break;
						case SCALE_CENTER_BOTTOM:
							topLeft = new PointF(selectionBounds.right, y);
							bottomRight = new PointF(selectionBounds.left, selectionBounds.top);
							break;
						}
						
						// Sorting the two points with min and max keeps the rectangle well-formed
						// when a handle is dragged past the opposite edge. For example, with
						// SCALE_LEFT_TOP anchored at (160,110), a drag to (180,50) gives
						// (160,50,180,110).
						selectionBounds = new RectF(
								topLeft.x < bottomRight.x ? topLeft.x : bottomRight.x,
								topLeft.y < bottomRight.y ? topLeft.y : bottomRight.y,
								topLeft.x > bottomRight.x ? topLeft.x : bottomRight.x,
								topLeft.y > bottomRight.y ? topLeft.y : bottomRight.y
							);
						
						invalidate();
					}
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					// Lifting the finger ends the drag, so later moves are ignored until the next
					// press finds a handle.
					transformType = null;
				}
				// Returning true on every event, including a press that misses all handles, keeps
				// this view receiving the rest of each gesture.
				return true;
			} else {
				return true;
			}
		}
	}
}
