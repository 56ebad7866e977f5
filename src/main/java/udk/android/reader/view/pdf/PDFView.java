package udk.android.reader.view.pdf;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import udk.android.reader.env.LibConfiguration;
import udk.android.reader.pdf.Link;
import udk.android.reader.pdf.PDF;
import udk.android.reader.pdf.PDFException;
import udk.android.reader.pdf.TextSearchService;
import udk.android.reader.pdf.selection.QuadrangleSelection;
import udk.android.util.LogUtil;

/**
 * PDF 를 보여주는 뷰: PDF 가 그린 현재 페이지(두 쪽 보기면 펼침)를 맞춤 설정대로 가운데에 그린다.
 * 화면보다 큰 페이지는 끌어서 옮기고, 누르면 링크나 탭 이벤트를 알린다. 검색 결과는 페이지 위에 표시한다.
 */
public class PDFView extends FrameLayout {

	/**
	 * 기본 링크 동작(LibConfiguration.USE_DEFAULT_LINK_ACTION) 앞에 불린다. true 면 기본 동작을 하지 않는다.
	 */
	public interface OnPreLinkTappedListener {
		boolean onPreLinkTapped(Link link);
	}

	private final PDF pdf = new PDF();
	private PDFViewListener listener;
	private OnPreLinkTappedListener preLinkTappedListener;
	private final GestureDetector gestureDetector;
	private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint markPaint = new Paint();
	private final Map<Integer, Bitmap> rendered = new HashMap<Integer, Bitmap>(); // 보이는 페이지의 그림
	private float renderedZoom;
	private float offsetX, offsetY; // 화면보다 큰 페이지를 끌어 옮긴 만큼

	public PDFView(Context context) {
		this(context, null);
	}

	public PDFView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				tap(e);
				return true;
			}

			@Override
			public boolean onDoubleTapEvent(MotionEvent e) {
				if(e.getAction() == MotionEvent.ACTION_UP && listener != null) listener.onDoubleTapUp(event(e, null));
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				if(listener != null) listener.onLongPress(event(e, null));
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				offsetX += distanceX;
				offsetY += distanceY;
				invalidate();
				return true;
			}
		});
	}

	private static PDFViewEvent event(MotionEvent e, Link link) {
		PDFViewEvent ev = new PDFViewEvent();
		ev.motionEvent = e;
		ev.link = link;
		return ev;
	}

	public void setPDFViewListener(PDFViewListener listener) { this.listener = listener; }

	public void setOnPreLinkTappedListener(OnPreLinkTappedListener listener) { this.preLinkTappedListener = listener; }

	/**
	 * 파일을 열고 page 로 간다 (없는 페이지면 첫 페이지). 열지 못하면 로그만 남긴다.
	 */
	public void openPDF(String path, int page) {
		try {
			pdf.open(path);
		} catch (PDFException e) {
			LogUtil.e(e);
			return;
		}
		opened(page);
	}

	/**
	 * 스트림(예: 복호화하는 DRM 스트림)에서 열고 page 로 간다.
	 */
	public void openPDF(InputStream in, int page) {
		try {
			pdf.open(in);
		} catch (PDFException e) {
			LogUtil.e(e);
			return;
		}
		opened(page);
	}

	private void opened(int page) {
		rendered.clear();
		offsetX = offsetY = 0;
		pdf.updatePage(page);
		invalidate();
		if(listener != null) listener.onOpenCompleted(new PDFViewEvent());
	}

	public void closePDF() {
		pdf.close();
		rendered.clear();
		invalidate();
	}

	public boolean isOpened() { return pdf.isOpened(); }

	public int getPage() { return pdf.getPage(); }

	public int getPageCount() { return pdf.getPageCount(); }

	public float getZoom() { return pdf.getZoom(); }

	public String getOutline() { return pdf.getOutline(); }

	public TextSearchService getTextSearchService() { return pdf.getTextSearchService(); }

	/**
	 * 그 페이지로 간다. 바뀌면 onPageChanged 를 알린다.
	 */
	public void page(int page) {
		if(pdf.isValidPage(page) == false || page == pdf.getPage()) return;
		pdf.updatePage(page);
		offsetX = offsetY = 0;
		invalidate();
		if(listener != null) listener.onPageChanged(new PDFViewEvent());
	}

	public void nextPage() {
		int[] pages = visiblePages();
		page(Math.max(pages[0], pages[pages.length - 1]) + 1);
	}

	public void prevPage() {
		int[] pages = visiblePages();
		page(Math.min(pages[0], pages[pages.length - 1]) - 1);
	}

	public boolean isDoublePageViewing() { return LibConfiguration.DOUBLE_PAGE_VIEWING; }

	public void setDoublePageViewing(boolean on) {
		LibConfiguration.DOUBLE_PAGE_VIEWING = on;
		invalidate();
	}

	public boolean isDoublePageCoverExists() { return LibConfiguration.DOUBLE_PAGE_COVER_EXISTS; }

	public void setDoublePageCoverExists(boolean exists) {
		LibConfiguration.DOUBLE_PAGE_COVER_EXISTS = exists;
		invalidate();
	}

	/**
	 * 읽는 방향: 1 왼쪽에서 오른쪽, 2 오른쪽에서 왼쪽 (두 쪽 보기의 배치)
	 */
	public void setBookDirection(int direction, boolean refresh) {
		pdf.setBookDirection(direction);
		if(refresh) invalidate();
	}

	/**
	 * 이 뷰는 미디어를 재생하지 않으므로 멈출 것이 없다.
	 */
	public void mediaStop() {}

	/**
	 * 현재 페이지가 놓인 화면 사각형 (열리지 않았거나 크기가 없으면 null)
	 */
	public RectF getPageBounds() {
		return layoutPages().get(pdf.getPage());
	}

	/**
	 * 보이는 페이지들, 왼쪽부터
	 */
	private int[] visiblePages() {
		int page = pdf.getPage();
		int other = isDoublePageViewing() ? pdf.getOtherPageInDoublePageView(page) : 0;
		if(other == 0) return new int[] { page };
		return pdf.isLeftInDoublePageView(page) ? new int[] { page, other } : new int[] { other, page };
	}

	/**
	 * 보이는 페이지마다 화면 사각형. 맞춤 설정으로 zoom 을 정하고, 바뀌면 onZoomChanged 를 알린다.
	 */
	private Map<Integer, RectF> layoutPages() {
		Map<Integer, RectF> bounds = new LinkedHashMap<Integer, RectF>();
		if(pdf.isOpened() == false || getWidth() == 0 || getHeight() == 0) return bounds;
		int[] pages = visiblePages();
		float w = 0, h = 0;
		for(int p : pages) {
			w += pdf.getPageWidth(p);
			h = Math.max(h, pdf.getPageHeight(p));
		}
		int mode = GlobalConfigurationService.getInstance().fittingMode;
		float zoom = mode == GlobalConfigurationService.FITTING_MODE_HORIZONTAL ? getWidth() / w
				: mode == GlobalConfigurationService.FITTING_MODE_VERTICAL ? getHeight() / h : Math.min(getWidth() / w, getHeight() / h);
		if(zoom != pdf.getZoom()) {
			pdf.setZoom(zoom);
			if(listener != null) listener.onZoomChanged(new PDFViewEvent());
		}
		// 화면보다 크면 옮긴 만큼 (끝을 넘지 않게), 작으면 가운데
		offsetX = Math.max(0, Math.min(offsetX, w * zoom - getWidth()));
		offsetY = Math.max(0, Math.min(offsetY, h * zoom - getHeight()));
		float x = w * zoom < getWidth() ? (getWidth() - w * zoom) / 2 : -offsetX;
		float top = h * zoom < getHeight() ? (getHeight() - h * zoom) / 2 : -offsetY;
		for(int p : pages) {
			float pw = pdf.getPageWidth(p) * zoom, ph = pdf.getPageHeight(p) * zoom;
			float y = top + (h * zoom - ph) / 2;
			bounds.put(p, new RectF(x, y, x + pw, y + ph));
			x += pw;
		}
		return bounds;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(LibConfiguration.DEFAULT_BACKGROUND_COLOR_R, LibConfiguration.DEFAULT_BACKGROUND_COLOR_G, LibConfiguration.DEFAULT_BACKGROUND_COLOR_B));
		Map<Integer, RectF> bounds = layoutPages();
		float zoom = pdf.getZoom();
		boolean updated = zoom != renderedZoom || rendered.keySet().equals(bounds.keySet()) == false;
		if(updated) {
			rendered.clear();
			renderedZoom = zoom;
			for(int p : bounds.keySet()) rendered.put(p, pdf.render(p, zoom, null));
		}
		for(Map.Entry<Integer, RectF> e : bounds.entrySet()) {
			Bitmap b = rendered.get(e.getKey());
			if(b != null) canvas.drawBitmap(b, null, e.getValue(), bitmapPaint);
			drawMarks(canvas, e.getKey(), e.getValue(), zoom);
		}
		if(updated && bounds.isEmpty() == false && listener != null) listener.onViewUpdated(new PDFViewEvent());
	}

	/**
	 * 검색 결과와 (LibConfiguration.LINK_HIGHLIGHT 면) 링크를 반투명하게 칠한다.
	 */
	private void drawMarks(Canvas canvas, int page, RectF bound, float zoom) {
		List<QuadrangleSelection> found = pdf.getTextSearchService().getSearchedForPage(page);
		markPaint.setColor(0x60FFC000);
		if(found != null) {
			for(QuadrangleSelection s : found) {
				double[] q = s.getQuads();
				for(int i = 0; i + 8 <= q.length; i += 8) fill(canvas, page, bound, zoom, new double[] { q[i + 4], q[i + 5], q[i + 2], q[i + 3] });
			}
		}
		markPaint.setColor(0x400060FF);
		if(LibConfiguration.LINK_HIGHLIGHT) {
			for(Link l : pdf.getLinks(page)) fill(canvas, page, bound, zoom, l.getPgPts());
		}
	}

	private void fill(Canvas canvas, int page, RectF bound, float zoom, double[] pgPts) {
		RectF r = pdf.viewRect(page, zoom, pgPts);
		r.offset(bound.left, bound.top);
		canvas.drawRect(r, markPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
	}

	/**
	 * 링크를 눌렀으면 기본 동작(켜져 있으면) 또는 onLinkTapped, 아니면 onSingleTapUp
	 */
	private void tap(MotionEvent e) {
		Link link = findLink(e.getX(), e.getY());
		if(link == null) {
			if(listener != null) listener.onSingleTapUp(event(e, null));
		} else if(LibConfiguration.USE_DEFAULT_LINK_ACTION) {
			if(preLinkTappedListener == null || preLinkTappedListener.onPreLinkTapped(link) == false) defaultLinkAction(link);
		} else if(listener != null) {
			listener.onLinkTapped(event(e, link));
		}
	}

	private Link findLink(float x, float y) {
		for(Map.Entry<Integer, RectF> e : layoutPages().entrySet()) {
			RectF b = e.getValue();
			if(b.contains(x, y) == false) continue;
			double[] p = pdf.pgPts(e.getKey(), pdf.getZoom(), new RectF(x - b.left, y - b.top, x - b.left, y - b.top));
			for(Link l : pdf.getLinks(e.getKey())) {
				double[] r = l.getPgPts();
				if(p[0] >= Math.min(r[0], r[2]) && p[0] <= Math.max(r[0], r[2]) && p[1] >= Math.min(r[1], r[3]) && p[1] <= Math.max(r[1], r[3])) return l;
			}
		}
		return null;
	}

	private void defaultLinkAction(Link link) {
		if(link.isForPage()) {
			page(link.getDestPage());
		} else if(link.isForURI()) {
			try {
				getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link.getDestURI())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			} catch (ActivityNotFoundException e) {
				LogUtil.e(e);
			}
		}
	}
}
