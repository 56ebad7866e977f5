package com.mitabex.epub;

import android.content.Context;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.mitabex.epub.model.EpubAnnotation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

class EpubContentViewHelper extends FrameLayout {
	protected static final int BLANK_PAGE_SIZE = 200;
	
	protected static final float MIN_SCALE = 100.0f / 100;
	protected static final int CFI_POINT_ARROW_SIZE = 10;
	protected static final int CFI_POINT_ARROW_STROKE_WIDTH = 3;
	protected static final int KEYBOARD_MARGIN = 15;
	
	/**
	 * Field initializers run after super(context) and before the constructor body, so density is
	 * ready when the sizes below are computed.
	 */
	protected final float density = getResources().getDisplayMetrics().density;
	protected final int cfiPointArrowSize, cfiPointStrokeWidth;
	protected final int keyboardMargin;
	
	EpubContentViewHelper(Context context) {
		super(context);
		
		// Math.round rounds halves up: at density 1.5 the stroke is round(4.5) = 5 px and the
		// margin round(22.5) = 23 px.
		cfiPointArrowSize = Math.round(CFI_POINT_ARROW_SIZE * density); 
		cfiPointStrokeWidth = Math.round(CFI_POINT_ARROW_STROKE_WIDTH * density); 
		keyboardMargin = Math.round(KEYBOARD_MARGIN * density);
	}

	////////////////////////////////////////////////////////////////////
	// Convert Screen Coordinate to Scaled Coordinate(StoD)
	////////////////////////////////////////////////////////////////////
	protected int getX_StoD(int x) {
		// Divides by the current scale: with scaleX 2, x = 101 gives round(50.5) = 51, and
		// converting back gives 102, so round trips can drift by a pixel.
		return Math.round(x / getScaleX());
	}
	
	protected int getY_StoD(int y) {
		return Math.round(y / getScaleY());
	}
	
	////////////////////////////////////////////////////////////////////
	// Convert Scaled Coordinate to Screen Coordinate(DtoS)
	////////////////////////////////////////////////////////////////////
	protected int getX_DtoS(int x) {
		return Math.round(x * getScaleX());
	}
	
	protected int getY_DtoS(int y) {
		return Math.round(y * getScaleY());
	}

	////////////////////////////////////////////////////////////////////
	// get c coordinate(StoC)
	////////////////////////////////////////////////////////////////////
	protected int getX_StoC(int x) {
		return x + Math.round(getTranslationX());
	}
	
	protected int getY_StoC(int y) {
		return y + Math.round(getTranslationY());
	}
	
	////////////////////////////////////////////////////////////////////
	// get s coordinate from c coordinate(CtoS)
	////////////////////////////////////////////////////////////////////
	protected int getX_CtoS(int x) {
		return x - Math.round(getTranslationX());
	}
	
	protected int getY_CtoS(int y) {
		return y - Math.round(getTranslationY());
	}
	
	////////////////////////////////////////////////////////////////////
	// get d coordinate(ItoD)
	////////////////////////////////////////////////////////////////////
	protected int getX_ItoD(View view, int x) {
		// getLeft is the child's offset inside its parent, so adding it turns a child-local value
		// into one relative to this layout.
		return x + view.getLeft();
	}
	
	protected int getY_ItoD(View view, int y) {
		return y + view.getTop();
	}

	////////////////////////////////////////////////////////////////////
	// get i coordinate(DtoI)
	////////////////////////////////////////////////////////////////////
	protected int getX_DtoI(View view, int x) {
		return x - view.getLeft();
	}
	
	protected int getY_DtoI(View view, int y) {
		return y - view.getTop();
	}
	
	////////////////////////////////////////////////////////////////////
	// get i coordinate(PtoI)
	////////////////////////////////////////////////////////////////////
	protected int getX_PtoI(View view, float x) {
		// P values are fractions of the view's size: 0.25 on a view 1080 wide gives 270.
		return Math.round(view.getWidth() * x);
	}
	
	protected int getY_PtoI(View view, float y) {
		return Math.round(view.getHeight() * y);
	}
	
	////////////////////////////////////////////////////////////////////
	// get DtoP, PtoD coordinate
	////////////////////////////////////////////////////////////////////
	protected int getX_PtoD(EpubWebView webView, float x) {
		return getX_ItoD(webView, getX_PtoI(webView, x));
	}
	
	protected int getY_PtoD(EpubWebView webView, float y) {
		return getY_ItoD(webView, getY_PtoI(webView, y));
	}
	
	protected float getX_ItoP(View view, int x) {
		return (x / (float)view.getWidth());
	}
	
	protected float getY_ItoP(View view, int y) {
		return (y / (float)view.getHeight());
	}
	
	///////////////////////////////////////////////////////////////////
	// Convert D <-> C(in EpubContentView), I <-> D(in EpubWebView)
	///////////////////////////////////////////////////////////////////
	protected int getX_DtoC(int x) {
		// Scale is applied before translation because translation is not scaled: with scale 2 and
		// translationX 30, x = 100 becomes 230, and CtoD maps 230 back to (230 - 30) / 2 = 100.
		return getX_StoC(getX_DtoS(x));
	}
	
	protected int getY_DtoC(int y) {
		return getY_StoC(getY_DtoS(y));
	}
	
	protected int getX_CtoD(int x) {
		return getX_StoD(getX_CtoS(x));
	}
	
	protected int getY_CtoD(int y) {
		return getY_StoD(getY_CtoS(y));
	}
	
	protected float getX_DtoP(View view, int x) {
		return getX_ItoP(view, getX_DtoI(view, x));
	}
	
	protected float getY_DtoP(View view, int y) {
		return getY_ItoP(view, getY_DtoI(view, y));
	}
	
	/**
	 * Null is returned for a null object and, through the caught exception, for any missing or
	 * non-numeric left, top, right or bottom value.
	 */
	protected Rect getRect_PtoD(EpubWebView webView, JSONObject object) {
		if(object == null)
			return null;
		
		try {
			return new Rect(getX_PtoD(webView, (float)object.getDouble("left")), getY_PtoD(webView, (float)object.getDouble("top")), getX_PtoD(webView, (float)object.getDouble("right")), getY_PtoD(webView, (float)object.getDouble("bottom")));
		} catch (Exception e) {}
		
		return null;
	}
	
	/**
	 * The event's coordinates are rounded and taken as D values, then made relative to the view
	 * and divided by its size.
	 */
	protected PointF getPoint_DtoP(View view, MotionEvent event) {
		return new PointF(getX_DtoP(view, Math.round(event.getX())), getY_DtoP(view, Math.round(event.getY())));
	}
	
	protected Rect getRect_StoC(Rect rect) {
		Rect newRect = new Rect();
		newRect.left = getX_StoC(rect.left);
		newRect.top = getY_StoC(rect.top);
		newRect.right = getX_StoC(rect.right);
		newRect.bottom = getY_StoC(rect.bottom);
		return newRect;
	}
	
	protected Rect getRect_DtoS(Rect rect) {
		Rect newRect = new Rect();
		newRect.left = getX_DtoS(rect.left);
		newRect.top = getY_DtoS(rect.top);
		newRect.right = getX_DtoS(rect.right);
		newRect.bottom = getY_DtoS(rect.bottom);
		return newRect;
	}
	
	protected Rect getRect_DtoC(Rect rect) {
		Rect newRect = new Rect();
		newRect.left = getX_DtoC(rect.left);
		newRect.top = getY_DtoC(rect.top);
		newRect.right = getX_DtoC(rect.right);
		newRect.bottom = getY_DtoC(rect.bottom);
		return newRect;
	}

	/**
	 * Rect.union ignores empty arguments and adopts the first non-empty one, so this yields the
	 * bounding box; with no rects the union stays empty.
	 */
	protected Rect getRect_C(EpubAnnotationArea annotation) {
		Rect annotationRect = new Rect();
		for(Rect rect : annotation.rects)
			annotationRect.union(rect);
		return getRect_DtoC(annotationRect);
	}

	/**
	 * Rect.contains treats right and bottom as exclusive, and an empty rect contains nothing; a
	 * null event gives false.
	 */
	protected boolean contains_D(Rect rect, MotionEvent event) {
		if(event == null)
			return false;
		
		return rect.contains(Math.round(event.getX()), Math.round(event.getY()));
	}
	
	protected static class EpubAnnotationArea {
		public static final int TYPE_ANNOTATION = 0;
		public static final int TYPE_TEXT_SELECTION = 1;
		public static final int TYPE_CFI = 2;
		
		boolean visible;
		int type;
		/**
		 * Must be set before addRect, because strike and underline bands are cut to this thickness
		 * as each rect is added.
		 */
		float lineWidth;
		List<Rect> rects = new ArrayList<Rect>();
		Path path = new Path();
		EpubAnnotation annotation;
		EpubSettings.ViewDirection viewDirection;
		Point point;
		Rect noteRect;
		
		/**
		 * Strike adds a band through the middle, underline adds one along the bottom edge, or the
		 * left edge when VERTICAL, and anything else, including a null annotation, adds the whole
		 * rect.
		 */
		public void addRect(Rect rect) {
			rects.add(rect);
			if(annotation != null && annotation.getType() == EpubAnnotation.Type.STRIKE) {
				if(viewDirection == EpubSettings.ViewDirection.VERTICAL)
					path.addRect(rectToVerticalStrike(rect), Path.Direction.CW);
				else
					path.addRect(rectToStrike(rect), Path.Direction.CW);
			} else if(annotation != null && annotation.getType() == EpubAnnotation.Type.UNDERLINE) {
				if(viewDirection == EpubSettings.ViewDirection.VERTICAL)
					path.addRect(rectToVerticalLine(rect), Path.Direction.CW);
				else
					path.addRect(rectToBottomLine(rect), Path.Direction.CW);
			} else
				path.addRect(new RectF(rect), Path.Direction.CW);
		}
		
		private RectF rectToBottomLine(Rect rect) {
			RectF lineRect = new RectF(rect);
			// For top 100, bottom 140 and lineWidth 3 the band runs from 137 to 140.
			lineRect.top = lineRect.bottom - lineWidth;
			return lineRect;
		}
		
		private RectF rectToVerticalLine(Rect rect) {
			RectF lineRect = new RectF(rect);
			lineRect.right = lineRect.left + lineWidth;
			return lineRect;
		}
		
		private RectF rectToStrike(Rect rect) {
			RectF lineRect = new RectF(rect);
			// The centre is rounded before half the width is subtracted: top 100, bottom 141 and
			// lineWidth 3 give round(120.5) = 121 and a band from 119.5 to 122.5.
			lineRect.top = Math.round((lineRect.top + lineRect.bottom) / 2.0f) - (lineWidth / 2.0f);
			lineRect.bottom = lineRect.top + lineWidth;
			return lineRect;
		}
		
		private RectF rectToVerticalStrike(Rect rect) {
			RectF lineRect = new RectF(rect);
			lineRect.left = Math.round((lineRect.left + lineRect.right) / 2.0f) - (lineWidth / 2.0f);
			lineRect.right = lineRect.left + lineWidth;
			return lineRect;
		}
	}
	
	protected static class TempLoadArguments {
		EpubContentView.Content content;
		EpubManagerImpl.Params params;
		boolean loadImmediately;
	}
	
	protected static class HitTestResult {
		EpubWebView child;
		Rect rect_D = new Rect();
		String nodeName;
		boolean hasLink, hasClickable, hasScroll, isTextInput, windowHasClickable, windowHasScroll;
		String mediaOverlay;
		Map<String, String> attributes = new HashMap<String, String>();
	}

	protected static class Variables {
		Map<String, JSONObject> mediaOverlayMap;
		int page;
		EpubSettings.ViewDirection viewDirection;
		boolean finished;
		Rect rect = new Rect();
		List<Rect> videoRects = new ArrayList<Rect>();
		float initialScale = 0;
		
		/**
		 * Resets page, direction and finished and empties videoRects; mediaOverlayMap, rect and
		 * initialScale keep their values.
		 */
		void initialize() {
			page = 0;
			viewDirection = EpubSettings.ViewDirection.LTR;
			finished = false;
			// Clearing under the list's own lock means any code iterating videoRects must lock the
			// same object to avoid a concurrent modification.
			synchronized (videoRects) {
				videoRects.clear();	
			}
		}
	}
}
