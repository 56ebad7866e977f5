/*
 * Shows one spread of an EPUB in up to two EpubWebView children (left and right frames) and draws
 * the frame, divider, stored annotations, the text selection with its handles and a cfi marker
 * over them. load() works out the child and frame rectangles and then, for each frame, either
 * loads a URL into the web view or asks it to restyle, retheme or move to a page. The web views
 * answer later through their Bridge callbacks, which update page numbers and call onFinished; once
 * both frames finish, the manager is told after a delay. Touch gestures zoom and pan this whole
 * view by setting its own scale and translation, with origin tracking the result, while taps, long
 * presses and handle drags are hit-tested and forwarded to the manager or the web views. The
 * per-frame Variables, a checksum bumped on every reset so that delayed work can spot a reload,
 * and the destroyed flag that most entry points check are shared across all of these paths.
 */
package com.mitabex.epub;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import com.mitabex.epub.model.EpubAnnotation;
import com.mitabex.epub.model.PackageDocument.Spine.Itemref;
import com.mitabex.epub.model.attr.PageProgressionDirection;
import com.mitabex.epub.model.attr.RenditionLayout;
import com.mitabex.util.LogUtil;
import com.mitabex.util.NamoUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Coordinates carry suffixes such as _D, _C, _S and _P, and the helper methods named getX_DtoC,
 * getRect_DtoS and so on convert between them. Rects in this class are stored in whichever form
 * each field's suffix states, and the suffix is the only guide to which conversion a value needs.
 */
class EpubContentView extends EpubContentViewHelper {
	/* 전역 */
	public static final String FRAGMENT_MEDIA_OVERLAYS = "media_overlays";
	/**
	 * Used as the key when a fragment lookup is sent to a web view in normalize(EpubWebView), and
	 * read back under the same key from the "pages" object in onFragmentPagesCalculated, so both
	 * sides must use the same value.
	 */
	public static final String FRAGMENT_SEARCH_IDENTIFIER = "nav_search";
	private static final String TAG = "EpubContentView";
	/* 전역 end */

	/* 컴포넌트 */
	private GestureListener gestureListener;
	private GestureDetector gestureDetector;
	private ScaleListener scaleListener;
	private ScaleGestureDetector scaleGestureDetector;
	/**
	 * Set to null by destroy(). Most methods therefore test destroyed before they touch it.
	 */
	private EpubManagerImpl manager;
	private EpubWebView leftWebView;
	private EpubWebView rightWebView;
	/* 컴포넌트 end */
	/* 설정 */
	private EpubSettings settings;
	/* 설정 end */

	/* 스레드/비동기 */
	private EpubManagerImpl.Params params = new EpubManagerImpl.Params();
	/**
	 * The itemref pair now shown. load() compares it by identity to decide whether the whole view
	 * must be reset.
	 */
	private Content content;
	/**
	 * FULL for synthetic spreads and unspread content, LEFT when only the left itemref is present,
	 * RIGHT otherwise. calculateWebViewRect may switch it to LEFT or RIGHT for a reflowable pair.
	 */
	private EpubSettings.FrameType frameType = EpubSettings.FrameType.FULL;
	/**
	 * Keyed by annotation key and kept in insertion order. Reads while drawing and writes from the
	 * bridge and refresh code all synchronize on the map itself.
	 */
	private Map<String, EpubAnnotationArea> annotationAreaMap = new LinkedHashMap<String, EpubAnnotationArea>();
	/**
	 * Per-frame state for the left and right web views, such as rect, page, finished flag, view
	 * direction, video rects and media overlay map. Code picks one by comparing a web view with
	 * leftWebView.
	 */
	private Variables leftVars = new Variables();
	private Variables rightVars = new Variables();
	/**
	 * Window visible frame seen at the first global layout. isKeyboardShowing() treats any
	 * difference between this and currentGlobalRect as an open keyboard.
	 */
	private Rect initialGlobalRect = new Rect();
	private Rect currentGlobalRect = new Rect();
	/**
	 * Outer frame in unscaled view coordinates. frameRect_S is refreshed through getRect_DtoS
	 * after every committed scale change and is what panning clamps against.
	 */
	private Rect frameRect = new Rect();
	private Rect frameRect_S = new Rect();
	private Rect dividerRect = new Rect();
	private Rect framePadding = new Rect();
	/**
	 * Bounds of the text input tapped last, set in onSingleTapConfirmed. The global layout
	 * listener uses them to lift the view above the keyboard.
	 */
	private Rect inputRect_S = new Rect();
	private Rect startHandleRect = new Rect();
	private Rect endHandleRect = new Rect();
	private Rect leftThumbnailRect = new Rect();
	private Rect rightThumbnailRect = new Rect();
	/**
	 * Where this view's (0,0) lands after its current scale and translation. updateOrigin() must
	 * run after every change to those properties, because scaling and panning add origin to event
	 * coordinates.
	 */
	private Point origin = new Point();
	private Paint selectionPaint = new Paint();
	private Paint cfiPaint = new Paint();
	private Paint cfiPointPaint = new Paint();
	/**
	 * Stays true until the first time both frames finish. Until then dispatchDraw covers the
	 * frames while loading even in SHOW_CURRENT mode.
	 */
	private boolean firstLoad = true;
	private boolean interactable = true;
	private int pageCountShowing = 0;
	private int pageCount = 0;
	/**
	 * Incremented by initializeVariables() on each reset. The runnable queued by onFinished
	 * captures it and does nothing if the content was reset before it ran.
	 */
	private long checksum = 0;
	/**
	 * scale is the committed zoom, with 1 meaning unzoomed. fitScale is computed by
	 * calculateFrameRect and kept within 1 to maxScale.
	 */
	private float scale = 1;
	private float fitScale = 1;
	/**
	 * Taken from the first layout with a non-zero size and not updated after that. All rect,
	 * column and clamping math uses these values instead of the current view size.
	 */
	private int initialWidth, initialHeight;
	/**
	 * Set in onDown when the transformed frame's left or right edge lies inside the view (within 1
	 * px). onFling then lets a zoomed view pass the fling on to the manager.
	 */
	private boolean leftFit, rightFit;
	private boolean valid;
	/**
	 * Set by normalize(boolean) when a frame needs a full load, and cleared in onFinished once
	 * both frames finish. While it is set, load() returns at once.
	 */
	private boolean loaded;
	private boolean scaleBegined;
	private boolean scaling;
	/**
	 * True from onScaleEnd until endScale runs on ACTION_UP. It blocks a new pinch or programmatic
	 * scale from starting before the previous one is committed.
	 */
	private boolean onWaitScaleEnd;
	private boolean scrolling;
	private boolean selecting;
	/**
	 * Set in onDown when the touch only dismissed a selection or hit an annotation or note. It
	 * keeps the rest of the gesture away from the web views and from the tap, scroll, fling and
	 * long-press handlers.
	 */
	private boolean touchCanceled;
	/**
	 * Becomes true once a selection handle has been dragged, so the fling that ends the drag is
	 * not handed to the manager.
	 */
	private boolean skipFling;
	private boolean useScale;
	private boolean loadImmediately;
	private boolean destroyed;
	/**
	 * Total vertical translation applied to keep the focused input above the keyboard. It is
	 * undone in one step when the visible frame returns to its first value.
	 */
	private int keyboardDy;
	private EpubWebView focusedWebView;
	private Point startHandleDownPoint, endHandleDownPoint;
	private Rect startHandleDownRect, endHandleDownRect;
	private EpubAnnotationArea currentSelection, cfiArea, textSelection;
	private Paint backgroundInsideFramePaint = new Paint(), backgroundInsideFrameAlphaPaint = new Paint(), thumbnailPaint = new Paint();
	private int backgroundOutsideFrameColor = Color.BLACK;

	/**
	 * Created on down and on up, then filled in asynchronously by Bridge.onHitTested. The tap,
	 * scroll and fling handlers read whatever it holds when they run.
	 */
	private HitTestResult hitTestResult;
	/* 스레드/비동기 end */
	/* 관리 */
	private Drawable frameDrawable, dividerDrawable, startHandleDrawable, endHandleDrawable, noteDrawable;
	private Bitmap leftThumbnail;
	private Bitmap rightThumbnail;
	private WebChromeClient.CustomViewCallback videoCallback;
	private View videoView;
	/**
	 * Arguments of a load() made before the view had a size. The first layout with a real size
	 * replays them.
	 */
	private TempLoadArguments tempArguments;
	private ThumbnailHandler thumbnailHandler = new ThumbnailHandler(this);
	/**
	 * Stamped just before a web view load starts. onFinished adds the time since then to the delay
	 * for pre-paginated content.
	 */
	private long loadingTime = 0;
	/* 관리 end */

	EpubContentView(EpubManagerImpl manager) {
		// Each web view gets its own Bridge, whose target tells the callbacks which frame they
		// belong to. The listeners registered below handle a load that arrives before the first
		// layout and the on-screen keyboard.
		super(manager.getContext());

		this.manager = manager;
		this.settings = manager.getSettings();
		initializeVariables();
		
		Bridge leftBridge = new Bridge();
		leftWebView = new EpubWebView(manager, true, leftBridge);
		leftBridge.setTarget(leftWebView);
		// 200x200 is only a placeholder. onMeasure and onLayout later size each child to its frame
		// rect.
		addView(leftWebView, new FrameLayout.LayoutParams(200, 200));
		Bridge rightBridge = new Bridge();
		rightWebView = new EpubWebView(manager, true, rightBridge);
		rightBridge.setTarget(rightWebView);
		addView(rightWebView, new FrameLayout.LayoutParams(200, 200));

		gestureListener = new GestureListener();
		gestureDetector = new ModifyGestureDetector(manager.getContext(), gestureListener);
		scaleListener = new ScaleListener();
		scaleGestureDetector = new ScaleGestureDetector(manager.getContext(), scaleListener);

		cfiPointPaint.setColor(Color.RED);
		cfiPointPaint.setStrokeWidth(cfiPointStrokeWidth);

		addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// Runs once, when the first non-empty size arrives. It records initialWidth and
				// initialHeight and then replays a load that was deferred for lack of size.
				if (initialWidth == 0 || initialHeight == 0) {
					initialWidth = right - left;
					initialHeight = bottom - top;
					if (initialWidth > 0 && initialHeight > 0) {
						if (tempArguments != null) {
							load(tempArguments.content, tempArguments.params, tempArguments.loadImmediately);
						}
						tempArguments = null;
					}
				}
			}
		});

		final ViewTreeObserver observer = getViewTreeObserver();
		// Lifts the view when the keyboard shrinks the visible frame. It does nothing if the frame
		// has not changed, and restores the lift when the frame returns to its first value.
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect rect = new Rect();
				getWindowVisibleDisplayFrame(rect);
				if (initialGlobalRect.isEmpty()) {
					initialGlobalRect.set(rect);
					currentGlobalRect.set(rect);
				}
				// Repeated layouts with an unchanged frame must not apply the offset again.
				if (NamoUtil.equals(currentGlobalRect, rect)) {
					return;
				}
				if (NamoUtil.equals(initialGlobalRect, rect)) {
					if (keyboardDy != 0) {
						setTranslationY((getTranslationY() - keyboardDy));
						updateOrigin();
						keyboardDy = 0;
					}
				} else {
					// Bottom of the focused input in window terms. The view moves only when that
					// bottom plus keyboardMargin falls below the visible bottom.
					int top = (inputRect_S.bottom + initialGlobalRect.top - getScrollY());
					int bottom = rect.bottom;
					if (top + keyboardMargin > bottom) {
						// Only the change compared with the lift already applied is added. For
						// example, input bottom 900, visible bottom 700, margin 20 and no lift yet
						// give dy = 700 - 900 - 20 - 0 = -220, so the view moves up 220 and
						// keyboardDy becomes -220.
						int dy = (bottom - top - keyboardMargin) - keyboardDy;
						setTranslationY((getTranslationY() + dy));
						updateOrigin();
						keyboardDy += dy;
					}
				}
				currentGlobalRect.set(rect);
			}
		});
	}

	/**
	 * Tears down in a fixed order. hideFullScreenVideo runs while manager is still set and
	 * destroyed is still false, because it reads both; after this, post, draw, measure, layout and
	 * most public methods return early.
	 */
	void destroy() {
		removeAllViews();
		if (leftWebView != null) {
			leftWebView.destroy();
			leftWebView = null;
		}
		if (rightWebView != null) {
			rightWebView.destroy();
			rightWebView = null;
		}
		if (leftThumbnail != null) {
			leftThumbnail.recycle();
			leftThumbnail = null;
		}
		if (rightThumbnail != null) {
			rightThumbnail.recycle();
			rightThumbnail = null;
		}
		if (hitTestResult != null) {
			hitTestResult = null;
		}
		hideFullScreenVideo();
		manager = null;
		destroyed = true;
	}

	@Override
	public boolean post(Runnable action) {
		if (destroyed) {
			return false;
		}
		return super.post(action);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Touches are swallowed while destroyed, while either frame is still loading, or while a
		// full-screen video is showing. The exception is when the manager reports a thumbnail
		// showing.
		if ((destroyed || (!isFinished() || isVideoFullScreen())) && (manager == null || !manager.isThumbnailShowing()))
			return true;

		// The gesture detector sees every event first, and its onDown may set touchCanceled. Only
		// then is the event passed to the child web views, unless that flag is set.
		int maskedAction = ev.getAction() & MotionEvent.ACTION_MASK;
		gestureDetector.onTouchEvent(ev);
		if (!touchCanceled) {
			super.dispatchTouchEvent(ev);
		}

		// When scaling is disabled, a second finger only marks scaleBegined, which stops
		// onLongPress from starting a selection during a two-finger touch.
		if (ev.getPointerCount() == 2) {
			if (useScale) {
				scaleGestureDetector.onTouchEvent(ev);
			} else {
				switch (maskedAction) {
					case MotionEvent.ACTION_POINTER_DOWN:
						scaleBegined = true;
						break;
				}
			}
		}

		// The end of every touch sequence commits a pinch or pan still in progress and removes the
		// cfi highlight marker.
		if (maskedAction == MotionEvent.ACTION_UP) {
			if (scaling) {
				scaleListener.endScale();
			}
			if (scrolling) {
				gestureListener.endScroll(ev);
			}
			cfiArea = null;
			postInvalidate();
		}

		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (destroyed) {
			return;
		}

		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);

		if (leftVars.rect.isEmpty()) {
			leftWebView.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY));
		} else {
			leftWebView.measure(MeasureSpec.makeMeasureSpec(leftVars.rect.width(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(leftVars.rect.height(), MeasureSpec.EXACTLY));
		}
		if (rightVars.rect.isEmpty()) {
			rightWebView.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY));
		} else {
			rightWebView.measure(MeasureSpec.makeMeasureSpec(rightVars.rect.width(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(rightVars.rect.height(), MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (destroyed) {
			return;
		}

		if (leftVars.rect.isEmpty()) {
			leftWebView.layout(0, 0, 0, 0);
		} else {
			leftWebView.layout(leftVars.rect.left, leftVars.rect.top, leftVars.rect.right, leftVars.rect.bottom);
		}
		if (rightVars.rect.isEmpty()) {
			rightWebView.layout(0, 0, 0, 0);
		} else {
			rightWebView.layout(rightVars.rect.left, rightVars.rect.top, rightVars.rect.right, rightVars.rect.bottom);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (destroyed) {
			return;
		}

		// SRC overwrites every pixel with the outside color, so nothing from a previous frame
		// remains outside the frame rect.
		canvas.drawColor(backgroundOutsideFrameColor, PorterDuff.Mode.SRC);
		canvas.drawRect(frameRect, backgroundInsideFramePaint);
		if (frameDrawable != null) {
			frameDrawable.setBounds(frameRect);
			frameDrawable.draw(canvas);
		}

		super.dispatchDraw(canvas);

		// While loading, a frame shows its thumbnail if one was decoded. Otherwise it shows the
		// nearly opaque inside-frame color, except in SHOW_CURRENT mode after the first load,
		// where the old content stays visible.
		if (content != null && !isFinished()) {
			if (content.left != null) {
				if (settings.loadingMode == EpubSettings.LoadingMode.SHOW_THUMBNAIL && leftThumbnail != null && !leftThumbnail.isRecycled()) {
					canvas.drawBitmap(leftThumbnail, leftThumbnailRect, leftVars.rect, thumbnailPaint);
				} else if (settings.loadingMode != EpubSettings.LoadingMode.SHOW_CURRENT || firstLoad) {
					canvas.drawRect(leftVars.rect, backgroundInsideFrameAlphaPaint);
				}
			}
			if (content.right != null) {
				if (settings.loadingMode == EpubSettings.LoadingMode.SHOW_THUMBNAIL && rightThumbnail != null && !rightThumbnail.isRecycled()) {
					canvas.drawBitmap(rightThumbnail, rightThumbnailRect, rightVars.rect, thumbnailPaint);
				} else if (settings.loadingMode != EpubSettings.LoadingMode.SHOW_CURRENT || firstLoad) {
					canvas.drawRect(rightVars.rect, backgroundInsideFrameAlphaPaint);
				}
			}
		}

		if (dividerDrawable != null) {
			dividerDrawable.setBounds(dividerRect);
			dividerDrawable.draw(canvas);
		}

		// Holds the same lock the bridge uses while filling in rects, so a path is never drawn
		// halfway through being rebuilt.
		synchronized (annotationAreaMap) {
			Paint paint = new Paint();
			for (String key : annotationAreaMap.keySet()) {
				EpubAnnotationArea annotationArea = annotationAreaMap.get(key);
				paint.setColor(annotationArea.annotation.getColor());
				canvas.drawPath(annotationArea.path, paint);

				if (noteDrawable != null && annotationArea.noteRect != null) {
					noteDrawable.setBounds(annotationArea.noteRect);
					noteDrawable.draw(canvas);
				}
			}
		}

		// Copied to a local so that a clearSelection on another path between the null check and
		// drawPath cannot cause a null dereference.
		EpubAnnotationArea annotationArea = this.textSelection;
		if (selecting && annotationArea != null) {
			canvas.drawPath(annotationArea.path, selectionPaint);

			if (startHandleDrawable != null) {
				startHandleDrawable.setBounds(startHandleRect);
				startHandleDrawable.draw(canvas);
			}
			if (endHandleDrawable != null) {
				endHandleDrawable.setBounds(endHandleRect);
				endHandleDrawable.draw(canvas);
			}
		}

		annotationArea = this.cfiArea;
		// A cfi that resolved to a single point is drawn as three red strokes from that point: one
		// going up, one to the right, and a diagonal up and to the right that is 1.2 times longer.
		// Otherwise the highlight path is filled.
		if (annotationArea != null) {
			if (annotationArea.point != null) {
				float offset = cfiPointStrokeWidth / 2;
				canvas.drawLine(annotationArea.point.x + offset, annotationArea.point.y, annotationArea.point.x + offset, annotationArea.point.y - cfiPointArrowSize, cfiPointPaint);
				canvas.drawLine(annotationArea.point.x, annotationArea.point.y - offset, annotationArea.point.x + cfiPointArrowSize, annotationArea.point.y - offset, cfiPointPaint);
				canvas.drawLine(annotationArea.point.x + offset, annotationArea.point.y - offset, annotationArea.point.x + cfiPointArrowSize * 1.2f + offset, annotationArea.point.y - cfiPointArrowSize * 1.2f - offset, cfiPointPaint);
			} else {
				canvas.drawPath(annotationArea.path, cfiPaint);
			}
		}
	}

	EpubManagerImpl.Params getParams() {
		return params;
	}

	Content getContent() {
		return content;
	}

	int getPageCount() {
		return pageCount;
	}

	int getPageCountShowing() {
		return pageCountShowing;
	}

	int getLeftPage() {
		return leftVars.page;
	}

	int getRightPage() {
		return rightVars.page;
	}

	Map<String, JSONObject> getLeftMediaOverlayMap() {
		return leftVars.mediaOverlayMap;
	}

	Map<String, JSONObject> getRightMediaOverlayMap() {
		return rightVars.mediaOverlayMap;
	}

	Itemref getLeftItemref() {
		if (content == null) {
			return null;
		}
		// In two-page mode one document spans both frames, so both getters return
		// content.getItemref(), which is the itemref with the lower index.
		if (isTwoPageMode()) {
			return content.getItemref();
		} else {
			return content.left;
		}
	}

	Itemref getRightItemref() {
		if (content == null) {
			return null;
		}
		if (isTwoPageMode()) {
			return content.getItemref();
		} else {
			return content.right;
		}
	}

	void setInteractable(boolean interactable) {
		this.interactable = interactable;
		// Each call turns on the user-gesture requirement for media playback on API 17 and later,
		// whatever value is passed in.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			leftWebView.getSettings().setMediaPlaybackRequiresUserGesture(true);
			rightWebView.getSettings().setMediaPlaybackRequiresUserGesture(true);
		}
	}

	boolean isFinished() {
		// Both flags must be set. Each frame sets its own in onFinished, including a frame that
		// has no itemref.
		return leftVars.finished & rightVars.finished;
	}

	void load(Content content, EpubManagerImpl.Params params, boolean loadImmediately) {
		load(content, params, loadImmediately, false);
	}

	/**
	 * Starts or updates the display of a spread. It returns early while a full load is running,
	 * and defers the call until the first layout if the view has no size yet. Only the first
	 * deferred call is kept.
	 */
	void load(Content content, EpubManagerImpl.Params params, boolean loadImmediately, boolean ignorePageMode) {
		if (loaded) {
			return;
		}

		if (initialWidth == 0 || initialHeight == 0) {
			if (getWidth() <= 0 || getHeight() <= 0) {
				if (tempArguments == null) {
					tempArguments = new TempLoadArguments();
					tempArguments.content = content;
					tempArguments.params = params;
					tempArguments.loadImmediately = loadImmediately;
				}
				return;
			}
			initialWidth = getWidth();
			initialHeight = getHeight();
		}

		// Pre-paginated content is always rebuilt. Reflowable content is rebuilt only when a
		// different Content object is given.
		boolean reLoadContent = content.getRenditionLayout() == RenditionLayout.PRE_PAGINATED || this.content != content;
		// Compared before params.set below overwrites this.params. After the copy, both sides
		// would always match.
		boolean reLoadStyle = !params.style.equals(this.params.style);
		// On the first load this.params.theme is null, so no theme change is detected and the
		// normal paths run instead.
		boolean reLoadTheme = this.params.theme != null && this.params.theme.getId() != params.theme.getId();

		this.params.set(params);
		this.loadImmediately = loadImmediately;

		// Both frames count as unfinished until their bridge callbacks, or the posted onFinished
		// for an empty frame, report back.
		leftVars.finished = false;
		rightVars.finished = false;
		initializeAnnotationData();

		manager.getEpubView().setLayerType(View.LAYER_TYPE_NONE, null);
		LogUtil.d("LAYER_TYPE_CHANGED", "load. LAYER_TYPE_NONE");

		// The full reset path: a new checksum, scale back to 1, a new frame type, thumbnails or
		// web view backgrounds, the zoom policy, theme paints and rects.
		if (reLoadContent) {
			this.content = content;
			initializeVariables();

			// Example: a spread with only a left itemref that is neither a synthetic spread nor
			// unspread gets FrameType.LEFT, so its frame is anchored to the right edge in
			// calculateWebViewRect.
			if (content.isSyntheticSpread() || content.isNotSpreaded()) {
				frameType = EpubSettings.FrameType.FULL;
			} else {
				if (content.right == null) {
					frameType = EpubSettings.FrameType.LEFT;
				} else {
					frameType = EpubSettings.FrameType.RIGHT;
				}
			}

			if (content.getRenditionLayout() == RenditionLayout.PRE_PAGINATED) {
				// If decoding runs out of memory the bitmaps stay null, and dispatchDraw falls
				// back to the nearly opaque cover.
				if (settings.thumbnailMode != EpubSettings.ThumbnailMode.OFF && settings.loadingMode == EpubSettings.LoadingMode.SHOW_THUMBNAIL && content.getRenditionLayout() == RenditionLayout.PRE_PAGINATED) {
					try {
						if (content.left != null) {
							leftThumbnail = getBitmap(manager.getThumbnailPath(content.left.getIndex()));
							if (leftThumbnail != null) {
								leftThumbnailRect.set(0, 0, leftThumbnail.getWidth(), leftThumbnail.getHeight());
							}
						}
						if (content.right != null) {
							rightThumbnail = getBitmap(manager.getThumbnailPath(content.right.getIndex()));
							if (rightThumbnail != null) {
								rightThumbnailRect.set(0, 0, rightThumbnail.getWidth(), rightThumbnail.getHeight());
							}
						}
					} catch (OutOfMemoryError e) {

					}
				} else {
					// Pre-paginated pages without thumbnails get white web view backgrounds.
					// Reflowable ones at 542 are transparent, so backgroundInsideFramePaint shows
					// through.
					leftWebView.setBackgroundColor(Color.WHITE);
					rightWebView.setBackgroundColor(Color.WHITE);
				}
			} else {
				leftWebView.setBackgroundColor(0);
				rightWebView.setBackgroundColor(0);
			}

			// Decides whether pinch and double-tap zoom are allowed for this content, based on
			// scaleMode and the rendition layout.
			if (settings.scaleMode == EpubSettings.ScaleMode.ALL) {
				useScale = true;
			} else if (settings.scaleMode == EpubSettings.ScaleMode.ONLY_PRE_PAGINATED) {
				useScale = content.getRenditionLayout() == RenditionLayout.PRE_PAGINATED;
			} else if (settings.scaleMode == EpubSettings.ScaleMode.ONLY_REFLOWABLE) {
				useScale = content.getRenditionLayout() == RenditionLayout.REFLOWABLE;
			} else {
				useScale = false;
			}

			// Must come before calculateRect, because it sets framePadding and dividerDrawable,
			// which the rect calculations read.
			changeTheme();
			calculateRect();
			if (settings.thumbnailMode != EpubSettings.ThumbnailMode.OFF && settings.loadingMode == EpubSettings.LoadingMode.SHOW_THUMBNAIL && content.getRenditionLayout() == RenditionLayout.PRE_PAGINATED) {
				requestLayout();
				manager.setThumbnailShowing(true);
				LogUtil.d("THUMBNAIL_DISPLAY", "isThumbnailShowing : true");
				// send thumbnail tab message.
				Message msg = new Message();
				msg.what = ThumbnailHandler.MSG_DISPLAY_THUMBNAIL_REQUESTED;
				thumbnailHandler.sendMessage(msg);
			}

			// A second requestLayout, posted so it runs after this call returns, lets the children
			// pick up the rects just computed.
			post(new Runnable() {
				@Override
				public void run() {
					EpubContentView.this.requestLayout();
				}
			});
		}

		// A cfi highlight uses an area of type 2 with an annotation that holds only the target
		// cfi. onAnnotationCalculated fills in its rects or its point.
		if (params.highlightCfi) {
			cfiArea = new EpubAnnotationArea();
			// 2: cfi highlight area
			cfiArea.type = 2;
			EpubAnnotation anonationCfi = new EpubAnnotation();
			anonationCfi.setCfi(params.cfi);
			cfiArea.annotation = anonationCfi;
		}

		// Only one of restyle, retheme or normalize runs. Each of them falls back to a full
		// load(boolean) for any frame whose web view is not yet valid.
		if (reLoadStyle) {
			changeStyle(params);
		} else if (reLoadTheme) {
			changeTheme(params);
		} else if (!manager.isThumbnailShowing()) {
			normalize(params);
		}
	}

	/**
	 * Entry point used by ThumbnailHandler once the thumbnail delay has passed.
	 */
	void normalize() {
		normalize(params);
	}

	/**
	 * Empties both web views and drops the content. The checksum bump in initializeVariables makes
	 * pending finish runnables do nothing.
	 */
	void loadBlank() {
		if (destroyed) {
			return;
		}

		leftWebView.loadUrl("about:blank");
		rightWebView.loadUrl("about:blank");
		hideKeyboard();
		cfiArea = null;
		clearSelection();

		initializeVariables();
		content = null;
	}

	/**
	 * Raises the view and, unless skipPlaying is set, starts media in each frame that has content.
	 * On API 19 and later it also simulates a tap at the centre of the first video rect in each
	 * frame.
	 */
	void bringToFront(boolean skipPlaying) {
		if (destroyed) {
			return;
		}

		bringToFront();

		if (skipPlaying) {
			return;
		}

		if (content.left != null && leftWebView != null) {
			leftWebView.playMedia();
		}
		if (content.right != null && rightWebView != null) {
			rightWebView.playMedia();
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// play first video rect.
			synchronized (leftVars.videoRects) {
				if (leftWebView != null && !leftVars.videoRects.isEmpty()) {
					Rect rect = leftVars.videoRects.get(0);
					// A synthetic event at the rect centre. dispatchClickEventToChild copies it as
					// DOWN and UP, so the action given here does not matter.
					MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY(), 0);
					dispatchClickEventToChild(leftWebView, event);
					event.recycle();
				}
			}

			synchronized (rightVars.videoRects) {
				if (rightWebView != null && !rightVars.videoRects.isEmpty()) {
					Rect rect = rightVars.videoRects.get(0);
					MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY(), 0);
					dispatchClickEventToChild(rightWebView, event);
					event.recycle();
				}
			}
		}
	}

	float getScale() {
		return scale;
	}

	float getFitScale() {
		return fitScale;
	}

	/**
	 * Zooms to scale about the point (pX, pY), keeping the frame placed within the view. The
	 * manager is told only when the committed scale actually changes.
	 */
	void changeScale(float scale, float pX, float pY, boolean pauseMedia) {
		if (destroyed || !useScale || scaling || onWaitScaleEnd || isKeyboardShowing()) {
			return;
		}

		LogUtil.d("doubleTap", "pX: " + pX + ", pY" + pY);
		// A focus point outside the initial bounds is replaced by the centre, for example pX 2000
		// with initialWidth 1080 becomes 540.
		if (pX < 0 || pX > initialWidth) {
			pX = initialWidth / 2;
		}
		if (pY < 0 || pY > initialHeight) {
			pY = initialHeight / 2;
		}

		if (pauseMedia) {
			pauseMedia(true);
		}

		// Clamped to between 1 and maxScale. For example 6 with maxScale 4 becomes 4, and
		// scaleFactor is then 4 divided by the current scale.
		float newScale = Math.min(Math.max(scale, 1), settings.maxScale);
		float scaleFactor = newScale / this.scale;

		manager.getEpubView().setLayerType(newScale == 1 ? View.LAYER_TYPE_NONE : View.LAYER_TYPE_SOFTWARE, null);
		LogUtil.d("LAYER_TYPE_CHANGED", newScale == 1 ? "changeScale. LAYER_TYPE_NONE" : "changeScale. LAYER_TYPE_SOFTWARE");

		// Rebuilds the current transform so the extra scale is applied on top of it, about the
		// focus point moved by the current scale and origin.
		Matrix matrix = new Matrix();
		matrix.postScale(getScaleX(), getScaleY());
		matrix.postTranslate(getTranslationX(), getTranslationY());

		matrix.postScale(scaleFactor, scaleFactor, pX * getScaleX() + origin.x, pY * getScaleY() + origin.y);

		RectF target = new RectF(frameRect);
		matrix.mapRect(target);
		// getScaleMatrixValue adds the translation that keeps the scaled frame inside or centred
		// in the view, then returns the values applied below.
		float[] values = getScaleMatrixValue(matrix, target);

		// Pivot 0 makes setScale and setTranslation match the matrix exactly.
		setPivotX(0);
		setPivotY(0);
		setScaleX(values[Matrix.MSCALE_X]);
		setScaleY(values[Matrix.MSCALE_Y]);
		setTranslationX(values[Matrix.MTRANS_X]);
		setTranslationY(values[Matrix.MTRANS_Y]);
		updateOrigin();

		float oldScale = this.scale;
		// -1 marks an unchanged scale so that onScaleChanged is not fired.
		if (oldScale == newScale) {
			oldScale = -1;
		}
		this.scale = newScale;
		frameRect_S.set(getRect_DtoS(frameRect));
		if (oldScale > 0) {
			manager.onScaleChanged(this, this.scale, oldScale);
		}
	}


	/**
	 * Scales to fitScale from the identity transform rather than relative to the current zoom. The
	 * frame is pinned to the left or right edge depending on which half was tapped.
	 */
	void changeScaleToFit(float pX, float pY, boolean pauseMedia) {
		if (destroyed || !useScale || scaling || onWaitScaleEnd || isKeyboardShowing()) {
			return;
		}

		if (pauseMedia) {
			pauseMedia(true);
		}

		// Example with initialWidth 1080: a tap converting to x 300 gives pX 0, which pins the
		// left edge, while x 700 gives pX 1080.
		pX = getX_CtoD((int) pX);
		pX = pX <= initialWidth / 2 ? 0 : initialWidth;
		pY = initialHeight / 2;

		manager.getEpubView().setLayerType(fitScale == 1 ? View.LAYER_TYPE_NONE : View.LAYER_TYPE_SOFTWARE, null);
		LogUtil.d("LAYER_TYPE_CHANGED", fitScale == 1 ? "changeScaleToFit. LAYER_TYPE_NONE" : "changeScaleToFit. LAYER_TYPE_SOFTWARE");

		Matrix matrix = new Matrix();

		matrix.postScale(fitScale, fitScale, pX, pY);

		RectF target = new RectF(frameRect);
		matrix.mapRect(target);
		float[] values = getScaleMatrixValue(matrix, target);

		setPivotX(0);
		setPivotY(0);
		setScaleX(values[Matrix.MSCALE_X]);
		setScaleY(values[Matrix.MSCALE_Y]);
		setTranslationX(values[Matrix.MTRANS_X]);
		setTranslationY(values[Matrix.MTRANS_Y]);
		updateOrigin();

		float oldScale = this.scale;
		if (oldScale == fitScale) {
			oldScale = -1;
		}
		scale = fitScale;
		frameRect_S.set(getRect_DtoS(frameRect));
		if (oldScale > 0) {
			manager.onScaleChanged(this, scale, oldScale);
		}
	}

	// full-screen반환.
	boolean isVideoFullScreen() {
		// A view counts as full screen from showFullScreenVideo until the delayed removal in
		// hideFullScreenVideo clears videoView.
		return videoView != null;
	}

	/**
	 * Shows the web view's custom video view in the manager's video frame. If one is already
	 * showing, the new one is dismissed at once through its callback.
	 */
	void showFullScreenVideo(View view, WebChromeClient.CustomViewCallback callback) {
		if (destroyed || manager.getVideoFrame() == null) {
			return;
		}
		if (videoView != null) {
			callback.onCustomViewHidden();
			return;
		}
		manager.showFullScreenVideo();
		manager.getVideoFrame().setVisibility(View.VISIBLE);
		manager.getVideoFrame().addView(view);
		videoView = view;
		videoCallback = callback;
	}

	/**
	 * The manager is told immediately. The view is removed and the web view's callback fired 1000
	 * ms later, when the runnable at 785 runs.
	 */
	void hideFullScreenVideo() {
		if (destroyed || manager.getVideoFrame() == null) {
			return;
		}
		if (videoView == null) {
			return;
		}
		manager.endFullScreenVideo();
		postDelayed(new Runnable() {
			@Override
			public void run() {
				if (destroyed || manager == null || manager.getVideoFrame() == null || videoCallback == null) {
					return;
				}
				manager.getVideoFrame().removeView(videoView);
				manager.getVideoFrame().setVisibility(View.INVISIBLE);
				videoCallback.onCustomViewHidden();
				videoView = null;
				videoCallback = null;
			}
		}, 1000);
	}

	/**
	 * Resets the selection paint to the theme color, which also undoes previewAnnotationColor. It
	 * drops the selection and handle drag state, and notifies the manager even when nothing was
	 * selected.
	 */
	void clearSelection() {
		if (destroyed) {
			return;
		}

		if (selectionPaint != null && params.theme != null) {
			selectionPaint.setColor(params.theme.getSelectionColor());
		}
		selecting = false;
		textSelection = null;
		currentSelection = null;

		startHandleDownPoint = null;
		endHandleDownPoint = null;
		startHandleDownRect = null;
		endHandleDownRect = null;
		focusedWebView = null;

		manager.onSelectionCleared(this);
		postInvalidate();
	}

	void startTTS(String option) {
		if (destroyed) {
			return;
		}

		if (content != null) {
			// When both frames are present and option is "right", only the right web view starts,
			// with "right". Otherwise each present frame starts with "left".
			if (content.isFullItemrefs() && option.equals("right")) {
				rightWebView.startTTS("right");
			} else {
				if (content.left != null) {
					leftWebView.startTTS("left");
				}
				if (content.right != null) {
					rightWebView.startTTS("left");
				}
			}
		}
	}

	/**
	 * Only one web view takes part here: the left one when it has content, else the right.
	 * setTTSData at 885 picks the same way.
	 */
	void nextTTS() {
		if (destroyed) {
			return;
		}

		if (content != null) {
			if (content.left != null) {
				leftWebView.nextTTS();
			} else {
				rightWebView.nextTTS();
			}
		}
	}

	void stopTTS() {
		if (destroyed) {
			return;
		}

		if (content != null) {
			if (content.left != null) {
				leftWebView.stopTTS();
			}
			if (content.right != null) {
				rightWebView.stopTTS();
			}
		}
	}

	void pauseTTS() {
		if (destroyed) {
			return;
		}

		if (content != null) {
			if (content.left != null) {
				leftWebView.pauseTTS();
			}
			if (content.right != null) {
				rightWebView.pauseTTS();
			}
		}
	}

	void setTTSData(String[] ttsData) {
		if (destroyed) {
			return;
		}

		if (content != null) {
			if (content.left != null) {
				leftWebView.setTTSData(ttsData);
			} else {
				rightWebView.setTTSData(ttsData);
			}
		}
	}

	/**
	 * Drops every annotation area and the selection. If both frames are finished it requests fresh
	 * areas now; otherwise onFinished requests them as each frame finishes.
	 */
	void refreshAnnotations() {
		if (destroyed) {
			return;
		}

		initializeAnnotationData();
		clearSelection();

		if (this.isFinished()) {
			refreshAnnotations(true);
			refreshAnnotations(false);
		}
	}

	void insertStyle(String style) {
		if (destroyed) {
			return;
		}

		if (content != null) {
			if (content.left != null) {
				leftWebView.insertStyle(style);
			}
			if (content.right != null) {
				rightWebView.insertStyle(style);
			}
		}
	}

	void playMediaOverlay(Itemref itemref, String fragment) {
		if (destroyed) {
			return;
		}

		if (content != null) {
			// Matched by identity, so only the frame showing that exact itemref plays the
			// fragment.
			if (content.left == itemref) {
				leftWebView.playMediaOverlay(fragment);
			}
			if (content.right == itemref) {
				rightWebView.playMediaOverlay(fragment);
			}
		}
	}

	void pauseMediaOverlay() {
		if (destroyed) {
			return;
		}

		if (content != null) {
			if (content.left != null) {
				leftWebView.pauseMediaOverlay();
			}
			if (content.right != null) {
				rightWebView.pauseMediaOverlay();
			}
		}
	}

	void pauseMedia(boolean all) {
		if (destroyed) {
			return;
		}
		if (leftWebView != null) {
			leftWebView.pauseMedia(all);
		}
		if (rightWebView != null) {
			rightWebView.pauseMedia(all);
		}
	}

	void pauseWebView() {
		if (destroyed) {
			return;
		}

		if (leftWebView != null) {
			leftWebView.onPause();
		}
		if (rightWebView != null) {
			rightWebView.onPause();
		}

	}

	/**
	 * Resets layout, paging, zoom and keyboard state for new content. scale is put back to 1
	 * before the view's own transform is cleared, and the manager hears of the change when scale
	 * was not 1.
	 */
	private void initializeVariables() {
		frameRect.setEmpty();
		frameRect_S.setEmpty();
		dividerRect.setEmpty();
		leftVars.initialize();
		rightVars.initialize();
		focusedWebView = null;
		valid = false;
		scaling = false;
		scrolling = false;
		onWaitScaleEnd = false;
		// Invalidates the checksum captured by delayed runnables from the previous content.
		checksum += 1;
		pageCountShowing = 0;
		pageCount = 0;
		inputRect_S.setEmpty();
		keyboardDy = 0;
		origin.set(0, 0);

		float oldScale = scale;
		scale = 1;
		if (oldScale != 1 && manager != null) {
			manager.onScaleChanged(this, 1, oldScale);
		}
		setScaleX(1);
		setScaleY(1);
		setTranslationX(0);
		setTranslationY(0);
	}

	/**
	 * Called once per frame when its web view reports a page, theme or empty frame. It requests
	 * that frame's annotations, and when both are done it reopens load(), marks the content valid
	 * and schedules the manager callback.
	 */
	private void onFinished(EpubWebView webView) {
		if (destroyed || leftVars == null || rightVars == null) {
			return;
		}

		boolean forLeftFrame = webView == leftWebView;
		(forLeftFrame ? leftVars : rightVars).finished = true;
		refreshAnnotations(forLeftFrame);

		// valid lets later loads restyle or repage in place through changeStyle, changeTheme or
		// normalize instead of reloading URLs.
		if (leftVars.finished && rightVars.finished) {
			loaded = false;
			valid = true;
			if (firstLoad) {
				firstLoad = false;
			}
			// For reflowable content the delay is pageLoadingDelay. Otherwise it is the load time
			// plus loadingDelay, for example 300 ms elapsed plus 200 ms gives 500 ms.
			long elapsed = System.currentTimeMillis() - loadingTime;
			long delay = webView.getItemref() != null && webView.getItemref().getRenditionLayout() == RenditionLayout.REFLOWABLE
					? settings.pageLoadingDelay : elapsed + settings.loadingDelay;
			postDelayed(new EpubTask.ChecksumRunnable(checksum) {
				@Override
				public void run() {
					postInvalidate();
					// skip when the content was reloaded in the meantime
					if (checksum != EpubContentView.this.checksum) {
						// Skipped when the content was reset in the meantime, so thumbnails and
						// finish callbacks that belong to newer content are left alone.
						return;
					}
					if (leftThumbnail != null) {
						leftThumbnail.recycle();
						leftThumbnail = null;
					}
					if (rightThumbnail != null) {
						rightThumbnail.recycle();
						rightThumbnail = null;
					}
					if (manager != null) {
						manager.onFinished(EpubContentView.this);
						manager.setThumbnailShowing(false);
					}
				}
			}, delay);
		}
	}

	/**
	 * Identifies the pair of web views by their identity hash codes, joined by '|'.
	 */
	String hash() {
		return leftWebView.hashCode() + "|" + rightWebView.hashCode();
	}

	/**
	 * True while the last hit test reported a scrollable element under the finger. Panning and
	 * fling page turns both give way to it.
	 */
	boolean hasScrollItem() {
		if (content == null) {
			return false;
		}
		return hitTestResult != null && hitTestResult.hasScroll;
	}

	/**
	 * Recolors the current selection only until the next clearSelection or theme change resets
	 * selectionPaint.
	 */
	void previewAnnotationColor(int color) {
		if (selectionPaint != null && textSelection != null) {
			selectionPaint.setColor(color);
			postInvalidate();
		}
	}

	/**
	 * Also receives onUp from ModifyGestureDetector. Down and up both start hit tests whose
	 * results later steer tap, scroll and fling handling.
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener implements ModifyGestureDetector.MyGestureListener {
		/**
		 * Last pan position plus origin. Adding origin keeps the deltas correct while the
		 * translation changes during the pan.
		 */
		private PointF prevPoint = new PointF();

		/**
		 * Resets per-gesture flags, computes leftFit and rightFit from the transformed frame, and
		 * then handles selection handles, dismissal, annotation and note hits, or starts an async
		 * hit test, in that order.
		 */
		@Override
		public boolean onDown(MotionEvent e) {
			if (destroyed || e == null || manager.isThumbnailShowing()) {
				return false;
			}

			EpubWebView child = findChildFromPoint(e);
			hitTestResult = null;

			if (child != null) {
				child.requestFocus();
			}

			scaleBegined = false;
			touchCanceled = false;

			Matrix matrix = new Matrix();
			matrix.postScale(getScaleX(), getScaleY());
			matrix.postTranslate(getTranslationX(), getTranslationY());

			final RectF target = new RectF(frameRect);
			matrix.mapRect(target);

			leftFit = rightFit = false;
			if (target.left + 1 >= 0) {
				leftFit = true;
			}
			if (target.right - 1 <= initialWidth) {
				rightFit = true;
			}

			// While selecting, a down on a handle records where the drag starts. Anywhere else it
			// clears the selection and cancels the rest of the gesture.
			if (selecting) {
				if (contains_D(startHandleRect, e)) {
					startHandleDownPoint = new Point(Math.round(e.getX()), Math.round(e.getY()));
					startHandleDownRect = new Rect(startHandleRect);
				} else if (contains_D(endHandleRect, e)) {
					endHandleDownPoint = new Point(Math.round(e.getX()), Math.round(e.getY()));
					endHandleDownRect = new Rect(endHandleRect);
				} else {
					clearSelection();
					touchCanceled = true;
					return true;
				}
			} else {
				// The first tap after an annotation was chosen only dismisses it.
				if (currentSelection != null) {
					clearSelection();
					touchCanceled = true;
					return true;
				}

				if (child != null) {
					Variables variables = child == leftWebView ? leftVars : rightVars;

					synchronized (annotationAreaMap) {
						// Areas are tested in map order, and each area's note icon before its
						// highlight rects. The first match wins and is reported with its bounds in
						// _C coordinates.
						for (String key : annotationAreaMap.keySet()) {
							EpubAnnotationArea annotationArea = annotationAreaMap.get(key);
							if (annotationArea.noteRect != null && contains_D(annotationArea.noteRect, e)) {
								currentSelection = annotationArea;
								touchCanceled = true;
								manager.onNoteClick(EpubContentView.this, annotationArea.annotation, getRect_C(annotationArea), variables.viewDirection);
								return true;
							}
							for (Rect rect : annotationArea.rects) {
								if (contains_D(rect, e)) {
									currentSelection = annotationArea;
									touchCanceled = true;
									manager.onAnnotationSelected(EpubContentView.this, annotationArea.annotation, getRect_C(annotationArea), variables.viewDirection);
									return true;
								}
							}
						}
					}

					// The hit test answers asynchronously through Bridge.onHitTested, which fills
					// in this object.
					hitTestResult = new HitTestResult();
					hitTestResult.child = child;
					child.hitTest(getPoint_DtoP(child, e));
				}
			}

			return false;
		}

		/**
		 * Called on ACTION_UP before the base detector handles it. If the web view's own hit
		 * result is not a name ending in one of the listed image extensions, it is passed to
		 * hitClick; otherwise a fresh async hit test replaces hitTestResult.
		 */
		@Override
		public boolean onUp(MotionEvent e) {
			if (destroyed || e == null || manager.isThumbnailShowing()) {
				return false;
			}

			EpubWebView child = findChildFromPoint(e);
			hitTestResult = null;
			if (child != null) {
				child.requestFocus();
			}
			if (child != null) {
				if (child.getHitTestResult().getExtra() != null) {
					if (!child.getHitTestResult().getExtra().endsWith(".jpg") && !child.getHitTestResult().getExtra().endsWith(".png") && !child.getHitTestResult().getExtra().endsWith(".jpeg") && !child.getHitTestResult().getExtra().endsWith(".jpe")
							&& !child.getHitTestResult().getExtra().endsWith(".tif") && !child.getHitTestResult().getExtra().endsWith(".tiff")
							&& !child.getHitTestResult().getExtra().endsWith(".bmp") && !child.getHitTestResult().getExtra().endsWith(".tga")) {
						child.hitClick(child.getHitTestResult().getExtra());
					} else {
						hitTestResult = new HitTestResult();
						hitTestResult.child = child;
						child.hitTest(getPoint_DtoP(child, e));
					}
				} else {
					hitTestResult = new HitTestResult();
					hitTestResult.child = child;
					child.hitTest(getPoint_DtoP(child, e));
				}
			}
			return false;
		}

		/**
		 * Decides what a confirmed single tap means. Converted coordinates go to the manager; a
		 * text input is remembered for the keyboard lift; a tap while the keyboard is up only
		 * hides it; otherwise bindings, noteref, links, media overlays and clickable elements are
		 * checked in that order.
		 */
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (destroyed || e == null || scaling || touchCanceled || manager.isThumbnailShowing()) {
				return false;
			}
			int x = getX_DtoC(Math.round(e.getX()));
			int y = getY_DtoC(Math.round(e.getY()));

			if (!interactable) {
				manager.onClick(EpubContentView.this, null, x, y, null, null, null);
				return true;
			}
			if (hitTestResult != null && hitTestResult.isTextInput) {
				focusedWebView = hitTestResult.child;
				inputRect_S.set(getRect_DtoS(hitTestResult.rect_D));
			} else {
				if (isKeyboardShowing()) {
					hideKeyboard();
				} else {
					if (hitTestResult != null) {
						if ("namo_bindings".equals(hitTestResult.nodeName)) {
							manager.onClick(EpubContentView.this, null, x, y, hitTestResult.child.getItemref(), hitTestResult.nodeName, hitTestResult.attributes);
						} else if ("namo_noteref".equals(hitTestResult.nodeName)) {
							manager.onClick(EpubContentView.this, getRect_DtoC(hitTestResult.rect_D), x, y, hitTestResult.child.getItemref(), hitTestResult.nodeName, hitTestResult.attributes);
						} else if (hitTestResult.hasLink) {
							manager.onClick(EpubContentView.this, null, x, y, hitTestResult.child.getItemref(), hitTestResult.nodeName, hitTestResult.attributes);
						} else if (!NamoUtil.isEmpty(hitTestResult.mediaOverlay) && manager.onMediaOverlayClick(EpubContentView.this, hitTestResult.child.getItemref(), hitTestResult.mediaOverlay)) {
							// handled by the media overlay
						} else if (hitTestResult.hasClickable) {
							// the clickable element handles the tap itself
						} else {
							manager.onClick(EpubContentView.this, null, x, y, hitTestResult.child.getItemref(), hitTestResult.nodeName, hitTestResult.attributes);
						}
					} else {
						manager.onClick(EpubContentView.this, null, x, y, null, null, null);
					}
				}
			}
			return true;
		}

		/**
		 * Either drags a selection handle or pans the zoomed view. Panning is skipped at scale 1,
		 * with the keyboard up, or over a scrollable element, which is left to scroll the page.
		 */
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (destroyed || e1 == null || e2 == null) {
				return false;
			}
			if (!interactable || scaling || e2.getPointerCount() != 1 || touchCanceled || manager.isThumbnailShowing()) {
				return false;
			}

			if (selecting && (startHandleDownPoint != null || endHandleDownPoint != null) && textSelection != null) {
				if (!scrolling) {
					skipFling = false;
				}
				scrolling = true;
				int x = 0, y = 0;
				Variables variables = focusedWebView == leftWebView ? leftVars : rightVars;
				if (startHandleDownPoint != null) {
					startHandleRect.set(startHandleDownRect);
					// The handle follows the finger from where it was on down. A point inside the
					// text next to the handle is then sent as the new selection bound: bottom
					// centre for the start handle (left middle when vertical), and top centre for
					// the end handle (right middle when vertical).
					startHandleRect.offset(Math.round(e2.getX()) - startHandleDownPoint.x, Math.round(e2.getY()) - startHandleDownPoint.y);
					switch (variables.viewDirection) {
						case VERTICAL:
							x = startHandleRect.left;
							y = startHandleRect.centerY();
							break;
						case RTL:
							x = startHandleRect.centerX();
							y = startHandleRect.bottom;
							break;
						default:
							x = startHandleRect.centerX();
							y = startHandleRect.bottom;
							break;
					}
					if (focusedWebView != null) {
						focusedWebView.changeSelectionBounds(true, new PointF(getX_DtoP(focusedWebView, x), getY_DtoP(focusedWebView, y)));
					}
				} else if (endHandleDownPoint != null) {
					endHandleRect.set(endHandleDownRect);
					endHandleRect.offset(Math.round(e2.getX()) - endHandleDownPoint.x, Math.round(e2.getY()) - endHandleDownPoint.y);
					switch (variables.viewDirection) {
						case VERTICAL:
							x = endHandleRect.right;
							y = endHandleRect.centerY();
							break;
						case RTL:
							x = endHandleRect.centerX();
							y = endHandleRect.top;
							break;
						default:
							x = endHandleRect.centerX();
							y = endHandleRect.top;
							break;
					}
					if (focusedWebView != null) {
						focusedWebView.changeSelectionBounds(false, new PointF(getX_DtoP(focusedWebView, x), getY_DtoP(focusedWebView, y)));
					}
				}
				skipFling = true;
			} else {
				if (!scrolling) {
					skipFling = false;
					scrolling = true;
					prevPoint.set(e1.getX() + origin.x, e1.getY() + origin.y);
				}
				if (scale == 1 || isKeyboardShowing() || (hitTestResult != null && hitTestResult.hasScroll)) {
					return false;
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					if (manager.getEpubView().getLayerType() != View.LAYER_TYPE_NONE) {
						manager.getEpubView().setLayerType(View.LAYER_TYPE_NONE, null);
						LogUtil.d("LAYER_TYPE_CHANGED", "onScroll. LAYER_TYPE_NONE");
					}
				}

				// dx and dy are the finger movement since the last event, measured against
				// prevPoint.
				float dx = prevPoint.x - (e2.getX() + origin.x);
				float dy = prevPoint.y - (e2.getY() + origin.y);
				prevPoint.set(e2.getX() + origin.x, e2.getY() + origin.y);

				float tdx = 0, tdy = 0;
				// If the frame fits the view width there is no horizontal pan. If it would still
				// cover the view after the move, it moves by dx. Otherwise the translation lands
				// the near edge exactly on the view edge: with frameRect_S.left + origin.x = -50
				// and dx = -80, tdx is -50 and the view moves right by 50.
				if (frameRect_S.width() <= getWidth()) {
					tdx = 0;
				} else if (frameRect_S.left + origin.x - dx <= 0 && frameRect_S.right + origin.x - dx >= getWidth()) {
					tdx += dx;
				} else {
					tdx = frameRect_S.left + origin.x - dx > 0 ? frameRect_S.left + origin.x : frameRect_S.right - getWidth() + origin.x;
				}
				if (frameRect_S.height() <= getHeight()) {
					tdy = 0;
				} else {
					if (frameRect_S.top + origin.y - dy <= 0 && frameRect_S.bottom + origin.y - dy >= getHeight()) {
						tdy += dy;
					} else {
						tdy = frameRect_S.top + origin.y - dy > 0 ? frameRect_S.top + origin.y : frameRect_S.bottom - getHeight() + origin.y;
					}
				}
				setTranslationX(getTranslationX() - tdx);
				setTranslationY(getTranslationY() - tdy);
				updateOrigin();
			}
			return false;
		}

		/**
		 * Called from dispatchTouchEvent on ACTION_UP. It restores the software layer when zoomed,
		 * confirms a dragged selection, or clears hasScroll so the next pan is not blocked.
		 */
		void endScroll(MotionEvent e) {
			if (destroyed) {
				return;
			}
			if (!interactable || scaling || touchCanceled || manager.isThumbnailShowing()) {
				return;
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				manager.getEpubView().setLayerType(scale == 1 ? View.LAYER_TYPE_NONE : View.LAYER_TYPE_SOFTWARE, null);
				LogUtil.d("LAYER_TYPE_CHANGED", scale == 1 ? "endScroll. LAYER_TYPE_NONE" : "endScroll. LAYER_TYPE_SOFTWARE");
			}

			if (selecting) {
				startHandleDownPoint = endHandleDownPoint = null;
				startHandleDownRect = endHandleDownRect = null;
				if (focusedWebView != null) {
					focusedWebView.confirmSelection();
				}
			} else if (hitTestResult != null) {
				hitTestResult.hasScroll = false;
			}
			scrolling = false;
		}

		/**
		 * Passes the fling to the manager after 100 ms. This happens when the view is not
		 * interactable or a thumbnail is showing, or after a real pan that was not a handle drag,
		 * over content that does not scroll, while unzoomed or with an edge already at the view
		 * side.
		 */
		@Override
		public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
			if (destroyed || scaling || touchCanceled) {
				return false;
			}

			synchronized (EpubContentView.this) {
				if (!interactable || manager.isThumbnailShowing()
						|| (!scaling && scrolling && !skipFling && (hitTestResult == null || !hitTestResult.hasScroll) && (scale == 1 || leftFit || rightFit))) {
					postDelayed(new Runnable() {
						@Override
						public void run() {
							if (!destroyed && e1 != null && e2 != null) {
								manager.onFling(EpubContentView.this, e1, e2, velocityX, velocityY);
							}
						}
					}, 100);
				}

				return false;
			}
		}

		/**
		 * Reflowable images get first refusal through onDblClick. Otherwise zoom cycles: with
		 * doubleTapScale 2, maxScale 4 and isDoubleTapScaleToMax set, it goes 1 to 2 to 4 to 1.
		 * Without that setting it goes from any zoom back to 1.
		 */
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (destroyed || !useScale || e == null || scaling || touchCanceled || manager.isThumbnailShowing()) {
				return false;
			}

			int x = getX_DtoC(Math.round(e.getX()));
			int y = getY_DtoC(Math.round(e.getY()));

			if (!interactable) {
				manager.onDblClick(EpubContentView.this, x, y, null, null, null);
				return true;
			}
			if (isKeyboardShowing()) {
				return true;
			}

			if (hitTestResult != null && content.getRenditionLayout() == RenditionLayout.REFLOWABLE && "img".equalsIgnoreCase(hitTestResult.nodeName)) {
				if (manager.onDblClick(EpubContentView.this, x, y, hitTestResult.child.getItemref(), hitTestResult.nodeName, hitTestResult.attributes)) {
					return true;
				}
			}

			if (useScale) {
				if (scale == 1) {
					changeScale(settings.doubleTapScale, x, y, true);
				} else {
					if (!settings.isDoubleTapScaleToMax || scale >= settings.maxScale) {
						changeScale(1, x, y, true);
					} else {
						changeScale(settings.maxScale, x, y, true);
					}
				}
			}
			return true;
		}

		/**
		 * Starts a text selection in the child under the finger. The web view then reports the
		 * rects through onSelectionChanged. It is skipped if a second finger was seen or a handle
		 * is being dragged.
		 */
		@Override
		public void onLongPress(MotionEvent e) {
			if (destroyed || e == null || !interactable || scaleBegined || startHandleDownPoint != null || endHandleDownPoint != null || touchCanceled || manager.isThumbnailShowing()) {
				return;
			}

			final EpubWebView child = findChildFromPoint(e);
			if (child != null) {
				selecting = true;
				focusedWebView = child;
				child.startSelection(getPoint_DtoP(child, e));
			}
		}
	}

	/**
	 * Pinch zoom. matrix builds up the live transform, and scaleFactor is the zoom relative to
	 * scale at gesture start. The result is committed in onScaleEnd and endScale.
	 */
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		private Matrix matrix = new Matrix();
		private float scaleFactor = 1;
		private float oldScale;

		/**
		 * Marks scaleBegined even when the pinch is ignored. Media is paused, and the layer is
		 * switched to software before API 19 or to none on later versions.
		 */
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			if (!interactable) {
				return true;
			}
			scaleBegined = true;
			if (scaling || onWaitScaleEnd || isKeyboardShowing()) {
				return true;
			}

			scaling = true;
			oldScale = -1;
			scaleFactor = 1;
			matrix.reset();
			matrix.postScale(getScaleX(), getScaleY());
			matrix.postTranslate(getTranslationX(), getTranslationY());
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				if (manager.getEpubView().getLayerType() == View.LAYER_TYPE_NONE) {
					pauseMedia(true);
					manager.getEpubView().setLayerType(View.LAYER_TYPE_SOFTWARE, null);
					LogUtil.d("LAYER_TYPE_CHANGED", "onScaleBegin. LAYER_TYPE_SOFTWARE");
				}
			} else {
				pauseMedia(true);
				manager.getEpubView().setLayerType(View.LAYER_TYPE_NONE, null);
				LogUtil.d("LAYER_TYPE_CHANGED", "onScaleBegin. LAYER_TYPE_NONE");
			}
			return true;
		}

		/**
		 * Keeps the total zoom between 1 and maxScale. Example: scale 2, scaleFactor 1.5, detector
		 * factor 1.5 and maxScale 4 give 4.5, clamped to 4, so newScaleFactor is 2 and only 2 /
		 * 1.5 ≈ 1.33 more is applied to matrix.
		 */
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			if (!interactable) {
				return false;
			}
			if (!scaling || onWaitScaleEnd || isKeyboardShowing()) {
				return false;
			}

			float newScaleFactor = Math.min(Math.max(scale * scaleFactor * detector.getScaleFactor(), 1), settings.maxScale) / scale;
			float factor = newScaleFactor / scaleFactor;

			matrix.postScale(factor, factor, detector.getFocusX() * getScaleX() + origin.x, detector.getFocusY() * getScaleY() + origin.y);
			RectF target = new RectF(frameRect);
			matrix.mapRect(target);
			float[] values = getScaleMatrixValue(matrix, target);
			setPivotX(0);
			setPivotY(0);
			setScaleX(values[Matrix.MSCALE_X]);
			setScaleY(values[Matrix.MSCALE_Y]);
			setTranslationX(values[Matrix.MTRANS_X]);
			setTranslationY(values[Matrix.MTRANS_Y]);
			updateOrigin();

			scaleFactor = newScaleFactor;

			return false;
		}

		/**
		 * Commits scale as scale times scaleFactor and records oldScale only if it changed.
		 * onWaitScaleEnd then blocks new scaling until endScale on ACTION_UP.
		 */
		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			if (!interactable) {
				return;
			}
			if (!scaling || onWaitScaleEnd || isKeyboardShowing()) {
				return;
			}

			onWaitScaleEnd = true;
			if (scaleFactor != 1) {
				oldScale = scale;
			}
			scale *= scaleFactor;
			frameRect_S.set(getRect_DtoS(frameRect));
		}

		/**
		 * Finishes a committed pinch: clears the flags, picks the layer type (none, posted, when
		 * back at 1), and tells the manager if the scale changed.
		 */
		void endScale() {
			if (!interactable || !scaling || isKeyboardShowing()) {
				return;
			}

			scaling = false;
			onWaitScaleEnd = false;
			if (scale == 1) {
				manager.getEpubView().post(new Runnable() {
					@Override
					public void run() {
						if (destroyed) {
							return;
						}
						manager.getEpubView().setLayerType(View.LAYER_TYPE_NONE, null);
						LogUtil.d("LAYER_TYPE_CHANGED", "endScale. LAYER_TYPE_NONE");
					}
				});
			} else {
				manager.getEpubView().setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				LogUtil.d("LAYER_TYPE_CHANGED", "endSacle. LAYER_TYPE_SOFTWARE");
			}
			if (oldScale > 0) {
				manager.onScaleChanged(EpubContentView.this, scale, oldScale);
			}
		}
	}

	/**
	 * Receives the callbacks of one web view. Most callbacks post to this view and check
	 * isWebViewValid(target), which drops results from a web view still showing an itemref that is
	 * no longer part of content.
	 */
	private class Bridge implements EpubWebView.Listener {
		EpubWebView target;

		public void setTarget(EpubWebView webView) {
			target = webView;
		}

		/**
		 * Records the reading direction (1 is RTL, 2 vertical, anything else LTR), the reflowable
		 * page count and the media overlay map, then calls normalize(target) to move the frame to
		 * its page.
		 */
		@Override
		public void onLoaded(final JSONObject result) {
			post(new Runnable() {
				@Override
				public void run() {
					if (destroyed) {
						return;
					}

					int columnDirection = result.optInt("viewDirection");
					int pageCount = result.optInt("pageCount");

					if (content == null) {
						return;
					} else if (!isWebViewValid(target)) {
						return;
					}

					Variables variables = target == leftWebView ? leftVars : rightVars;
					switch (columnDirection) {
						case 1:
							variables.viewDirection = EpubSettings.ViewDirection.RTL;
							break;
						case 2:
							variables.viewDirection = EpubSettings.ViewDirection.VERTICAL;
							break;
						default:
							variables.viewDirection = EpubSettings.ViewDirection.LTR;
							break;
					}

					if (target.getItemref().getRenditionLayout() == RenditionLayout.REFLOWABLE) {
						EpubContentView.this.pageCount = pageCount;
					}

					JSONArray mediaOverlayArray = result.optJSONArray("mediaOverlay");
					if (mediaOverlayArray != null) {
						variables.mediaOverlayMap = new LinkedHashMap<String, JSONObject>();
						for (int i = 0; i < mediaOverlayArray.length(); i++) {
							JSONObject mediaOverlayData = mediaOverlayArray.optJSONObject(i);
							if (mediaOverlayData != null) {
								// Each overlay is keyed by its fragment; a JSON null fragment
								// becomes a null key. A later entry with the same fragment
								// replaces an earlier one.
								variables.mediaOverlayMap.put(mediaOverlayData.isNull("fragment") ? null : mediaOverlayData.optString("fragment"), mediaOverlayData);
							}
						}
					}
					normalize(target);
				}
			});
		}

		/**
		 * After a restyle the page count changes, so it is stored and the frame is paged again.
		 */
		@Override
		public void onStyleChanged(final JSONObject result) {
			post(new Runnable() {
				@Override
				public void run() {
					if (destroyed) {
						return;
					}

					if (!isWebViewValid(target)) {
						return;
					}

					int pageCount = result.optInt("pageCount");
					EpubContentView.this.pageCount = pageCount;
					normalize(target);
				}
			});
		}

		/**
		 * A theme change does not move pages, so the frame finishes directly.
		 */
		@Override
		public void onThemeChanged(JSONObject result) {
			post(new Runnable() {
				@Override
				public void run() {
					if (destroyed) {
						return;
					}

					if (!isWebViewValid(target)) {
						return;
					}

					onFinished(target);
				}
			});
		}

		/**
		 * Turns the reported page into per-frame pages, rebuilds the video rects and finishes the
		 * frame. Pre-paginated frames are always page 1.
		 */
		@Override
		public void onPageChanged(final JSONObject result) {
			post(new Runnable() {
				@Override
				public void run() {
					if (destroyed) {
						return;
					}

					if (!isWebViewValid(target)) {
						return;
					}

					int page = result.optInt("page");
					int pageCountShowing = result.optInt("pageCountShowing");
					int columnDirection = result.optInt("columnDirection");

					Variables variables = target == leftWebView ? leftVars : rightVars;
					if (target.getItemref().getRenditionLayout() == RenditionLayout.REFLOWABLE) {
						// In two-page mode with two pages showing, LTR page 5 gives left 5 and
						// right 6, and RTL gives left 6 and right 5. With one page showing, the
						// other side gets 0.
						if (isTwoPageMode()) {
							if (pageCountShowing == 2) {
								leftVars.page = params.pageProgressionDirection == PageProgressionDirection.LTR ? page : page + 1;
								rightVars.page = params.pageProgressionDirection == PageProgressionDirection.LTR ? page + 1 : page;
							} else {
								leftVars.page = params.pageProgressionDirection == PageProgressionDirection.LTR ? page : 0;
								rightVars.page = params.pageProgressionDirection == PageProgressionDirection.LTR ? 0 : page;
							}
						} else {
							variables.page = pageCountShowing == 1 ? page : 0;
						}
					} else {
						variables.page = 1;
					}

					JSONArray videoRectArray = result.optJSONArray("videoRects");
					// Cleared and refilled under the list's lock, because bringToFront reads it
					// under the same lock.
					synchronized (variables.videoRects) {
						variables.videoRects.clear();
					}
					if (videoRectArray != null) {
						for (int i = 0; i < videoRectArray.length(); i++) {
							Rect rect = getRect_PtoD(target, videoRectArray.optJSONObject(i));
							if (rect != null) {
								synchronized (variables.videoRects) {
									variables.videoRects.add(rect);
								}
							}
						}
					}

					// For direction 2 the counts of both frames are added; normalize(Params)
					// resets the total to 0 beforehand. Other directions overwrite it.
					if (columnDirection == 2) {
						EpubContentView.this.pageCountShowing += pageCountShowing;
					} else {
						EpubContentView.this.pageCountShowing = pageCountShowing;
					}

					onFinished(target);
				}
			});
		}

		/**
		 * Moves the frame to the page holding the cfi. The first reported page is turned into its
		 * preceding page, the percentage is set from it, and with two itemrefs the frame that
		 * comes second in reading order gets the next page (LTR page 7: left 7, right 8).
		 */
		@Override
		public void onCfiPagesCalculated(final JSONObject result) {
			post(new Runnable() {
				@Override
				public void run() {
					if (destroyed) {
						return;
					}

					if (!isWebViewValid(target)) {
						return;
					}

					JSONArray pagesArray = result.optJSONArray("pages");
					if (target.getItemref().getRenditionLayout() == RenditionLayout.REFLOWABLE) {
						int page = 1;
						if (pagesArray.length() != 0) {
							page = PageLoader.getPrecedingPage(pagesArray.optInt(0), content.isSyntheticSpread());
						}
						params.percentage = (float) page / pageCount;
						if (content.left != null && content.right != null) {
							switch (params.pageProgressionDirection) {
								case LTR:
									if (target != leftWebView) {
										page++;
									}
									target.changePage(page);
									break;
								case RTL:
									if (target != rightWebView) {
										page++;
									}
									target.changePage(page);
									break;
							}
						} else {
							target.changePage(page);
						}
					} else {
						target.changePage(1);
					}
				}
			});
		}

		/**
		 * Same paging as onCfiPagesCalculated, but the pages are read under
		 * FRAGMENT_SEARCH_IDENTIFIER. If that key is missing, the frame is not paged at all.
		 */
		@Override
		public void onFragmentPagesCalculated(final JSONObject result) {
			post(new Runnable() {
				@Override
				public void run() {
					if (destroyed) {
						return;
					}

					if (!isWebViewValid(target)) {
						return;
					}

					JSONArray pagesArray = result.optJSONObject("pages").optJSONArray(FRAGMENT_SEARCH_IDENTIFIER);
					if (pagesArray != null) {
						if (target.getItemref().getRenditionLayout() == RenditionLayout.REFLOWABLE) {
							if (pagesArray != null) {
								int page = 1;
								if (pagesArray.length() != 0) {
									page = PageLoader.getPrecedingPage(pagesArray.optInt(0), content.isSyntheticSpread());
								}
								params.percentage = (float) page / pageCount;
								if (content.left != null && content.right != null) {
									switch (params.pageProgressionDirection) {
										case LTR:
											if (target != leftWebView) {
												page++;
											}
											target.changePage(page);
											break;
										case RTL:
											if (target != rightWebView) {
												page++;
											}
											target.changePage(page);
											break;
									}
								} else {
									target.changePage(page);
								}
							}
						} else {
							target.changePage(1);
						}
					}
				}
			});
		}

		/**
		 * Not posted, so it runs on the calling thread and synchronizes on this view. The result
		 * is dropped when hitTestResult has been cleared.
		 */
		@Override
		public void onHitTested(final JSONObject result) {
			if (destroyed || !isWebViewValid(target)) {
				return;
			}

			synchronized (EpubContentView.this) {
				if (hitTestResult == null) {
					return;
				}

				hitTestResult.nodeName = result.isNull("nodeName") ? null : result.optString("nodeName");
				hitTestResult.hasClickable = result.optBoolean("hasClickable");
				hitTestResult.windowHasClickable = result.optBoolean("windowHasClickable");
				hitTestResult.hasLink = result.optBoolean("hasLink");
				hitTestResult.hasScroll = result.optBoolean("hasScroll");
				hitTestResult.windowHasScroll = result.optBoolean("windowHasScroll");
				hitTestResult.isTextInput = result.optBoolean("isTextInput");
				hitTestResult.mediaOverlay = result.isNull("mediaOverlay") ? null : result.optString("mediaOverlay");
				JSONObject jsonAttributes = result.optJSONObject("attributes");
				if (jsonAttributes != null) {
					Iterator<String> keys = jsonAttributes.keys();
					while (keys.hasNext()) {
						String key = keys.next();
						hitTestResult.attributes.put(key, jsonAttributes.isNull(key) ? null : jsonAttributes.optString(key));
					}
				}
				Rect rect = getRect_PtoD(target, result.optJSONObject("rect"));
				if (rect != null) {
					hitTestResult.rect_D.set(rect);
				}
			}
		}

		/**
		 * Reports the link as a click on an "a" element with only an href attribute, at
		 * coordinates 0,0.
		 */
		@Override
		public void onLinkClick(String link) {
			if (destroyed || !isWebViewValid(target)) {
				return;
			}

			Map<String, String> attributes = new HashMap<String, String>();
			attributes.put("href", link);
			manager.onClick(EpubContentView.this, null, 0, 0, target.getItemref(), "a", attributes);
		}

		/**
		 * Runs on the calling thread. While selecting it only replaces the highlight. Once
		 * startCfi is present it places both handles, builds a range cfi from the itemref path
		 * plus the start and end, and reports the annotation with the union of the highlight and
		 * handle bounds.
		 */
		@Override
		public void onSelectionChanged(JSONObject result) {
			if (destroyed || !isWebViewValid(target)) {
				return;
			}
			Variables variables = target == leftWebView ? leftVars : rightVars;
			boolean done = result.has("startCfi");

			JSONArray rectArray = result.optJSONArray("rects");

			EpubAnnotationArea annotationArea = new EpubAnnotationArea();
			annotationArea.viewDirection = variables.viewDirection;
			startHandleDrawable = params.theme.getStartHandleDrawable(annotationArea.viewDirection);
			endHandleDrawable = params.theme.getEndHandleDrawable(annotationArea.viewDirection);
			if (rectArray != null) {
				for (int i = 0; i < rectArray.length(); i++) {
					Rect rect = getRect_PtoD(target, rectArray.optJSONObject(i));
					if (rect != null) {
						annotationArea.addRect(rect);
					}
				}
			}
			if (done) {
				Rect resultRect = getRect_C(annotationArea);
				if (annotationArea.rects.size() > 0) {
					if (startHandleDrawable != null) {
						startHandleRect.set(0, 0, startHandleDrawable.getIntrinsicWidth(), startHandleDrawable.getIntrinsicHeight());
						Rect temp = annotationArea.rects.get(0);
						int x = 0, y = 0;
						switch (annotationArea.viewDirection) {
							case VERTICAL:
								x = temp.right;
								y = temp.top - startHandleRect.height() / 2;
								break;
							case RTL:
								// Example for LTR at 1873: first rect (100,200,300,240) with a
								// 40x60 handle gives x = 100 - 20 = 80 and y = 200 - 60 = 140, so
								// the handle sits above the start and is centred on its left edge.
								x = temp.right - startHandleRect.width() / 2;
								y = temp.top - startHandleRect.height();
								break;
							default:
								x = temp.left - startHandleRect.width() / 2;
								y = temp.top - startHandleRect.height();
								break;
						}
						startHandleRect.offsetTo(x, y);
						resultRect.union(getRect_DtoC(startHandleRect));
					}
					if (endHandleDrawable != null) {
						endHandleRect.set(0, 0, endHandleDrawable.getIntrinsicWidth(), endHandleDrawable.getIntrinsicHeight());
						Rect temp = annotationArea.rects.get(annotationArea.rects.size() - 1);
						int x = 0, y = 0;
						switch (annotationArea.viewDirection) {
							case VERTICAL:
								x = temp.left - endHandleRect.width();
								y = temp.bottom - endHandleRect.height() / 2;
								break;
							case RTL:

								x = temp.left - endHandleRect.width() / 2;
								y = temp.bottom;
								break;
							default:
								// LTR end handle: last rect (50,260,250,300) with a 40x60 handle
								// gives x = 230 and y = 300, so it hangs below the end and is
								// centred on its right edge.
								x = temp.right - endHandleRect.width() / 2;
								y = temp.bottom;
								break;
						}
						endHandleRect.offsetTo(x, y);
						resultRect.union(getRect_DtoC(endHandleRect));
					}
				}

				EpubAnnotation annotation = new EpubAnnotation();
				Itemref itemref = target.getItemref();
				annotation.setEpubDbId(itemref.getEpubDbId());
				annotation.setItemrefDbId(itemref.getDbId());
				annotation.setCfi("epubcfi(" + itemref.getCfi().getPath().toString() + "," + result.optString("startCfi") + "," + result.optString("endCfi") + ")");
				annotation.setSelectedText(result.isNull("selectedText") ? null : result.optString("selectedText"));
				annotationArea.annotation = annotation;
				// 1: text selection area
				annotationArea.type = 1;
				textSelection = annotationArea;
				manager.onAnnotationSelected(EpubContentView.this, annotationArea.annotation, resultRect, variables.viewDirection);
			} else {
				textSelection = annotationArea;
			}

			postInvalidate();
		}

		@Override
		public void onSelectionCleared(JSONObject result) {
			if (destroyed || !isWebViewValid(target)) {
				return;
			}
			clearSelection();
		}

		/**
		 * Applies rects computed by the web view to existing areas. Type 2 goes to cfiArea and
		 * type 0 to the map entry with the same key; other types and unknown keys are ignored. A
		 * cfi with no rects, or a single empty one, becomes a point marker.
		 */
		@Override
		public void onAnnotationCalculated(JSONObject result) {
			if (destroyed || !isWebViewValid(target)) {
				return;
			}
			Variables variables = target == leftWebView ? leftVars : rightVars;
			JSONArray annotationArray = result.optJSONArray("annotations");

			if (annotationArray != null) {
				synchronized (annotationAreaMap) {
					EpubAnnotationArea annotationArea;
					JSONObject annotationObject;
					JSONArray rectArray;
					for (int i = 0; i < annotationArray.length(); i++) {
						annotationObject = annotationArray.optJSONObject(i);
						int type = annotationObject.optInt("type");
						annotationArea = null;
						// 2: cfi highlight, 0: stored annotation
						if (type == 2) {
							annotationArea = cfiArea;
						} else if (type == 0) {
							String key = annotationObject.isNull("key") ? null : annotationObject.optString("key");
							if (key != null) {
								annotationArea = annotationAreaMap.get(key);
							}
						}
						if (annotationArea != null) {
							annotationArea.viewDirection = variables.viewDirection;
							annotationArea.visible = annotationObject.optBoolean("visible");
							rectArray = annotationObject.optJSONArray("rects");
							if (rectArray != null) {
								for (int j = 0; j < rectArray.length(); j++) {
									Rect rect = getRect_PtoD(target, rectArray.optJSONObject(j));
									if (rect != null) {
										annotationArea.addRect(rect);
									}
								}
								if (type == 2) {
									if (annotationArea.rects.size() == 0 || (annotationArea.rects.size() == 1 && annotationArea.rects.get(0).isEmpty())) {
										// The point stays at (0,0) when no rect came back.
										// Otherwise it is the empty rect's top-left, and the rect
										// and path are cleared so that only the marker is drawn.
										annotationArea.point = new Point();
										if (annotationArea.rects.size() == 1) {
											Rect rect = annotationArea.rects.remove(0);
											annotationArea.path.reset();
											annotationArea.point.set(rect.left, rect.top);
										}
									}
								}
								if (annotationArea.rects.size() > 0) {
									// A stored annotation with a note gets the note icon centred
									// on the top-left corner of its first rect for LTR, or the
									// top-right corner for RTL and vertical text.
									if (annotationArea.type == 0 && !NamoUtil.isEmpty(annotationArea.annotation.getNote()) && noteDrawable != null) {
										annotationArea.noteRect = new Rect(0, 0, noteDrawable.getIntrinsicWidth(), noteDrawable.getIntrinsicHeight());
										Rect rect = annotationArea.rects.get(0);
										switch (annotationArea.viewDirection) {
											case VERTICAL:
											case RTL:
												annotationArea.noteRect.offsetTo(rect.right - annotationArea.noteRect.width() / 2, rect.top - annotationArea.noteRect.height() / 2);
												break;
											default:
												annotationArea.noteRect.offsetTo(rect.left - annotationArea.noteRect.width() / 2, rect.top - annotationArea.noteRect.height() / 2);
												break;
										}
									}
								}
							}
						}
					}
				}
			}
			postInvalidate();
		}

		@Override
		public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
			showFullScreenVideo(view, callback);
		}

		@Override
		public void onHideCustomView() {
			hideFullScreenVideo();
		}

		/**
		 * Forwarded directly on the calling thread, with only a null check on manager.
		 */
		@Override
		public void onMediaOverlayStateChanged(JSONObject result) {
			if (manager != null) {
				manager.onMediaOverlayStateChanged(EpubContentView.this, target.getItemref(), result);
			}
		}

		/**
		 * When a video starts playing, zoom is reset to 1 through changeScale if zooming is
		 * enabled. Otherwise only the layer type is set to none.
		 */
		@Override
		public void onVideoStateChanged(final JSONObject result) {
			post(new Runnable() {
				@Override
				public void run() {
					if (destroyed) {
						return;
					}

					String state = result.optString("state");
					if ("play".equals(state)) {
						if (useScale) {
							changeScale(1, 0, 0, false);
						} else {
							manager.getEpubView().setLayerType(View.LAYER_TYPE_NONE, null);
							LogUtil.d("LAYER_TYPE_CHANGED", "onVideoStateChanged. LAYER_TYPE_NONE");
						}
					}
				}
			});
		}

		@Override
		public void onApiCalled(final JSONObject data) {
			post(new Runnable() {
				@Override
				public void run() {
					if (destroyed) {
						return;
					}
					if (!isWebViewValid(target)) {
						return;
					}
					manager.onApiCalled(EpubContentView.this, target.getItemref(), data);
				}
			});
		}

		@Override
		public void onTTSChanged(final JSONObject data) {
			post(new Runnable() {
				@Override
				public void run() {
					if (destroyed) {
						return;
					}
					if (!isWebViewValid(target)) {
						return;
					}
					manager.onTTSChanged(EpubContentView.this, target.getItemref(), data);
				}
			});
		}

		/**
		 * These three callbacks are accepted and ignored.
		 */
		@Override
		public void onScaleChanged(float scale, float scaleFactor) {

		}

		@Override
		public void onLayoutChange(int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

		}

		@Override
		public void onSearched(JSONObject result) {

		}
	}

	/**
	 * Builds the URL for one frame and starts its web view load. A frame with no itemref instead
	 * finishes through a posted onFinished.
	 */
	private void load(boolean forLeftFrame) {
		final Variables variables = forLeftFrame ? leftVars : rightVars;
		final EpubWebView webView = forLeftFrame ? leftWebView : rightWebView;

		if (destroyed || content == null || initialWidth == 0) {
			return;
		}

		Itemref itemref = forLeftFrame ? content.left : content.right;
		if (itemref == null) {
			post(new Runnable() {
				@Override
				public void run() {
					if (destroyed) {
						return;
					}
					onFinished(webView);
				}
			});
			return;
		}

		String url;
		String itemrefUrl = itemref.getItem().getAbsoluteUrl();
		// The parameters join the query that is already there, using & when the URL already has a
		// '?'.
		if (itemrefUrl.contains("?")) {
			url = itemrefUrl + "&";
		} else {
			url = itemrefUrl + "?";
		}

		url += ("nel_ii=" + itemref.getIndex());
		if (content.isSyntheticSpread()) {
			url += ("&nel_ls=" + forLeftFrame);
		}

		if (itemref.getRenditionLayout() == RenditionLayout.REFLOWABLE) {
			// Column size is the view size minus frame padding, halved for a synthetic spread,
			// then minus outer and inner padding across and top and bottom padding down. Example:
			// width 1080, no frame padding, synthetic, outer 40 and inner 20 give 540 - 60 = 480.
			int width = initialWidth - framePadding.left - framePadding.right;
			if (content.isSyntheticSpread()) {
				width /= 2;
			}

			int height = initialHeight - framePadding.top - framePadding.bottom;

			width -= (settings.padding.getOuter() + settings.padding.getInner());
			height -= (settings.padding.getTop() + settings.padding.getBottom());

			int columnWidth = width;
			int columnHeight = height;
			// Two-page mode puts a gap of twice the inner padding between columns.
			int columnGap = isTwoPageMode() ? settings.padding.getInner() * 2 : 0;

			url += "&nel_tp=" + (isTwoPageMode() && !content.isFullItemrefs());
			url += ("&nel_cg=" + columnGap);
			url += ("&nel_cw=" + columnWidth);
			url += ("&nel_ch=" + columnHeight);

			url += ("&nel_fs=" + params.style.fontSize);

			try {
				url += "&nel_ff=" + NamoUtil.encode(params.style.fontFamily);
			} catch (Exception e) {
				url += "&nel_ff=none";
			}

			url += ("&nel_lh=" + params.style.lineHeight);

			try {
				url += ("&nel_tc=" + URLEncoder.encode(params.theme.getTextColorString(), "utf-8"));
			} catch (Exception e) {
				url += "&nel_tc=none";
			}
		} else {
			// Pre-paginated pages receive only the initialScale computed in calculateWebViewRect.
			url += ("&nel_is=" + variables.initialScale);
		}
		loadingTime = System.currentTimeMillis();
		webView.load(itemref, url, variables.rect, loadImmediately);
	}

	private void changeStyle(EpubManagerImpl.Params params) {
		if (destroyed) {
			return;
		}

		changeStyle(true);
		changeStyle(false);
	}

	/**
	 * If the content is valid and the web view still holds this itemref, it is restyled in place;
	 * pre-paginated or empty frames finish right away with page 1 or 0. Otherwise the frame is
	 * fully loaded.
	 */
	private void changeStyle(final boolean forFirstFrame) {
		Itemref itemref = forFirstFrame ? content.left : content.right;
		final EpubWebView webView = forFirstFrame ? leftWebView : rightWebView;
		final Variables variables = forFirstFrame ? leftVars : rightVars;

		Log.i("EpubTrace", "changeTheme1");
		if (valid && isWebViewValid(webView)) {
			if (itemref == null || itemref.getRenditionLayout() == RenditionLayout.PRE_PAGINATED) {
				variables.page = itemref == null ? 0 : 1;
				post(new Runnable() {
					@Override
					public void run() {
						if (destroyed) {
							return;
						}
						onFinished(webView);
					}
				});
			} else {
				Log.i("EpubTrace", "changeTheme4");
				webView.changeStyle(params.style);
			}
		} else {
			Log.i("EpubTrace", "changeTheme2");
			load(forFirstFrame);
		}
	}

	/**
	 * Local paints and drawables are updated first, then each frame is rethemed or reloaded.
	 */
	private void changeTheme(EpubManagerImpl.Params params) {
		if (destroyed) {
			return;
		}

		changeTheme();
		changeTheme(true);
		changeTheme(false);
	}

	/**
	 * Copies the colors and drawables of the theme into paints and fields read by dispatchDraw and
	 * the rect code. framePadding comes from the frame drawable's padding.
	 */
	private void changeTheme() {
		backgroundOutsideFrameColor = params.theme.getBackgroundOutsideFrameColor();

		int c;
		if (content.getRenditionLayout() == RenditionLayout.PRE_PAGINATED) {
			c = params.theme.getPrePaginatedBackgroundInsideFrameColor();
		} else {
			c = params.theme.getBackgroundInsideFrameColor();
		}
		backgroundInsideFramePaint.setColor(c);

		int alpha = Color.alpha(c);
		// A fully opaque fill becomes alpha 254 for the loading cover; any other alpha is kept as
		// is.
		if (alpha == 255) {
			alpha = 254;
		}
		backgroundInsideFrameAlphaPaint.setColor(Color.argb(alpha, Color.red(c), Color.green(c), Color.blue(c)));

		selectionPaint.setColor(params.theme.getSelectionColor());
		cfiPaint.setColor(params.theme.getCfiColor());

		frameDrawable = params.theme.getFrameDrawable(frameType);
		dividerDrawable = params.theme.getDividerDrawable(frameType);
		if (frameDrawable != null) {
			frameDrawable.getPadding(framePadding);
		} else {
			framePadding.setEmpty();
		}

		if (selecting && focusedWebView != null) {
			Variables variables = focusedWebView == leftWebView ? leftVars : rightVars;
			startHandleDrawable = params.theme.getStartHandleDrawable(variables.viewDirection);
			endHandleDrawable = params.theme.getEndHandleDrawable(variables.viewDirection);
		}

		noteDrawable = params.theme.getNoteDrawable();

		postInvalidate();
	}

	/**
	 * Like changeStyle(boolean), except that pre-paginated and empty frames finish without a page
	 * change.
	 */
	private void changeTheme(boolean forLeftFrame) {
		Itemref itemref = forLeftFrame ? content.left : content.right;
		final EpubWebView webView = forLeftFrame ? leftWebView : rightWebView;

		Log.i("EpubTrace", "changeTheme1");
		if (valid && isWebViewValid(webView)) {
			if (itemref == null || itemref.getRenditionLayout() == RenditionLayout.PRE_PAGINATED) {
				post(new Runnable() {
					@Override
					public void run() {
						if (destroyed) {
							return;
						}
						onFinished(webView);
					}
				});
			} else {
				Log.i("EpubTrace", "changeTheme4");
				webView.changeTheme(params.theme);
			}
		} else {
			Log.i("EpubTrace", "changeTheme2");
			load(forLeftFrame);
		}
	}

	/**
	 * pageCountShowing goes back to 0 because onPageChanged may add to it for each frame.
	 */
	private void normalize(EpubManagerImpl.Params params) {
		if (destroyed) {
			return;
		}
		pageCountShowing = 0;
		normalize(true);
		normalize(false);
	}

	/**
	 * A valid frame with no itemref finishes with page 0, and a valid one with an itemref is
	 * paged. An invalid frame sets loaded, which holds off re-entrant load() calls until
	 * onFinished, and is fully loaded.
	 */
	private void normalize(boolean forFirstFrame) {
		if (content == null) {
			return;
		}

		Itemref itemref = forFirstFrame ? content.left : content.right;
		final EpubWebView webView = forFirstFrame ? leftWebView : rightWebView;
		final Variables variables = forFirstFrame ? leftVars : rightVars;

		Log.i("EpubTrace", "normalize1");
		if (valid && isWebViewValid(webView)) {
			if (itemref == null) {
				variables.page = 0;
				post(new Runnable() {
					@Override
					public void run() {
						if (destroyed) {
							return;
						}
						Log.i("EpubTrace", "normalize3");
						onFinished(webView);
					}
				});
			} else {
				Log.i("EpubTrace", "normalize4");
				normalize(webView);
			}
		} else {
			Log.i("EpubTrace", "normalize2");
			loaded = true;
			load(forFirstFrame);
		}
	}

	/**
	 * Chooses the target page in this order: cfi, then fragment, then page 1 for pre-paginated
	 * content, then the saved percentage. The answer comes back through a Bridge callback.
	 */
	private void normalize(EpubWebView webView) {
		if (params.cfi != null) {
			JSONArray cfiArray = new JSONArray();
			try {
				JSONObject cfiData = new JSONObject();
				cfiData.put("start", params.cfi.getStartString());
				cfiData.put("end", params.cfi.getEndString());
				cfiArray.put(cfiData);
			} catch (Exception e) {

			}
			webView.calculateCfiPages(cfiArray);
		} else if (params.fragment != null) {
			JSONObject fragmentData = new JSONObject();
			JSONArray fragments = new JSONArray();
			fragments.put(params.fragment);
			try {
				fragmentData.put(FRAGMENT_SEARCH_IDENTIFIER, fragments);
			} catch (JSONException e) {
			}
			webView.calculateFragmentPages(fragmentData);
		} else if (content.getRenditionLayout() == RenditionLayout.PRE_PAGINATED) {
			webView.changePage(1);
		} else {
			int page = PageLoader.getPrecedingPage(PageLoader.multiplyPercentage(params.percentage, pageCount), content.isSyntheticSpread());
			// When calculation is done, in two-page mode with a single itemref and a positive
			// percentage, the page is the rounded product instead, for example 0.5 × 20 = 10.
			if (manager.isCalculationFinished() && isTwoPageMode() && !content.isFullItemrefs() && params.percentage > 0) {
				page = Math.round(params.percentage * pageCount);
			}
			// When two itemrefs share the spread in two-page mode, the earlier one shows its last
			// page and the later one page 1. In single-page mode the second frame in reading order
			// gets page + 1.
			if (content.isFullItemrefs()) {
				switch (params.pageProgressionDirection) {
					case LTR:
						if (isTwoPageMode()) {
							page = webView == leftWebView ? webView.getItemref().getPageCount() : 1;
						} else {
							page = (webView == leftWebView ? (page) : (page + 1));
						}
						break;
					case RTL:
						if (isTwoPageMode()) {
							page = webView == rightWebView ? webView.getItemref().getPageCount() : 1;
						} else {
							page = webView == rightWebView ? page : page + 1;
						}
						break;
				}
			}
			Log.i("EpubTrace", "normalize page = " + page + " / " + pageCount);
			// The percentage is rebuilt from the chosen page, for example page 10 of 20 gives 0.5.
			params.percentage = (float) page / pageCount;
			webView.changePage(page);
		}
	}

	private void initializeAnnotationData() {
		if (destroyed) {
			return;
		}

		cfiArea = null;
		textSelection = null;
		synchronized (annotationAreaMap) {
			annotationAreaMap.clear();
		}
	}

	/**
	 * Only runs for a finished frame that has an itemref. It reuses or creates a type 0 area for
	 * each stored annotation (strike or underline line width), adds the cfi highlight when it
	 * targets this itemref, and sends the batch to the web view if it is not empty. Any exception
	 * drops the request for this frame.
	 */
	private void refreshAnnotations(boolean forFirstFrame) {
		if (destroyed) {
			return;
		}

		Itemref itemref = forFirstFrame ? content.left : content.right;
		final EpubWebView webView = forFirstFrame ? leftWebView : rightWebView;
		final Variables variables = forFirstFrame ? leftVars : rightVars;

		if (!variables.finished) {
			return;
		}

		if (itemref == null) {
			return;
		}

		try {
			JSONArray annotationsData = new JSONArray();
			List<EpubAnnotation> annotationList = manager.getDB().getAnnotationListInItemref(itemref.getDbId());
			synchronized (annotationAreaMap) {
				EpubAnnotationArea annotationArea;
				for (EpubAnnotation annotation : annotationList) {
					annotationArea = annotationAreaMap.get(annotation.getKey());
					if (annotationArea == null) {
						annotationArea = new EpubAnnotationArea();
						// 0: stored annotation area
						annotationArea.type = 0;
						annotationArea.annotation = annotation;
						if (annotation.getType() == EpubAnnotation.Type.STRIKE) {
							annotationArea.lineWidth = settings.annotationStrikeThickness;
						} else {
							annotationArea.lineWidth = settings.annotationUnderlineThickness;
						}
						annotationAreaMap.put(annotation.getKey(), annotationArea);
					}
					JSONObject data = new JSONObject();
					data.put("type", annotationArea.type);
					data.put("key", annotation.getKey());
					if (annotation.getCfi() != null) {
						data.put("startCfi", annotation.getCfi().getStartString());
						data.put("endCfi", annotation.getCfi().getEndString());
					}
					annotationsData.put(data);
				}
			}
			if (cfiArea != null && itemref.getCfi() != null && cfiArea.annotation.getCfi() != null && itemref.getCfi().isSameIndirection(cfiArea.annotation.getCfi())) {
				JSONObject data = new JSONObject();
				data.put("type", cfiArea.type);
				if (cfiArea.annotation.getCfi() != null) {
					data.put("startCfi", cfiArea.annotation.getCfi().getStartString());
					data.put("endCfi", cfiArea.annotation.getCfi().getEndString());
				}
				annotationsData.put(data);
			}
			if (annotationsData.length() > 0) {
				webView.calculateAnnotations(annotationsData);
			}
		} catch (Exception e) {
	
		}
	}

	/**
	 * Valid only while content is set, the web view has finished loading, and it holds the very
	 * itemref its side of content expects.
	 */
	private boolean isWebViewValid(EpubWebView webView) {
		if (content == null) {
			return false;
		}
		Itemref itemref = webView == leftWebView ? content.left : content.right;
		return itemref != null && webView.isLoaded() && webView.getItemref() == itemref;
	}

	/**
	 * Decided by the itemref with the lower index, so content must be non-null.
	 */
	private boolean isTwoPageMode() {
		Itemref itemref = content.getItemref();
		return itemref.isTwoPageMode(params.pageProgressionDirection);
	}

	/**
	 * The child rects must come first, because calculateFrameRect derives the frame from them.
	 */
	private void calculateRect() {
		calculateWebViewRect(true);
		calculateWebViewRect(false);
		calculateFrameRect();
	}

	/**
	 * Sizes and places one child web view. Reflowable frames use the column size; pre-paginated
	 * frames fit their viewport with a density-snapped scale. Horizontal placement depends on
	 * frameType and two-page mode, and the rect is centred vertically.
	 */
	private void calculateWebViewRect(boolean forFirstFrame) {
		if (destroyed) {
			return;
		}

		Itemref itemref = forFirstFrame ? content.left : content.right;
		Variables variables = forFirstFrame ? leftVars : rightVars;
		if (itemref == null) {
			variables.rect.setEmpty();
			return;
		}
		boolean reflowable = itemref.getRenditionLayout() == RenditionLayout.REFLOWABLE;

		int width = initialWidth - framePadding.left - framePadding.right;
		if (itemref.isSyntheticSpreaded()) {
			width /= 2;
		}
		int height = initialHeight - framePadding.top - framePadding.bottom;

		if (reflowable) {
			width -= (settings.padding.getOuter() + settings.padding.getInner());
			// For a synthetic spread contentWidth covers both columns plus the gap, for example
			// (480 + 20) × 2 = 1000. It is kept unless both itemrefs are present and this one has
			// pages, in which case frameType becomes LEFT or RIGHT and width stays one column.
			int contentWidth = itemref.isSyntheticSpreaded() ? (width + settings.padding.getInner()) * 2 : width;
			
			if (itemref.getPageCount() >= 1 && content.isFullItemrefs()) {
				frameType = forFirstFrame ? EpubSettings.FrameType.LEFT : EpubSettings.FrameType.RIGHT;
			} else {
				width = contentWidth;
			}
			height -= (settings.padding.getTop() + settings.padding.getBottom());
		} else {
			int viewportWidth = itemref.getRenditionViewportWidth();
			int viewportHeight = itemref.getRenditionViewportHeight();
			if (viewportWidth > 0 && viewportHeight > 0) {
				float contentRatio = (float) viewportWidth / viewportHeight;
				float displayRatio = (float) width / height;

				int contentWidth;
				int contentHeight;
				// A viewport narrower than the area is height-limited. Example: viewport 600x800
				// (0.75) in 1080x1600 (0.675) is width-limited, so contentWidth is 1080.
				if (contentRatio <= displayRatio) {
					contentWidth = Math.round(height * contentRatio);
				} else {
					contentWidth = width;
				}

				// initial scale rounded to a whole percentage of the display density
				float contentRatioForWidth = (float) contentWidth / viewportWidth;
				// Snapped to whole percents divided by density: 1080/600 = 1.8 at density 2 gives
				// round(90) × 2 / 100 = 1.8, and a ratio of 1.234 gives round(61.7) = 62, so 1.24.
				// The page is then 1080x1440.
				float initialScale = Math.round(contentRatioForWidth * 100 / getResources().getDisplayMetrics().density) * getResources().getDisplayMetrics().density / 100;
				contentHeight = (int) (viewportHeight * initialScale);

				variables.initialScale = initialScale;
				contentWidth = (int) (viewportWidth * initialScale);
				width = contentWidth;
				height = contentHeight;
			}
		}

		if (frameType == EpubSettings.FrameType.LEFT) {
			if (isTwoPageMode() && reflowable) {
				variables.rect.left = settings.padding.getOuter();
				variables.rect.right = variables.rect.left + width;
			} else {
				variables.rect.right = initialWidth - framePadding.right - (reflowable ? settings.padding.getInner() : 0);
				variables.rect.left = variables.rect.right - width;
			}
		} else if (frameType == EpubSettings.FrameType.RIGHT) {
			if (isTwoPageMode() && reflowable) {
				variables.rect.right = initialWidth - settings.padding.getOuter();
				variables.rect.left = variables.rect.right - width;
			} else {
				variables.rect.left = framePadding.left + (reflowable ? settings.padding.getInner() : 0);
				variables.rect.right = variables.rect.left + width;
			}
		} else {
			if (isTwoPageMode()) {
				variables.rect.left = framePadding.left + (reflowable ? settings.padding.getOuter() : 0);
				variables.rect.right = variables.rect.left + width;
			} else {
				Log.i("LayoutTrace", "1");
				int dx = (framePadding.left - framePadding.right) / 2;
				if (itemref.isNotSpreaded()) {
					dx += (reflowable ? (settings.padding.getOuter() - settings.padding.getInner()) / 2 : 0);
					variables.rect.left = (initialWidth - width) / 2 + dx;
					variables.rect.right = variables.rect.left + width;
				} else if (forFirstFrame) {
					variables.rect.right = initialWidth / 2 + (reflowable ? -(settings.padding.getInner()) : 0) + dx;
					variables.rect.left = variables.rect.right - width;
				} else {
					variables.rect.left = initialWidth / 2 + (reflowable ? (settings.padding.getInner()) : 0) + dx;
					variables.rect.right = variables.rect.left + width;
				}
			}
		}
		// Half of the top and bottom padding difference is added to centre the frame, for example
		// height 1440 in 1600 with no padding gives top 80.
		int dy = (framePadding.top - framePadding.bottom) + (reflowable ? (settings.padding.getTop() - settings.padding.getBottom()) : 0);

		dy /= 2;
		variables.rect.top = (initialHeight - height) / 2 + dy;
		variables.rect.bottom = variables.rect.top + height;
	}

	/**
	 * The frame is the bounding box of both rects. With one side empty in a synthetic spread
	 * outside two-page mode it is doubled in width towards the missing side. Reflowable padding
	 * and then frame padding are added, after which fitScale and the divider position are derived.
	 */
	private void calculateFrameRect() {
		final Rect rect = new Rect();
		if (leftVars.rect.isEmpty()) {
			if (content.isSyntheticSpread() && !isTwoPageMode()) {
				rect.set(rightVars.rect.right - rightVars.rect.width() * 2, rightVars.rect.top, rightVars.rect.right, rightVars.rect.bottom);
			} else {
				rect.set(rightVars.rect);
			}
		} else if (rightVars.rect.isEmpty() && !isTwoPageMode()) {
			if (content.isSyntheticSpread()) {
				rect.set(leftVars.rect.left, leftVars.rect.top, leftVars.rect.left + leftVars.rect.width() * 2, leftVars.rect.bottom);
			} else {
				rect.set(leftVars.rect);
			}
		} else {
			Log.i("LayoutTrace", "2");
			int width = Math.max(leftVars.rect.width(), rightVars.rect.width());
			rect.left = leftVars.rect.right - width;
			rect.top = Math.min(leftVars.rect.top, rightVars.rect.top);
			rect.right = rightVars.rect.left + width;
			rect.bottom = Math.max(leftVars.rect.bottom, rightVars.rect.bottom);
		}

		if (content.getRenditionLayout() == RenditionLayout.REFLOWABLE) {
			int l, r;
			switch (frameType) {
				case LEFT:
					l = -settings.padding.getOuter();
					r = settings.padding.getInner();
					break;
				case RIGHT:
					l = -settings.padding.getInner();
					r = settings.padding.getOuter();
					break;
				default:
					l = -settings.padding.getOuter();
					r = content.isSyntheticSpread() ? settings.padding.getOuter() : settings.padding.getInner();
					break;
			}
			rect.left += l;
			rect.top -= settings.padding.getTop();
			rect.right += r;
			rect.bottom += settings.padding.getBottom();
		}

		frameRect.set(rect.left - framePadding.left, rect.top - framePadding.top, rect.right + framePadding.right, rect.bottom + framePadding.bottom);
		// Example: a 1080x1440 frame in a 1080x1600 view gives min(2, 1.111, maxScale) = 1.111.
		// Results under 1 become 1, and results within 0.01 of 1 become exactly 1.
		fitScale = Math.min(Math.min(initialWidth / (float) frameRect.width() * 2, initialHeight / (float) frameRect.height()), settings.maxScale);
		fitScale = Math.max(fitScale, 1.0f);

		if (Math.abs(fitScale - 1) < 0.01f) {
			fitScale = 1;
		}

		frameRect_S.set(frameRect);
		// The divider sits inside the right edge for LEFT frames, inside the left edge for RIGHT
		// frames and at the centre otherwise, spanning the frame minus its top and bottom padding.
		if (dividerDrawable != null && !content.isNotSpreaded()) {
			if (dividerDrawable.getIntrinsicWidth() > 0) {
				switch (frameType) {
					case LEFT:
						dividerRect.right = frameRect_S.right;
						dividerRect.left = dividerRect.right - dividerDrawable.getIntrinsicWidth();
						break;
					case RIGHT:
						dividerRect.left = frameRect_S.left;
						dividerRect.right = frameRect_S.left + dividerDrawable.getIntrinsicWidth();
						break;
					default:
						dividerRect.left = frameRect_S.centerX() - dividerDrawable.getIntrinsicWidth() / 2;
						dividerRect.right = dividerRect.left + dividerDrawable.getIntrinsicWidth();
						break;
				}
				dividerRect.top = frameRect_S.top + framePadding.top;
				dividerRect.bottom = frameRect_S.bottom - framePadding.bottom;
			}
		}
	}

	/**
	 * Any change of the visible window frame from its first value counts as the keyboard showing,
	 * whatever caused it.
	 */
	private boolean isKeyboardShowing() {
		return !NamoUtil.equals(initialGlobalRect, currentGlobalRect);
	}

	/**
	 * The manager is told even when no web view had focus.
	 */
	private void hideKeyboard() {
		if (focusedWebView != null) {
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focusedWebView.getWindowToken(), 0);
		}

		if (manager != null) {
			manager.onHideKeyboard(EpubContentView.this);
		}
	}

	/**
	 * Checks the left rect first, so where the two overlap the left web view wins.
	 */
	private EpubWebView findChildFromPoint(MotionEvent e) {
		if (contains_D(leftVars.rect, e)) {
			return leftWebView;
		} else if (contains_D(rightVars.rect, e)) {
			return rightWebView;
		}
		return null;
	}

	private boolean dispatchTouchEventToChild(View child, MotionEvent e) {
		// Changes the event's location in place to the child's coordinates before handing it over.
		e.setLocation(getX_DtoI(child, Math.round(e.getX())), getY_DtoI(child, Math.round(e.getY())));
		return child.dispatchTouchEvent(e);
	}

	/**
	 * Sends the child a DOWN and an UP made from copies of e, then recycles the copies. The caller
	 * still owns e.
	 */
	private void dispatchClickEventToChild(View child, MotionEvent e) {
		MotionEvent e1 = MotionEvent.obtain(e);
		e1.setAction(MotionEvent.ACTION_DOWN);
		MotionEvent e2 = MotionEvent.obtain(e);
		e2.setAction(MotionEvent.ACTION_UP);
		dispatchTouchEventToChild(child, e1);
		dispatchTouchEventToChild(child, e2);
		e1.recycle();
		e2.recycle();
	}

	/**
	 * Example: scale 2 with pivot 0 and translation (-100,-50) maps (0,0) to (-100,-50). The
	 * values are truncated to ints.
	 */
	private void updateOrigin() {
		Matrix matrix = new Matrix();
		matrix.postScale(getScaleX(), getScaleY(), getPivotX(), getPivotY());
		matrix.postTranslate(getTranslationX(), getTranslationY());
		float[] m = new float[]{0, 0};
		matrix.mapPoints(m);
		origin.x = (int) m[0];
		origin.y = (int) m[1];
	}

	/**
	 * Without encryption the file is decoded as is. With encryption ".enc" is appended, the first
	 * 1040 bytes are XORed with a SHA-1 digest of a fixed string repeated in turn, and the rest is
	 * copied unchanged. Any failure returns null.
	 */
	private Bitmap getBitmap(String path) {
		if (path != null) {
			try {
				MessageDigest md;
				byte[] key = null;
				if (settings.useEncryptedThumbnail) {
					path += ".enc";
					md = MessageDigest.getInstance("SHA1");
					key = md.digest("NamoEpubLibrary".getBytes());
				} else {
					return BitmapFactory.decodeFile(path);
				}
				FileInputStream fis = null;
				ByteArrayOutputStream baos = null;
				try {
					fis = new FileInputStream(new File(path));
					baos = new ByteArrayOutputStream();
					int i;
					byte[] b = new byte[1];
					byte[] buffer = new byte[4096];
					// only the first 1040 bytes are xor-encrypted
					for (i = 0; i < 1040; ++i) {
						fis.read(b, 0, 1);
						b[0] ^= key[i % key.length];
						baos.write(b[0]);
					}
					while ((i = fis.read(buffer, 0, buffer.length)) != -1) {
						baos.write(buffer, 0, i);
					}
					fis.close();
					Bitmap bitmap = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.size());
					baos.close();
					return bitmap;
				} catch (Exception e) {
				} finally {
					try {
						if (fis != null) {
							fis.close();
						}
					} catch (Exception e) {
					}
					try {
						if (baos != null) {
							baos.close();
						}
					} catch (Exception e) {
					}
				}
			} catch (NoSuchAlgorithmException e) {
			}
		}
		return null;
	}

	/**
	 * Adds the translation that places the mapped frame. A frame narrower than the view is
	 * anchored by frameType (LEFT to the right edge, RIGHT to the left edge, FULL centred); a
	 * wider one is left alone if it covers the view, or pulled so no gap shows. For example rect
	 * 50..2210 gives tx = -50. Vertical placement centres or clamps the same way.
	 */
	private float[] getScaleMatrixValue(Matrix matrix, RectF rect) {
		float tx, ty;
		if (rect.width() <= initialWidth) {
			tx = frameType == EpubSettings.FrameType.LEFT ? initialWidth - rect.right : (frameType == EpubSettings.FrameType.RIGHT ? -rect.left : initialWidth / 2 - rect.centerX());
		} else {
			tx = rect.left <= 0 && rect.right >= initialWidth ? 0 : (rect.left < 0 ? initialWidth - rect.right : -rect.left);
		}
		if (rect.height() <= initialHeight) {
			ty = initialHeight / 2 - rect.centerY();
		} else {
			ty = rect.top <= 0 && rect.bottom >= initialHeight ? 0 : (rect.top < 0 ? initialHeight - rect.bottom : -rect.top);
		}
		matrix.postTranslate(tx, ty);
		float[] values = new float[9];
		matrix.getValues(values);
		return values;
	}

	interface Listener {
		void onScaleChanged(EpubContentView contentView, float newScale, float oldScale);

		void onFinished(EpubContentView contentView);

		void onHideKeyboard(EpubContentView contentView);

		/**
		 * rect is non-null only for noteref taps. x and y are in _C coordinates, or 0,0 for link
		 * clicks reported by the bridge.
		 */
		void onClick(EpubContentView contentView, Rect rect, int x, int y, Itemref itemref, String nodeName, Map<String, String> attributes);

		/**
		 * Returning true means the double tap was handled, so zoom is skipped.
		 */
		boolean onDblClick(EpubContentView contentView, int x, int y, Itemref itemref, String nodeName, Map<String, String> attributes);

		boolean onFling(EpubContentView contentView, MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);

		void onAnnotationSelected(EpubContentView contentView, EpubAnnotation annotation, Rect rect, EpubSettings.ViewDirection viewDirection);

		void onNoteClick(EpubContentView contentView, EpubAnnotation annotation, Rect rect, EpubSettings.ViewDirection viewDirection);

		void onSelectionCleared(EpubContentView contentView);

		boolean onMediaOverlayClick(EpubContentView epubContentView, Itemref itemref, String locatorStr);

		void onMediaOverlayStateChanged(EpubContentView epubContentView, Itemref itemref, JSONObject result);

		void onApiCalled(EpubContentView contentView, Itemref itemref, JSONObject data);

		void onTTSChanged(EpubContentView contentView, Itemref itemref, JSONObject data);
	}

	/**
	 * The itemrefs shown in the left and right frames. Layout, spread and rendition questions are
	 * answered from getItemref(), the one with the lower index, or whichever is present; with
	 * neither present those methods fail.
	 */
	static class Content {
		Itemref left;
		Itemref right;
		int index;

		public boolean isEmpty() {
			return left == null && right == null;
		}

		public boolean isFullItemrefs() {
			return left != null && right != null;
		}

		public Itemref getItemref() {
			if (left == null) {
				return right;
			} else if (right == null) {
				return left;
			} else {
				return left.getIndex() <= right.getIndex() ? left : right;
			}
		}

		/**
		 * Both return null unless both sides are set. Equal indexes make each of them return left.
		 */
		public Itemref getAfterItemref() {
			return (left == null || right == null) ? null : (left.getIndex() >= right.getIndex() ? left : right);
		}

		public Itemref getBeforeItemref() {
			return (left == null || right == null) ? null : (left.getIndex() <= right.getIndex() ? left : right);
		}

		public boolean isReflowableLayout() {
			return getItemref().getRenditionLayout() == RenditionLayout.REFLOWABLE;
		}

		public boolean isPrePageinatedLayout() {
			return getItemref().getRenditionLayout() == RenditionLayout.PRE_PAGINATED;
		}

		public RenditionLayout getRenditionLayout() {
			return getItemref().getRenditionLayout();
		}

		public boolean isSyntheticSpread() {
			return getItemref().isSyntheticSpreaded();
		}

		public boolean isNotSpreaded() {
			return getItemref().isNotSpreaded();
		}
	}

	/**
	 * Holds the view through a weak reference so queued messages do not keep it alive. Example
	 * with loadingDelay 500: requests at 0 ms and 100 ms get checksums 1 and 2; the message
	 * carrying 1 arrives at 500 ms and is ignored, and the one carrying 2 calls normalize() at 600
	 * ms.
	 */
	private static class ThumbnailHandler extends Handler {
		/**
		 * Normalizes the content after the loading delay while the thumbnail is shown;
		 * requests superseded by a newer one are dropped by checksum.
		 */
		private final static int MSG_DISPLAY_THUMBNAIL_REQUESTED = 1;
		private final static int MSG_INTERNAL_DELAY = 2;
		private WeakReference<EpubContentView> ref;
		private int checksum = 0;

		ThumbnailHandler(EpubContentView epubContentView) {
			ref = new WeakReference<>(epubContentView);
		}

		@Override
		public void handleMessage(Message msg) {
			if (ref == null)
				return;

			if (ref.get() == null)
				return;

			switch (msg.what) {
				case MSG_DISPLAY_THUMBNAIL_REQUESTED:
					checksum += 1;

					LogUtil.d("THUMBNAIL_DISPLAY", "MSG_REQUESTED, checksum : " + checksum);
					// send delayed message.
					Message delayMsg = new Message();
					delayMsg.what = MSG_INTERNAL_DELAY;
					delayMsg.arg1 = checksum;
					sendMessageDelayed(delayMsg, ref.get().settings.loadingDelay);
					break;

				case MSG_INTERNAL_DELAY:
					if (checksum == msg.arg1) {
						ref.get().normalize();

						LogUtil.d("THUMBNAIL_DISPLAY", "MSG_INTERNAL_DELAY, checksum checked, " + checksum);
					}
					break;
			}
		}
	}

	/**
	 * Adds an onUp callback, made on ACTION_UP before the base detector processes the event, for
	 * listeners that implement MyGestureListener.
	 */
	public static class ModifyGestureDetector extends GestureDetector {
		MyGestureListener myGestureListener;

		public ModifyGestureDetector(Context context, OnGestureListener listener) {
			super(context, listener);
			init(listener);
		}

		void init(OnGestureListener listener) {
			if (listener instanceof MyGestureListener) {
				myGestureListener = (MyGestureListener) listener;
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			if (ev.getAction() == MotionEvent.ACTION_UP) {
				if (myGestureListener != null) {
					myGestureListener.onUp(ev);
				}
			}
			return super.onTouchEvent(ev);
		}

		public interface MyGestureListener {
			boolean onUp(MotionEvent e);
		}
	}
}
