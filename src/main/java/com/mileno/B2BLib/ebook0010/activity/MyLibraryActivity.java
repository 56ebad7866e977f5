/*
 * Drives the "my library" screen of the e-book app. A WebView page, loaded with the stored auth
 * key, acts as the main UI, and its navigations are intercepted as commands such as downloadEBook,
 * updateLibrary or alertMessage. Downloaded books live in a local database and in one folder per
 * book under Util.getDefaultPath(); a native list shows them through BookShelfAdapter, which reads
 * bookListInAdapter, a copy of bookList made by displayBookList. Server results, download outcomes
 * and error codes all arrive as Message objects on myLibraryHandler, which either merges a server
 * list into the database or shows the dialog whose id equals the message code. A download goes
 * from the page URL to initDownloadBook, then onDownload, then a DownloadTask that fetches the
 * file, extracts DRM entries and finally inserts the book row, with the static flags
 * isDownloading, isDownloaded and useMobile carrying state between those steps and the
 * confirmation dialogs.
 */
package com.mileno.B2BLib.ebook0010.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.markany.drm.xsync.DRMZipFile;
import com.markany.drm.xsync.EntryHandle;
import com.mileno.B2BLib.ebook0010.BuildConfig;
import com.mileno.B2BLib.ebook0010.ExternalCall;
import com.mileno.B2BLib.ebook0010.R;
import com.mileno.B2BLib.ebook0010.adapter.BookShelfAdapter;
import com.mileno.B2BLib.ebook0010.base.BaseActivity;
import com.mileno.B2BLib.ebook0010.common.DRMUtil;
import com.mileno.B2BLib.ebook0010.common.DateUtil;
import com.mileno.B2BLib.ebook0010.common.FileUtil;
import com.mileno.B2BLib.ebook0010.common.StringUtil;
import com.mileno.B2BLib.ebook0010.common.Sync;
import com.mileno.B2BLib.ebook0010.common.Util;
import com.mileno.B2BLib.ebook0010.model.Book;
import com.mileno.B2BLib.ebook0010.popup.SettingPopup;
import com.mileno.B2BLib.ebook0010.storage.DbController;
import com.mileno.B2BLib.ebook0010.storage.SharedPreferenceController;
import com.mileno.B2BLib.ebook0010.utils.U;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MyLibraryActivity extends BaseActivity {

    /**
     * Book code taken from the book_code query parameter of the launching deep link when the user
     * is not yet logged in; being static, it outlives this activity instance.
     */
    public static String QRbookID;
    /**
     * Bundle key under which shouldOverrideUrlLoading passes the page's alert text to
     * onCreateDialog for DIALOG_ALERT_MSG.
     */
    private static final String ALERT_MESSAGE = "alert_message";

    /**
     * Tab indexes compared with myindex and passed to Util.openMyLibrary: MYINFO shows the myInfo
     * panel, MYLIB shows the myLib panel with the book list.
     */
    public static final int MYINFO = 0;
    public static final int MYLIB = 1;

    /**
     * Dialog ids for showDialog; the handlers also receive these values as message codes, and
     * codes they do not handle reach showDialog through their default branches.
     */
    public static final int DIALOG_ISDOWNLOADING = 1;
    public static final int DIALOG_ISDOWNLOADED = 2;
    public static final int DIALOG_PACKAGE_ERROR = 3;
    public static final int DIALOG_DOWNLOAD_OK = 4;
    public static final int DIALOG_ALERT_MSG = 5;
    public static final int DIALOG_LOGOUT = 10;

    /**
     * Minimum step, in whole percent, between two progress updates published by a download, so
     * with 5 a download reports at roughly 5, 10, 15 and so on.
     */
    private static final int FILE_PROGRESS_GAP = 5;
    /**
     * Running book downloads keyed by book id. It is static so a new activity instance can rebind
     * the tasks to its own adapter in onCreate; entries are removed when a download finishes,
     * fails or is canceled.
     */
    private static HashMap< Long, DownloadTask > downloadTaskMap = new HashMap< Long, DownloadTask>();
    /**
     * True from the moment a downloadEBook URL is accepted until the download ends, fails or the
     * user declines a confirmation; while true, further downloadEBook URLs are ignored.
     */
    private static boolean isDownloading = false;
    /**
     * Set after the user confirms downloading a book already on the shelf, so initDownloadBook
     * reuses the existing Book instead of asking again; cleared by the DIALOG_DOWNLOAD_OK button,
     * dialog 10007 or the cancel button.
     */
    private static boolean isDownloaded = false;
    /**
     * Set when the user accepts mobile data in dialog 10011, which lets onDownload skip the
     * network check on the retry; cleared by the DIALOG_DOWNLOAD_OK button.
     */
    private static boolean useMobile = false;

    /**
     * Adapter for mylibListView; it is built on bookListInAdapter, not bookList, so the shelf
     * changes only when that list is refilled and notifyDataSetChanged is called.
     */
    BookShelfAdapter bookAdapter;

    private static final int DIALOG_CHECK_FINISH = 0;

    public static final int DOWNLOAD_APK = 600;

    /**
     * Decides where Back goes once web history is exhausted: 0 opens the main web view, a larger
     * value reopens the library on the tab held in myindex.
     */
    private int srcnt =0 ; // condition of back button

    /**
     * JSON object text of the book last requested by the page; kept as a field because the
     * confirmation dialogs call initDownloadBook with it after the user answers.
     */
    private String bookData = "";

    /**
     * Spinner shown while the list loads or a book opens; onResume and onActivityResult close it,
     * and DOWNLOAD_APK replaces it with one the user cannot dismiss.
     */
    ProgressDialog loadingDialog;

    /**
     * Current tab, MYINFO or MYLIB, read from the MY_INDEX extra and changed by the tab buttons;
     * displayBookList uses it to choose the visible panel.
     */
    private int myindex;

    private final int REQUEST_PERMISSION = 1;

    private LinearLayout linear;
    private LinearLayout myDiary;
    private LinearLayout myInfo;
    private LinearLayout myLib;

    private ImageView logoButton;
    private ImageView backButton;
    private ImageView forwardButton;
    private ImageView settingButton;

    private WebView webview;

    /**
     * Books known locally, rebuilt from the database or trimmed to the server's list;
     * bookListInAdapter is the copy the adapter displays, and initDownloadBook narrows it to just
     * the book being downloaded.
     */
    private ArrayList< Book > bookList;
    private ArrayList< Book > bookListInAdapter;

    private ListView mylibListView;

    private ProgressBar progressBar;

    private DbController dbController;
    private SharedPreferenceController spController;
    private SettingPopup settingPopup;

    /**
     * 1 lets refreshBookList request the reading-list sync; onCreate sets 0 while a deep-link
     * device registration is pending, and myLibraryHandler2 sets it back to 1 when registration
     * reports SET_READING_BOOK_LIST.
     */
    private int onDirect = 1;
    /**
     * Status text shown in place of the list when bookList is empty.
     */
    private TextView alertView;

    /**
     * Message codes used in Message.what for results delivered to the handlers below.
     */
    public static final int SET_READING_BOOK_LIST = 100;
    public static final int SET_READING_BOOK_LIST_WITHOUT_SYNC = 200;
    public static final int SET_BOOK_LIST = 300;
    public static final int BOOKDOWNLOAD_OK = 400;
    public static final int SET_BOOK_LIST_ALL = 500;
    public static final int VIEW_WEB = 701;




    /**
     * Horizontal progress dialog created by each DownloadTask; onDestroy dismisses it so it does
     * not outlive the window.
     */
    ProgressDialog mProgress;
    int mValue;

    /**
     * Receives the outcome of the device registration started in onCreate from a deep link:
     * success reloads the library page with the newly stored auth key, code 700 clears app data,
     * and any other code opens the dialog with that id.
     */
    private Handler myLibraryHandler2 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.i("LibraryLog", "myLibraryHandler2["+msg.what+"]");
            switch( msg.what ) {

                case SET_READING_BOOK_LIST: //100
                    // Re-enables the reading-list sync that onCreate suspended while registration
                    // was pending.
                    onDirect=1;
                    Log.i("LibraryLog", "PROCESS_AFTER_LOGIN start");
                    displayWebview(true);
                    break;

                case 700:
                    Util.clearApplicationData(MyLibraryActivity.this);
                    break;

                case VIEW_WEB: //701
                    displayWebview(true);
                    break;

                default:
                    showDialog(msg.what);
            }
        }
    };
    /**
     * Main result channel for Sync, Util.openViewer and DownloadTask; each case updates bookList
     * and the database or shows a dialog, and the check after the switch redraws the list whenever
     * bookList holds at least one book.
     */
    private Handler myLibraryHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch( msg.what ) {

                // Server list of books being read: local books absent from it are deleted from the
                // database along with their folders, matching books take the server's reading
                // progress, and bookList keeps only the matches. A null or empty list changes
                // nothing.
                case SET_READING_BOOK_LIST://100
                    @SuppressWarnings("unchecked")
                    ArrayList< Book > tmpList = ( ArrayList< Book >) msg.obj;

                    Log.i("LibraryLog", "MyLibraryAct["+309+"] msg["+msg.toString()+"]");
                    if (tmpList != null && tmpList.size() > 0) {
                        try {
                            dbController.open();
                            bookList.clear();
                            bookList.addAll(dbController.getBookList(null, null, null, null, null, null));
                            for( Book book : bookList ) {
                                // Pairing relies on Book.equals through indexOf, so a local and a
                                // server Book match as that method decides, not by reference.
                                int tmpIdx = tmpList.indexOf( book );
                                if( tmpIdx == -1 ) {
                                    dbController.deleteBook( book.getBookId() );
                                    FileUtil.deleteDirectory(Util.getDefaultPath() + book.getBookDetailId() + "/");
                                } else {
                                    Book tmpBook = tmpList.get(tmpIdx);
                                    book.setCurrentChapter( tmpBook.getCurrentChapter() );
                                    book.setRecentReadTime(tmpBook.getRecentReadTime());
                                    book.setCurrentPercentage( tmpBook.getCurrentPercentage() );
                                    book.setTotalPercentage( tmpBook.getTotalPercentage() );
                                    book.setReadingTime( tmpBook.getReadingTime() );
                                    book.setOpened(true);
                                    dbController.updateBook(book);
                                }
                            }
                            // Done after the loop because removing from bookList inside the
                            // for-each would throw ConcurrentModificationException.
                            bookList.retainAll(tmpList);
                        } finally {
                            // The database is closed even if a delete or update above throws.
                            dbController.close();
                        }
                    }

                    break;

                // The server reports no reading books, so every local row is removed and the
                // empty-state text is shown; displayBookList is called here because the check
                // after the switch skips an empty list.
                case SET_READING_BOOK_LIST_WITHOUT_SYNC: //200
                    dbController.open();
                    dbController.deleteAllBook();
                    dbController.close();
                    bookList.clear();
                    displayBookList(true);
                    alertView.setText( "읽고있는 도서가 없습니다." );
                    break;

                // Posted from the finally block of DownloadTask on every exit from its DRM step,
                // so the download lock is released and the adapter redraws status and progress.
                case BOOKDOWNLOAD_OK: //400
                    isDownloading = false;
                    bookAdapter.notifyDataSetChanged();
                    break;

                // Full server list of owned books: local books missing from it are deleted, and
                // each match gets the server due time written to the database and then has its DRM
                // license deleted within a DRM session.
                case SET_BOOK_LIST_ALL://500
                @SuppressWarnings("unchecked")
                ArrayList< Book > booklistAll = ( ArrayList< Book >) msg.obj;
                    if (booklistAll != null && booklistAll.size() > 0) {
                        try {
                            dbController.open();
                            bookList.clear();
                            bookList.addAll(dbController.getBookList(null, null, null, null, null, null));
                            for (Book book : bookList) {
                                int tmpIdx = booklistAll.indexOf(book);
                                if (tmpIdx == -1) {
                                    dbController.deleteBook(book.getBookId());
                                    FileUtil.deleteDirectory(Util.getDefaultPath() + book.getBookDetailId() + "/");
                                } else {
                                    Book searchBook = booklistAll.get(tmpIdx);
                                    book.setDueTime(searchBook.getDueTime());
                                    dbController.updateBook(book);

                                    //라이선스 제한
                                    DRMUtil drmUtil = new DRMUtil();
                                    try {
                                        // The session variant and device id depend on the company
                                        // code: Y2PK uses runServer3 with the user name plus
                                        // _knou, eKPC and KPC use runServer2, and every other code
                                        // uses runServer.
                                        if (book.getComCode().equalsIgnoreCase("Y2PK")) {
                                            drmUtil.runServer3(new Sync(MyLibraryActivity.this).getDeviceID(spController.getLoginedUserName() + "_knou"), spController.getLoginedUserName());
                                        } else if( book.getComCode().equalsIgnoreCase("eKPC") || book.getComCode().equalsIgnoreCase("KPC") ) {
                                            drmUtil.runServer2(new Sync(MyLibraryActivity.this).getDeviceID(spController.getLoginedUserName()), spController.getLoginedUserName());
                                        } else {
                                            drmUtil.runServer(new Sync(MyLibraryActivity.this).getDeviceID(spController.getLoginedUserName()), spController.getLoginedUserName());
                                        }
                                        drmUtil.deleteLicense(book);
                                    } catch (DRMUtil.DRMException e) {
                                        // On a DRM error the book folder is removed; error code 2
                                        // posts 10009 and code 1 posts 10010, which come back to
                                        // the default branch of this handler and show the matching
                                        // message, while other codes post nothing.
                                        FileUtil.deleteDirectory(Util.getDefaultPath() + book.getBookDetailId() + "/");
                                        switch (e.getErrorCode()) {
                                            case 2:
                                                myLibraryHandler.sendMessage(Message.obtain(myLibraryHandler, 10009, null));
                                                break;
                                            case 1:
                                                myLibraryHandler.sendMessage(Message.obtain(myLibraryHandler, 10010, null));
                                        }
                                    } catch (Exception e) {
                                    } finally {
                                        // Closes the DRM session for this book whether the license
                                        // call succeeded or threw.
                                        drmUtil.closeServer();
                                    }
                                }
                            }
                            bookList.retainAll(booklistAll);
                        } finally {
                            dbController.close();
                        }
                    }
                    break;

                // msg.obj holds the APK URL; the spinner cannot be dismissed by the user and is
                // closed by DownloadFilesTask.onPostExecute.
                case DOWNLOAD_APK://600

                    loadingDialog = new ProgressDialog(MyLibraryActivity.this);
                    loadingDialog.setIndeterminate(true);
                    loadingDialog.setCancelable(false);
                    loadingDialog.setInverseBackgroundForced(false);
                    loadingDialog.setCanceledOnTouchOutside(false);
                    loadingDialog.setTitle("앱 다운로드 중...");
                    loadingDialog.show();

                    String downloadPath = msg.obj.toString();

                    // Execute Download async task
                    DownloadFilesTask downloadTask = new DownloadFilesTask();
                    downloadTask.execute(downloadPath);


                    break;

                case VIEW_WEB://701
                    displayWebview(true);
                    break;

                case 700:
                    Util.clearApplicationData(MyLibraryActivity.this);
                    break;

                // msg.obj is the integer code from onDownloadFailed; index 0 of bookListInAdapter
                // is the book being downloaded because initDownloadBook leaves only that book in
                // the list.
                case DIALOG_PACKAGE_ERROR://3
                    Bundle args = new Bundle();
                    args.putInt( "errorcode", ( Integer ) msg.obj );
                    args.putString( "contentCode", bookListInAdapter.get( 0 ).getContentsPV() );
                    showDialog( msg.what, args );
                    break;

                // Error codes such as 10007, 10009 and 10010 land here: bookList is reloaded from
                // the database so the shelf drops any book removed meanwhile, then the dialog with
                // the same id is shown.
                default:
                    bookList.clear();
                    dbController.open();
                    bookList.addAll(dbController.getBookList(null, null, null, null, null, null));
                    dbController.close();
                    showDialog(msg.what);
                    break;
            }

            // An empty list is not redrawn here, so the previous rows stay until some path calls
            // displayBookList directly.
            if( bookList.size() > 0 )

                displayBookList(true);
        }
    };

    /*
     * Executing out side the WebView
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back first closes the settings popup, then steps back through web history, and only when
        // neither applies opens another screen; returning true consumes the key so the system does
        // not finish the activity, while other keys return false for default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            if (settingPopup.isShowing()) {
                settingPopup.dismiss();
            } else if (webview.canGoBack()) {
                webview.goBack();
            } else {
                Log.d("LibraryLog", "SRCNT :" + srcnt + " MYINDEX : " + myindex);
                if (srcnt == 0) {
                    if (BuildConfig.IS_ASP_SERVICE) {
                        Util.openMainWebView(this, "main2", null);
                    } else {
                        Util.openMainWebView(this, "main", null);
                    }
                } else {
                    if (srcnt > 0 && myindex == 1) {
                        Util.openMyLibrary(this, MYLIB);
                    } else {
                        Util.openMyLibrary(MyLibraryActivity.this, MYINFO);
                    }
                }
            }
            return true;
        }

        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mylibrary);

        // Phones are locked to one orientation; tablets may rotate.
        if( !U.isTablet( this ) ) {
            U.lockRotation(this);
        }

        // Defaults to MYINFO when the launching intent carries no MY_INDEX extra.
        myindex = getIntent().getIntExtra("MY_INDEX", 0);

        dbController = new DbController(this);
        spController = new SharedPreferenceController(this);
        Uri url = getIntent().getData();
        // Not logged in: a deep link carrying id and name (and client_code in ASP builds) logs the
        // user in by storing a client code and an MD5 auth key and registering the device; any
        // other launch opens the login screen with code 20.
        if( !spController.isLogined() ) {
            if( url != null ) {
                try {
                    String userid = url.getQueryParameter("id");
                    String username = url.getQueryParameter("name");
                    String type = url.getQueryParameter("client_code");
                    QRbookID = url.getQueryParameter("book_code");

                    if (BuildConfig.IS_ASP_SERVICE) {
                        if (userid != null && username != null && type != null) {
                            onDirect = 0;
                            spController.setClientCode(type);
                            // Auth key example: user id abc with client code xyz hashes the text
                            // abc_xyz; non-ASP builds hash the user id alone and use the fixed
                            // client code ktebook.
                            String authkey = userid + "_" + type;
                            spController.setAuthKey(getMD5Hash(authkey));
                            // The registration result arrives on myLibraryHandler2, which reloads
                            // the page once the auth key is stored; meanwhile onDirect 0 stops
                            // onResume from requesting the reading list and myindex 0 selects the
                            // MYINFO tab.
                            new Sync(MyLibraryActivity.this).registerDevice(myLibraryHandler2, userid, username, type);
                            myindex = 0;
                        } else {
                            Util.openLogin(MyLibraryActivity.this, 20);
                        }
                    } else {
                        if (userid != null && username != null) {
                            onDirect = 0;
                            spController.setClientCode("ktebook");
                            spController.setAuthKey(getMD5Hash(userid));
                            new Sync(MyLibraryActivity.this).registerDevice(myLibraryHandler2, userid, username, "ktebook");
                            myindex = 0;
                        } else {
                            Util.openLogin(MyLibraryActivity.this, 20);
                        }
                    }
                } catch (Exception e) {
                    // Any failure while reading the link is logged, and the activity continues
                    // with the login state it already had.
                    Log.i("LibraryLog", "Error Not Vaild BookID[" + url + "][" + e + "]");
                }
            }else {
                Util.openLogin(MyLibraryActivity.this, 20);
            }

        }

        // The adapter is built on bookListInAdapter, and later steps refill that same list in
        // place rather than replacing it.
        bookList = new ArrayList<>();
        bookListInAdapter = new ArrayList<>();
        bookAdapter = new BookShelfAdapter(MyLibraryActivity.this, bookListInAdapter);

        myDiary = findViewById(R.id.mydiary);
        myInfo = findViewById(R.id.myinfo);
        myLib = findViewById(R.id.mylib);

        mylibListView = findViewById(R.id.mylib_listview);
        progressBar = (ProgressBar) findViewById(R.id.webprogressbar);

        // Reset on each creation so a static flag left true by an earlier instance does not block
        // new downloads.
        isDownloading = false;

        // initButtons must run before any displayBookList call because it assigns alertView;
        // initList then shows the loading spinner and binds the adapter to the list view.
        initButtons();
        initList();

        // Downloads still running from an earlier instance of this activity report to the new
        // adapter from now on.
        for( DownloadTask task : downloadTaskMap.values() ) {
            task.setBookAdapter(bookAdapter);
        }

        //웹뷰 초기화
        webview = (WebView) findViewById(R.id.webview);
        // JavaScript is required by the library page; file access is off so the page cannot load
        // local files.
        WebSettings settings = webview.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setSupportZoom(false);
        webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY); // 웹뷰안에서 스크롤이 생기게 하는 메서드
        webview.setWebViewClient(new WebViewCallBack());

        // Shows the progress bar while a page loads and hides it at 100; the JS alert and confirm
        // overrides replace the page's dialogs with native ones.
        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                progressBar.setVisibility( View.VISIBLE );
                if (progress >= 100) {
                    progressBar.setVisibility( View.GONE );
                } else {
                    progressBar.setProgress(progress);
                }
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                if (MyLibraryActivity.this.isFinishing()) return true;
                // The dialog cannot be canceled, so the only way out is OK, which calls
                // result.confirm and lets the page's script continue.
                new AlertDialog.Builder(view.getContext()).setTitle("알림").setMessage(message)
                        .setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        }).setCancelable(false).create().show();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                if (MyLibraryActivity.this.isFinishing()) return true;
                // OK maps to result.confirm and Cancel to result.cancel, so the page's confirm()
                // returns true or false accordingly.
                new AlertDialog.Builder(view.getContext()).setTitle("확인").setMessage(message)
                        .setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        }).setNegativeButton(android.R.string.cancel, new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                }).create().show();
                return true;
            }
        });

        // Loads the library page at once with whatever auth key is stored; a deep-link login
        // reloads it after registration.
        displayWebview( true );

    }

    /**
     * Asks for storage read and write together under REQUEST_PERMISSION;
     * onRequestPermissionsResult takes no action on the answer.
     */
    protected void grantPermission() {

        ActivityCompat.requestPermissions(MyLibraryActivity.this, new String[]
                {
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, REQUEST_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
        switch( requestCode ) {
            case REQUEST_PERMISSION:
                break;
        }
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );
        // Closes the loading spinner when a REQUEST_PERMISSION result comes back OK.
        if( resultCode == RESULT_OK && requestCode == REQUEST_PERMISSION ) {
            if( loadingDialog.isShowing() )
                loadingDialog.dismiss();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Requests fresh data each time the screen comes to the foreground; in service mode the
        // answer arrives later on myLibraryHandler, otherwise bookList is read from the database
        // right here.
        refreshBookList("");

        // Closes the spinner from initList or from opening a book, since returning from the viewer
        // resumes this activity.
        if (loadingDialog != null){
            loadingDialog.dismiss();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if( mProgress != null )
            mProgress.dismiss();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // No dialog is built while the activity is finishing, so showDialog gets null.
        if (isFinishing()) return null;

        Dialog dialog = null;
        // Shared builder with the app title and a plain confirm button, used by the message-only
        // cases.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this).setTitle(R.string.app_name).setPositiveButton(R.string.confirm, null);

        // Dialogs from onCreateDialog are cached per id by the showDialog mechanism, so a case
        // reads its Bundle only on first creation; DIALOG_ALERT_MSG is removed before each show so
        // its text is rebuilt.
        switch (id) {
            case DIALOG_CHECK_FINISH:
                dialog = new AlertDialog.Builder(this).setMessage(R.string.message_confirm_finish).setPositiveButton(R.string.yes,
                        new AlertDialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                finish();
                            }
                        }
                ).setNegativeButton(R.string.no, null).create();
                break;

            case DIALOG_ISDOWNLOADING:
                dialogBuilder = dialogBuilder.setMessage(R.string.message_isdownloading);
                dialog = dialogBuilder.create();
                break;

            case DIALOG_ISDOWNLOADED:
                // The Yes handler reads the bookData field, which shouldOverrideUrlLoading also
                // updates, so a cached dialog still acts on the latest request.
                bookData = args.getString("bookData");

                dialog = new AlertDialog.Builder(this).setMessage(R.string.message_isdownloaded).setPositiveButton(R.string.yes,
                        new AlertDialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Yes marks the redownload as confirmed and reruns
                                // initDownloadBook, which then reuses the shelf's Book; No
                                // releases the download lock.
                                isDownloaded = true;
                                initDownloadBook(bookData);
                            }
                        }
                ).setNegativeButton(R.string.cancel, new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        isDownloading = false;
                    }
                }).create();
                break;

            case DIALOG_PACKAGE_ERROR:
                int errorCode = args.getInt( "errorcode" );
                String contentsPv = args.getString( "contentCode" );
                // The message shows the numeric code and the contents PV before the package error
                // text, for example a code of 3 reads as [code = 3] followed by the contents PV.
                dialogBuilder = dialogBuilder.setMessage("[code = " + errorCode + "] [contentsPv = " + contentsPv + "] " + getText(R.string.message_pakage_error));
                dialog = dialogBuilder.create();
                break;

            case DIALOG_DOWNLOAD_OK:
            // Confirm clears the redownload and mobile-data flags and reopens the library on the
            // MYLIB tab.
            if( !isFinishing() ) {
                dialog = new AlertDialog.Builder(this).setMessage(R.string.message_download_done)
                        .setPositiveButton( R.string.confirm, new AlertDialog.OnClickListener() {
                            @Override
                            public void onClick( DialogInterface dialog, int which ) {
                                isDownloaded = false;
                                useMobile = false;
                                Util.openMyLibrary( MyLibraryActivity.this, MYLIB );
                            }
                        } ).create();
            }
                break;

            case DIALOG_ALERT_MSG:
                dialogBuilder = dialogBuilder.setMessage( args.getString( ALERT_MESSAGE ) );
                dialog = dialogBuilder.create();
                break;

            case DIALOG_LOGOUT:
            if( !isFinishing() ) {
                dialog = new AlertDialog.Builder( this ).setTitle( R.string.app_name ).setMessage( R.string.message_logout ).setPositiveButton( R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialog, int which ) {
                        // In service mode the device is revoked on the server with the result
                        // coming back on myLibraryHandler; otherwise local app data is cleared
                        // directly.
                        if( spController.isServiceMode() ) {
                            new Sync(MyLibraryActivity.this).revokeDevice(myLibraryHandler);
                        } else {
                            Util.clearApplicationData(MyLibraryActivity.this);
                        }
                    }
                } ).setNegativeButton( R.string.cancel, null ).create();
            }
                break;

            // DRM errors posted by the license step and by DownloadTask: 10009 for DRM error code
            // 2, 10010 for code 1.
            case 10009:
                dialogBuilder = dialogBuilder.setMessage(R.string.message_drm_error_not_drm_file);
                dialog = dialogBuilder.create();
                break;

            case 10010:
                dialogBuilder = dialogBuilder.setMessage(R.string.message_drm_error_license_check_failed);
                dialog = dialogBuilder.create();
                break;

            case 10000:
                dialogBuilder = dialogBuilder.setMessage(R.string.message_communication_fail);
                dialog = dialogBuilder.create();
                break;

            case 10001:
                dialogBuilder = dialogBuilder.setMessage(R.string.message_auth_fail);
                dialog = dialogBuilder.create();
                break;

            case 10008:
                dialogBuilder = dialogBuilder.setMessage(R.string.message_response_fail);
                dialog = dialogBuilder.create();
                break;

            case 10002:
                dialogBuilder = dialogBuilder.setMessage(R.string.message_data_network_not_available);
                dialog = dialogBuilder.create();
                break;

            // default matches only when no other case equals id, regardless of its position among
            // the cases.
            default:
                dialogBuilder = dialogBuilder.setMessage(R.string.message_unknown_error);
                dialog = dialogBuilder.create();
                break;

            case 10007:
                // A download failure also releases the download lock and the redownload flag so
                // the page can request another book.
                isDownloading=false;
                isDownloaded=false;
                dialogBuilder = dialogBuilder.setMessage(R.string.message_download_fail);
                dialog = dialogBuilder.create();
                break;

            case 10404:
                dialogBuilder = dialogBuilder.setMessage(R.string.message_not_found_error);
                dialog = dialogBuilder.create();
                break;

            case 10500:
                dialogBuilder = dialogBuilder.setMessage(R.string.message_internal_server_error);
                dialog = dialogBuilder.create();
                break;

            case 10400:
                dialogBuilder = dialogBuilder.setMessage(R.string.message_parameter_error);
                dialog = dialogBuilder.create();
                break;

            case 10401:
                dialogBuilder = dialogBuilder.setMessage(R.string.message_userinfo_error);
                dialog = dialogBuilder.create();
                break;

            case 10011:
                // Raised by onDownload when only mobile data is connected and data use is not
                // enabled: Yes sets useMobile and restarts initDownloadBook, Cancel releases the
                // download lock.
                dialog = new AlertDialog.Builder( MyLibraryActivity.this ).setMessage( R.string.message_use_mobile_network )
                        .setPositiveButton( R.string.yes, new AlertDialog.OnClickListener() {
                            @Override
                            public void onClick( DialogInterface dialog, int which ) {
                                useMobile = true;
                                initDownloadBook(bookData);
                            }
                        })
                        .setNegativeButton( R.string.cancel, new AlertDialog.OnClickListener() {
                            @Override
                            public void onClick( DialogInterface dialog, int which ) {
                                isDownloading = false;
                            }
                        }).create();
                break;
        }
        return dialog;
    }

    private void initButtons() {
        alertView = (TextView) findViewById(R.id.showstatus);
        alertView.setVisibility(View.INVISIBLE);

        backButton = (ImageView) findViewById( R.id.back );
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (webview.canGoBack())
                    webview.goBack();
            }
        });

        forwardButton = (ImageView) findViewById( R.id.forward );
        forwardButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (webview.canGoForward())
                    webview.goForward();
            }
        });
        // Both start disabled and are enabled on the first navigation intercepted by
        // WebViewCallBack; their handlers still check canGoBack and canGoForward.
        backButton.setEnabled( false );
        forwardButton.setEnabled( false );

        // Combined builds load the logo image from the Logo folder under the default path, using
        // the stored logo name as the file name.
        if (BuildConfig.IS_COMBINE) {
            logoButton = (ImageView) findViewById(R.id.logo);

            String path = Util.getDefaultPath() + "Logo/";
            logoButton.setImageDrawable(Drawable.createFromPath(path + spController.getLogoName()));

        } else {
            logoButton = (ImageView) findViewById(R.id.logo);
        }

        // The logo width becomes the density value in pixels and its height follows the screen
        // width: a 1080-pixel-wide screen at 420 dpi gives 420 by 100, and anything narrower than
        // 720 gets height 50.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) logoButton.getLayoutParams();
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int sizeX = metrics.widthPixels;
        int dpi = metrics.densityDpi;

        Log.d("LibraryLog", "Device DPI :" + dpi);

        // set the height of logobutton and get the resolution of device.
        params.width = dpi;

        if (sizeX >= 1440) // 1440
        {
            params.height = 150;
        } else if (sizeX >= 1080) //1080
        {
            params.height = 100;
        } else if (sizeX >= 720) //720
        {
            Log.i("DevLog","2");
            params.height = 75;
        } else {
            Log.i("DevLog","3");
            params.height = 50;
        }

        logoButton.setLayoutParams(params);

        // Tapping the logo resets both tab icons and opens the main web view, main2 in ASP builds
        // and main otherwise.
        logoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ImageButton) findViewById(R.id.button_myinfo)).setImageResource(R.drawable.select_top01_btn);
                ((ImageButton) findViewById(R.id.button_mylib)).setImageResource(R.drawable.select_top02_btn);

                if (BuildConfig.IS_ASP_SERVICE) {
                    Util.openMainWebView(MyLibraryActivity.this, "main2", null);
                } else {
                    Util.openMainWebView(MyLibraryActivity.this, "main", null);
                }

            }
        });


        linear = (LinearLayout)findViewById(R.id.linear);

        settingButton = (ImageView)findViewById( R.id.setting );
        // Outside device mode the button switches device mode on and clears app data; in device
        // mode it asks first through DIALOG_LOGOUT.
        settingButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                if (!spController.isDeviceMode()) {
                    spController.setDeviceMode(true);
                    Util.clearApplicationData(MyLibraryActivity.this);
                } else {
                    MyLibraryActivity.this.showDialog(MyLibraryActivity.DIALOG_LOGOUT);
                }
            }
        });

        settingPopup = new SettingPopup( this );
        if( settingPopup.isShowing() ) {
            settingPopup.dismiss();
        }

        // logout follows the same rule as the setting button, any other type opens the main web
        // view page named by that type, and the popup closes after either.
        settingPopup.setOnSettingClickListener( new SettingPopup.OnSettingClickListener() {
            @Override
            public void onClick( String type ) {
                if ("logout".equals(type))
                {
                    if (!spController.isDeviceMode()) {
                        spController.setDeviceMode(true);
                        Util.clearApplicationData(MyLibraryActivity.this);
                    } else {
                        MyLibraryActivity.this.showDialog(MyLibraryActivity.DIALOG_LOGOUT);
                    }
                } else {
                    Util.openMainWebView(MyLibraryActivity.this, type, null);
                }

                if( settingPopup.isShowing() ) {
                    settingPopup.dismiss();
                }
            }
        });


        ( ( ImageButton ) findViewById( R.id.button_myinfo ) ).setOnClickListener(new View.OnClickListener() {


            // Selects the MYINFO tab; displayBookList then sets the icons and panel visibility for
            // that tab, as the MYLIB button does for MYLIB.
            public void onClick(View v) {

                ( ( ImageButton ) findViewById( R.id.button_myinfo ) ).setImageResource( R.drawable.icon_top01_on );
                ( ( ImageButton ) findViewById( R.id.button_mylib ) ).setImageResource( R.drawable.select_top02_btn );
                myindex = 0;
                displayBookList(true);
            }});

        ( ( ImageButton ) findViewById( R.id.button_mylib ) ).setOnClickListener(new View.OnClickListener() {


            public void onClick(View v) {

                ( ( ImageButton ) findViewById( R.id.button_mylib ) ).setImageResource( R.drawable.icon_top02_on );
                ( ( ImageButton ) findViewById( R.id.button_myinfo ) ).setImageResource( R.drawable.select_top01_btn );
                myindex =1;
                displayBookList(true);
            }});



    }

    /**
     * Shows a cancelable loading spinner that onResume closes, registers the list for a context
     * menu, and wires the adapter's read and detail buttons.
     */
    private void initList() {

        loadingDialog = new ProgressDialog(MyLibraryActivity.this);
        loadingDialog.setIndeterminate(true);
        loadingDialog.setCancelable(true);
        loadingDialog.setInverseBackgroundForced(false);

        loadingDialog.setCanceledOnTouchOutside(true);
        loadingDialog.setTitle("로딩중");
        loadingDialog.show();

        registerForContextMenu(mylibListView);

        bookAdapter.setOnReadButtonClickListener(new BookShelfAdapter.OnReadButtonClickListener() {
            @Override
            public void onClick(Book book) {
                Log.i("LibraryLog", "ComCode [" + book.getComCode() + "]");

                // For these four company codes a spinner covers the time the viewer takes to open,
                // and onResume closes it on return; other books open without it. openViewer gets
                // myLibraryHandler so it can post messages to this activity.
                if (book.getComCode().equalsIgnoreCase("Y2BK") || book.getComCode().equalsIgnoreCase("eKPC") || book.getComCode().equalsIgnoreCase("Y2PK") || book.getComCode().equalsIgnoreCase("KPC")) {
                    Log.i("LibraryLog", "MyLibraryAct[" + 538 + "] book[" + book + "]");
                    loadingDialog = new ProgressDialog(MyLibraryActivity.this);
                    loadingDialog.setIndeterminate(true);
                    loadingDialog.setCancelable(true);
                    loadingDialog.setInverseBackgroundForced(false);

                    loadingDialog.setCanceledOnTouchOutside(true);
                    loadingDialog.setTitle("책 여는 중...");
                    loadingDialog.show();
                }

                Util.openViewer(MyLibraryActivity.this, myLibraryHandler, book);
            }

        });
        
        bookAdapter.setOnBookDetailClickListener( new BookShelfAdapter.OnBookDetailClickListener() {
            @Override
            public void onClick(Book book) {
                // Opens the detail screen for the tapped book, passing the code 75.
                Util.openBookDetailInfo(MyLibraryActivity.this, 75, book);
            }
        } );
        mylibListView.setAdapter(bookAdapter);

        mylibListView.setItemsCanFocus(false);
    }

    /**
     * An act containing update asks the server for the full owned list in service mode; a plain
     * service-mode refresh asks for the reading list only while onDirect is 1; outside service
     * mode the database query returns at most one book, the first by title.
     */
    private void refreshBookList(String act) {
        Sync sync = new Sync(this);
        if (spController.isServiceMode() && (act.indexOf("update") > -1)) {
            sync.getBookInfoAllList(myLibraryHandler, 1, 1000);
        } else if (spController.isServiceMode()) {
            if(onDirect == 1)
            {
                // 책 정보 db 업데이트
                sync.getReadingBookInfoList(myLibraryHandler, 1, 1000);
            }
        } else {
            bookList.clear();
            dbController.open();
            bookList.addAll(dbController.getBookList(null, null, null, null, null, "title asc limit 1"));
            dbController.close();
        }


        // Redraws immediately with the current bookList; server answers redraw again when they
        // arrive.
        displayBookList(true);
    }

    /**
     * Copies bookList into the adapter's list and picks the visible panel from myindex, hiding all
     * three panels for a value other than MYINFO or MYLIB; renew false skips notifyDataSetChanged.
     */
    private void displayBookList( boolean renew ) {


        bookListInAdapter.clear();
        for( Book book : bookList ) {
            bookListInAdapter.add( book );
        }

        if( renew ) bookAdapter.notifyDataSetChanged();
        // An empty list hides the list view and shows alertView; a non-empty list only hides
        // alertView, and the list view becomes visible again in the MYLIB branch.
        if (bookList.isEmpty()) {
            mylibListView.setVisibility(View.INVISIBLE);
            alertView.setVisibility(View.VISIBLE);
        } else {
            alertView.setVisibility(View.INVISIBLE);
        }

        if( myindex == MYINFO) {
            ((ImageButton) findViewById(R.id.button_myinfo)).setImageResource(R.drawable.icon_top01_on);
            ( ( ImageButton ) findViewById( R.id.button_mylib ) ).setImageResource( R.drawable.select_top02_btn );
            myLib.setVisibility(View.INVISIBLE);
            myDiary.setVisibility(View.INVISIBLE);
            myInfo.setVisibility(View.VISIBLE);
        } else if( myindex == MYLIB ) { // 내 서재 누른 상태 버튼
            ( ( ImageButton ) findViewById( R.id.button_mylib ) ).setImageResource( R.drawable.icon_top02_on );
            ( ( ImageButton ) findViewById( R.id.button_myinfo ) ).setImageResource( R.drawable.select_top01_btn );
            myDiary.setVisibility(View.INVISIBLE);
            myLib.setVisibility(View.VISIBLE);
            myInfo.setVisibility(View.INVISIBLE);
            if (bookList.isEmpty()) {
            } else {
                mylibListView.setVisibility(View.VISIBLE);
            }
        } else {
            ( ( ImageButton ) findViewById( R.id.button_mylib ) ).setImageResource( R.drawable.select_top02_btn );
            ( ( ImageButton ) findViewById( R.id.button_myinfo ) ).setImageResource( R.drawable.select_top01_btn );
            myDiary.setVisibility(View.INVISIBLE);
            myLib.setVisibility(View.INVISIBLE);
            myInfo.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 설 명 : displayWebview() 내 서재 화면을 띄움
     * -파라미터
     * Mode : boolean - true : 초기 화면 launch, false : 사용 x
     */
    private void displayWebview(boolean Mode) {
        // Passes the stored auth key and client code as query parameters; ASP builds load a
        // different page of the same site, and the Mode argument does not affect the URL.
        String webString ;
        if( BuildConfig.IS_ASP_SERVICE )
            webString = "http://b2b.library.example/apps/mylibrary_test.html?auth_key=" +
                spController.getAuthKey() + "&client_code=" + spController.getClientCode();
        else
            webString = "http://b2b.library.example/apps/mylibrary.html?auth_key=" +
                spController.getAuthKey() + "&client_code=" + spController.getClientCode();

        webview.loadUrl(webString);
    }

    /**
     * Turns the JSON object from a downloadEBook URL into a Book, caches its cover, and either
     * starts the file download for the DRM company codes or records the book at once. Any parse or
     * other error clears isDownloading so the page can try again.
     */
    private void initDownloadBook(String data) {

        try {
            Log.d("DevLog", "downloadstart");
            JSONObject jObject = new JSONObject(data);
            // bookidx arrives as a string; a non-numeric value throws NumberFormatException,
            // caught by the generic handler below.
            long bookID = Long.parseLong(jObject.getString("bookidx"));

            Book dummyBook = new Book();
            dummyBook.setBookId(bookID);

            Book book;
            Bundle b;
            b = new Bundle();

            // A book already on the shelf needs confirmation: the method returns with
            // isDownloading still true, and the DIALOG_ISDOWNLOADED answer either reruns it with
            // isDownloaded set or releases the lock.
            if (bookList.contains(dummyBook) && !isDownloaded) {

                b.putString("bookData", data);
                MyLibraryActivity.this.showDialog(DIALOG_ISDOWNLOADED, b);
                return;

            } else if (bookList.contains(dummyBook) && isDownloaded) { /* book redownloading */

                book = bookList.get(bookList.indexOf(dummyBook));

            } else {

                // New book: fields the JSON does not provide are set to empty strings and zero
                // before the JSON fields are applied.
                book = dummyBook;

                book.setThumbnailSize(0);
                book.setDetailImagePath("");
                book.setDetailImageExt("");
                book.setDetailImageSize(0);
                book.setProduct(0);
                book.setUpdatedTime("");
                book.setLinkUrl("");
                book.setIntroductionBook("");
                book.setIntroductionAuthor("");
                book.setIntroductionContents("");
                book.setReviewPublisher("");
                book.setReviewMedia("");
            }

        /* as download book use jsonobject format */
            book.setBookDetailId(jObject.getString("bookcode"));
            // Every key read below must be present, because getString throws JSONException for a
            // missing one, which aborts the whole download.
            book.setThumbnailPath(jObject.getString("bookimage"));
            book.setThumbnailExt("jpg");

            book.setComCode(jObject.getString("comcode"));
            book.setContentsPV(jObject.getString("contents_pv"));

            book.setTitle(jObject.getString("bookname"));
            book.setAuthor(jObject.getString("bookauthor"));

            book.setFilePath(jObject.getString("filename"));
            book.setFileExt(jObject.getString("format"));
            book.setFileSize(Long.parseLong(jObject.getString("filesize")));

            book.setType(Integer.parseInt(jObject.getString("type")));
            book.setPublisher(jObject.getString("bookpubname"));

            book.setProduct(0);

            book.setOwnedTime(jObject.getString("lenddt"));
            // Creation time is the local time of the request, while owned and due times come from
            // the server.
            book.setCreatedTime(DateUtil.now());
            book.setDueTime(jObject.getString("returnduedt"));

            book.setSecretTitle(jObject.getString("sppid"));

            Log.i("LibraryLog", "MyLibraryAct[" + 782 + "] File Downloading-book info insert end");

            if (!StringUtil.isEmpty(book.getThumbnailPath())) {
                String fileName = Sync.getFilenameFromURL(book.getThumbnailPath());
                // The extension is checked in lower and upper case: cover.jpg and cover.JPG stay
                // as they are, while cover.png becomes cover.png.jpg.
                if (!fileName.endsWith(book.getThumbnailExt().toLowerCase()) && !fileName.endsWith(book.getThumbnailExt().toUpperCase())) {
                    fileName = fileName + "." + book.getThumbnailExt();
                }
                // Each book gets its own folder named by its detail id; DownloadTask extracts into
                // the same folder and deletions remove it as a whole.
                String folderPath = Util.getDefaultPath() + book.getBookDetailId() + "/";
                File file = new File(folderPath);
                if(!file.exists()) file.mkdirs();
                String filePath = folderPath + fileName;

                File targetFile = new File(filePath);
                // The cover is fetched only when absent, asynchronously through AQuery; the
                // callback writes the bytes only for HTTP 200 with a non-empty body and deletes a
                // partly written file on IOException.
                if(!targetFile.exists()) {
                    new AQuery(this).ajax(book.getThumbnailPath(), byte[].class, new AjaxCallback<byte[]>() {
                        @Override
                        public void callback(String url, byte[] object, AjaxStatus status) {
                            if (status.getCode() == 200 && object.length != 0) { // if cover image download was successed
                                File targetFile = new File(filePath);
                                FileOutputStream fos = null;
                                BufferedOutputStream bos = null;
                                try {
                                    targetFile.createNewFile();
                                    fos = new FileOutputStream(targetFile);
                                    bos = new BufferedOutputStream(fos);
                                    bos.write(object);

                                } catch (IOException e) {
                                    System.out.println("IOException error");
                                    if(targetFile.exists()){
                                        targetFile.delete();
                                    }
                                } finally {
                                    try {
                                        if (bos != null) bos.close();
                                    } catch (IOException e) {
                                        System.out.println("IOException error");
                                    }
                                }
                            }
                        }
                    });
                }

            // An empty .nomedia file keeps Android's media scanner from indexing the book folder;
            // it is created only in this branch, when the book has a cover URL.
            File noMediafile = new File(folderPath + ".nomedia");
            if(!noMediafile.exists()){
                try {
                    FileOutputStream fos  = new FileOutputStream(noMediafile);
                    fos.write(("").getBytes());
                    fos.close();
                } catch (IOException e) {
                }
            }

            }


            // The adapter now shows only this book, which is why DIALOG_PACKAGE_ERROR and the
            // DownloadTask cancel button read item 0.
            bookListInAdapter.clear();
            bookListInAdapter.add(book);

            bookAdapter.notifyDataSetChanged();

            // Only these four company codes go through a file download; other books are inserted
            // into the database straight away and reported as done.
            if (book.getComCode().equalsIgnoreCase("Y2BK") || book.getComCode().equalsIgnoreCase("eKPC") || book.getComCode().equalsIgnoreCase("KPC") || book.getComCode().equalsIgnoreCase("Y2PK")) {

                onDownload(bookID);

            } else {

                dbController.open();
                dbController.insertBook(book);
                dbController.close();
                isDownloading = false;

                MyLibraryActivity.this.showDialog(DIALOG_DOWNLOAD_OK);
            }
        } catch (JSONException e) {
            Log.d("AppLog", "JSONException occured");
            isDownloading = false;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("AppLog", "DevLog error occured");
            isDownloading = false;
        }
    }

    /**
     * Downloads an APK in the background and hands it to the package installer; the Long result
     * carries no information.
     */
    private class DownloadFilesTask extends AsyncTask<String, Integer, Long> {

        String downloadPath = "";

        @Override
        protected Long doInBackground(String... urls) {

            // When FileUtil returns null, onPostExecute only closes the spinner.
            downloadPath = FileUtil.downloadApkFile(urls[0]);

            return 0l;
        }

        @Override
        protected void onPostExecute(Long result) {
            MyLibraryActivity.this.loadingDialog.dismiss();
            if (downloadPath == null) return;

            // The file is shared through the app's FileProvider under the authority package name
            // plus .fileprovider, since passing a file URI to another app throws
            // FileUriExposedException on current Android; the read grant lets the installer open
            // it.
            Intent processPackageInstallingIntent = new Intent(Intent.ACTION_VIEW);

            processPackageInstallingIntent.setDataAndType(FileProvider.getUriForFile(MyLibraryActivity.this, getPackageName() + ".fileprovider", new File(downloadPath)), "application/vnd.android.package-archive");
            processPackageInstallingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);


            startActivity(processPackageInstallingIntent);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }
    }

    /**
     * Downloads one book file by id, unpacks the DRM zip of type 1 books into the book folder, and
     * on success inserts the book into the database; progress goes to mProgress and to the Book's
     * progress and status fields, failures go to myLibraryHandler as message codes.
     */
    private class DownloadTask extends AsyncTask< Long, Object, Book > {

        /**
         * Adapter the task reads books from; replaced through setBookAdapter when onCreate rebinds
         * a running task to a new activity instance.
         */
        private BookShelfAdapter bookAdapter;

        public void setBookAdapter(BookShelfAdapter bookAdapter) {
            this.bookAdapter = bookAdapter;
        }

        public DownloadTask(BookShelfAdapter bookAdapter) {
            setBookAdapter( bookAdapter );
        }

        @Override
        protected void onPreExecute() {
            mValue = 0;
            mProgress = new ProgressDialog( MyLibraryActivity.this );
            mProgress.setProgressStyle( ProgressDialog.STYLE_HORIZONTAL );
            mProgress.setTitle( "" );
            mProgress.setMessage( "다운로드 중입니다..." );
            mProgress.setCancelable(false);
            mProgress.setProgress( 0 );
            // Cancel stops the task registered for the adapter's first book, the book
            // initDownloadBook left there, sets FileUtil's cancel flag so the transfer stops, and
            // releases both download flags.
            mProgress.setButton( "Cancel", new AlertDialog.OnClickListener() {
                @Override
                public void onClick( DialogInterface dialog, int which ) {
                    long bookId = bookAdapter.getItem( 0 ).getBookId();
                    if (!downloadTaskMap.containsKey(bookId))
                        return;
                    DownloadTask dt = downloadTaskMap.get( bookId );
                    if( dt != null ) {
                        dt.cancel(true);
                        downloadTaskMap.remove( bookId );
                        FileUtil.setCanceled( true );
                    }
                    isDownloading = false;
                    isDownloaded = false;
                    DownloadTask.this.cancel( true );
                }
            } );
            mProgress.show();
        }

        @Override
        protected Book doInBackground( Long... bookIds ) {
            // The id comes from onDownload, which also registered this task under it in
            // downloadTaskMap.
            long bookId = bookIds [ 0 ];
            Book book = ( Book ) bookAdapter.getItem( bookId ).clone();
            String folder = Util.getDefaultPath() + book.getBookDetailId() + "/";
            File file = new File( folder );
            if( !file.exists() ) {
                file.mkdirs();
            }

            // An empty file name from the book URL counts as a failed download: code 10007 shows
            // the failure dialog and releases the lock.
            String fileName = Sync.getFilenameFromURL( book.getFilePath() );
            if( fileName.equals("") ) {
                Message message = Message.obtain( myLibraryHandler, 10007, book );
                myLibraryHandler.sendMessage(message);

                return null;
            }

            // The extension is appended unless the name already ends with it in lower or upper
            // case, for example book with epub gives book.epub.
            if( !fileName.endsWith( book.getFileExt().toLowerCase() ) && !fileName.endsWith( book.getFileExt().toUpperCase() ) ) {
                fileName += ( "." + book.getFileExt() );
            }
            String filePath = folder + fileName;
            file = new File( filePath );

            // An old copy is removed so a redownload starts from an empty file.
            if( file.exists() ) {
                file.delete();
            }

            // downloadFile returns only once FileUtil has a result, so this background thread
            // waits for the transfer while progress arrives through the listener.
            if(downloadFile( bookId )) {
                // The stored path becomes the absolute local path, replacing the download URL that
                // filePath held.
                book.setFilePath(file.getAbsolutePath());
                book.setCreatedTime(DateUtil.now());

                DRMUtil drmUtil = new DRMUtil();
                DRMZipFile zipFile = null;
                try {
                    // Same session selection by company code as in the SET_BOOK_LIST_ALL handler
                    // case.
                    if(book.getComCode().equalsIgnoreCase("Y2PK")) {
                        drmUtil.runServer3(new Sync(MyLibraryActivity.this).getDeviceID(spController.getLoginedUserName()+"_knou"), spController.getLoginedUserName());
                    } else if(book.getComCode().equalsIgnoreCase("eKPC") || book.getComCode().equalsIgnoreCase("KPC")) {
                        drmUtil.runServer2(new Sync(MyLibraryActivity.this).getDeviceID(spController.getLoginedUserName()), spController.getLoginedUserName());
                    } else {
                        drmUtil.runServer(new Sync(MyLibraryActivity.this).getDeviceID(spController.getLoginedUserName()), spController.getLoginedUserName());
                    }

                    Log.d("LibraryLog", "TYPE [" + book.getBookDetailId() + "]");

                    // Only type 1 books are unpacked: every entry of the DRM zip is decrypted into
                    // the book folder.
                    if(book.getType() == 1) {
                        Log.d("LibraryLog", "DRMZipFile openning~~");
                        zipFile = drmUtil.openDRMZipFile(book, spController.getClientCode());

                        int entryCount = zipFile.getAllEntriesCounts();
                        String[] entryNames = new String[ entryCount ];
                        Log.d("LibraryLog", "drm entryNames [" + entryNames + "][" + zipFile + "][" + entryCount + "]");
                        zipFile.getEntryNameList( entryNames );

                        for( String entryName : entryNames ) {
                            // Entries whose name resolves outside the book folder, such as ../x,
                            // are skipped instead of written.
                            File entryFile = resolveEntryFile( folder, entryName );
                            if( entryFile == null ) {
                                Log.d("LibraryLog", "skip entry [" + entryName + "]");
                                continue;
                            }
                            EntryHandle entry = new EntryHandle();
                            FileOutputStream entryOs = new FileOutputStream( entryFile );
                            boolean entryOpened = false;
                            try {

                            int entryFileSize = zipFile.getUncompSizeOfEntry( entryName );
                            // The buffer is sized to the whole uncompressed entry; readEntry reads
                            // from position offset of the entry into the start of the buffer, and
                            // offset grows by the bytes read, so an entry of 10000 bytes read as
                            // 4096, 4096 and 1808 stops at offset 10000.
                            byte[] entryBuffer = new byte[ entryFileSize ];

                            zipFile.openEntry( entry, entryName );
                            entryOpened = true;
                            zipFile.prepareEntryToSeek( entry );
                            // read the entry chunk by chunk, starting at the current offset
                            int offset = 0;
                            while( offset < entryFileSize ) {
                                int readBytes = zipFile.readEntry( entry, offset, entryBuffer );
                                try {
                                    entryOs.write( entryBuffer, 0, readBytes );
                                } catch (IOException e) {
                                    Log.d("LibraryLog", "IOException Error :" + e.toString() +"]");
                                    throw e;
                                }
                                offset += readBytes;
                            }

                            } finally {
                                // The output stream is closed in every case, and the entry handle
                                // only once openEntry has succeeded.
                                entryOs.close();
                                if( entryOpened ) {
                                    zipFile.closeEntry( entry );
                                }
                            }
                        }

                        // Logs each extracted entry name with its extension.
                        for( String entryName : entryNames ) {
                            Log.d("LibraryLog", "file Info [" + folder + entryName + "][" + entryName.substring( entryName.lastIndexOf( "." ) ) + "]");

                        }


                    }
                } catch (DRMUtil.DRMException e) {

                    // A DRM failure removes the partly extracted folder; error code 2 reports
                    // 10009 and code 1 reports 10010 to the handler.
                    FileUtil.deleteDirectory(Util.getDefaultPath() + book.getBookDetailId() + "/");
                    switch( e.getErrorCode() ) {

                        case 2:
                            myLibraryHandler.sendMessage(Message.obtain(myLibraryHandler, 10009, null));
                            return null;

                        case 1:
                            myLibraryHandler.sendMessage(Message.obtain(myLibraryHandler, 10010, null));
                            return null;
                    }
                } catch (Exception e) {
                    // Any other failure, including an IOException while writing an entry, removes
                    // the folder and reports download failure 10007.
                    FileUtil.deleteDirectory(Util.getDefaultPath() + book.getBookDetailId() + "/");
                    myLibraryHandler.sendMessage(Message.obtain(myLibraryHandler, 10007, null));
                    return null;
                } finally {
                    if (zipFile != null) {
                        drmUtil.closeDRMZipFile(zipFile);
                    }
                    // Posted on every exit from the try, success or failure, so isDownloading is
                    // cleared and the shelf redraws.
                    myLibraryHandler.sendMessage(Message.obtain(myLibraryHandler, BOOKDOWNLOAD_OK, null));
                    drmUtil.closeServer();
                }
            } else {
                // A false result needs a dialog only when the transfer was neither canceled nor
                // reported its own failure, since onDownloadFailed already posts
                // DIALOG_PACKAGE_ERROR and a cancel needs none.
                if( !isCancelled() && !FileUtil.getFailed() ) {
                    Message message = Message.obtain(myLibraryHandler, 10007, book);
                    myLibraryHandler.sendMessage(message);
                }

                return null;
            }

            return book;
        }

        @Override
        protected void onProgressUpdate( Object... params ) {
            // Only two-value updates (book id, percent) move the bar; the one-value updates from
            // finish, cancel and failure are ignored here.
            if( params.length == 2 ) {
                mProgress.setProgress( ( Integer ) params[ 1 ] );
            }
        }

        @Override
        protected void onPostExecute( Book book ) {
            mProgress.dismiss();
            // null means a failure was already reported or the task stopped early, so nothing is
            // saved.
            if( book == null ) {
                return;
            }

            Log.i("LibraryLog", "BOOKINFO BOOK_DETAIL_ID["+book.getBookDetailId()+"]"
                    + "BOOK_PRODUCT["+book.getProduct()+"]"
                    + "BOOK_TYPE["+book.getType()+"]"
                    + "BOOK_COMCODE["+book.getComCode()+"]"
                    + "BOOK_CONTENTS_PV["+book.getDueTime()+"]"
                    + "BOOK_FILE_PATH["+book.getFilePath());

            Log.i("LibraryLog", "MyLibraryAct[" + 1021 + "] insertBook Processing~~[" + book + "]");
            // The book row is written only after a complete download and extraction, and the done
            // dialog then leads back to the library.
            dbController.open();
            dbController.insertBook(book);
            dbController.close();

            MyLibraryActivity.this.showDialog(DIALOG_DOWNLOAD_OK);
        }

        @Override
        protected void onCancelled() {
            // Runs in place of onPostExecute after a cancel, so only the progress dialog is
            // closed.
            mProgress.dismiss();
        }

        /**
         * Starts the transfer through FileUtil for the adapter's book with this id; if the adapter
         * has no such book, it returns false without downloading.
         */
        private boolean downloadFile( final long bookId ) {
            Book book = bookAdapter.getItem( bookId );
            if( book == null ) return false;
            return FileUtil.downloadFile( book, new FileUtil.FileDownloadListener() {
                int prev = 0;
                @Override
                public void onDownloadProcess( float percentage ) {
                    Book book = bookAdapter.getItem( bookId );
                    if( book == null ) return;
                    // Throttles progress: percentage 0.07 gives per 7, published since 7 is at
                    // least 0 plus 5; then 0.09 gives 9 and is skipped, and 0.12 gives 12 and is
                    // published.
                    int per = ( int ) ( percentage * 100 );
                    if( per >= prev + FILE_PROGRESS_GAP ) {
                        book.setProgress( per );
                        publishProgress( bookId, per );
                        prev = per;
                    }
                }

                @Override
                public void onDownloadFinished() {
                    Book book = bookAdapter.getItem( bookId );
                    if( book == null ) return;

                    // Finished: the task leaves the running map, and the book shows status 2 with
                    // progress cleared.
                    downloadTaskMap.remove( bookId );
                    book.setProgress( 0 );
                    book.setStatus( 2 );
                    publishProgress( bookId );
                }

                @Override
                public void onDownloadCanceled() {
                    downloadTaskMap.remove( bookId );

                    Book book = bookAdapter.getItem( bookId );
                    book.setStatus( 0 );
                    book.setProgress( 0 );

                    publishProgress( bookId );

                    // Clears the shared cancel flag set by the Cancel button so the next download
                    // is not stopped at once.
                    FileUtil.setCanceled( false );
                }

                @Override
                public void onDownloadFailed( String errorCode ) {
                    downloadTaskMap.remove( bookId );

                    Book book = bookAdapter.getItem( bookId );
                    book.setStatus( 0 );
                    book.setProgress( 0 );

                    publishProgress( bookId );

                    // The error code text is parsed as an integer and shown by
                    // DIALOG_PACKAGE_ERROR together with the book's contents PV.
                    Message message = Message.obtain(myLibraryHandler, DIALOG_PACKAGE_ERROR, Integer.parseInt( errorCode ) );
                    myLibraryHandler.sendMessage(message);
                }
            } );
        }
    }

            /**
             * Service mode only: when data use is not enabled, a connection is active, mobile is
             * connected and Wi-Fi is not, dialog 10011 asks first unless useMobile is already set;
             * otherwise a DownloadTask is registered under the book id and started. Outside
             * service mode the lock is simply released.
             */
            private void onDownload(long bookId) {
            if (spController.isServiceMode()) {
                if (!spController.useDataNetwork()) {
                    ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
                    if (activeNetwork != null) {
                        NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                        NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                        if (mobile != null && mobile.isConnected() && !wifi.isConnected() && !useMobile) {
                            showDialog(10011);
                            return;
                        }
                    }
                }

                DownloadTask dt = new DownloadTask( bookAdapter );
                downloadTaskMap.put( bookId, dt );
                dt.execute( bookId );
            } else {
                isDownloading = false;
            }
        }

    /**
     * 메소드 명 : getMD5Hash( String str )
     * 설   명 :  문자열의 MD5 해시를 16진수 문자열로 반환
     * -파라미터
     * str : String(user id)
     *
     */
    public static String getMD5Hash( String str ) {

        // Hex MD5 digest of str, used as the auth key; the BigInteger with signum 1 reads the
        // digest as a positive number, and the result is null if the MD5 algorithm is unavailable.
        String MD5 = null;

        try{

            MessageDigest mDigest = MessageDigest.getInstance("MD5");
            mDigest.update(str.getBytes(),0,str.length());
            MD5 = new BigInteger(1,mDigest.digest()).toString(16);
        } catch (NoSuchAlgorithmException e){

            e.printStackTrace();
        }

        return MD5;
    }

    /**
     * Both paths are made canonical so .. segments are resolved before the check; the target must
     * lie strictly inside the folder, so folder /d/b with entry a/x.html gives /d/b/a/x.html,
     * while ../x gives /d/x and returns null, as does an entry naming the folder itself.
     */
    private static File resolveEntryFile( String folder, String entryName ) throws IOException {
        File base = new File( folder ).getCanonicalFile();
        File target = new File( base, entryName ).getCanonicalFile();
        if( !target.getPath().startsWith( base.getPath() + File.separator ) ) {
            return null;
        }
        return target;
    }

    /**
     * Divides the shorter screen side in pixels by densityDpi, a rough size in inches, and reports
     * a tablet when the result exceeds 2.
     */
    public boolean isTablet() {
        return Math.min(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels)
                / getResources().getDisplayMetrics().densityDpi > 2.0F;
    }

    /** webview back button control and display control */
    private class WebViewCallBack extends WebViewClient {

        /**
         * Treats page navigations as commands: the decoded URL is searched for keywords in a fixed
         * order and the first match wins, while a URL matching none is loaded in the web view in
         * its original encoded form. Returning true keeps WebView from loading the URL by itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // The first intercepted navigation enables both history buttons.
            backButton.setEnabled( true );
            forwardButton.setEnabled( true );
            String originalUrl = url;

            try {
                // Decoding failures are only logged, and matching continues on the undecoded URL.
                url = URLDecoder.decode(url, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                System.out.println("UnsupportedEncodingException occured");
            } catch (IllegalArgumentException e) {
                System.out.println("IllegalArgumentException occured");
            }

                // The JSON runs from the first { to the first } inclusive, so a URL ending in
                // downloadEBook({"bookidx":"12"}) yields {"bookidx":"12"}, and a nested object
                // would be cut at its first closing brace; a request arriving while isDownloading
                // is true is dropped.
                if (url.indexOf("downloadEBook") > -1) {
                /*
                 * java function to HTML. Received util from webview
                 * 1. substr (download util)
                 * 2. Function that is using the data. ( before )
                 * 3. after the function is value.
                 *
                 */
                    bookData = url.substring(url.indexOf("{"), url.indexOf("}") + 1);

                    Log.d("DevLog", bookData);

                    if(!isDownloading){
                        isDownloading = true;
                        initDownloadBook(bookData);
                    }
                } else if (url.indexOf("login") > -1) {
                    // Any URL that reaches this check and contains login shows authentication
                    // failure dialog 10001 instead of loading.
                    MyLibraryActivity.this.showDialog(10001);
                } else if (url.indexOf("updateLibrary") > -1) {
                    // In service mode this asks the server for the full owned list, which
                    // myLibraryHandler merges into the database.
                    refreshBookList("update");
                } else if (url.indexOf("updateMyLibrary") > -1) {

                    // updateMyLibrary(id) removes that book's row and folder and reloads bookList,
                    // while empty parentheses only reload; either way the library then reopens on
                    // MYINFO.
                    String book_detail_id = url.substring(url.indexOf("(") + 1, url.indexOf(")"));

                    if (!TextUtils.isEmpty(book_detail_id)) {
                        for (Book book : bookList) {

                            // The break right after the reload matters, because bookList was
                            // refilled inside the for-each and continuing would throw
                            // ConcurrentModificationException.
                            if (book.getBookId() == Long.parseLong(book_detail_id)) {
                                dbController.open();
                                dbController.deleteBook(Long.parseLong(book_detail_id));
                                FileUtil.deleteDirectory(Util.getDefaultPath() + book.getBookDetailId() + "/");
                                bookList.clear();
                                bookList.addAll(dbController.getBookList(null, null, null, null, null, null));
                                bookAdapter.notifyDataSetChanged();
                                dbController.close();
                                break;
                            }
                        }

                    } else {
                        dbController.open();
                        bookList.clear();
                        bookList.addAll(dbController.getBookList(null, null, null, null, null, null));
                        bookAdapter.notifyDataSetChanged();
                        dbController.close();
                    }
                    displayBookList(true);
                    Util.openMyLibrary(MyLibraryActivity.this, MYINFO);
                } else if (url.indexOf("gotoMylibrary") > 0) { // 퀴즈 나가기 url
                    // Reached only when gotoMylibrary appears after position 0 of the URL.
                    Util.openMyLibrary(MyLibraryActivity.this, MYINFO);

                } else if( url.indexOf("alertMessage") > -1 ) {
                    // alertMessage({"message":"..."}): the text between the first ( and first ) is
                    // parsed as JSON, and the cached alert dialog is removed so the new message is
                    // used.
                    try {
                        String str = url.substring(url.indexOf("(") + 1, url.indexOf(")"));
                        JSONObject jsonObject = new JSONObject(str);
                        String alertMessage = jsonObject.getString("message");

                        Bundle b = new Bundle();
                        b.putString(ALERT_MESSAGE, alertMessage);
                        removeDialog(DIALOG_ALERT_MSG);
                        showDialog(DIALOG_ALERT_MSG, b);
                    } catch (JSONException e) {
                        System.out.println("JSONException occured");
                    }
                } else if( url.indexOf("search") > -1 ) {
                    // The whole decoded URL goes to the main web view's search page.
                    Util.openMainWebView(MyLibraryActivity.this, "search", url);
                } else if( url.indexOf("shareBook") > -1 ) {
                    try {

                        // Parsing only checks that the text is valid JSON; the raw text is what
                        // Util.shareBook receives, and invalid JSON shares nothing.
                        String str = url.substring( url.indexOf( "(" ) + 1, url.indexOf( ")" ) );
                        JSONObject jsonArray = new JSONObject( str );
                        Util.shareBook( MyLibraryActivity.this, str );
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if( url.indexOf("goDiary") > -1 ) {
                    // goDiary(id) opens the diary writer for that numeric book id.
                    long bookId = Long.parseLong( url.substring( url.indexOf( "(" ) + 1, url.indexOf( ")" ) ) );
                    Util.openDiaryWrite( MyLibraryActivity.this, bookId );
                } else if( url.indexOf("openURL") > -1 ) {
                    // openURL(link) hands the text in parentheses to ExternalCall.openURL.
                    String link = url.substring( url.indexOf( "(" ) + 1, url.indexOf( ")" ) );
                    ExternalCall.openURL( MyLibraryActivity.this, link );
                } else if( url.indexOf( "intent://" ) > -1 ) {
                    try {
                        Intent intent = null;
                        intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        MyLibraryActivity.this.startActivity(intent);
                    }catch (Exception e)
                    {
                        String returnValue = null;
                        String[] directchange = url.split(";");
                        for (int i = 0; i < directchange.length; i++) {
                            if (directchange[i].indexOf("package") > -1) {
                                returnValue = directchange[i].substring(directchange[i].lastIndexOf("=") + 1);
                            }
                        }
                        String market = "market://details?id=" + returnValue;

                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(market));
                        try {
                            MyLibraryActivity.this.startActivity(intent);
                        } catch (ActivityNotFoundException anfe) {
                        }
                        e.printStackTrace();
                    }
                } else {
                    // Ordinary pages are loaded with the original, still-encoded URL.
                    view.loadUrl(originalUrl);
                }

            return true;
        }

        @Override
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            // D-pad left and right move through web history when possible and are consumed;
            // otherwise false lets WebView handle the key.
            int keyCode = event.getKeyCode();
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (webview.canGoBack()) {
                        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                            webview.goBack();

                            return true;
                        }
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (webview.canGoForward()) {
                        if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                            webview.goForward();

                            return true;
                        }
                    }
                    break;
            }

            return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.d("LibraryLog", "ERROR Code [" + errorCode + "]");
            // Passes loadError a group number for the error: 1 for connection and URL problems, 2
            // and 3 for file and host lookup errors, 4 for timeouts, I/O and other network errors.
            switch (errorCode) {
                case WebViewClient.ERROR_AUTHENTICATION:
                    // server auth failure
                case WebViewClient.ERROR_BAD_URL:
                    // bad url
                case WebViewClient.ERROR_CONNECT:
                    // unable to connect
                    loadError(1);
                    break;
                case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
                    // failed to perform SSL handshake
                case WebViewClient.ERROR_FILE:
                case WebViewClient.ERROR_FILE_NOT_FOUND:
                    loadError(2);
                case WebViewClient.ERROR_HOST_LOOKUP:
                    loadError(3);
                    break;
                case WebViewClient.ERROR_TIMEOUT:
                case WebViewClient.ERROR_REDIRECT_LOOP:
                case WebViewClient.ERROR_IO:
                case WebViewClient.ERROR_PROXY_AUTHENTICATION:
                case WebViewClient.ERROR_TOO_MANY_REQUESTS:
                case WebViewClient.ERROR_UNKNOWN:
                case WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME:
                case WebViewClient.ERROR_UNSUPPORTED_SCHEME:
                    loadError(4);
                    break;
            }
        }

    }

    private void loadError(int errortype) {

    }
}
