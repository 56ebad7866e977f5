/*
 * Defines the contract for an EPUB reader controller. open() links an implementation to two
 * FrameLayouts, a Display and a Listener. The other methods cover page navigation, style and theme
 * changes, text-to-speech, media overlays, annotations, search, zoom, style preview, thumbnails
 * and full-screen video. Results come back in two ways: getters and boolean or int returns answer
 * at once, while the nested Listener receives events such as page changes, calculation progress
 * and search results.
 */
package com.mitabex.epub;

import android.graphics.Rect;
import android.view.Display;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.mitabex.epub.model.Epub;
import com.mitabex.epub.model.EpubAnnotation;
import com.mitabex.epub.model.EpubCFI;
import com.mitabex.epub.model.NavigationDocument;
import com.mitabex.epub.model.PackageDocument;
import com.mitabex.epub.model.SearchResult;
import com.mitabex.epub.model.State;
import com.mitabex.epub.model.attr.PageProgressionDirection;
import com.mitabex.epub.model.attr.RenditionLayout;

import java.util.List;

public interface EpubManager
{
	/**
	 * Library version constant; as a static final field of the interface it can be read without
	 * any manager instance.
	 */
	public static final String version = "2.4.2";

	/** reflowable / pre-paginated */
	public RenditionLayout getRenditionLayout();

	public PageProgressionDirection getPageProgressionDirection();

	public Epub getEpub();

	public int getTotalPage();

	public int getPage();

	/**
	 * Left and right getters sit beside getPage() and getItemrefIndex(); onPageChanged delivers
	 * page, leftPage and rightPage together with the rendition layout.
	 */
	public int getLeftPage();

	public int getRightPage();

	public int getItemrefIndex();

	public int getLeftItemrefIndex();

	public int getRightItemrefIndex();

	public float getPercentage();

	public int getLinearIndex(int itemrefIndex);

	public boolean isFirstPage();

	public boolean isLastPage();

	/**
	 * Page calculation is also reported to the listener through onPageCalculationStart,
	 * onPageCalculationProgress and onPageCalculationEnd, the last one with an itemref index and a
	 * scroll flag.
	 */
	public boolean isCalculationFinished();
	
	public void setInitialTheme(EpubSettings.Theme theme);

	/**
	 * Text-to-speech controls: setTTSData supplies a String array, and onTTSChanged reports a
	 * String key, the same type that startTTS takes.
	 */
	public void startTTS(String key);

	public void stopTTS();

	public void nextTTS();

	public void setTTSData(String[] data);

	public void pauseTTS();

	public boolean changeStyle(EpubSettings.Style style);

	public boolean changeTheme(EpubSettings.Theme theme);

	public boolean changeStyleAndTheme(EpubSettings.Style style, EpubSettings.Theme theme);

	/**
	 * The six changePage overloads all return boolean: no target, a URL (optionally without
	 * history), a page number, a page with a float progress, or an EpubCFI.
	 */
	public boolean changePage();

	public boolean changePage(String url);

	public boolean changePage(String url, boolean withoutHistory);

	public boolean changePage(int page);

	public boolean changePage(int page, float progress);

	public boolean changePage(EpubCFI epubCFI, boolean preFragmentApply);

	public boolean changeToNextPage();

	public boolean changeToPrevPage();

	// 해당 페이지가 몇 번째 page인지 반환
	public int getPage(int itemrefIndex, float progress);

	public String getThumbnailPath(int page);

	/**
	 * Thumbnail generation is reported through onGeneratingThumbnailStart with the total page
	 * count, onGeneratingThumbnailProgress with the current page and onGeneratingThumbnailEnd with
	 * a failure count; getThumbnailPath returns a String for one page index.
	 */
	public void generateThumbnail();

	public void stopGeneratingThumbnail();

	public void escapeMediaOverlay();

	public boolean isMediaOverlayPlaying();

	public boolean getMediaOverlayTouchToPlay();

	public void setMediaOverlayTouchToPlay(boolean touchToPlay);

	public float getMediaOverlayVolume();

	public void setMediaOverlayVolume(float volume);

	public void playPauseMediaOverlay();

	public void moveToNextMediaOverlay();

	public void moveToPreviousMediaOverlay();

	public String[] getMediaOverlaySkippability();

	public void setMediaOverlaySkippability(String[] roles);

	public NavigationDocument.Nav.Item getTocItemInPage(int pageIndex);

	/**
	 * Both annotation list edits return an int; insertion takes whole EpubAnnotation objects,
	 * while deletion takes only a List of String.
	 */
	public int insertOrUpdateAnnotationList(List<EpubAnnotation> list);

	public int deleteAnnotationList(List<String> list);

	public void refreshAnnotations();

	public void previewAnnotationColor(int color);

	public void clearSelection();

	/**
	 * Search reports go through onSearchProgress and onSearchStopped, each carrying a page index,
	 * a total page size and a List of SearchResult.
	 */
	public void startSearch(String keyword);

	public void stopSearch();

	public boolean changeToLeftPage();

	public boolean changeToRightPage();

	/**
	 * These getters match onScaleChanged, which passes both the current scale and the fit scale.
	 */
	public float getFitScale();

	public float getScale();

	public void changeScaleToFit(float contentWidth, float contentHeight);

	public void changeScale(float scale, float x, float y);

	public void insertStyle(String css);

	public void insertPreviewStyle(String css);

	/**
	 * Takes the Display and fullCode that open also takes, plus a style, a theme and CSS;
	 * endPreview(apply) closes the preview, and onPreviewStart and onPreviewApplied report on it.
	 */
	public boolean startPreview(EpubSettings.Style style, EpubSettings.Theme theme, String css, Display display, String fullCode);

	public void endPreview(boolean apply);

	public void showFullScreenVideo();

	public void hideFullScreenVideo();

	public boolean isVideoFullScreen();

	public void endFullScreenVideo();

	public void pauseVideoMedia();

	public void pauseMedia();

	public void pauseWebView();

	public boolean hasScrollItem();

	public State getState();

	/**
	 * Takes two FrameLayouts, the Listener for all callbacks, a package document path, a Display
	 * and fullCode, and declares EpubException.
	 */
	public boolean open(FrameLayout layoutContent, FrameLayout layoutWebViewBackPlate, Listener listener, String packaeDocumentPath, Display display, String fullCode) throws EpubException;

	public void destroy();

	/**
	 * Callbacks from the manager; all of them except onHideKeyboard receive the calling manager as
	 * their first argument, and four return boolean: onPageChangeRequested, onClick, onFling and
	 * onImageDblClick.
	 */
	public interface Listener
	{
		public void onOpened(EpubManager epubManager);

		public void onHideKeyboard();

		public void onMessage(EpubManager epubManager, int messageCode);

		public void onException(EpubManager epubManager, EpubException epubException);

		public boolean onPageChangeRequested(EpubManager epubManager, PackageDocument.Spine.Itemref itemref, State state);

		public void onPageChanged(EpubManager epubManager, int page, int leftPage, int rightPage, RenditionLayout renditionLayout);

		public void onLinkClick(EpubManager epubManager, String href, boolean isExternal);

		public void onPageCalculationStart(EpubManager epubManager);

		public void onPageCalculationProgress(EpubManager epubManager, int currentPage, int totalPage);

		public void onPageCalculationEnd(EpubManager epubManager, int itemrefIndex, boolean hasScrollItem);

		public void onScaleChanged(EpubManager epubManager, float scale, float fitScale);

		public void onDBUpgradeStart(EpubManager epubManager);

		public void onDBUpgradeEnd(EpubManager epubManager);

		public boolean onClick(EpubManager epubManager, int movedX, int movedY, int distanceX, int distanceY);

		public boolean onFling(EpubManager epubManager, MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);

		public boolean onImageDblClick(EpubManager epubManager, String src);

		public void onGeneratingThumbnailStart(EpubManager epubManager, int totalPage);

		public void onGeneratingThumbnailProgress(EpubManager epubManager, int currentPage);

		public void onGeneratingThumbnailEnd(EpubManager epubManager, int failedCount);

		public void onSelectionCleared(EpubManager epubManager);

		public void onAnnotationSelected(EpubManager epubManager, EpubAnnotation annotation, Rect rect, EpubSettings.ViewDirection viewDirection);

		public void onNoteClick(EpubManager epubManager, EpubAnnotation annotation, Rect rect, EpubSettings.ViewDirection viewDirection);

		public void onNoterefClick(EpubManager epubManager, String annotationId, String pageSrc, Rect rect);

		public void onTTSChanged(EpubManager epubManager, String key);

		public void onSearchStart(EpubManager epubManager);

		public void onSearchProgress(EpubManager epubManager, int pageIndex, int totalPageSize, List<SearchResult> results);

		public void onSearchEnd(EpubManager epubManager);

		public void onSearchStopped(EpubManager epubManager, int pageIndex, int totalPageSize, List<SearchResult> results);

		public void onPreviewStart(EpubManager epubManager);

		public void onPreviewApplied(EpubManager epubManager);

		public void onFullScreenVideoStart(EpubManager epubManager);

		public void onFullScreenVideoEnd(EpubManager epubManager);

		public void onBindingsClick(EpubManager epubManager, String url);

		/**
		 * Media overlay lifecycle callbacks: ready, loading start, start, stop and end.
		 */
		public void onMediaOverlayReady(EpubManager epubManager);

		public void onMediaOverlayLoadingStart(EpubManager epubManager);

		public void onMediaOverlayStart(EpubManager epubManager);

		public void onMediaOverlayStop(EpubManager epubManager);

		public void onMediaOverlayEnd(EpubManager epubManager);
	}
}
