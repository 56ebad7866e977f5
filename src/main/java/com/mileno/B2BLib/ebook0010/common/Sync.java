/*
 * Wraps the e-book service's XML web API for the Android client: each public method builds a form
 * parameter map, attaches an AQuery AjaxCallback with a shared set of request headers, and queues
 * the request asynchronously. Answers come back in the callback, which checks the HTTP status
 * first and the result_code attribute of the XML root second. Outcomes reach the caller only as
 * Handler messages whose what values are the constants declared here. The auth key, client code
 * and login state live in SharedPreferenceController; the registration calls write them and most
 * of the other calls read them, while book, bookmark, diary, notice and company rows go through
 * DbController. Registration must therefore succeed before the other calls can carry an auth key,
 * and the calls that show a progress dialog need an instance built from an Activity.
 */
package com.mileno.B2BLib.ebook0010.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.XmlDom;
import com.mileno.B2BLib.ebook0010.BuildConfig;
import com.mileno.B2BLib.ebook0010.model.Book;
import com.mileno.B2BLib.ebook0010.model.Bookmark;
import com.mileno.B2BLib.ebook0010.model.Company;
import com.mileno.B2BLib.ebook0010.model.Diary;
import com.mileno.B2BLib.ebook0010.model.Notice;
import com.mileno.B2BLib.ebook0010.storage.DbController;
import com.mileno.B2BLib.ebook0010.storage.SharedPreferenceController;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Sync {
	public final static String apiBaseURL = "https://b2b.ebookservice.example/apps/";
	/**
	 * apiNoticeURL is read only by getNoticeList; every other request is built on apiBaseURL.
	 */
	public final static String apiNoticeURL = "https://b2b.ebookservice.example/apps/";

	/**
	 * Endpoint names appended to a base URL. The three diary names carry no .html suffix, and
	 * setDiary, removeDiary and getDiaryList append a query string to them so that each request
	 * gets a URL of its own.
	 */
	public final static String API_REGISTER_DEVICE = "register_device.html";
	public final static String API_REGISTER_DEVICE2 = "register_device2.html";
	public final static String API_REGISTER_DEVICE3 = "register_device3.html";
	public final static String API_REVOKE_DEVICE = "revoke_device.html";
	public final static String API_GET_READING_BOOK_INFO_LIST = "get_reading_book_info_list.html";
	public final static String API_BOOK_INFO_ALL_LIST = "get_book_info_all_list.html";
	public final static String API_SET_READING_BOOK_INFO = "set_reading_book_info.html";
	public final static String API_GET_READING_BOOK_INFO = "get_reading_book_info.html";
	public final static String API_SET_BOOK_DIARY = "set_book_diary";
	public final static String API_REMOVE_BOOK_DIARY = "remove_book_diary";
	public final static String API_GET_BOOK_DIARY = "get_book_diary";
	public final static String API_GET_BOOKMARK = "get_bookmark.html";
	public final static String API_SET_BOOKMARK = "set_bookmark.html";

	public final static String API_GET_NOTICE_INFO = "get_notice_info.html";
	public final static String API_GET_COMPANY_INFO = "get_company_info.html";

	/**
	 * The HTTP status and the result_code attribute both use 200 for success. Callbacks test
	 * status.getCode() first and the parsed result_code second.
	 */
	public final static int API_SUCCESS = 200;

	/**
	 * Server result codes that dispatchErrorMessage maps onto DIALOG_* message codes.
	 */
	public final static int API_ERROR_PARAMETER = 400;
	public final static int API_ERROR_USERINFO = 401;
	public final static int API_ERROR_DEVICE_ID = 402;
	public final static int API_ERROR_DEVICE_FULL = 403;
	public final static int API_ERROR_NOT_FOUND = 404;
	public final static int API_ERROR_INTERNAL_SERVER = 500;
	public final static int API_ERROR_FIRST_LOGIN = 999;

	/**
	 * dispatchErrorMessage passes these four codes through unchanged as the message what value,
	 * because the matching DIALOG_* constants below share their numbers.
	 */
	public final static int API_ERROR_ABSENCE = 9011;// 휴학
	public final static int API_ERROR_UNREGIST = 9012;// 미등록
	public final static int API_ERROR_ENROLL = 9013;// 등록
	public final static int API_ERROR_GRADUATION = 9014;// 졸업

	/**
	 * These have no case in dispatchErrorMessage, so a result_code of 103 or -104 falls to its
	 * default branch, DIALOG_UNKNOWN_ERROR.
	 */
	public final static int API_ERROR_PARSER1 = -103;// 도서 아이디 비정상
	public final static int API_ERROR_PARSER2 = 103;// 도서 아이디 비정상
	public final static int API_ERROR_PARSER3 = -104;// 목록 정보 연동 오류
	public final static int API_ERROR_PARSER4 = 104;// 목록 정보 연동 오류

	/**
	 * Client-side failure codes counted up from 10000. DIALOG_COMMUNICATION_FAIL is sent when the
	 * HTTP status is not 200, DIALOG_RESPONSE_FAIL when the XML answer cannot be read, and
	 * DIALOG_AUTH_FAIL when no auth key is stored.
	 */
	public final static int DIALOG_COMMUNICATION_FAIL = 10000;
	public final static int DIALOG_AUTH_FAIL = DIALOG_COMMUNICATION_FAIL + 1;
	public final static int DIALOG_DATA_NETWORK_NOT_AVAILABLE = DIALOG_COMMUNICATION_FAIL + 2;
	public final static int DIALOG_LOGIN_FAIL = DIALOG_COMMUNICATION_FAIL + 3;
	public final static int DIALOG_LOGOUT_FAIL = DIALOG_COMMUNICATION_FAIL + 6;
	public final static int DIALOG_DOWNLOAD_FAIL = DIALOG_COMMUNICATION_FAIL + 7;
	public final static int DIALOG_RESPONSE_FAIL = DIALOG_COMMUNICATION_FAIL + 8;
	public final static int DIALOG_DRM_OPEN_FAIL = DIALOG_COMMUNICATION_FAIL + 9;
	public final static int DIALOG_DRM_LICENSE_FAIL = DIALOG_COMMUNICATION_FAIL + 10;
	public final static int DIALOG_USE_MOBILE_NETWORK = DIALOG_COMMUNICATION_FAIL + 11;

	/**
	 * Each of these is 10000 plus the server code it stands for; for example, result_code 403
	 * becomes 10403 in dispatchErrorMessage.
	 */
	public final static int DIALOG_PARAMETER_ERROR = 10400;
	public final static int DIALOG_USERINFO_ERROR = 10401;
	public final static int DIALOG_DEVICE_ID_ERROR = 10402;
	public final static int DIALOG_DEVICE_FULL_ERROR = 10403;
	public final static int DIALOG_NOT_FOUND_ERROR = 10404;
	public final static int DIALOG_INTERNAL_SERVER_ERROR = 10500;
	public final static int DIALOG_FIRST_LOGIN_ERROR = 10999;

	public final static int DIALOG_ABSENCE_ERROR = API_ERROR_ABSENCE;
	public final static int DIALOG_UNREGISTER_ERROR = API_ERROR_UNREGIST;
	public final static int DIALOG_ENROLL_ERROR = API_ERROR_ENROLL;
	public final static int DIALOG_GRADUATION_ERROR = API_ERROR_GRADUATION;

	/**
	 * Also the success code for list results: getReadingBookInfoList and getBookmark send it with
	 * an ArrayList in obj, syncDiary sends it bare, and getBookInfoAllList sends
	 * PROCESS_AFTER_LOGIN + 400, which is 500.
	 */
	public final static int PROCESS_AFTER_LOGIN = 100;
	/**
	 * NOTICE_AVAIL ends both getNoticeList and getCompanyinfo. getCompanyinfo also sends
	 * NOTICE_AVAIL + 1, which is 3389, once for each company it keeps.
	 */
	public final static int NOTICE_AVAIL = 3388;

	/**
	 * Lookup table for toHexString: index n holds the hex digit for the nibble value n, from 0 to
	 * 15.
	 */
	public final static String HEXES = "0123456789ABCDEF";

	public final static int DIALOG_UNKNOWN_ERROR = 11000;

	/**
	 * revokeDevice sends this on success, with the server's result_message as obj.
	 */
	public final static int CLEAR_APPLICATION_DATA = 700;

	/**
	 * Only one of activity and context is set, depending on which constructor ran. The progress
	 * dialogs are built on activity, and getViewerVersion falls back to context when activity is
	 * null.
	 */
	private Activity activity = null;
	private Context context = null;
	/**
	 * One AQuery, bound to the constructor's argument, queues every request this instance makes.
	 */
	private AQuery aQuery = null;
	/**
	 * Local database for books, bookmarks, diaries, notices and companies; most callbacks wrap
	 * each use in open() and close().
	 */
	private DbController dbController;
	/**
	 * Holds the auth key, client code, device mode and logged-in user. Registration writes these
	 * values and the other calls read them.
	 */
	private SharedPreferenceController spController;

	/**
	 * The fields are assigned before getUserAgentName runs, because getViewerVersion reads the
	 * package through activity. The timeout of 15000 ms and the agent are static on AjaxCallback,
	 * so each new Sync resets them for every AQuery request in the process.
	 */
	public Sync(Activity activity) {
		this.activity = activity;
		this.aQuery = new AQuery(activity);
		dbController = new DbController(activity);
		spController = new SharedPreferenceController(activity);
		AjaxCallback.setTimeout(15000);
		AjaxCallback.setAgent(getUserAgentName());
	}

	/**
	 * Same setup as the Activity constructor, but it leaves activity null. registerDevice,
	 * registerDevice2 and revokeDevice build their ProgressDialog on activity, so they need an
	 * instance made with the other constructor.
	 */
	public Sync(Context context) {
		this.context = context;
		this.aQuery = new AQuery(context);
		dbController = new DbController(context);
		spController = new SharedPreferenceController(context);
		AjaxCallback.setTimeout(15000);
		AjaxCallback.setAgent(getUserAgentName());
	}

	/**
	 * Logs in by registering this device. The device_id sent is the MD5 hex of userid from
	 * getDeviceID, so the same user id always yields the same id. On success it stores the auth
	 * key and login state and sends PROCESS_AFTER_LOGIN. A non-200 result_code goes through
	 * dispatchErrorMessage, an unreadable result_code gives DIALOG_RESPONSE_FAIL, and an HTTP
	 * failure gives DIALOG_COMMUNICATION_FAIL.
	 */
	public void registerDevice(final Handler handler, String userid,
			String userpass, String cpcode) {
		HashMap<String, String> ajaxParam = new HashMap<String, String>();
		ajaxParam.put("user_id", userid);
		ajaxParam.put("user_pw", userpass);
		ajaxParam.put("device_id", getDeviceID(userid));
		ajaxParam.put("client_code", cpcode);

		AjaxCallback<XmlDom> aq = new AjaxCallback<XmlDom>() {
			@Override
			public void callback(String url, XmlDom object, AjaxStatus status) {
				if (status.getCode() == Sync.API_SUCCESS) {
					// the response carries the auth key, so only the result code is logged
					Log.d(API_REGISTER_DEVICE, "result_code " + object.attr("result_code"));
					// result_code is an attribute of the XML root and result_message is a child
					// element. Both are read before the branch so that the message can travel with
					// an error.
					String resultCode = object.attr("result_code");
					String resultMessage = object.child("result_message")
							.text();
					int iResultCode = 0;
					try {
						iResultCode = Integer.parseInt(resultCode);
					} catch (NumberFormatException e) {
						// A non-numeric result_code means the answer is not in the expected form,
						// so it is reported as DIALOG_RESPONSE_FAIL and nothing is stored.
						handler.sendEmptyMessage(Sync.DIALOG_RESPONSE_FAIL);
						return;
					}
					if (iResultCode != Sync.API_SUCCESS) {
						dispatchErrorMessage(handler, iResultCode,
								resultMessage);
					} else {
						String authKey = object.child("auth_key").text();
						// A 200 answer with an empty auth_key still counts as a failed login, and
						// no preference is written.
						if (authKey == null || authKey.equals("")) { // 로그인 오류
							handler.sendEmptyMessage(DIALOG_LOGIN_FAIL);
							return;
						}
						// Only ASP builds take client_code from the answer; other builds keep
						// whatever client code was stored before.
						if (BuildConfig.IS_ASP_SERVICE) {
							String clientCode = object.child("client_code")
									.text();
							spController.setClientCode(clientCode);
						}
						spController.setAuthKey(authKey);
						spController.setDeviceMode(true);
						// The logged-in user id is always stored as 1, and the userid string is
						// stored as the user name.
						spController.setLoginedUserId(1);
						spController.setLoginedUserName(userid);
						// PROCESS_AFTER_LOGIN is sent only after every preference above is
						// written, so the handler can already read the new login state.
						handler.sendEmptyMessage(Sync.PROCESS_AFTER_LOGIN);
					}
				} else {
					handler.sendEmptyMessage(Sync.DIALOG_COMMUNICATION_FAIL);
				}
			}
		};
		// AQuery may answer from a copy it holds for the same URL if that copy is under 5000 ms
		// old, instead of posting again.
		aq.expire(5000);

		aq.header("Accept", "text/html, application/xhtml+xml, */*");
		aq.header("Accept-Language", "ko-KR");
		// With params set, AQuery posts them as a form body, which matches this Content-Type.
		aq.header("Content-Type", "application/x-www-form-urlencoded");
		aq.header("Accept-Encoding", "gzip, deflate");
		aq.header("Cache-Control", "no-cache");
		
		// ASP builds call register_device2.html and other builds call register_device.html; the
		// parameters are the same for both.
		if (BuildConfig.IS_ASP_SERVICE) {
			aq.url(Sync.apiBaseURL + Sync.API_REGISTER_DEVICE2).params(ajaxParam).type(XmlDom.class);
		} else {
			aq.url(Sync.apiBaseURL + Sync.API_REGISTER_DEVICE).params(ajaxParam).type(XmlDom.class);
		}

		ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		dialog.setInverseBackgroundForced(false);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setTitle("기기등록...");

		// progress() shows the dialog while the request runs and dismisses it when the answer
		// arrives.
		aQuery.progress(dialog).ajax(aq);
	}

	/**
	 * Variant of registerDevice that also posts a mobile value. It always stores the returned
	 * client_code, whatever the build, and always calls register_device.html. Its messages follow
	 * registerDevice exactly.
	 */
	public void registerDevice2(final Handler handler, String userid,
			String userpass, String cpcode, String mobile) {
		HashMap<String, String> ajaxParam = new HashMap<String, String>();
		ajaxParam.put("user_id", userid);
		ajaxParam.put("user_pw", userpass);
		ajaxParam.put("device_id", getDeviceID(userid));
		ajaxParam.put("client_code", cpcode);
		ajaxParam.put("mobile", mobile);

		AjaxCallback<XmlDom> aq = new AjaxCallback<XmlDom>() {
			@Override
			public void callback(String url, XmlDom object, AjaxStatus status) {
				if (status.getCode() == Sync.API_SUCCESS) {
					// the response carries the auth key, so only the result code is logged
					Log.d(API_REGISTER_DEVICE, "result_code " + object.attr("result_code"));
					String resultCode = object.attr("result_code");
					String resultMessage = object.child("result_message")
							.text();
					int iResultCode = 0;
					try {
						iResultCode = Integer.parseInt(resultCode);
					} catch (NumberFormatException e) {
						handler.sendEmptyMessage(Sync.DIALOG_RESPONSE_FAIL);
						return;
					}
					if (iResultCode != Sync.API_SUCCESS) {
						dispatchErrorMessage(handler, iResultCode,
								resultMessage);
					} else {
						String authKey = object.child("auth_key").text();
						if (authKey == null || authKey.equals("")) { // 로그인 오류
							handler.sendEmptyMessage(DIALOG_LOGIN_FAIL);
							return;
						}
						// client_code is stored without the empty check that auth_key gets.
						String clientCode = object.child("client_code").text();

						spController.setClientCode(clientCode);
						spController.setAuthKey(authKey);
						spController.setDeviceMode(true);
						spController.setLoginedUserId(1);
						spController.setLoginedUserName(userid);
						handler.sendEmptyMessage(Sync.PROCESS_AFTER_LOGIN);
					}
				} else {
					handler.sendEmptyMessage(Sync.DIALOG_COMMUNICATION_FAIL);
				}
			}
		};
		aq.expire(5000);

		aq.header("Accept", "text/html, application/xhtml+xml, */*");
		aq.header("Accept-Language", "ko-KR");
		aq.header("Content-Type", "application/x-www-form-urlencoded");
		aq.header("Accept-Encoding", "gzip, deflate");
		aq.header("Cache-Control", "no-cache");

		aq.url(Sync.apiBaseURL + Sync.API_REGISTER_DEVICE).params(ajaxParam)
		  				.type(XmlDom.class);

		ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		dialog.setInverseBackgroundForced(false);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setTitle("기기등록...");

		aQuery.progress(dialog).ajax(aq);
	}
	
	/**
	 * Unregisters this device using the stored auth key plus the viewer, OS and model details.
	 * With no auth key it sends DIALOG_AUTH_FAIL at once and makes no request. On success it only
	 * sends CLEAR_APPLICATION_DATA, leaving the removal of local data to the handler.
	 */
	public void revokeDevice(final Handler handler) {
		if (!spController.isThereAuthKey()) {
			handler.sendEmptyMessage(DIALOG_AUTH_FAIL);
			return;
		}

		String authKey = spController.getAuthKey();

		HashMap<String, String> ajaxParam = new HashMap<String, String>();
		ajaxParam.put("auth_key", authKey);
		ajaxParam.put("viewer_version", getViewerVersion());
		ajaxParam.put("os_name", getOSName());
		ajaxParam.put("os_version", getOSVersion());
		ajaxParam.put("model_name", getModelName());

		AjaxCallback<XmlDom> aq = new AjaxCallback<XmlDom>() {
			@Override
			public void callback(String url, XmlDom object, AjaxStatus status) {
				if (status.getCode() == Sync.API_SUCCESS) {
					// parse.
					String resultCode = object.attr("result_code");
					String resultMessage = object.child("result_message")
							.text();
					int iResultCode = 0;
					try {
						iResultCode = Integer.parseInt(resultCode);
					} catch (NumberFormatException e) {
						handler.sendEmptyMessage(Sync.DIALOG_RESPONSE_FAIL);
						return;
					}
					if (iResultCode != Sync.API_SUCCESS) {
						dispatchErrorMessage(handler, iResultCode,
								resultMessage);
					} else {
						Message message = Message.obtain(handler,
								Sync.CLEAR_APPLICATION_DATA, resultMessage);
						handler.sendMessage(message);
					}
				} else {
					handler.sendEmptyMessage(Sync.DIALOG_COMMUNICATION_FAIL);
				}
			}
		};
		aq.expire(5000);

		aq.header("Accept", "text/html, application/xhtml+xml, */*");
		aq.header("Accept-Language", "ko-KR");
		aq.header("Content-Type", "application/x-www-form-urlencoded");
		aq.header("Accept-Encoding", "gzip, deflate");
		aq.header("Cache-Control", "no-cache");

		aq.url(Sync.apiBaseURL + Sync.API_REVOKE_DEVICE).params(ajaxParam)
				.type(XmlDom.class);

		ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		dialog.setInverseBackgroundForced(false);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setTitle("기기해지...");

		aQuery.progress(dialog).ajax(aq);
		return;
	}

	/**
	 * Uploads the reading position of one book and takes no handler. With no auth key it returns
	 * silently, and answers or failures reach only the log.
	 */
	public void setReadingBookInfo(Book book) {
		String authKey = null;
		if (!spController.isThereAuthKey()) {
			return;
		}
		authKey = spController.getAuthKey();

		HashMap<String, String> ajaxParam = new HashMap<String, String>();
		ajaxParam.put("auth_key", authKey);
		ajaxParam.put("book_id", Long.toString(book.getBookId()));
		ajaxParam.put("filename", book.getCurrentChapter());
		ajaxParam.put("last_reading_date", book.getRecentReadTime());
		// Positions are fractions locally and percentages on the server: 0.25 is sent as "25.0",
		// and getReadingBookInfoList divides by 100 to restore it.
		ajaxParam.put("local_position",
				Float.toString(book.getCurrentPercentage() * 100));
		ajaxParam.put("global_position",
				Float.toString(book.getTotalPercentage() * 100));
		ajaxParam.put("reading_time", Long.toString(book.getHistoryReadingTime()));
		ajaxParam.put("model_name", getModelName());

		AjaxCallback<XmlDom> aq = new AjaxCallback<XmlDom>() {
			@Override
			public void callback(String url, XmlDom object, AjaxStatus status) {
				if (status.getCode() == Sync.API_SUCCESS) {
					// parse.
					String resultCode = object.attr("result_code");
					String resultMessage = object.child("result_message").text();
					int iResultCode = 0;
					try {
						iResultCode = Integer.parseInt(resultCode);
					} catch (NumberFormatException e) {
						return;
					}
				} else {
					Log.d(Sync.API_SET_READING_BOOK_INFO, "Communication Fail.");
				}
			}
		};
		aq.expire(5000);

		aq.header("Accept", "text/html, application/xhtml+xml, */*");
		aq.header("Accept-Language", "ko-KR");
		aq.header("Content-Type", "application/x-www-form-urlencoded");
		aq.header("Accept-Encoding", "gzip, deflate");
		aq.header("Cache-Control", "no-cache");

		aq.url(Sync.apiBaseURL + Sync.API_SET_READING_BOOK_INFO)
				.params(ajaxParam).type(XmlDom.class);
		// No progress dialog is attached, so this call also works from an instance built with a
		// Context.
		aQuery.ajax(aq);
	}

	/**
	 * Uploads one bookmark, also without a handler. Unlike setReadingBookInfo, it makes no
	 * isThereAuthKey check, so the request goes out with whatever getAuthKey returns.
	 */
	public void setBookmark(final Bookmark bookmark) {
		String authKey = spController.getAuthKey();

		HashMap<String, String> ajaxParam = new HashMap<String, String>();
		ajaxParam.put("auth_key", authKey);
		ajaxParam.put("book_id", String.valueOf(bookmark.getBookId()));
		ajaxParam.put("book_detail_id", String.valueOf(bookmark.getBookDetailId()));
		ajaxParam.put("bookmark_id", bookmark.getBookmarkId());
		ajaxParam.put("filename", bookmark.getChapter());
		ajaxParam.put("bookmark_date", bookmark.getCreatedTime());
		// Positions are sent as stored, without the ×100 scaling used in setReadingBookInfo, and
		// getBookmark reads them back without scaling too.
		ajaxParam.put("local_position", String.valueOf(bookmark.getPercentage()));
		ajaxParam.put("global_position", String.valueOf(bookmark.getTotalPercentage()));
	
		// the auth key is kept out of the log
		HashMap<String, String> logParam = new HashMap<String, String>(ajaxParam);
		logParam.remove("auth_key");
		Log.d("SyncDebug", logParam.toString());

		AjaxCallback<XmlDom> aq = new AjaxCallback<XmlDom>() {
			@Override
			public void callback(String url, XmlDom object, AjaxStatus status) {
				if (status.getCode() == Sync.API_SUCCESS) {
					// parse
					String resultCode = object.attr("result_code");
					String resultMessage = object.child("result_message").text();
					int iResultCode = 0;
					try {
						iResultCode = Integer.parseInt(resultCode);
					} catch (NumberFormatException e) {
						return;
					}
				} else {
					Log.d(Sync.API_SET_BOOKMARK, "Communication Fail.");
				}
			}
		};
		aq.expire(5000);

		aq.header("Accept", "text/html, application/xhtml+xml, */*");
		aq.header("Accept-Language", "ko-KR");
		aq.header("Content-Type", "application/x-www-form-urlencoded");
		aq.header("Accept-Encoding", "gzip, deflate");
		aq.header("Cache-Control", "no-cache");

		aq.url(Sync.apiBaseURL + Sync.API_SET_BOOKMARK).params(ajaxParam).type(XmlDom.class);
		aQuery.ajax(aq);
	}

	/**
	 * Replaces the local bookmarks of one book with the server's list. On result_code 200 every
	 * stored bookmark of bookId is deleted first and each returned bookmark is then inserted, so a
	 * 200 answer with no bookmark tags leaves the book with none. The handler gets
	 * PROCESS_AFTER_LOGIN with the list only when at least one bookmark was kept; errors and empty
	 * lists send nothing.
	 */
	public void getBookmark(final Handler handler, final long bookId, final String bookDetailId) {
		String authKey = spController.getAuthKey();

		HashMap<String, String> ajaxParam = new HashMap<String, String>();
		ajaxParam.put("auth_key", authKey);
		ajaxParam.put("book_id", Long.toString(bookId));
		ajaxParam.put("book_detail_id", bookDetailId);

		AjaxCallback<XmlDom> aq = new AjaxCallback<XmlDom>() {
			@Override
			public void callback(String url, XmlDom object, AjaxStatus status) {
				if (status.getCode() == Sync.API_SUCCESS) {
					try {
						String resultCode = object.attr("result_code");
						String resultMessage = object.child("result_message").text();
						int iResultCode = 0;
						try {
							iResultCode = Integer.parseInt(resultCode);
						} catch (NumberFormatException e) {
							return;
						}

						// Any other result_code, errors included, leaves the local bookmarks
						// untouched.
						if( iResultCode == 200 ) {
							long book_id = bookId;
							dbController.deleteAllBookmark(book_id);
							
							ArrayList<Bookmark> dataList = new ArrayList<Bookmark>();
							List<XmlDom> bookmarks = object.tags("bookmark");
							for (XmlDom bookmark : bookmarks) {
								String bookmarkId = bookmark.attr("bookmark_id");
								String filename = bookmark.tag("filename").text();
								String local_position = bookmark.tag("local_position").text();
								String global_position = bookmark.tag("global_position").text();
								float localPosition;
								float globalPosition;
								// A bookmark whose positions do not parse as floats is skipped,
								// and the rest are still stored. For example, "12.5" becomes
								// 12.5f, while "" throws and drops that entry.
								try {
									localPosition = Float.parseFloat(local_position);
									globalPosition = Float.parseFloat(global_position);
								} catch (NumberFormatException e) {
									continue;
								}

								Bookmark item = new Bookmark();
								item.setBookmarkId(bookmarkId);
								// bookId and bookDetailId come from the call, not from the answer,
								// so every stored entry belongs to the requested book.
								item.setBookId(bookId);
								item.setBookDetailId(bookDetailId);
								item.setChapter(filename);
								item.setPercentage(localPosition);
								item.setTotalPercentage(globalPosition);

								Log.d("SyncDebug", String.valueOf(item));
								
								dbController.insertBookmark(item);		
								dataList.add(item);
							}
						
							if (dataList.size() > 0) {
								Message message = Message.obtain(handler, Sync.PROCESS_AFTER_LOGIN, dataList);
								handler.sendMessage(message);
							} 
						}
					} catch (Exception error) {
						return;
					}
				}
			}
		};
		aq.expire(5000);

		aq.header("Accept", "text/html, application/xhtml+xml, */*");
		aq.header("Accept-Language", "ko-KR");
		aq.header("Content-Type", "application/x-www-form-urlencoded");
		aq.header("Accept-Encoding", "gzip, deflate");
		aq.header("Cache-Control", "no-cache");

		aq.url(Sync.apiBaseURL + Sync.API_GET_BOOKMARK).params(ajaxParam).type(XmlDom.class);
		aQuery.ajax(aq);

	}	
	
	/**
	 * Fetches the server's last-read positions and merges them into books already in the local
	 * database. A pageAmount of 0 asks for 1000 entries per page. The handler gets
	 * PROCESS_AFTER_LOGIN with the updated Book objects, or API_SUCCESS when none matched or the
	 * server answered 400 or 404.
	 */
	public void getReadingBookInfoList(final Handler handler, int pageNumber,
			int pageAmount) {
		String authKey = null;
		if (!spController.isThereAuthKey()) {
			handler.sendEmptyMessage(DIALOG_AUTH_FAIL);
			return;
		}
		authKey = spController.getAuthKey();

		HashMap<String, String> ajaxParam = new HashMap<String, String>();
		ajaxParam.put("auth_key", authKey);
		ajaxParam.put("page_number", Integer.toString(pageNumber));
		if (pageAmount == 0) {
			ajaxParam.put("page_amount", "1000");
		} else
			ajaxParam.put("page_amount", Integer.toString(pageAmount));

		AjaxCallback<XmlDom> aq = new AjaxCallback<XmlDom>() {
			@Override
			public void callback(String url, XmlDom object, AjaxStatus status) {
				if (status.getCode() == Sync.API_SUCCESS) {
					// parse.
					// change data
					try {
						Log.d(Sync.API_GET_READING_BOOK_INFO_LIST,
								object.toString(4));
						String resultCode = object.attr("result_code");
						String resultMessage = object.child("result_message")
								.text();
						int iResultCode = 0;
						try {
							iResultCode = Integer.parseInt(resultCode);
						} catch (NumberFormatException e) {
							handler.sendEmptyMessage(Sync.DIALOG_RESPONSE_FAIL);
							return;
						}

						if (iResultCode != Sync.API_SUCCESS) {
							// 400 and 404 are read as "nothing to sync" and reported as plain
							// success rather than as errors.
							if (iResultCode == Sync.API_ERROR_PARAMETER
									|| iResultCode == Sync.API_ERROR_NOT_FOUND)
								handler.sendEmptyMessage(Sync.API_SUCCESS);
							else
								dispatchErrorMessage(handler, iResultCode,
										resultMessage);
						} else {
							ArrayList<Book> dataList = new ArrayList<Book>();
							List<XmlDom> books = object
									.tags("reading_book_info");
							// The local list is read once before the loop. indexOf on that list
							// matches each server entry through Book.equals.
							dbController.open();
							ArrayList<Book> existingBookList = dbController
									.getBookList();

							dbController.close();

							for (XmlDom book : books) {
								String book_id = book.attr("book_id");
								String book_detail_id = book
										.attr("book_detail_id");
								String book_type = book.attr("book_type");
								// epub/ epub2/ epub3/ comic/ pdf / audio / apps(mobile
								// apps) / all(web book)
								if (book_type.equalsIgnoreCase("all")) // web book
									book_type = "epub";
								else if (book_type.equalsIgnoreCase("epub"))
									book_type = "epub";
								else if (book_type.equalsIgnoreCase("epub2"))
									book_type = "epub";
								else if (book_type.equalsIgnoreCase("epub3"))
									book_type = "epub";
								else if (book_type.equalsIgnoreCase("comic"))
									book_type = "comic";
								else if (book_type.equalsIgnoreCase("pdf"))
									book_type = "pdf";
								else if (book_type.equalsIgnoreCase("audio"))
									book_type = "audio";
								else if (book_type.equalsIgnoreCase("apps"))
									book_type = "apps";

								String filename = book.tag("filename").text();
								String recentReadTime = book.tag("reading_time")
										.text();
								// An empty reading_time becomes "0" so that the Long.parseLong
								// below does not throw. Any other unparsable value throws there
								// and, through the outer catch, fails the whole response with
								// DIALOG_RESPONSE_FAIL.
								if( recentReadTime.length() == 0 ) 
									recentReadTime = "0";

								String lastReadingDate = book
										.tag("last_reading_date").text();
								String last_position = book.tag("local_position")
										.text();
								if(last_position.length()==0) last_position = "0";
									
								float last_reading_position = (float) 0;
								// Server percentages are turned back into fractions, so "42.5"
								// becomes 0.425f. An entry whose position does not parse is
								// skipped rather than failing the whole response.
								try {
									 last_reading_position = Float.parseFloat(last_position)/ 100;
								} catch (NumberFormatException e) {
									System.out.println("예외 발생");
									continue;
								}															
	
								String global_position = book.tag("global_position").text();
								if (global_position.length() == 0) {global_position = "0";}
								float global_reading_position = (float) 0;
								try {
								global_reading_position = Float.parseFloat(global_position)/ 100;
								} catch (NumberFormatException e) {
									System.out.println("예외 발생");
									continue;
								} 					
								
								Book item = new Book();
								try {
								item.setBookId(Long.parseLong(book_id));
								} catch (NumberFormatException e) {
									System.out.println("예외 발생");
									continue;
								} 				
								
								// Books missing from the local database are skipped. A match is
								// replaced by the stored object, so the setters below change the
								// instances that getBookList returned.
								int index = existingBookList.indexOf(item);
								if (index == -1)
									continue;
								item = existingBookList.get(index);
								
								item.setBookDetailId(book_detail_id);
								item.setCurrentChapter(filename);
								item.setCurrentPercentage(last_reading_position);
								item.setTotalPercentage(global_reading_position);
								item.setRecentReadTime(lastReadingDate);
								// setReadingTime takes the reading_time value, while
								// setRecentReadTime above takes last_reading_date.
								item.setReadingTime(Long.parseLong(recentReadTime));
								
								dataList.add(item);
							}
							if (dataList.size() > 0) {
								Message message = Message.obtain(handler,
										Sync.PROCESS_AFTER_LOGIN, dataList);
								handler.sendMessage(message);
							} else {
								handler.sendEmptyMessage(Sync.API_SUCCESS);
							}
						}
					} catch (Exception error) {
						handler.sendEmptyMessage(Sync.DIALOG_RESPONSE_FAIL);
						return;
					}
				} else {
					handler.sendEmptyMessage(Sync.DIALOG_COMMUNICATION_FAIL);
				}
			}
		};
		aq.expire(5000);

		aq.header("Accept", "text/html, application/xhtml+xml, */*");
		aq.header("Accept-Language", "ko-KR");
		aq.header("Content-Type", "application/x-www-form-urlencoded");
		aq.header("Accept-Encoding", "gzip, deflate");
		aq.header("Cache-Control", "no-cache");

		aq.url(Sync.apiBaseURL + Sync.API_GET_READING_BOOK_INFO_LIST)
				.params(ajaxParam).type(XmlDom.class);
		aQuery.ajax(aq);
	}

	/**
	 * Fetches expiry dates for the user's books and sets each as the due time of the matching
	 * local Book. Paging and the 400/404 handling follow getReadingBookInfoList. The success
	 * message is PROCESS_AFTER_LOGIN + 400, which is 500, with the list in obj.
	 */
	public void getBookInfoAllList(final Handler handler, int pageNumber,
			int pageAmount) {
		String authKey = null;
		if (!spController.isThereAuthKey()) {
			handler.sendEmptyMessage(DIALOG_AUTH_FAIL);
			return;
		}
		authKey = spController.getAuthKey();

		HashMap<String, String> ajaxParam = new HashMap<String, String>();
		ajaxParam.put("auth_key", authKey);
		ajaxParam.put("page_number", Integer.toString(pageNumber));
		if (pageAmount == 0) {
			ajaxParam.put("page_amount", "1000");
		} else
			ajaxParam.put("page_amount", Integer.toString(pageAmount));

		AjaxCallback<XmlDom> aq = new AjaxCallback<XmlDom>() {
			@Override
			public void callback(String url, XmlDom object, AjaxStatus status) {
				Log.d("SyncLog", "getBookInfoAllList[" + status.getCode() + "]"
						+ status.getMessage() + "]");
				if (status.getCode() == Sync.API_SUCCESS) {
					// parse.
					// change data
					try {
						Log.d(Sync.API_BOOK_INFO_ALL_LIST, object.toString(4));
						String resultCode = object.attr("result_code");
						String resultMessage = object.child("result_message")
								.text();
						int iResultCode = 0;
						try {
							iResultCode = Integer.parseInt(resultCode);
						} catch (NumberFormatException e) {
							handler.sendEmptyMessage(Sync.DIALOG_RESPONSE_FAIL);
							return;
						}
						if (iResultCode != Sync.API_SUCCESS) {
							if (iResultCode == Sync.API_ERROR_PARAMETER
									|| iResultCode == Sync.API_ERROR_NOT_FOUND) // 404
																				// api란
								// 없다는
								// 의미.
								handler.sendEmptyMessage(Sync.API_SUCCESS);
							else
								dispatchErrorMessage(handler, iResultCode,
										resultMessage);
						} else {
							ArrayList<Book> dataList = new ArrayList<Book>();
							List<XmlDom> books = object.tags("book_info_all");
							dbController.open();
							ArrayList<Book> existingBookList = dbController
									.getBookList();
							dbController.close();

							for (XmlDom book : books) {
								String book_id = book.attr("book_id");
								String expire_date = book.tag("expire_date")
										.text();
								// A missing or empty expire_date becomes a fixed date in the year
								// 9999, so every kept entry carries a due time.
								if (expire_date == null || expire_date.equals("")) {
									expire_date = "9999-12-31 23:59:59"; 
								}
								Log.d("SyncLog", "expire_date : " + expire_date);
								Book item = new Book();
								// Unlike getReadingBookInfoList, a single unparsable book_id
								// abandons the whole response with DIALOG_RESPONSE_FAIL and sends
								// no list.
								try {
									item.setBookId(Long.parseLong(book_id));
								} catch (NumberFormatException e) {
									handler.sendEmptyMessage(Sync.DIALOG_RESPONSE_FAIL);
									return;
								}
								
								int index = existingBookList.indexOf(item);
								if (index == -1)
									continue;
								item = existingBookList.get(index);
								
								item.setDueTime(expire_date);
								dataList.add(item);
							}
							if (dataList.size() > 0) {
								Message message = Message.obtain(handler,
										Sync.PROCESS_AFTER_LOGIN + 400, dataList);
								handler.sendMessage(message);
							} else {
								handler.sendEmptyMessage(Sync.API_SUCCESS);
							}
						}
					} catch (Exception error) {
						handler.sendEmptyMessage(Sync.DIALOG_RESPONSE_FAIL);
						return;
					}
				} else {
					handler.sendEmptyMessage(Sync.DIALOG_COMMUNICATION_FAIL);
				}
			}
		};
		aq.expire(5000);

		aq.header("Accept", "text/html, application/xhtml+xml, */*");
		aq.header("Accept-Language", "ko-KR");
		aq.header("Content-Type", "application/x-www-form-urlencoded");
		aq.header("Accept-Encoding", "gzip, deflate");
		aq.header("Cache-Control", "no-cache");

		aq.url(Sync.apiBaseURL + Sync.API_BOOK_INFO_ALL_LIST)
				.params(ajaxParam).type(XmlDom.class);
		aQuery.ajax(aq);
	}

	/**
	 * Uploads one diary entry; isEnableNetwork picks how results are reported. When it is true, as
	 * from syncDiary, success clears the insert flag, saves the diary locally and sends nothing to
	 * the handler. When it is false, the handler gets what 0 on success and 1 on any server or
	 * HTTP failure. isSingleDevice decides whether update_date is posted.
	 */
	public void setDiary(final Handler handler, final Diary diary, Book book,
			boolean isSingleDevice, boolean isEnableNetwork) {
		if (!spController.isThereAuthKey()) {
			handler.sendEmptyMessage(DIALOG_AUTH_FAIL);
			return;
		}
		String authKey = spController.getAuthKey();

		HashMap<String, String> ajaxParam = new HashMap<String, String>();
		ajaxParam.put("auth_key", authKey);
		ajaxParam.put("book_id", Long.toString(book.getBookId()));
		ajaxParam.put("book_detail_id", book.getBookDetailId());
		ajaxParam.put("diary_id", diary.getDiaryId());

		// Diary types 0 to 3 map to named server types; any other value, for example 7, is posted
		// as "all".
		switch (diary.getType()) {
		case 0:
			ajaxParam.put("diary_type", "note");
			break;
		case 1:
			ajaxParam.put("diary_type", "sympathy");
			break;
		case 2:
			ajaxParam.put("diary_type", "memo");
			break;
		case 3:
			ajaxParam.put("diary_type", "highlight");
			break;
		default:
			ajaxParam.put("diary_type", "all");
		}

		// The same contents go out as both quotation and draft, and getDiaryList reads quotation
		// back.
		ajaxParam.put("quotation", diary.getContents());
		ajaxParam.put("draft", diary.getContents());
		ajaxParam.put("create_date", diary.getCreatedTime());
		if (isSingleDevice)
			ajaxParam.put("update_date", diary.getUpdatedTime());

		AjaxCallback<XmlDom> aq = new AjaxCallback<XmlDom>() {
			@Override
			public void callback(String url, XmlDom object, AjaxStatus status) {
				if (status.getCode() == Sync.API_SUCCESS) {
					Log.d(Sync.API_SET_BOOK_DIARY, object.toString(4));
					// parse.
					// change data
					int resultCode;

					String diaryResultCode = object.attr("result_code");
					String resultMessage = object.child("result_message")
							.text();
					// An unreadable result_code ends the callback without a handler message, in
					// either mode.
					try {
						resultCode = Integer.parseInt(diaryResultCode);
					} catch (NumberFormatException e) {
						e.printStackTrace();
						return;
					}

					if (isEnableNetwork) {
						if (resultCode == Sync.API_SUCCESS) {
							diary.setInsertFlag(0);
							dbController.open();
							dbController.updateDiary(diary);
							dbController.close();
						}
					} else {
						Message message;
						if (resultCode == Sync.API_SUCCESS)
							message = Message.obtain(handler, 0);
						else
							message = Message.obtain(handler, 1);
						handler.sendMessage(message);
					}
				} else {
					if (!isEnableNetwork) {
						Message message = Message.obtain(handler, 1);
						handler.sendMessage(message);
					}
				}
			}
		};
		aq.expire(5000);

		aq.header("Accept", "text/html, application/xhtml+xml, */*");
		aq.header("Accept-Language", "ko-KR");
		aq.header("Content-Type", "application/x-www-form-urlencoded");
		aq.header("Accept-Encoding", "gzip, deflate");
		aq.header("Cache-Control", "no-cache");

		// a URL of its own, as in getDiaryList: syncDiary sends several at once
		aq.url(Sync.apiBaseURL + Sync.API_SET_BOOK_DIARY + "?diary_id=" + diary.getDiaryId()).params(ajaxParam)
				.type(XmlDom.class);
		aQuery.ajax(aq);
	}

	/**
	 * Pulls the notes of each given book and inserts the ones the device lacks. One request is
	 * queued per book, so the handler gets one API_SUCCESS message per book, whether or not the
	 * request succeeded, except when result_code does not parse. An empty list queues nothing and
	 * sends nothing.
	 */
	public void getDiaryList(final Handler handler, ArrayList<Book> myBookList) {
		if (!spController.isThereAuthKey()) {
			handler.sendEmptyMessage(DIALOG_AUTH_FAIL);
			return;
		}

		for (Book book : myBookList) {
			// The auth key is read again for each book, after the single check made above the
			// loop.
			String authKey = spController.getAuthKey();

			HashMap<String, String> ajaxParam = new HashMap<String, String>();
			ajaxParam.put("auth_key", authKey);
			ajaxParam.put("book_id", Long.toString(book.getBookId()));
			ajaxParam.put("book_detail_id", book.getBookDetailId());
			ajaxParam.put("diary_type", "note");

			AjaxCallback<XmlDom> aq = new AjaxCallback<XmlDom>() {
				@Override
				public void callback(String url, XmlDom object,
						AjaxStatus status) {
					if (status.getCode() == Sync.API_SUCCESS) {
						Log.d(Sync.API_GET_BOOK_DIARY, object.toString(4));
						// parse.
						int resultCode;
						List<XmlDom> diaries;

						String diaryResultCode = object.attr("result_code");
						String resultMessage = object.child("result_message")
								.text();
						try {
							resultCode = Integer.parseInt(diaryResultCode);
						} catch (NumberFormatException e) {
							e.printStackTrace();
							return;
						}
						// Only note tags are read, matching the diary_type "note" that was posted.
						diaries = object.tags("note");

						if (resultCode == Sync.API_SUCCESS) {
							// received notes that the device lacks are stored locally
							dbController.open();
							for (XmlDom diary : diaries) {
								// A note already stored under the same diary_id is not replaced;
								// only unknown ids are inserted.
								if (dbController.getDiary(diary.attr("diary_id")) == null) {
									Diary note = new Diary();
									note.setDiaryId(diary.attr("diary_id"));
									note.setBookId(book.getBookId());
									note.setTitle(book.getTitle());
									note.setContents(diary.text("quotation"));
									note.setCreatedTime(diary.text("create_date"));
									// A new note starts with its update time equal to its create
									// time. Its group key is the create time formatted with
									// DIARY_GROUP_KEY_FORMATTER.
									note.setUpdatedTime(note.getCreatedTime());
									note.setGroupKey(DateUtil.toFormattedString(Diary.DIARY_GROUP_KEY_FORMATTER, note.getCreatedTime()));
									dbController.insertDiary(note);
								}
							}
							dbController.close();
						}

						Message message = Message.obtain(handler,
								Sync.API_SUCCESS);
						handler.sendMessage(message);
					} else {
						Message message = Message.obtain(handler,
								Sync.API_SUCCESS);
						handler.sendMessage(message);
					}
				}
			};
			aq.expire(5000);

			aq.header("Accept", "text/html, application/xhtml+xml, */*");
			aq.header("Accept-Language", "ko-KR");
			aq.header("Content-Type", "application/x-www-form-urlencoded");
			aq.header("Accept-Encoding", "gzip, deflate");
			aq.header("Cache-Control", "no-cache");

			// AQuery spools an XML answer to a file named by its URL: a URL of its own keeps each book's answer apart
			aq.url(Sync.apiBaseURL + Sync.API_GET_BOOK_DIARY + "?book_id=" + book.getBookId())
					.params(ajaxParam).type(XmlDom.class);
			aQuery.ajax(aq);
		}
	}

	/**
	 * Deletes one diary entry on the server, using the same two reporting modes as setDiary; in
	 * network mode a 200 result_code also deletes the local row. Unlike setDiary, diary_type is
	 * posted as the integer type, so type 2 is sent as "2".
	 */
	public void removeDiary(final Handler handler, final Diary diary,
			Book book, boolean isEnableNetwork) {
		if (!spController.isThereAuthKey()) {
			handler.sendEmptyMessage(DIALOG_AUTH_FAIL);
			return;
		}

		String authKey = spController.getAuthKey();

		HashMap<String, String> ajaxParam = new HashMap<String, String>();
		ajaxParam.put("auth_key", authKey);
		ajaxParam.put("book_id", Long.toString(book.getBookId()));
		ajaxParam.put("book_detail_id", book.getBookDetailId());
		ajaxParam.put("diary_id", diary.getDiaryId());
		ajaxParam.put("diary_type", Integer.toString(diary.getType()));

		AjaxCallback<XmlDom> aq = new AjaxCallback<XmlDom>() {
			@Override
			public void callback(String url, XmlDom object, AjaxStatus status) {
				if (status.getCode() == Sync.API_SUCCESS) {
					Log.d(Sync.API_REMOVE_BOOK_DIARY, object.toString(4));
					// parse.
					// change data
					int resultCode;

					String diaryResultCode = object.attr("result_code");
					String resultMessage = object.child("result_message")
							.text();
					try {
						resultCode = Integer.parseInt(diaryResultCode);
					} catch (NumberFormatException e) {
						e.printStackTrace();
						return;
					}

					if (isEnableNetwork) {
						if (resultCode == Sync.API_SUCCESS) {
							dbController.open();
							dbController.deleteDiary(diary.getDiaryId());
							dbController.close();
						}
					} else {
						Message message;
						if (resultCode == Sync.API_SUCCESS)
							message = Message.obtain(handler, 0);
						else
							message = Message.obtain(handler, 1);
						handler.sendMessage(message);
					}
				} else {
					if (!isEnableNetwork) {
						Message message = Message.obtain(handler, 1);
						handler.sendMessage(message);
					}
				}
			}
		};
		aq.expire(5000);

		aq.header("Accept", "text/html, application/xhtml+xml, */*");
		aq.header("Accept-Language", "ko-KR");
		aq.header("Content-Type", "application/x-www-form-urlencoded");
		aq.header("Accept-Encoding", "gzip, deflate");
		aq.header("Cache-Control", "no-cache");

		aq.url(Sync.apiBaseURL + Sync.API_REMOVE_BOOK_DIARY + "?diary_id=" + diary.getDiaryId())
				.params(ajaxParam).type(XmlDom.class);
		aQuery.ajax(aq);
	}

	/**
	 * Fetches notices with the stored auth key and a fixed lib_code, then ends with NOTICE_AVAIL.
	 * A 400 or 404 result gives API_SUCCESS instead, and the other failures use the same codes as
	 * the list calls.
	 */
	public void getNoticeList(final Handler handler) {
		if (!spController.isThereAuthKey()) {
			handler.sendEmptyMessage(DIALOG_AUTH_FAIL);
			return;
		}
		String authKey = spController.getAuthKey();

		HashMap<String, String> ajaxParam = new HashMap<String, String>();
		ajaxParam.put("auth_key", authKey);
		ajaxParam.put("lib_code", "knou");

		AjaxCallback<XmlDom> aq = new AjaxCallback<XmlDom>() {
			@Override
			public void callback(String url, XmlDom object, AjaxStatus status) {

				Log.d("SyncLog", "getNoticeList[" + status.getCode() + "]"
						+ status.getMessage() + "]");
				if (status.getCode() == Sync.API_SUCCESS) {
					try {
						Log.d(Sync.API_GET_NOTICE_INFO, object.toString(4));
						String resultCode = object.attr("result_code");
						String resultMessage = object.child("result_message")
								.text();
						int iResultCode = 0;
						try {
							iResultCode = Integer.parseInt(resultCode);
						} catch (NumberFormatException e) {
							handler.sendEmptyMessage(Sync.DIALOG_RESPONSE_FAIL);
							return;
						}
						if (iResultCode != Sync.API_SUCCESS) {
							if (iResultCode == Sync.API_ERROR_PARAMETER
									|| iResultCode == Sync.API_ERROR_NOT_FOUND)
								handler.sendEmptyMessage(Sync.API_SUCCESS);
							else
								dispatchErrorMessage(handler, iResultCode,
										resultMessage);
						} else {
							List<XmlDom> notice1 = object
									.tags("notice_all_list");
							dbController.open();
							ArrayList<Notice> existingNoticeList = dbController
									.getNoticeList();

							dbController.close();

							for (XmlDom notice : notice1) {
								String noticeid = notice.attr("noticeid");
								String title = notice.attr("title");
								String contents = notice.attr("contents");

								Notice item = new Notice();
								try {
									item.setId(noticeid);
								} catch (NumberFormatException e) {
									handler.sendEmptyMessage(Sync.DIALOG_RESPONSE_FAIL);
									return;
								}
								
								// Only notices already stored locally are matched. Their title and
								// contents are set on the objects that getNoticeList returned.
								int index = existingNoticeList.indexOf(item);
								if (index == -1)
									continue;
								item = existingNoticeList.get(index);
								
								item.setTitle(title);
								item.setContents(contents);
							}

							Log.d("SyncLog", "Send message" + Sync.NOTICE_AVAIL);
							handler.sendEmptyMessage(Sync.NOTICE_AVAIL);
						}
					} catch (Exception error) {
						handler.sendEmptyMessage(Sync.DIALOG_RESPONSE_FAIL);
						return;
					}
				} else {
					handler.sendEmptyMessage(Sync.DIALOG_COMMUNICATION_FAIL);
				}
			}
		};
		aq.expire(5000);

		aq.header("Accept", "text/html, application/xhtml+xml, */*");
		aq.header("Accept-Language", "ko-KR");
		aq.header("Content-Type", "application/x-www-form-urlencoded");
		aq.header("Accept-Encoding", "gzip, deflate");
		aq.header("Cache-Control", "no-cache");

		aq.url(Sync.apiNoticeURL + Sync.API_GET_NOTICE_INFO)
				.params(ajaxParam).type(XmlDom.class);
		aQuery.ajax(aq);
	}

	/**
	 * Fetches the company list without an auth key or any parameters and rewrites the local
	 * company table from it. Each kept company is sent at once as NOTICE_AVAIL + 1, which is 3389,
	 * with the Company in obj, and NOTICE_AVAIL closes the batch. A 400 or 404 result gives
	 * API_SUCCESS instead.
	 */
	public void getCompanyinfo(final Handler handler) {
		HashMap<String, String> ajaxParam = new HashMap<String, String>();

		AjaxCallback<XmlDom> aq = new AjaxCallback<XmlDom>() {
			@Override
			public void callback(String url, XmlDom object, AjaxStatus status) {

				Log.d("SyncLog", "getCompanyInfo[" + status.getCode() + "]"
						+ status.getMessage() + "]");
				if (status.getCode() == Sync.API_SUCCESS) {
					try {
						Log.d(Sync.API_GET_COMPANY_INFO, object.toString(4));
						String resultCode = object.attr("result_code");
						String resultMessage = object.child("result_message")
								.text();
						int iResultCode = 0;
						try {
							iResultCode = Integer.parseInt(resultCode);
						} catch (NumberFormatException e) {
							handler.sendEmptyMessage(Sync.DIALOG_RESPONSE_FAIL);
							return;
						}
						if (iResultCode != Sync.API_SUCCESS) {
							if (iResultCode == Sync.API_ERROR_PARAMETER
									|| iResultCode == Sync.API_ERROR_NOT_FOUND)
								handler.sendEmptyMessage(Sync.API_SUCCESS);
							else
								dispatchErrorMessage(handler, iResultCode,
										resultMessage);
						} else {
							List<XmlDom> dirInool = object.tags("company_list");
							ArrayList<Company> dataList = new ArrayList<Company>();
							// i counts the kept companies. While it is 0, each entry clears the
							// table before inserting, so the table is emptied until the first kept
							// entry is stored. Trace for [excluded, A, B]: the excluded entry
							// clears the table; A clears it again and is inserted with i still 0;
							// then B is inserted.
							int i = 0;
							for (XmlDom company : dirInool) {
								dbController.open();

								Company item = new Company();
								String code = company.attr("cp_code");
								String name = company.attr("cp_name");
								String cplogo = company.attr("cp_logo");
								String cpoption = company.attr("cp_loption");
								// A null cp_logo value becomes default.png.
								if (cplogo == null)
									cplogo = "default.png";

								item.setCode(code);
								item.setName(name);
								item.setCpLogo(cplogo);
								item.setLoption(cpoption);
								if( i == 0 ) dbController.deleteCompanyList();
								// A company whose name equals this fixed literal is neither stored
								// nor sent to the handler.
								if( !"예시회사".equals(item.getName()) )
								dbController.insertCompany(item);

								Log.d("SyncLog", "[" + i + "][" + code + "][" + name
										+ "][" + cplogo + "][" + cpoption
										+ "]");

								// A fresh Company with the same fields is sent to the handler,
								// separate from the instance passed to insertCompany.
								item = new Company();
								item.setCode(code);
								item.setName(name);
								item.setCpLogo(cplogo);
								item.setLoption(cpoption);
								// The excluded entry closes the database before continue, so that
								// every open() at the top of the loop is paired with a close().
								if( "예시회사".equals(item.getName()) ) {
									dbController.close();
									continue;
								}
								dataList.add(item);
								i++;
								
								dbController.close();
							
								if (dataList.size() > 0) {
									Message message = Message.obtain(handler,
											Sync.NOTICE_AVAIL+1, item);
									handler.sendMessage(message);
								} else {
									handler.sendEmptyMessage(3340);
								}
							}

							Log.d("SyncLog", "Send message[" + Sync.NOTICE_AVAIL
									+ "]");
							handler.sendEmptyMessage(Sync.NOTICE_AVAIL);
						}
					} catch (Exception error) {
						handler.sendEmptyMessage(Sync.DIALOG_RESPONSE_FAIL);
						return;
					}
				} else {
					handler.sendEmptyMessage(Sync.DIALOG_COMMUNICATION_FAIL);
				}
			}
		};
		aq.expire(5000);

		aq.header("Accept", "text/html, application/xhtml+xml, */*");
		aq.header("Accept-Language", "ko-KR");
		aq.header("Content-Type", "application/x-www-form-urlencoded");
		aq.header("Accept-Encoding", "gzip, deflate");
		aq.header("Cache-Control", "no-cache");

		aq.url(Sync.apiBaseURL + Sync.API_GET_COMPANY_INFO).params(ajaxParam)
				.type(XmlDom.class);
		aQuery.ajax(aq);
	}

	/**
	 * Pushes pending local diary changes. Entries with deleteFlag 1 go to removeDiary and all
	 * others go to setDiary, both in network mode, so their results update the local database
	 * instead of messaging the handler. The book of each diary is read from the database to supply
	 * its ids.
	 */
	public void syncDiary(final Handler handler, ArrayList<Diary> syncDiaryList) {

		for (Diary diary : syncDiaryList) {
			if (diary.getDeleteFlag() == 1) {
				dbController.open();
				Book book = dbController.getBook(diary.getBookId());
				dbController.close();

				removeDiary(handler, diary, book, true);
			} else {
				dbController.open();
				Book book = dbController.getBook(diary.getBookId());
				dbController.close();

				setDiary(handler, diary, book, true, true);
			}
		}
		// At this point the requests are only queued, so PROCESS_AFTER_LOGIN can reach the handler
		// before any of their answers arrive.
		Message message = Message.obtain(handler, Sync.PROCESS_AFTER_LOGIN);
		handler.sendMessage(message);
	}

	/**
	 * Turns a non-200 result_code into a handler message with resultMessage in obj. For example,
	 * 403 gives DIALOG_DEVICE_FULL_ERROR (10403), 9012 passes through as 9012, and any unlisted
	 * code, such as 103, gives DIALOG_UNKNOWN_ERROR (11000).
	 */
	private void dispatchErrorMessage(Handler handler, int resultCode,
			String resultMessage) {
		int errorType;

		switch (resultCode) {
		case Sync.API_ERROR_PARAMETER:
			errorType = Sync.DIALOG_PARAMETER_ERROR;
			break;
		case Sync.API_ERROR_USERINFO:
			// An auth failure also switches device mode off; registration is what sets it to true.
			spController.setDeviceMode(false);
			errorType = Sync.DIALOG_USERINFO_ERROR;
			break;
		case Sync.API_ERROR_DEVICE_ID:
			errorType = Sync.DIALOG_DEVICE_ID_ERROR;
			break;
		case Sync.API_ERROR_DEVICE_FULL:
			errorType = Sync.DIALOG_DEVICE_FULL_ERROR;
			break;
		case Sync.API_ERROR_NOT_FOUND:
			errorType = Sync.DIALOG_NOT_FOUND_ERROR;
			break;
		case Sync.API_ERROR_ABSENCE:// 휴학
			errorType = Sync.DIALOG_ABSENCE_ERROR;
			break;
		case Sync.API_ERROR_UNREGIST:// 미등록
			errorType = Sync.DIALOG_UNREGISTER_ERROR;
			break;
		case Sync.API_ERROR_ENROLL:// 등록
			errorType = Sync.DIALOG_ENROLL_ERROR;
			break;
		case Sync.API_ERROR_GRADUATION:// 졸업
			errorType = Sync.DIALOG_GRADUATION_ERROR;
			break;
		case Sync.API_ERROR_INTERNAL_SERVER:
			errorType = Sync.DIALOG_INTERNAL_SERVER_ERROR;
			break;
		case Sync.API_ERROR_FIRST_LOGIN:
			errorType = Sync.DIALOG_FIRST_LOGIN_ERROR;
			break;
		default:
			errorType = Sync.DIALOG_UNKNOWN_ERROR;
			break;
		}
		// The server's text rides along as obj, so the handler can show it with the error.
		Message msg = Message.obtain(handler, errorType, resultMessage);
		handler.sendMessage(msg);

	}

	/**
	 * Writes two uppercase hex digits per byte, high nibble first, giving a string twice as long
	 * as the input. Each byte is promoted to int and masked, so negative bytes work too: 0xFF (-1)
	 * gives "FF", and 0x3C gives "3C".
	 */
	public static String toHexString(byte[] rawBytes) {
		StringBuilder hex = new StringBuilder(2 * rawBytes.length);

		for (byte byt : rawBytes) {
			hex.append(HEXES.charAt((byt & 0xF0) >> 4)).append(
					HEXES.charAt((byt & 0x0F)));
		}

		return hex.toString();
	}

	/**
	 * Returns the MD5 of the key's bytes in the platform default charset as 32 lowercase hex
	 * characters. A null key gives an empty string, and if MD5 is unavailable the catch leaves id
	 * empty as well.
	 */
	public String getDeviceID(String key) {
		String id = "";
		if (key == null)
			return id;

		byte[] strByte = key.getBytes();
		try {
			MessageDigest md5 = MessageDigest
					.getInstance("MD5");
			md5.reset();
			md5.update(strByte);
			id = Sync.toHexString(md5.digest());
			id = id.toLowerCase();
		} catch (NoSuchAlgorithmException ex) {

		}
		return id;
	}

	/**
	 * Uses the same MD5 hashing as getDeviceID but keeps the uppercase digits. A null coverURL
	 * throws NullPointerException from getBytes.
	 */
	public static String getFilenameFromURL(String coverURL) {
		String fileName = "";
		byte[] strByte = coverURL.getBytes();
		MessageDigest md5;
		try {
			md5 = MessageDigest.getInstance("MD5");
			md5.reset();
			md5.update(strByte);
			fileName = Sync.toHexString(md5.digest());
		} catch (NoSuchAlgorithmException ex) {

		}

		return fileName;
	}

	public String getOSVersion() {
		return android.os.Build.VERSION.RELEASE;
	}

	/**
	 * Reads versionName from this app's PackageInfo, and reports "0.0.0" if the package cannot be
	 * found.
	 */
	public String getViewerVersion() {
		String verName;
		// the Context constructor leaves activity unset
		Context source = activity != null ? activity : context;
		try {
			String packageName = source.getPackageName();
			PackageManager packageManager = source.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(packageName,
					0);
			verName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			verName = "0.0.0";
		}
		return verName;
	}

	public static String getModelName() {
		String model;

		model = android.os.Build.MODEL;

		return model;
	}

	/**
	 * Returns "T" only for a default display of exactly 800 by 1232 pixels, otherwise "P".
	 * getWidth and getHeight follow the current orientation, so the same screen in landscape, at
	 * 1232 by 800, gives "P".
	 */
	public static String getDeviceType(Activity activity) {
		String type;

		WindowManager w = (WindowManager) activity
				.getSystemService(Context.WINDOW_SERVICE);
		Display d = w.getDefaultDisplay();
		@SuppressWarnings("deprecation")
		int width = d.getWidth();
		@SuppressWarnings("deprecation")
		int height = d.getHeight();

		if ((width == 800) && (height == 1232))
			type = "T";
		else
			type = "P";

		return type;
	}

	/**
	 * The OS name, viewer name and versionName are joined with commas. Both constructors install
	 * the result as the AjaxCallback agent for all requests.
	 */
	public String getUserAgentName() {
		return getOSName() + "," + getViewerName() + ","	+ getViewerVersion();
	}

	public String getOSName() {
		return "Andorid";
	}

	public String getViewerName() {
		return "Example E-Book viewer for Android";
	}

	/**
	 * The body is empty: the call makes no request and sends no handler message.
	 */
	public void setBookSecure(final Handler handler, long bookId,
			String bookDetailId,
			boolean isSecure, String pass) { // dummy
	}

	/**
	 * Returns at once, with no request and no handler message.
	 */
	public void setBookSecurePassword(Handler handler, String string) {
		return;
		
	}	
	

}
