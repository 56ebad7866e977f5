package udk.android.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;

import com.draledex.commonlib.util.AssignChecker;

import java.util.List;

/**
 * Static helpers for geometry, colour packing and bitmap effects; no method keeps state between
 * calls.
 */
public class DrawUtil {

	public static double RADIAN_FOR_360DEGREE = 2d * Math.PI;

	/**
	 * Centers the target when it fits, otherwise keeps it inside the given area.
	 */
	public static PointF align(RectF target, float totalWidth, float totalHeight) {

		PointF savePoint = new PointF();

		// A fitting target is centred, so width 60 in 100 gives x = 20. A larger one is pulled
		// back only if an edge has moved inside: width 150 with left -80 ends at 70 < 100, so x =
		// -50.
		if (target.width() <= totalWidth)
			savePoint.x = totalWidth / 2f - (target.width() / 2f);
		else if (target.left > 0)
			savePoint.x = 0;
		else if (target.left + target.width() < totalWidth)
			savePoint.x = totalWidth - target.width();
		else {
			savePoint.x = target.left;
		}

		if (target.height() <= totalHeight)
			savePoint.y = totalHeight / 2f - (target.height() / 2f);
		else if (target.top > 0)
			savePoint.y = 0;
		else if (target.top + target.height() < totalHeight)
			savePoint.y = totalHeight - target.height();
		else {
			savePoint.y = target.top;
		}

		return savePoint;
	}

	/**
	 * Centers the target when it fits, otherwise keeps it inside the bounds rectangle.
	 */
	public static PointF align(RectF target, RectF boundsRectangle) {

		PointF savePoint = new PointF();

		// Same rule as above, measured against the bounds rectangle instead of the origin.
		if (target.width() <= boundsRectangle.width())
			savePoint.x = boundsRectangle.centerX() - (target.width() / 2f);
		else if (target.left > boundsRectangle.left)
			savePoint.x = boundsRectangle.left;
		else if (target.right < boundsRectangle.right)
			savePoint.x = boundsRectangle.right - target.width();
		else {
			savePoint.x = target.left;
		}

		if (target.height() <= boundsRectangle.height())
			savePoint.y = boundsRectangle.centerY() - (target.height() / 2f);
		else if (target.top > boundsRectangle.top)
			savePoint.y = boundsRectangle.top;
		else if (target.bottom < boundsRectangle.bottom)
			savePoint.y = boundsRectangle.bottom - target.height();
		else {
			savePoint.y = target.top;
		}

		return savePoint;
	}

	/**
	 * 色と透過を合成して返却
	 * 
	 * @param color
	 * @param alpha32
	 * @return 合成したcolor値
	 */
	public static int applyAlpha(int color, int alpha32) {
		// Only the low 8 bits of alpha32 survive the shift into the top byte; the RGB bits of
		// color are kept.
		return color & 0x00FFFFFF | alpha32 << 24;
	}

	/**
	 * Returns the bitmap with a fading mirrored half appended below it.
	 */
	public static Bitmap asReflected(Bitmap bmpOrg) {
		int orgW = bmpOrg.getWidth();
		int orgH = bmpOrg.getHeight();
		Matrix m = new Matrix();

		m.preScale(1, -1);

		// Takes the lower half (orgH / 2, truncated for odd heights) mirrored by the -1 y scale.
		// The result is 1.5 times as tall, so a 200 px image becomes 300 px.
		Bitmap reflectBm = Bitmap.createBitmap(bmpOrg, 0, orgH / 2, orgW, orgH / 2, m, false);

		int returnBmpH = orgH + orgH / 2;
		Bitmap returnBm = Bitmap.createBitmap(orgW, returnBmpH, Bitmap.Config.ARGB_8888);

		Canvas reflectionCanvas = new Canvas(returnBm);
		reflectionCanvas.drawBitmap(bmpOrg, 0, 0, null);

		Paint spaceP = new Paint();
		// A 5 px band drawn with a default Paint, which is opaque black, separates the image from
		// its reflection.
		reflectionCanvas.drawRect(0, orgH, orgW, orgH + 5, spaceP);
		reflectionCanvas.drawBitmap(reflectBm, 0, orgH + 5, null);

		// 反射像のグラデーション
		Paint alphaPaint = new Paint();
		LinearGradient shader = new LinearGradient(0, bmpOrg.getHeight(), 0, returnBm.getHeight() + 5, 0x40000000, 0x00000000, Shader.TileMode.CLAMP);
		alphaPaint.setShader(shader);
		// DST_IN keeps the pixels already drawn and scales them by the shader's alpha, so the
		// reflection fades from alpha 0x40 to fully transparent.
		alphaPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

		reflectionCanvas.drawRect(0, orgH, orgW, returnBm.getHeight() + 5, alphaPaint);

		return returnBm;
	}

	public static float calcurateFitImageFull(float originalWidth, float originalHeight, float availableWidth, float availableHeight) {
		float ratioWidth = availableWidth / originalWidth;
		float ratioHeight = availableHeight / originalHeight;
		// The smaller ratio is used so both sides fit. For example, 200x100 into 100x100 gives
		// 0.5.
		float scale = ratioWidth > ratioHeight ? ratioHeight : ratioWidth;
		return scale;
	}

	public static float calcurateFitImageFull(PointF originalPoint, PointF availablePoint) {
		return calcurateFitImageFull(originalPoint.x, originalPoint.y, availablePoint.x, availablePoint.y);
	}

	public static float calcurateFitImageFull(Point originalPoint, Point availablePoint) {
		return calcurateFitImageFull(originalPoint.x, originalPoint.y, availablePoint.x, availablePoint.y);
	}

	public static float calcurateFitImageFull(RectF original, RectF available) {
		float ratioWidth = available.width() / original.width();
		float ratioHeight = available.height() / original.height();
		float scale = ratioWidth > ratioHeight ? available.height() / original.height() : available.width() / original.width();
		return scale;
	}

	public static RectF calcuratePolygonBounds(List<PointF> polygonPoints) {
		if (AssignChecker.isEmpty(polygonPoints)) {
			return null;
		}

		// Bounds start inverted, so the first point sets all four edges. An empty or unassigned
		// list returns null.
		RectF rectangle = new RectF(Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
		for (int i = 0; i < polygonPoints.size(); i++) {
			PointF p = polygonPoints.get(i);
			if (p.x < rectangle.left) {
				rectangle.left = p.x;
			}
			if (p.x > rectangle.right) {
				rectangle.right = p.x;
			}
			if (p.y < rectangle.top) {
				rectangle.top = p.y;
			}
			if (p.y > rectangle.bottom) {
				rectangle.bottom = p.y;
			}
		}
		return rectangle;
	}

	/**
	 * @param original
	 * @param availableSize
	 * @param targetSize
	 * @return 原稿サイズに換算後の、範囲矩形
	 */
	public static RectF calcurateRectForOutboundsTransform(RectF original, PointF availableSize, PointF targetSize) {
		// Each edge is rescaled per axis. For example, available 500 and target 1000 map left 10
		// to 20.
		RectF newRect = new RectF(//
				original.left * targetSize.x / availableSize.x, //
				original.top * targetSize.y / availableSize.y, //
				original.right * targetSize.x / availableSize.x, //
				original.bottom * targetSize.y / availableSize.y);
		return newRect;
	}

	/**
	 * 位置から中心座標を算出
	 * 
	 * @param x1
	 * @param y1
	 * @param x2
	 * @param y2
	 * @return
	 */
	public static PointF center(float x1, float y1, float x2, float y2) {
		float width = x2 - x1;
		float halfWidth = width / 2f;
		float height = y2 - y1;
		float halfHeight = height / 2f;

		return new PointF(x1 + halfWidth, y1 + halfHeight);
	}

	/**
	 * intの%をfloatに換算。
	 * 
	 * @param percentage
	 * @return
	 */
	public static float cpt2100(int percentage) {
		// For example, 50 gives 0.5.
		return 0.01f * percentage;
	}

	/**
	 * 透過市松模様
	 * 
	 * @param width
	 * @param height
	 * @param blockPxOdd
	 * @return
	 */
	public static PaintDrawable createGridPatternDrawable(final int width, final int height, final int blockPxOdd) {

		PaintDrawable patternDrawable = new PaintDrawable();
		RectShape r = new RectShape();
		patternDrawable.setShape(r);

		patternDrawable.setShaderFactory(new ShapeDrawable.ShaderFactory() {

			@Override
			public final Shader resize(int shapeWidth, int shapeHeight) {
				// The shader is rebuilt for every size the drawable is given.
				return BitmapUtil.createGridPatternShader(width, height, shapeWidth);
			}
		});

		return patternDrawable;
	}

	/**
	 * 線分と点から、直線に向かう交点
	 * 
	 * @param start
	 * @param end
	 * @param point
	 * @param radian
	 * @see pointToLine
	 * @return
	 */
	public static PointF crossPoint(PointF start, PointF end, final PointF point, double radian) {
		float baseX = 0;
		float anotherX = 0;
		// When both endpoints lie right of point, the farther one is tried first; otherwise the
		// one with the smaller x is tried first.
		if (start.x > point.x && end.x > point.x) {
			if (start.x > end.x) {
				baseX = start.x;
				anotherX = end.x;
			} else {
				baseX = end.x;
				anotherX = start.x;
			}
		} else {
			if (start.x < end.x) {
				baseX = start.x;
				anotherX = end.x;
			} else {
				baseX = end.x;
				anotherX = start.x;
			}
		}

		// Builds a second point on the line through point with slope tan(radian). If baseX equals
		// point.x, that point coincides with point, both line coefficients become zero and the
		// solver returns null, so a second attempt uses anotherX.
		final PointF originDev = new PointF(baseX, scaleByTangent(radian, baseX - point.x) + point.y);
		PointF r = crossPoint(start, end, point, originDev);
		if (r != null)
			return r;

		final PointF anotherDev = new PointF(anotherX, scaleByTangent(radian, anotherX - point.x) + point.y);
		r = crossPoint(start, end, point, anotherDev);
		if (r != null)
			return r;

		return null;
	}

	/**
	 * 線分と点から、直線に向かう交点
	 * 
	 * @param start
	 *            線分の固定
	 * @param end
	 *            線分の固定
	 * @param point
	 *            直線の固定
	 * @param deviation
	 *            直線の移動点
	 * @see pointToLine
	 * @return
	 */
	public static PointF crossPoint(PointF start, PointF end, PointF point, PointF deviation) {
		// Both lines are put in the form ax + by + c = 0 and solved by Cramer's rule. The result
		// lies on the infinite lines, not only on the segment. For example, start (0,0), end
		// (2,2), point (0,2) and deviation (2,0) give d = -8 and (1,1).
		PointF point1 = new PointF();
		float a, b, c, a1, b1, c1, d;

		a = end.y - start.y;
		b = start.x - end.x;
		c = end.x * start.y - start.x * end.y;
		a1 = deviation.y - point.y;
		b1 = point.x - deviation.x;
		c1 = deviation.x * point.y - point.x * deviation.y;
		d = a * b1 - a1 * b;
		// A zero determinant means the lines are parallel or one pair of points coincides.
		if (d == 0.0f) {
			return null;
		}

		point1.x = (b * c1 - b1 * c) / d;
		point1.y = (a1 * c - a * c1) / d;
		return point1;
	}

	/**
	 * 2点から距離を算出
	 * 
	 * @param x
	 * @param y
	 * @param x2
	 * @param y2
	 * @return
	 */
	public static float distance(float x, float y, float x2, float y2) {
		float dx = x2 - x;
		float dy = y2 - y;

		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * 位置から位置に対する距離を算出
	 * 
	 * @param p1
	 * @param p2
	 * @return 距離
	 */
	public static float distance(PointF p1, PointF p2) {
		return distance(p1.x, p1.y, p2.x, p2.y);
	}

	/**
	 * 矩形を拡大して返却
	 * 
	 * @param rect
	 * @param expandWidthHeight
	 * @return
	 */
	public static Rect expand(Rect rect, int expandWidthHeight) {
		return new Rect(rect.left - expandWidthHeight, rect.top - expandWidthHeight, rect.right + expandWidthHeight, rect.bottom + expandWidthHeight);
	}

	/**
	 * 矩形を拡大して返却
	 * 
	 * @param rect
	 * @param expandWidthHeight
	 * @return
	 */
	public static RectF expand(RectF rect, float expandWidthHeight) {
		return new RectF(rect.left - expandWidthHeight, rect.top - expandWidthHeight, rect.right + expandWidthHeight, rect.bottom + expandWidthHeight);
	}

	/**
	 * 矩形を一定の比率で拡大(縮小)して返却
	 * 
	 * @param rect
	 *            拡大する矩形
	 * @param scaleValue
	 *            拡大率(0-1が縮小, 1が等倍, 1以上が拡大)
	 */
	public static RectF expandScale(RectF rect, float scaleValue) {
		// Half the size change goes on each side, which keeps the centre; width 100 at scale 1.2
		// gives wDelta 10.
		final float wDelta = (rect.width() * scaleValue - rect.width()) / 2f;
		final float hDelta = (rect.height() * scaleValue - rect.height()) / 2f;

		return new RectF(rect.left - wDelta, rect.top - hDelta, rect.right + wDelta, rect.bottom + hDelta);
	}

	/**
	 * color値から透過の取得
	 * 
	 * @param color
	 * @return 透過(16進のcolor値)
	 */
	public static int getAlpha(int color) {
		// The shift is signed, so the mask is required; 0xFF000000 >> 24 is -1, and after the mask
		// it is 255.
		return (color >> 24) & 0xFF;
	}

	/**
	 * color値から青の取得
	 * 
	 * @param color
	 * @return 青(16進のcolor値)
	 */
	public static int getBlue(int color) {
		return color & 0xFF;
	}

	/**
	 * R/G/Bから24bitのcolor値を取得
	 * 
	 * @param r
	 *            (0-255)
	 * @param g
	 *            (0-255)
	 * @param b
	 *            (0-255)
	 * @return
	 */
	public static int getColor24(int r, int g, int b) {
		return r << 16 | g << 8 | b;
	}

	/**
	 * alpha/R/G/Bから32bitのcolor値を取得
	 * 
	 * @param a
	 *            (0-255)
	 * @param r
	 *            (0-255)
	 * @param g
	 *            (0-255)
	 * @param b
	 *            (0-255)
	 * @return
	 */
	public static int getColor32(int a, int r, int g, int b) {
		// Channels are not masked, so values outside 0-255 spill into the neighbouring channel.
		return a << 24 | r << 16 | g << 8 | b;
	}

	/**
	 * color値から緑の取得
	 * 
	 * @param color
	 * @return 緑(16進のcolor値)
	 */
	public static int getGreen(int color) {
		return (color >> 8) & 0xFF;
	}

	/**
	 * Path上を等間隔に分割した点と接線を取得
	 * 
	 * @param path
	 *            Pathオブジェクト
	 * @param count
	 * @param points
	 *            A List to save points. Or argments is null, nothing to do
	 * @param tangents
	 *            A List to save tangents. Or argments is null, nothing to do
	 */
	public static void getPoints(Path path, int count, List<PointF> points, List<PointF> tangents) {
		final PathMeasure measure = new PathMeasure(path, false);

		float[] pointsArray = null;
		float[] tangentsArray = null;
		if (points != null) {
			pointsArray = new float[2];
		}

		if (tangents != null) {
			tangentsArray = new float[2];
		}

		float pathLength = measure.getLength();
		// With count - 1 intervals the first sample is at 0 and the last at the path end; count 5
		// on length 100 gives 0, 25, 50, 75, 100. count must be at least 2.
		float intervalLength = pathLength / (count - 1);

		for (int i = 0; i < count; ++i) {
			float distance = (i * intervalLength);

			// A null array tells PathMeasure to skip that output, which matches the null lists
			// passed in.
			measure.getPosTan(distance, pointsArray, tangentsArray);

			if (pointsArray != null) {
				points.add(new PointF(pointsArray[0], pointsArray[1]));
			}

			if (tangentsArray != null) {
				tangents.add(new PointF(tangentsArray[0], tangentsArray[1]));
			}
		}
	}

	/**
	 * color値から赤の取得
	 * 
	 * @param color
	 * @return 赤(16進のcolor値)
	 */
	public static int getRed(int color) {
		return (color >> 16) & 0xFF;
	}

	/**
	 * 各文字に対する幅を一括で取得
	 * 
	 * @param paint
	 * @param text
	 * @param textsWidths
	 *            [newly]
	 * @return
	 */
	public static int getTextWidths(Paint paint, String text, int start, int end, float[] textsWidths) {
		// Characters are measured one at a time. textsWidths, if given, needs at least end - start
		// slots and is indexed from start.
		int length = end - start;

		float[] widthsArray = new float[1];
		for (int i = start; i < end; ++i) {
			paint.getTextWidths(text, i, i + 1, widthsArray);

			if (textsWidths != null) {
				textsWidths[i - start] = widthsArray[0];
			}
		}

		return length;
	}

	/**
	 * 各文字に対する幅を一括で取得
	 * 
	 * @param paint
	 * @param text
	 * @param textsWidths
	 *            [newly]
	 * @return
	 */
	public static int getTextWidths(Paint paint, String text, float[] textsWidths) {
		return getTextWidths(paint, text, 0, text.length(), textsWidths);
	}

	/**
	 * Returns baseLength * tan(theta).
	 */
	public static float scaleByTangent(double theta, float baseLength) {
		// For example, θ = π/4 and base 10 give 10; θ near π/2 makes cos near 0 and the result
		// unbounded.
		return (baseLength / (float) Math.cos(theta)) * (float) Math.sin(theta);
	}

	/**
	 * Points on an edge count as inside.
	 */
	public static boolean hitTestDotToRectangle(RectF rect, PointF target) {
		if (target.x < rect.left) {
			return false;
		}
		if (target.x > rect.right) {
			return false;
		}

		if (target.y < rect.top) {
			return false;
		}
		if (target.y > rect.bottom) {
			return false;
		}
		return true;
	}

	/**
	 * 点形(s-e)の割合を求めて割合に比例するポイントを導き出す。
	 * 
	 * @param s
	 * @param e
	 * @param ratioValue
	 *            After being multiplied by the reverse direction to e
	 * @return
	 */
	public static PointF interpolate(PointF s, PointF e, float ratioValue) {
		float dx = e.x - s.x;
		float dy = e.y - s.y;
		PointF newPoint = new PointF();
		// A ratio of 0 gives s, 1 gives e and 0.5 the midpoint; values outside 0-1 extrapolate
		// along the line.
		newPoint.x = s.x + dx * ratioValue;
		newPoint.y = s.y + dy * ratioValue;

		return newPoint;
	}

	/**
	 * 整数を-1, 0, 1に正規化します。
	 * 
	 * @param value
	 * @return
	 */
	public static int normalize(int value) {
		if (value == 0) {
			return value;
		}

		return value / Math.abs(value);
	}

	/**
	 * 2点を通る直線と点から、その点に最も近い直線上の点を求める
	 * 
	 * @param lineStart
	 *            直線の通過点
	 * @param lineEnd
	 *            直線の通過点
	 * @param point
	 *            基準点
	 * @return
	 */
	public static PointF pointToLine(PointF lineStart, PointF lineEnd, PointF point) {
		PointF q = new PointF();
		float dx = lineEnd.x - lineStart.x;
		float dy = lineEnd.y - lineStart.y;
		// 始点と終点が一致する場合、直線は点となる
		if (dx == 0.0f && dy == 0.0f) {
			q.x = lineStart.x;
			q.y = lineStart.y;
		} else {
			// 直線上の最近傍点の媒介変数 t を内積から求める
			float t = ((point.x - lineStart.x) * dx + (point.y - lineStart.y) * dy) / (dx * dx + dy * dy);
			// t is not clamped, so the result can lie beyond either endpoint.
			q.x = lineStart.x + dx * t;
			q.y = lineStart.y + t * dy;
		}

		return q;
	}

	/**
	 * 矩形をスケール(拡大縮小)
	 * 
	 * @param target
	 * @param powerScaling
	 */
	public static void scale(RectF target, float powerScaling) {
		// Mutates target and scales about the origin, so position moves along with size.
		target.left *= powerScaling;
		target.top *= powerScaling;
		target.right *= powerScaling;
		target.bottom *= powerScaling;
	}

	/**
	 * rad角度を度に変換
	 * 
	 * @param radian
	 * @return
	 */
	public static double toDegree(double radian) {
		return radian * 180d / Math.PI;
	}

	/**
	 * 度をrad角度に変換
	 * 
	 * @param degree
	 * @return
	 */
	public static double toRadian(double degree) {
		return degree * Math.PI / 180d;
	}

	/**
	 * 増加率を算出
	 * 
	 * @param original
	 * @param changed
	 * @return
	 */
	public static float zoomIncreased(RectF original, RectF changed) {

		// Compares diagonals; 3x4 (diagonal 5) growing to 6x8 (diagonal 10) gives 2.0.
		float originalHLength = distance(original.left, original.top, original.right, original.bottom);
		float changedHLength = distance(changed.left, changed.top, changed.right, changed.bottom);

		return changedHLength / originalHLength;
	}

	/**
	 * Scaling rectangle while keeping targetPoint
	 * 
	 * @param rectangle
	 * @param targetPoint
	 * @param to
	 * @param zoomValue
	 *            1.0 Standard<br>
	 *            less than one zoom out.<br>
	 *            greater than one zooming
	 * @return
	 */
	public static RectF zoomedRect(RectF rectangle, PointF targetPoint, PointF to, float zoomValue) {

		float width = rectangle.right - rectangle.left;
		float height = rectangle.bottom - rectangle.top;
		// The target's relative position in the rectangle is kept and moved to `to`. For example,
		// rectangle 0,0-100,100, target (25,50), to (25,50) and zoom 2 give -25,-50 to 175,150.
		float leftRate = (targetPoint.x - rectangle.left) / width;
		float topRate = (targetPoint.y - rectangle.top) / height;

		float newWidth = width * zoomValue;
		float newHeight = height * zoomValue;

		float newLeft = to.x - leftRate * newWidth;
		float newTop = to.y - topRate * newHeight;
		return new RectF(newLeft, newTop, newLeft + newWidth, newTop + newHeight);
	}

}
