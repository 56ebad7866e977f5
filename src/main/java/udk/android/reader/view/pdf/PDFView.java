/*
 * Shows an open PDF and turns touches into navigation, link, annotation and creation actions. Each
 * onDraw calls layoutPages, which derives the zoom from the fitting mode and places the visible
 * pages using the shared offset in renderedPDF. Page bitmaps are rendered again only when the zoom
 * or the set of visible pages changes, and any annotation change clears them. Touches go first to
 * an active creation tool, then to an InteractionDragListener, and only then to the gesture
 * detector. Scrolling writes the same renderedPDF offset that AnimationService moves, and onDraw
 * keeps drawing frames while an animation is active.
 */
package udk.android.reader.view.pdf;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import udk.android.reader.ReaderAppContext;
import udk.android.reader.env.LibConfiguration;
import udk.android.reader.pdf.CaretPosition;
import udk.android.reader.pdf.Link;
import udk.android.reader.pdf.PDF;
import udk.android.reader.pdf.PDFException;
import udk.android.reader.pdf.TextSearchService;
import udk.android.reader.pdf.annotation.Annotation;
import udk.android.reader.pdf.annotation.AnnotationEvent;
import udk.android.reader.pdf.annotation.AnnotationListener;
import udk.android.reader.pdf.annotation.AnnotationService;
import udk.android.reader.pdf.annotation.ClosedFigureAnnotation;
import udk.android.reader.pdf.annotation.InkAnnotation;
import udk.android.reader.pdf.annotation.LinkAnnotation;
import udk.android.reader.pdf.quiz.QuizService;
import udk.android.reader.pdf.selection.QuadrangleSelection;
import udk.android.reader.view.ScrollbarView;
import udk.android.reader.view.pdf.menu.ToolbarService;
import udk.android.reader.view.pdf.scrap.ScrapService;
import udk.android.util.LogUtil;
import udk.android.widget.Alerter;

/**
 * PDF 를 보여주는 뷰: PDF 가 그린 현재 페이지(두 쪽 보기면 펼침)를 맞춤 설정대로 가운데에 그린다.
 * 화면보다 큰 페이지는 끌어서 옮기고 (튕기면 AnimationService 가 관성으로 옮긴다), 누르면 링크나 탭 이벤트를 알린다.
 * 검색 결과는 페이지 위에 표시한다. 도구막대는 ToolbarService, 오려내기는 ScrapService, 스크롤바는 ScrollbarView 가 맡고,
 * 주석 만들기 도구가 켜져 있으면 손가락 동작으로 그 주석을 만든다. 연 문서의 PDF.Viewer 이다.
 */
public class PDFView extends FrameLayout implements PDF.Viewer {

	/**
	 * There is one mode, and getViewMode always returns it.
	 */
	public enum ViewMode { PDF }

	/**
	 * 주석 만들기 도구 (startAnnotationCreation)
	 */
	public static final String TOOL_NOTE = "Note", TOOL_HIGHLIGHT = "Highlight", TOOL_UNDERLINE = "Underline", TOOL_STRIKEOUT = "StrikeOut",
			TOOL_RECTANGLE = "Rectangle", TOOL_OVAL = "Oval", TOOL_LINE = "Line", TOOL_ARROW = "Arrow", TOOL_TEXTBOX = "TextBox",
			TOOL_TYPEWRITER = "TypeWriter", TOOL_FREEHAND = "Freehand";

	/**
	 * 기본 링크 동작(LibConfiguration.USE_DEFAULT_LINK_ACTION) 앞에 불린다. true 면 기본 동작을 하지 않는다.
	 */
	public interface OnPreLinkTappedListener {
		boolean onPreLinkTapped(Link link);
	}

	/**
	 * One PDF object per view, reused for every open and close.
	 */
	private final PDF pdf = new PDF();
	private PDFViewListener listener;
	private OnPreLinkTappedListener preLinkTappedListener;
	private final GestureDetector gestureDetector;
	private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint markPaint = new Paint();
	/**
	 * Keyed by page number, and each bitmap is rendered at renderedZoom. It is cleared on open and
	 * close, when annotations change, and when the zoom or the visible pages change.
	 */
	private final Map<Integer, Bitmap> rendered = new HashMap<Integer, Bitmap>(); // 보이는 페이지의 그림
	/**
	 * Starts at 0, so the first draw with a laid-out page always renders.
	 */
	private float renderedZoom;
	private final RenderedSurface surface = new RenderedSurface();
	/**
	 * renderedPDF holds the content offset and size that layoutPages, onScroll and
	 * AnimationService all read and write, measured against the view size kept in surface.
	 */
	private final RenderedPDF renderedPDF = new RenderedPDF(this, surface);
	private final AnimationService animationService = new AnimationService(surface, renderedPDF);
	private final InteractionService interactionService = new InteractionService();
	private final ToolbarService toolbarService = new ToolbarService(this);
	private final ScrapService scrapService = new ScrapService(this, pdf);
	private final ScrollbarView scrollbar;
	/**
	 * Created on the first call to getQuizService.
	 */
	private QuizService quizService;
	/**
	 * Null when no tool is active; when it is set, touches go to createTouch instead of the
	 * gestures.
	 */
	private String creatingTool;
	/**
	 * The shape or freehand annotation being drawn; markup and note tools never set it.
	 */
	private Annotation creating;
	/**
	 * Caret found at ACTION_DOWN for a markup tool; it is paired with the caret at ACTION_UP.
	 */
	private CaretPosition creatingCaret;

	public PDFView(Context context) {
		this(context, null);
	}

	public PDFView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// ViewGroups skip onDraw by default, and onDraw here paints the pages.
		setWillNotDraw(false);
		ReaderAppContext.getInstance().start(context, new Handler(Looper.getMainLooper()));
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
				// The second tap's down, move and up all arrive here; only its ACTION_UP is
				// reported.
				if(e.getAction() == MotionEvent.ACTION_UP && listener != null) listener.onDoubleTapUp(event(e, null));
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				if(listener != null) listener.onLongPress(event(e, null));
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Stops any fling so it does not fight the finger. distanceX is the old position
				// minus the new one, so subtracting it moves the content with the finger: moving
				// 10 px right gives distanceX -10 and x grows by 10.
				animationService.cancelAllAnimation();
				renderedPDF.setX(renderedPDF.getX() - distanceX);
				renderedPDF.setY(renderedPDF.getY() - distanceY);
				invalidate();
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Velocity is in pixels per second; invalidate starts the onDraw loop, which keeps
				// calling animateFrame while the animation is active.
				animationService.startMove(velocityX, velocityY);
				invalidate();
				return true;
			}
		});
		scrollbar = new ScrollbarView(context, this);
		// 4 dp wide and full height, placed at the end edge.
		LayoutParams params = new LayoutParams((int) LibConfiguration.dip2pixel(4), LayoutParams.MATCH_PARENT, Gravity.END);
		scrollbar.setVisibility(GONE); // 페이지가 화면보다 길 때 onFrameRendered 가 보인다
		addView(scrollbar, params);
		// Changes to annotation content clear the cached bitmaps, because annotation appearance is
		// rendered into the page bitmap. A selection change only redraws, because the selected
		// outline is painted on top. Tapped and lookup events need no redraw.
		pdf.getAnnotationService().addListener(new AnnotationListener() {
			public void onAnnotationAdded(AnnotationEvent event) { annotationsChanged(); }
			public void onAnnotationRemoved(AnnotationEvent event) { annotationsChanged(); }
			public void onAnnotationUpdated(AnnotationEvent event) { annotationsChanged(); }
			public void onAnnotationAppearenceChanged(AnnotationEvent event) { annotationsChanged(); }
			public void onAnnotationFlattened(AnnotationEvent event) { annotationsChanged(); }
			public void onAnnotationImported(AnnotationEvent event) { annotationsChanged(); }
			public void onAnnotationLookuped(AnnotationEvent event) {}
			public void onAnnotationTapped(AnnotationEvent event, MotionEvent motionEvent) {}
			public void onAnnotationsAllInvalidated() { annotationsChanged(); }
			public void onPredrawnAnnotationBitmapInvalidated(AnnotationEvent event) { annotationsChanged(); }
			public boolean onSelectedAnnotationChanging(AnnotationEvent event) { return false; }
			public void onSelectedAnnotationChanged(AnnotationEvent event) { requestRendering(); }
		});
	}

	/**
	 * 주석이 바뀌었으면 페이지를 다시 그린다 (주석 모양은 페이지와 함께 그려진다)
	 */
	private void annotationsChanged() {
		rendered.clear();
		// requestRendering uses postInvalidate, so these callbacks may arrive on a thread other
		// than the UI thread.
		requestRendering();
	}

	/**
	 * Builds a listener event from the touch and the tapped link, which may be null.
	 */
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
		// When open fails, opened is not run: no page is set, no viewer is attached and the
		// listener is not told.
		try {
			pdf.open(path);
			opened(page);
		} catch (PDFException e) {
			LogUtil.e(e);
		}
	}

	/**
	 * 스트림(예: 복호화하는 DRM 스트림)에서 열고 page 로 간다.
	 */
	public void openPDF(InputStream in, int page) {
		try {
			pdf.open(in);
			opened(page);
		} catch (PDFException e) {
			LogUtil.e(e);
		}
	}

	/**
	 * Resets the cached bitmaps and the content offset so the first frame starts at the new page's
	 * top-left corner. invalidate only schedules drawing, so onOpenCompleted runs before the first
	 * frame is painted.
	 */
	private void opened(int page) {
		rendered.clear();
		renderedPDF.setX(0);
		renderedPDF.setY(0);
		pdf.updatePage(page);
		pdf.setViewer(this);
		ReaderAppContext.getInstance().documentOpen(pdf);
		invalidate();
		if(listener != null) listener.onOpenCompleted(new PDFViewEvent());
	}

	public void closePDF() {
		// Runs while the document is still open, so a freehand annotation in progress is cancelled
		// through its service before close.
		endAnnotationCreation(false);
		scrollbar.setVisibility(GONE);
		ReaderAppContext.getInstance().documentClose(pdf);
		// The viewer is detached before close, so the PDF does not call back into this view during
		// or after closing.
		pdf.setViewer(null);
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
		// An invalid page or the current page does nothing and sends no event.
		if(pdf.isValidPage(page) == false || page == pdf.getPage()) return;
		// A new page starts at its top-left corner, and onDraw renders it again because the set of
		// visible pages changes.
		pdf.updatePage(page);
		renderedPDF.setX(0);
		renderedPDF.setY(0);
		invalidate();
		if(listener != null) listener.onPageChanged(new PDFViewEvent());
	}

	public void nextPage() {
		int[] pages = visiblePages();
		// Takes the larger of the two visible pages whatever their left-to-right order: with 4 and
		// 5 shown it asks for page 6, and page() ignores it when page 6 does not exist.
		page(Math.max(pages[0], pages[pages.length - 1]) + 1);
	}

	public void prevPage() {
		int[] pages = visiblePages();
		// Takes the smaller visible page minus one: with 4 and 5 shown it asks for 3.
		page(Math.min(pages[0], pages[pages.length - 1]) - 1);
	}

	public boolean isDoublePageViewing() { return LibConfiguration.DOUBLE_PAGE_VIEWING; }

	public void setDoublePageViewing(boolean on) {
		// Written to LibConfiguration, so the setting is shared by every view in the process.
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
		// Without refresh the new direction shows only on the next redraw.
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
		// Runs the full layout, so it can change the zoom and fire onZoomChanged. Returns null
		// when no page is laid out, that is when no document is open or the view has no size yet.
		return layoutPages().get(pdf.getPage());
	}

	/**
	 * 보이는 페이지들, 왼쪽부터
	 */
	private int[] visiblePages() {
		// A partner page of 0 means the current page is shown alone, as with double view off.
		int page = pdf.getPage();
		int other = isDoublePageViewing() ? pdf.getOtherPageInDoublePageView(page) : 0;
		if(other == 0) return new int[] { page };
		return pdf.isLeftInDoublePageView(page) ? new int[] { page, other } : new int[] { other, page };
	}

	/**
	 * 보이는 페이지마다 화면 사각형. 맞춤 설정으로 zoom 을 정하고, 바뀌면 onZoomChanged 를 알린다.
	 */
	private Map<Integer, RectF> layoutPages() {
		// Visible pages sit side by side, so their widths add up and the tallest one sets the
		// height. Example for fitting mode 3, two 600x800 pages and a 1080x1920 view: zoom =
		// min(1080/1200, 1920/800) = min(0.9, 2.4) = 0.9. Modes other than 1 and 2 all take that
		// minimum.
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
		// Exact float comparison; the listener hears only about an actual change.
		if(zoom != pdf.getZoom()) {
			pdf.setZoom(zoom);
			if(listener != null) listener.onZoomChanged(new PDFViewEvent());
		}
		// 화면보다 크면 옮긴 자리 (끝을 넘지 않게), 작으면 가운데
		surface.width = getWidth();
		// Set before setSize and adjustMoveForBounds, so the clamp uses the current view size.
		surface.height = getHeight();
		renderedPDF.setSize(w * zoom, h * zoom);
		renderedPDF.adjustMoveForBounds(true, true);
		float x = renderedPDF.getX(), top = renderedPDF.getY();
		for(int p : pages) {
			float pw = pdf.getPageWidth(p) * zoom, ph = pdf.getPageHeight(p) * zoom;
			// Centers a shorter page vertically in the spread: at zoom 1 with heights 800 and 600,
			// the shorter page starts 100 px below top.
			float y = top + (h * zoom - ph) / 2;
			bounds.put(p, new RectF(x, y, x + pw, y + ph));
			// Each next page starts at the right edge of the one before, with no gap.
			x += pw;
		}
		return bounds;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(LibConfiguration.DEFAULT_BACKGROUND_COLOR_R, LibConfiguration.DEFAULT_BACKGROUND_COLOR_G, LibConfiguration.DEFAULT_BACKGROUND_COLOR_B));
		Map<Integer, RectF> bounds = layoutPages();
		float zoom = pdf.getZoom();
		// keySet equality ignores order. Turning to another page at the same zoom changes the
		// keys, so the new page is rendered.
		boolean updated = zoom != renderedZoom || rendered.keySet().equals(bounds.keySet()) == false;
		if(updated) {
			rendered.clear();
			renderedZoom = zoom;
			for(int p : bounds.keySet()) {
				// Run for each page just before it is rendered; findAnnotation later reads
				// annotations for these pages through getAnnotationsFromCached.
				pdf.getAnnotationService().lookupAnnotationsWithCheck(p, false);
				rendered.put(p, pdf.render(p, zoom, null));
			}
		}
		for(Map.Entry<Integer, RectF> e : bounds.entrySet()) {
			Bitmap b = rendered.get(e.getKey());
			// A null bitmap is skipped, but search and link marks are still painted on that page's
			// rectangle.
			if(b != null) canvas.drawBitmap(b, null, e.getValue(), bitmapPaint);
			drawMarks(canvas, e.getKey(), e.getValue(), zoom);
		}
		// 만드는 중인 주석은 아직 페이지 그림에 없으므로 그 자리를, 고른 주석은 그 둘레를 테두리로 보인다
		outline(canvas, bounds, creating, creating == null ? 0 : creating.getArgb(), zoom);
		outline(canvas, bounds, pdf.getAnnotationService().getSelected(), LibConfiguration.COLOR_32_FOR_SELECTED_BOUNDS, zoom);
		// Reported only on frames that rendered bitmaps again.
		if(updated && bounds.isEmpty() == false && listener != null) listener.onViewUpdated(new PDFViewEvent());
		if(bounds.isEmpty() == false) scrollbar.onFrameRendered();
		if(animationService.isActivated()) {
			// Each frame advances the animation one step and asks for the next frame, so the loop
			// ends only when the animation deactivates.
			animationService.animateFrame();
			postInvalidateOnAnimation();
		}
	}

	private void outline(Canvas canvas, Map<Integer, RectF> bounds, Annotation annot, int color, float zoom) {
		if(annot == null || bounds.containsKey(annot.getPage()) == false) return;
		// annot.area is relative to the page, so it is shifted by that page's screen top-left.
		RectF r = annot.area(zoom);
		r.offset(bounds.get(annot.getPage()).left, bounds.get(annot.getPage()).top);
		markPaint.setColor(color);
		markPaint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(r, markPaint);
		// markPaint is shared with drawMarks, which expects FILL, so the style is put back after
		// the stroke.
		markPaint.setStyle(Paint.Style.FILL);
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
				// Each quad gives a rectangle from its left-bottom corner (x3, y3) and right-top
				// corner (x2, y2); a trailing group of fewer than 8 values is skipped.
				for(int i = 0; i + 8 <= q.length; i += 8) fill(canvas, page, bound, zoom, new double[] { q[i + 4], q[i + 5], q[i + 2], q[i + 3] });
			}
		}
		markPaint.setColor(0x400060FF);
		if(LibConfiguration.LINK_HIGHLIGHT) {
			for(Link l : pdf.getLinks(page)) fill(canvas, page, bound, zoom, l.getPgPts());
		}
	}

	/**
	 * Converts page coordinates to page-relative screen coordinates and shifts them onto the
	 * page's screen rectangle.
	 */
	private void fill(Canvas canvas, int page, RectF bound, float zoom, double[] pgPts) {
		RectF r = pdf.viewRect(page, zoom, pgPts);
		r.offset(bound.left, bound.top);
		canvas.drawRect(r, markPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A creation tool takes over only when a page is laid out; otherwise touches fall through
		// to the drag listener or to the gestures.
		if(creatingTool != null && getPageBounds() != null) return createTouch(event);
		InteractionDragListener drag = interactionService.getDragListener();
		if(drag != null) {
			// Actions other than down, move and up, including cancel, are consumed without telling
			// the drag listener.
			switch(event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN: return drag.onDragStart(event);
			case MotionEvent.ACTION_MOVE: return drag.onDragMove(event);
			case MotionEvent.ACTION_UP: return drag.onDragEnd(event);
			default: return true;
			}
		}
		// The gesture detector consumes everything from onDown on, so super mostly sees nothing.
		return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
	}

	/**
	 * 주석 만들기 도구가 켜져 있을 때의 손가락 동작: 글자 표시는 누른 곳에서 뗀 곳까지의 글자, 메모는 뗀 곳,
	 * 도형은 끈 사각형, 손글씨는 끈 자취 (확인할 때 문서에 넣는다)
	 */
	private boolean createTouch(MotionEvent e) {
		RectF b = getPageBounds();
		int page = pdf.getPage();
		// Coordinates are made relative to the current page's top-left corner. In double view a
		// touch on the other page is still applied to the current page, with coordinates outside
		// its bounds.
		float zoom = pdf.getZoom(), x = e.getX() - b.left, y = e.getY() - b.top;
		AnnotationService as = pdf.getAnnotationService();
		boolean markup = TOOL_HIGHLIGHT.equals(creatingTool) || TOOL_UNDERLINE.equals(creatingTool) || TOOL_STRIKEOUT.equals(creatingTool);
		switch(e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if(markup) {
				// The caret can be null where there is no text; no markup is then made at
				// ACTION_UP.
				creatingCaret = pdf.findCaretPos(page, zoom, new PointF(x, y));
			} else if(TOOL_FREEHAND.equals(creatingTool)) {
				// One ink annotation collects every stroke until endAnnotationCreation or
				// addAnnotationFreehandEndConfirm; each down starts a new stroke in it.
				if(creating == null) creating = as.addFreehandStart(page);
				((InkAnnotation) creating).newLineStart(x, y, zoom);
			} else if(TOOL_NOTE.equals(creatingTool) == false) {
				// Any other tool name falls back to a text box. The service may return null, and
				// then no figure is started.
				creating = TOOL_RECTANGLE.equals(creatingTool) ? as.addRectangleStart(page) : TOOL_OVAL.equals(creatingTool) ? as.addOvalStart(page)
						: TOOL_LINE.equals(creatingTool) ? as.addLineStart(page) : TOOL_ARROW.equals(creatingTool) ? as.addArrowStart(page)
						: TOOL_TYPEWRITER.equals(creatingTool) ? as.addTypeWriterStart(page) : as.addTextBoxStart(page);
				if(creating != null) ((ClosedFigureAnnotation) creating).newDrawStart(x, y, zoom);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Markup and note tools do nothing while the finger moves.
			if(creating instanceof InkAnnotation) ((InkAnnotation) creating).newLineAppend(x, y, zoom);
			else if(creating instanceof ClosedFigureAnnotation) ((ClosedFigureAnnotation) creating).newDrawUpdate(x, y, zoom);
			break;
		case MotionEvent.ACTION_UP:
			if(markup) {
				CaretPosition end = pdf.findCaretPos(page, zoom, new PointF(x, y));
				// Both carets must be found, and the start caret is the one stored at ACTION_DOWN.
				if(creatingCaret != null && end != null) {
					if(TOOL_HIGHLIGHT.equals(creatingTool)) as.addHihglight(page, creatingCaret, end);
					else if(TOOL_UNDERLINE.equals(creatingTool)) as.addUnderline(page, creatingCaret, end);
					else as.addStrikeOut(page, creatingCaret, end);
				}
			} else if(TOOL_NOTE.equals(creatingTool)) {
				// The note is placed where the finger lifts, with the coordinates truncated to
				// whole pixels.
				as.addNote(null, null, page, zoom, (int) x, (int) y);
			} else if(creating instanceof InkAnnotation) {
				((InkAnnotation) creating).newLineEnd();
			} else if(creating instanceof ClosedFigureAnnotation) {
				((ClosedFigureAnnotation) creating).newDrawEnd(x, y, zoom);
				// Each shape is confirmed as soon as it is drawn, and creating is cleared; the
				// tool stays on, so the next down starts a new shape.
				as.addClosedFigureEndConfirm((ClosedFigureAnnotation) creating);
				creating = null;
			}
			break;
		}
		// Redraws after every event so the outline of the annotation in progress follows the
		// finger.
		invalidate();
		return true;
	}

	/**
	 * 그 도구(TOOL_*)로 주석 만들기를 시작한다. 열린 문서가 없으면 하지 않는다.
	 */
	public void startAnnotationCreation(String tool) {
		if(isOpened() == false) return;
		// Ends any earlier tool first and discards unconfirmed freehand strokes.
		endAnnotationCreation(false);
		creatingTool = tool;
	}

	/**
	 * 만들기를 끝낸다: 만드는 중인 손글씨는 confirm 이면 문서에 넣고 아니면 버린다
	 */
	public void endAnnotationCreation(boolean confirm) {
		if(creating instanceof InkAnnotation) {
			// Confirmed only when canUndo() is true; otherwise it is cancelled even if confirm was
			// asked.
			if(confirm && ((InkAnnotation) creating).canUndo()) pdf.getAnnotationService().addFreehandEndConfirm((InkAnnotation) creating);
			else pdf.getAnnotationService().addFreehandEndCancel((InkAnnotation) creating);
		}
		creating = null;
		creatingTool = null;
		// Redraws so the in-progress outline disappears.
		requestRendering();
	}

	/**
	 * 켜진 주석 만들기 도구 (없으면 null)
	 */
	public String getAnnotationCreation() { return creatingTool; }

	public boolean isNowCreatingAnnotationFreehand() { return TOOL_FREEHAND.equals(creatingTool); }

	public void addAnnotationFreehandEndConfirm(InkAnnotation annot, Runnable onDone) {
		// Confirms the given annotation with no canUndo check and no redraw; onDone runs
		// synchronously on the calling thread.
		pdf.getAnnotationService().addFreehandEndConfirm(annot);
		creating = null;
		creatingTool = null;
		if(onDone != null) onDone.run();
	}

	public void addAnnotationFreehandEndCancel() { endAnnotationCreation(false); }

	public PDF getPDF() { return pdf; }

	/**
	 * 지금 페이지 위의 그 사각형 (페이지 왼쪽 위 기준 화면 좌표) 이 화면 안에 들어오게 곧바로 옮긴다 (페이지가 화면을 벗어나지 않는 만큼)
	 */
	public void directFocusRectInPage(RectF rect) {
		RectF b = getPageBounds();
		if(b == null) return;
		// Mutates the caller's rect, shifting it from page-relative into content coordinates by
		// the page's offset inside the content. Example: page left 100 and content x -50 put the
		// page 150 px into the content, so a rect left of 20 becomes 170.
		rect.offset(b.left - renderedPDF.getX(), b.top - renderedPDF.getY());
		animationService.startMoveFocusImadiately(rect, surface.getBounds());
	}

	public void jsMessageCallbackExternal(String message) { Alerter.shortNotice(getContext(), message); }

	public void jsMessageCallbackInternal(String message) { Alerter.shortNotice(getContext(), message); }

	/**
	 * 퀴즈 (교육용 PDF 의 양식 필드로 된 것)
	 */
	public QuizService getQuizService() {
		if(quizService == null) quizService = new QuizService(pdf);
		// Later calls return the same instance.
		return quizService;
	}

	public AnnotationService getAnnotationService() { return pdf.getAnnotationService(); }

	public ToolbarService getToolbarService() { return toolbarService; }

	public ScrapService getScrapService() { return scrapService; }

	public InteractionService getInteractionService() { return interactionService; }

	public ViewMode getViewMode() { return ViewMode.PDF; }

	public int getInnerPaddingTop() { return getPaddingTop(); }

	/**
	 * Annotations must be enabled globally and a document must be open.
	 */
	public boolean okToAddNotes() { return LibConfiguration.USE_ANNOTATION && isOpened(); }

	public boolean hasBottomToolbar() { return false; }

	/**
	 * 도구막대의 주석 목록 명령이 할 일: 이 앱은 주석 목록을 두지 않으므로 그 명령이 없다
	 */
	public Runnable getOnAnnotationList() { return null; }

	public void requestRendering() { postInvalidate(); }

	/**
	 * 화면 위치 → 지금 페이지의 페이지 좌표 (PDF 사용자 좌표)
	 */
	public PointF convertViewPositionToPagePosition(PointF viewPt) {
		RectF b = getPageBounds();
		// Expects a laid-out page, since getPageBounds gives null without one. Converts a
		// zero-size rectangle at the point and keeps its first corner.
		double[] p = pdf.pgPts(pdf.getPage(), pdf.getZoom(), new RectF(viewPt.x - b.left, viewPt.y - b.top, viewPt.x - b.left, viewPt.y - b.top));
		return new PointF((float) p[0], (float) p[1]);
	}

	/**
	 * 지금 페이지의 area (페이지 왼쪽 위 기준 화면 사각형) 부분을 canvas 의 (0,0) 에 그린다. path 가 있으면 그 안만.
	 */
	public void snapshot(Canvas canvas, RectF area, Path path) {
		// Renders only that area at the current zoom, with its edges truncated to whole pixels; a
		// null render draws nothing.
		Bitmap part = pdf.render(pdf.getPage(), pdf.getZoom(), new Rect((int) area.left, (int) area.top, (int) area.right, (int) area.bottom));
		if(part == null) return;
		canvas.save();
		if(path != null) {
			Path p = new Path(path);
			// The path is given in page-relative coordinates like area, so it is shifted to line
			// up with the bitmap drawn at the canvas origin.
			p.offset(-area.left, -area.top);
			canvas.clipPath(p);
		}
		canvas.drawBitmap(part, 0, 0, bitmapPaint);
		// save and restore keep the clip from staying on the caller's canvas.
		canvas.restore();
	}

	/**
	 * 주석을 눌렀으면 그것을 고르고 알린다. 아니면 고른 것을 풀고, 링크를 눌렀으면 기본 동작(켜져 있으면) 또는 onLinkTapped,
	 * 아니면 onSingleTapUp
	 */
	private void tap(MotionEvent e) {
		AnnotationService as = pdf.getAnnotationService();
		// Annotations are checked before links, and link annotations are left out, so a tap on one
		// falls through to the link search.
		Annotation annot = findAnnotation(e.getX(), e.getY());
		if(annot != null) {
			as.select(annot);
			AnnotationEvent ev = new AnnotationEvent();
			ev.current = annot;
			as.fireAnnotationTapped(ev, e);
			return;
		}
		// Any tap that misses an annotation clears the selection, even a tap on a link.
		as.deselect();
		Link link = findLink(e.getX(), e.getY());
		if(link == null) {
			if(listener != null) listener.onSingleTapUp(event(e, null));
		} else if(LibConfiguration.USE_DEFAULT_LINK_ACTION) {
			// When the pre-listener returns true the default action is skipped; in default-action
			// mode onLinkTapped is never called.
			if(preLinkTappedListener == null || preLinkTappedListener.onPreLinkTapped(link) == false) defaultLinkAction(link);
		} else if(listener != null) {
			listener.onLinkTapped(event(e, link));
		}
	}

	/**
	 * 그 화면 위치의 (위에 그려진 것부터) 보이는 주석, 링크는 빼고 (없으면 null)
	 */
	private Annotation findAnnotation(float x, float y) {
		// Pages are checked left to right. On each page the list is walked from last to first so
		// the annotation drawn on top wins; pages with no cached list are skipped.
		for(Map.Entry<Integer, RectF> e : layoutPages().entrySet()) {
			List<Annotation> annots = pdf.getAnnotationService().getAnnotationsFromCached(e.getKey());
			if(annots == null) continue;
			for(int i = annots.size() - 1; i >= 0; i--) {
				Annotation a = annots.get(i);
				RectF r = a.area(pdf.getZoom());
				r.offset(e.getValue().left, e.getValue().top);
				// Only the annotation's own rectangle is tested, not whether the point lies on
				// that page.
				if(a instanceof LinkAnnotation == false && a.isVisible() && r.contains(x, y)) return a;
			}
		}
		return null;
	}

	private Link findLink(float x, float y) {
		for(Map.Entry<Integer, RectF> e : layoutPages().entrySet()) {
			RectF b = e.getValue();
			// Only the page under the point is searched.
			if(b.contains(x, y) == false) continue;
			double[] p = pdf.pgPts(e.getKey(), pdf.getZoom(), new RectF(x - b.left, y - b.top, x - b.left, y - b.top));
			for(Link l : pdf.getLinks(e.getKey())) {
				double[] r = l.getPgPts();
				// min and max make the test work whichever way round the link's corners are
				// stored; the first matching link in list order wins.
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
				// NEW_TASK is needed when the view's context is not an Activity; if no app handles
				// the URI, the error is only logged. Links to neither a page nor a URI do nothing.
				getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link.getDestURI())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			} catch (ActivityNotFoundException e) {
				LogUtil.e(e);
			}
		}
	}
}
