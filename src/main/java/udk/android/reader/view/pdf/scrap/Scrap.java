package udk.android.reader.view.pdf.scrap;

import android.graphics.Path;
import android.graphics.RectF;

import udk.android.reader.pdf.PDF;
import udk.android.reader.pdf.annotation.Annotation;

/**
 * 페이지에서 오려낼 부분: 둘레의 점들 {x,y,x,y...} (페이지 좌표)
 */
public class Scrap {

	private final PDF pdf;
	private final int page;
	private final double[] pdfPts;

	public Scrap(PDF pdf, int page, double[] pdfPts) {
		this.pdf = pdf;
		this.page = page;
		this.pdfPts = pdfPts;
	}

	public int getPage() { return page; }

	public double[] getPDFPts() { return pdfPts; }

	/**
	 * 둘러싼 화면 사각형 (페이지 왼쪽 위 기준, zoom 배)
	 */
	public RectF area(float zoom) {
		return pdf.viewRect(page, zoom, Annotation.bounds(pdfPts));
	}

	/**
	 * 둘레 (화면 좌표, 페이지 왼쪽 위 기준, zoom 배)
	 */
	public Path getPath(float zoom) {
		Path path = new Path();
		for(int i = 0; i + 1 < pdfPts.length; i += 2) {
			RectF p = pdf.viewRect(page, zoom, new double[] { pdfPts[i], pdfPts[i + 1], pdfPts[i], pdfPts[i + 1] });
			if(i == 0) path.moveTo(p.left, p.top);
			else path.lineTo(p.left, p.top);
		}
		path.close();
		return path;
	}
}
