/*
 * Runs a full-screen reader for a licensed EPUB book and drives its menus, page slider, bookmarks,
 * search, style preview, link and noteref popups and text-to-speech. onCreate loads the Book row
 * and its bookmarks, builds the views and asks the MarkanyEpubDRM object for a license. The
 * license callback calls setEpubManager, which builds the EpubProvider and EpubManager, or parses
 * the book first, and then onEpubPrepared opens the manager at the saved position. After that,
 * EpubManager callbacks such as onPageChanged, the search callbacks and onTTSChanged update the
 * screen, and dialog and slider callbacks send commands back to the manager. Delayed Handler
 * messages carry the current value of a counter field, so a newer schedule makes older ones do
 * nothing. onPause saves the reading position, and onDestroy releases TTS, the manager, the
 * provider and the DRM object in that order.
 */
package com.mileno.B2BLib.ebook0010.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.mitabex.epub.EpubDB;
import com.mitabex.epub.EpubException;
import com.mitabex.epub.EpubFactory;
import com.mitabex.epub.EpubManager;
import com.mitabex.epub.EpubParser;
import com.mitabex.epub.EpubProvider;
import com.mitabex.epub.EpubSettings;
import com.mitabex.epub.EpubSettings.ViewDirection;
import com.mitabex.epub.model.Epub;
import com.mitabex.epub.model.EpubAnnotation;
import com.mitabex.epub.model.NavigationDocument.Nav;
import com.mitabex.epub.model.PackageDocument;
import com.mitabex.epub.model.PackageDocument.Spine.Itemref;
import com.mitabex.epub.model.SearchResult;
import com.mitabex.epub.model.State;
import com.mitabex.epub.model.attr.PageProgressionDirection;
import com.mitabex.epub.model.attr.RenditionLayout;
import com.mileno.B2BLib.ebook0010.R;
import com.mileno.B2BLib.ebook0010.base.BaseActivity;
import com.mileno.B2BLib.ebook0010.base.BaseFragment;
import com.mileno.B2BLib.ebook0010.common.Api;
import com.mileno.B2BLib.ebook0010.common.FileUtil;
import com.mileno.B2BLib.ebook0010.common.ImageUtil;
import com.mileno.B2BLib.ebook0010.common.Sync;
import com.mileno.B2BLib.ebook0010.common.Util;
import com.mileno.B2BLib.ebook0010.dialog.EpubViewerSearchDialog;
import com.mileno.B2BLib.ebook0010.dialog.EpubViewerSettingDialog;
import com.mileno.B2BLib.ebook0010.dialog.EpubViewerSubmenuDialog;
import com.mileno.B2BLib.ebook0010.dialog.EpubViewerTTSDialog;
import com.mileno.B2BLib.ebook0010.dialog.MessageDialog;
import com.mileno.B2BLib.ebook0010.fragment.ViewerNoterefPopupWindow;
import com.mileno.B2BLib.ebook0010.fragment.ViewerPageSliderFragment;
import com.mileno.B2BLib.ebook0010.fragment.ViewerPopupWindow;
import com.mileno.B2BLib.ebook0010.fragment.ViewerThumbnailSliderFragment;
import com.mileno.B2BLib.ebook0010.model.Book;
import com.mileno.B2BLib.ebook0010.model.Bookmark;
import com.mileno.B2BLib.ebook0010.model.ViewerSearchResult;
import com.mileno.B2BLib.ebook0010.model.ViewerToc;
import com.mileno.B2BLib.ebook0010.storage.DbController;
import com.mileno.B2BLib.ebook0010.utils.DateU;
import com.mileno.B2BLib.ebook0010.utils.DefaultEpubDRM;
import com.mileno.B2BLib.ebook0010.utils.DefaultViewerSettings;
import com.mileno.B2BLib.ebook0010.utils.MarkanyEpubDRM;
import com.mileno.B2BLib.ebook0010.utils.U;
import com.mileno.B2BLib.ebook0010.viewer.ExpandLayout;
import com.mileno.B2BLib.ebook0010.viewer.ViewerAnnotationMenu;
import com.mileno.B2BLib.ebook0010.viewer.ViewerSelectionMenu;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.simpleframework.http.Request;
import org.simpleframework.http.Response;
import org.simpleframework.http.Status;

public class EpubViewerActivity extends BaseActivity implements EpubManager.Listener, EpubDB.Listener, EpubProvider.SDCardReferenceListener, EpubViewerSubmenuDialog.ViewerSubmenuListener, EpubViewerSettingDialog.ViewerSettingListener, EpubViewerSearchDialog.EpubViewerSearchDialogListener, ViewerPageSliderFragment.PageSliderListner, EpubViewerTTSDialog.ViewerTTSDialogListener,
		TextToSpeech.OnInitListener {
	public static final String ACTION_OPEN_EPUB = "com.mileno.B2BLib.ebook0010.ACTION_OPEN_EPUB";
	public static final String ARG_CONTENT_ID = "content_id";
	public static final int GET_BOOK_MARK = 100;

	/**
	 * Which half of a two-page spread the next epubManager.startTTS call reads; onTTSChanged moves
	 * it to the right half when the left half's chapter-end marker arrives and there is a right
	 * itemref.
	 */
	private static final String TTS_CURRENT_PAGE_LEFT = "left";
	private static final String TTS_CURRENT_PAGE_RIGHT = "right";
	/**
	 * Markers searched for in text delivered to onTTSChanged: the first ends the current text
	 * block, so playNextTTS asks nextTTS for more; the second ends a page side, so reading moves
	 * to the right half or to the next page.
	 */
	private static final String TTS_END_COLOUMN = "_STOP_";
	private static final String TTS_END_CHAPTER = "_THE_END_";
	/**
	 * Bounds of the speech rate, which the speed buttons change in steps of 0.2; reaching a bound
	 * hides that button, and setTTSMode clamps the stored speed into this range.
	 */
	public static final float TTS_SPEED_MIN = 0.6f;
	public static final float TTS_SPEED_MAX = 3.6f;

	private static Api api;
	/**
	 * Dialog id passed to showDialog; the text to show travels in the Bundle under ERROR_MESSAGE
	 * and is applied in onPrepareDialog.
	 */
	private static final int DIALOG_ERROR = 0;
	private static final String ERROR_MESSAGE = "error_message";
	private FrameLayout viewerLayout;
	private FrameLayout videoLayout;
	private FrameLayout coverLayout;
	private ImageView coverImage;
	private ProgressBar progressBar;

	private ToggleButton bookmarkTButton;
	private ToggleButton subMenuTButton;
	private ToggleButton screenLockTButton;
	private ToggleButton settingTButton;

	private ImageView bookmarkImage;
	private ImageButton exitButton;
	private ImageButton searchButton;

	private FrameLayout helpLayout;
	private Button helpCloseButton;

	private LinearLayout pageSliderLayout;
	private LinearLayout pageChapterLayout;
	private TextView pageChapterText;
	private TextView guideText;
	private LinearLayout guideLayout;
	private ImageButton guideCloseButton;

	/**
	 * Stays null until onEpubPrepared adds the fragment, so every callback that touches the slider
	 * checks for null first.
	 */
	private ViewerPageSliderFragment pageSliderFragmnet;

	private EpubProvider provider;
	private EpubDB epubDB;
	private EpubManager epubManager;

	private ViewerSelectionMenu selectionMenu;
	private ViewerAnnotationMenu annotationMenu;
	private ViewerNoterefPopupWindow noterefPopupWindow;
	private ViewerPopupWindow popupWindow;

	private ExpandLayout topMenuLayout;
	private ExpandLayout bottomMenuLayout;

	private DefaultEpubDRM defaultDRM;
	/**
	 * Used both to fetch the license and as the DRM handed to EpubFactory.createProvider;
	 * onDestroy closes it after the provider is destroyed.
	 */
	private MarkanyEpubDRM drm;
	private Epub epub;
	/**
	 * Navigation map of the first package document, filled in onEpubPrepared and passed to the
	 * submenu dialog so it can list the table of contents.
	 */
	private Map<String, Nav> navMap;
	/**
	 * Collects results from onSearchProgress and onSearchStopped; onSearchStart empties it, so
	 * each new search starts from an empty list.
	 */
	private ArrayList<ViewerSearchResult> searchResults;

	private DefaultViewerSettings settings;

	/**
	 * True when the linear spine items use a layout other than REFLOWABLE. It decides whether the
	 * calculating guide is shown and makes new bookmarks store a percentage of -1.
	 */
	private boolean isPrePaginated;
	private List<Itemref> itemrefs;

	private Handler menuHandler;

	private TextToSpeech ttsSpeech;//tts
	private boolean isTTSTimerUse = false;
	private boolean isTTSTimerRunning = false;
	/**
	 * Gates playNextTTS: a pending utterance that finishes after pause or stop does not advance
	 * reading while this is false.
	 */
	private boolean isTTSPlaying = false;

	private boolean isTTSMode = false;
	/**
	 * Seconds left on the sleep timer; ttsTimerHander takes one off per tick and stops TTS once it
	 * goes below zero.
	 */
	private long currentTTSTime = 0;
	private float currentTTSSpeed = 1f;
	private String currentTTSText = "";
	/**
	 * Non-empty once a block ending in the column marker has been handed to nextTTS; the next
	 * playNextTTS then turns the page instead, and onPageChanged clears it again.
	 */
	private String nextTTSSetData = "";
	private String currentTTSPage = TTS_CURRENT_PAGE_LEFT;

	private LinearLayout ttsMenuLayout;
	private Button ttsMenuButton;
	private ToggleButton ttsPlayTButton;
	private TextView ttsTimerText;
	private TextView ttsTitleText;
	private TextView ttsSpeedText;
	private ImageButton ttsTimerButton;
	private ImageButton ttsButton;
	private ImageButton speedSlowButton;
	private ImageButton speedFastButton;

	private FrameLayout ttsLayout;

	private ViewerThumbnailSliderFragment thumbnailSliderFragment;
	private ExpandLayout thumbnailSliderLayout;

	private boolean destroyed = false;
	private boolean opened = false;
	private boolean isExpanded = false;
	/**
	 * Every auto-hide message is sent with this counter as its what value, and menuHandler hides
	 * the menus only when what still equals the counter. For example, showMenu at count 4 posts
	 * what 4, a slider drag raises it to 5 and posts 5; when message 4 arrives three seconds later
	 * it is ignored, and only message 5 hides the menus.
	 */
	private int menuExpandedCnt = 0;
	/**
	 * Page shown before the latest page change, recorded only when that page is above 0; -1 means
	 * there is nothing to return to.
	 */
	private int undoPage = -1;

	/**
	 * Picks drm over defaultDRM for the provider and guards the book loading, bookmark and
	 * position-restoring branches.
	 */
	private boolean isDRMFile=true;

	/**
	 * Works like menuExpandedCnt for the loading spinner: onPageChangeRequested posts the current
	 * value with a one-second delay, and onPageChanged raises the counter, so the spinner appears
	 * only when a page change takes longer than a second.
	 */
	private int pageChangedCnt = 0;
	private Handler pageHandler;

	/**
	 * The first measured width of a hover menu and a later different width, so
	 * setHoverMenuViewParams can switch the annotation menu between its wide and narrow forms.
	 */
	private int annotationMaxW=0;
	private int annotationMinW=0;

	private Book content;
	private ArrayList<Bookmark> bookmarkList;
	/**
	 * Chapter titles indexed by spine itemref index, used to label search results; an index with
	 * no table-of-contents entry stays null.
	 */
	private String[] chapterStrings;
	private	DbController dbController;

	/**
	 * Keeps the screen on and blocks capture, then loads the Book by BOOK_ID from the intent or
	 * from saved state, with -1 when the extra is missing. It also loads that book's bookmarks,
	 * builds the views and creates the two delayed-message handlers and the TextToSpeech engine.
	 * It ends by requesting the license, and the book is opened only from the license callback.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		U.lockRotation(this);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.activity_viewer);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);//화면 캡처 방지

		if(isDRMFile) {
			db.open();
			if (savedInstanceState == null) {
				content = db.getBook(getIntent().getLongExtra("BOOK_ID", -1));
			} else {
				content = db.getBook(savedInstanceState.getLong("BOOK_ID"));
			}
			// Product 9 books open from the start: the saved chapter, file and percentage are
			// cleared here, onEpubPrepared always goes to page 0, and onPageChanged ends the
			// session at 10 percent.
			if(content.getProduct() == 9){
				content.setCurrentChapter("");
				content.setCurrentFilename("");
				content.setCurrentPercentage(0);
			}
			bookmarkList = db.getBookmarkList(content.getBookId());

			db.close();
			initializeViews(savedInstanceState);
		}

		menuHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Ignores any message whose what is older than menuExpandedCnt, so only the most
				// recent schedule can hide the menus.
				if (msg.what == menuExpandedCnt) {
					if (isExpanded) {
						hideMenu();
					}
				}
			}
		};

		pageHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Shows the spinner only if no onPageChanged has raised pageChangedCnt since the
				// message was posted.
				if (msg.what == pageChangedCnt) {
					progressBar.setVisibility(View.VISIBLE);
				}
			}
		};


		ttsSpeech = new TextToSpeech(this, this);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
			// onDone is called on a TextToSpeech thread; playNextTTS moves the work to the UI
			// thread, which closes the loop speak, done, fetch next text, speak.
			ttsSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
				@Override
				public void onDone(String utteranceId) {
					playNextTTS();
				}
				@Override
				public void onError(String utteranceId) {}
				@Override
				public void onStart(String utteranceId) {}
			});
		}

		if(isDRMFile){
			if(content.getProduct()==9) {

				// Product 9 requests its license with fixed account strings and calls
				// setEpubManager whether or not the license succeeded; a DRM error closes the
				// screen.
				drm = new MarkanyEpubDRM(this, "PREVIEW_ACCOUNT", "PREVIEW_ACCOUNT", String.valueOf(content.getBookId()), content.getFilePath(), content.getComCode(), new MarkanyEpubDRM.MarkanyEpubDRMListener() {

					@Override
					public void onGotLicense(boolean success) {
						if (success) {

							Log.d("EpubViewer", content.getFilePath());
						}

						setEpubManager();
					}

					@Override
					public void onDrmError(int errorCode) {
						finish();
					}
				});
				drm.getLicense(content);

			} else{

				// Other products use the signed-in credentials. setEpubManager runs only when
				// success is true, and an exception thrown from it shows a toast and closes the
				// screen.
				drm = new MarkanyEpubDRM(this, sp.getAuthKey(), sp.getLoginedUserName(), String.valueOf(content.getBookId()), content.getFilePath(), content.getComCode(), new MarkanyEpubDRM.MarkanyEpubDRMListener() {

					@Override
					public void onGotLicense(boolean success) {

						if (success) {
							try {
								Log.d("EpubViewer", content.getFilePath());
								Log.d("EpubViewer", sp.getDrmResultMessage());
								Toast.makeText(EpubViewerActivity.this, sp.getDrmResultMessage(), Toast.LENGTH_SHORT).show();
								setEpubManager();
							} catch (Exception e) {
								e.printStackTrace();
								Toast.makeText(EpubViewerActivity.this, "라이센스 정보가 손상되었습니다. 다운로드를 다시 진행해주세요.", Toast.LENGTH_LONG).show();
								finish();
							}
						}
					}

					@Override
					public void onDrmError(int errorCode) {
						Log.d("EpubViewer", sp.getDrmResultMessage());
						Toast.makeText(EpubViewerActivity.this, sp.getDrmResultMessage(), Toast.LENGTH_SHORT).show();
						finish();

					}
				});
				drm.getLicense(content);
			}
		}

	}

	/**
	 * Decides the next TTS step on the UI thread. A pending page turn goes first; then a block
	 * that ended with the column marker is followed by nextTTS; otherwise reading starts again on
	 * currentTTSPage. The text itself comes back through onTTSChanged.
	 */
	private void playNextTTS(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(!isTTSPlaying)
					return;

				if(!TextUtils.isEmpty(nextTTSSetData)){
					// The side is reset to left because reading on the new page must start from
					// its first half.
					epubManager.changeToNextPage();
					currentTTSPage = TTS_CURRENT_PAGE_LEFT;
				}else{
					if(currentTTSText.contains(TTS_END_COLOUMN)){
						nextTTSSetData = currentTTSText;
						epubManager.nextTTS();
					}else{
						epubManager.startTTS(currentTTSPage);
					}
				}
			}
		});
	}

	/**
	 * Stop ends the manager's TTS session and pause only pauses it; both drop the playing flag
	 * first so that an utterance still finishing does not chain on.
	 */
	private void stopTTS(){
		isTTSPlaying = false;
		if(ttsSpeech.isSpeaking()){
			ttsSpeech.stop();
		}
		epubManager.stopTTS();
		ttsPlayTButton.setChecked(false);
	}

	private void pauseTTS(){
		isTTSPlaying = false;
		if(ttsSpeech.isSpeaking()){
			ttsSpeech.stop();
		}
		epubManager.pauseTTS();
		ttsPlayTButton.setChecked(false);
	}

	/**
	 * Builds the provider and the manager from fresh viewer settings and, once they exist, opens
	 * the book through onEpubPrepared. If a parse exception occurs, the book is parsed first and
	 * the manager is created in onParseComplete. Any exception ends this method early.
	 */
	private void setEpubManager() {
		settings = new DefaultViewerSettings(app, content);
		// post runs the Runnable only after this method has returned, so the measured viewer width
		// and height reach settings after the provider and manager below have been created from
		// it.
		coverLayout.post(new Runnable() {

			@Override
			public void run() {
				Rect rect = new Rect();
				coverLayout.getGlobalVisibleRect(rect);
				settings.viewerWidth = rect.width();
				settings.viewerHeight = rect.height();
			}
		});

		 try {
			epubDB = EpubFactory.getDBInstance(this, null);
			if(isDRMFile) {
				provider = EpubFactory.createProvider(this, drm, epubDB, settings);
			}else{
				provider = EpubFactory.createProvider(this, defaultDRM, epubDB, settings);
			}

			provider.setSDCardReferenceListener(this);

			// The provider is started before the manager is created, because createManager takes
			// the provider as an argument.
			provider.run();
			 if(isDRMFile) {
				 epubManager = EpubFactory.createManager(this, String.valueOf(content.getBookId()), provider, settings);
			 }

		} catch (Exception e) {
			e.printStackTrace();

			// Parse failures are retried by parsing the file explicitly; the listener creates the
			// manager and opens the book once parsing completes, and closes the screen if parsing
			// fails.
			if (e instanceof EpubException.EpubParseException) {
				try {
					EpubParser.Listener parserListener = new EpubParser.Listener(){
						@Override
						public void onParseStart(EpubParser parser) {
							//keep a parser instance or display parsing message here
						}

						@Override
						public void onParseCompleteInBackground(EpubParser parser, Epub epub) {
						}

						@Override
						public void onParseComplete(EpubParser parser, Epub epub) {
							try {
								if(isDRMFile) {
									epubManager = EpubFactory.createManager(EpubViewerActivity.this, String.valueOf(content.getBookId()), provider, settings);
								}
								EpubViewerActivity.this.epub = epubManager.getEpub();
								onEpubPrepared();
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						}

						@Override
						public void onParseError(EpubParser parser, EpubException e) {
							e.getMessage();
							e.printStackTrace();
							Toast.makeText(EpubViewerActivity.this, "EpubParse Error.", Toast.LENGTH_SHORT).show();
							finish();
						}
					};
					if(isDRMFile) {
						EpubFactory.createParser(this, String.valueOf(content.getBookId()), content.getFilePath(), provider, EpubParser.ParseMode.NORMAL).parse(parserListener);
					}

				}catch (EpubException e1){
					Toast.makeText(this, "책을 열 수 없습니다.", Toast.LENGTH_SHORT).show();
					finish();
				}
			}else if(e instanceof EpubException.EpubNoPermissionException){
				Log.d("Epub","Epub Permission Error");
				Toast.makeText(this, "책을 열 수 없습니다.", Toast.LENGTH_SHORT).show();
				finish();
			}
			return;
		}

		// With no manager yet, for example while parsing is still running, rotation is only
		// unlocked on a tablet whose lock setting is off; opening happens later from
		// onParseComplete.
		if(epubManager == null){
			if(U.isTablet(this) && !sp.getSettingUseViewerLock()){
				U.unlockRotation(this);
			}
		}else{
			this.epub = epubManager.getEpub();
			try {
				onEpubPrepared();
			}catch(IllegalStateException e){
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Lets onCreate reload the same book after the activity is recreated.
		outState.putLong("BOOK_ID", content.getBookId());
	}

	/**
	 * Back first leaves full-screen video, then leaves TTS mode, and only then closes the reader.
	 */
	@Override
	public void onBackPressed() {
		if(epubManager!=null && opened && epubManager.isVideoFullScreen()) {
			epubManager.hideFullScreenVideo();
		}else if(isTTSMode){
			isTTSMode = false;
			setTTSMode();
		}else{
			super.onBackPressed();
		}
	}
	@Override
	protected void onResume() {
		// Restarts the TTS chain that onPause halted with pauseTTS, since isTTSPlaying stays true
		// only while playback is meant to go on.
		if(isTTSMode && isTTSPlaying){
			playNextTTS();
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		// When finishing, the web view is paused; otherwise media and a playing media overlay are
		// paused so they can resume. The position is then saved, TTS is paused and, in service
		// mode, the reading info is sent with Sync.
		if(epubManager!=null && opened) {
			if(isFinishing()){
				epubManager.pauseWebView();
			}else{
				epubManager.pauseMedia();
				if(epubManager.isMediaOverlayPlaying()){
					epubManager.playPauseMediaOverlay();
				}
			}
			saveState();
			if(isTTSMode && isTTSPlaying) {
				pauseTTS();
			}
			if(content!=null && sp.isServiceMode()) new Sync(this).setReadingBookInfo(content);
		}
		super.onPause();
	}

	/**
	 * Marks the activity destroyed, then shuts down TTS and tears down the manager, provider and
	 * DRM object, nulling each so later callbacks see them gone. The shared DB instance is
	 * released only when the activity is finishing.
	 */
	@Override
	protected void onDestroy() {
		destroyed = true;

		U.lockRotation(this);
		ttsSpeech.shutdown();
		if(epubManager!=null) {
			epubManager.pauseWebView();
			epubManager.destroy();
			epubManager = null;
		}

		if(provider!=null) {
			provider.destroy();
			provider = null;
		}

		if(drm!=null) {
			drm.close();
			drm = null;
		}

		if(isFinishing()) EpubFactory.destroyDBInstance();

		// For product 9 the book row, its paging info and its bookmarks are deleted, and both of
		// its directories are removed, when the activity is finishing.
		if(content.getProduct() == 9 && isFinishing()) {
			EpubFactory.destroyDBInstance();
			db.open();
			db.deleteBook(content.getBookId());
			db.deleteEpubPagingInfo(content.getBookId());
			db.deleteAllBookmark(content.getBookId());
			db.close();
			FileUtil.deleteDirectory(Util.getDefaultPath() + "preview/" + content.getBookDetailId());
			FileUtil.deleteDirectory(Util.getDefaultPath() + content.getBookDetailId());
		}
		System.gc();
		super.onDestroy();
	}

	/**
	 * When msg.what is 1008 the bookmark list is reloaded from db for this book before the message
	 * is passed to the base class.
	 */
	@Override
	public void handleApiMessage(Message msg) {
		if (msg.what == 1008) {
			bookmarkList.clear();
			db.open();
			bookmarkList = db.getBookmarkList(content.getBookId());
			db.close();

		}
		super.handleApiMessage(msg);
	}

	/**
	 * Epub가 열린 후 호출
	 */
	@Override
	public void onOpened(EpubManager epubManager) {

		if(isDRMFile) {
			if (!TextUtils.isEmpty(content.getCurrentChapter()) && content.getCurrentPercentage() > 0) {
				try {
					Integer.parseInt(content.getCurrentChapter());


				} catch (Exception e) {
					content.setCurrentChapter("-1");
				}
				this.epubManager.changePage(Integer.parseInt(content.getCurrentChapter()), content.getCurrentPercentage() / 100.f);

			}
		}
		// Tablet 화면이고 화면 잠금 설정이 꺼져 있으면 자유회전 허용
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				if (U.isTablet(EpubViewerActivity.this) && !sp.getSettingUseViewerLock()) {
					U.unlockRotation(EpubViewerActivity.this);/**화면 회전모드 풀기*/
				}
			}
		}, 1000); // 1초 후에 실행
	}

	/**
	 * Epub의 페이지가 변경되기 직전 호출
	 */
	@Override
	public boolean onPageChangeRequested(EpubManager epubManager, Itemref oldPageItemref, State newPageState) {
		if (epubManager.getItemrefIndex() != oldPageItemref.getContentIndex()) {
			epubManager.pauseMedia();
		}
		if (epubManager.getPage() > 0)
			undoPage = epubManager.getPage();

		pageHandler.sendEmptyMessageDelayed(pageChangedCnt, 1000);

		viewerLayout.setDrawingCacheEnabled(true);
		viewerLayout.getDrawingCache();
		viewerLayout.setDrawingCacheEnabled(false);

		return false;
	}

	/**
	 * Epub의 페이지가 변경되면 호출
	 */
	@Override
	public void onPageChanged(EpubManager epubManager, int page, int leftPage, int rightPage, RenditionLayout renditionLayout) {
		if (coverLayout.getVisibility() == View.VISIBLE) {
			coverLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.cover_disappear));
			new Handler() {
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					if (msg.what == 0) {
						coverLayout.setVisibility(View.GONE);
						if (sp.isEpubViewerHelpShowing())
							helpLayout.setVisibility(View.VISIBLE);
					}
				}
			}.sendEmptyMessageDelayed(0, 1000);
		}

		pageChangedCnt++;
		progressBar.setVisibility(View.GONE);

		this.epubManager.clearSelection();

		if (pageSliderFragmnet != null) {
			pageSliderFragmnet.setPageUndoButtonVisible(undoPage > 0);
			setNavItemToPageSlider(page);
			int pageInSlider = pageSliderFragmnet.getPage();
			// The slider is moved only if it is unset or shows neither visible page. For example,
			// with pages 10 and 11 on screen and the slider on 11 it stays where it is; with the
			// slider on 5 it jumps to page.
			if (pageInSlider == 0 || (leftPage != pageInSlider && rightPage != pageInSlider)) {
				pageSliderFragmnet.setPage(page);
			}

		}
		if(content.getProduct() == 9){
			// Share of the book reached, in percent: page 12 of 100 gives 12, which is at least
			// 10, so the dialog is shown, and confirming or cancelling it closes the reader.
			float percentage = (float)this.epubManager.getPage()/this.epubManager.getTotalPage()*100;
			if(percentage >= 10){
				Bundle args = new Bundle();
				args.putString(ERROR_MESSAGE, "미리보기가 끝났습니다.\n대출 후 전체 보기가 가능합니다.");
				showDialog(DIALOG_ERROR, args);
			}
		}

		updateBookmarkTButton();

		if(isTTSMode){
			if(!TextUtils.isEmpty(nextTTSSetData)){
				nextTTSSetData = "";
			}
			playNextTTS();
		}
	}

	/**
	 * The dialog is built with an empty message because onPrepareDialog sets the real text before
	 * each show; both the confirm button and cancel call finish.
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog;
		switch (id) {
			case DIALOG_ERROR:
				dialog = new AlertDialog.Builder(this)
						.setMessage("")
						.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								finish();
							}
						})
						.create();
				break;
			default:
				dialog = null;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		switch (id) {
			case DIALOG_ERROR:
				((AlertDialog) dialog).setMessage(args.getString(ERROR_MESSAGE));
				break;
			default:
				break;
		}
	}

	/**
	 * Disables the slider and the settings button while pages are counted; onPageCalculationEnd
	 * enables them again. For pre-paginated books the guide is not shown here.
	 */
	@Override
	public void onPageCalculationStart(EpubManager epubManager) {
		if (pageSliderFragmnet != null) {
			pageSliderFragmnet.setEnabled(false);
		}
		if (!isPrePaginated) {
			guideText.setText(r.s(R.string.guide_page_calculating));
			guideLayout.setVisibility(View.VISIBLE);
		}
		pageChapterText.setVisibility(View.GONE);
		settingTButton.setEnabled(false);
	}

	@Override
	public void onPageCalculationProgress(EpubManager epubManager, int currentPage, int totalPage) {
		// Rounded percentage: page 1 of 3 gives 33.33 + 0.5, truncated to 33, and page 2 of 3
		// gives 67.
		int percent = (int) (((currentPage * 100.0f) / totalPage) + 0.5f);
		if (pageSliderFragmnet != null) {
			pageSliderFragmnet.setPageCalProgress(percent);
		}
	}

	@Override
	public void onPageCalculationEnd(EpubManager epubManager, int totalPage, boolean isCancelled) {
		if (pageSliderFragmnet != null) {
			pageSliderFragmnet.setEnabled(true);
			pageSliderFragmnet.setReversed(epubManager.getPageProgressionDirection() == PageProgressionDirection.RTL);
			pageSliderFragmnet.setTotalPage(Math.round(totalPage));
			if (content.getTotalPercentage() != 0) {
				pageSliderFragmnet.setPage(Math.round((int) (totalPage * content.getTotalPercentage() / 100)));
			} else {
				pageSliderFragmnet.setPage(Math.round(epubManager.getPage()));
			}
		}
		if (!isPrePaginated)
			guideLayout.setVisibility(View.GONE);
		settingTButton.setEnabled(true);

		if(epubManager.getRenditionLayout() == RenditionLayout.REFLOWABLE)
			ttsButton.setVisibility(View.VISIBLE);

		// Pagination may have changed, so every bookmark's page, chapter and total percentage are
		// recomputed from its itemref and percentage.
		updateBookmarkPage();
	}

	@Override
	public void onGeneratingThumbnailStart(EpubManager epubManager, int totalPage) {
		// For pre-paginated books the guide is shown during thumbnail generation instead of page
		// calculation.
		if (isPrePaginated) {
			guideLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onGeneratingThumbnailProgress(EpubManager epubManager, int currentPage) {
	}

	@Override
	public void onGeneratingThumbnailEnd(EpubManager epubManager, int totalPage) {
	}

	@Override
	public void onSearchStart(EpubManager epubManager) {
		searchResults.clear();
	}

	@Override
	public void onSearchProgress(EpubManager epubManager, int currentPage, int totalPage, List<SearchResult> list) {
		int percent = (int) (((currentPage * 100.0f) / totalPage) + 0.5f);
		EpubViewerSearchDialog dialog = (EpubViewerSearchDialog) fdf(EpubViewerSearchDialog.TAG);
		if (dialog != null)
			dialog.setSearchProgress(percent);

		for (SearchResult result : list) {
			searchResults.add(new ViewerSearchResult(result, chapterStrings[result.getItemrefIndex()]));
		}
	}

	/**
	 * Appends the final batch and reports an incomplete search with false, whereas onSearchEnd
	 * reports the same list with true.
	 */
	@Override
	public void onSearchStopped(EpubManager epubManager, int currentPage, int totalPage, List<SearchResult> completeResult) {
		for (SearchResult result : completeResult) {
			searchResults.add(new ViewerSearchResult(result, chapterStrings[result.getItemrefIndex()]));
		}
		EpubViewerSearchDialog dialog = (EpubViewerSearchDialog) fdf(EpubViewerSearchDialog.TAG);
		if (dialog != null)
			dialog.completeSearch(searchResults, false);
	}

	@Override
	public void onSearchEnd(EpubManager epubManager) {
		EpubViewerSearchDialog dialog = (EpubViewerSearchDialog) fdf(EpubViewerSearchDialog.TAG);
		if (dialog != null)
			dialog.completeSearch(searchResults, true);
	}

	@Override
	public void onSelectionCleared(EpubManager epubManager) {
	}

	@Override
	public void onAnnotationSelected(EpubManager epubManager, EpubAnnotation annotation, Rect rect, ViewDirection viewDirection) {
	}

	@Override
	public void onNoteClick(EpubManager epubManager, EpubAnnotation annotation, Rect rect, ViewDirection viewDirection) {
	}

	/**
	 * Only taps in the middle half toggle the menus. With a width of 1000 the margin is 250, so x
	 * from 250 to 750 toggles and returns true, while taps in either outer quarter return false.
	 */
	@Override
	public boolean onClick(EpubManager epubManager, int viewX, int viewY, int viewWidth, int viewHeight) {
		// 화면 가운데(좌우 1/4 제외)를 누르면 메뉴 토글
		int marginRight = viewWidth / 4;
		if (viewX < marginRight || viewX > (viewWidth - marginRight)) {
			return false;
		}
		if (topMenuLayout.isExpanded()) {
			hideMenu();
		} else {
			showMenu();
		}

		return true;
	}

	@Override
	public boolean onFling(EpubManager epubManager, MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	/**
	 * Ignores empty links and links that still contain a file placeholder, plain or URL-encoded.
	 * External URLs open in a browser; internal ones open in a popup sized to 90 percent of the
	 * display and reused between clicks.
	 */
	@Override
	public void onLinkClick(EpubManager epubManager, String url, boolean isExternalURL) {
		if (TextUtils.isEmpty(url)) {
			return;
		}
		if(url.contains("{file}") || url.contains("%7Bfile%7D")){
			return;
		}
		if (isExternalURL) {
			Uri uri = Uri.parse(url);
			Util.openBrowser(this, uri);
			return;
		}

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		int win_width = (int) (outMetrics.widthPixels * 0.9);
		int win_height = (int) (outMetrics.heightPixels * 0.9);
		if(popupWindow == null){
			popupWindow = new ViewerPopupWindow(this);
		}
		popupWindow.setWidth(win_width);
		popupWindow.setHeight(win_height);

		popupWindow.showAtLocation(viewerLayout, Gravity.CENTER, 0, 0);
		popupWindow.setURL(url);
	}

	@Override
	public void onMediaOverlayLoadingStart(EpubManager epubManager) {
	}

	@Override
	public void onMediaOverlayReady(EpubManager epubManager) {
	}

	@Override
	public void onMediaOverlayStart(EpubManager epubManager) {
	}

	@Override
	public void onMediaOverlayStop(EpubManager epubManager) {
	}

	@Override
	public void onMediaOverlayEnd(EpubManager epubManager) {
	}

	@Override
	public boolean onImageDblClick(EpubManager epubManager, String imageSrc) {
		return false;
	}

	@Override
	public void onFullScreenVideoStart(EpubManager epubManager) {
	}

	@Override
	public void onFullScreenVideoEnd(EpubManager epubManager) {
	}

	@Override
	public void onScaleChanged(EpubManager epubManager, float newScale, float oldScale) {
	}

	@Override
	public void onBindingsClick(EpubManager epubManager, String uri) {
	}

	/**
	 * Shows the referenced note in a centered popup that is reused between clicks. Its width is 80
	 * percent of the display in portrait or 50 percent in landscape, and its height is 70 percent
	 * of that width; on a 1080 by 1920 display that is 864 by 604.
	 */
	@Override
	public void onNoterefClick(EpubManager epubManager, String referencedID, String referencedContent, Rect rect) {
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		int win_width = (int) (outMetrics.widthPixels * 0.8);
		if (outMetrics.widthPixels > outMetrics.heightPixels)
			win_width = (int) (outMetrics.widthPixels * 0.5);
		int win_height = (int) (win_width * 0.7);


		if(noterefPopupWindow == null){
			noterefPopupWindow = new ViewerNoterefPopupWindow(this);
		}

		noterefPopupWindow.setWidth(win_width);
		noterefPopupWindow.setHeight(win_height);

		noterefPopupWindow.showAtLocation(viewerLayout, Gravity.CENTER, 0, 0);
		noterefPopupWindow.setNoteref(referencedID, referencedContent, rect);
	}

	/**
	 * While dragging, the chapter label follows the slider and the auto-hide timer restarts each
	 * time.
	 */
	@Override
	public void onPageSliderProgressChanged(float page) {
		if (pageSliderFragmnet != null) {
			setNavItemToPageSlider((int) page);
		}
		menuExpandedCnt++;
		menuHandler.sendEmptyMessageDelayed(menuExpandedCnt, 3000);
	}

	/**
	 * Jumps only to a page of at least 1 that is not already visible, so a release on the current
	 * spread does nothing.
	 */
	@Override
	public void onPageSliderStopTrackingTouch(float page) {
		if (!(page < 1) && epubManager.getLeftPage() != page && epubManager.getRightPage() != page) {
			epubManager.changePage((int) page);
			menuExpandedCnt++;
			menuHandler.sendEmptyMessageDelayed(menuExpandedCnt, 3000);
		}
	}

	/**
	 * Returns to the page saved in onPageChangeRequested; that jump records a new undo page in
	 * turn, so repeated presses switch between two pages.
	 */
	@Override
	public void onPageUndoButtonClicked() {
		if (undoPage > -1) {
			epubManager.changePage(undoPage);
		}
		menuExpandedCnt++;
		menuHandler.sendEmptyMessageDelayed(menuExpandedCnt, 3000);
	}

	@Override
	public void onPreviewStart(EpubManager epubManager) {
	}

	@Override
	public void onPreviewApplied(EpubManager epubManager) {
	}

	@Override
	public void onUpgradeStart(EpubDB epubDB) {
	}

	@Override
	public void onUpgradeProgress(EpubDB epubDB, Object... data) {
	}

	@Override
	public void onUpgradeEnd(EpubDB epubDB) {
	}

	@Override
	public void onDBUpgradeStart(EpubManager epubManager) {
	}

	@Override
	public void onDBUpgradeEnd(EpubManager epubManager) {
	}

	@Override
	public void onHideKeyboard() {
	}

	@Override
	public void onException(EpubManager epubManager, EpubException ex) {

	}

	@Override
	public void onMessage(EpubManager epubManager, int msgID) {

	}

	/**
	 * Serves a file under the default path to the epub server, in 4 KB chunks. If the file is
	 * missing or its canonical path lies outside the base directory, it answers NOT_FOUND with
	 * only a blank line as body. The content length is set after all bytes are written, and the
	 * stream is closed in finally while read errors propagate to the caller.
	 */
	@Override
	public void handleSDCardReference(Request request, Response response, OutputStream output, String path) throws Exception {
		BufferedInputStream inputStream = null;
		try{
			response.setContentType("application/vnd.ms-opentype");
			String basePath = Util.getDefaultPath();
			File file = new File(basePath + path);
			if(!file.exists() || !isInsideDirectory(new File(basePath), file)){
				response.setCode(Status.NOT_FOUND.code);
				response.setDescription(Status.NOT_FOUND.description);
				try {
					output.write("\r\n\r\n".getBytes());
				} catch (Exception e) {
				}
				return;
			}
			byte[] buffer = new byte[4096];
			long readBytes = 0;
			inputStream = new BufferedInputStream(new FileInputStream(file));
			int len = 0;
			while ((len = inputStream.read(buffer, 0, buffer.length)) != -1) {
				readBytes += len;
				output.write(buffer, 0, len);
			}
			response.setContentLength(readBytes);
		}catch (Exception e) {
			throw e;
		} finally {
			try {
				if (inputStream!=null)
					inputStream.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Compares canonical paths, so ".." segments and links are resolved first. A separator is
	 * appended to the base so that, with base /data/books, /data/books/a.png matches but
	 * /data/books2/a.png does not; the base itself also matches.
	 */
	private static boolean isInsideDirectory(File base, File file) throws IOException {
		String baseCanonical = base.getCanonicalPath();
		String fileCanonical = file.getCanonicalPath();
		String prefix = baseCanonical.endsWith(File.separator) ? baseCanonical : baseCanonical + File.separator;
		return fileCanonical.equals(baseCanonical) || fileCanonical.startsWith(prefix);
	}

	/**
	 * Finds the views and wires their listeners. It also falls back to loading the Book through
	 * DbController when onCreate did not, and creates searchResults, which the search callbacks
	 * rely on.
	 */
	private void initializeViews(Bundle savedInstanceState) {
		viewerLayout = (FrameLayout) fv(R.id.v_layout_viewer);
		videoLayout = (FrameLayout) fv(R.id.v_layout_video);

		//Get book information
		long bookID = getIntent().getLongExtra("BOOK_ID", -1);
		dbController = new DbController(this);
		dbController.open();
		if (content == null) content = dbController.getBook(bookID);
		dbController.close();

		coverLayout = (FrameLayout) fv(R.id.layout_cover);
		coverImage = (ImageView) fv(R.id.imageview_cover);

		content.getCoverFile().getAbsolutePath();
		coverImage.setImageBitmap(ImageUtil.getBookThumbnail(this, content));
		coverImage.startAnimation(AnimationUtils.loadAnimation(this, R.anim.cover_appear));

		progressBar = (ProgressBar) fv(R.id.v_progress);
		progressBar.setVisibility(View.GONE);

		helpLayout = (FrameLayout) fv(R.id.layout_help);
		helpLayout.setVisibility(View.GONE);

		helpCloseButton = (Button) fv(R.id.button_help_close);
		helpCloseButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				helpLayout.setVisibility(View.GONE);
				sp.setEpubViewerHelpShowing(false);
			}
		});

		topMenuLayout = (ExpandLayout) fv(R.id.expand_topmenu);
		bottomMenuLayout = (ExpandLayout) fv(R.id.expand_bottommenu);

		exitButton =(ImageButton) fv(R.id.button_topmenu_back);
		exitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isTTSMode){
					isTTSMode = false;
					setTTSMode();
				}else{
					finish();
				}

			}
		});

		pageSliderLayout = (LinearLayout) fv(R.id.layout_bottombar_pageSlider);
		pageChapterLayout = (LinearLayout) fv(R.id.layout_page);
		pageChapterText = ((TextView) fv(R.id.text_page_chaper));
		pageChapterText.setText("");
		pageChapterText.setVisibility(View.GONE);

		guideText = (TextView) fv(R.id.text_guide);
		guideLayout = (LinearLayout) fv(R.id.layout_guide);
		guideLayout.setVisibility(View.GONE);
		guideCloseButton = (ImageButton) fv(R.id.button_guide_close);
		guideCloseButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				guideLayout.setVisibility(View.GONE);
			}
		});

		subMenuTButton =(ToggleButton) fv(R.id.toggle_topmenu_sub);
		subMenuTButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				isExpanded = false;
				if (fdf(EpubViewerSubmenuDialog.TAG) == null)
					sdf(EpubViewerSubmenuDialog.newInstance(navMap, bookmarkList, pageChapterText.getText().toString()));
			}
		});

		screenLockTButton = (ToggleButton) fv(R.id.toggle_lock_screen);
		// The listener is attached before setChecked below, so restoring the saved state also
		// applies the rotation lock or unlock once at start-up.
		screenLockTButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					U.lockRotation(EpubViewerActivity.this);
				} else {
					U.unlockRotation(EpubViewerActivity.this);
				}
				sp.setSettingUseViewerLock(isChecked);
			}
		});
		screenLockTButton.setChecked(sp.getSettingUseViewerLock());
		screenLockTButton.setEnabled(U.isTablet(this));

		settingTButton =(ToggleButton) fv(R.id.toggle_topmenu_style);
		settingTButton.setOnClickListener(new OnClickListener() {

			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (fdf(EpubViewerSettingDialog.TAG) == null) {
						sdf(EpubViewerSettingDialog.newInstance(settings, content, !isPrePaginated).setListener(EpubViewerActivity.this));
					}
				}else{
					if (fdf(EpubViewerSettingDialog.TAG) == null) {
						sdf(EpubViewerSettingDialog.newInstance(settings, content, !isPrePaginated).setListener(EpubViewerActivity.this));
					}
				}
			}
		});

		bookmarkImage = (ImageView)fv(R.id.image_bookmark);
		bookmarkImage.setVisibility(View.GONE);

		bookmarkTButton = (ToggleButton) fv(R.id.toggle_topmenu_bookmark);
		// The selected state decides the action. When not selected, a bookmark is created only if
		// none exists on the visible pages; when selected, every bookmark on either visible page
		// is removed from db and from bookmarkList.
		bookmarkTButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				List<Bookmark> list = getBookmarkListOfCurrentPage();
				if (!v.isSelected()) {
					if (list.size() == 0) {
						Nav.Item tocItem = epubManager.getTocItemInPage(epubManager.getPage());
						Bookmark bm = new Bookmark();
						bm.setBookmarkId(UUID.randomUUID().toString());
						bm.setBookId(content.getBookId());
						bm.setBookDetailId(content.getBookDetailId());
						bm.setChapter(tocItem != null ? tocItem.getValue() : "");
						bm.setCreatedTime(DateU.now());
						bm.setCurrentItemref(epubManager.getItemrefIndex());
						// Total percentage is page over total times 100, for example page 30 of
						// 120 gives 25.0, or -1 before pages are counted; the in-chapter
						// percentage is -1 for pre-paginated books.
						bm.setTotalPercentage(epubManager.getTotalPage() == 0 ? -1
								: (float) epubManager.getPage() / (float) epubManager.getTotalPage() * 100.f);
						bm.setPercentage(isPrePaginated ? -1
								: epubManager.getPercentage() * 100.f);
						bm.setPage(epubManager.getPage());

						db.open();
						db.insertBookmark(bm);
						db.close();
						bookmarkList.add(bm);
						bookmarkTButton.setSelected(true);
						bookmarkImage.setVisibility(View.VISIBLE);
						// The new bookmark is sent with Sync only when a network is available.
						if (U.isNetworkAvailable(EpubViewerActivity.this))
							new Sync(EpubViewerActivity.this).setBookmark(bm);
					}
				} else {
					for (Bookmark bm : list) {
						db.open();
						db.deleteBookmark(bm.getBookmarkId());
						db.close();
						bookmarkList.remove(bm);

					}
					bookmarkTButton.setSelected(false);
					bookmarkImage.setVisibility(View.GONE);

				}
			}
		});

		ttsButton = (ImageButton) fv(R.id.button_topmenu_tts);
		ttsButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				isTTSMode = true;
				setTTSMode();
			}
		});

		ttsLayout = (FrameLayout) fv(R.id.layout_tts);
		ttsLayout.setVisibility(View.GONE);

		ttsMenuButton = (Button) fv(R.id.button_tts_menu);
		ttsMenuButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(topMenuLayout.isExpanded()){
					topMenuLayout.collapse(false);
					bottomMenuLayout.collapse(false);
				}else {
					topMenuLayout.expand(false);
					bottomMenuLayout.expand(false);
				}
			}
		});

		ttsTimerText = (TextView) fv(R.id.text_topmenu_tts);
		ttsTimerButton = (ImageButton) fv(R.id.button_topmenu_clock);
		ttsTimerButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				pauseTTS();

				if (fdf(EpubViewerTTSDialog.TAG) == null) {
					sdf(EpubViewerTTSDialog.newInstance());
				}
			}
		});
		ttsTitleText = (TextView) fv(R.id.text_topmenu_title);
		ttsTitleText.setText(content.getTitle());

		ttsMenuLayout = (LinearLayout) fv(R.id.layout_tts_menu);

		ttsPlayTButton =(ToggleButton) fv(R.id.toggle_tts_play_pause);
		// Resuming restarts the one-second timer ticks only when a timer is in use and running,
		// because a tick stops re-posting while playback is paused.
		ttsPlayTButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(isTTSPlaying) {
					pauseTTS();
				}else{
					ttsTimerHander.removeMessages(0);
					if(isTTSTimerUse && isTTSTimerRunning)
						ttsTimerHander.sendEmptyMessageDelayed(0, 1000);

					isTTSPlaying = true;
					playNextTTS();
				}
			}
		});
		ttsSpeedText = (TextView) fv(R.id.text_tts_speed);

		speedSlowButton =(ImageButton) fv(R.id.button_tts_speed_slow);
		speedSlowButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each tap lowers the rate by 0.2 and saves it; the slow button hides once the
				// rate reaches the minimum, and the fast button is shown again.
				currentTTSSpeed -= 0.2f;
				if (currentTTSSpeed <= TTS_SPEED_MIN) {
					speedSlowButton.setVisibility(View.INVISIBLE);
				}
				speedFastButton.setVisibility(View.VISIBLE);

				ttsSpeech.setSpeechRate(currentTTSSpeed);
				ttsSpeedText.setText(String.format("%.1f",currentTTSSpeed));
				sp.setViewerTTSSpeed(currentTTSSpeed);
			}
		});
		speedFastButton =(ImageButton) fv(R.id.button_tts_speed_fast);
		speedFastButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				currentTTSSpeed +=0.2f;
				if (currentTTSSpeed >= TTS_SPEED_MAX) {
					speedFastButton.setVisibility(View.INVISIBLE);
				}

				speedSlowButton.setVisibility(View.VISIBLE);
				ttsSpeech.setSpeechRate(currentTTSSpeed);
				ttsSpeedText.setText(String.format("%.1f",currentTTSSpeed));
				sp.setViewerTTSSpeed(currentTTSSpeed);
			}
		});

		searchButton =(ImageButton) fv(R.id.button_topmenu_search);
		searchButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (fdf(EpubViewerSearchDialog.TAG) == null) {
					EpubViewerSearchDialog dialog = EpubViewerSearchDialog.newInstance();
					sdf(dialog.setListener(EpubViewerActivity.this));
				}
			}
		});

		searchResults = new ArrayList<ViewerSearchResult>();
	}


	/**
	 * Each tick takes one second off and re-posts itself only while the timer runs and TTS plays.
	 * When the value goes below zero, the timer text is hidden and TTS stops. The display splits
	 * seconds into hours, minutes and seconds, so 3725 shows as 01:02:05.
	 */
	private Handler ttsTimerHander= new Handler(){
		@Override
		public void handleMessage(Message msg) {
			currentTTSTime -= 1;
			if(isTTSTimerRunning && isTTSPlaying){
				if(currentTTSTime < 0){
					isTTSTimerRunning = false;
					ttsTimerText.setVisibility(View.GONE);

					stopTTS();
				}else{
					String time = String.format("%02d:%02d:%02d", currentTTSTime/60/60, (currentTTSTime/60)%60,(currentTTSTime)%60);

					ttsTimerText.setText(time);
					ttsTimerHander.sendEmptyMessageDelayed(0, 1000);
				}

			}
		}
	};

	/**
	 * Switches the toolbar between reading and TTS controls and applies the saved speech rate,
	 * clamped to its bounds. Entering TTS mode locks rotation, starts the speak loop and pins the
	 * menus open. Leaving it stops TTS, hides the timer text and shows the menus again with
	 * auto-hide.
	 */
	private void setTTSMode() {
		ttsLayout.setVisibility(isTTSMode ? View.VISIBLE : View.GONE);
		ttsTitleText.setVisibility(isTTSMode ? View.VISIBLE : View.GONE);

		ttsButton.setVisibility(isTTSMode ? View.GONE : View.VISIBLE);
		searchButton.setVisibility(isTTSMode ? View.GONE : View.VISIBLE);
		bookmarkTButton.setVisibility(isTTSMode ? View.GONE : View.VISIBLE);
		ttsTimerButton.setVisibility(isTTSMode ? View.VISIBLE : View.GONE);

		currentTTSSpeed = sp.getViewerTTSSpeed();

		if(currentTTSSpeed <= TTS_SPEED_MIN) {
			currentTTSSpeed = TTS_SPEED_MIN;
			speedSlowButton.setVisibility(View.INVISIBLE);
		} else {
			speedSlowButton.setVisibility(View.VISIBLE);
		}

		if (currentTTSSpeed >= TTS_SPEED_MAX){
			currentTTSSpeed = TTS_SPEED_MAX;
			speedFastButton.setVisibility(View.INVISIBLE);
		}else{
			speedFastButton.setVisibility(View.VISIBLE);
		}
		sp.setViewerTTSSpeed(currentTTSSpeed);
		ttsSpeech.setSpeechRate(currentTTSSpeed);
		ttsSpeedText.setText(String.format("%.1f",currentTTSSpeed));

		pageChapterLayout.setVisibility(isTTSMode ? View.GONE : View.VISIBLE);
		ttsMenuLayout.setVisibility(isTTSMode ? View.VISIBLE : View.GONE);

		if (isTTSMode) {
			U.lockRotation(this);
			ttsPlayTButton.setChecked(true);
			if(ttsSpeech.isSpeaking())
				ttsSpeech.stop();
			isTTSPlaying = true;
			playNextTTS();

			topMenuLayout.expand(false);
			bottomMenuLayout.expand(false);
			// Removes the latest hide message so the menus stay open in TTS mode; older messages
			// are already ignored by the counter check.
			menuHandler.removeMessages(menuExpandedCnt);
		} else {
			if (U.isTablet(this) && !sp.getSettingUseViewerLock()) {
				U.unlockRotation(this);
			}

			if(ttsSpeech.isSpeaking())
				ttsSpeech.stop();
			epubManager.stopTTS();

			isTTSPlaying = false;
			ttsPlayTButton.setChecked(false);

			ttsTimerText.setVisibility(View.GONE);

			showMenu();
		}
	}

	/**
	 * Expands both menus and schedules them to hide after three seconds under a new counter value.
	 */
	private void showMenu() {
		topMenuLayout.expand(false);
		bottomMenuLayout.expand(false);
		isExpanded = true;
		menuExpandedCnt++;
		menuHandler.sendEmptyMessageDelayed(menuExpandedCnt, 3000);
	}

	private void hideMenu() {
		topMenuLayout.collapse(false);
		bottomMenuLayout.collapse(false);
		isExpanded = false;
	}

	/**
	 * Shows the table-of-contents title for the given page, or hides the label when the page has
	 * none, and passes the same title to an open submenu dialog.
	 */
	private void setNavItemToPageSlider(int page) {
		if (pageSliderFragmnet != null) {
			Nav.Item navItem = epubManager.getTocItemInPage(page);
			if (navItem != null) {
				pageChapterText.setText(navItem.getValue());
				pageChapterText.setVisibility(View.VISIBLE);
			} else {
				pageChapterText.setText("");
				pageChapterText.setVisibility(View.GONE);
			}

			EpubViewerSubmenuDialog dialog = (EpubViewerSubmenuDialog) fdf(EpubViewerSubmenuDialog.TAG);
			if (dialog != null)
				dialog.setTocMap(pageChapterText.getText().toString(), navMap);
		}
	}

	private void updateBookmarkPage() {
		if(!isDRMFile)
			return;
		for (Bookmark bm : bookmarkList) {
			// Percentages are stored multiplied by 100, so they are divided back to a fraction;
			// pre-paginated bookmarks hold -1, which calculatePage turns into 0.
			bm.setPage(calculatePage(bm.getCurrentItemref(), bm.getPercentage() / 100));
			Nav.Item tocItem = epubManager.getTocItemInPage(bm.getPage());
			bm.setChapter(tocItem != null ? tocItem.getValue() : "");

			// Updates the stored total percentage only when it differs by more than 0.005; for
			// example page 45 of 180 gives 25.0.
			float percentage = (float)bm.getPage()/(float)epubManager.getTotalPage()*100;
			if(Math.abs(percentage-bm.getTotalPercentage())>0.005){
				bm.setTotalPercentage(percentage);
			}

		}
	}

	/**
	 * Selects the bookmark toggle and shows the ribbon image when any bookmark lies on a visible
	 * page.
	 */
	private void updateBookmarkTButton() {
		if(!isDRMFile)
			return;
		boolean isSelected = getBookmarkListOfCurrentPage().size() > 0;
		bookmarkTButton.setSelected(isSelected);
		bookmarkImage.setVisibility(isSelected ? View.VISIBLE : View.GONE);
	}

	/**
	 * Clamps a negative percentage to 0 before asking the manager for the page at that itemref and
	 * fraction.
	 */
	private int calculatePage(int itemrefIndex, float percentage) {
		if (percentage < 0) {
			percentage = 0.f;
		}
		return epubManager.getPage(itemrefIndex, percentage);
	}

	/**
	 * Collects bookmarks on either page of the current spread; the list is empty until the manager
	 * reports a page total above 0.
	 */
	private List<Bookmark> getBookmarkListOfCurrentPage() {
		List<Bookmark> list = new ArrayList<Bookmark>();
		if (epubManager.getTotalPage() > 0) {
			for (Bookmark bm : bookmarkList) {
				if (bm.getPage() == epubManager.getLeftPage()
						|| bm.getPage() == epubManager.getRightPage()) {
					list.add(bm);
				}
			}
		}
		return list;
	}

	/**
	 * Writes the last-read time and opened flag, plus the position when the page count and current
	 * page are known. The position is the chapter index as a string, the in-chapter percentage
	 * times 100 and the whole-book percentage; for example page 40 of 160 gives 25. A write
	 * failure is only logged.
	 */
	private void saveState() {
		if (epubManager.getTotalPage() > 0 && epubManager.getPage() > 0) {
			content.setOpened(true);
			content.setRecentReadTime(DateU.now());
			content.setCurrentPercentage(epubManager.getPercentage() * 100.f);
			content.setCurrentChapter(String.valueOf(epubManager.getItemrefIndex()));
			if (epubManager.getTotalPage() > 0 && epubManager.getPage() > 0) {
				content.setTotalPages(epubManager.getTotalPage());
				content.setTotalPercentage(((float) epubManager.getPage() / (float) epubManager.getTotalPage()) * 100.f);
			}
		} else {
			content.setOpened(true);
			content.setRecentReadTime(DateU.now());
		}

		try {
			db.open();
			db.updateBook(content);
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rejects books whose linear spine items mix reflowable and fixed layouts. It then applies the
	 * theme, builds navMap and chapterStrings, adds the page slider and opens the manager. Product
	 * 9 always starts at 0; other books go to the saved position or the manager's default page. An
	 * exception while opening closes the reader.
	 */
	private void onEpubPrepared() throws IllegalStateException {
		if (epub == null) return;
		PackageDocument packageDoc0 = epub.getFirstPackageDocument();
		if (packageDoc0 != null) {
			boolean isPrePagenated0 = true;
			itemrefs = packageDoc0.getSpine().getItemrefs();
			boolean isFirst = true;
			for (Itemref itemref : itemrefs) {
				if (!itemref.isLinear()) {
					continue;
				}
				// Non-linear items are skipped above; each linear item overwrites the field, and a
				// mismatch with the first linear item aborts opening.
				isPrePaginated = itemref.getRenditionLayout() == RenditionLayout.REFLOWABLE ? false : true;
				if (isFirst) {
					isPrePagenated0 = isPrePaginated;
					isFirst = false;
				} else if (isPrePagenated0 != isPrePaginated) {
					Toast.makeText(this, "지원하지 않는 책입니다.", Toast.LENGTH_SHORT).show();
					onBackPressed();
					return;
				}
			}
		}

		epubManager.setInitialTheme(settings.getTheme(sp.getEpubViewerTheme()));
		navMap = packageDoc0.getNavigationDocument().getNavMap();

		chapterStrings = new String[epub.getPackageDocuments().get(0).getSpine().getItemrefs().size()];
		Nav mainNav = epub.getPackageDocuments().get(0).getNavigationDocument().getToc();
		if (mainNav != null) {
			List<Nav.Item> items = mainNav.getItems();
			int tempMainDepth = chapterStrings.length;
			int oldDepth = -1;
			for (Nav.Item item : items) {
				if (tempMainDepth > item.getItemrefIndex()) {
					tempMainDepth = item.getItemrefIndex();
				}
				// Keeps only the first entry for each itemref while indices increase. For indices
				// 0, 2, 2, 3, slots 0, 2 and 3 get the first title each; an entry whose index is
				// lower than the previous one is skipped.
				if (item.getItemrefIndex() > oldDepth) {
					chapterStrings[item.getItemrefIndex()] = item.getValue();
				}
				oldDepth = item.getItemrefIndex();
			}
		}

		pageSliderLayout.setVisibility(View.VISIBLE);
		pageSliderFragmnet = addf(ViewerPageSliderFragment.TAG, new BaseFragment.BaseFragmentCreator<ViewerPageSliderFragment>() {
			@Override
			public ViewerPageSliderFragment create() {
				return ViewerPageSliderFragment.newInstance();
			}

			@Override
			public int getFrameId() {
				return R.id.layout_bottombar_pageSlider;
			}
		});

		try {
			Display display = getWindowManager().getDefaultDisplay();
			epubManager.open(viewerLayout, videoLayout, this, content.getBookDetailId(), display, sp.getLoginedUserName());
			opened = true;
			if(content.getProduct()== 9) {
				if (isDRMFile && !TextUtils.isEmpty(content.getCurrentChapter()) && content.getCurrentPercentage() > 0) {
					try {
						Integer.parseInt(content.getCurrentChapter());


					} catch (Exception e) {
						content.setCurrentChapter("-1");
					}
					epubManager.changePage(0, 0.f);
				} else {
					epubManager.changePage(0, 0.f);
				}
			}else{
				if (isDRMFile && !TextUtils.isEmpty(content.getCurrentChapter()) && content.getCurrentPercentage() > 0) {
					try {
						Integer.parseInt(content.getCurrentChapter());
					} catch (Exception e) {
						content.setCurrentChapter("-1");
					}
					epubManager.changePage(Integer.parseInt(content.getCurrentChapter()), content.getCurrentPercentage() / 100.f);
				} else {
					epubManager.changePage();
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}
	}

	/**
	 * Places a floating menu next to a text selection within the viewer's visible area. In
	 * vertical text it goes left of the selection center, or right if that overflows, and is
	 * centered vertically and clamped. If it still overflows on the right, it moves above or below
	 * the selection, horizontally centered and clamped. In horizontal text it goes above the
	 * center, or below if too high, and is centered horizontally and clamped.
	 */
	private void setHoverMenuViewParams(View v, Rect selectionRect, ViewDirection viewDirection) {
		Rect rect = new Rect();
		Rect vRect = new Rect();
		viewerLayout.getGlobalVisibleRect(vRect);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) v.getLayoutParams();
		int MARGIN_BIG = r.px(R.dimen.v_layout_annotation_margin_big);
		int MARGIN_MIDDLE = r.px(R.dimen.v_layout_annotation_margin_middle);
		int MARGIN_SMALL = r.px(R.dimen.v_layout_annotation_margin);

		// The first width seen is taken as the full width and any later different width as the
		// narrow one; the annotation menu gets the full width while its annotation button is
		// visible.
		if(annotationMaxW == 0) annotationMaxW = v.getWidth();
		if(annotationMaxW != 0 && annotationMaxW != v.getWidth()) annotationMinW = v.getWidth();

		if(v.equals(annotationMenu)){
			if(annotationMenu.getAnnotationButtonVisible()){
				params.width = annotationMaxW;
				v.setLayoutParams(params);
			}else if(annotationMinW!=0){
				params.width = annotationMinW;
				v.setLayoutParams(params);
			}
		}

		if (viewDirection == ViewDirection.VERTICAL) {
			rect.left = selectionRect.centerX() - v.getWidth() - MARGIN_BIG;
			rect.right = rect.left + v.getWidth();
			if (rect.left < vRect.left) {
				rect.left = selectionRect.centerX() + MARGIN_BIG;
				rect.right = rect.left + v.getWidth();
			}

			rect.top = selectionRect.centerY() - v.getHeight() / 2;
			rect.bottom = rect.top + v.getHeight();
			if (rect.top < vRect.top) {
				rect.top = vRect.top + MARGIN_SMALL * 2;
				rect.bottom = rect.top + v.getHeight();
			} else if (rect.bottom > vRect.bottom) {
				rect.bottom = vRect.bottom - MARGIN_SMALL * 2;
				rect.top = rect.bottom - v.getHeight();
			}

			if (rect.right > vRect.right){
				rect.top = selectionRect.top - v.getHeight() - MARGIN_MIDDLE;
				rect.bottom = rect.top + v.getHeight();
				if (rect.top < vRect.top) {
					rect.top = selectionRect.bottom + MARGIN_MIDDLE;
					rect.bottom = rect.top + v.getHeight();
				}
				if (rect.bottom > vRect.bottom) {
					rect.top = selectionRect.centerY() - v.getHeight() / 2;
					rect.bottom = rect.top + v.getHeight();
				}

				rect.left = selectionRect.centerX() - v.getWidth() / 2;
				rect.right = rect.left + v.getWidth();
				if (rect.left < vRect.left) {
					rect.left = vRect.left + MARGIN_SMALL;
					rect.right = rect.left + v.getWidth();
				} else if (rect.right > vRect.right) {
					rect.right = vRect.right - MARGIN_SMALL;
					rect.left = rect.right - v.getWidth();
				}
			}
			params.topMargin = rect.top;
			params.leftMargin = rect.left;
		} else {
			rect.top = selectionRect.centerY() - v.getHeight() - MARGIN_BIG;
			rect.bottom = rect.top + v.getHeight();
			// For example, with MARGIN_BIG 40 and a menu 100 high, a selection centered at y 120
			// with the viewer top at 50 gives a top of -20, so the menu moves to y 160 below the
			// selection.
			if (rect.top < vRect.top + MARGIN_SMALL) {
				rect.top = selectionRect.centerY() + MARGIN_BIG;
				rect.bottom = rect.top + v.getHeight();
			}

			rect.left = selectionRect.centerX() - v.getWidth() / 2;
			rect.right = rect.left + v.getWidth();
			if (rect.left < vRect.left) {
				rect.left = vRect.left + MARGIN_SMALL;
				rect.right = rect.left + v.getWidth();
			} else if (rect.right > vRect.right) {
				rect.right = vRect.right - MARGIN_SMALL;
				rect.left = rect.right - v.getWidth();
			}

			params.topMargin = rect.top;
			params.leftMargin = rect.left;
		}
		v.setLayoutParams(params);
	}

	/**
	 * Older speak overload; the utterance id in the params map is needed for onDone to fire, and
	 * QUEUE_FLUSH drops anything still queued.
	 */
	private  void ttsUnder20(String text){
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "MessageId");
		ttsSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, params);
	}

	/**
	 * API 21 speak overload, taking the utterance id as an argument instead of a params map.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void ttsGreater21(String text){
		String utteranceId=this.hashCode() + "";
		ttsSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId);
	}

	@Override
	public void onTocItemClicked(ViewerToc tocItem) {
		epubManager.changePage(tocItem.getPath());
		hideMenu();
	}

	/**
	 * Bookmarks with itemref -1 are opened by page number, all others by itemref and fraction.
	 */
	@Override
	public void onBookmarkItemClicked(Bookmark bm) {
		int currentItemref;
		try {
			currentItemref = bm.getCurrentItemref();
		} catch (Exception e) {
			e.printStackTrace();
			currentItemref = -1;
		}
		if (currentItemref == -1) {
			epubManager.changePage(bm.getPage());
		} else {
			epubManager.changePage(currentItemref, bm.getPercentage() / 100.f);
		}
		hideMenu();
	}


	/**
	 * Deletes every bookmark row of this book through db, empties bookmarkList and clears the
	 * bookmark indicators.
	 */
	@Override
	public void onBookmarkDelete(List<Bookmark> bookmarkList) {

		if (U.isNetworkAvailable(this)) {
			for (Bookmark bookmark : this.bookmarkList) {
			}
		}
		db.open();
		db.deleteAllBookmark(content.getBookId());
		db.close();

		this.bookmarkList.clear();
		bookmarkImage.setVisibility(View.GONE);
		bookmarkTButton.setSelected(false);
	}

	/**
	 * Resets the submenu toggle and, if the menus are still open, restarts the auto-hide timer.
	 */
	@Override
	public void onSubmenuDialogDismiss() {
		subMenuTButton.setChecked(false);

		if (!topMenuLayout.isExpanded()) {
			return;
		}

		isExpanded = true;
		menuExpandedCnt++;
		menuHandler.sendEmptyMessageDelayed(menuExpandedCnt, 3000);
	}

	/**
	 * Last previewed style and theme, kept so the preview can be built from the setting dialog's
	 * values.
	 */
	public EpubSettings.Style style = null;
	int theme = 0;
	/**
	 * Starts a live preview. A fontType of 0 or below means no font family, otherwise the label at
	 * that index of the font array is used, and a font file is added when one is given.
	 */
	@Override
	public void onChangedEpubSettings(int fontType, String fontFilename, float fontSize, float lineHeight, int theme) {

		style = new EpubSettings.Style();
		this.theme = theme;
		if (fontType <= 0) {
			style.fontFamily = "none";
		} else {
			style.fontFamily = r.sa(R.array.font_type_labels)[fontType];
		}
		style.fontSize = fontSize;
		style.lineHeight = lineHeight;

		Display display = getWindowManager().getDefaultDisplay();


		epubManager.startPreview(style, settings.getTheme(theme), content.getBookDetailId(), display, sp.getLoginedUserName());
		if (fontFilename != null) {
			epubManager.insertPreviewStyle(fontFilename);
		}
	}

	/**
	 * Commits the preview and shows a progress dialog that a Handler dismisses after seven
	 * seconds; the menus then get a new auto-hide if they are open.
	 */
	@Override
	public void onPositiveButtonClicked() {
		MessageDialog dialog = MessageDialog.newInstance("setting_change");
		dialog.setMessage("변경된 설정을 적용중입니다. ");
		dialog.showProgress(true);
		sdf(dialog);

		settingTButton.setChecked(false);
		epubManager.endPreview(true);

		new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == -100) {
					MessageDialog dialog = (MessageDialog) fdf("setting_change");
					if (dialog != null) {
						dialog.dismiss();

					}
				}

				super.handleMessage(msg);
			}
		}.sendEmptyMessageDelayed(-100, 7000);

		if (!topMenuLayout.isExpanded()) {
			return;
		}

		isExpanded = true;
		menuExpandedCnt++;
		menuHandler.sendEmptyMessageDelayed(menuExpandedCnt, 3000);
	}

	/**
	 * Discards the preview and, if the menus are open, restarts their auto-hide.
	 */
	@Override
	public void onNegativeButtonClicked() {
		settingTButton.setChecked(false);
		epubManager.endPreview(false);
		if (!topMenuLayout.isExpanded()) {
			return;
		}

		isExpanded = true;
		menuExpandedCnt++;
		menuHandler.sendEmptyMessageDelayed(menuExpandedCnt, 3000);
	}

	@Override
	public void onChangedBrightness(int brightness) {

		sp.setDisplayBright(brightness);
		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		// Maps 0 to 255 onto 0 to 1 with a floor of 0.1: 51 gives 0.2, and 10 gives 0.039, which
		// is raised to 0.1.
		layoutParams.screenBrightness = Math.max(((float) brightness / 255f), 0.1f);
		getWindow().setAttributes(layoutParams);
	}

	@Override
	public void onSearchDialogDismiss() {

	}

	@Override
	public void onSearchResultItemClicked(ViewerSearchResult result) {
		// Jumps to the hit by its CFI location.
		epubManager.changePage(result.getSearchResult().getCfi(), true);
	}

	@Override
	public void startSearch(String keyword) {
		epubManager.startSearch(keyword);
	}

	@Override
	public void stopSearch() {
		epubManager.stopSearch();
	}

	@Override
	public void onInit(int status) {
		// Sets Korean as the speech language unless initialization reported an error.
		if(status != TextToSpeech.ERROR){
			ttsSpeech.setLanguage(Locale.KOREAN);
		}
	}

	@Override
	public void onTimerStartButtonClicked() {
		// Timer length in seconds, for example 1 hour 30 gives 5400. The immediate tick runs after
		// this method and takes one second off, so the label set here to 01:30:00 is replaced by
		// 01:29:59.
		currentTTSTime = (sp.getViewerTTSTimerHour()*60*60)+(sp.getViewerTTSTimerMinute()*60);
		isTTSTimerRunning = true;
		isTTSTimerUse = true;
		ttsTimerHander.removeMessages(0);
		ttsTimerHander.sendEmptyMessage(0);
		ttsTimerText.setText(String.format("%02d:%02d:00", sp.getViewerTTSTimerHour(), sp.getViewerTTSTimerMinute()));
		ttsTimerText.setVisibility(View.VISIBLE);
		if(!isTTSPlaying){
			isTTSPlaying = true;
			ttsPlayTButton.setChecked(true);
			playNextTTS();
		}
	}

	/**
	 * Only clears the flags and hides the text; a tick already posted sees the timer stopped and
	 * does not re-post.
	 */
	@Override
	public void onTimerCancelButtonClicked() {
		isTTSTimerRunning = false;
		isTTSTimerUse = false;
		ttsTimerText.setVisibility(View.GONE);
	}

	/**
	 * Resumes playback and the ticks after the timer dialog closes, since opening it paused TTS,
	 * but only while a timer is active.
	 */
	@Override
	public void onTimerCloseButtonClicked() {
		if(isTTSTimerUse && isTTSTimerRunning){
			ttsTimerHander.removeMessages(0);
			ttsTimerHander.sendEmptyMessageDelayed(0, 1000);
			isTTSPlaying = true;
			ttsPlayTButton.setChecked(true);
			playNextTTS();
		}
	}

	/**
	 * Handles each piece of text the manager produces while TTS plays. It stops once the timer has
	 * run out. Empty text or the column marker moves straight to the next step, and the
	 * chapter-end marker switches to the right half or turns the page. Any other text is spoken.
	 */
	@Override
	public void onTTSChanged(EpubManager epubManager, String text) {
		if(isTTSMode && isTTSPlaying) {
			if(isTTSTimerRunning && currentTTSTime <= 0)
				return;

			this.currentTTSText = text;
			if (TextUtils.isEmpty(text) || text.indexOf(TTS_END_COLOUMN) >= 0){
				playNextTTS();
				return;
			}
			if(text.indexOf(TTS_END_CHAPTER) >= 0) {
				if(epubManager.getRightItemrefIndex() > 0 && currentTTSPage.equals(TTS_CURRENT_PAGE_LEFT)){
					currentTTSPage = TTS_CURRENT_PAGE_RIGHT;
					playNextTTS();
				}else{
					currentTTSPage = TTS_CURRENT_PAGE_LEFT;
					this.epubManager.changeToNextPage();
				}
				return;
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				ttsGreater21(text);
			} else {
				ttsUnder20(text);
			}
		}
	}
}
