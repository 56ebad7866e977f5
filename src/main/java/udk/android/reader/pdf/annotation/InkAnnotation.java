/*
 * Freehand ink made of strokes in page coordinates. A stroke is captured by newLineStart, then
 * repeated newLineAppend calls, then newLineEnd. These convert each screen point to page space,
 * add the finished stroke and refit the rectangle through setLines. Each stroke is exported as one
 * gesture element.
 */
package udk.android.reader.pdf.annotation;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import udk.android.reader.pdf.PDF;

/**
 * 손글씨 (/InkList): 획마다 {x,y,x,y...} 페이지 좌표. 그리는 동안은 화면 점 (zoom 배) 을 받는다.
 */
public class InkAnnotation extends MarkupAnnotation {

	private final List<double[]> lines = new ArrayList<double[]>();
	/**
	 * Points of the stroke in progress; it is null between strokes, so newLineAppend or newLineEnd
	 * must follow a newLineStart.
	 */
	private List<Double> drawing;
	private boolean bitmapLookupTimePredraw;

	public InkAnnotation(PDF pdf, int page, double[] pgPts, boolean bitmapLookupTimePredraw) {
		super(pdf, page, pgPts);
		this.bitmapLookupTimePredraw = bitmapLookupTimePredraw;
	}

	@Override
	public String getTypeName() { return "Ink"; }

	@Override
	public boolean isBorderWidthUsable() { return true; }

	public List<double[]> getLines() { return lines; }

	/**
	 * 획들을 정하고 /Rect 를 선 굵기만큼 둘러싸게 맞춘다
	 */
	public void setLines(List<double[]> newLines) {
		lines.clear();
		lines.addAll(newLines);
		double[] r = bounds(lines.toArray(new double[0][]));
		// The rectangle is padded by the border width, at least 1; with width 3, bounds
		// (10,10,50,40) become (7,7,53,43).
		double w = Math.max(getBorderWidth(), 1);
		if(r != null) setPgPts(new double[] { r[0] - w, r[1] - w, r[2] + w, r[3] + w });
	}

	public void setBitmapLookupTimePredraw(boolean predraw) { this.bitmapLookupTimePredraw = predraw; }

	public boolean canUndo() { return lines.isEmpty() == false; }

	public void newLineStart(float x, float y, float zoom) {
		drawing = new ArrayList<Double>();
		newLineAppend(x, y, zoom);
	}

	public void newLineAppend(float x, float y, float zoom) {
		// A zero-size screen rectangle maps one point; only its first two values are kept.
		double[] p = pdf.pgPts(page, zoom, new RectF(x, y, x, y));
		drawing.add(p[0]);
		drawing.add(p[1]);
	}

	public void newLineEnd() {
		double[] l = new double[drawing.size()];
		for(int i = 0; i < l.length; i++) l[i] = drawing.get(i);
		// Builds a new list because setLines clears lines before copying its argument; passing
		// lines itself would empty it.
		List<double[]> all = new ArrayList<double[]>(lines);
		all.add(l);
		setLines(all);
		drawing = null;
	}

	@Override
	protected void exportDetailToXFDF(AnnotationService as, Element e) {
		Element list = e.getOwnerDocument().createElement("inklist");
		for(double[] l : lines) {
			Element g = e.getOwnerDocument().createElement("gesture");
			g.setTextContent(join(l, ";"));
			list.appendChild(g);
		}
		e.appendChild(list);
	}
}
