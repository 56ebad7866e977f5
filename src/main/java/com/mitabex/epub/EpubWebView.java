/*
 * Shows one EPUB spine item in a WebView and exchanges JSON with a page-side script through a
 * JavaScript bridge. Loads across all instances go one at a time through static queues: load()
 * enqueues, and loadNext() starts the first live view, taking content-queue views before
 * research-queue views. The next view starts only after the current one reports onLoaded. The load
 * itself runs in steps: _load calls loadUrl, onPageFinished asks the page whether window.namo
 * exists, onCheckScript sends finishLoad, and the onLoaded callback sets loaded. Commands go to
 * namo.executeFunction, and replies reach onCallback, which routes them to Listener by
 * callbackName and drops replies that carry a stale checksum.
 */
package com.mitabex.epub;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mitabex.epub.model.Epub;
import com.mitabex.epub.model.PackageDocument;
import com.mitabex.epub.model.TextInput;
import com.mitabex.epub.model.attr.RenditionLayout;
import com.mitabex.util.LogUtil;
import com.mitabex.util.NamoUtil;

import java.util.LinkedList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registered as its own bridge object, so page script reaches onCallback and onCheckScript through
 * this instance.
 */
class EpubWebView extends WebView implements EpubBridge {

	private final static String TAG = EpubWebView.class.getSimpleName();

	private final static String TAG_JAVASCRIPT = "javascript";
	/**
	 * The bridge is registered under this name, and onPageFinished builds its script with the same
	 * name, so both must match.
	 */
	private final static String BRIDGE = "namo_bridge";

	/**
	 * Static queues and current are shared by every instance of every manager; the static
	 * synchronized methods guard them with the class lock.
	 */
	private static LinkedList<EpubWebView> contentQueue = new LinkedList<>();
	private static LinkedList<EpubWebView> researchQueue = new LinkedList<>();
	/**
	 * The view whose load was started last; it is taken out of its queue when started, so clear
	 * methods check it separately.
	 */
	private static EpubWebView current = null;

	private Listener listener;
	private EpubSettings settings;

	private EpubDBImpl db;
	private Epub epub;
	/**
	 * Identifies the owning manager, so the clear methods remove only that manager's views.
	 */
	private final int managerHashcode;
	/**
	 * Chooses the queue: true puts the view in contentQueue, which loadNext serves first; false
	 * puts it in researchQueue.
	 */
	private boolean addToContent;

	private boolean destroyed;
	private boolean loaded, loadRequested;
	/**
	 * loadingTime holds the start timestamp in _load and is replaced by the elapsed milliseconds
	 * in onCheckScript. checksum is raised by every load, every stopLoading and every checksummed
	 * command, so only the newest reply is accepted.
	 */
	private long loadingTime = 0, checksum = 0;

	private String url;
	private PackageDocument.Spine.Itemref itemref;
	/**
	 * The size the view must have before the page is requested; _load waits until getWidth and
	 * getHeight equal it.
	 */
	private Rect bounds = new Rect();

	static synchronized void clearQueue(int managerHashcode) {
		clearContentQueue(managerHashcode);
		clearResearchQueue(managerHashcode);
	}

	static synchronized void clearContentQueue(int managerHashcode) {
		// The loop walks a copy because removeFromQueue removes from contentQueue while the loop
		// runs.
		for (EpubWebView epubWebView : new LinkedList<>(contentQueue))
			if (epubWebView.managerHashcode == managerHashcode) {
				removeFromQueue(epubWebView);
			}
		// current has already been polled out of its queue, so it is matched here by queue type
		// and manager.
		if (current != null && current.addToContent && current.managerHashcode == managerHashcode) {
			removeFromQueue(current);
		}
	}

	static synchronized void clearResearchQueue(int managerHashcode) {
		for (EpubWebView epubWebView : new LinkedList<>(researchQueue))
			if (epubWebView.managerHashcode == managerHashcode) {
				removeFromQueue(epubWebView);
			}
		if (current != null && !current.addToContent && current.managerHashcode == managerHashcode) {
			removeFromQueue(current);
		}
	}

	/**
	 * Stops an in-flight or pending load through the overridden stopLoading, which raises
	 * checksum, so replies from that page are then ignored. It removes the view from its queue and
	 * releases current when this view holds it.
	 */
	static synchronized void removeFromQueue(EpubWebView epubWebView) {
		if (isInQueue(epubWebView)) {
			epubWebView.stopLoading();
		}
		if (epubWebView.addToContent) {
			contentQueue.remove(epubWebView);
		} else {
			researchQueue.remove(epubWebView);
		}
		if (current == epubWebView) {
			current = null;
		}
	}

	static synchronized boolean isInQueue(EpubWebView epubWebView) {
		return current == epubWebView ||
				contentQueue.contains(epubWebView) ||
				researchQueue.contains(epubWebView);
	}

	/**
	 * Returns without action while current is still loading, so only one page loads at a time.
	 * Destroyed views polled from a queue are discarded. If a research view is loading, content
	 * views queued later wait until it finishes.
	 */
	static synchronized void loadNext() {
		if (current != null && !current.loaded)
			return;

		current = null;
		EpubWebView epubWebView;
		while (contentQueue.size() > 0) {
			epubWebView = contentQueue.pollFirst();
			if (!epubWebView.destroyed) {
				current = epubWebView;
				break;
			}
		}
		if (current == null) {
			while (researchQueue.size() > 0) {
				epubWebView = researchQueue.pollFirst();
				if (!epubWebView.destroyed) {
					current = epubWebView;
					break;
				}
			}
		}
		if (current != null) {
			current._load();
		}
	}

	EpubWebView(final EpubManagerImpl manager, boolean addToContent, Listener listener) {
		super(manager.getContext());
		settings = manager.getSettings();
		db = manager.getDB();
		epub = manager.getEpub();
		managerHashcode = manager.hashCode();
		this.addToContent = addToContent;
		this.listener = listener;

		addJavascriptInterface(this, BRIDGE);

		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollbarOverlay(false);
		setHorizontalFadingEdgeEnabled(false);
		// Consumes ACTION_MOVE when the manager has no scroll item, so the WebView does not scroll
		// its content on drag; every other action passes through.
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return !manager.hasScrollItem() && (event.getAction() == MotionEvent.ACTION_MOVE);
			}
		});
		setScrollContainer(false);
		setFocusable(true);
		setFocusableInTouchMode(true);

		setWebViewClient(new Client());
		setWebChromeClient(new ChromeClient());

		if (LogUtil.DEBUG && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			setWebContentsDebuggingEnabled(true);
		}

		WebSettings webSettings = getSettings();
		webSettings.setPluginState(WebSettings.PluginState.ON);
		// With useCache off, LOAD_CACHE_ELSE_NETWORK is used; load() and destroy() also clear the
		// cache in that case.
		webSettings.setCacheMode(this.settings.useCache ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_CACHE_ELSE_NETWORK);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setSupportZoom(false); // 확대 축소 사용 금지
		webSettings.setAllowFileAccess(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			webSettings.setMediaPlaybackRequiresUserGesture(false);
		}
		// Keyboard
		webSettings.setNeedInitialFocus(false);

		// Geo Localtion
		webSettings.setGeolocationEnabled(true);

		// Font Size
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// A fixed 100% text zoom keeps the system font scale from resizing book text; font
			// size is set through changeStyle instead.
			webSettings.setTextZoom(100);
		}

		addOnLayoutChangeListener(new OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				EpubWebView.this.listener.onLayoutChange(left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
				// A _load that found the wrong size did nothing, so the layout pass that brings
				// this current view to the bounds size starts the request. loadRequested stops a
				// second loadUrl.
				if (EpubWebView.this == current && right - left == bounds.width() && bottom - top == bounds.height()) {
					_load();
				}
			}
		});
	}

	@Override
	public void destroy() {
		// Removed first so that loadNext never picks this view again; the destroyed flag set at
		// the end also makes the bridge, execJavascript and queued runnables do nothing.
		removeFromQueue(this);
		setWebChromeClient(null);
		setWebViewClient(null);
		getSettings().setJavaScriptEnabled(false);
		removeJavascriptInterface(BRIDGE);
		try {
			if (settings == null || !settings.useCache) {
				clearCache(true);
			}
			freeMemory();
		} catch (Exception e) {
			// do nothing
		}
		super.destroy();

		settings = null;
		db = null;
		epub = null;
		listener = null;

		itemref = null;
		destroyed = true;
	}

	@Override
	public void computeScroll() {
		// For reflowable items the default scroller step is skipped, so fling animations do not
		// move the content; when itemref is null the default applies.
		if (itemref == null || itemref.getRenditionLayout() != RenditionLayout.REFLOWABLE) {
			super.computeScroll();
		}
	}

	@Override
	public boolean performLongClick() {
		// Consumes the long press without calling super, so the view's long-click listener and
		// context menu are not invoked.
		return true;
	}

	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
		// Touch-driven over-scroll returns true without scrolling; for pre-paginated items the
		// deltas are zeroed, so only non-pre-paginated items scroll programmatically.
		if (isTouchEvent) {
			return true;
		}
		if (itemref != null && itemref.getRenditionLayout() == RenditionLayout.PRE_PAGINATED) {
			return super.overScrollBy(0, 0, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
		} else {
			return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
		}
	}

	PackageDocument.Spine.Itemref getItemref() {
		return itemref;
	}

	boolean isLoaded() {
		return loaded;
	}

	synchronized void load(PackageDocument.Spine.Itemref itemref, String url, Rect bounds, boolean addFirst) {
		if (destroyed)
			return;

		// removeFromQueue runs before the new fields are set because its stopLoading clears
		// itemref and the loaded flags. The following checksum++ then invalidates replies from any
		// earlier page.
		if (settings == null || !settings.useCache) {
			clearCache(true);
		}
		removeFromQueue(this);

		this.itemref = itemref;
		this.url = url;
		this.bounds.set(bounds);

		this.loaded = false;
		this.loadRequested = false;
		checksum++;

		boolean isPrePaginated = itemref.getRenditionLayout() == RenditionLayout.PRE_PAGINATED;

		WebSettings settings = getSettings();
		// SVG items get a wide viewport fitted to the screen; other items use a wide viewport only
		// for pre-paginated layout on KitKat and later.
		if ("image/svg+xml".equals(itemref.getItem().getMediaType().toLowerCase(Locale.ENGLISH))) { // svg일때
			settings.setUseWideViewPort(true);
			settings.setLoadWithOverviewMode(true);
		} else {
			settings.setUseWideViewPort(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && isPrePaginated);
			settings.setLoadWithOverviewMode(false);
		}

		synchronized (EpubWebView.class) {
			// addFirst places the view ahead of the views already waiting in its queue; loadNext
			// starts it now only if nothing else is loading.
			LinkedList<EpubWebView> queue = addToContent ? contentQueue : researchQueue;
			if (addFirst) {
				queue.addFirst(this);
			} else {
				queue.addLast(this);
			}
		}

		loadNext();
	}

	@Override
	public void stopLoading() {
		// Also called by removeFromQueue; raising checksum here makes replies from the aborted
		// page fail the checks in onCallback and onCheckScript.
		checksum++;
		itemref = null;
		loaded = false;
		loadRequested = false;
		super.stopLoading();
	}

	void changePage(final int page) {
		if (destroyed)
			return;

		// Needs itemref set by load. Reflowable pages change at once, and other layouts wait 50
		// ms; execJavascript drops the command if the page has not reported onLoaded.
		final int DELAY = itemref.isReflowableLayout() ? 0 : 50;
		postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject json = new JSONObject();
					json.put("functionName", "changePage");
					json.put("page", page);
					execJavascript(json, true);
				} catch (Exception e) {
					// do nothing
				}
			}
		}, DELAY);
	}

	/**
	 * Like every command below, this builds a JSON call for namo.executeFunction and silently
	 * drops it if the JSON fails or the view is not loaded.
	 */
	void insertStyle(String inlineCssStyle) {
		try {
			JSONObject json = new JSONObject();
			json.put("functionName", "insertStyle");
			json.put("inlineCssStyle", inlineCssStyle);
			execJavascript(json, true);
		} catch (Exception e) {
			// do nothing
		}
	}

	void changeStyle(EpubSettings.Style style) {
		try {
			JSONObject json = new JSONObject();
			json.put("functionName", "changeStyle");
			json.put("fontSize", style.fontSize);
			json.put("fontFamily", style.fontFamily);
			json.put("lineHeight", style.lineHeight);
			json.put("initialize", false);
			execJavascript(json, true);
		} catch (Exception e) {
			// do nothing
		}
	}

	void changeTheme(EpubSettings.Theme theme) {
		try {
			JSONObject json = new JSONObject();
			json.put("functionName", "changeTheme");
			json.put("textColor", theme.getTextColorString());
			json.put("initialize", false);
			execJavascript(json, true);
		} catch (Exception e) {
			// do nothing
		}
	}

	/**
	 * Sent with a checksum, so only the reply to the newest checksummed command is passed to
	 * onCalculated listeners.
	 */
	void calculateCfiPages(JSONArray cfis) {
		try {
			JSONObject json = new JSONObject();
			json.put("functionName", "calculateCfiPages");
			json.put("cfis", cfis);
			execJavascript(json, true);
		} catch (Exception e) {
			// do nothing
		}
	}

	void calculateFragmentPages(JSONObject fragments) {
		try {
			JSONObject json = new JSONObject();
			json.put("functionName", "calculateFragmentPages");
			json.put("fragments", fragments);
			execJavascript(json, true);
		} catch (Exception e) {
			// do nothing
		}
	}

	/**
	 * Media, hit-test, selection and TTS commands go without a checksum, so their replies are not
	 * filtered as stale.
	 */
	void playMediaOverlay(String fragment) {
		try {
			JSONObject json = new JSONObject();
			json.put("functionName", "playMediaOverlay");
			json.put("fragment", fragment);
			execJavascript(json, false);
		} catch (Exception e) {
			// do nothing
		}
	}

	void pauseMediaOverlay() {
		try {
			JSONObject json = new JSONObject();
			json.put("functionName", "pauseMediaOverlay");
			execJavascript(json, false);
		} catch (Exception e) {
			// do nothing
		}
	}

	void hitClick(String href) {
		try {
			listener.onLinkClick(href);
		} catch (Exception e) {
			// do nothing
		}
	}

	void hitTest(PointF point) {
		try {
			JSONObject json = new JSONObject();
			json.put("functionName", "hitTest");
			json.put("percentageX", point.x);
			json.put("percentageY", point.y);
			execJavascript(json, false);
		} catch (Exception e) {
			// do nothing
		}
	}

	void setInputText(String id) {
		try {
			JSONObject json = new JSONObject();
			json.put("functionName", "setInputText");
			// The value is escaped with NamoUtil.escape before it goes into the JSON.
			json.put("text", NamoUtil.escape(id));
			execJavascript(json, false);
		} catch (Exception e) {
			// do nothing
		}
	}

	/**
	 * prevTextLength and nextTextLength are passed unchanged alongside the escaped keyword.
	 */
	void search(String keyword, int prevTextLength, int nextTextLength) {
		try {
			JSONObject json = new JSONObject();
			json.put("functionName", "search");
			json.put("keyword", NamoUtil.escape(keyword));
			json.put("prevTextLength", prevTextLength);
			json.put("nextTextLength", nextTextLength);
			execJavascript(json, true);
		} catch (Exception e) {
			// do nothing
		}
	}

	void playMedia() {
		try {
			JSONObject json = new JSONObject();
			json.put("functionName", "playMedia");
			execJavascript(json, false);
		} catch (Exception e) {
			// do nothing
		}
	}

	void pauseMedia(boolean onlyPauseVideo) {
		try {
			JSONObject json = new JSONObject();
			json.put("functionName", "pauseMedia");
			json.put("onlyPauseVideo", onlyPauseVideo);
			execJavascript(json, false);
		} catch (Exception e) {
			// do nothing
		}
	}

	void startTTS(String startPage) {
		try {
			JSONObject json = new JSONObject();
			json.put("functionName", "startTTS");
			json.put("startPage", startPage);
			execJavascript(json, false);
		} catch (Exception e) {
			// do nothing
		}
	}
	void nextTTS() {
		try {
			JSONObject json = new JSONObject();
			json.put("functionName", "nextTTS");
			execJavascript(json, false);
		} catch (Exception e) {
			// do nothing
		}
	}
	void pauseTTS() {
		try {
			JSONObject json = new JSONObject();
			json.put("functionName", "pauseTTS");
			execJavascript(json, false);
		} catch (Exception e) {
			// do nothing
		}
	}
	void stopTTS() {
		try {
			JSONObject json = new JSONObject();
			json.put("functionName", "stopTTS");
			execJavascript(json, false);
		} catch (Exception e) {
			// do nothing
		}
	}

	/**
	 * Reads item[1] to item[11] and never reads item[0]. An array shorter than 12 entries, or a
	 * non-numeric field, throws, the catch swallows it, and no command is sent.
	 */
	void setTTSData(String[] item) {
		try {
			JSONObject json = new JSONObject();
			json.put("sentence", Integer.valueOf(item[1]));
			json.put("sentenceMode", item[2]);
			json.put("tt_xx", Integer.valueOf(item[3]));
			json.put("tt_use", Boolean.valueOf(item[4]));
			json.put("tt_now", Integer.valueOf(item[5]));
			json.put("tt_total", Integer.valueOf(item[6]));
			json.put("tt_break_sentence", Integer.valueOf(item[7]));
			json.put("tt_break_now", Integer.valueOf(item[8]));
			json.put("tt_break_total", Integer.valueOf(item[9]));
			json.put("tt_break_xx", Integer.valueOf(item[10]));
			json.put("tt_break_xx_end", Integer.valueOf(item[11]));

			json.put("functionName", "setTTSData");
			execJavascript(json, false);
		} catch (Exception e) {
			// do nothing
		}
	}

	void startSelection(PointF point) {
		try {
			JSONObject json = new JSONObject();
			json.put("functionName", "startSelection");
			json.put("percentageX", point.x);
			json.put("percentageY", point.y);
			execJavascript(json, false);
		} catch (Exception e) {
			// do nothing
		}
	}

	void changeSelectionBounds(boolean start, PointF point) {
		try {
			JSONObject json = new JSONObject();
			json.put("functionName", "changeSelectionBounds");
			json.put("start", start);
			json.put("percentageX", point.x);
			json.put("percentageY", point.y);
			execJavascript(json, false);
		} catch (Exception e) {
			// do nothing
		}
	}

	void confirmSelection() {
		try {
			JSONObject json = new JSONObject();
			json.put("functionName", "confirmSelection");
			execJavascript(json, false);
		} catch (Exception e) {
			// do nothing
		}
	}

	void calculateAnnotations(final JSONArray annotations) {
		// Runs after 300 ms; if the page has still not reported onLoaded by then, execJavascript
		// drops the command.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject json = new JSONObject();
					json.put("functionName", "calculateAnnotations");
					json.put("annotations", annotations);
					execJavascript(json, true);
				} catch (Exception e) {
					// do nothing
				}
			}
		}, 300);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	//
	//	Bridge
	//
	////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	@JavascriptInterface
	public void onCallback(String resultJSONString) {
		// Reached both from page script through the bridge and from the result of
		// evaluateJavascript in execJavascript.
		if (destroyed || listener == null || resultJSONString == null)
			return;

		try {
			JSONObject json = new JSONObject(resultJSONString);
			// Replies without a checksum are always accepted; a reply with checksum 6 is dropped
			// once a later command has raised the counter to 7.
			if (json.has("checksum") && json.optLong("checksum") != checksum)
				return;

			String callbackName = json.optString("callbackName");
			if ("onLoaded".equals(callbackName)) {
				// loaded is set before loadNext so that loadNext sees this view as finished and
				// starts the next queued view before the listener runs.
				loaded = true;
				loadNext();
				listener.onLoaded(json);
			} else if ("onStyleChanged".equals(callbackName)) {
				listener.onStyleChanged(json);
			} else if ("onThemeChanged".equals(callbackName)) {
				listener.onThemeChanged(json);
			} else if ("onPageChanged".equals(callbackName)) {
				listener.onPageChanged(json);
			} else if ("onCfiPagesCalculated".equals(callbackName)) {
				listener.onCfiPagesCalculated(json);
			} else if ("onFragmentPagesCalculated".equals(callbackName)) {
				listener.onFragmentPagesCalculated(json);
			} else if ("onHitTested".equals(callbackName)) {
				listener.onHitTested(json);
			} else if ("onSearched".equals(callbackName)) {
				listener.onSearched(json);
			} else if ("onSelectionChanged".equals(callbackName)) {
				listener.onSelectionChanged(json);
			} else if ("onSelectionCleared".equals(callbackName)) {
				listener.onSelectionCleared(json);
			} else if ("onAnnotationCalculated".equals(callbackName)) {
				listener.onAnnotationCalculated(json);
			} else if ("onMediaOverlayStateChanged".equals(callbackName)) {
				listener.onMediaOverlayStateChanged(json);
			} else if ("onVideoStateChanged".equals(callbackName)) {
				listener.onVideoStateChanged(json);
			} else if ("onApiCalled".equals(callbackName)) {
				listener.onApiCalled(json);
			} else if ("onTextChanged".equals(callbackName)) {
				// Saves a form field value from the page to the database under the epub, the item
				// and the element id. A null id is ignored, and a null text is stored as an empty
				// string.
				if (destroyed || itemref == null) {
					return;
				}

				if(json.isNull("id"))
					return;

				TextInput textInput = new TextInput();
				textInput.setEpubDbId(epub.getDbId());
				textInput.setItemrefDbId(itemref.getDbId());
				textInput.setId(json.optString("id"));
				String text = json.isNull("text") ? "" : json.optString("text");
				textInput.setValue(text);
				db.insertOrUpdateInputText(textInput);
			} else if ("onTTSChanged".equals(callbackName)) {
				listener.onTTSChanged(json);
			}
		} catch (Exception e) {
			// Malformed JSON and listener exceptions end here and are only logged.
			android.util.Log.i("devlog","onCallback" + resultJSONString);

		}
	}

	@Override
	@JavascriptInterface
	public void onCheckScript(final boolean ready, final long checksum) {
		// Posted to the view's thread. It goes on only if the page has window.namo, the view is
		// not loaded yet, and the checksum matches the one sent in onPageFinished, so an older
		// page cannot finish a newer load.
		post(new Runnable() {
			@Override
			public void run() {
				if (!destroyed && !loaded && ready && checksum == EpubWebView.this.checksum) {
					loadingTime = System.currentTimeMillis() - loadingTime;
					LogUtil.d(TAG, logPrefix("").append("loadingTime = ").append(loadingTime).append("ms").toString());
					try {
						JSONObject json = new JSONObject();
						json.put("functionName", "finishLoad");
						// needLoaded is false because loaded stays false until the page answers
						// with onLoaded. Example: load raises checksum 4 to 5, onCheckScript gets
						// 5, and finishLoad goes out with 6, so the onLoaded reply must carry 6.
						execJavascript(json, true, false);
					} catch (Exception e) {
						android.util.Log.i("devlog","onCheckScript" + e.getMessage());
					}
				}
			}
		});
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	//
	//	Private method
	//
	////////////////////////////////////////////////////////////////////////////////////////////////
	private void execJavascript(JSONObject json, boolean addChecksum) {
		execJavascript(json, addChecksum, true);
	}

	/**
	 * A call made before onLoaded is dropped unless needLoaded is false. Each checksummed call
	 * raises the counter first, so the newest command owns the current value.
	 */
	private void execJavascript(JSONObject json, boolean addChecksum, boolean needLoaded) {
		if (destroyed || needLoaded && !loaded)
			return;

		if (addChecksum) {
			checksum++;
			try {
				json.put("checksum", checksum);
			} catch (Exception e) {
				// do nothing
			}
		}

		String script = new StringBuffer()
				.append("namo.executeFunction")
				.append("(")
				.append(json.toString())
				.append(");")
				.toString();

		LogUtil.d(TAG_JAVASCRIPT, script);

		// On KitKat and later, a non-empty return value of the script is passed to onCallback, the
		// same way as bridge callbacks; older versions use a javascript: URL and get no return
		// value.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			evaluateJavascript(script, new ValueCallback<String>() {
				@Override
				public void onReceiveValue(String value) {
					if (!TextUtils.isEmpty(value)) {
						onCallback(value);
					}
				}
			});
		} else {
			loadUrl("javascript:" + script);
		}
	}

	/**
	 * Posted so that the size check runs after pending layout. Example: with bounds 1080x1920 and
	 * a view still at 0x0, nothing happens until onLayoutChange reports 1080x1920 for the current
	 * view.
	 */
	private void _load() {
		post(new Runnable() {
			@Override
			public void run() {
				if (!destroyed && url != null && !loadRequested && getWidth() == bounds.width() && getHeight() == bounds.height()) {
					loadRequested = true;
					loadingTime = System.currentTimeMillis();
					loadUrl(url);
				}
			}
		});
	}

	/**
	 * Prefixes log lines with the spine index, or with -1 when no item is set.
	 */
	private StringBuilder logPrefix(String prefix) {
		return new StringBuilder()
				.append(prefix)
				.append("[")
				.append(itemref == null ? -1 : itemref.getIndex())
				.append("] ");
	}

	/**
	 * Forwards fullscreen video views to the listener, routes page console output to the log and
	 * answers geolocation prompts.
	 */
	private class ChromeClient extends WebChromeClient {

		////////////////////////////////////////////////////////////////////////////////////////////////
		//
		//	Fullscreen 콜백 처리
		//
		////////////////////////////////////////////////////////////////////////////////////////////////
		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			listener.onShowCustomView(view, callback);
		}

		@Override
		public void onHideCustomView() {
			listener.onHideCustomView();
		}

		////////////////////////////////////////////////////////////////////////////////////////////////
		//
		//	javascript console 처리
		//
		////////////////////////////////////////////////////////////////////////////////////////////////
		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			if (destroyed)
				return true;

			switch (consoleMessage.messageLevel()) {
				case ERROR : {
					LogUtil.d(TAG_JAVASCRIPT, EpubWebView.this.hashCode() + " : " + logPrefix("").append("line ").append(consoleMessage.lineNumber()).append(" : ").append(consoleMessage.message()).toString());
					break;
				}
				case LOG :
				case DEBUG :
				case TIP :
				case WARNING :
				default : {
					LogUtil.d(TAG_JAVASCRIPT, logPrefix("").append(consoleMessage.message()).toString());
					break;
				}
			}
			// Returning true keeps WebView from also logging the message itself.
			return true;
		}

		////////////////////////////////////////////////////////////////////////////////////////////////
		//
		//	위치정보 권한 처리
		//
		////////////////////////////////////////////////////////////////////////////////////////////////
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			// Grants every origin's geolocation request for this request only; retain is false.
			callback.invoke(origin, true, false);
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	//
	//	WebViewClient 구현
	//
	////////////////////////////////////////////////////////////////////////////////////////////////
	private class Client extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			super.onReceivedError(view, request, error);
			Log.i("devlog","onReceivedError = " + error.toString());
		}

		@Override
		public void onPageFinished(WebView view, final String url) {
			super.onPageFinished(view, url);

			post(new Runnable() {
				@Override
				public void run() {
					// Acts only for the URL currently assigned and while not loaded, so a finished
					// page from an earlier load is ignored. The current checksum is sent so that
					// onCheckScript can match it.
					if (!destroyed && !loaded && url != null && url.equals(EpubWebView.this.url)) {
						String script = new StringBuilder()
								.append("window[\"")
								.append(BRIDGE)
								.append("\"].onCheckScript(!!window.namo,")
								.append(checksum)
								.append(")")
								.toString();

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							evaluateJavascript(script, null);
						} else {
							loadUrl("javascript:" + script);
						}
					}
				}
			});
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// about:blank loads inside the view; any other navigation goes to the listener and is
			// cancelled here.
			if ("about:blank".equals(url))
				return false;

			listener.onLinkClick(url);
			return true;

		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// When the request or its URL is null, the field url is used instead.
			String target = request != null && request.getUrl() != null ? request.getUrl().toString() : url;
			if ("about:blank".equals(target))
				return false;

			listener.onLinkClick(target);
			return true;
		}

		@Override
		public void onScaleChanged(WebView view, float oldScale, float newScale) {
			listener.onScaleChanged(oldScale, newScale);
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	//
	//	Listener
	//
	////////////////////////////////////////////////////////////////////////////////////////////////
	public interface Listener {
		void onLinkClick(String href);

		void onLayoutChange(int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom);

		void onShowCustomView(View view, WebChromeClient.CustomViewCallback customViewCallback);

		void onHideCustomView();

		void onScaleChanged(float oldScale, float newScale);

		// callback
		void onApiCalled(JSONObject obj);

		void onLoaded(JSONObject obj);

		void onPageChanged(JSONObject obj);

		void onStyleChanged(JSONObject obj);

		void onThemeChanged(JSONObject obj);

		void onCfiPagesCalculated(JSONObject obj);

		void onFragmentPagesCalculated(JSONObject obj);

		void onHitTested(JSONObject obj);

		void onSearched(JSONObject obj);

		void onSelectionChanged(JSONObject obj);

		void onSelectionCleared(JSONObject obj);

		void onAnnotationCalculated(JSONObject obj);

		void onMediaOverlayStateChanged(JSONObject obj);

		void onVideoStateChanged(JSONObject obj);

		void onTTSChanged(JSONObject obj);
	}
}
