/*
 * Runs one EPUB reading session on top of a parsed book. The constructor loads the book from the
 * database through the provider and restores the saved reading location. `open()` creates two
 * stacked content views: new pages always load into the hidden "loading" view, and `onFinished`
 * swaps it with the "showing" view, restarts page calculation and persists the location.
 * `setContents` groups the linear spine items into one- or two-page spreads (`contents`), which
 * every navigation method indexes into. Media-overlay playback is driven by SMIL `par` elements, a
 * `MediaPlayer` and a polling `Handler`, with `playerChecksum` invalidating stale callbacks. Most
 * public calls do nothing until `opened` is set.
 */
package com.mitabex.epub;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.mitabex.epub.handler.NavigationDocumentXhtmlHandler;
import com.mitabex.epub.model.Epub;
import com.mitabex.epub.model.EpubAnnotation;
import com.mitabex.epub.model.EpubCFI;
import com.mitabex.epub.model.NavigationDocument;
import com.mitabex.epub.model.PackageDocument;
import com.mitabex.epub.model.SearchResult;
import com.mitabex.epub.model.State;
import com.mitabex.epub.model.attr.PageProgressionDirection;
import com.mitabex.epub.model.attr.PageSpread;
import com.mitabex.epub.model.attr.RenditionLayout;
import com.mitabex.epub.model.attr.RenditionSpread;
import com.mitabex.util.LogUtil;
import com.mitabex.util.NamoUtil;

import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The implementation of an {@link EpubManager}.
 */
class EpubManagerImpl
		implements EpubManager, EpubContentView.Listener, PageLoader.Listener, Searcher.Listener, ThumbnailLoader.Listener
{
    /**
     * Gates the subtitle-based media-overlay paths (`prepareSrt`, the timed-text listener and the
     * delayed `START_DELAY` position check) on API level 17 and above.
     */
    private static final boolean MO_USE_SUBTITLE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    private static final String TAG = "EpubManager";

	private Context                                           context;
	private EpubSettings                                      settings;
	private EpubManager.Listener                              listener;
	private EpubDBImpl                                        db;
	private EpubProviderImpl                                  provider;
	private Epub                                              epub;
	private PackageDocument                                   packageDocument;
	private PageLoader                                        pageLoader;
	private Searcher                                          searcher;
	/**
	 * Current rendering parameters. Navigation methods copy this object and put a one-off location
	 * into the copy, so this instance normally carries style, theme, direction and size but no
	 * target location.
	 */
	private Params                                            params                     = new Params();
	/**
	 * Persisted reading location: restored from the database in the constructor and written back
	 * after each navigation and media-overlay step.
	 */
	private State                                             state                      = new State();
	private ThumbnailLoader                                   thumbnailLoader;
	private List<PackageDocument.Spine.Itemref>               itemrefs;
	private Map<String, PackageDocument.Manifest.Item>        manifestItems;
	private FrameLayout                                       epubView;
	private FrameLayout                                       videoFrame;
	/**
	 * The view currently visible; `onFinished` swaps it with `loadingView` when a load into the
	 * latter completes.
	 */
	private EpubContentView                                   showingView;
	/**
	 * Receives spread-changing and style-changing loads, then becomes `showingView` in
	 * `onFinished`.
	 */
	private EpubContentView                                   loadingView;
	/**
	 * Non-interactive view used by `startPreview` to render a style or theme before it is applied;
	 * while it exists, page changes are refused.
	 */
	private EpubContentView                                   previewView;
	/**
	 * Holds the previous preview view while a newer preview is still loading; it is removed once
	 * the newer one finishes or the preview ends.
	 */
	private EpubContentView                                   prevPreviewView;
	/**
	 * A 1x1 hardware-layer `WebView` added at open on KitKat and later; the first finished load
	 * removes and destroys it.
	 */
	private WebView                                           preventDeadlockWebView;
	private MediaOverlay                                      mo;
	private MediaOverlayHandler                               moHandler;
	/**
	 * Spreads built by `setContents`; each `Content` holds a left and/or right itemref, and its
	 * `index` equals its position in this list.
	 */
	private List<EpubContentView.Content>                     contents;
	/**
	 * Absolute page numbers computed by `calculateCurrentPage` and reported through
	 * `onPageChanged`.
	 */
	private int                                               page;
	private int                                               leftPage;
	private int                                               rightPage;

	/**
	 * When true, prev/next navigation steps from `targetContent` instead of the content shown in
	 * `showingView`.
	 */
	private boolean isThumbnailShowing;
	/**
	 * Set when page calculation starts for a two-page reflowable target, so that
	 * `onPageCalculationEnd` rebuilds the spreads even if the loader reports no linear-content
	 * refresh.
	 */
	private boolean                                           isNeedSetContent           = false;
    /**
     * Spread most recently requested by navigation; it drives thumbnail-mode stepping and the
     * decision to rebuild two-page spreads after page calculation.
     */
    private EpubContentView.Content                           targetContent;

	/**
	 * Becomes true at the end of `open()`, or in `DBUpgradeTask.onPostExecute` when an upgrade
	 * runs; listener callbacks and `assertOpen` gate on it.
	 */
	private boolean                                           opened;
	private boolean                                           isGeneratingThumbnailStarted;
	/**
	 * Checked by `DBUpgradeTask` in each phase, so an upgrade started before `destroy()` stops
	 * touching the manager.
	 */
	private boolean                                           destroyed;
	/**
	 * Display size, book id and user name captured in `open()`/`startPreview()` and passed to
	 * `PageLoader.load` on every view swap.
	 */
	int width=0;
	int height=0;
	String bookid="";
	String username="";

	/**
	 * Fails fast when the provider is not this package's implementation or the book has not been
	 * parsed into the database. Only the first package document is used. Settings are validated
	 * and defaulted before the media overlay is built. Media overlay is turned on only when the
	 * settings enable it and at least one manifest item declares an overlay.
	 */
	public EpubManagerImpl(Context context, String epubId, EpubProvider provider, EpubSettings settings) throws EpubException
	{
		this.context = context;
		if (!(provider instanceof EpubProviderImpl))
		{
			throw new EpubException.EpubProviderException("invalid provider instance.");
		}
		this.provider = (EpubProviderImpl) provider;
		db = (EpubDBImpl) provider.getDB();
		epub = db.getEpub(epubId);

		if (epub == null)
		{
			throw new EpubException.EpubParseException("epub not parsed.");
		}
		packageDocument = epub.getFirstPackageDocument();
		manifestItems = packageDocument.getManifest().getItems();
		itemrefs = packageDocument.getSpine().getItemrefs();

		this.provider.setEpub(epub);

		if (settings == null)
		{
			settings = new EpubSettings();
		}
		this.settings = settings;

		checkEpubSettings(settings);
		mo = new MediaOverlay(provider, this);
		mo.skippability = db.getMediaOverlaySkippability();

		// Restores the last saved location, keyed by the package document's database id.
		state.set(db.getState(packageDocument.getDbId()));
		params.orientation = context.getResources().getConfiguration().orientation;
		// `params` takes a clone of the initial style, and the constructor's `settings` argument
		// is the one mutated by the authored-class lines below.
		params.style = (EpubSettings.Style) settings.initialStyle.clone();
		params.theme = settings.initialTheme;

		// Prepare for using Media Overlay
		if (settings.useMediaOverlayAuthoredStyle
				&& packageDocument.getMetadata().getMetas().get("media:active-class").size() > 0)
		{
			settings.customMediaOverlayActiveClass = packageDocument.getMetadata().getMetas().get("media:active-class")
					.get(0).getValue();
		}
		if (settings.useMediaOverlayAuthoredStyle
				&& packageDocument.getMetadata().getMetas().get("media:playback-active-class").size() > 0)
		{
			settings.customMediaOverlayPlaybackActiveClass = packageDocument.getMetadata().getMetas()
					.get("media:playback-active-class").get(0).getValue();
		}

		// Every manifest item gets an absolute content URL. Items that name a media overlay are
		// indexed by href, and that map's size later decides whether media overlay is turned on.
		for (String key : manifestItems.keySet())
		{
			PackageDocument.Manifest.Item item = manifestItems.get(key);
			item.setAbsoluteUrl(provider.toContentUrl(item.getEncodedHref()));
			if (!NamoUtil.isEmpty(item.getMediaOverlay()))
			{
				mo.moItemHrefMap.put(item.getHref(), item);
			}
		}

		// Prepare for using NavigationDocument
		NavigationDocument nav = packageDocument.getNavigationDocument();
		// Navigation-document items with a non-empty href also get absolute content URLs, so TOC
		// links can be passed straight to `changePage(String)`.
		if (nav != null)
		{
			for (String key : nav.getNavMap().keySet())
			{
				for (NavigationDocument.Nav.Item item : nav.getNavMap().get(key).getItems())
				{
					if (!NamoUtil.isEmpty(item.getHref()))
					{
						item.setAbsoluteUrl(provider.toContentUrl(item.getEncodedHref()));
					}
				}
			}
		}

		// `moHandler` is created only here, so the delayed-message paths in `playMediaOverlay` run
		// only when overlay is turned on.
		if (settings.useMediaOverlay && mo.moItemHrefMap.size() > 0)
		{
			mo.turnedOn = true;
			moHandler = new MediaOverlayHandler(this);
		}
	}

	@Override
	public void destroy()
	{
		destroyed = true;

		context = null;

		if (pageLoader != null)
		{
			pageLoader.destroy();
			pageLoader = null;
		}

		if (searcher != null)
		{
			searcher.destroy();
			searcher = null;
		}

		if (thumbnailLoader != null)
		{
			thumbnailLoader.destroy();
			thumbnailLoader = null;
		}

		if (showingView != null)
		{
			showingView.destroy();
			showingView = null;
		}

		if (loadingView != null)
		{
			loadingView.destroy();
			loadingView = null;
		}

		if (previewView != null)
		{
			previewView.destroy();
			previewView = null;
		}

		if (prevPreviewView != null)
		{
			prevPreviewView.destroy();
			prevPreviewView = null;
		}

		if (mo != null)
		{
			mo.destroy();
			mo = null;
		}

		// Clears the web-view work queue keyed by this manager's hash code.
		EpubWebView.clearQueue(this.hashCode());
		videoFrame = null;
		settings = null;
		listener = null;
		opened = false;
		isGeneratingThumbnailStarted = false;
		db = null;

		if (epubView != null)
		{
			epubView.removeAllViews();
			epubView = null;
		}

		if (preventDeadlockWebView != null)
		{
			preventDeadlockWebView.destroy();
			preventDeadlockWebView = null;
		}

		epub = null;
		packageDocument = null;
		manifestItems = null;
		itemrefs = null;
		contents = null;
		System.gc();
	}

	@Override
	public Epub getEpub()
	{
		return epub;
	}

	@Override
	public boolean open(FrameLayout epubView, FrameLayout videoFrame, EpubManager.Listener listener, String bookid, Display display, String username)
	{
		if (epubView == null)
		{
			onException(new EpubException("epubView is null"));
			return false;
		}

		this.epubView = epubView;
		this.videoFrame = videoFrame;
		if (videoFrame != null)
		{
			videoFrame.setVisibility(View.INVISIBLE);
		}
		this.listener = listener;

		showingView = new EpubContentView(this);
		epubView.addView(showingView);

		loadingView = new EpubContentView(this);
		epubView.addView(loadingView);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            preventDeadlockWebView = new WebView(context);
            preventDeadlockWebView.loadUrl("about:blank");
            preventDeadlockWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            LogUtil.d("LAYTER_TYPE_CHANGED", "PreventDeadlock : LAYER_TYPE_HARDWARE");
            epubView.addView(preventDeadlockWebView, new FrameLayout.LayoutParams(1, 1));
        } else if (preventDeadlockWebView != null) {
            preventDeadlockWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Display size is read here and handed to the page loader; `params.width/height` come from
        // settings until the first finished load replaces them with the real view size.
        Point point= new Point();
        display.getSize(point);
		this.bookid=bookid;
		this.width=point.x;
		this.height=point.y;
        this.username=username;
		pageLoader = new PageLoader(this);

		params.width = settings.viewerWidth;
		params.height = settings.viewerHeight;

        // Starts page calculation before `setContents`; spreads built now use the fallback
        // pairing, because `opened` is still false and the two-page branch in `setContents`
        // requires it.
        pageLoader.load(params, bookid, point.x , point.y, context,username);
		setContents();
        searcher = new Searcher(this);
        thumbnailLoader = new ThumbnailLoader(this);

		if (epub.getDbVersion() < 6)
		{
			new DBUpgradeTask(this).run(false);
		}
		else
		{
			opened = true;

			if (listener != null)
			{
				listener.onOpened(this);
			}
		}

		return true;
	}

	/**
	 * External link taps reported by other components are forwarded with the content-URL flag set
	 * to true.
	 */
	public void onLinkClick(String url){
		if (listener == null){
			return;
		}
		listener.onLinkClick(this, url, true);
	}


	@Override
	public boolean changePage()
	{
		if (assertOpen())
		{
			return false;
		}

		if (previewView != null)
		{
			return false;
		}

		PackageDocument.Spine.Itemref itemref = getClosestLinearItemref(state.itemrefIndex);

		if (itemref == null)
		{
			onMessage(0);
			return false;
		}

		// Works on a copy so that the location never leaks into `this.params`.
		Params params = new Params(this.params);
		params.setLocation(this.state);

		return changePage(itemref, params);
	}

	@Override
	public boolean changePage(int page)
	{
		if (assertOpen())
		{
			return false;
		}

		if (previewView != null)
		{
			return false;
		}

		PackageDocument.Spine.Itemref itemref = getClosestLinearItemref(pageLoader.getItemrefAtPage(page));

		if (itemref == null)
		{
			onMessage(0);
			return false;
		}

		Params params = new Params(this.params);
		params.percentage = (page - itemref.getPageCountSum()) / (float) itemref.getPageCount();

		return changePage(itemref, params);
	}

	@Override
	public boolean changePage(int itemref, float percentage)
	{
		if (assertOpen())
		{
			return false;
		}

		if (previewView != null)
		{
			return false;
		}

		PackageDocument.Spine.Itemref closestItemref = getClosestLinearItemref(itemref);

		if (closestItemref == null)
		{
			onMessage(0);
			return false;
		}

		Params params = new Params(this.params);
		params.percentage = percentage;

		return changePage(closestItemref, params);
	}

	@Override
	public boolean changePage(String url)
	{
		if (assertOpen())
		{
			return false;
		}

		if (previewView != null || NamoUtil.isEmpty(url))
		{
			return false;
		}

		String itemUrl = null;
		EpubCFI cfi = null;

		if (url.startsWith("#"))
		{
			if (url.startsWith("#epubcfi("))
			{
				itemUrl = packageDocument.getFullPath() + url;
			}
			else
			{
				if (showingView.getContent() != null)
				{
					itemUrl = showingView.getContent().getItemref().getItem().getHref() + url;
				}
			}
		}
		else
		{
			if (provider.isContentUrl(url))
			{
				itemUrl = provider.removeContentUrl(url);

				// If decoding fails, the stripped but undecoded path is used as is.
				try
				{
					itemUrl = URLDecoder.decode(itemUrl, "UTF-8");
				}
				catch (Exception e)
				{
				}
			}
			else
			{
				if (listener != null)
				{
					listener.onLinkClick(this, url, true);
				}

				return false;
			}
		}

		if (NamoUtil.isEmpty(itemUrl))
		{
			return false;
		}

		// A URL under the package path is a CFI link: the text after the last `#epubcfi(` is
		// parsed, and `index + 1` drops the `#`. Example: `pkg.opf#epubcfi(/6/4!/4)` yields
		// `epubcfi(/6/4!/4)`. A parse failure falls through to the href matching below.
		if (itemUrl.contains(packageDocument.getFullPath()))
		{
			int index = itemUrl.lastIndexOf("#epubcfi(");

			if (index < 0)
			{
				return false;
			}

			try
			{
				cfi = new EpubCFI(itemUrl.substring(index + 1));
			}
			catch (EpubCFI.EpubCFIException e)
			{
				cfi = null;
			}
		}

		// Links resolved from a CFI are always opened with the CFI highlighted.
		if (cfi != null)
		{
			PackageDocument.Spine.Itemref itemref = getClosestLinearItemref(getItemref(cfi));

			if (itemref == null)
			{
				return false;
			}

			Params params = new Params(this.params);
			params.cfi = cfi;
			params.highlightCfi = true;

			return changePage(itemref, params);
		}
		else
		{
			PackageDocument.Spine.Itemref matchedItemref = null;

			// The first spine item whose href occurs as a substring of the URL wins, so spine
			// order decides between hrefs that contain one another.
			for (PackageDocument.Spine.Itemref itemref : itemrefs)
			{
				if (itemUrl.contains(itemref.getItem().getHref()))
				{
					matchedItemref = itemref;
					break;
				}
			}

			if (matchedItemref != null)
			{
				// Non-linear targets are not paged to; the listener gets the link with the flag
				// false so it can show the item separately.
				if (!matchedItemref.isLinear())
				{
					if (listener != null)
					{
						listener.onLinkClick(this, url, false);
					}

					return false;
				}
				else
				{
					Params params = new Params(this.params);
					// The fragment is the text after the last `#`; `index > 0` treats a URL that
					// starts with `#` as having no fragment.
					int index = itemUrl.lastIndexOf("#");
					params.fragment = (index > 0 ? itemUrl.substring(index + 1) : null);

					return changePage(matchedItemref, params);
				}
			}
			else
			{
				if (listener != null)
				{
					listener.onLinkClick(this, url, provider.isContentUrl(url));
				}

				return false;
			}
		}
	}

	@Override
	public boolean changePage(String cfi, boolean highlight)
	{
		try
		{
			return changePage(new EpubCFI(cfi), highlight);
		}
		catch (EpubCFI.EpubCFIException e)
		{
			onMessage(0);
			return false;
		}
	}

	@Override
	public boolean changePage(EpubCFI cfi, boolean highlight)
	{
		if (assertOpen())
		{
			return false;
		}

		if (previewView != null || cfi == null)
		{
			return false;
		}

		PackageDocument.Spine.Itemref itemref = getClosestLinearItemref(getItemref(cfi));

		if (itemref == null)
		{
			onMessage(0);
			return false;
		}

		Params params = new Params(this.params);
		params.cfi = cfi;

		if (highlight)
		{
			params.highlightCfi = (params.cfi != null);
		}

		return changePage(itemref, params);
	}

	/**
	 * Common endpoint for the absolute navigations. Location is saved to `state` and the database
	 * before the listener can veto with `onPageChangeRequested`, so a vetoed request still updates
	 * the stored location. The itemref is mapped to its spread through `contentIndex`, and the
	 * result is always loaded into `loadingView` with `force` set.
	 */
	private boolean changePage(PackageDocument.Spine.Itemref itemref, Params params)
	{

		if (itemref == null)
		{
			onMessage(0);
			return false;
		}

		params.itemrefIndex = itemref.getIndex();
		state.setLocation(params);
        db.insertOrUpdateState(epub.getDbId(), packageDocument.getDbId(), this.state);
		if (listener != null && listener.onPageChangeRequested(this, itemref, params))
		{
			return false;
		}

		if (contents != null && contents.size() > 0)
		{
			EpubContentView.Content content = contents.get(itemref.getContentIndex());

			// In two-page reflowable mode, one itemref can appear in several spreads (pairing with
			// its neighbours), so the matching spread and an adjusted percentage are chosen here.
			if (itemref.isReflowableLayout() && itemref.isTwoPageMode(this.params.pageProgressionDirection))
			{
				// Page within the itemref, truncated. Example: 10 pages at 0.35 gives page 3.
				int currentPage = (int) (itemref.getPageCount() * params.percentage);
				float offset = 0.0F;

				List<EpubContentView.Content> relatedContents = new ArrayList<EpubContentView.Content>();

				// Collects at most three spreads that contain this itemref on either side.
				for (EpubContentView.Content item : contents)
				{
					if ((item.left != null && item.left == itemref)
							|| (item.right != null && item.right == itemref))
					{
						relatedContents.add(item);
					}

					if (relatedContents.size() >= 3)
					{
						break;
					}
				}

				if (relatedContents.size() <= 0)
				{
					return false;
				}

				for (EpubContentView.Content item : relatedContents)
				{
					content = item;

					// A paired spread (two itemrefs) is taken only when this itemref is its after
					// item and `currentPage` is 1; the offset then becomes 1.0.
					if (item.isFullItemrefs())
					{
						if (currentPage != 1 || item.getAfterItemref() != itemref)
						{
							continue;
						}

						offset = 1.0F;
					}
					else
					{
						// For a single-item spread, an even global page `pageCountSum +
						// currentPage` means the spread starts one page earlier. Example: sum 10,
						// 10 pages, page 4 gives 14 (even), so the offset is (4 - 1) / 10 = 0.3.
						// An odd value keeps the requested percentage.
						if ((itemref.getPageCountSum() + currentPage) % 2 == 0)
						{
							offset = (currentPage - 1) / (float) itemref.getPageCount();
						}
						else
						{
							offset = params.percentage;
						}

						// Being on the item's final page skips to the next related spread. If
						// every candidate is skipped, the last one examined is used.
						if (currentPage == itemref.getPageCount())
						{
							continue;
						}
					}

					break;
				}

				params.percentage = offset;
			}

			// In thumbnail loading mode the chosen spread is remembered, so prev/next can step
			// from it while thumbnails are showing.
			if (settings.loadingMode == EpubSettings.LoadingMode.SHOW_THUMBNAIL) {
				targetContent=content;
			}

			load(loadingView, content, params, true);

			return true;
		}
		else
		{
			return false;
		}
	}

	@Override
	public boolean changeToPrevPage()
	{
		if (assertOpen())
		{
			return false;
		}

		if (previewView != null || !showingView.isFinished())
		{
			return false;
		}

		EpubContentView.Content current = showingView.getContent();
        EpubContentView.Content prev;

        if(isThumbnailShowing){
            prev = getPrevContent(targetContent.index);
        } else {
            prev = getPrevContent(current.index);
        }
        LogUtil.d("THUMBNAIL_DISPLAY", "MANAGER_TO_PREV : isThumbnailShowing : " + isThumbnailShowing);

		Params params = new Params(this.params);
		if (current.isReflowableLayout())
		{

			PackageDocument.Spine.Itemref itemref = current.getBeforeItemref();
			if (itemref != null)
			{
				// The current spread has a before item. If it has more than two pages, open on its
				// last two: 6 pages gives 4/6. If it has one page and the previous spread is a
				// single multi-page item, open at that item's last page, (m - 1) / m. Otherwise
				// open at the end (1).
				if (itemref.getPageCount() > 2){
					params.percentage = (itemref.getPageCount() - 2) / (float) itemref.getPageCount();
				}
				else if(itemref.getPageCount() == 1 && prev != null && !prev.isFullItemrefs() && prev.getItemref().getPageCount() > 1){
					params.percentage = (prev.getItemref().getPageCount()-1) / (float) prev.getItemref().getPageCount();
				} else{
					params.percentage = 1;
				}
			}
			else{
				// No before item: if the showing view has earlier pages, stay on this spread and
				// move back one screenful (the number of pages shown).
				params.percentage = showingView.getParams().percentage;

				if (isContentViewHasPrevPage(showingView)){
					prev = current;
					params.percentage = PageLoader.getOffsetPercentage(params.percentage, showingView.getPageCount(), showingView.getPageCountShowing() * -1);
				}
				else if(prev != null && !prev.isFullItemrefs() && prev.getItemref().getPageCount() > 1 && showingView.getPageCountShowing() > 1){
					params.percentage = (prev.getItemref().getPageCount()-1) / (float) prev.getItemref().getPageCount();
				}
				else{
					params.percentage = 1;
				}

			}
		}

		if (prev == null)
		{
			onMessage(1);
			return false;
		}

		params.itemrefIndex = prev.getItemref().getIndex();
		targetContent = prev;
        LogUtil.d("THUMBNAIL_DISPLAY", "target : " + prev.index);

		state.setLocation(params);
        db.insertOrUpdateState(epub.getDbId(), packageDocument.getDbId(), this.state);

		if (listener != null && listener.onPageChangeRequested(this, prev.getItemref(), params))
		{
			return false;
		}

		// Paging within the same reflowable spread reloads the visible view in place; moving to
		// another spread loads off-screen for the swap in `onFinished`.
		if (current.getRenditionLayout() == RenditionLayout.REFLOWABLE && prev == current)
		{
			load(showingView, prev, params, false);
		}
		else
		{
			load(loadingView, prev, params, false);
		}

		return true;
	}

	@Override
	public boolean changeToNextPage()
	{
		if (assertOpen())
		{
			return false;
		}

		if (previewView != null || !showingView.isFinished())
		{
			return false;
		}

		EpubContentView.Content current = showingView.getContent();
        EpubContentView.Content next;

		if(isThumbnailShowing){
            next = getNextContent(targetContent.index);
        } else {
            next = getNextContent(current.index);
        }
        LogUtil.d("THUMBNAIL_DISPLAY", "MANAGER_TO_NEXT : isThumbnailShowing : " + isThumbnailShowing);

		Params params = new Params(this.params);
		if (current.isReflowableLayout())
		{

			PackageDocument.Spine.Itemref itemref = current.getAfterItemref();
			// After a paired spread, its after item has already shown its first page, so the next
			// load skips two pages: 5 pages gives 2/5 = 0.4. A single-page item restarts at 0.
			if (itemref != null){
				if (itemref.getPageCount() > 1){
					params.percentage = 2.0f / itemref.getPageCount();
				}
				else{
					params.percentage = 0;
				}
			}
			else{
				params.percentage = showingView.getParams().percentage;

				if (isContentViewHasNextPage(showingView)){
					next = current;
					params.percentage = PageLoader.getOffsetPercentage(params.percentage, showingView.getPageCount(), showingView.getPageCountShowing());
				}
				else{
					params.percentage = 0;
				}
			}
		}

		if (next == null)
		{
			onMessage(2);
			return false;
		}

		params.itemrefIndex = next.getItemref().getIndex();
		targetContent = next;

        LogUtil.d("THUMBNAIL_DISPLAY", "target : " + next.index);

		state.setLocation(params);
        db.insertOrUpdateState(epub.getDbId(), packageDocument.getDbId(), this.state);

		if (listener != null && listener.onPageChangeRequested(this, next.getItemref(), params))
		{
			return false;
		}

		if (current.getRenditionLayout() == RenditionLayout.REFLOWABLE && next == current)
		{
			load(showingView, next, params, false);
		}
		else
		{
			load(loadingView, next, params, false);
		}

		return true;
	}

	@Override
	public boolean changeToLeftPage()
	{
		if (assertOpen())
		{
			return false;
		}

		switch (params.pageProgressionDirection)
		{
			case RTL:
				return changeToNextPage();

			case LTR:
			default:
				return changeToPrevPage();
		}
	}

	@Override
	public boolean changeToRightPage()
	{
		if (assertOpen())
		{
			return false;
		}

		switch (params.pageProgressionDirection)
		{
			case RTL:
				return changeToPrevPage();

			case LTR:
			default:
				return changeToNextPage();
		}
	}

	@Override
	public boolean isFirstPage()
	{
		if (assertOpen())
		{
			return false;
		}

		return showingView.getContent() != null && showingView.getContent().index == 0
				&& !isContentViewHasPrevPage(showingView);
	}

	@Override
	public boolean isLastPage()
	{
		if (assertOpen())
		{
			return false;
		}

		return showingView.getContent() != null && showingView.getContent().index == contents.size() - 1
				&& !isContentViewHasNextPage(showingView);
	}

	@Override
	public int getTotalPage()
	{
		if (assertOpen())
		{
			return 0;
		}

		return pageLoader.getTotalPage();
	}

	@Override
	public int getPage()
	{
		if (assertOpen())
		{
			return 0;
		}

		return page;
	}

	@Override
	public int getLeftPage()
	{
		if (assertOpen())
		{
			return 0;
		}

		return leftPage;
	}

	@Override
	public int getRightPage()
	{
		if (assertOpen())
		{
			return 0;
		}

		return rightPage;
	}

	@Override
	public int getPage(int itemrefIndex, float percentage)
	{
		if (assertOpen())
		{
			return 0;
		}

		return pageLoader.getPage(itemrefIndex, percentage);
	}

	@Override
	public int getItemrefIndex()
	{
		if (assertOpen())
		{
			return 0;
		}

		EpubContentView.Content content = showingView.getContent();
		if (content == null)
		{
			return 0;
		}
		else
		{
			PackageDocument.Spine.Itemref itemref;

			if (params.pageProgressionDirection == PageProgressionDirection.RTL)
			{
				itemref = content.right != null ? content.right : content.left;
			}
			else
			{
				itemref = content.left != null ? content.left : content.right;
			}

			return itemref.getIndex();
		}
	}

	@Override
	public int getLeftItemrefIndex()
	{
		if (assertOpen())
		{
			return -1;
		}

		EpubContentView.Content content = showingView.getContent();
		if (content == null || content.left == null)
		{
			return -1;
		}
		else
		{
			return content.left.getIndex();
		}
	}

	@Override
	public int getRightItemrefIndex()
	{
		if (assertOpen())
		{
			return -1;
		}

		EpubContentView.Content content = showingView.getContent();
		if (content == null || content.right == null)
		{
			return -1;
		}
		else
		{
			return content.right.getIndex();
		}
	}

	@Override
	public int getLinearIndex(int itemrefIndex)
	{
		if (itemrefIndex > itemrefs.size())
		{
			return -1;
		}

		int index = 0;

		for (PackageDocument.Spine.Itemref itemref : itemrefs)
		{
			if (itemref.getIndex() == itemrefIndex)
			{
				return index;
			}

			if (itemref.isLinear())
			{
				++index;
			}
		}

		return -1;
	}

	@Override
	public float getPercentage()
	{
		if (assertOpen())
		{
			return 0;
		}

		EpubContentView.Content content = showingView.getContent();
		if (content == null)
		{
			return 0;
		}
		else
		{
			if (content.getRenditionLayout() == RenditionLayout.PRE_PAGINATED)
			{
				return 1f;
			}
			else
			{
				return showingView.getParams().percentage;
			}
		}
	}

	@Override
	public State getState()
	{
		return state;
	}

	@Override
	public RenditionLayout getRenditionLayout()
	{
		if (assertOpen())
		{
			return RenditionLayout.REFLOWABLE;
		}
		else
		{
			EpubContentView.Content content = showingView.getContent();
			if (content == null)
			{
				return RenditionLayout.REFLOWABLE;
			}
			else
			{
				return content.getRenditionLayout();
			}
		}
	}

	@Override
	public PageProgressionDirection getPageProgressionDirection()
	{
		if (assertOpen())
		{
			return PageProgressionDirection.LTR;
		}
		else
		{
			return params.pageProgressionDirection;
		}
	}

	@Override
	public NavigationDocument.Nav.Item getTocItemInPage(int page)
	{
		if (assertOpen())
		{
			return null;
		}

		return pageLoader.getTocItemInPage(page);
	}

	@Override
	public void insertPreviewStyle(String style)
	{
		if (!assertOpen())
		{
			if (style != null)
			{
				if (previewView != null)
				{
					previewView.insertStyle(style);

				}
			}
		}
	}

	@Override
	public void insertStyle(String style)
	{
		if (!assertOpen())
		{
			if (style != null)
			{
				if (showingView != null)
				{
					showingView.insertStyle(style);
				}

				if (loadingView != null)
				{
					loadingView.insertStyle(style);
				}
			}
		}
	}

	@Override
	public boolean changeStyle(EpubSettings.Style style)
	{
		return changeStyleAndTheme(style, null);
	}

	@Override
	public boolean changeTheme(EpubSettings.Theme theme)
	{
		return changeStyleAndTheme(null, theme);
	}

	/**
	 * Replaces the theme in `params` without reloading; it takes effect on the next load.
	 */
	@Override
    public void setInitialTheme(EpubSettings.Theme theme) {
        params.theme = theme;
    }

	@Override
	public boolean changeStyleAndTheme(EpubSettings.Style style, EpubSettings.Theme theme)
	{
		if (!assertOpen() && showingView.isFinished())
		{
			boolean changeStyle = (style != null && !style.equals(params.style));
			boolean changeTheme = (theme != null && theme.getId() != params.theme.getId());

			if (changeStyle || changeTheme)
			{
				if (changeStyle)
				{
					params.style = (EpubSettings.Style) style.clone();
				}

				if (changeTheme)
				{
					params.theme = theme;
				}

				Params params = new Params(this.params);
				// Copies the visible location so the reloaded page stays at the same position.
				params.setLocation(showingView.getParams());

				load(changeStyle ? loadingView : showingView, showingView.getContent(), params, true);

				return changeStyle;
			}
		}
		return false;
	}

	@Override
	public float getScale()
	{
		if (!assertOpen() && showingView.isFinished())
		{
			return showingView.getScale();
		}
		else
		{
			return 0f;
		}
	}

	@Override
	public float getFitScale()
	{
		if (!assertOpen() && showingView.isFinished())
		{
			return showingView.getFitScale();
		}
		else
		{
			return 0f;
		}
	}

	@Override
	public void changeScale(float scale, float x, float y)
	{
		if (!assertOpen() && showingView.isFinished())
		{
			showingView.changeScale(scale, x, y, true);
		}
	}

	@Override
	public void changeScaleToFit(float x, float y)
	{
		if (!assertOpen() && showingView.isFinished())
		{
			showingView.changeScaleToFit(x, y, true);
		}
	}

	@Override
	public boolean startPreview(EpubSettings.Style style, EpubSettings.Theme theme, String bookid, Display display, String username)
	{
		if (assertOpen())
		{
			return false;
		}

		if (style == null || theme == null)
		{
			return false;
		}

		if (!showingView.isFinished())
		{
			return false;
		}

		/* 화면에 적용된 스타일과 동일한 스타일이면 미리보기 하지 않음. */
		if (previewView == null || !previewView.isFinished())
		{
			if (previewView != null)
			{
				prevPreviewView = previewView;
			}

			previewView = new EpubContentView(this);
			previewView.setInteractable(false);
			epubView.addView(previewView, 0);
		}
		else
		{
			if (style.equals(previewView.getParams().style) && theme.getId() == previewView.getParams().theme.getId())
			{
				return false;
			}
		}

        Point point= new Point();
        display.getSize(point);
		// Also refreshes the display size, book id and user name that later page-loader runs use.
		this.bookid=bookid;
		this.width=point.x;
		this.height=point.y;
        this.username=username;
		Params params = new Params(this.params);
		params.style = (EpubSettings.Style) style.clone();
		params.theme = theme;
		params.setLocation(showingView.getParams());

		if (listener != null)
		{
			listener.onPreviewStart(this);
		}

		previewView.load(showingView.getContent(), params, true, true);

		return true;
	}

	@Override
	public void endPreview(boolean apply)
	{
		if (assertOpen())
		{
			return;
		}

		if (prevPreviewView != null)
		{
			epubView.removeView(prevPreviewView);
			prevPreviewView.destroy();
			prevPreviewView = null;
		}

		if (previewView != null)
		{
			if (!apply || !changeStyleAndTheme(previewView.getParams().style, previewView.getParams().theme))
			{
				epubView.removeView(previewView);
				previewView.destroy();
				previewView = null;
			}
		}
	}

	@Override
	public boolean isVideoFullScreen()
	{
		if (assertOpen())
		{
			return false;
		}

		return showingView != null && showingView.isVideoFullScreen();
	}

	@Override
	public void hideFullScreenVideo()
	{
		if (assertOpen())
		{
			return;
		}

		if (showingView != null)
		{
			showingView.hideFullScreenVideo();
		}
	}

	@Override
	public void showFullScreenVideo()
	{
		if (listener != null)
		{
			listener.onFullScreenVideoStart(this);
		}
	}

	@Override
	public void endFullScreenVideo()
	{
		if (listener != null)
		{
			listener.onFullScreenVideoEnd(this);
		}
	}

	@Override
	public void startSearch(String key)
	{
		if (assertOpen())
		{
			return;
		}

		Params params = new Params(this.params);
		params.keyword = key;
		searcher.search(params);
	}

	@Override
	public void stopSearch()
	{
		if (assertOpen())
		{
			return;
		}

		searcher.stop();
	}

	@Override
	public void clearSelection()
	{
		if (assertOpen())
		{
			return;
		}

		showingView.clearSelection();
	}

	@Override
	public int insertOrUpdateAnnotationList(List<EpubAnnotation> annotationList)
	{
		if (!assertOpen() && annotationList != null)
		{
			int count = 0;
			for (EpubAnnotation annotation : annotationList)
			{
				if (db.insertOrUpdateAnnotation(annotation))
				{
					count++;
				}
			}

			if (count > 0)
			{
				refreshAnnotations();
			}

			return count;
		}
        return 0;
	}

	@Override
	public int deleteAnnotationList(List<String> annotationIdList)
	{
		if (!assertOpen() && annotationIdList != null)
		{
			int count = 0;
			for (String id : annotationIdList)
			{
				if (db.deleteAnnotation(id))
				{
					count++;
				}
			}

			if (count > 0)
			{
				refreshAnnotations();
			}

			return count;
		}
        return 0;
	}

	@Override
	public void refreshAnnotations()
	{
		if (assertOpen())
		{
			return;
		}

		if (opened)
		{
			if (showingView.isFinished())
			{
				showingView.refreshAnnotations();
			}
		}
	}

	/* Thumbnail */

	@Override
	public String getThumbnailPath(int itemref)
	{
		if (assertOpen())
		{
			return null;
		}

        if(itemrefs.get(itemref).getThumbnailFlag() == 1){
            if(new File(thumbnailLoader.generateThumbnailPath(itemref)).exists()) {
                return thumbnailLoader.generateThumbnailPath(itemref);
            }
        }

        return null;
	}

	@Override
	public void generateThumbnail()
	{
		if (assertOpen())
		{
			return;
		}

        if(settings.thumbnailMode == EpubSettings.ThumbnailMode.ON_DEMAND){
            if (thumbnailLoader != null)
            {
                thumbnailLoader.generatePrePaginatedThumbnails(params);
            }
        }
	}

    @Override
    public void stopGeneratingThumbnail()
    {
        if (thumbnailLoader != null)
        {
            thumbnailLoader.stopGeneratingthumbnail();
        }
    }

	/* Media Overlay */

	@Override
	public boolean isMediaOverlayPlaying()
	{
		if (assertOpen())
		{
			return false;
		}

		return mo.isPlaying;
	}

	@Override
	public void playPauseMediaOverlay()
	{
		if (!assertOpen() && mo.turnedOn)
		{
			if (mo.isPlaying)
			{
				pauseMediaOverlay();
			}
			else
			{
				playMediaOverlay();
			}
		}
	}

	@Override
	public void moveToPreviousMediaOverlay()
	{
		if (!assertOpen() && mo.turnedOn)
		{
			if (mo.isPlaying)
			{
				updateMediaOverlayCurrentOffset(false, false);
			}
		}
	}

	@Override
	public void moveToNextMediaOverlay()
	{
		if (!assertOpen() && mo.turnedOn)
		{
			if (mo.isPlaying)
			{
				updateMediaOverlayCurrentOffset(true, false);
			}
		}
	}

	@Override
	public void escapeMediaOverlay()
	{
		if (!assertOpen() && mo.turnedOn)
		{
			if (mo.isPlaying)
			{
				updateMediaOverlayCurrentOffset(true, true);
			}
		}
	}

	@Override
	public float getMediaOverlayVolume()
	{
		if (assertOpen())
		{
			return 0;
		}

		return db.getMediaOverlayVolume();
	}

	@Override
	public void setMediaOverlayVolume(float volume)
	{
		if (assertOpen())
		{
			return;
		}

		db.setMediaOverlayVolume(volume);
		if (mo.mediaPlayer != null)
		{
			mo.mediaPlayer.setVolume(volume, volume);
		}
	}

	@Override
	public boolean getMediaOverlayTouchToPlay()
	{
		if (assertOpen())
		{
			return false;
		}

		return db.getMediaOverlayTouchToPlay();
	}

	@Override
	public void setMediaOverlayTouchToPlay(boolean touchToPlay)
	{
		if (assertOpen())
		{
			return;
		}

		db.setMediaOverlayTouchToPlay(touchToPlay);
	}

	@Override
	public String[] getMediaOverlaySkippability()
	{
		if (assertOpen())
		{
			return null;
		}

		return db.getMediaOverlaySkippability();
	}

	@Override
	public void setMediaOverlaySkippability(String[] value)
	{
		if (assertOpen())
		{
			return;
		}

		mo.skippability = value;
		db.setMediaOverlaySkippability(value);
	}

	/**
	 * When set, prev/next step from `targetContent`.
	 */
	void setThumbnailShowing(boolean isThumbnailShowing){
		this.isThumbnailShowing = isThumbnailShowing;
	}

	boolean isThumbnailShowing(){
		return this.isThumbnailShowing;
	}


	/* EpubContentView.Listener interface */

	@Override
	public void onFinished(EpubContentView view)
	{
		if (!opened)
		{
			return;
		}

		if (preventDeadlockWebView != null)
		{
			epubView.removeView(preventDeadlockWebView);
			preventDeadlockWebView.destroy();
			preventDeadlockWebView = null;
		}

		if (view == previewView)
		{
		/* preview */
			if (prevPreviewView != null)
			{
				epubView.removeView(prevPreviewView);
				prevPreviewView.destroy();
				prevPreviewView = null;
			}

			previewView.bringToFront(true);
			epubView.postInvalidate();

			if (listener != null)
			{
				listener.onPreviewApplied(this);
			}

			return;
		}

		if (view == loadingView)
		{
		/* loading 완료 */
			params.width = loadingView.getWidth();
			params.height = loadingView.getHeight();

			if (previewView != null)
			{
				epubView.removeView(previewView);
				previewView.destroy();
				previewView = null;
			}

			// Blanks the old view before a pre-paginated spread is shown, so the old pages are not
			// left underneath.
			if (view.getContent().getRenditionLayout() == RenditionLayout.PRE_PAGINATED)
			{
				showingView.loadBlank();
			}

			loadingView.bringToFront(false);

			epubView.postInvalidate();

        /* swap showing, loading */
			{
				EpubContentView temp;
				temp = showingView;
				showingView = loadingView;
				loadingView = temp;
			}
            // Page calculation restarts on every swap because size, style or orientation may have
            // changed.
            pageLoader.load(params, bookid, width, height, context, username);

			if (!isGeneratingThumbnailStarted)
			{
				isGeneratingThumbnailStarted = true;
                    if (settings.thumbnailMode == EpubSettings.ThumbnailMode.ON) {
                        thumbnailLoader.generatePrePaginatedThumbnails(params);
                    }
			}

			setupMediaOverlay();

			state.setLocation(showingView.getParams());
			db.insertOrUpdateState(epub.getDbId(), packageDocument.getDbId(), state);
		}

		// After the swap `view` is the showing view, so this branch runs for both finished loads
		// and in-place reloads.
		if (view == loadingView || view == showingView)
		{
			calculateCurrentPage();
		}
	}

	@Override
	public boolean onFling(EpubContentView view, MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		if (!opened)
		{
			return true;
		}
		if (listener != null && listener.onFling(this, e1, e2, velocityX, velocityY))
		{
			return true;
		}

		int threshold = Math
				.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, context.getResources().getDisplayMetrics()));

		LogUtil.d("casper", threshold + "");
		float deltaX = e2.getX() - e1.getX();

		if (deltaX >= threshold)
		{
			changeToLeftPage();
			return true;
		}
		else if (deltaX <= -threshold)
		{
			changeToRightPage();
			return true;
		}
		else
		{
			return false;
		}
	}

	@Override
    public void onClick(EpubContentView view, final Rect rect, final int x, final int y, final PackageDocument.Spine.Itemref itemref, final String tag, final Map<String, String> attr)
	{
		if (!opened)
		{
			return;
		}

		view.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (attr != null)
				{
					if ("namo_bindings".equals(tag))
					{
						// For `namo_bindings`, the data href is resolved against the clicked item,
						// then made relative to the handler item. The listener receives the
						// handler URL with `src`, `type` and any extra params as query. A
						// resolution error leaves the href unchanged. An unknown handler id does
						// nothing.
						String handler = attr.get("handler");
						String href = attr.get("data");
						String type = attr.get("mediaType");
						String params = attr.get("params");
						PackageDocument.Manifest.Item handlerItem = null;

						handlerItem = manifestItems.get(handler);

						if (handlerItem != null)
						{
							try
							{
								href = NamoUtil.relativize(handlerItem.getHref(), NamoUtil.decodeHref(NamoUtil.resolve(itemref.getItem().getHref(), href)));
							}
							catch (Exception e)
							{
							}

							String src = handlerItem.getAbsoluteUrl() + "?src=" + href + "&type=" + type
									+ (!NamoUtil.isEmpty(params) ? "&" + params : "");

							if (listener != null)
							{
								listener.onBindingsClick(EpubManagerImpl.this, src);
							}
						}

						return;
					}

					// An href with a URI scheme is absolute. If URI parsing fails, containing
					// `://` counts as absolute. A relative href is resolved against the clicked
					// item's content URL after decoding and re-encoding.
					boolean isAbsoluteHref = true;
					String href = attr.get("href");

					try
					{
                        URI href_uri = new URI(href);
						isAbsoluteHref = href_uri.getScheme() == null ? false : true;
					}
					catch (Exception e)
					{
						isAbsoluteHref = href != null && href.contains("://");
					}

					if (!NamoUtil.isEmpty(href) && !isAbsoluteHref)
					{
						href = NamoUtil.resolve(provider.toContentUrl(itemref.getItem().getEncodedHref()), NamoUtil.encode(NamoUtil.decodeHref(href)));
					}

					if ("namo_href".equals(tag))
					{
						if (listener != null)
						{
							listener.onLinkClick(EpubManagerImpl.this, href, true);
						}

						return;
					}
					else if ("namo_noteref".equals(tag))
					{
						// A `noteref` attribute goes straight to the listener. Otherwise the
						// target document is fetched and parsed in the background, the element
						// whose id matches the href fragment is found by XPath, and its indented
						// UTF-8 XML is delivered. A missing fragment, missing element or any error
						// delivers nothing.
						String noterefId = attr.get("noteref");

						if (!NamoUtil.isEmpty(noterefId))
						{
							if (listener != null)
							{
								listener.onNoterefClick(EpubManagerImpl.this, noterefId, href, rect);
							}
							return;
						}
						else if (!NamoUtil.isEmpty(href))
						{
							final String absUrl = href;

							new EpubTask<Void, Void, String>()
							{
								@Override
								protected String doInBackground(Void... params)
								{
									InputStream is = null;
									try
									{
										is = new URL(absUrl).openStream();
										DocumentBuilderFactory factory = NavigationDocumentXhtmlHandler.newDocumentBuilderFactory();
										factory.setNamespaceAware(true);
										DocumentBuilder builder = factory.newDocumentBuilder();

										Document doc = builder.parse(is);
										is.close();

										// `lastIndexOf("#") + 1 > 0` is true exactly when the URL
										// contains a `#`.
										if (absUrl.lastIndexOf("#") + 1 > 0)
										{
											Element elem = (Element) XPathFactory.newInstance().newXPath().evaluate(
													"//*[@id='" + absUrl.substring(absUrl.lastIndexOf("#") + 1) + "']", doc, XPathConstants.NODE);

											if (elem != null)
											{
												Transformer transformer = TransformerFactory.newInstance()
														.newTransformer();

												transformer.setOutputProperty(OutputKeys.ENCODING, "utf-8");
												transformer.setOutputProperty(OutputKeys.INDENT, "yes");

												DOMSource source = new DOMSource(elem);
												StreamResult result = new StreamResult(new StringWriter());

												transformer.transform(source, result);

												return result.getWriter().toString();
											}
											else
											{
												return null;
											}
										}
										else
										{
											return null;
										}
									}
									catch (Exception e)
									{
										return null;
									}
									finally
									{
										if (is != null)
										{
											try
											{
												is.close();
											}
											catch (Exception e)
											{
											}
										}
									}
								}

								@Override
								protected void onPostExecute(String result)
								{
									if (listener != null && !NamoUtil.isEmpty(result))
									{
										listener.onNoterefClick(EpubManagerImpl.this, result, absUrl, rect);
									}
								}
							}.run(false);
							return;
						}
					}

					// Any other href is treated as in-book navigation.
					if (!NamoUtil.isEmpty(href))
					{
						changePage(href);
						return;
					}
				}

				// Negative coordinates mean there is no tap position, so no page turn is made.
				if (x < 0 || y < 0)
				{
					return;
				}

				int viewWidth = showingView.getWidth();
				int viewHeight = showingView.getHeight();

				if (listener != null && listener.onClick(EpubManagerImpl.this, x, y, viewWidth, viewHeight))
				{
					return;
				}

				// Tap zones split the view in half. Example: width 1080 gives middle 540, so x 300
				// turns to the left page.
				int middle = viewWidth / 2;

				if (x < middle)
				{
					changeToLeftPage();
				}
				else
				{
					changeToRightPage();
				}
			}
		});
	}

	@Override
	public boolean onDblClick(EpubContentView view, int x, int y, PackageDocument.Spine.Itemref itemref, String tag,
			Map<String, String> attr)
	{
		if (!opened)
		{
			return false;
		}

		if (listener != null && "img".equalsIgnoreCase(tag))
		{
			String src = attr.get("src");
			String url = (!NamoUtil.isEmpty(src) && !src.contains("://") ? NamoUtil.resolve(provider.toContentUrl(
					itemref.getItem().getEncodedHref()), NamoUtil.encode(NamoUtil.decodeHref(src))) : src);

			return listener.onImageDblClick(this, url);
		}
		else
		{
			return false;
		}
	}

	@Override
	public void onAnnotationSelected(EpubContentView view, final EpubAnnotation annotation, final Rect rect, final EpubSettings.ViewDirection viewDirection)
	{
		if (!opened)
		{
			return;
		}

		view.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (listener != null)
				{
					listener.onAnnotationSelected(EpubManagerImpl.this, annotation, rect, viewDirection);
				}
			}
		});
	}

	@Override
	public void onSelectionCleared(EpubContentView view)
	{
		if (!opened)
		{
			return;
		}

		view.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (listener != null)
				{
					listener.onSelectionCleared(EpubManagerImpl.this);
				}
			}
		});
	}

	@Override
	public void onNoteClick(EpubContentView view, final EpubAnnotation annotation, final Rect rect, final EpubSettings.ViewDirection viewDirection)
	{
		if (!opened)
		{
			return;
		}

		view.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (listener != null)
				{
					listener.onNoteClick(EpubManagerImpl.this, annotation, rect, viewDirection);
				}
			}
		});
	}

	@Override
	public boolean onMediaOverlayClick(EpubContentView view, PackageDocument.Spine.Itemref itemref, String tag)
	{
		if (opened && db.getMediaOverlayTouchToPlay())
		{
			if (showingView.getContent().left == itemref)
			{
				mo.isOnLeft = true;
			}
			else
			{
				mo.isOnLeft = false;
			}

			updateMediaOverlayCurrentOffset(itemref, tag);

			if (!mo.isPlaying)
			{
				playMediaOverlay();

				if (listener != null)
				{
					listener.onMediaOverlayStart(this);
				}
			}

			return true;
		}
		else
		{
			return false;
		}
	}

	@Override
	public void onMediaOverlayStateChanged(EpubContentView view, PackageDocument.Spine.Itemref itemref, JSONObject json)
	{
		if (!opened)
		{
			return;
		}

		if ("pause".equals(json.optString("state")))
		{
			pauseMediaOverlay();
		}
		else if ("play".equals(json.optString("state")))
		{
			/* do nothing */
		}
		else if ("ended".equals(json.optString("state")))
		{
            updateMediaOverlayCurrentOffset(true, false);
            playMediaOverlay();
		}
	}

	@Override
	public void onApiCalled(EpubContentView view, PackageDocument.Spine.Itemref itemref, JSONObject attr)
	{

		if (opened && !attr.isNull("functionName"))
		{

			String functionName = attr.optString("functionName", "");

			if("changePage".equals(functionName))
			{
				changePage(attr.optInt("page"));
			}
			else if("changeToPrevPage".equals(functionName))
			{
				changeToPrevPage();
			}
			else if("changeToNextPage".equals(functionName))
			{
				changeToNextPage();
			}

		}
	}

	@Override
	public void onScaleChanged(EpubContentView view, float scale, float fitScale)
	{
		if (opened)
		{
			if (view == showingView)
			{
				if (listener != null)
				{
					listener.onScaleChanged(this, scale, fitScale);
				}
			}
		}
	}

	/* Searcher.Listener interface */

	@Override
	public void onSearchStart()
	{
		if (!opened)
		{
			return;
		}

		if (listener != null)
		{
			listener.onSearchStart(this);
		}
	}

	@Override
	public void onSearchProgress(int searching, int found, List<SearchResult> list)
	{
		if (!opened)
		{
			return;
		}

		if (listener != null)
		{
			listener.onSearchProgress(this, searching, found, list);
		}
	}

	@Override
	public void onSearchStopped(int searching, int found, List<SearchResult> list)
	{
		if (!opened)
		{
			return;
		}

		if (listener != null)
		{
			listener.onSearchStopped(this, searching, found, list);
		}
	}

	@Override
	public void onSearchEnd()
	{
		if (!opened)
		{
			return;
		}

		if (listener != null)
		{
			listener.onSearchEnd(this);
		}
	}

	/* PageLoader.Listener interface */

	@Override
	public void onPageCalculationStart()
	{
		if (!opened)
		{
			return;
		}

		if (targetContent != null && targetContent.isReflowableLayout() && targetContent.getItemref().isTwoPageMode(params.pageProgressionDirection))
		{
			isNeedSetContent = true;
            setContents();
			changePage();
		}

		if (listener != null)
		{
			listener.onPageCalculationStart(this);
		}
	}

	@Override
	public void onPageCalculationProgress(int currentCalculated, int totalCalculated)
	{
		if (!opened)
		{
			return;
		}

		if (listener != null)
		{
			listener.onPageCalculationProgress(this, currentCalculated, totalCalculated);
		}
	}

	@Override
	public void onPageCalculationEnd(boolean changed, boolean refreshLinearContents)
	{

		if (!opened)
		{
			return;
		}

		if (refreshLinearContents || isNeedSetContent)
		{
			if (targetContent != null && targetContent.isReflowableLayout() && targetContent.getItemref().isTwoPageMode(params.pageProgressionDirection))
			{
				isNeedSetContent = false;
                setContents();
				changePage();
			}
		}

		calculateCurrentPage();

		if (listener != null)
		{
			listener.onPageCalculationEnd(this, getTotalPage(), changed);
		}
	}

	@Override
	public void onGeneratingThumbnailStart(int[] itemrefs, int itemrefIndex)
	{
		if (!opened)
		{
			return;
		}

		if (listener != null)
		{
			listener.onGeneratingThumbnailStart(this, itemrefIndex);
		}
	}

	@Override
	public void onGeneratingThumbnailProgress(int[] itemrefs, int itemrefIndex)
	{
		if (!opened)
		{
			return;
		}

		this.itemrefs.get(itemrefIndex).setThumbnailFlag(itemrefs[itemrefIndex]);

		if (listener != null)
		{
			listener.onGeneratingThumbnailProgress(this, itemrefIndex);
		}
	}

	@Override
	public void onGeneratingThumbnailEnd(int[] itemrefs, int itemrefIndex)
	{
		if (!opened)
		{
			return;
		}

		if (listener != null)
		{
			listener.onGeneratingThumbnailEnd(this, itemrefIndex);
		}

	}

    @Override
    public void pauseMedia() {
        if (assertOpen())
        {
            return;
        }

        if (loadingView != null)
        {
            loadingView.pauseMedia(false);
        }

        if (showingView != null)
        {
            showingView.pauseMedia(false);
        }
    }

    @Override
    public void pauseVideoMedia() {
        if (assertOpen())
        {
            return;
        }
        if (showingView != null)
        {
            showingView.pauseMedia(true);
        }
        if (loadingView != null)
        {
            loadingView.pauseMedia(true);
        }
    }

    @Override
    public void pauseWebView() {
        if (showingView != null)
        {
            showingView.pauseWebView();
        }
        if (loadingView != null)
        {
            loadingView.pauseWebView();
        }
    }

    @Override
    public void onHideKeyboard(EpubContentView view) {
        if(listener != null){
            listener.onHideKeyboard();
        }
    }

    // package

	Context getContext()
	{
		return context;
	}

	EpubSettings getSettings()
	{
		return settings;
	}

	EpubDBImpl getDB()
	{
		return db;
	}

	PackageDocument getPackageDocument()
	{
		return packageDocument;
	}

	EpubContentView getShowingView()
	{
		return showingView;
	}

	FrameLayout getEpubView()
	{
		return epubView;
	}

	FrameLayout getVideoFrame()
	{
		return videoFrame;
	}

	Params getParams()
	{
		return params;
	}

	// private

	private void onException(EpubException e)
	{
		if (listener != null)
		{
			listener.onException(this, e);
		}
	}

	/**
	 * Codes used here: 0 for an unresolvable target, 1 for no previous page, 2 for no next page.
	 * They are suppressed until the book is opened.
	 */
	private void onMessage(int code)
	{
		if (!opened)
		{
			return;
		}
		if (listener != null)
		{
			listener.onMessage(this, code);
		}
	}

	/**
	 * Returns true when not opened, and reports an exception each time; callers bail out on true.
	 */
	private boolean assertOpen()
	{
		if (!opened)
		{
			onException(new EpubException("epub is not opened."));
		}
		return !opened;
	}

	/**
	 * Rejects the `DEFAULT` direction and `AUTO` spreads, which are used below as concrete
	 * fallbacks. Fills null padding, style and theme with defaults. Clamps the search context
	 * lengths to at least 1, thumbnail bounds to 0–2048 by 0–1536, underline thickness to at most
	 * 10, and `maxScale` to at least 1.
	 */
	private void checkEpubSettings(EpubSettings settings) throws EpubException.EpubSettingException
	{
		if (settings.defaultPageProgressionDirection == PageProgressionDirection.DEFAULT)
		{
			throw new EpubException.EpubSettingException("PageProgressionDirection.DEFAULT is not allowed");
		}
		if (settings.defaultReflowableRenditionSpread == RenditionSpread.AUTO)
		{
			throw new EpubException.EpubSettingException("RenditionSpread.AUTO is not allowed");
		}
		if (settings.defaultPrePaginatedRenditionSpread == RenditionSpread.AUTO)
		{
			throw new EpubException.EpubSettingException("RenditionSpread.AUTO is not allowed");
		}

		if (settings.padding == null)
		{
			settings.padding = new EpubSettings.DefaultPadding();
		}
		if (settings.initialStyle == null)
		{
			settings.initialStyle = new EpubSettings.Style();
		}
		if (settings.initialTheme == null)
		{
			settings.initialTheme = new EpubSettings.DefaultTheme();
		}
        if (settings.searchResultPrevTextLength <= 0)
        {
            settings.searchResultPrevTextLength = 1;
        }
        if (settings.searchResultNextTextLength <= 0)
        {
            settings.searchResultNextTextLength = 1;
        }
        if (settings.thumbnailMaxWidth <= 0)
        {
            settings.thumbnailMaxWidth = 0;
        }
        if (settings.thumbnailMaxHeight <= 0)
        {
            settings.thumbnailMaxHeight = 0;
        }
        if (settings.thumbnailMaxWidth > 2048)
        {
            settings.thumbnailMaxWidth = 2048;
        }
        if (settings.thumbnailMaxHeight > 1536)
        {
            settings.thumbnailMaxHeight = 1536;
        }
        if (settings.annotationUnderlineThickness > 10)
        {
            settings.annotationUnderlineThickness = 10;
        }
        if (settings.maxScale < 1)
        {
            settings.maxScale = 1;
        }
	}

    /**
     * Rebuilds `contents` from scratch. The direction comes from the spine unless it is `DEFAULT`.
     * The first loop inspects only the first linear itemref: if it is pre-paginated with an `AUTO`
     * spread and cover pages are not ignored, it is pinned to the right page for LTR and the left
     * page otherwise, so it stands alone as a cover.
     */
    private void setContents(){

		params.pageProgressionDirection = (packageDocument.getSpine().getPageProgressionDirection() == PageProgressionDirection.DEFAULT ?
				settings.defaultPageProgressionDirection : packageDocument.getSpine().getPageProgressionDirection());
			contents = new ArrayList<EpubContentView.Content>();


		for (int i = 0, size = itemrefs.size(); i < size; ++i)
		{
			PackageDocument.Spine.Itemref itemref = itemrefs.get(i);

			if (!itemref.isLinear())
			{
				continue;
			}

			if (itemref.isPrePaginatedLayout() && itemref.getPageSpread() == PageSpread.AUTO && settings.isIgnoreCoverPage == false)
			{
				itemref.setPageSpread(params.isLtoR() ? PageSpread.RIGHT : PageSpread.LEFT);
			}

			break;
		}
		EpubContentView.Content content = null;
		int size = itemrefs.size();

		// Second pass: each linear itemref is placed into the open spread. `left`/`right` choose
		// its sides, `add` flushes the open spread first, and `change` closes the spread after
		// placing. Non-linear items get synthetic-spread flags but no spread.
		for (int i = 0; i < size; ++i)
		{
			PackageDocument.Spine.Itemref itemref = itemrefs.get(i);

			itemref.getItem();

			itemref.setSyntheticSpreaded(params.orientation,
				itemref.isPrePaginatedLayout() ? settings.defaultPrePaginatedRenditionSpread
					: settings.defaultReflowableRenditionSpread);

			if (itemref.isLinear())
			{
				if (content == null)
				{
					content = new EpubContentView.Content();
					content.index = contents.size();
				}

				boolean left = false, right = false;
				boolean change = false;
				boolean add = false;

				// Without synthetic spreads, every item is a single-page spread on its declared
				// side; an `AUTO` spread uses left for RTL and right otherwise.
				if (!itemref.isSyntheticSpreaded())
				{
					if (itemref.getPageSpread() == PageSpread.LEFT)
					{
						left = true;
					}
					else if (itemref.getPageSpread() == PageSpread.RIGHT)
					{
						right = true;
					}
					else
					{
						left = params.isRtoL();
						right = !left;
					}

					change = true;
					add = true;
				}

				if (!change && itemref.isReflowableLayout())
				{
					if (itemref.isTwoPageMode(params.pageProgressionDirection))
					{
						// With final page counts, the parity of `pageCountSum` tells where an item
						// starts. Example: a sum of 3 means it begins on the fourth page, the
						// second half of an LTR spread. The previous item is then paired with it
						// as left, and the pair is closed unless this item has more than two
						// pages.
						if(opened && pageLoader != null && pageLoader.isCalculationFinished()){
							if (!params.isRtoL())
							{
								if (content.left == null)
								{
									if (itemref.getPageCountSum() % 2 == 0)
									{
										left = true;
										change = (itemref.getPageCount() > 1);
									}
									else
									{
										content.left = itemrefs.get(i - 1);
										left = (itemref.getPageCount() > 1);
										right = !left;
										add = left;
										change = (itemref.getPageCount() > 2);

										if (left)
										{
											content.right = itemref;
										}
									}
								}
								else
								{
									left = (itemref.getPageCount() > 1);
									right = !left;
									add = left;
									change = (itemref.getPageCount() > 2);

									if (left)
									{
										content.right = itemref;
									}
								}
							}
							else
							{
								if (content.right == null)
								{
									if (itemref.getPageCountSum() % 2 == 0)
									{
										right = true;
										change = (itemref.getPageCount() > 1);
									}
									else
									{
										content.right = itemrefs.get(i - 1);
										left = (itemref.getPageCount() <= 1);
										right = !left;
										add = right;
										change = (itemref.getPageCount() > 2);

										if (right)
										{
											content.left = itemref;
										}
									}
								}
								else
								{
									left = (itemref.getPageCount() <= 1);
									right = !left;
									add = right;
									change = (itemref.getPageCount() > 2);

									if (right)
									{
										content.left = itemref;
									}
								}
							}
						}
						else{
							left = params.isRtoL();
							right = !left;
							add = true;
							change = true;
						}
					}
					else
					{
						// Single-page reflowable mode uses both sides, so each item fills a spread
						// by itself.
						left = right = true;
						add = true;
						change = true;
					}
				}

				// Pre-paginated items use their declared side, or the free side in reading order.
				// The open spread is flushed first when the target side is taken, or when the
				// other side is filled and this page belongs to the reading-order first side.
				// Example (LTR): a right-side page is open and the next page is `LEFT`, so a new
				// spread starts.
				if (!change && !itemref.isReflowableLayout())
				{
					if (itemref.getPageSpread() == PageSpread.LEFT)
					{
						left = true;
					}
					else if (itemref.getPageSpread() == PageSpread.RIGHT)
					{
						right = true;
					}
					else
					{
						if (!params.isRtoL())
						{
							left = (content.left == null);
							right = !left;
						}
						else
						{
							right = (content.right == null);
							left = !right;
						}
					}

					add = (left && content.left != null) || (right && content.right != null);

					if (!add)
					{
						if ((left ? content.right : content.left) == null)
						{
							add = false;
						}
						else if (!params.isRtoL())
						{
							add = left;
						}
						else
						{
							add = right;
						}
					}
				}

				// A flushed spread is added, and the new one takes the next index.
				if (add && !content.isEmpty())
				{
					addContent(content);

					content = new EpubContentView.Content();
					content.index = contents.size();
				}

				if (content.left == null)
				{
					content.left = (left ? itemref : null);
				}

				if (content.right == null)
				{
					content.right = (right ? itemref : null);
				}

				// Closes the spread when the item fills it alone or both sides are set.
				if (change || content.isFullItemrefs())
				{
					addContent(content);

					content = null;
				}
			}
		}

		// Adds a trailing half-filled spread.
		if (content != null)
		{
			addContent(content);
		}
    }

    /**
     * Back-links each itemref to its spread index; `changePage` relies on this to find the spread
     * for an itemref.
     */
    private void addContent(EpubContentView.Content content)
    {
        if (content.left != null)
        {
            content.left.setContentIndex(content.index);
        }
        if (content.right != null)
        {
            content.right.setContentIndex(content.index);
        }

        contents.add(content);
    }

	/**
	 * Returns null at the first spread; `getNextContent` returns null at the last.
	 */
	private EpubContentView.Content getPrevContent(int index)
	{
		if (index < 1)
		{
			return null;
		}

		return contents.get(index - 1);
	}

	private EpubContentView.Content getNextContent(int index)
	{
		if (index >= contents.size() - 1)
		{
			return null;
		}

		return contents.get(index + 1);
	}

	/**
	 * A null itemref maps to index 0.
	 */
	private PackageDocument.Spine.Itemref getClosestLinearItemref(PackageDocument.Spine.Itemref itemref)
	{
		return getClosestLinearItemref(itemref == null ? 0 : itemref.getIndex());
	}

	/**
	 * Clamps the index into the spine, searches backward for a linear item first, then forward.
	 * Example: [non-linear, linear] with index 0 gives index 1; [linear, non-linear, non-linear]
	 * with index 2 gives index 0.
	 */
	private PackageDocument.Spine.Itemref getClosestLinearItemref(int index)
	{
		if (itemrefs.size() == 0)
		{
			return null;
		}

		if (index < 0)
		{
			index = 0;
		}
		else if (index >= itemrefs.size())
		{
			index = itemrefs.size() - 1;
		}

		for (int i = index; 0 <= i; i--)
		{
			PackageDocument.Spine.Itemref prev = itemrefs.get(i);
			if (prev.isLinear())
			{
				return prev;
			}
		}

		for (int i = index + 1; i < itemrefs.size(); ++i)
		{
			PackageDocument.Spine.Itemref next = itemrefs.get(i);
			if (next.isLinear())
			{
				return next;
			}
		}

		return null;
	}

	/**
	 * Takes the first spine item whose CFI shares the indirection. If the first indirection step
	 * asserts a different id, the item with that id is returned instead; an id that matches
	 * nothing keeps the first match.
	 */
	private PackageDocument.Spine.Itemref getItemref(EpubCFI cfi)
	{
		if (cfi == null)
		{
			return null;
		}

		for (PackageDocument.Spine.Itemref itemref : itemrefs)
		{
			if (cfi.isSameIndirection(itemref.getCfi()))
			{
				for (EpubCFI.Step step : cfi.getPath().getStepList())
				{
					if (step.isIndirection())
					{
						if (step.getAssertion() != null && !step.getAssertion().equals(itemref.getId()))
						{
							for (PackageDocument.Spine.Itemref assertionItemref : itemrefs)
							{
								if (step.getAssertion().equals(assertionItemref.getId()))
								{
									return assertionItemref;
								}
							}
						}

						break;
					}
				}

				return itemref;
			}
		}

		return null;
	}

	/**
	 * Pre-paginated spreads never have inner pages. When two pages are shown, the computed
	 * zero-based page must exceed 1 rather than 0 for an earlier screen to exist.
	 */
	private boolean isContentViewHasPrevPage(EpubContentView contentView)
	{
		if (contentView.isFinished() && contentView.getContent().getRenditionLayout() != RenditionLayout.PRE_PAGINATED)
		{
			if (pageLoader.isCalculationFinished())
			{
				int page = PageLoader.multiplyPercentage(contentView.getParams().percentage, contentView.getPageCount()) - 1;
				if (contentView.getPageCountShowing() > 1 ? page > 1 : page >= 1)
				{
					return true;
				}
			}
			else
			{
				if (PageLoader.multiplyPercentage(contentView.getParams().percentage, contentView.getPageCount()) - 1 >= 1)
				{
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Counterpart for later pages. During calculation it uses the non-strict comparison, and
	 * afterwards a two-page view requires a strict one.
	 */
	private boolean isContentViewHasNextPage(EpubContentView contentView)
	{
		if (contentView.isFinished() && contentView.getContent().getRenditionLayout() != RenditionLayout.PRE_PAGINATED)
		{
			if (pageLoader.isCalculationFinished())
			{
				int page = PageLoader.multiplyPercentage(contentView.getParams().percentage, contentView.getPageCount()) + contentView.getPageCountShowing();
				if (contentView.getPageCountShowing() > 1 ? page < contentView.getPageCount() : page <= contentView.getPageCount())
				{
					return true;
				}
			}
			else
			{
				if (PageLoader.multiplyPercentage(contentView.getParams().percentage, contentView.getPageCount()) + contentView.getPageCountShowing() <= contentView.getPageCount())
				{
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Except in `SHOW_CURRENT` loading mode, an off-screen pre-paginated load is brought forward
	 * before loading starts.
	 */
	private void load(EpubContentView contentView, EpubContentView.Content content, Params params, boolean force)
	{
		if (settings.loadingMode != EpubSettings.LoadingMode.SHOW_CURRENT)
		{
			if (contentView == loadingView &&
					content.getRenditionLayout() == RenditionLayout.PRE_PAGINATED)
			{
				loadingView.bringToFront(true);
				epubView.postInvalidate();
			}
		}

		contentView.load(content, params, force);

	}

	/**
	 * While pages are still being calculated, reports -1 for all three numbers. For a paired
	 * reflowable spread, the page is the end of the before item and the other side is the start of
	 * the after item. Otherwise the page comes from the view's percentage (1 for pre-paginated),
	 * and positive side values are converted through their side's itemref.
	 */
	private void calculateCurrentPage()
	{
		EpubContentView.Content content = showingView.getContent();

		if (content == null)
		{
			return;
		}

		if (!pageLoader.isCalculationFinished())
		{
			if (listener != null)
			{
				listener.onPageChanged(this, -1, -1, -1, content.getRenditionLayout());
			}

			return;
		}

		if (content.isReflowableLayout() && content.isFullItemrefs())
		{
			page = pageLoader
					.getPage(content.getBeforeItemref().getIndex(), 1f);

			leftPage = (params.isLtoR() ? page : pageLoader.getPage(content.getAfterItemref()
					.getIndex(), 0f));
			rightPage = (params.isRtoL() ? page : pageLoader.getPage(content.getAfterItemref()
					.getIndex(), 0f));
		}
		else
		{
			page = pageLoader.getPage(content.getItemref().getIndex(),
					content.isPrePageinatedLayout() ? 1 : showingView.getParams().percentage);

			leftPage = showingView.getLeftPage();
			if (leftPage > 0)
			{
				leftPage = pageLoader.getPage(showingView.getLeftItemref().getIndex(), leftPage);
			}

			rightPage = showingView.getRightPage();

			if (rightPage > 0)
			{
				rightPage = pageLoader.getPage(showingView.getRightItemref().getIndex(), rightPage);
			}
		}

		if (listener != null)
		{
			listener.onPageChanged(this, page, leftPage, rightPage, content.getRenditionLayout());
		}
	}

	/**
	 * Sets playing and bumps `playerChecksum`, so pending position checks from an earlier run are
	 * ignored, and persists the playing flag. Without a current fragment, navigates to the next
	 * spine item that has an overlay, or pauses when none remains. With one, starts the audio and
	 * schedules a check after the clip length `clipEnd - clipBegin`.
	 */
	private void playMediaOverlay()
	{
		if (!opened || !mo.turnedOn)
		{
			return;
		}

		mo.isPlaying = true;
		mo.playerChecksum++;

		state.mediaOverlayPlaying = true;
		db.insertOrUpdateState(epub.getDbId(), packageDocument.getDbId(), state);

		if (mo.currentFragment == null)
		{
			int index = showingView.getContent().getItemref().getIndex();
			boolean haveNextPage = false;
			PackageDocument.Spine.Itemref nextItemref = null;
			while (!haveNextPage)
			{
				if (index + 1 < itemrefs.size())
				{
					nextItemref = itemrefs.get(index + 1);
					if (nextItemref == null)
					{
						return;
					}
					if (nextItemref.getItem().getMediaOverlay() == null)
					{
						index++;
					}
					else
					{
						haveNextPage = true;
					}
				}
				else
				{
					pauseMediaOverlay();
					return;
				}
			}
            changePage(nextItemref.getItem().getAbsoluteUrl());
            return;
		}
		else
		{
			if (mo.currentPar != null && mo.currentPar.getElementsByTagName("audio").getLength() > 0)
			{
				mo.mediaPlayer.start();

				if (MO_USE_SUBTITLE)
				{
					Message message = new Message();
					message.what = MediaOverlayHandler.START_DELAY;
					message.obj = mo.playerChecksum;
					moHandler.sendMessageDelayed(message, mo.clipEnd - mo.clipBegin);
				}
			}
		}

		// Highlights the current fragment on the active side and saves it as the location.
		showingView.playMediaOverlay(mo.isOnLeft ? mo.leftItemref : mo.rightItemref, mo.currentFragment);

		setMediaOverlayState();

		if (listener != null)
		{
			listener.onMediaOverlayStart(this);
		}
	}

	/**
	 * Clears the playing flag and bumps the checksum, so pending checks die; the player is paused
	 * only when a `par` is active and audio is playing.
	 */
	private void pauseMediaOverlay()
	{
		if (!opened || !mo.turnedOn)
		{
			return;
		}

		mo.isPlaying = false;
		mo.playerChecksum++;

		state.mediaOverlayPlaying = false;
		db.insertOrUpdateState(epub.getDbId(), packageDocument.getDbId(), state);

		if (mo.currentPar != null && mo.mediaPlayer.isPlaying())
		{
			mo.mediaPlayer.pause();
		}

		showingView.pauseMediaOverlay();

		if (listener != null)
		{
			listener.onMediaOverlayStop(this);
		}
	}

	/**
	 * Runs after each view swap. It stops audio, takes `targetPar` (set by a `par`-driven
	 * navigation) as the current `par`, resets per-page overlay data and records which sides have
	 * SMIL. With none, playback stops. Otherwise both SMIL files are loaded in the background and
	 * the offset is set up on completion.
	 */
	private void setupMediaOverlay()
	{
		LogUtil.d("mediaOverlay", "setupMediaOverlay");
		if (!opened || !mo.turnedOn)
		{
			return;
		}

		if (mo.mediaPlayer != null && mo.mediaPlayer.isPlaying())
		{
			mo.mediaPlayer.pause();
		}
		mo.playerChecksum++;
		mo.currentPar = mo.targetPar;

		showingView.pauseMediaOverlay();

		mo.cleanUp();

		if (showingView.getContent().left != null
				&& !NamoUtil.isEmpty(showingView.getContent().left.getItem().getMediaOverlay()))
		{
			mo.leftViewHasMO = true;
			mo.leftItemref = showingView.getContent().left;

			mo.leftSmilItem = manifestItems.get(mo.leftItemref.getItem().getMediaOverlay());
		}

		if (showingView.getContent().right != null
				&& !NamoUtil.isEmpty(showingView.getContent().right.getItem().getMediaOverlay()))
		{
			mo.rightViewHasMO = true;
			mo.rightItemref = showingView.getContent().right;

			mo.rightSmilItem = manifestItems.get(mo.rightItemref.getItem().getMediaOverlay());
		}

		if (!mo.leftViewHasMO && !mo.rightViewHasMO)
		{
			mo.currentFragment = null;
			pauseMediaOverlay();
			mo.cleanUp();
		}
		else
		{
			String leftSmilurl = null;
			String rightSmilurl = null;

			if (mo.leftSmilItem != null)
			{
				leftSmilurl = mo.leftSmilItem.getAbsoluteUrl();
			}

			if (mo.rightSmilItem != null)
			{
				rightSmilurl = mo.rightSmilItem.getAbsoluteUrl();
			}

			final String leftSmilUrlTemp = leftSmilurl;
			final String rightSmilUrlTemp = rightSmilurl;
			new EpubTask<Void, Void, Void>()
			{
				@Override
				protected Void doInBackground(Void... params)
				{
					try
					{
						if (leftSmilUrlTemp != null)
						{
							mo.setupSmil(leftSmilUrlTemp, true);
						}

						if (rightSmilUrlTemp != null)
						{
							mo.setupSmil(rightSmilUrlTemp, false);
						}

						return null;
					}
					catch (Exception e)
					{
						return null;
					}
				}

				@Override
				protected void onPostExecute(Void result)
				{
					setupMediaOverlayCurrentOffset();
				}
			}.run(false);
		}
	}

	/**
	 * Picks the first `par` in the current direction when none is set, then resolves its audio
	 * `src` relative to the SMIL file. The player is reloaded only when the source changes;
	 * subtitles reload when it changes or the SMIL file differs. An unparseable `clipBegin` (-1)
	 * becomes 0.
	 */
	private void setupMediaOverlayCurrentOffset()
	{
		LogUtil.d("mediaOverlay", "setupMediaOverlayCurrentOffset");
		if (!opened || !mo.turnedOn)
		{
			return;
		}

		mo.playerChecksum++;

		if (mo.currentPar == null)
		{
			mo.currentPar = mo.findParToPlay(null, mo.toNextPage, false, true);
		}

		NodeList audioList = mo.currentPar.getElementsByTagName("audio");

		if (audioList.getLength() > 0)
		{
			Element audioElem = (Element) audioList.item(0);

			String src = NamoUtil.resolve((mo.isOnLeft ? mo.leftSmilItem.getHref() : mo.rightSmilItem.getHref()),
					NamoUtil.trim(audioElem, "src"));

			String audioSource = provider.toContentUrl(NamoUtil.encode(src));

			if (audioSource.equals(mo.currentAudioSrc) && mo.currentAudioSrc != null)
			{
				mo.needReload = false;
			}
			else
			{
				mo.currentAudioSrc = audioSource;
				mo.needReload = true;
			}

			if (!mo.needReload && mo.srtSmilItem == (mo.isOnLeft ? mo.leftSmilItem : mo.rightSmilItem))
			{
				mo.needSrtReload = false;
			}
			else
			{
				mo.needSrtReload = true;
			}

			mo.clipBegin = NamoUtil.parseClockValue(NamoUtil.trim(audioElem, "clipBegin"));

			if (mo.clipBegin == -1)
			{
				mo.clipBegin = 0;
			}

			mo.clipEnd = NamoUtil.parseClockValue(NamoUtil.trim(audioElem, "clipEnd"));
		}

		setupMediaPlayer();
	}

	/**
	 * Reuses the existing player by seeking to `clipBegin` when neither source changed. Otherwise
	 * it builds a new player whose prepared callback seeks, and whose seek completion resumes
	 * playback when either the overlay or the saved state says it is playing. A failed
	 * `setDataSource` leaves `currentAudioSrc` null, so `prepareAsync` is skipped.
	 */
	private void setupMediaPlayer()
	{
		LogUtil.d("mediaOverlay", "setupMediaPlayer");
		if (!opened || !mo.turnedOn)
		{
			return;
		}

		if (!mo.needReload && !mo.needSrtReload && mo.mediaPlayer != null)
		{
			if (mo.mediaPlayer.isPlaying())
			{
				mo.mediaPlayer.pause();
			}

			if (MO_USE_SUBTITLE)
			{
				if (mo.needSrtReload)
				{
					mo.prepareSrt();
				}
			}

			mo.seekToClipBegin();

			if (listener != null)
			{
				listener.onMediaOverlayReady(this);
			}

		}
		else
		{
			mo.cleanUpMediaPlayer();
			mo.mediaPlayer = new MediaPlayer();
			mo.mediaPlayer.reset();
			mo.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

			try
			{
				mo.mediaPlayer.setDataSource(context, Uri.parse(mo.currentAudioSrc));
			}
			catch (Exception e)
			{
				LogUtil.d("mediaOverlay", "setDataSource error: " + e);
				mo.currentAudioSrc = null;
			}

			mo.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
			{
				@Override
				public void onPrepared(MediaPlayer mp)
				{
					if (MO_USE_SUBTITLE)
					{
						mo.prepareSrt();
					}

					mo.seekToClipBegin();
					if (listener != null)
					{
						listener.onMediaOverlayReady(EpubManagerImpl.this);
					}
				}
			});

			mo.mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener()
			{
				@Override
				public void onSeekComplete(MediaPlayer mp)
				{
					mo.isSeeking = false;
					if (mo.isPlaying || state.mediaOverlayPlaying)
					{
						playMediaOverlay();
					}
				}
			});

			mo.mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener()
			{
				@Override
				public void onBufferingUpdate(MediaPlayer mp, int percent)
				{
				}
			});

            if (MO_USE_SUBTITLE)
            {
                mo.mediaPlayer.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener()
                {
                    @Override
                    public void onTimedText(MediaPlayer mp, TimedText text)
                    {
                        if (mo.isSeeking)
                        {
                            return;
                        }

                        if (text != null)
                        {
                            if (!TextUtils.isEmpty(text.getText()))
                            {
                                // Timed-text cues carry a time value; whitespace is stripped, and
                                // a cue equal to `clipEnd` advances to the next `par`. Cues are
                                // ignored while seeking.
                                int time = Integer.parseInt(text.getText().replaceAll("\\s", ""));

                                if (mo.clipEnd == time)
                                {
                                    updateMediaOverlayCurrentOffset(true, false);
                                }
                            }
                        }
                    }
                });
            }

			if (mo.currentAudioSrc != null)
			{
				mo.mediaPlayer.prepareAsync();
			}
		}
	}

	/**
	 * Moves to the adjacent `par` in the SMIL order. With none on this item, walks the spine for
	 * the next item with an overlay: going backward from the first item stops silently, and going
	 * forward past the last item reports the end and pauses. On pre-paginated spreads it switches
	 * sides without navigating.
	 */
	private void updateMediaOverlayCurrentOffset(boolean toNextPage, boolean escape)
	{
		LogUtil.d("mediaOverlay", "updateMediaOverlayCurrentOffset");
		if (!opened || !mo.turnedOn)
		{
			return;
		}

		if (mo.currentPar == null)
		{
			this.pauseMediaOverlay();
			return;
		}

		mo.mediaPlayer.pause();
		showingView.pauseMediaOverlay();

		Element nextPar = mo.findParToPlay(mo.currentPar, toNextPage, escape, false);

		mo.toNextPage = toNextPage;

		if (nextPar == null)
		{
			PackageDocument.Spine.Itemref itemref = null;
			itemref = (mo.isOnLeft ? mo.leftItemref : mo.rightItemref);

			int index = itemref.getIndex();
			boolean haveNewPage = false;
			while (!haveNewPage)
			{
				if (!toNextPage && index == 0)
				{
					return;
				}
				if (toNextPage && index + 1 >= itemrefs.size())
				{
					if (listener != null)
					{
						listener.onMediaOverlayEnd(this);
					}
					this.pauseMediaOverlay();
					return;
				}
				itemref = itemrefs.get(toNextPage ? index + 1 : index - 1);
				if (itemref.getItem().getMediaOverlay() == null)
				{
					if (toNextPage)
					{
						index++;
					}
					else
					{
						index--;
					}

				}
				else
				{
					haveNewPage = true;
				}
			}

			if (itemref == null)
			{
				return;
			}

			if (getRenditionLayout() == RenditionLayout.PRE_PAGINATED)
			{
				boolean willChangePage = false;

				if (mo.leftItemref == itemref)
				{
					mo.isOnLeft = true;
					willChangePage = true;
				}
				else if (mo.rightItemref == itemref)
				{
					mo.isOnLeft = false;
					willChangePage = true;
				}

				if (willChangePage)
				{
					mo.currentFragment = null;
					mo.currentPar = mo.findParToPlay(null, toNextPage, false, false);

					if (mo.mediaPlayer.isPlaying())
					{
						mo.mediaPlayer.pause();
					}

					setupMediaOverlayCurrentOffset();
					return;
				}
			}

			String absUrl = itemref.getItem().getHref();

			// Going backward, opens the new item at its last overlay fragment.
			if (!toNextPage)
			{
				int fragmentIndex = itemref.getItem().getMediaOverlayFragments().length;
				absUrl += "#" + itemref.getItem().getMediaOverlayFragments()[fragmentIndex - 1];
			}

			mo.playerChecksum++;

			changePage(provider.toContentUrl(NamoUtil.encode(absUrl)));
		}
		else
		{
			// `targetPar` lets `setupMediaOverlay` resume at this `par` if a page change follows;
			// it is cleared again when no navigation is needed.
			mo.targetPar = nextPar;
			mo.currentPar = nextPar;
			mo.currentFragment = mo.currentPar.getAttribute("namo_mo_fragment");

			String parItemId = mo.currentPar.getAttribute("namo_mo_item");
			// Check wheather encompassed itemref
			String encompassedItemId = (mo.isOnLeft ? mo.leftItemref.getItem().getId() : mo.rightItemref.getItem().getId());
			boolean encompassed = parItemId.equals(encompassedItemId);

			if (encompassed)
			{
				boolean needPageChange = false;
				Map<String, JSONObject> map = mo.mediaOverlayMap;

				if (getRenditionLayout() == RenditionLayout.REFLOWABLE)
				{
					for (String fragment : map.keySet())
					{
						if (fragment.equals(mo.currentFragment))
						{
							mo.playerChecksum++;

							// Reflowable paging check against the visible pages. Example:
							// percentage 0.5, 10 pages, 2 shown: going forward changes page when
							// the fragment's page is at least 7; going backward, when it is at
							// most 4.
							if ((toNextPage && map.get(fragment).optInt("page") >= (showingView.getParams().percentage
											* (float) showingView.getPageCount()
											+ showingView.getPageCountShowing())))
							{
								needPageChange = true;
							}
							else
								if ((!toNextPage && map.get(fragment).optInt("page") <= (showingView.getParams().percentage
												* (float) showingView.getPageCount() - 1)))
								{
									needPageChange = true;
								}

							if (needPageChange)
							{
								changePage(provider.toContentUrl(NamoUtil.encode(mo.currentPar
										.getAttribute("namo_mo_href")
										+ "#" + mo.currentFragment)));
								return;
							}

							break;
						}
					}
				}

				mo.playerChecksum++;
				if (mo.mediaPlayer.isPlaying())
				{
					mo.mediaPlayer.pause();
				}

				if (mo.mediaOverlayMap != null && mo.currentPar != null)
				{
					mo.targetPar = null;
					setupMediaOverlayCurrentOffset();
				}
			}
			else
			{
				mo.targetPar = null;
				mo.playerChecksum++;
				changePage(provider.toContentUrl(NamoUtil.encode(mo.currentPar.getAttribute("namo_mo_href") + "#" + mo.currentPar.getAttribute("namo_mo_fragment"))));
			}
		}
	}

	private void updateMediaOverlayCurrentOffset(PackageDocument.Spine.Itemref itemref, String tag)
	{
		if (!opened || !mo.turnedOn)
		{
			return;
		}

		// Empty tags are ignored.
		if (NamoUtil.isEmpty(tag))
		{
			return;
		}

		updateMediaOverlayCurrentOffset(itemref.getItem().getId(), tag);
	}

	/**
	 * Selects the `par` in the active side's SMIL whose item id and fragment match. If none
	 * matches, the current `par` is kept, and the offset is re-applied either way.
	 */
	private void updateMediaOverlayCurrentOffset(String id, String tag)
	{
		if (!opened || !mo.turnedOn)
		{
			return;
		}

		Document doc = (mo.isOnLeft ? mo.leftSmil : mo.rightSmil);
		NodeList parNodeList = doc.getElementsByTagName("par");

		int cnt = parNodeList.getLength();

		for (int i = 0; i < cnt; i++)
		{
			Element parElem = (Element) parNodeList.item(i);

			String parId = parElem.getAttribute("namo_mo_item");
			String parFragment = parElem.getAttribute("namo_mo_fragment");

			if (id.equals(parId) && tag.equals(parFragment))
			{
				mo.currentFragment = tag;
				mo.currentPar = parElem;
				break;
			}
		}

		mo.playerChecksum++;
		if (mo.mediaPlayer.isPlaying())
		{
			mo.mediaPlayer.pause();
		}

		setupMediaOverlayCurrentOffset();
	}

	/**
	 * Replaces the saved location with the active fragment and its itemref, so a restore reopens
	 * at the playing fragment.
	 */
	private void setMediaOverlayState()
	{
		state.clearLocation();
		state.fragment = mo.currentFragment;
		state.itemrefIndex = (mo.isOnLeft ? mo.leftItemref.getIndex() : mo.rightItemref.getIndex());
		db.insertOrUpdateState(epub.getDbId(), packageDocument.getDbId(), state);
	}


	/**
	 * Deferred open step used when the stored database version is below 6. Only versions below 5
	 * re-parse viewports and save them, then record version 5. Each phase returns early after
	 * `destroy()`. It finishes by setting `opened` and notifying the listener.
	 */
	private static class DBUpgradeTask extends EpubTask<Void, Void, Void>
	{
		EpubManagerImpl manager;

		DBUpgradeTask(EpubManagerImpl manager)
		{
			this.manager = manager;
		}

		@Override
		protected void onPreExecute()
		{
			if (manager.destroyed)
			{
				return;
			}

			if (manager.listener != null)
			{
				manager.listener.onDBUpgradeStart(manager);
			}
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			if (manager.destroyed)
			{
				return null;
			}

			if (manager.epub.getDbVersion() < 5)
			{
				for (PackageDocument item : manager.epub.getPackageDocuments())
				{
					List<PackageDocument.Spine.Itemref> itemrefList = item.getSpine().getItemrefs();
					ViewportParser parser = new ViewportParser(manager.provider, itemrefList);
					parser.parse();
					parser.destroy();

					for (PackageDocument.Spine.Itemref itemref : itemrefList)
					{
						manager.db.updateItemrefViewport(itemref);
					}
				}

				manager.epub.setDbVersion(5);
				manager.db.updateEpubDBVersion(manager.epub);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			if (manager.destroyed)
			{
				return;
			}

			if (manager.listener != null)
			{
				manager.listener.onDBUpgradeEnd(manager);
			}

			manager.opened = true;

			if (manager.listener != null)
			{
				manager.listener.onOpened(manager);
			}
		}
	}

	@Override
	public boolean hasScrollItem() {
		// Delegates to the showing view without the open check.
		return showingView.hasScrollItem();
	}

	@Override
	public boolean isCalculationFinished() {
		// Returns false before `open()` creates the page loader.
		if(pageLoader == null)
			return false;

		return pageLoader.isCalculationFinished();
	}

	@Override
	public void previewAnnotationColor(int annotationColorType)
	{
		if(showingView == null)
			return;

		showingView.previewAnnotationColor(annotationColorType);
	}

	@Override
	public void startTTS(String key)
	{
		if(showingView == null)
			return;

		showingView.startTTS(key);
	}
	@Override
	public void nextTTS()
	{
		if(showingView == null)
			return;

		showingView.nextTTS();
	}

	@Override
	public void stopTTS()
	{
		if(showingView == null)
			return;

		showingView.stopTTS();
	}
	@Override
	public void pauseTTS()
	{
		if(showingView == null)
			return;

		showingView.pauseTTS();
	}

	@Override
	public void onTTSChanged(EpubContentView view, PackageDocument.Spine.Itemref itemref, JSONObject attr)
	{
		// Only text-to-speech changes from the visible view are forwarded, as the `selectedText`
		// value.
		if (opened && view == showingView)
		{

			String keyword = attr.optString("selectedText" );
			if (listener != null)
			{
				listener.onTTSChanged(this, keyword);
			}
		}
	}

	@Override
	public void setTTSData(String[] data)
	{
		if(showingView == null)
			return;

		showingView.setTTSData(data);
	}

	/**
	 * Holds the manager weakly, so queued messages do not keep it alive. `START_DELAY` messages
	 * carry the checksum current when they were sent. Example: sent with 7, after a pause bumps it
	 * to 8 the message is ignored. A matching message advances once the player reaches `clipEnd`,
	 * or polls again every 10 ms.
	 */
	private static class MediaOverlayHandler extends Handler
	{
		private WeakReference<EpubManagerImpl> ref;

		static final int START_DELAY = 2;

		MediaOverlayHandler(EpubManagerImpl manager)
		{
			ref = new WeakReference<EpubManagerImpl>(manager);
		}

		@Override
		public void handleMessage(Message msg)
		{
			EpubManagerImpl manager = ref.get();

			if (manager == null)
			{
				return;
			}

			switch (msg.what)
			{
				case START_DELAY:
					if (manager.opened)
					{
						if (manager.mo.playerChecksum == (Integer) msg.obj)
						{
                            if (manager.mo.mediaPlayer.getCurrentPosition() >= manager.mo.clipEnd)
                            {
                                manager.updateMediaOverlayCurrentOffset(true, false);
                            } else {
                                Message newMsg = new Message();
                                newMsg.what = START_DELAY;
                                newMsg.obj = manager.mo.playerChecksum;
                                this.sendMessageDelayed(newMsg, 10);
                            }
						}
					}
					break;
			}
		}
	}

	/**
	 * Rendering parameters plus a location inherited from `State`. The copy constructor copies
	 * `style` and `theme` references, so clones passed to views share those objects with the
	 * manager's params.
	 */
	static class Params extends State
	{
		int orientation;
		int width;
		int height;
		EpubSettings.Style style;
		EpubSettings.Theme theme;
		PageProgressionDirection pageProgressionDirection;

		public Params()
		{
		}

		public Params(Params other)
		{
			set(other);
		}

		public void set(Params other)
		{
			super.set(other);
			style = other.style;
			theme = other.theme;
			pageProgressionDirection = other.pageProgressionDirection;
			orientation = other.orientation;
			width = other.width;
			height = other.height;
        }

		public boolean isLtoR()
		{
			return pageProgressionDirection == PageProgressionDirection.LTR;
		}

		public boolean isRtoL()
		{
			return pageProgressionDirection == PageProgressionDirection.RTL;
		}
	}



}
