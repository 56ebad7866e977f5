/*
 * Shows a book as a PDF reader screen. onCreate applies the PDF library's global settings and
 * loads the book record and its bookmarks. It then opens either a path from a view or main intent,
 * or a DRM-protected file streamed through DRMManager. After the view reports that opening
 * finished, the saved page is restored and the slider and table of contents are built. Page
 * changes then de-duplicate bookmarks, refresh the bookmark button and save reading state. Taps
 * turn pages or toggle auto-hiding menus, and undoPage remembers where each jump started.
 */
package com.mileno.B2BLib.ebook0010.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.markany.drm.xsync.DRMFile;
import com.mileno.B2BLib.ebook0010.R;
import com.mileno.B2BLib.ebook0010.adapter.PDFViewerSearchAdapter;
import com.mileno.B2BLib.ebook0010.adapter.PDFViewerTocAdapter;
import com.mileno.B2BLib.ebook0010.base.BaseActivity;
import com.mileno.B2BLib.ebook0010.base.BaseFragment;
import com.mileno.B2BLib.ebook0010.common.Api;
import com.mileno.B2BLib.ebook0010.common.DRMUtil;
import com.mileno.B2BLib.ebook0010.common.StringUtil;
import com.mileno.B2BLib.ebook0010.common.Sync;
import com.mileno.B2BLib.ebook0010.common.Util;
import com.mileno.B2BLib.ebook0010.dialog.PDFViewerSearchDialog;
import com.mileno.B2BLib.ebook0010.dialog.PDFViewerSettingDialog;
import com.mileno.B2BLib.ebook0010.dialog.PDFViewerSubmenuDialog;
import com.mileno.B2BLib.ebook0010.fragment.ViewerPageSliderFragment;
import com.mileno.B2BLib.ebook0010.model.Book;
import com.mileno.B2BLib.ebook0010.model.Bookmark;
import com.mileno.B2BLib.ebook0010.model.PDFViewerToc;
import com.mileno.B2BLib.ebook0010.utils.DRMManager;
import com.mileno.B2BLib.ebook0010.utils.DateU;
import com.mileno.B2BLib.ebook0010.utils.ImageU;
import com.mileno.B2BLib.ebook0010.utils.U;
import com.mileno.B2BLib.ebook0010.viewer.ExpandLayout;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import udk.android.reader.env.LibConfiguration;
import udk.android.reader.pdf.Link;
import udk.android.reader.pdf.TextSearchEvent;
import udk.android.reader.pdf.TextSearchListener;
import udk.android.reader.pdf.TextSearchService;
import udk.android.reader.view.pdf.GlobalConfigurationService;
import udk.android.reader.view.pdf.PDFView;
import udk.android.reader.view.pdf.PDFViewEvent;
import udk.android.reader.view.pdf.PDFViewListener;

public class PdfViewerActivity extends BaseActivity implements PDFViewListener, ViewerPageSliderFragment.PageSliderListner,
        PDFViewerSearchDialog.PDFViewerSearchDialogListener, PDFViewerSubmenuDialog.PDFViewerSubmenuListener,
        PDFViewerSettingDialog.PDFViewerSettingListener{


    /**
     * Fitting-mode codes handed to the global configuration in onCreate, which picks horizontal or
     * image-full from the PDF fit setting.
     */
    private static final int FITTING_MODE_HORIZONTAL=1;
    private static final int FITTING_MODE_VERTICAL=2;
    private static final int FITTING_MODE_IMAGE_FULL=3;
    private static final int FITTING_MODE_PAGE_FULL=4;

    public static final String ARG_CONTENT_ID = "content_id";
    public static final String ARG_LOCAL_FILE = "local_file";

    /**
     * Static, so a single Api outlives activity instances; onCreate builds it once and afterwards
     * only retargets it to the newest activity.
     */
    private static Api api;

    private boolean isPurchasedNextSeries = false;

    private long nextSeriesId = -1;
    private String nextSeriesUrl = null;

    private Book content;

    private boolean isAutoPlay = false;
    private boolean isAllPlay = false;

    /**
     * Set in onCreate and cleared by the back button, the back key and onDestroy.
     */
    private boolean isOpened = false;

    /**
     * Whether the menus count as shown; the auto-hide handler only collapses them while this is
     * true, so clearing it cancels a pending hide.
     */
    private boolean isExpanded = false;
    private boolean isLocalFile = false;

    /**
     * Generation counter for the auto-hide timer: each scheduling increments it and posts a
     * delayed message whose what is the new value, and only the message matching the current value
     * acts. With messages tagged 3 and 4 queued, only the one tagged 4 can hide the menus.
     */
    private int menuExpandedCnt = 0;

    /**
     * The DRM stream wraps drmFile and is what the PDF view reads; onDestroy closes it and
     * releases the manager.
     */
    private DRMUtil.DRMInputStream drmInputStream;
    private InputStream inputStream;
    private DRMManager drmManager;
    private DRMFile drmFile;

    private GlobalConfigurationService gcs;

    private ExpandLayout topMenuLayout;
    private ExpandLayout bottomMenuLayout;
    private ImageButton autoplayButton;
    private ToggleButton screenLockTButton;
    private ToggleButton settingTButton;
    private ToggleButton bookmarkTButton;
    private ImageView bookmarkImage;
    private ToggleButton subMenuTButton;

    private FrameLayout coverLayout;
    private ImageView coverImage;

    private FrameLayout helpLayout;
    private Button helpCloseButton;
    private ImageView infoImage;
    private ImageButton infoMoveButton;
    private ImageButton infoNextButton;
    private FrameLayout infoLayout;
    private Button infoCloseButton;
    private LinearLayout infoBoxLayout;

    private TextView titleText;
    private TextView authorText;

    private ImageButton searchButton;
    private ImageButton exitButton;

    private LinearLayout pageSliderLayout;
    private ViewerPageSliderFragment pageSliderFragment;

    private ProgressBar progress;

    private PDFView pdfView;
    /**
     * Null until initTocList runs after the document opens; entries keep outline order, which the
     * submenu's backward chapter scan depends on.
     */
    private ArrayList<PDFViewerTocAdapter.TocItem> tocList;
    /**
     * Gets one entry per page-hit event during a search, is handed to the search dialog when the
     * search finishes, and is cleared when a new search starts.
     */
    private ArrayList<PDFViewerSearchAdapter.SearchResult> searchResultList;
    private TextSearchService tss;
    /**
     * In-memory copy of the book's bookmarks, kept in step with every insert and delete in this
     * class; stays empty when no book record is found.
     */
    private ArrayList<Bookmark> bookmarkList = new ArrayList<Bookmark>();

    private Handler menuHandler;

    /**
     * Page the slider's undo button returns to, with -1 meaning none; it is set before each jump,
     * reset after opening and saved as the history value.
     */
    private int undoPage = -1;

    private String mediaURI = "";

    /**
     * Order matters here: the book and bookmarks load before initializeViews, which uses content
     * for the cover. The listener is also attached before any openPDF call, so onOpenCompleted can
     * be delivered.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        isOpened = true;

        Util.lockRotation(this);

        // Static library settings, so they apply to every PDF view created afterwards in the
        // process.
        LibConfiguration.USE_MEDIA_CONTROL_TOOLBAR = true;
        LibConfiguration.USE_MEDIA_CONTROL_TOOLBAR_WITH_OPTION = false;
        LibConfiguration.USE_MEDIA_CONTROL_TOOLBAR_WITH_TEXT_HIGHLIGHT = true;
        LibConfiguration.USE_DEFAULT_LINK_ACTION = false;

        // global configuration
        //      PDFView 를 로드하기 전에 GlobalConfigurationService 를 통해 설정값을 넣어 준다.
        gcs = GlobalConfigurationService.getInstance();

        gcs.setUseDefaultTextFunctionCopy(false);
        gcs.setEbookMode(false);


        gcs.setSmartNavigation(true);
        gcs.setDefaultBackgroundColor24(0x000000);

        // Horizontal fitting when the PDF fit setting is on, otherwise image-full fitting.
        gcs.setFittingMode(sp.getSettingUsePDFFit() ? FITTING_MODE_HORIZONTAL : FITTING_MODE_IMAGE_FULL);	// 한쪽맞춤 화면맞춤 설정

        gcs.enableAdvancedMultimediaHandle(true); // 멀티미디어 설정
        gcs.setLinkHighlight(false);
        gcs.setUseDefaultLinkAction(false);

        gcs.setContinuousScrollMode(1);

        setContentView(R.layout.activity_pdf_viewer);

        if (api == null)
            api = new Api(app, this);
        else
            api.setTarget(this);

        db.open();

        // If no book matches the BOOK_ID extra (default -1), content stays null, bookmarkList
        // keeps its empty list, and the null checks below skip bookmark and state work.
        if ((content = db.getBook(getIntent().getLongExtra("BOOK_ID", -1))) != null)
            bookmarkList = db.getBookmarkList(content.getBookId());

        db.close();

        initializeViews(savedInstanceState);

        // Fires three seconds after each scheduling; a message whose what no longer equals
        // menuExpandedCnt was superseded by a later scheduling and is ignored.
        menuHandler = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.what == menuExpandedCnt) {
                    if (isExpanded)
                        hideMenu();
                }
            }
        };

        pdfView.setPDFViewListener(this);

        Intent newInt = getIntent();
        String path = null;
        // A view or main intent carries a file URI whose path is opened from page 1 and flagged
        // local, which disables every sync call below; any other action goes through the DRM path.
        if(Intent.ACTION_VIEW.equals(newInt.getAction()) || Intent.ACTION_MAIN.equals(newInt.getAction())){
            path = newInt.getData().getPath();
            isLocalFile = true;
            pdfView.openPDF(path, 1);
        }else{
            setPDFBookManager();
        }

    }

    /**
     * Sets the device key and user, starts one of three DRM servers chosen by the book's com code,
     * then opens the file. It obtains a license and streams the decrypted file into the PDF view.
     * If the file is not DRM or the license call returns false, nothing is opened. Exceptions and
     * Errors are caught and only printed.
     */
    private void setPDFBookManager(){
        try{
            drmManager = DRMManager.getInstance(this);
            drmManager.setDeviceKey(sp.getAuthKey());
            drmManager.setUserId(sp.getLoginedUserName());

            if (content.getComCode().equalsIgnoreCase("Y2BK")) {
                drmManager.runServer();
            }

            else if (content.getComCode().equalsIgnoreCase("Y2PK")) {
                // For this com code the device key is replaced with a hash of the logged-in user
                // name plus a fixed suffix, unless the stored auth key equals the preview value.
                boolean isPreview = sp.getAuthKey().equalsIgnoreCase("y2b_preview");
                if (!isPreview) {
                    String deviceKey = MyLibraryActivity.getMD5Hash(sp.getLoginedUserName() + "_DEVICE_KEY_SALT");
                    drmManager.setDeviceKey(deviceKey);
                    drmManager.setUserId(sp.getLoginedUserName());
                }

                drmManager.runServer3();
            }

            else {
                drmManager.runServer2();
            }

            drmFile = drmManager.openFile(content.getFilePath());

            if (drmFile != null && drmFile.IsDRMFile()) {
                // Two com codes (compared case-insensitively) use getLicense2 and every other code
                // uses getLicense; a false result returns before any stream is created.
                if(content.getComCode().equalsIgnoreCase("ekpc") || content.getComCode().equalsIgnoreCase("kpc") ) {
                    if(!drmManager.getLicense2(drmFile, content))
                        return;
                } else {
                    if(!drmManager.getLicense(drmFile, content))
                        return;
                }

                drmInputStream = new DRMUtil.DRMInputStream(drmFile);

                // Start page is total pages times the saved total percentage over 100, truncated:
                // 200 pages at 25% gives page 50. onOpenCompleted then moves to the saved current
                // page anyway.
                pdfView.openPDF(drmInputStream, (int)(content.getTotalPages() * content.getTotalPercentage() / 100.0f));
            }

        }catch(Exception e) {
            e.printStackTrace();
        }catch(Error e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the page count and current page from the view, so it must run after the document has
     * opened, which is why onOpenCompleted calls it.
     */
    private void initPageSlider(){
        pageSliderLayout.setVisibility(View.VISIBLE);

        pageSliderFragment = addf(
                ViewerPageSliderFragment.TAG,
                new BaseFragment.BaseFragmentCreator<ViewerPageSliderFragment>() {
                    @Override
                    public int getFrameId() {
                        return R.id.layout_bottombar_pageSlider;
                    }

                    @Override
                    public ViewerPageSliderFragment create() {
                        return ViewerPageSliderFragment.newInstance();
                    }
                }
        );

        pageSliderFragment.setEnabled(true);
        pageSliderFragment.setTotalPage(pdfView.getPageCount());
        pageSliderFragment.setPage(pdfView.getPage());
    }

    /**
     * Parses the outline XML from the view and copies each outline entry's title and page into
     * tocList; the parsed depth and open flags are not carried over. Without an outline the list
     * stays empty. Items are copied only after the whole parse succeeds, so a parse error also
     * leaves it empty.
     */
    private void initTocList(){
        String xml = pdfView.getOutline();

        tocList = new ArrayList<PDFViewerTocAdapter.TocItem>();

        if(xml == null)
            return;

        try{
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xml));

            SAXParserFactory spf = SAXParserFactory.newInstance();
            // Namespace awareness makes the parser fill localName, which the handler compares
            // against the element name.
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();

            PDFTocXmlHander tocHandler = new PDFTocXmlHander();
            xr.setContentHandler(tocHandler);
            xr.parse(is);

            ArrayList<PDFViewerToc> list = tocHandler.getPDFTocList();
            PDFViewerTocAdapter.TocItem item;

            for(PDFViewerToc toc : list){
                item = new PDFViewerTocAdapter.TocItem();
                item.setTitle(toc.getTitle());
                item.setPage(toc.getPage());

                tocList.add(item);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    private void initializeViews(Bundle savedInstanceState) {

        progress = (ProgressBar) fv(R.id.v_progress);
        progress.setVisibility(View.GONE);

        coverLayout = (FrameLayout) fv(R.id.layout_cover);
        coverImage = (ImageView) fv(R.id.imageview_cover);

        // The cover is only loaded when a book record exists; it covers the page until
        // onOpenCompleted fades it out.
        if (content != null)
            coverImage.setImageBitmap(
                    ImageU.resizeBitmap(
                            content.getCoverFile().getAbsolutePath(),
                            -1,
                            -1
                    )
            );

        helpLayout = (FrameLayout) fv(R.id.layout_help);
        helpLayout.setVisibility(View.GONE);

        helpCloseButton = (Button) fv(R.id.button_help_close);
        helpCloseButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                helpLayout.setVisibility(View.GONE);
                // Clearing the help flag keeps the overlay from returning, since onOpenCompleted
                // only shows it while the flag is set.
                sp.setPDFViewerHelpShowing(false);
            }
        });

        infoLayout = (FrameLayout) fv(R.id.layout_info);
        infoLayout.setVisibility(View.GONE);

        infoCloseButton = (Button) fv(R.id.button_info_close);
        infoCloseButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                infoLayout.setVisibility(View.GONE);
            }
        });

        pdfView = (PDFView) fv(R.id.pdfview);
        if (pdfView.isDoublePageCoverExists()) {
            pdfView.setDoublePageCoverExists(true);
        } else  {
            pdfView.setDoublePageCoverExists(false);
        }
        if (pdfView.isDoublePageViewing()) {
            pdfView.setDoublePageViewing(true);
        } else {
            pdfView.setDoublePageViewing(false);
        }

        topMenuLayout = (ExpandLayout) fv(R.id.expand_topmenu);
        bottomMenuLayout = (ExpandLayout) fv(R.id.expand_bottommenu);

        exitButton = (ImageButton) fv(R.id.button_topmenu_back);
        exitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                isOpened = false;
                finish();
            }
        });

        pageSliderLayout = (LinearLayout) fv(R.id.layout_bottombar_pageSlider);

        // Clearing isExpanded makes any pending auto-hide message a no-op while the submenu is
        // open; onSubmenuDialogDismiss re-arms it.
        subMenuTButton = (ToggleButton) fv(R.id.toggle_topmenu_sub);
        subMenuTButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                isExpanded = false;

                String chapter = "";
                // Scans backwards for the last entry starting at or before the current page: with
                // entries at pages 1, 10 and 30 and current page 12, the page-10 title is chosen.
                // If nothing matches, the chapter stays empty.
                for(int i = tocList.size() -1; i >= 0; i--){
                    if(tocList.get(i).getPage() <= pdfView.getPage()){
                        chapter = tocList.get(i).getTitle();
                        break;
                    }
                }

                // The dialog is only shown when none with that tag exists, so repeated taps do not
                // stack dialogs.
                if(fdf(PDFViewerSubmenuDialog.TAG) == null){
                    sdf(PDFViewerSubmenuDialog.newInstance(tocList, bookmarkList, chapter));
                }
            }
        });

        // Locks or unlocks rotation and persists the choice; calling setChecked after the listener
        // is attached applies a saved locked state through the listener.
        screenLockTButton = (ToggleButton) fv(R.id.toggle_lock_screen);
        screenLockTButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
                if (state)
                    Util.lockRotation(PdfViewerActivity.this);
                else
                    Util.unlockRotation(PdfViewerActivity.this);

                sp.setSettingUseViewerLock(state);
            }
        });

        screenLockTButton.setChecked(sp.getSettingUseViewerLock());
        screenLockTButton.setEnabled(true);

        settingTButton = (ToggleButton) fv(R.id.toggle_topmenu_style);

        settingTButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (fdf(PDFViewerSettingDialog.TAG) == null)
                            sdf(PDFViewerSettingDialog.newInstance().setListener(PdfViewerActivity.this));
                    }
                }
        );

        bookmarkImage = (ImageView) fv(R.id.image_bookmark);

        // The button's selected state mirrors whether the current page has a bookmark. Tapping it
        // unselected adds one bookmark if the page has none, stores it, appends it and syncs it
        // when not local and online. Tapping it selected deletes every bookmark of the page.
        bookmarkTButton = (ToggleButton) fv(R.id.toggle_topmenu_bookmark);
        bookmarkTButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (content == null)
                    return;

                List<Bookmark> bookmarks = getBookmarkOfCurrentPage();

                if (!v.isSelected()) {
                    if (bookmarks.size() == 0) {
                        Bookmark bookmark = new Bookmark();

                        bookmark.setBookmarkId(UUID.randomUUID().toString());
                        bookmark.setBookId(content.getBookId());
                        bookmark.setBookDetailId(content.getBookDetailId());
                        bookmark.setCreatedTime(DateU.now());
                        bookmark.setCurrentItemref(pdfView.getPage());
                        // Total percentage is page over page count times 100, e.g. page 25 of 200
                        // gives 12.5. The percentage field holds the page number itself, which is
                        // what getBookmarkOfCurrentPage matches on.
                        bookmark.setTotalPercentage((float) pdfView.getPage() / (float) pdfView.getPageCount() * 100.0f);
                        bookmark.setPercentage(pdfView.getPage());
                        bookmark.setPage(pdfView.getPage());

                        db.open();
                        db.insertBookmark(bookmark);
                        db.close();

                        bookmarkList.add(bookmark);

                        bookmarkTButton.setSelected(true);

                        bookmarkImage.setVisibility(View.VISIBLE);

                        // sync
                        if (!isLocalFile && U.isNetworkAvailable(PdfViewerActivity.this))
                            new Sync(PdfViewerActivity.this).setBookmark(bookmark);
                    }
                }

                else {
                    // Iterates the separate list from getBookmarkOfCurrentPage, so removing from
                    // bookmarkList inside the loop does not disturb the iteration.
                    for (Bookmark bookmark : bookmarks) {
                        db.open();
                        db.deleteBookmark(bookmark.getBookmarkId());
                        db.close();

                        bookmarkList.remove(bookmark);
                    }

                    bookmarkTButton.setSelected(false);

                    bookmarkImage.setVisibility(View.GONE);
                }
            }
        });

        // URI links open in the browser, posted to the view so the browser opens from the UI
        // thread; page links are handled in onLinkTapped.
        pdfView.setOnPreLinkTappedListener(new PDFView.OnPreLinkTappedListener() {
            public boolean onPreLinkTapped(final Link link) {
                pdfView.post(new Runnable() {
                    public void run() {
                        if (link != null) {
                            if (link.isForURI())
                                Util.openBrowser(PdfViewerActivity.this, Uri.parse(link.getDestURI()));
                        }
                    }
                });

                return false;
            }
        });

        searchButton = (ImageButton) fv(R.id.button_topmenu_search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(fdf(PDFViewerSearchDialog.TAG) == null){
                    sdf(PDFViewerSearchDialog.newInstance().setListener(PdfViewerActivity.this));
                }
            }
        });

        // Search callbacks below are posted to the view, so the result list and dialog are only
        // touched on the UI thread.
        searchResultList = new ArrayList<PDFViewerSearchAdapter.SearchResult>();
        tss = pdfView.getTextSearchService();
        tss.addListener(new TextSearchListener() {
            @Override
            public void onTextSearchStarted(final TextSearchEvent event) {
                pdfView.post(new Runnable() {
                    @Override
                    public void run() {
                        PDFViewerSearchDialog dialog = (PDFViewerSearchDialog)fdf(PDFViewerSearchDialog.TAG);

                        if(dialog != null)
                            dialog.setStatusText("검색을 시작합니다.");
                    }
                });
            }

            @Override
            public void onTextSearchedInPage(final TextSearchEvent event) {
                pdfView.post(new Runnable() {
                    @Override
                    public void run() {
                        searchResultList.add(new PDFViewerSearchAdapter.SearchResult(event.page));
                    }
                });
            }

            @Override
            public void onTextSearchFinished(TextSearchEvent event) {
                pdfView.post(new Runnable() {
                    @Override
                    public void run() {
                        PDFViewerSearchDialog dialog = (PDFViewerSearchDialog)fdf(PDFViewerSearchDialog.TAG);

                        if(dialog != null)
                            dialog.completeSearch(searchResultList, true);
                    }
                });
            }

            @Override
            public void onTextSearchDisposed(TextSearchEvent event) {

            }
        });
    }

    /**
     * Menus expand and a hide is scheduled three seconds later, tagged with the incremented
     * counter.
     */
    private void showMenu(){
        topMenuLayout.expand(false);
        bottomMenuLayout.expand(false);

        isExpanded = true;

        // Copying the incremented value tags this message; any later scheduling bumps the counter
        // again, so this message stops acting.
        int temp = ++menuExpandedCnt;
        menuHandler.sendEmptyMessageDelayed(temp, 3000);
    }

    /**
     * After collapsing, queued auto-hide messages do nothing because isExpanded is false.
     */
    private void hideMenu(){
        topMenuLayout.collapse(true);
        bottomMenuLayout.collapse(true);

        isExpanded = false;
    }

    /**
     * Selected state and the bookmark ribbon follow whether at least one bookmark matches the
     * current page; nothing changes without a book record.
     */
    private void updateBookmarkButton() {
        if (content == null)
            return;

        int count = getBookmarkOfCurrentPage().size();

        boolean state = count > 0;

        bookmarkTButton.setSelected(state);

        bookmarkImage.setVisibility(state ? View.VISIBLE : View.GONE);
    }

    /**
     * Matches on the percentage field, which the toggle stores as the page number; returns a fresh
     * list, so callers can remove from bookmarkList while iterating it.
     */
    private List<Bookmark> getBookmarkOfCurrentPage() {
        List<Bookmark> tmp = new ArrayList<Bookmark>();

        for (Bookmark bookmark : bookmarkList) {
            if (bookmark.getPercentage() == pdfView.getPage()) {
                tmp.add(bookmark);
            }
        }

        return tmp;

    }

    /**
     * Keeps only the last bookmark of the current page and deletes the earlier ones both locally
     * and in storage: three bookmarks on the page lose the first two.
     */
    private void removeDuplicatedBookmarks() {
        if (content == null)
            return;

        List<Bookmark> bookmarks = getBookmarkOfCurrentPage();

        if (bookmarks == null)
            return;

        while (bookmarks.size() > 1) {
            Bookmark deleteBookmark = bookmarks.get(0);
            db.open();
            db.deleteBookmark(deleteBookmark.getBookmarkId());
            db.close();

            bookmarkList.remove(deleteBookmark);

            bookmarks.remove(0);
        }

    }

    /**
     * Writes the current position into the book record and stores it; does nothing without a book
     * record, and exceptions are caught and printed.
     */
    private void saveState(){
        if (content == null)
            return;

        try {
            content.setOpened(true);
            content.setRecentReadTime(DateU.now());
            content.setTotalPages(pdfView.getPageCount());
            // Cast to float before dividing so the ratio does not truncate: page 50 of 200 gives
            // 25.0.
            content.setTotalPercentage( (float)pdfView.getPage() / pdfView.getPageCount() * 100.0f);
            // The current page is stored both as current percentage and as the chapter string that
            // onOpenCompleted parses back first.
            content.setCurrentPercentage(pdfView.getPage());
            content.setCurrentChapter(String.valueOf(pdfView.getPage()));
            content.setHistoryPercentage(undoPage);

            db.open();
            db.updateBook(content);
            db.close();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Pairs the keyboard hide in onPause with the show in onResume, so each runs once per pause.
     */
    boolean flagPause = false;

    protected void onPause(){
        super.onPause();

        if (!flagPause) {
            flagPause = true;
            U.hideKeyBoard(pdfView);
        }

        // State is saved on every pause and also synced when the book is not a local file and a
        // network is available.
        saveState();

        // sync
        if (!isLocalFile && U.isNetworkAvailable(this))
            new Sync(this).setReadingBookInfo(content);
    }

    /**
     * Back first closes the info overlay if it is visible and only otherwise leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (infoLayout.getVisibility() == View.VISIBLE) {
            infoLayout.setVisibility(View.GONE);
            return ;
        }

        super.onBackPressed();
    }

    protected void onResume(){
        if (flagPause) {
            flagPause = false;
            U.showKeyBoard(pdfView);
        }

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();

        display.getMetrics(metrics);

        super.onResume();
    }

    /**
     * Stops media, then releases the DRM stream, the plain stream, the DRM manager and the open
     * PDF, and detaches the listener. Each release has its own try, so one failure does not skip
     * the rest.
     */
    protected void onDestroy(){
        pdfView.mediaStop();

        isOpened = false;

        if (!isOpened) {
            U.lockRotation(PdfViewerActivity.this);

            if (drmInputStream != null) {
                try {
                    drmInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                drmInputStream = null;
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                inputStream = null;
            }

            if (drmManager != null) {
                try {

                    drmManager.delete();
                    drmManager = null;

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (pdfView != null && pdfView.isOpened()) {
                try {
                    pdfView.closePDF();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                pdfView.setPDFViewListener(null);
                pdfView = null;
            }
        }

        super.onDestroy();
    }

    /**
     * URI links go to the browser and page links jump within the document; a null link does
     * nothing.
     */
    @Override
    public void onLinkTapped(final PDFViewEvent event) {
        pdfView.post(new Runnable() {
            public void run() {
                if (event.link != null && event.link.isForURI())
                    Util.openBrowser(PdfViewerActivity.this, Uri.parse(event.link.getDestURI()));
                else if(event.link != null && event.link.isForPage())
                    pdfView.page(event.link.getDestPage());
            }
        });
    }

    /**
     * Runs on the UI thread via post. It fades the cover, then after one second hides it and shows
     * help if the flag is set. It restores the page, builds the slider and table of contents and
     * applies the reading direction.
     */
    @Override
    public void onOpenCompleted(PDFViewEvent event) {
        pdfView.post(new Runnable() {
            public void run() {
                if (coverLayout.getVisibility() == View.VISIBLE) {
                    coverLayout.startAnimation(AnimationUtils.loadAnimation(PdfViewerActivity.this, R.anim.cover_disappear));

                    new Handler() {
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);

                            if (msg.what == 0) {
                                coverLayout.setVisibility(View.GONE);
                                if (sp.isPDFViewerHelpShowing())
                                    helpLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }.sendEmptyMessageDelayed(0, 1000);
                }

                // Page comes from the saved chapter string; if parsing throws, the saved current
                // percentage is used instead. For a local file with no book record the call throws
                // on null content and the fallback gives page 1.
                int page = 1;

                try {
                    page = Integer.parseInt(content.getCurrentChapter());
                }
                catch (Exception e) {
                    e.printStackTrace();

                    page = content != null ? (int) content.getCurrentPercentage() : 1;
                }

                pdfView.page(page);

                initPageSlider();
                initTocList();

                // The reading direction is applied from the RTL setting each time a document
                // finishes opening.
                pdfView.setBookDirection(sp.getSettingUsePDFRTL() ? 2 : 1, true);

                // Restoring the saved page is not a user jump, so no undo target is kept.
                undoPage = -1;

                // Rotation has been locked since onCreate and is only released on tablets whose
                // viewer lock setting is off.
                if (U.isTablet(PdfViewerActivity.this) && !sp.getSettingUseViewerLock())
                    U.unlockRotation(PdfViewerActivity.this);
            }
        });
    }

    @Override
    public void onColumnFitActivated(PDFViewEvent event) {

    }

    @Override
    public void onColumnFitDeactivated(PDFViewEvent event) {

    }

    /**
     * Every page change, including the restore after opening, de-duplicates bookmarks, refreshes
     * the bookmark button, saves state and moves the slider.
     */
    @Override
    public void onPageChanged(final PDFViewEvent event) {
        pdfView.post(new Runnable() {
            public void run() {
                removeDuplicatedBookmarks();
                updateBookmarkButton();

                saveState();

                if (pageSliderFragment != null) {
                    // The undo button appears only when undoPage is above zero.
                    pageSliderFragment.setPageUndoButtonVisible(undoPage > 0);
                    pageSliderFragment.setPage(pdfView.getPage());
                }
            }
        });
    }

    /**
     * Splits the view into three bands: offset is half the distance from the left edge to the
     * center, i.e. a quarter of the width.
     */
    @Override
    public void onSingleTapUp(final PDFViewEvent event) {
        pdfView.post(new Runnable() {
            public void run() {
                Rect totalRect = new Rect();
                pdfView.getGlobalVisibleRect(totalRect);

                // With left 0 and width 1000, center is 500 and offset 250: x below 250 is the
                // left band, above 750 the right band, and anything else toggles the menus.
                int centerPosition = totalRect.centerX();
                int offset = (centerPosition - totalRect.left) / 2;

                int x = (int)event.motionEvent.getX();

                // The left band goes back a page, or forward when the RTL setting is on; the right
                // band does the opposite. Both then record undoPage from getPage().
                if(x < centerPosition - offset){
                    if(sp.getSettingUsePDFRTL())
                        nextPage();
                    else
                        pdfView.prevPage();

                    undoPage = pdfView.getPage();
                }
                else if(x > centerPosition + offset){
                    if(sp.getSettingUsePDFRTL())
                        pdfView.prevPage();
                    else
                        nextPage();

                    undoPage = pdfView.getPage();
                }
                else {
                    if (topMenuLayout.isExpanded())
                        hideMenu();
                    else
                        showMenu();
                }
            }
        });
    }

    @Override
    public void onDoubleTapUp(PDFViewEvent event) {

    }

    @Override
    public void onLongPress(PDFViewEvent event) {

    }

    @Override
    public void onSavedAs(PDFViewEvent event) {

    }

    @Override
    public void onViewUpdated(PDFViewEvent event) {

    }

    @Override
    public void onZoomChanged(PDFViewEvent event) {

    }

    /**
     * Dragging the slider restarts the auto-hide timer, so the menus stay visible while it moves.
     */
    @Override
    public void onPageSliderProgressChanged(float progress) {
        if(pageSliderFragment != null)
            setNavItemToPageSlider(progress);

        int temp = ++menuExpandedCnt;
        menuHandler.sendEmptyMessageDelayed(temp, 3000);
    }

    /**
     * Progress below 1 is ignored, as is a value equal to the current page. Otherwise the current
     * page becomes the undo target and the value is truncated to a page, e.g. 12.7 gives 12.
     */
    @Override
    public void onPageSliderStopTrackingTouch(float progress) {
        if (progress < 1.0F)
            return ;

        if(pdfView.getPage() == progress)
            return;

        undoPage = pdfView.getPage();

        pdfView.page((int)progress);

        int temp = ++menuExpandedCnt;
        menuHandler.sendEmptyMessageDelayed(temp, 3000);
    }

    /**
     * Jumps back only when an undo target exists and restarts the auto-hide timer either way.
     */
    @Override
    public void onPageUndoButtonClicked() {
        if(undoPage > -1){
            pdfView.page(undoPage);
        }

        int temp = ++menuExpandedCnt;
        menuHandler.sendEmptyMessageDelayed(temp, 3000);
    }

    private void setNavItemToPageSlider(float progress){
    }

    private void nextPage(){
        pdfView.nextPage();
    }

    @Override
    public void onSearchDialogDismiss() {

    }

    /**
     * Unchecks the submenu toggle. If the menus are still expanded, it marks them shown again and
     * re-arms the auto-hide, which the submenu's opening had cancelled.
     */
    @Override
    public void onSubmenuDialogDismiss() {
        subMenuTButton.setChecked(false);

        if(!topMenuLayout.isExpanded())
            return;

        isExpanded = true;
        int temp = ++menuExpandedCnt;
        menuHandler.sendEmptyMessageDelayed(temp, 3000);
    }

    /**
     * Each jump from a dialog records the current page first, so the slider's undo button can
     * return to it.
     */
    @Override
    public void onTocItemClicked(PDFViewerTocAdapter.TocItem item) {
        undoPage = pdfView.getPage();

        pdfView.page(item.getPage());
    }

    /**
     * Uses currentItemref, which the bookmark toggle sets to the page number.
     */
    @Override
    public void onBookmarkItemClicked(Bookmark bookmark) {
        undoPage = pdfView.getPage();

        pdfView.page(bookmark.getCurrentItemref());
    }

    /**
     * Deletes all of the book's bookmarks in storage, empties the in-memory list and clears the
     * bookmark indicator; it does nothing without a book record.
     */
    @Override
    public void onBookmarkDelete() {
        if (content == null)
            return;

        if (!isLocalFile && U.isNetworkAvailable(this)) {
            for (Bookmark bookmark : bookmarkList) {
            }
        }
        db.open();
        db.deleteAllBookmark(content.getBookId());

        db.close();

        bookmarkList.clear();

        bookmarkImage.setVisibility(View.GONE);
        bookmarkTButton.setSelected(false);

    }

    /**
     * Brightness in the range 0 to 255 is scaled to the window's 0 to 1 range with a floor of 0.1:
     * 128 gives about 0.5, and 10 gives 0.039, raised to 0.1.
     */
    @Override
    public void onChangedBrightness(int brightness) {
        sp.setDisplayBright(brightness);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = Math.max(brightness / 255.0F, 0.1F);

        getWindow().setAttributes(lp);
    }

    @Override
    public void onPDFViewerSettingDialogDismissed() {
        settingTButton.setChecked(false);
    }

    @Override
    public void onSearchResultItemClicked(PDFViewerSearchAdapter.SearchResult result) {
        undoPage = pdfView.getPage();

        pdfView.page(result.getPage());
    }

    /**
     * Ignored while a search runs. An empty keyword shows a warning toast, and any other keyword
     * clears old results before starting. The keyboard is hidden in both cases.
     */
    @Override
    public void startSearch(String keyword) {
        if(tss.isSearchingNow())
            return;

        if(!StringUtil.isEmpty(keyword)){
            searchResultList.clear();

            tss.startSearch(keyword, false, false, 0);
        }
        else
            Toast.makeText(this, "키워드를 길게 입력해 주세요.", Toast.LENGTH_SHORT).show();

        U.hideKeyBoard(this);
    }

    @Override
    public void stopSearch() {
        tss.disposeSearch();
    }

    /**
     * SAX handler for the outline XML: depth counts open elements, so the root is depth 1. An
     * outline inside another outline gets one more, so root, outline, outline gives depths 2 and
     * 3.
     */
    private class PDFTocXmlHander extends DefaultHandler {
        private ArrayList<PDFViewerToc> list;
        private int depth;

        public PDFTocXmlHander(){
            list = new ArrayList<PDFViewerToc>();
            depth = 0;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            depth++;

            if(localName.equals("outline")){
                PDFViewerToc toc = new PDFViewerToc();
                // A missing or non-numeric page attribute makes parseInt throw, which ends the
                // parse; initTocList catches the exception and keeps an empty list.
                toc.setPage(Integer.parseInt(attributes.getValue("page")));
                toc.setTitle(attributes.getValue("title"));
                toc.setOpen("1".equals(attributes.getValue("open")));
                toc.setDepth(depth);

                list.add(toc);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            depth--;
        }


        public ArrayList<PDFViewerToc> getPDFTocList(){
            return list;
        }
    }

    /**
     * The back key finishes the screen directly, bypassing onBackPressed, so an open info overlay
     * is not closed first.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            isOpened = false;
            finish();
        }

        // Returns false for every key, including back after finishing.
        return false;
    }

    // 표지 이미지 받기
    private class CoverDownloadTask extends AsyncTask<String, Void, Bitmap> {
        ImageView imageView = null;

        public CoverDownloadTask(ImageView iv) {
            this.imageView = iv;
        }

        /**
         * Opens the URL and decodes a bitmap on a background thread; any exception leaves the
         * result null, which onPostExecute still sets on the view.
         */
        @Override
        protected Bitmap doInBackground(String... p) {
            String imageUrl = p[0];

            Bitmap bitmap = null;

            try {
                InputStream inputStream = new URL(imageUrl).openStream();
                bitmap = BitmapFactory.decodeStream(inputStream);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return bitmap;

        }

        /**
         * Runs on the UI thread, the only place the image view is touched.
         */
        @Override
        protected void onPostExecute(Bitmap result) {
            imageView.setImageBitmap(result);
        }
    }
}
