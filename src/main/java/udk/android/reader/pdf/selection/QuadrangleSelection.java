package udk.android.reader.pdf.selection;

import android.graphics.PointF;
import android.graphics.RectF;

import udk.android.reader.pdf.PDF;

/**
 * 페이지 위의 사각형(Quadrilateral) 들로 이루어진 선택 영역 (예: 텍스트 검색 결과).
 * quads 는 사각형마다 8개 값 (x1,y1 좌상, x2,y2 우상, x3,y3 좌하, x4,y4 우하) 의 페이지 좌표이다.
 */
public class QuadrangleSelection {
	private PDF pdf;
	private int page;
	private double[] quads;
	private String content;

	public QuadrangleSelection(PDF pdf, int page, double[] quads) {
		this.pdf = pdf;
		this.page = page;
		this.quads = quads;
	}

	public int getPage() { return page; }

	public double[] getQuads() { return quads; }

	public void setContent(String content) { this.content = content; }

	/**
	 * 첫 사각형 왼쪽 변의 가운데 (화면 좌표)
	 */
	public PointF leftMiddle(float zoom) {
		return middle(zoom, 0, 4);
	}

	/**
	 * 마지막 사각형 오른쪽 변의 가운데 (화면 좌표)
	 */
	public PointF rightMiddle(float zoom) {
		int last = quads.length - 8;
		return middle(zoom, last + 2, last + 6);
	}

	private PointF middle(float zoom, int a, int b) {
		double x = (quads[a] + quads[b]) / 2, y = (quads[a + 1] + quads[b + 1]) / 2;
		RectF r = pdf.viewRect(page, zoom, new double[] { x, y, x, y });
		return new PointF(r.left, r.top);
	}
}
