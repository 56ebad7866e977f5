/*
 * Hosts the app's main web page and connects it to native features such as dialogs, settings,
 * sharing and book previews. onCreate handles login from a launching link URI by registering the
 * device through Sync, whose replies arrive on myWebviewhandler. It then sets up the WebView,
 * toolbar buttons and settings popup, and loads the page through displayWebview once an auth key
 * is stored. WebViewCallBack intercepts each navigation and maps keywords in the decoded URL to
 * native actions. The "goPreivew" keyword passes book JSON to initDownloadBook, which builds a
 * Book, caches its thumbnail, and either saves it or starts a DownloadTask through onDownload. The
 * static isDownloading flag keeps a second preview from starting; download results reach
 * myMainviewhandler, which shows dialogs or reloads the page.
 */
package com.mileno.B2BLib.ebook0010.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.mileno.B2BLib.ebook0010.BuildConfig;
import com.mileno.B2BLib.ebook0010.ExternalCall;
import com.mileno.B2BLib.ebook0010.R;
import com.mileno.B2BLib.ebook0010.adapter.BookShelfAdapter;
import com.mileno.B2BLib.ebook0010.base.BaseActivity;
import com.mileno.B2BLib.ebook0010.common.DateUtil;
import com.mileno.B2BLib.ebook0010.common.FileUtil;
import com.mileno.B2BLib.ebook0010.common.StringUtil;
import com.mileno.B2BLib.ebook0010.common.Sync;
import com.mileno.B2BLib.ebook0010.common.Util;
import com.mileno.B2BLib.ebook0010.model.Book;
import com.mileno.B2BLib.ebook0010.popup.SettingPopup;
import com.mileno.B2BLib.ebook0010.storage.DbController;
import com.mileno.B2BLib.ebook0010.storage.SharedPreferenceController;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class MainWebViewActivity extends BaseActivity
{
	/**
	 * Bundle key for the text that the DIALOG_ALERT_MSG dialog displays; shouldOverrideUrlLoading
	 * fills it from the page's alertMessage payload.
	 */
	private static final String ALERT_MESSAGE = "alert_message";
	/**
	 * Dialog ids passed to showDialog and resolved in onCreateDialog; both handlers also forward
	 * unknown message codes to showDialog as ids.
	 */
	public static final int DIALOG_ALERT_MSG = 5;
	public static final int DIALOG_PACKAGE_ERROR = 3;
	public static final int DIALOG_LOGOUT = 10;

	/**
	 * Page names that become "<name>.html" in the built URL. An index containing WEB_SEARCH or
	 * WEB_DETAILVIEW keeps the weburl passed in the intent.
	 */
	public static final String WEB_MAIN = "main";
	public static final String WEB_MAIN2 = "main2";
	public static final String WEB_POLICY = "setting_policy";
	public static final String WEB_INFO = "setting_infor";
	public static final String WEB_SEARCH = "search";
	public static final String WEB_DETAILVIEW = "bookdetailview";
	/**
	 * Message code that both handlers answer by reloading the page through displayWebview.
	 */
	public static final int VIEW_WEB= 701;
	/**
	 * Sent to myMainviewhandler to clear isDownloading.
	 */
	public static final int BOOKDOWNLOAD_OK=400;
	/**
	 * QRbookID comes from the link's "bookdetailid" parameter. QRSVr is set to 1 when that
	 * parameter is present, and displayWebview consumes it once.
	 */
	public static String QRbookID ;
	public static int QRSVr= 0;
	/**
	 * isDownloading blocks a second goPreivew while one is running. isDownloaded decides whether a
	 * book already in bookList is reused or answered with dialog 2.
	 */
	private static boolean isDownloading =false;
	private static boolean isDownloaded =false;

	public static final String WEB_DEVICETYPE = "setting_devicetype";
	public static final String WEB_NOTICE = "notice";
	public static final String WEB_MYLIB = "mylibrary";
	public static final String WEB_MYLIB2 = "mylibrary_test";

	/**
	 * Minimum step in whole percent between published progress updates, so the bar moves at about
	 * 0, 5, 10 and so on instead of on every chunk.
	 */
	private static final int FILE_PROGRESS_GAP = 5;
	/**
	 * Running download tasks keyed by book id. The Cancel button and the FileUtil listener
	 * callbacks look up and remove entries here. The map is static, so all instances share it.
	 */
	private static HashMap<Long, DownloadTask> downloadTaskMap =
			new HashMap<Long, DownloadTask> ();
	/**
	 * When false, onDownload refuses downloads that would use mobile data without Wi-Fi.
	 */
	private static boolean useMobile =true;
	private static final int DIALOG_CHECK_FINISH = 0;

	private DbController dbController;
	/**
	 * bookList is a snapshot of stored books, reloaded in myMainviewhandler's default branch.
	 * bookListInAdapter holds the single book being previewed, and bookAdapter and DownloadTask
	 * look it up there.
	 */
	private ArrayList<Book> bookList;
	private ArrayList<Book> bookListInAdapter;
	BookShelfAdapter bookAdapter;

	private SharedPreferenceController spController;
	/**
	 * mProgress is recreated by each DownloadTask. loadingDialog is shown before the viewer opens
	 * and dismissed in onResume.
	 */
	ProgressDialog mProgress;
	ProgressDialog loadingDialog;
	/**
	 * Reset to 0 in DownloadTask.onPreExecute.
	 */
	int mValue;
	private ProgressBar progressBar;
	public WebView webview;
	private ImageView logoButton;
	private ImageView backButton;
	private ImageView forwardButton;
	private ImageView settingButton;
	private ImageButton myinfoButton;
	private SettingPopup settingPopup;
	/**
	 * weburl starts as the intent's WEB_URL extra. webindex starts as the WEB_INDEX extra, or a
	 * default chosen by build flag.
	 */
	private String weburl;
	private String webindex;
	private LinearLayout linear;

	@Override
	public boolean onKeyDown(int keycode, KeyEvent event)
	{
		// Back first closes the settings popup, then steps back in web history, and only when
		// neither applies asks whether to finish. Returning true consumes Back; other keys return
		// false.
		switch(keycode)
		{
			case KeyEvent.KEYCODE_BACK:

				if(settingPopup.isShowing()) 
				{
					settingPopup.dismiss();
				}
				else if(webview.canGoBack())
				{
					webview.goBack();
				}
				else
				{
					showDialog(DIALOG_CHECK_FINISH);
				}

				return true;
		}		

		return false;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mainwebview);
		spController = new SharedPreferenceController(this);
		dbController = new DbController(this);

		Uri uri = getIntent().getData();

		// When not logged in, a link carrying both id and name registers the device through Sync,
		// with the reply going to myWebviewhandler. Otherwise the login screen opens with request
		// code 20.
		if(!spController.isLogined()) {
			if(uri != null) {
				try {
						String id = uri.getQueryParameter("id");
						String user_name = uri.getQueryParameter("name");
						String code = uri.getQueryParameter("client_code");
						String match ="[0-9]";

						// For client code Y00001, a seven-character id whose first character is a
						// digit gets a leading zero, so "1234567" becomes "01234567".
						// Pattern.matches checks only that first character against "[0-9]".
						if("Y00001".equals(code) && id != null && id.length() == 7 && Pattern.matches(match,id.substring(0,1))) {
							id = "0"+id;
						}
						QRbookID = uri.getQueryParameter("bookdetailid");
						Log.i("WebMain","[" + uri +"]UserID["+ id + "] UserName["+ user_name +"]Code["+ QRbookID+"]");

						if (id!= null && user_name!= null) {
							// Combined builds store the client code from the link; other builds
							// store a fixed code.
							if (BuildConfig.IS_COMBINE){
								spController.setClientCode(code);
							}
							else
								spController.setClientCode("ktebook");
							new Sync(this).registerDevice(myWebviewhandler, id, user_name, code);
						} else {
							Util.openLogin(this, 20);
						}

					} catch (Exception e) {
						Log.i("WebMain", "Error Not Vaild BookID[" + uri +"][" + e + "]");
					}
				}
			else{
				Util.openLogin(this, 20);
			}
		}

		// Runs whether or not the user is logged in, so a logged-in user opening a link with
		// bookdetailid also lands on that book's detail page at the first displayWebview.
		if(uri != null) {
			try {
				String id = uri.getQueryParameter("id");
				String user_name = uri.getQueryParameter("name");
				QRbookID = uri.getQueryParameter("bookdetailid");
				Log.i("WebMain","UserID["+ id + "] UserName["+ user_name +"]Code["+ QRbookID+"]");

				if (QRbookID != null)
				{
					QRSVr = 1;
				}
			} catch (Exception e) {
				Log.i("WebMain", "Error Not Vaild BookID[" + uri +"][" + e + "]");
			}
		}

		bookList = new ArrayList<Book>();
		bookListInAdapter = new ArrayList<Book>();
		bookAdapter = new BookShelfAdapter(this, bookListInAdapter);
		weburl = this.getIntent().getStringExtra("WEB_URL");
		webindex = this.getIntent().getStringExtra("WEB_INDEX");
		// With no WEB_INDEX extra, the IS_ASP_SERVICE flag picks the main page variant.
		if (webindex == null) {
			if (BuildConfig.IS_ASP_SERVICE)
				webindex = WEB_MAIN2;
			else
				webindex = WEB_MAIN;
		}
		// init webview
		webview = (WebView)findViewById(R.id.webview);

		// JavaScript is needed because the page uses alert, confirm and keyword navigations.
		// Clearing the cache makes each creation fetch the page fresh.
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setAllowFileAccess(false);
		webview.clearCache(true);
		webview.destroyDrawingCache();
		webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webview.setWebViewClient(new WebViewCallBack());
		webview.setWebChromeClient(new WebChromeClient(){
			// The bar is made visible on each update and hidden once progress reaches 100, so a
			// new load shows it again.
			public void onProgressChanged(WebView view, int progress) {
				progressBar.setVisibility(View.VISIBLE);                    

				if (progress >= 100)
				{
					progressBar.setVisibility(View.GONE);
				}
				else
				{
					progressBar.setProgress(progress);
				}
			}

			@Override
			public boolean onJsAlert(WebView view, String url,
					String message, final JsResult result) {
				if(!isFinishing())
				{

					new AlertDialog.Builder(view.getContext()).setTitle("알림")
					.setMessage(message).setPositiveButton(
							android.R.string.ok,
							new AlertDialog.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									result.confirm();
								}
							}).setCancelable(false).create().show();
				}

				return true;
			}

			@Override
			public boolean onJsConfirm(WebView view, String url,
					String message, final JsResult result) {
				if(!isFinishing())
				{
					new AlertDialog.Builder(view.getContext()).
					setTitle("확인").
					setMessage(message).
					setPositiveButton(
							android.R.string.ok,
							new AlertDialog.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									result.confirm();
								}
							}).
							setNegativeButton(
									android.R.string.cancel,
									new AlertDialog.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int which) {
											result.cancel();
										}
									}).setCancelable(false).create().show();
				}

				return true;
			}

		});

		// Must be assigned before the first page load, which happens in displayWebview below or
		// later from a handler message.
		progressBar = (ProgressBar)findViewById(R.id.webprogressbar);

		initButtons();

		// With a stored auth key the page loads at once.
		if(spController.isThereAuthKey())
		{
			displayWebview(true);
		}
		else
		{
			new Sync(this);
		}
		if(sp.getLoginedUserName() != null)
		{
			crashlytics.setUserId(sp.getLoginedUserName());
			spController.getLoginedUserName();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Clears the dialog that onPostExecute shows before the viewer opens, once the user
		// returns here.
		if(loadingDialog != null){
			loadingDialog.dismiss();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}
	@Override
	protected Dialog onCreateDialog(int id, Bundle args)
	{
		Dialog dialog;
		AlertDialog.Builder builder;

		builder = new AlertDialog.Builder(this)
		.setTitle(R.string.app_name)
		.setPositiveButton(R.string.confirm, null);

		switch(id)
		{
			case DIALOG_CHECK_FINISH:
				dialog = new AlertDialog.Builder(this)
				.setMessage(R.string.message_confirm_finish)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						finish();
					}
				})
				.setNegativeButton(R.string.no, null)
				.create();
				return dialog;
			case DIALOG_ALERT_MSG:
				// Needs args holding ALERT_MESSAGE; because the dialog is cached, callers remove
				// it before each show.
				builder.setMessage(args.getString(ALERT_MESSAGE));
				return builder.create();
			case DIALOG_LOGOUT:
				dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.app_name)
				.setMessage(R.string.message_logout)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// In service mode the device is revoked through Sync, with the reply going
						// to myWebviewhandler; otherwise app data is cleared directly.
						if (spController.isServiceMode())
						{
							new Sync(MainWebViewActivity.this).revokeDevice(myWebviewhandler);
						}
						else
						{
							Util.clearApplicationData(MainWebViewActivity.this);
						}
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.create();

				return dialog;

			case 10000:
				builder.setMessage(getText(R.string.message_communication_fail));
				return builder.create();

			case 10001:
				builder.setMessage(getText(R.string.message_auth_fail));
				return builder.create();

			case 10002:
				builder.setMessage(getText(R.string.message_data_network_not_available));
				return builder.create();

			case 10401:
				builder.setMessage(getText(R.string.message_userinfo_error));
				return builder.create();

			case 10400:
				builder.setMessage(getText(R.string.message_parameter_error));
				return builder.create();

			case 10404:
				builder.setMessage(getText(R.string.message_not_found_error));
				return builder.create();

			case 10500:
				builder.setMessage(getText(R.string.message_internal_server_error));
				return builder.create();

			case 4:
				builder.setMessage(getText(R.string.message_download_done));
				return builder.create();

			case DIALOG_PACKAGE_ERROR:
				// Shows the FileUtil error code and the previewed book's contents_pv, both put
				// into args by myMainviewhandler.
				builder.setMessage("[code = " + args.getInt("errorcode") + "] [contentsPv = " + args.getString("contentCode") + "] " + getText(R.string.message_pakage_error));
				return builder.create();

			case 10007:
				builder.setMessage(getText(R.string.message_download_fail));
				return builder.create();

			case 10008:
				builder.setMessage(getText(R.string.message_response_fail));
				return builder.create();

			case 10009:
				builder.setMessage(getText(R.string.message_drm_error_not_drm_file));
				return builder.create();

			case 10010:
				builder.setMessage(getText(R.string.message_drm_error_license_check_failed));
				return builder.create();

			default:
				builder.setMessage(getText(R.string.message_unknown_error));
				return builder.create();
		}
	}

	private void initButtons()
	{
		logoButton = (ImageView)findViewById(R.id.logo);

		// Combined builds replace the logo with an image from the Logo folder under the default
		// path, using the stored logo name.
		if (BuildConfig.IS_COMBINE)
		{
			String path = Util.getDefaultPath() + "Logo/";

			logoButton.setImageDrawable(Drawable.createFromPath(path+ spController.getLogoName()));

		}


		// Width is set to densityDpi pixels. Height follows screen width in buckets: a
		// 1080-pixel-wide screen gets 100, 800 gets 75, and 600 gets 50.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) logoButton.getLayoutParams();

		DisplayMetrics disp = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(disp);
		int display_w = disp.widthPixels;

		int dpi = disp.densityDpi;
		Log.d("WebMain","Device DPI :"+ dpi);
		params.width = dpi;

		if(display_w >= 1440) 
		{
			params.height = 150;
		}
		else if(display_w >= 1080) 
		{
			params.height = 100;

		}
		else if(display_w >= 720) 
		{
			Log.i("LogoSize", "2");
			params.height = 75;
		}
		else 
		{
			Log.i("LogoSize", "3");
			params.height = 50;

		}

		logoButton.setLayoutParams(params);

		logoButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v)
			{
				// Opens a fresh main page through Util.openMainWebView after clearing this
				// WebView's cache.
				webview.clearCache(true);
				webview.destroyDrawingCache();
				if (BuildConfig.IS_ASP_SERVICE)
				{
					Util.openMainWebView(MainWebViewActivity.this, WEB_MAIN2,null);
				}else{
					Util.openMainWebView(MainWebViewActivity.this, WEB_MAIN,null);
				}
			}
		});

		myinfoButton = (ImageButton)findViewById(R.id.button_myinfo);

		// Reading the client code only serves to detect that none is stored. In that case non-ASP
		// builds store the default code so URLs built later carry one, and ASP builds leave it
		// unset.
		try {
			// throws NullPointerException when no client code is stored
			spController.getClientCode().equalsIgnoreCase("kacedu");

		} catch (NullPointerException e) {
			if (BuildConfig.IS_ASP_SERVICE){
			}else {
				spController.setClientCode("ktebook");
			}
			e.printStackTrace();
		}

		// Same view id as myinfoButton; this listener opens the library with argument 0, and
		// button_mylib opens it with 1.
		ImageButton myInfoButton = (ImageButton)findViewById(R.id.button_myinfo);
		myInfoButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v)
			{
				Util.openMyLibrary(MainWebViewActivity.this,0);
			}
		});


		ImageButton listButton = (ImageButton)findViewById(R.id.button_mylib);
		listButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v)
			{
				Util.openMyLibrary(MainWebViewActivity.this,1);

			}
		});

		backButton = (ImageView)findViewById(R.id.back);
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v)
			{
				if(webview.canGoBack()) 
				{
					webview.goBack();
				}
			}
		});

		forwardButton = (ImageView)findViewById(R.id.forward);		
		forwardButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v)
			{
				if(webview.canGoForward()) 
				{
					webview.goForward();
				}
			}
		});
		linear = (LinearLayout)findViewById(R.id.linear);
		settingButton = (ImageView)findViewById(R.id.setting);
		settingButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v)
			{
				// Outside device mode, the first press switches to device mode and clears app
				// data; in device mode it asks to confirm logout.
				if (!spController.isDeviceMode())
				{
					spController.setDeviceMode(true);
					Util.clearApplicationData(MainWebViewActivity.this);
				}
				else
					showDialog(DIALOG_LOGOUT);
			}
		});

		// Created once per activity; WebViewCallBack shows it on "gotoSetting".
		settingPopup = new SettingPopup(this);

		if(settingPopup.isShowing()) 
		{
			settingPopup.dismiss();
		}

		settingPopup.setOnSettingClickListener(new SettingPopup.OnSettingClickListener() {

			@Override
			public void onClick(String item) {
				// "logout" behaves like the settings button. Any other item loads "<item>.html"
				// with the auth key and client code, and the popup is closed either way.
				if ("logout".equals(item)){
					if (!spController.isDeviceMode())
					{
						spController.setDeviceMode(true);
						Util.clearApplicationData(MainWebViewActivity.this);
					}
					else
						showDialog(DIALOG_LOGOUT);
				}
				else{
					String url = "http://b2b.bookservice.example/apps/"
							+item+".html?"
							+"auth_key="
							+spController.getAuthKey()
							+"&client_code="
							+spController.getClientCode();
					webview.loadUrl(url);
				}
				if(settingPopup.isShowing()) 
				{
					settingPopup.dismiss();
				}
			}
		});
	}
	private void displayWebview (boolean authCheck)
	{
		webview.clearCache(true);
		webview.destroyDrawingCache();
		// A pending link book loads the detail page for QRbookID, for example bookcode ABC. QRSVr
		// is reset so later reloads return to the normal index page.
		if (QRSVr == 1) {
			weburl = "http://b2b.bookservice.example/apps/" + WEB_DETAILVIEW + ".html?"
					+ "auth_key=" + spController.getAuthKey()
					+"&bookcode="+QRbookID;
			Log.i("WebMain", "MainWebView[" + weburl + "]");
			QRSVr = 0;
		} else {
			if (isTablet())
				webindex = webindex;
			else
				webindex = webindex;
			// Any index containing "search" or "bookdetailview", such as "search_result", keeps
			// weburl from the intent as it is; others get a URL built from index, auth key and
			// client code.
			if (webindex.indexOf(WEB_SEARCH) != -1 || (webindex.indexOf(WEB_DETAILVIEW) != -1)) {

			} else {
				weburl = "http://b2b.bookservice.example/apps/" + webindex + ".html?"
						+ "auth_key=" + spController.getAuthKey()
						+"&client_code=" + spController.getClientCode();
			}
			Log.i("WebMain", "MainWebView[" + weburl + "]");
		}
		webview.loadUrl(weburl);
	}

	/**
	 * Divides the smaller screen dimension by densityDpi using integer division, giving whole
	 * inches. For example, 1200 px at 320 dpi gives 3 (tablet) and 1080 at 480 gives 2 (not).
	 */
	public boolean isTablet(){
		float maxInch = 2f;

		int height = getResources().getDisplayMetrics().widthPixels;
		int width = getResources().getDisplayMetrics().heightPixels;
		int densityDpi = getResources().getDisplayMetrics().densityDpi;

		int minSize = Math.min(height, width); // pixel
		int size = minSize/densityDpi; // whole inches
		return size > maxInch ;
	}

	/**
	 * Intercepts every navigation and returns true, so WebView never loads a URL by itself.
	 * Keyword matches run native actions, and anything unmatched is loaded again through loadUrl
	 * with the undecoded URL.
	 */
	private class WebViewCallBack extends WebViewClient
	{

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			Bundle args = new Bundle();
			String originalUrl = url;

			try {
				// Decoding exposes the JSON payloads inside keyword URLs. If decoding throws, url
				// stays encoded and matching continues on it.
				url = URLDecoder.decode(url, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				System.out.println("UnsupportedEncodingException occured");
			} catch (IllegalArgumentException e) {
				System.out.println("IllegalArgumentException occured");
			}

			// Checks run in order and the first match wins. The first four use "> 0", so a keyword
			// at index 0 does not match them, while the later ones use "> -1".
			if(url.indexOf("login") > 0)
			{
				showDialog(10001);
			}
			else if(url.indexOf("gotoMylibrary") > 0)
			{
				Util.openMyLibrary(MainWebViewActivity.this, 0);
			}
			else if(url.indexOf("alertMessage") > 0)
			{
				String param = null;
				int limit_start = 0;
				int limit_end = 0;

				// The payload is the text between the first "(" and the first ")". For example,
				// alertMessage({"message":"Hi"}) yields {"message":"Hi"}, whose "message" is
				// shown.
				limit_start = url.indexOf("(");
				limit_end = url.indexOf(")");

				param = url.substring(limit_start + 1, limit_end);

				try {

					JSONObject json = new JSONObject(param);
					args.putString(ALERT_MESSAGE, json.getString("message"));
					// Drops the cached dialog so the new message is used instead of the previous
					// one.
					removeDialog(DIALOG_ALERT_MSG);
					showDialog(DIALOG_ALERT_MSG, args);
				} catch (JSONException e) {
					System.out.println("JSONException occured");
				}
			}
			else if(url.indexOf("gotoSetting") > 0)
			{
				settingPopup.showAtLocation(linear,Gravity.BOTTOM|Gravity.RIGHT ,10, 60);
			}
			//// 추가 사항 (공유정보,  다이어리페이지, 외부링크 )
			else if(url.indexOf("shareBook") > -1)
			{
				String param = null;
				int limit_start = 0;
				int limit_end = 0;
				limit_start = url.indexOf("(");
				limit_end = url.indexOf(")");

				param = url.substring(limit_start + 1, limit_end);
				try {
					JSONObject json = new JSONObject(param);
					// Parsing serves as validation: a payload that is not JSON throws and skips
					// sharing, while valid JSON is passed on as the raw string.
					Util.shareBook(MainWebViewActivity.this, param);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

			}
			else if(url.indexOf("goDiary") > -1)
			{
				Util.openDiaryMain(MainWebViewActivity.this);
			}
			else if(url.indexOf("openURL") > -1)
			{
				String params = null;
				int limit_start = 0;
				int limit_end = 0;

				limit_start = url.indexOf("(");
				limit_end = url.indexOf(")");

				params = url.substring(limit_start + 1, limit_end);
				// The text between the parentheses goes to ExternalCall.openURL as it is.
				ExternalCall.openURL(MainWebViewActivity.this, params);
			}
			else if(url.indexOf("iaudienb2b") > -1)
			{
				ExternalCall.openURL(MainWebViewActivity.this, "audiobook");
			}
			else if(url.indexOf("goPreivew") > -1)
			{
				int limit_start = 0;
				int limit_end = 0;

				// Takes the text from the first "{" through the first "}" inclusive as the book
				// JSON, then reloads the page. The flag lets only one preview start until it is
				// cleared.
				limit_start = url.indexOf("{");
				limit_end = url.indexOf("}");
				bookData = url.substring(limit_start , limit_end+1).toString();
				view.reload();
				if (!isDownloading)
				{
					isDownloading = true;
					initDownloadBook(bookData);
				}
			}
			else
			{
				view.loadUrl(originalUrl);
			}
			return true;
		}

		@Override
		public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event)
		{
			// D-pad left and right move through history; the key is consumed only when that move
			// is possible.
			int keyCode = event.getKeyCode();
			if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT && webview.canGoBack()) 
			{
				webview.goBack();
				return true;
			}

			if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && webview.canGoForward())
			{
				webview.goForward();
				return true;
			}

			return false;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			Log.d("WebMain","ERROR Code MainWebView[" + errorCode +"]");
			// Logs the code and passes connection, lookup and file or SSL errors to loadError in
			// groups; other codes are only logged.
			switch(errorCode) {

				case WebViewClient.ERROR_CONNECT:
				case WebViewClient.ERROR_AUTHENTICATION:
				case WebViewClient.ERROR_BAD_URL:
					loadError(1);
					break;
				case WebViewClient.ERROR_HOST_LOOKUP:
					loadError(3);
					break;
				case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
				case WebViewClient.ERROR_FILE:
				case WebViewClient.ERROR_FILE_NOT_FOUND:
					loadError(2);
					loadError(3);
					break;
			}
		}

	}

	private void loadError(int num) {
	}
	/**
	 * Receives replies from Sync's registerDevice and revokeDevice. Codes 100 and VIEW_WEB load
	 * the page, 700 clears app data, and any other code is shown as a dialog id.
	 */
	private Handler myWebviewhandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				case 100:
					displayWebview(true);
					break;
				case VIEW_WEB:
					displayWebview(true);
					break;
				case 700:
					Util.clearApplicationData(MainWebViewActivity.this);
					break;
				default:
					showDialog(msg.what);
					break;
			}
		}
	};
	/**
	 * Receives messages from DownloadTask and Util.openViewer. DIALOG_PACKAGE_ERROR expects an
	 * Integer error code in obj and reads contents_pv from the single adapter book. Other unknown
	 * codes reload bookList from the database and then show that code as a dialog, so 10007 shows
	 * the download-fail message.
	 */
	private Handler myMainviewhandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				case BOOKDOWNLOAD_OK:
					isDownloading = false;
					break;
				case 700:
					Util.clearApplicationData(MainWebViewActivity.this);
					break;
				case VIEW_WEB:
					displayWebview(true);
					break;
				case DIALOG_PACKAGE_ERROR:
					Bundle args = new Bundle();
					args.putInt("errorcode", (Integer) msg.obj);
					args.putString("contentCode", bookListInAdapter.get(0).getContentsPV());
					showDialog(msg.what, args);
					break;

				default:
					bookList.clear();
					dbController.open();
					bookList.addAll(dbController.getBookList(null, null, null, null, null,null));
					dbController.close();
					showDialog(msg.what);
					break;
			}
			bookList.size();
		}
	};

	/**
	 * Last book JSON taken from a goPreivew URL.
	 */
	private String bookData ="";
	/**
	 * Builds a Book from the preview JSON and either stores it or hands it to onDownload. Every
	 * early return and both catch blocks clear isDownloading, so a failed parse lets the next
	 * preview start.
	 */
	public void initDownloadBook(String bookDataTmp) {
		JSONObject data = null;
		try
		{
			data = new JSONObject(bookDataTmp);

			// bookidx arrives as a string; a non-numeric value throws NumberFormatException, which
			// the generic catch handles.
			long bookId = Long.parseLong(data.getString("bookidx"));
			Book book = null;
			Book tmpBook = new Book();
			tmpBook.setBookId(bookId);
			Bundle args = new Bundle();
			// Looks the id up in bookList using a Book that holds only the parsed id.
			if(bookList.contains(tmpBook) && !isDownloaded)
			{
				args.putString("bookData", bookDataTmp);
				isDownloading = false;
				showDialog(2, args);
				return;
			}
			else if (bookList.contains(tmpBook) && isDownloaded)
			{
				book= bookList.get(bookList.indexOf(tmpBook));
			}
			else {
				// A new book gets empty or zero values for fields the JSON does not carry; product
				// is set to 9.
				book = tmpBook;
				book.setThumbnailSize(0);
				book.setDetailImagePath("");
				book.setDetailImageExt("");
				book.setDetailImageSize(0);
				book.setProduct(9);
				book.setUpdatedTime("");
				book.setLinkUrl("");
				book.setIntroductionBook("");
				book.setIntroductionAuthor("");
				book.setIntroductionContents("");
				book.setReviewPublisher("");
				book.setReviewMedia("");
			}
			book.setBookDetailId(data.getString("bookcode"));

			File previewDir = new File(Util.getDefaultPath() + "/preview/");
			// bookcode becomes a directory under preview. The canonical-path check rejects codes
			// such as "../x" that resolve outside it.
			if (!isWithinDirectory(previewDir, new File(previewDir, book.getBookDetailId())))
			{
				Log.d("BookLoader", "invalid bookcode");
				isDownloading = false;
				return;
			}

			book.setThumbnailPath(data.getString("bookimage"));
			book.setThumbnailExt("jpg");
			book.setComCode(data.getString("comcode"));

			book.setContentsPV(data.getString("contents_pv"));
			book.setTitle(data.getString("bookname"));
			book.setAuthor(data.getString("bookauthor"));
			book.setFilePath(data.getString("filename"));
			book.setFileExt(data.getString("format"));
			// filesize and type are strings in the JSON and are parsed here. A missing key makes
			// getString throw JSONException, caught below.
			book.setFileSize(Long.parseLong(data.getString("filesize")));
			book.setType(Integer.parseInt(data.getString("type")));
			book.setPublisher(data.getString("bookpubname"));
			book.setProduct(9);
			book.setOwnedTime(data.getString("lenddt"));
			book.setCreatedTime(DateUtil.now());
			book.setDueTime(data.getString("returnduedt"));
			book.setSecretTitle(data.getString("sppid"));

			// 책 썸네일 처리부분
			if(!StringUtil.isEmpty(book.getThumbnailPath()))
			{
				// The thumbnail is saved as the URL's filename with ".jpg" appended unless it
				// already ends in jpg or JPG, so "cover.png" becomes "cover.png.jpg" and
				// "cover.jpg" stays as it is.
				String tmpFilename = Sync.getFilenameFromURL(book.getThumbnailPath());
				if (!tmpFilename.endsWith(book.getThumbnailExt().toLowerCase())&& 
						!tmpFilename.endsWith(book.getThumbnailExt().toUpperCase()))
				{
					tmpFilename += "." + book.getThumbnailExt();
				}
				String tmpDirPath = Util.getDefaultPath() + "/preview/"+book.getBookDetailId()+"/";
				File tmpDir = new File(tmpDirPath);

				if(!tmpDir.exists())
				{
					tmpDir.mkdirs();
				}

				final String filePath = tmpDirPath + tmpFilename;
				File tmpFile = new File(filePath);
				// Fetches the image asynchronously only when it is not cached yet. The callback
				// writes the bytes only for HTTP 200 with a non-empty body and deletes the file if
				// writing fails.
				if(!tmpFile.exists())
				{
					AQuery mAq = new AQuery(this);
					mAq.ajax(book.getThumbnailPath(), byte[].class, new AjaxCallback<byte[]>(){
						@Override
						public void callback(String url, byte[] object, AjaxStatus status )
						{
							if(status.getCode() == 200 && object.length != 0){
								File tmpFile = new File(filePath); BufferedOutputStream bos = null;
								try {
									tmpFile.createNewFile();
									bos = new BufferedOutputStream(new FileOutputStream(tmpFile));
									bos.write(object); }
								catch (IOException e) { System.out.println("IOException error");
									if(tmpFile.exists()){
										tmpFile.delete();
									}
								} finally
								{ if(bos != null){ try { bos.close(); }
								catch (IOException e) { System.out.println("IOException error"); } } } } } });
				}
				// covercasch file은 절대 gallery에 노출되지 않도록 nomedia file을 생성해줌
				File nomediaFile = new File(tmpDirPath+".nomedia");
				// Written once per directory; a write failure is ignored.
				if (!nomediaFile.exists())
				{
					FileOutputStream nomediaFileOutputStream;
					try
					{
						nomediaFileOutputStream = new FileOutputStream(nomediaFile);
						nomediaFileOutputStream.write("".getBytes());
						nomediaFileOutputStream.close();
					} catch (IOException e)
					{

					}
				}
			}


			// The adapter holds only this book, so DownloadTask's lookups by id and the Cancel
			// button's getItem(0) find it.
			bookListInAdapter.clear();
			bookListInAdapter.add(book);
			bookAdapter.notifyDataSetChanged();
		    // Books with comcode Y2PK or Y2BK go through download and then the viewer. Any other
		    // comcode is only inserted into the database, followed by the download-done dialog 4.
		    if(book.getComCode().equalsIgnoreCase("Y2PK") ||book.getComCode().equalsIgnoreCase("Y2BK")){
				onDownload(bookId);
			}
			else {
				dbController.open();
				dbController.insertBook(book);
				dbController.close();
				isDownloading = false;
		        showDialog(4);
			}
		} catch (JSONException e) {
			isDownloading = false;
			Log.d("BookLoader", "JSONException occured");
		}catch (Exception e){
			isDownloading = false;
			e.printStackTrace();
			Log.d("BookLoader", "error occured");
		}
	}

	/**
	 * Appends a separator to both paths so that "preview2/x" does not pass as inside "preview".
	 * For example, "preview/abc" is inside and "preview/../x" is not. An IOException from
	 * canonicalization counts as outside.
	 */
	private static boolean isWithinDirectory(File dir, File target)
	{
		try
		{
			String dirPath = dir.getCanonicalPath() + File.separator;
			String targetPath = target.getCanonicalPath() + File.separator;
			return targetPath.startsWith(dirPath);
		} catch (IOException e)
		{
			return false;
		}
	}

	private void onDownload(long bookId)
	{
		// Downloads run only in service mode. When the data-network setting is off and the active
		// connection is mobile without Wi-Fi, useMobile decides whether dialog 10011 stops the
		// attempt.
		if (spController.isServiceMode())
		{
			if (!spController.useDataNetwork())
			{
				// 네트워크 상태 확인		
				ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

				if (activeNetwork != null)
				{ // connected to the internet

					NetworkInfo mobileNetwork   = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
					NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

					if (mobileNetwork != null && mobileNetwork.isConnected() && !wifiNetwork.isConnected() )
					{
						if (!useMobile)
						{
							isDownloading = false;
							showDialog(10011);
							return;
						}
					}
				}
			}

			// Registered in the map before execute so the Cancel button and listener callbacks can
			// find it.
			DownloadTask downloadTask = new DownloadTask(bookAdapter);
			downloadTaskMap.put(bookId, downloadTask);
			downloadTask.execute(bookId);

		}
		else
		{
			isDownloading = false;
		}
	}

	/**
	 * Takes a book id, publishes (id, percent) or (id) as progress, and returns the stored Book or
	 * null on failure.
	 */
	private class DownloadTask extends AsyncTask<Long, Object, Book>
	{
		private  BookShelfAdapter bookAdapter;
		public DownloadTask(BookShelfAdapter bookAdapter)
		{
			setBookAdapter(bookAdapter);
		}

		public void setBookAdapter(BookShelfAdapter bookAdapter)
		{
			this.bookAdapter = bookAdapter;
		}

		/**
		 * Runs on the UI thread before the download. The Cancel button finds the task by the
		 * adapter's first book id, cancels and unregisters it, sets FileUtil's canceled flag, and
		 * resets both download flags.
		 */
		protected void onPreExecute() {
			mValue = 0;
			mProgress = new ProgressDialog(MainWebViewActivity.this);
			mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgress.setTitle("");
			mProgress.setMessage("다운로드 중입니다...");
			mProgress.setCancelable(false);
			mProgress.setProgress(0);
			// 취소 버튼 설정
			mProgress.setButton("Cancle", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {

					long bookId = bookAdapter.getItem(0).getBookId();
					if(!downloadTaskMap.containsKey(bookId)) {
						return;
					}

					DownloadTask downTask = downloadTaskMap.get(bookId);

					if(downTask != null) {
						downTask.cancel(true);
						downloadTaskMap.remove(bookId);
						FileUtil.setCanceled(true);
					}
					isDownloading = false;
					isDownloaded = false;
					cancel(true);
				}
			});

			mProgress.show();
		}

		@Override
		protected Book doInBackground(Long... params) {

			long bookId = params[0];
			Book book = (Book)bookAdapter.getItem(bookId).clone();

			String bookFileDir = Util.getDefaultPath() + "preview/"+ book.getBookDetailId()+"/";
			File directoryObject = new File(bookFileDir );
			// Repeats the directory containment check. A failure posts 10007, which
			// myMainviewhandler shows as the download-fail dialog.
			if (!isWithinDirectory(new File(Util.getDefaultPath() + "preview/"), directoryObject))
			{
				Message message = Message.obtain(myMainviewhandler, 10007, book);
				myMainviewhandler.sendMessage(message);
				return null;
			}
			if ( !directoryObject.exists() ) {
				directoryObject.mkdirs();
			}

			String bookFilename = Sync.getFilenameFromURL(book.getFilePath());
			if (bookFilename.equals(""))
			{
				Message message = Message.obtain(myMainviewhandler, 10007, book);
				myMainviewhandler.sendMessage(message);
				return null;
			}
			String bookExtension = book.getFileExt();

			// Appends the extension when the filename lacks it, for example "book" with format
			// epub becomes "book.epub".
			if (!bookFilename.endsWith(bookExtension.toLowerCase())&& 
					!bookFilename.endsWith(bookExtension.toUpperCase()))
			{
				bookFilename += "." + bookExtension;
			}
			String bookFilePath = bookFileDir + bookFilename;
			File bookFile = new File(bookFilePath);

			// Any earlier file is removed so the download starts from scratch.
			if ( bookFile.exists() ) {
				bookFile.delete();
			}

			// downloadFile blocks until FileUtil finishes. A generic 10007 is posted only when the
			// task was not cancelled and FileUtil did not flag a failure, because onDownloadFailed
			// already posts its own error.
			if(downloadFile(bookId)) {
				book.setFilePath(bookFile.getAbsolutePath());

				String createdTime = DateUtil.now();

				book.setCreatedTime(createdTime);
				return book;
			} else if (!isCancelled() && !FileUtil.getFailed()) {
				Message message = Message.obtain(myMainviewhandler, 10007, book);
				myMainviewhandler.sendMessage(message);
			}

			return null;
		}

		protected void onProgressUpdate(Object... values) {


			// Only (id, percent) updates move the bar; single-value updates from finish, fail or
			// cancel are ignored here.
			if (values.length==2){
				mProgress.setProgress((Integer)values[1]);
			}
		}


		@Override
		protected void onPostExecute(Book book)	{
			mProgress.dismiss();
			if(book == null){
				return;
			}

			dbController.open();
			dbController.insertBook(book);
			dbController.close();

			Book targetBook = bookAdapter.getItem(book.getBookId());
			loadingDialog = new ProgressDialog(MainWebViewActivity.this);
			loadingDialog.setIndeterminate(true);
			loadingDialog.setCancelable(true);
			loadingDialog.setInverseBackgroundForced(false);
			loadingDialog.setCanceledOnTouchOutside(true);
			loadingDialog.setTitle("미리보기 준비 중...");
			loadingDialog.show();

			Util.openViewer(MainWebViewActivity.this, myMainviewhandler, targetBook);

		}

		@Override
		protected void onCancelled() {
			// AsyncTask calls this instead of onPostExecute after cancel, so the progress dialog
			// must be closed here.
			mProgress.dismiss();
		}

		/**
		 * Returns false at once for a book missing from the adapter; otherwise returns
		 * FileUtil.downloadFile's result.
		 */
		private boolean downloadFile(long bookId) {
			Book book = bookAdapter.getItem(bookId);
			//동록되어 있는 북이 아닌경우 다운로드 중지
			if(book == null){
				return false;
			}

			return FileUtil.downloadFile(book, new FileUtil.FileDownloadListener() {
				// prev holds the last published percent. For example, 0.07 becomes 7, which is at
				// least 0+5, so it is published and prev becomes 7; then 0.11 becomes 11, which is
				// below 12, so it is skipped.
				int prev = 0;

				@Override
				public void onDownloadProcess(float percent) {
					Book book = bookAdapter.getItem(bookId);
					if (book == null) {
						return;
					}
					//percent in changing to int
					int inPer = (int)(percent*100);

					if(inPer >= prev + FILE_PROGRESS_GAP)
					{
						book.setProgress(inPer);
						publishProgress(bookId, inPer);
						prev = inPer;
					}
				}

				@Override
				public void onDownloadFinished() {
					Book book = bookAdapter.getItem(bookId);
					if (book == null) {
						return;
					}

					// Unregisters the task, marks the book with status 2, and clears
					// isDownloading.
					downloadTaskMap.remove(bookId);
					book.setProgress(0);
					book.setStatus(2);
					publishProgress(bookId);
					isDownloading = false;
				}

				@Override
				public void onDownloadFailed(String result) {
					downloadTaskMap.remove(bookId);
					Book book = bookAdapter.getItem(bookId);
					book.setStatus(0);
					book.setProgress(0);
					publishProgress(bookId);
					Message message = Message.obtain(myMainviewhandler,
							DIALOG_PACKAGE_ERROR, Integer.parseInt(result));
					myMainviewhandler.sendMessage(message);
					isDownloading = false;

				}

				@Override
				public void onDownloadCanceled() {
					// Unregisters the task, resets the book's status and progress, and clears
					// FileUtil's canceled flag set by the Cancel button.
					downloadTaskMap.remove(bookId);
					Book book = bookAdapter.getItem(bookId);
					book.setStatus(0);
					book.setProgress(0);
					publishProgress(bookId);
					FileUtil.setCanceled(false);
					isDownloading = false;
				}
			});
		}
	}
}
