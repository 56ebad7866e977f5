/*
 * Straight line whose two endpoints are kept in headPts in page coordinates, with a head style for
 * the start and for the end. Endpoints can be set as page values or from screen points through
 * setHead. Each change through setHeadPts refits the rectangle around them. After newDrawStart
 * puts both ends at the touch point, dragging moves only the end point.
 */
package udk.android.reader.pdf.annotation;

import android.graphics.PointF;
import android.graphics.RectF;

import org.w3c.dom.Element;

import udk.android.reader.pdf.PDF;

/**
 * 선: headPts 는 두 끝 {x1,y1,x2,y2} (/L, 페이지 좌표), 끝 모양은 /LE
 */
public class LineAnnotation extends ClosedFigureAnnotation {

	/**
	 * Head styles callers may choose; the setters store any string without checking.
	 */
	private static final String[] HEAD_TYPES = { "None", "Square", "Circle", "Diamond", "OpenArrow", "ClosedArrow", "Butt", "ROpenArrow", "RClosedArrow", "Slash" };

	private double[] headPts;
	private String startHeadType, endHeadType;

	public LineAnnotation(PDF pdf, int page, double[] pgPts, double[] headPts, String startHeadType, String endHeadType) {
		super(pdf, page, pgPts);
		this.headPts = headPts;
		this.startHeadType = startHeadType;
		this.endHeadType = endHeadType;
	}

	public static String[] getAllowedtHeadTypes() { return HEAD_TYPES; }

	@Override
	public String getTypeName() { return "Line"; }

	public double[] getHeadPts() { return headPts; }

	/**
	 * 두 끝을 정하고 /Rect 를 선 굵기만큼 둘러싸게 맞춘다
	 */
	public void setHeadPts(double[] headPts) {
		this.headPts = headPts;
		if(headPts == null) return;
		double[] r = bounds(headPts);
		// The rectangle is padded by twice the border width, at least 2, so width 3 pads each side
		// by 6.
		double w = Math.max(getBorderWidth(), 1) * 2;
		setPgPts(new double[] { r[0] - w, r[1] - w, r[2] + w, r[3] + w });
	}

	public String getStartHeadType() { return startHeadType; }
	public void setStartHeadType(String type) { this.startHeadType = type; }
	public String getEndHeadType() { return endHeadType; }
	public void setEndHeadType(String type) { this.endHeadType = type; }

	public PointF getStartHead(float zoom) { return head(0, zoom); }
	public PointF getEndHead(float zoom) { return head(2, zoom); }

	private PointF head(int i, float zoom) {
		// The point is passed as a zero-size rectangle so its top-left is the screen point; i is 0
		// for the start and 2 for the end.
		RectF r = pdf.viewRect(page, zoom, new double[] { headPts[i], headPts[i + 1], headPts[i], headPts[i + 1] });
		return new PointF(r.left, r.top);
	}

	public void setStartHead(PointF view, float zoom) { setHead(0, view, zoom); }
	public void setEndHead(PointF view, float zoom) { setHead(2, view, zoom); }

	private void setHead(int i, PointF view, float zoom) {
		double[] p = pdf.pgPts(page, zoom, new RectF(view.x, view.y, view.x, view.y));
		// With no earlier ends, both ends start at the new point, so the first call gives a
		// zero-length line.
		double[] h = headPts == null ? new double[] { p[0], p[1], p[0], p[1] } : headPts.clone();
		h[i] = p[0];
		h[i + 1] = p[1];
		setHeadPts(h);
	}

	@Override
	public void newDrawStart(float x, float y, float zoom) {
		// Clearing headPts makes the first setHead put both ends at the touch point.
		headPts = null;
		setStartHead(new PointF(x, y), zoom);
		setEndHead(new PointF(x, y), zoom);
	}

	@Override
	public void newDrawUpdate(float x, float y, float zoom) { setEndHead(new PointF(x, y), zoom); }

	@Override
	protected void exportDetailToXFDF(AnnotationService as, Element e) {
		// The head styles are written even when headPts is null.
		e.setAttribute("head", startHeadType);
		e.setAttribute("tail", endHeadType);
		if(headPts == null) return;
		e.setAttribute("start", headPts[0] + "," + headPts[1]);
		e.setAttribute("end", headPts[2] + "," + headPts[3]);
	}
}
