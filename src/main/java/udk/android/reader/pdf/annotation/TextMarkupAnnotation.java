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
		double[] r = bounds(quadPoints);
		if(r != null) setPgPts(r);
	}

	@Override
	protected void exportDetailToXFDF(AnnotationService as, Element e) {
		if(quadPoints != null) e.setAttribute("coords", join(quadPoints, ","));
	}
}
