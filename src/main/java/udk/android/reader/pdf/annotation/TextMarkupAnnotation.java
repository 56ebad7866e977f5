package udk.android.reader.pdf.annotation;

import org.w3c.dom.Element;

import udk.android.reader.pdf.PDF;

/**
 * 글자 위 표시: quadPoints 는 /QuadPoints (사각형마다 점 넷, 페이지 좌표)
 */
public abstract class TextMarkupAnnotation extends MarkupAnnotation {

	private double[] quadPoints;

	public TextMarkupAnnotation(PDF pdf, int page, double[] pgPts, double[] quadPoints) {
		super(pdf, page, pgPts);
		this.quadPoints = quadPoints;
	}

	public double[] getQuadPoints() { return quadPoints; }

	/**
	 * 사각형들을 정하고 /Rect 를 그것들을 둘러싸게 맞춘다
	 */
	public void setQuadPoints(double[] quadPoints) {
		this.quadPoints = quadPoints;
		double[] r = { Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE };
		for(int i = 0; i + 1 < quadPoints.length; i += 2) {
			r[0] = Math.min(r[0], quadPoints[i]);
			r[1] = Math.min(r[1], quadPoints[i + 1]);
			r[2] = Math.max(r[2], quadPoints[i]);
			r[3] = Math.max(r[3], quadPoints[i + 1]);
		}
		if(quadPoints.length >= 2) setPgPts(r);
	}

	@Override
	protected void exportDetailToXFDF(AnnotationService as, Element e) {
		if(quadPoints != null) e.setAttribute("coords", join(quadPoints, ","));
	}
}
