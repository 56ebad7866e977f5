/*
 * Polygon whose vertices are stored flat as x,y pairs in page coordinates, and setting them refits
 * the rectangle to their bounds. A drag builds a regular polygon with vertexCount corners fitted
 * inside the dragged box. newDrawStart must come before any update.
 */
package udk.android.reader.pdf.annotation;

import android.graphics.PointF;
import android.graphics.RectF;

import org.w3c.dom.Element;

import udk.android.reader.pdf.PDF;

/**
 * 다각형 (/Vertices, 페이지 좌표). 끌어 그리면 끈 사각형에 내접하는 정 vertexCount 각형이 된다.
 */
public class PolygonAnnotation extends MarkupAnnotation {

	private double[] vertices;
	/**
	 * Defaults to a triangle; a change takes effect at the next drag update.
	 */
	private int vertexCount = 3;
	private PointF drawStart;

	public PolygonAnnotation(PDF pdf, int page, double[] pgPts) { super(pdf, page, pgPts); }

	@Override
	public String getTypeName() { return "Polygon"; }

	@Override
	public boolean isBorderWidthUsable() { return true; }

	@Override
	public boolean isInnerColorUsable() { return true; }

	public void setVertexCount(int vertexCount) { this.vertexCount = vertexCount; }

	public double[] getVertices() { return vertices; }

	public void setVertices(double[] vertices) {
		this.vertices = vertices;
		double[] r = bounds(vertices);
		if(r != null) setPgPts(r);
	}

	public void newDrawStart(float x, float y, float zoom) {
		drawStart = new PointF(x, y);
		newDrawUpdate(x, y, zoom);
	}

	public void newDrawUpdate(float x, float y, float zoom) {
		double[] r = pdf.pgPts(page, zoom, new RectF(Math.min(drawStart.x, x), Math.min(drawStart.y, y), Math.max(drawStart.x, x), Math.max(drawStart.y, y)));
		// Centre and half-sizes of the box; when rx and ry differ the shape is stretched to fill a
		// box that is not square.
		double cx = (r[0] + r[2]) / 2, cy = (r[1] + r[3]) / 2, rx = (r[2] - r[0]) / 2, ry = (r[3] - r[1]) / 2;
		double[] v = new double[vertexCount * 2];
		for(int i = 0; i < vertexCount; i++) {
			// The first vertex is at 90 degrees, then the steps are equal; with 4 corners the
			// angles are 90, 180, 270 and 360.
			double a = Math.PI / 2 + 2 * Math.PI * i / vertexCount;
			v[i * 2] = cx + rx * Math.cos(a);
			v[i * 2 + 1] = cy + ry * Math.sin(a);
		}
		setVertices(v);
	}

	public void newDrawEnd(float x, float y, float zoom) { newDrawUpdate(x, y, zoom); }

	@Override
	protected void exportDetailToXFDF(AnnotationService as, Element e) {
		if(vertices == null) return;
		Element v = e.getOwnerDocument().createElement("vertices");
		v.setTextContent(join(vertices, ";"));
		e.appendChild(v);
	}
}
