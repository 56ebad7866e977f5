package udk.android.reader.view.pdf.scrap;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

import udk.android.reader.pdf.PDF;

/**
 * 그리는 중인 오려내기: 끄는 대로 점 (페이지 좌표) 을 모은다. FREE 는 지나간 자리가 둘레,
 * RIGHTANGLED 는 첫 점과 끝 점이 이루는 사각형. 화면에서 minPtDistance (px) 보다 가까운 점은 버린다.
 */
public class DrawingScrap {

	public enum DrawingType { FREE, RIGHTANGLED }

	private final PDF pdf;
	private final DrawingType type;
	private final float minPtDistance;
	private final int page;
	private final List<PointF> pts = new ArrayList<PointF>();

	public DrawingScrap(PDF pdf, DrawingType type, float minPtDistance) {
		this.pdf = pdf;
		this.type = type;
		this.minPtDistance = minPtDistance;
		this.page = pdf.getPage();
	}

	public void addPt(PointF pt) {
		if(pts.size() > 1) {
			PointF last = pts.get(pts.size() - 1);
			if(Math.hypot(pt.x - last.x, pt.y - last.y) * pdf.getZoom() < minPtDistance) {
				if(type == DrawingType.RIGHTANGLED) pts.set(pts.size() - 1, pt);
				return;
			}
		}
		pts.add(pt);
	}

	/**
	 * 오려낼 부분 (넓이가 없으면 null)
	 */
	public Scrap finalizeBuild() {
		if(pts.size() < 2) return null;
		double[] v;
		if(type == DrawingType.RIGHTANGLED) {
			PointF a = pts.get(0), b = pts.get(pts.size() - 1);
			if(a.x == b.x || a.y == b.y) return null;
			v = new double[] { a.x, a.y, b.x, a.y, b.x, b.y, a.x, b.y };
		} else {
			if(pts.size() < 3) return null;
			v = new double[pts.size() * 2];
			for(int i = 0; i < pts.size(); i++) {
				v[i * 2] = pts.get(i).x;
				v[i * 2 + 1] = pts.get(i).y;
			}
		}
		return new Scrap(pdf, page, v);
	}
}
