/*
 * Api is an Android Handler that talks to a library server's XML endpoints and reports results
 * back as Message codes. Each request method builds a form parameter map, usually carrying the
 * auth key stored in shared preferences, and sets the same headers on every call. It sends the
 * request asynchronously through AQuery. Its callback parses result_code and routes failures
 * through dispatchErrorMessage. Some callbacks merge server records into Book, Notice or Company
 * objects loaded from the local database and pass the changed objects to the caller-supplied
 * Handler. Api also forwards every message it receives to a weakly held listener, and
 * registerDevice must store an auth key before the calls guarded by isThereAuthKey can reach the
 * network.
 */
package com.mileno.B2BLib.ebook0010.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import android.app.FragmentManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.XmlDom;
import com.mileno.B2BLib.ebook0010.BaseApplication;
import com.mileno.B2BLib.ebook0010.BuildConfig;
import com.mileno.B2BLib.ebook0010.base.BaseActivity;
import com.mileno.B2BLib.ebook0010.model.Book;
import com.mileno.B2BLib.ebook0010.model.Company;
import com.mileno.B2BLib.ebook0010.model.Notice;
import com.mileno.B2BLib.ebook0010.storage.DbController;
import com.mileno.B2BLib.ebook0010.storage.SharedPreferenceController;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import javax.net.ssl.SSLContext;

/**
 * Extending Handler lets an Api instance act as a message target itself, and handleMessage hands
 * every message on to the current listener.
 */
public class Api extends Handler {
    // 메시지 전달을 위한 리스너 인터페이스
    public interface ApiListener {
        /**
         * handleMessage calls handleApiMessage for each message Api receives, and currentActivity
         * calls getApiActivity to get the context for progress dialogs.
         */
        void handleApiMessage(Message msg);
        FragmentManager getApiFragmentManager();
        BaseActivity getApiActivity();
    }

    public static String checklogintype = "";

    //==============================================================================================
    // API에서 사용할 메시지 목록
    //----------------------------------------------------------------------------------------------
    // Success(200 OK)
    public static final int API_SUCCESS                     = 200;
    // Errors
    public static final int API_ERROR_PARAMETER			= 400;
    /**
     * These are compared with the integer parsed from the response's result_code attribute, and
     * dispatchErrorMessage maps each of them to the dialog code 10000 higher, so 401 becomes 10401
     * and 500 becomes 10500.
     */
    public static final int API_ERROR_USERINFO				= 401;
    public static final int API_ERROR_DEVICE_ID				= 402;
    public static final int API_ERROR_DEVICE_FULL			= 403;
    public static final int API_ERROR_NOT_FOUND			    = 404;
    public static final int API_ERROR_INTERNAL_SERVER		= 500;
    public static final int API_ERROR_PARSER1				= -103;
    public static final int API_ERROR_PARSER2				= 103;
    public static final int API_ERROR_PARSER3				= -104;
    public static final int API_ERROR_PARSER4				= 104;

    // The messages relate to the communication.
    public static final int DIALOG_COMMUNICATION_FAIL		= 10000;
    /**
     * DIALOG_AUTH_FAIL is sent before any network call when no auth key is stored.
     * DIALOG_LOGIN_FAIL is sent when registration returns 200 but an empty auth_key.
     * DIALOG_RESPONSE_FAIL is sent when result_code is not an integer or parsing throws.
     */
    public static final int DIALOG_AUTH_FAIL				= 10001;
    public static final int DIALOG_DATA_NETWORK_NOT_AVAILABLE = 10002;
    public static final int DIALOG_LOGIN_FAIL			    = 10003;
    public static final int DIALOG_LOGOUT_FAIL				= 10006;
    public static final int DIALOG_RESPONSE_FAIL			= 10008;
    public static final int DIALOG_DOWNLOAD_FAIL			= 10007;
    // The messages relate to the API Errors
    public static final int DIALOG_PARAMETER_ERROR			= 10400;
    /**
     * The 104xx and 10500 codes come only from dispatchErrorMessage, which attaches the server's
     * result_message text as Message.obj, and 11000 covers any other non-success result code.
     */
    public static final int DIALOG_USERINFO_ERROR			= 10401;
    public static final int DIALOG_DEVICE_ID_ERROR			= 10402;
    public static final int DIALOG_DEVICE_FULL_ERROR		= 10403;
    public static final int DIALOG_NOT_FOUND_ERROR			= 10404;
    public static final int DIALOG_INTERNAL_SERVER_ERROR	= 10500;
    public static final int DIALOG_UNKNOWN_ERROR            = 11000;
    public static final int DIALOG_DRM_OPEN_FAIL           = 10009;
    public static final int DIALOG_DRM_LICENSE_FAIL        = 10010;
    public static final int DIALOG_USE_MOBILE_NETWORK       = 10011;

    /**
     * revokeDevice sends this with the server's result_message as the message object, and the
     * local data is left for the receiving handler to clear.
     */
    public static final int CLEAR_APPLICATION_DATA      = 700; // 기기 해지 성공 시 전달

    /**
     * PROCESS_AFTER_LOGIN has two uses. registerDevice sends it empty once the login data is
     * stored, and getReadingBookInfoList sends it with an ArrayList of updated Book objects as
     * obj.
     */
    public static final int PROCESS_AFTER_LOGIN			= 100;
    public static final int PROCESS_AFTER_PUSH_INFO		= 101;

    /**
     * getNoticeList and getCompanyinfo send this with no object after a successful result has been
     * processed.
     */
    public static final int NOTICE_AVAIL 			    = 3388; // 공지사항 갱신 알림용

    /**
     * toHexString indexes this with a nibble value from 0 to 15, so digests come out as uppercase
     * hex characters.
     */
    public static final String HEXES = "0123456789ABCDEF";

    // 공개 상수 선언
    //==============================================================================================
    // 책 서재 문의
    //----------------------------------------------------------------------------------------------
    // 정보 요청/갱신
    public static final String API_REGISTER_DEVICE	        = "register_device.html";
    /**
     * Endpoint names are appended to apiBaseURL. registerDevice picks the second form when
     * BuildConfig.IS_ASP_SERVICE is true, and registerDevice2 uses the first form in every case.
     */
    public static final String API_REGISTER_DEVICE2	        = "register_device2.html";
    public static final String API_BOOK_INFO_ALL_LIST		= "get_book_info_all_list.html";

    public static final String API_GET_PUSH_INFO		    = "get_push_info.html";
    public static final String API_REVOKE_DEVICE			= "revoke_device.html";

    // 공지사항 관련
    public static final String API_GET_NOTICE_INFO	        = "get_notice_info.html";
    public static final String API_GET_COMPANY_INFO         = "get_company_info.html";

    // 구냥 상수
    public static final String API_GET_READING_BOOK_INFO       = "get_reading_book_info.html";
    public static final String API_SET_READING_BOOK_INFO       = "set_reading_book_info.html";
    public static final String API_GET_READING_BOOK_INFO_LIST  = "get_reading_book_info_list.html";

    //----------------------------------------------------------------------------------------------
    // 책사기  서재
    //----------------------------------------------------------------------------------------------
    public static final String API_GET_BOOK_DIARY          = "get_book_diary";
    public static final String API_REMOVE_BOOK_DIARY          = "remove_book_diary";
    public static final String API_SET_BOOK_DIARY          = "set_book_diary";
    public static final String API_SET_BOOKMARK          = "set_bookmark.html";

    //----------------------------------------------------------------------------------------------
    // api base url
    //----------------------------------------------------------------------------------------------
    public static final String apiBaseURL                 = "https://library-api.example/apps/";
    /**
     * Every request URL built in this class is apiBaseURL plus an endpoint name, and apiNoticeURL
     * holds the same string.
     */
    public static final String apiNoticeURL                 = "https://library-api.example/apps/";

    //==============================================================================================
    // 전역변수 선언
    //==============================================================================================
    private BaseApplication app;
    /**
     * The listener is held weakly so a pending request does not keep an Activity or Fragment
     * alive. setTarget swaps it, and once it is collected handleMessage silently drops messages.
     */
    private WeakReference<ApiListener> ref;
    /**
     * currentActivity returns this when the listener reference is gone or has been collected.
     */
    private Activity activity = null;
    private Context context = null;

    private SharedPreferenceController sp;
    /**
     * db and dbController are the same object from the application, as are sp and spController, so
     * a change through either name affects the same store.
     */
    private DbController db, dbController;
    private BaseApplication.ResourcesWrapper resources;
    private AQuery aQuery = null;
    private SharedPreferenceController spController;

    private static Queue<Message> messageQueue = new LinkedList<Message>();
    /**
     * This queue is static and shared by all instances. It is built only by the first constructor
     * to find it null, and cancelAllRequest dereferences it, so at least one Api must have been
     * constructed before that call.
     */
    private static RequestQueue requestQueue;

    //==============================================================================================
    // 생성자
    //==============================================================================================
    public Api(BaseApplication app, ApiListener listener) {
        // The constructor takes the preference controller, database controller, resources wrapper
        // and a new AQuery from the application, so every instance shares the application's
        // storage rather than owning its own.
        this.app = app;
        this.ref = new WeakReference<ApiListener>(listener);
        this.sp = app.getSPController();
        this.db = app.getDBController();
        this.spController = this.sp;
        this.dbController = this.db;
        this.aQuery = new AQuery(app.getApplicationContext());
        this.resources = app.getResourcesWrapper();

        // Later instances reuse the queue built by the first one, including its socket setup,
        // whatever application object they were given.
        if (requestQueue == null) {
            HurlStack stack = null;
            // Below API level 20 (KITKAT_WATCH) the stack gets a socket factory that limits
            // sockets to TLSv1.2. If building it throws, the exception is printed, stack stays
            // null and Volley picks its default stack.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
                try {
                    SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                    // Passing nulls to SSLContext.init uses the default key managers, trust
                    // managers and random source of the installed JSSE provider.
                    sslContext.init(null, null, null);
                    Y2BOOKSSSLSocketFactory y2bookSSL = new Y2BOOKSSSLSocketFactory(sslContext);
                    stack = new HurlStack(null, y2bookSSL);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            requestQueue = Volley.newRequestQueue(app.getApplicationContext(), stack);
        }
    }

    // 대기 중인 모든 요청 취소
    public static void cancelAllRequest() {
        // This cancels AQuery's pending ajax calls as well as everything in the shared Volley
        // queue, since the filter accepts each request.
        AjaxCallback.cancel();
        requestQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
    }

    // refresh될 때 target이 되는 (Activity, Fragment) 갱신...
    public void setTarget(ApiListener listener){
        // The old weak reference is cleared first, so a message arriving during the swap reaches
        // either nobody or the new listener, never the old one.
        if (this.ref != null)
            this.ref.clear();
        this.ref = new WeakReference<ApiListener>(listener);
    }

    private Activity currentActivity() {
        // The result must be non-null wherever it is used to build a ProgressDialog, which means a
        // live listener or a set fallback activity.
        ApiListener listener = (ref != null) ? ref.get() : null;
        return (listener != null) ? listener.getApiActivity() : activity;
    }

    //==============================================================================================
    // The process for the books
    //==============================================================================================
    //----------------------------------------------------------------------------------------------
    // register_device.html
    //----------------------------------------------------------------------------------------------
    public void registerDevice(final Handler handler, String id, String pw, String code) {
        // registerDevice 함수의 목적은 Web서버내에 인증키 관련을 갱신/요청.. register_device.html을 토대로 구현

        Map<String, String> param  = new HashMap<String, String>();

        // 라이브러리 서버에서 사용하는 로그인 정보와 디바이스 코드..
        String user_id = id;
        String user_pw = pw;
        // device_id is the lowercase MD5 hex of the user id, 32 characters for the 16-byte digest,
        // so the same id yields the same device_id on any device.
        String device_id = getDeviceID(id);
        String client_code = code;

        // The password travels as a plain form field in the POST body, and the response is
        // expected to carry result_code, result_message, auth_key and client_code.
        param.put("user_id", user_id);
        param.put("user_pw", user_pw);
        param.put("device_id", device_id);
        param.put("client_code", client_code);

        Log.d("devtest", getDeviceID("test03_update"));

        // Using the aQuery Library
        AjaxCallback<XmlDom> ajaxCallback = new AjaxCallback<XmlDom>() {
            @Override
            public void callback(String url, XmlDom xml, AjaxStatus status) {
                // If server returns result.
                if (status.getCode() == HttpURLConnection.HTTP_OK) {
                    // XML파싱이 이루어질 부분... 라이브러리 서버는 XML문서로 데이터 통신을 함.
                    // 응답에 인증키가 포함되므로 본문은 로그에 남기지 않음
                    Log.d(API_REGISTER_DEVICE, "response received");

                    // Parsing the xml results...한문서에서 해당값 추출을 하면서 적용...
                    String resultCode = xml.attr("result_code");
                    String msg = xml.child("result_message").text();
                    // The -1 is only a placeholder; parseInt either overwrites it or throws, and
                    // the catch then returns.
                    int opCode = -1;

                    try {
                        // A missing or non-numeric result_code attribute makes parseInt throw,
                        // which is reported as DIALOG_RESPONSE_FAIL with no object.
                        opCode = Integer.parseInt(resultCode);
                    } catch(NumberFormatException e) {
                        // 파싱에러...
                        handler.sendEmptyMessage(Api.DIALOG_RESPONSE_FAIL);
                        return;
                    }

                    // Any result other than 200 goes through dispatchErrorMessage, which turns a
                    // result of 403, for example, into DIALOG_DEVICE_FULL_ERROR carrying the
                    // server message.
                    if (opCode != Api.API_SUCCESS) {
                        dispatchErrorMessage(handler, opCode, msg);
                        return;

                    } else {
                        String authKey = xml.child("auth_key").text();

                        // A 200 result with an absent or empty auth_key still counts as a failed
                        // login, and nothing is written to preferences.
                        if (authKey == null || authKey.equals("")) {
                            handler.sendEmptyMessage(Api.DIALOG_LOGIN_FAIL);
                            return;
                        }

                        // The client_code stored is the one returned by the server, not the code
                        // argument sent in the request, and getNoticeList later sends it as
                        // lib_code.
                        String clinetCode = xml.child("client_code").text();

                        // 서버에서 정상적으로 로그인을 하면 로그인한 사용자의 정보를 저장하게 됨.
                        spController.setClientCode(clinetCode);

                        // The user id is always stored as 1, and the user name stored is the login
                        // id passed in, not a name returned by the server.
                        spController.setAuthKey(authKey);
                        spController.setLoginedUserId(1L);
                        spController.setLoginedUserName(id);

                        // The message is sent only after all preference writes, so a handler
                        // reacting to PROCESS_AFTER_LOGIN can read the new auth key at once.
                        handler.sendEmptyMessage(Api.PROCESS_AFTER_LOGIN);
                        return;
                    }
                } else {
                    // Any HTTP status other than 200, including the non-200 code AQuery reports
                    // for a network failure, becomes DIALOG_COMMUNICATION_FAIL.
                    handler.sendEmptyMessage(Api.DIALOG_COMMUNICATION_FAIL);
                }
            }
        };

        // Setting for aQuery
        ajaxCallback.expire(5000); // 0은 cache를 유지하지 않음. 로컬 Cache의 유지 기간 5000밀리세컨단위(5초)
        // The same header set is applied to every request in this class, declaring a form-encoded
        // body and asking that no cached copy be used.
        ajaxCallback.header("Accept", "text/html, application/xhtml+xml, */*");
        ajaxCallback.header("Accept-Language", "ko-KR");
        ajaxCallback.header("Content-Type", "application/x-www-form-urlencoded");
        ajaxCallback.header("Accept-Encoding", "gzip, deflate");
        ajaxCallback.header("Cache-Control", "no-cache");

        // Only this method consults IS_ASP_SERVICE to choose the endpoint; the parameters and the
        // response handling are the same for both.
        if(BuildConfig.IS_ASP_SERVICE)
            ajaxCallback.url(apiBaseURL + API_REGISTER_DEVICE2).params(param).type(XmlDom.class);
        else
            ajaxCallback.url(apiBaseURL + API_REGISTER_DEVICE).params(param).type(XmlDom.class);

        // 진행 대화상자
        ProgressDialog pDialog = new ProgressDialog(currentActivity());
        // AQuery shows this dialog while the request runs. The user can dismiss it by back press
        // or outside touch, and dismissing it does not stop the callback from running.
        pDialog.setIndeterminate(true);
        pDialog.setCancelable(true);
        pDialog.setInverseBackgroundForced(false);
        pDialog.setCanceledOnTouchOutside(true);
        pDialog.setTitle("기기등록...");

        // The call returns at once, and the caller learns the outcome only through messages sent
        // to handler from the callback.
        aQuery.progress(pDialog).ajax(ajaxCallback);
    }

    /**
     * This method matches registerDevice except that it sends an extra mobile field taken verbatim
     * from dev. It always posts to API_REGISTER_DEVICE and does not log the test device id.
     */
    public void registerDevice2(final Handler handler, String id, String pw, String code, String dev) {
        // registerDevice 함수의 목적은 Web서버내에 인증키 관련을 갱신/요청.. register_device.html을 토대로 구현

        Map<String, String> param  = new HashMap<String, String>();

        // 라이브러리 서버에서 사용하는 로그인 정보와 디바이스 코드..
        String user_id = id;
        String user_pw = pw;
        String device_id = getDeviceID(id);
        String client_code = code;
        String mobile = dev;

        param.put("user_id", user_id);
        param.put("user_pw", user_pw);
        param.put("device_id", device_id);
        param.put("client_code", client_code);
        // mobile is passed through unchecked, so a null dev is put into the map as a null value.
        param.put("mobile", mobile);

        // Using the aQuery Library
        AjaxCallback<XmlDom> ajaxCallback = new AjaxCallback<XmlDom>() {
            @Override
            public void callback(String url, XmlDom xml, AjaxStatus status) {
                // If server returns result.
                if (status.getCode() == HttpURLConnection.HTTP_OK) {
                    // XML파싱이 이루어질 부분... 라이브러리 서버는 XML문서로 데이터 통신을 함.
                    // 응답에 인증키가 포함되므로 본문은 로그에 남기지 않음
                    Log.d(API_REGISTER_DEVICE, "response received");

                    // Parsing the xml results...한문서에서 해당값 추출을 하면서 적용...
                    String resultCode = xml.attr("result_code");
                    String msg = xml.child("result_message").text();
                    int opCode = -1;

                    try {
                        opCode = Integer.parseInt(resultCode);
                    } catch(NumberFormatException e) {
                        // 파싱에러...
                        handler.sendEmptyMessage(Api.DIALOG_RESPONSE_FAIL);
                        return;
                    }

                    if (opCode != Api.API_SUCCESS) {
                        dispatchErrorMessage(handler, opCode, msg);
                        return;

                    } else {
                        String authKey = xml.child("auth_key").text();

                        if (authKey == null || authKey.equals("")) {
                            handler.sendEmptyMessage(Api.DIALOG_LOGIN_FAIL);
                            return;
                        }

                        String clinetCode = xml.child("client_code").text();

                        // 서버에서 정상적으로 로그인을 하면 로그인한 사용자의 정보를 저장하게 됨.
                        spController.setClientCode(clinetCode);

                        spController.setAuthKey(authKey);
                        spController.setLoginedUserId(1L);
                        spController.setLoginedUserName(id);

                        handler.sendEmptyMessage(Api.PROCESS_AFTER_LOGIN);
                        return;
                    }
                } else {
                    handler.sendEmptyMessage(Api.DIALOG_COMMUNICATION_FAIL);
                }
            }
        };

        // Setting for aQuery
        ajaxCallback.expire(5000); // 0은 cache를 유지하지 않음. 로컬 Cache의 유지 기간 5000밀리세컨단위(5초)
        ajaxCallback.header("Accept", "text/html, application/xhtml+xml, */*");
        ajaxCallback.header("Accept-Language", "ko-KR");
        ajaxCallback.header("Content-Type", "application/x-www-form-urlencoded");
        ajaxCallback.header("Accept-Encoding", "gzip, deflate");
        ajaxCallback.header("Cache-Control", "no-cache");

        // Unlike registerDevice, the endpoint here is fixed, whatever the build flag says.
        ajaxCallback.url(apiBaseURL + API_REGISTER_DEVICE).params(param).type(XmlDom.class);

        // 진행 대화상자
        ProgressDialog pDialog = new ProgressDialog(currentActivity());
        pDialog.setIndeterminate(true);
        pDialog.setCancelable(true);
        pDialog.setInverseBackgroundForced(false);
        pDialog.setCanceledOnTouchOutside(true);
        pDialog.setTitle("기기등록...");

        aQuery.progress(pDialog).ajax(ajaxCallback);
    }

    //----------------------------------------------------------------------------------------------
    // revoke_device.html
    //----------------------------------------------------------------------------------------------
    public void revokeDevice(final Handler handler) {
        // revokeDevice 함수의 목적은 Web서버내에 인증키 관련을 갱신/요청.. revoke_device.html을 토대로 구현

        // AuthKey가 없는 경우면 인증에러메시지를 전달...
        if(!spController.isThereAuthKey()) {
            // Without a stored auth key the method returns before building any request, so the
            // caller sees DIALOG_AUTH_FAIL and no progress dialog.
            handler.sendEmptyMessage(Api.DIALOG_AUTH_FAIL);
            return;
        }

        String authKey = spController.getAuthKey();
        Map<String, String> param  = new HashMap<String, String>();

        param.put("auth_key", authKey);

        // 디바이스 관련값 추가 전달
        String v_version = getViewerVersion();
        String os_name   = getOSName();
        String os_version= getOSVersion();
        String model_name= getModelName();

        param.put("viewer_version", v_version);
        param.put("os_name", os_name);
        param.put("os_version", os_version);
        param.put("model_name", model_name);

        // Using the aQuery Library
        AjaxCallback<XmlDom> ajaxCallback = new AjaxCallback<XmlDom>() {
            @Override
            public void callback(String url, XmlDom xml, AjaxStatus status) {
                if (status.getCode() == HttpURLConnection.HTTP_OK) {
                    // Parsing the xml results...한문서에서 해당값 추출을 하면서 적용...
                    String resultCode = xml.attr("result_code");
                    String msg = xml.child("result_message").text();
                    int opCode = -1;

                    try {
                        opCode = Integer.parseInt(resultCode);
                    } catch(NumberFormatException e) {
                        // 파싱에러...
                        handler.sendEmptyMessage(Api.DIALOG_RESPONSE_FAIL);
                        return;
                    }

                    if (opCode != Api.API_SUCCESS) {
                        dispatchErrorMessage(handler, opCode, msg);
                        return;

                    } else {
                        // Message.obtain links the message to handler, and the server's
                        // result_message travels as obj for the receiver to show.
                        Message message = Message.obtain(handler, Api.CLEAR_APPLICATION_DATA, msg);
                        handler.sendMessage(message);
                    }
                } else {
                    handler.sendEmptyMessage(Api.DIALOG_COMMUNICATION_FAIL);
                }
            }
        };

        // Setting for aQuery
        ajaxCallback.expire(5000); // 0은 cache를 유지하지 않음. 로컬 Cache의 유지 기간 5000밀리세컨단위(5초)
        ajaxCallback.header("Accept", "text/html, application/xhtml+xml, */*");
        ajaxCallback.header("Accept-Language", "ko-KR");
        ajaxCallback.header("Content-Type", "application/x-www-form-urlencoded");
        ajaxCallback.header("Accept-Encoding", "gzip, deflate");
        ajaxCallback.header("Cache-Control", "no-cache");
        ajaxCallback.url(apiBaseURL + API_REVOKE_DEVICE).params(param).type(XmlDom.class);

        // 진행 대화상자
        ProgressDialog pDialog = new ProgressDialog(currentActivity());
        pDialog.setIndeterminate(true);
        pDialog.setCancelable(true);
        pDialog.setInverseBackgroundForced(false);
        pDialog.setCanceledOnTouchOutside(true);
        pDialog.setTitle("기기해지...");

        aQuery.progress(pDialog).ajax(ajaxCallback);
    }

    //----------------------------------------------------------------------------------------------
    // set_reading_book_info.html
    //----------------------------------------------------------------------------------------------
    public void setReadingBookInfo(Book book) {
        // This update is fire-and-forget. It takes no handler and does not check isThereAuthKey
        // first, so a missing key is sent as whatever getAuthKey returns.
        String authKey = spController.getAuthKey();
        Map<String, String> param  = new HashMap<String, String>();

        param.put("auth_key", authKey);
        param.put("book_id", Long.toString(book.getBookId()));
        param.put("filename", book.getCurrentChapter());
        param.put("last_reading_date", book.getRecentReadTime());
        // Percentages are stored as fractions and sent as percent strings. A fraction of 0.375 is
        // sent as "37.5", and getReadingBookInfoList divides by 100 to reverse this.
        param.put("local_position", Float.toString(book.getCurrentPercentage() * 100));
        param.put("global_position", Float.toString(book.getTotalPercentage() * 100));
        // The reading time sent is the book's history reading time, while the list download writes
        // the server value back with setReadingTime.
        param.put("reading_time", Long.toString(book.getHistoryReadingTime()));
        param.put("model_name", this.getModelName());

        // Using the aQuery Library
        AjaxCallback<XmlDom> ajaxCallback = new AjaxCallback<XmlDom>() {
            @Override
            public void callback(String url, XmlDom xml, AjaxStatus status) {
                // No handler is passed in, so the outcome is never reported to a caller, and a
                // non-200 HTTP status is only logged.
                if (status.getCode() == HttpURLConnection.HTTP_OK) {
                    // Parsing the xml results...한문서에서 해당값 추출을 하면서 적용...
                    String resultCode = xml.attr("result_code");
                    String msg = xml.child("result_message").text();
                    int opCode = -1;

                    try {
                        opCode = Integer.parseInt(resultCode);
                    } catch(NumberFormatException e) {
                        // 파싱에러...
                        return;
                    }
                } else {
                    Log.d(Api.API_SET_READING_BOOK_INFO, "Communication Fail.");
                }
            }
        };

        // Setting for aQuery
        ajaxCallback.expire(5000); // 0은 cache를 유지하지 않음. 로컬 Cache의 유지 기간 5000밀리세컨단위(5초)
        ajaxCallback.header("Accept", "text/html, application/xhtml+xml, */*");
        ajaxCallback.header("Accept-Language", "ko-KR");
        ajaxCallback.header("Content-Type", "application/x-www-form-urlencoded");
        ajaxCallback.header("Accept-Encoding", "gzip, deflate");
        ajaxCallback.header("Cache-Control", "no-cache");
        ajaxCallback.url(apiBaseURL + API_SET_READING_BOOK_INFO).params(param).type(XmlDom.class);
        aQuery.ajax(ajaxCallback);
    }

    public void setBookSecure(final Handler handler, long bookId, String filename, boolean isOpen, final String password) {


    }


    public void setBookSecurePassword(final Handler handler, final String password) {

    }

    //----------------------------------------------------------------------------------------------
    // get_reading_book_info_list.html
    //----------------------------------------------------------------------------------------------
    public void getReadingBookInfoList(final Handler handler, int pageNum, int pageAmount) {
        // AuthKey가 없는 경우면 인증에러메시지를 전달...
        if(!spController.isThereAuthKey()) {
            // As with revokeDevice, no request is made without a stored auth key.
            handler.sendEmptyMessage(Api.DIALOG_AUTH_FAIL);
            return;
        }

        String authKey = spController.getAuthKey();
        Map<String, String> param  = new HashMap<String, String>();

        param.put("auth_key", authKey);
        // pageNum is sent as given, and any nonzero pageAmount, negative values included, is sent
        // unchanged.
        param.put("page_number", Integer.toString(pageNum));

        // 페이지 수량이 0이면 1000개로 지정
        if(pageAmount == 0)
            param.put("page_amount", "1000");
        else
            param.put("page_amount", Integer.toString(pageAmount));

        // Using the aQuery Library
        AjaxCallback<XmlDom> ajaxCallback = new AjaxCallback<XmlDom>() {
            @Override
            public void callback(String url, XmlDom xml, AjaxStatus status) {
                if (status.getCode() == HttpURLConnection.HTTP_OK) {
                    // This try wraps all parsing, so any runtime exception inside it, such as a
                    // missing child element, becomes DIALOG_RESPONSE_FAIL for the whole response.
                    try {
                    // XML파싱이 이루어질 부분... 라이브러리 서버는 XML문서로 데이터 통신을 함.
                    Log.d(API_GET_READING_BOOK_INFO_LIST, xml.toString(4));

                    // Parsing the xml results...한문서에서 해당값 추출을 하면서 적용...
                    String resultCode = xml.attr("result_code");
                    String msg = xml.child("result_message").text();
                    int opCode = -1;

                    try {
                        opCode = Integer.parseInt(resultCode);
                    } catch(NumberFormatException e) {
                        // 파싱에러...
                        handler.sendEmptyMessage(Api.DIALOG_RESPONSE_FAIL);
                        return;
                    }

                    if(opCode != Api.API_SUCCESS) {

                        // A result of 400 or 404 is reported as API_SUCCESS with no object, so the
                        // caller cannot tell "nothing stored on the server" from "nothing to
                        // update".
                        if(opCode == Api.API_ERROR_PARAMETER || opCode == Api.API_ERROR_NOT_FOUND) {
                            // 책 메타값이 없는 경우에는 정상 처리
                            handler.sendEmptyMessage(Api.API_SUCCESS);
                        } else {
                            dispatchErrorMessage(handler, opCode, msg);
                        }

                    } else {
                        // READING BOOK INFO NODE가져오기...
                        List<XmlDom> recodeList = xml.tags("reading_book_info");

                        // The local book list is read once, between open and close, before the
                        // loop. Updates change only these in-memory Book objects and are not
                        // written back here; the receiver gets them through the message.
                        dbController.open();
                        ArrayList<Book> bookList = dbController.getBookList();
                        dbController.close();
                        ArrayList<Book> updateList = new ArrayList<Book>();

                        // Each reading_book_info element is expected to carry book_id,
                        // book_detail_id and book_type as attributes and the reading fields as
                        // child tags.
                        for(XmlDom recode : recodeList) {
                            String book_id = recode.attr("book_id");
                            String book_detail_id = recode.attr("book_detail_id");
                            // "all", "epub", "epub2", "epub3", "comic", "pdf", "audio", "apps"
                            String book_type = recode.attr("book_type");

                            if( (book_type.equalsIgnoreCase("all"))
                                    || book_type.equalsIgnoreCase("epub")
                                    || book_type.equalsIgnoreCase("epub2")
                                    || book_type.equalsIgnoreCase("epub3")
                                    || book_type.equalsIgnoreCase("comic")
                                    || book_type.equalsIgnoreCase("pdf")
                                    || book_type.equalsIgnoreCase("audio")
                                    || book_type.equalsIgnoreCase("apps") ) {
                                // 유형에 따른 별도 처리는 없음
                            }

                            // If any of the four child tags is missing, tag returns nothing to
                            // call text on, and the outer catch turns the whole response into
                            // DIALOG_RESPONSE_FAIL.
                            String filename = recode.tag("filename").text();
                            String reading_time = recode.tag("reading_time").text();
                            // An empty reading_time becomes "0" so that the later parseLong sees a
                            // number.
                            if(reading_time.length() == 0)
                                reading_time = "0";

                            String last_reading_date = recode.tag("last_reading_date").text();

                            String local_position = recode.tag("local_position").text();
                            if(local_position.length() == 0)
                                local_position = "0";

                            float current_percent = 0f;
                            try {
                                // The server gives a percent and the Book stores a fraction, so
                                // "42.5" becomes 0.425. A non-numeric value skips only this
                                // record, unlike the book-list call, which aborts the whole
                                // response.
                                current_percent = Float.parseFloat(local_position) / 100f;
                            } catch (NumberFormatException nfe) {
                                System.out.println("예외 발생");
                                continue;
                            }

                            String global_position = recode.tag("global_position").text();
                            if(global_position.length() == 0)
                                global_position = "0";

                            float total_percent = 0f;
                            try {
                                total_percent = Float.parseFloat(global_position) / 100f;
                            } catch (NumberFormatException nfe) {
                                System.out.println("예외 발생");
                                continue;
                            }

                            // The probe Book is built only so indexOf can find the matching entry
                            // in the local list.
                            Book b = new Book();
                            // SQLite 조회조건을 위해 bookid 설정함...
                            try {
                                b.setBookId(Long.parseLong(book_id));
                            } catch (NumberFormatException nfe) {
                                System.out.println("예외 발생");
                                continue;
                            }

                            // indexOf compares with Book.equals against a probe whose only set
                            // field is the book id. A result of -1 skips the record, so records
                            // for books not in the local database are ignored.
                            int index = bookList.indexOf(b);
                            if(index == -1)
                                continue;   // 로컬 DB에 없는 책은 건너뜀

                            // bookList에 있는 객체를 갱신
                            Book curBook = bookList.get(index);

                            curBook.setBookDetailId(book_detail_id);
                            curBook.setCurrentChapter(filename);
                            curBook.setCurrentPercentage(current_percent);
                            curBook.setTotalPercentage(total_percent);
                            curBook.setRecentReadTime(last_reading_date);

                            // reading_time is not guarded like the position fields. A non-numeric
                            // value throws here, and the outer catch fails the whole response.
                            long sec = Long.parseLong(reading_time);
                            curBook.setReadingTime(sec);

                            updateList.add(curBook);
                        }

                        // 전달되는 reading_book_info 결과에 따른 업데이트를 한다.
                        if(updateList.size() > 0) {
                            // Books that matched are sent as obj of PROCESS_AFTER_LOGIN. If no
                            // record matched, a plain API_SUCCESS is sent, so the receiver must
                            // check msg.what before casting obj.
                            Message message = Message.obtain(handler, Api.PROCESS_AFTER_LOGIN, updateList);
                            handler.sendMessage(message);
                        } else {
                            handler.sendEmptyMessage(Api.API_SUCCESS);
                        }
                    }
                    }
                    catch (Exception e)
                    {
                        handler.sendEmptyMessage(Api.DIALOG_RESPONSE_FAIL);
                        return;
                    }
                } else {
                    handler.sendEmptyMessage(Api.DIALOG_COMMUNICATION_FAIL);
                }
            }
        };

        // Setting for aQuery
        ajaxCallback.expire(5000); // 0은 cache를 유지하지 않음. 로컬 Cache의 유지 기간 5000밀리세컨단위(5초)
        ajaxCallback.header("Accept", "text/html, application/xhtml+xml, */*");
        ajaxCallback.header("Accept-Language", "ko-KR");
        ajaxCallback.header("Content-Type", "application/x-www-form-urlencoded");
        ajaxCallback.header("Accept-Encoding", "gzip, deflate");
        ajaxCallback.header("Cache-Control", "no-cache");
        ajaxCallback.url(apiBaseURL + API_GET_READING_BOOK_INFO_LIST).params(param).type(XmlDom.class);
        aQuery.ajax(ajaxCallback);
    }

    //----------------------------------------------------------------------------------------------
    // get_book_info_all_list.html
    //----------------------------------------------------------------------------------------------
    public void getBookInfoAllList(final Handler handler, int pageNum, int pageAmount) {
        // AuthKey가 없는 경우면 인증에러메시지를 전달...
        if(!spController.isThereAuthKey()) {
            // The auth-key guard, the paging defaults and the 400/404 handling follow
            // getReadingBookInfoList.
            handler.sendEmptyMessage(Api.DIALOG_AUTH_FAIL);
            return;
        }

        String authKey = spController.getAuthKey();
        Map<String, String> param  = new HashMap<String, String>();

        param.put("auth_key", authKey);
        param.put("page_number", Integer.toString(pageNum));

        // 페이지 수량이 0이면 1000개로 지정
        if(pageAmount == 0)
            param.put("page_amount", "1000");
        else
            param.put("page_amount", Integer.toString(pageAmount));

        // Using the aQuery Library
        AjaxCallback<XmlDom> ajaxCallback = new AjaxCallback<XmlDom>() {
            @Override
            public void callback(String url, XmlDom xml, AjaxStatus status) {
                // The HTTP status and status message are logged before the check, so failed calls
                // appear in the log too.
                Log.d("apitrace","getBookInfoAllList["+status.getCode()+"]"+status.getMessage()+"]");
                if (status.getCode() == HttpURLConnection.HTTP_OK) {
                    try {
                        // XML파싱이 이루어질 부분... 라이브러리 서버는 XML문서로 데이터 통신을 함.
                        Log.d(API_BOOK_INFO_ALL_LIST, xml.toString(4));

                        // Parsing the xml results...한문서에서 해당값 추출을 하면서 적용...
                        String resultCode = xml.attr("result_code");
                        String msg = xml.child("result_message").text();
                        int opCode = -1;

                        try {
                            opCode = Integer.parseInt(resultCode);
                        } catch(NumberFormatException e) {
                            // 파싱에러...
                            handler.sendEmptyMessage(Api.DIALOG_RESPONSE_FAIL);
                            return;
                        }

                        if(opCode != Api.API_SUCCESS) {
                            // A 400 or 404 result is reported as API_SUCCESS with no object, as in
                            // getReadingBookInfoList.
                            if(opCode == Api.API_ERROR_PARAMETER || opCode == Api.API_ERROR_NOT_FOUND) {
                                // 책 메타값이 없는 경우에는 정상 처리
                                handler.sendEmptyMessage(Api.API_SUCCESS);
                            } else {
                                dispatchErrorMessage(handler, opCode, msg);
                            }

                        } else {
                            // BOOK INFO ALL NODE가져오기...
                            List<XmlDom> recodeList = xml.tags("book_info_all");

                            dbController.open();
                            ArrayList<Book> bookList = dbController.getBookList();
                            dbController.close();
                            ArrayList<Book> updateList = new ArrayList<Book>();

                            for(XmlDom recode : recodeList) {
                                String book_id = recode.attr("book_id");
                                // 대여기간
                                String expire_date = recode.tag("expire_date").text();

                                // A missing or empty expire_date is replaced with the sentinel
                                // "9999-12-31 23:59:59", so every matched book gets a non-empty
                                // due time.
                                if (expire_date == null || expire_date.equals(""))
                                    expire_date = "9999-12-31 23:59:59";

                                Log.d("apitrace","expire_date : " + expire_date);

                                Book b = new Book();
                                // SQLite 조회조건을 위해 bookid 설정함...
                                try {
                                    // Here a non-numeric book_id aborts the whole response with
                                    // DIALOG_RESPONSE_FAIL, and books already matched are not
                                    // reported.
                                    b.setBookId(Long.parseLong(book_id));
                                } catch (NumberFormatException nfe) {
                                    handler.sendEmptyMessage(Api.DIALOG_RESPONSE_FAIL);
                                    return;
                                }

                                int index = bookList.indexOf(b);
                                if(index == -1)
                                    continue;   // 로컬 DB에 없는 책은 건너뜀

                                // bookList에 있는 객체를 갱신
                                Book curBook = bookList.get(index);

                                // Only the due time is changed on the matched local Book, and the
                                // object is not saved to the database here.
                                curBook.setDueTime(expire_date);

                                updateList.add(curBook);
                            }

                            // 전달되는 book_info_all 결과에 따른 업데이트를 한다.
                            if(updateList.size() > 0) {
                                // Matched books travel as obj of a message whose what is 500, so a
                                // receiver must handle that code to get the updated list; if
                                // nothing matched, it gets API_SUCCESS instead.
                                Message message = Message.obtain(handler, 500, updateList);
                                handler.sendMessage(message);
                            } else {
                                handler.sendEmptyMessage(Api.API_SUCCESS);
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        handler.sendEmptyMessage(Api.DIALOG_RESPONSE_FAIL);
                        return;
                    }
                } else {
                    handler.sendEmptyMessage(Api.DIALOG_COMMUNICATION_FAIL);
                }
            }
        };

        // Setting for aQuery
        ajaxCallback.expire(5000); // 0은 cache를 유지하지 않음. 로컬 Cache의 유지 기간 5000밀리세컨단위(5초)
        ajaxCallback.header("Accept", "text/html, application/xhtml+xml, */*");
        ajaxCallback.header("Accept-Language", "ko-KR");
        ajaxCallback.header("Content-Type", "application/x-www-form-urlencoded");
        ajaxCallback.header("Accept-Encoding", "gzip, deflate");
        ajaxCallback.header("Cache-Control", "no-cache");
        ajaxCallback.url(apiBaseURL + API_BOOK_INFO_ALL_LIST).params(param).type(XmlDom.class);
        aQuery.ajax(ajaxCallback);
    }

    //==============================================================================================
    // The process for the notices
    //==============================================================================================
    //----------------------------------------------------------------------------------------------
    // get_notice_info.html
    //----------------------------------------------------------------------------------------------
    public void getNoticeList(Handler handler) {
        // AuthKey가 없는 경우면 인증에러메시지를 전달...
        if(!spController.isThereAuthKey()) {
            // No request is made without a stored auth key.
            handler.sendEmptyMessage(Api.DIALOG_AUTH_FAIL);
            return;
        }

        String authKey = spController.getAuthKey();
        Map<String, String> param  = new HashMap<String, String>();

        param.put("auth_key", authKey);
        // lib_code is the client code stored by a successful registerDevice, so this call depends
        // on that earlier write.
        param.put("lib_code", spController.getClientCode());

        // Using the aQuery Library
        AjaxCallback<XmlDom> ajaxCallback = new AjaxCallback<XmlDom>() {
            @Override
            public void callback(String url, XmlDom xml, AjaxStatus status) {
                Log.d("apitrace","getNoticeList["+status.getCode()+"]"+status.getMessage()+"]");
                if (status.getCode() == HttpURLConnection.HTTP_OK) {
                    try {
                        // XML파싱이 이루어질 부분... 라이브러리 서버는 XML문서로 데이터 통신을 함.
                        Log.d(API_GET_NOTICE_INFO, xml.toString(4));

                        // Parsing the xml results...한문서에서 해당값 추출을 하면서 적용...
                        String resultCode = xml.attr("result_code");
                        String msg = xml.child("result_message").text();
                        int opCode = -1;

                        try {
                            opCode = Integer.parseInt(resultCode);
                        } catch(NumberFormatException e) {
                            // 파싱에러...
                            handler.sendEmptyMessage(Api.DIALOG_RESPONSE_FAIL);
                            return;
                        }

                        if(opCode != Api.API_SUCCESS) {

                            if(opCode == Api.API_ERROR_PARAMETER || opCode == Api.API_ERROR_NOT_FOUND) {
                                // 공지사항 메타값이 없는 경우에는 정상 처리
                                handler.sendEmptyMessage(Api.API_SUCCESS);
                            } else {
                                dispatchErrorMessage(handler, opCode, msg);
                            }

                        } else {
                            // NOTICE INFO NODE가져오기...
                            List<XmlDom> recodeList = xml.tags("notice_all_list");

                            dbController.open();
                            ArrayList<Notice> noticeList = dbController.getNoticeList();
                            dbController.close();
                            ArrayList<Notice> updateList = new ArrayList<Notice>();

                            for(XmlDom recode : recodeList) {
                                // Notice fields are read as attributes of each notice_all_list
                                // element, not as child tags.
                                String notice_id = recode.attr("noticeid");
                                String notice_title = recode.attr("title");
                                String notice_content = recode.attr("contents");

                                Notice n = new Notice();
                                // SQLite 조회조건을 위해 notice_id 설정함...
                                try {
                                    // The id is passed as a string, so the catch only matters if
                                    // setId itself throws NumberFormatException, and then the
                                    // whole response fails.
                                    n.setId(notice_id);
                                } catch (NumberFormatException nfe) {
                                    handler.sendEmptyMessage(Api.DIALOG_RESPONSE_FAIL);
                                    return;
                                }

                                // As with books, a notice that is not already in the local
                                // database is skipped, so this loop never adds new notices.
                                int index = noticeList.indexOf(n);
                                if(index == -1)
                                    continue;   // 로컬 DB에 없는 공지사항은 건너뜀

                                // noticeList에 있는 객체를 갱신
                                Notice curNotice = noticeList.get(index);

                                // Only the in-memory copy of a matched notice gets the new title
                                // and contents, and neither the database nor the message receives
                                // it.
                                curNotice.setTitle(notice_title);
                                curNotice.setContents(notice_content);
                            }

                            Log.d("apitrace","Send message"+NOTICE_AVAIL);
                            // NOTICE_AVAIL is sent with no object whether or not any record
                            // matched, so the receiver has to reload notices itself.
                            handler.sendEmptyMessage(Api.NOTICE_AVAIL);
                        }
                    }
                    catch (Exception e)
                    {
                        handler.sendEmptyMessage(Api.DIALOG_RESPONSE_FAIL);
                        return;
                    }
                } else {
                    handler.sendEmptyMessage(Api.DIALOG_COMMUNICATION_FAIL);
                }
            }
        };

        // Setting for aQuery
        ajaxCallback.expire(5000); // 0은 cache를 유지하지 않음. 로컬 Cache의 유지 기간 5000밀리세컨단위(5초)
        ajaxCallback.header("Accept", "text/html, application/xhtml+xml, */*");
        ajaxCallback.header("Accept-Language", "ko-KR");
        ajaxCallback.header("Content-Type", "application/x-www-form-urlencoded");
        ajaxCallback.header("Accept-Encoding", "gzip, deflate");
        ajaxCallback.header("Cache-Control", "no-cache");
        ajaxCallback.url(apiBaseURL + API_GET_NOTICE_INFO).params(param).type(XmlDom.class);
        aQuery.ajax(ajaxCallback);
    }
    //==============================================================================================
    // The process for the companyinfo
    //==============================================================================================
    //----------------------------------------------------------------------------------------------
    // get_company_info.html
    //----------------------------------------------------------------------------------------------
    public void getCompanyinfo(Handler handler) {
        // The request is sent with an empty parameter map and without the auth-key guard, so it
        // can run before any login.
        Map<String, String> param  = new HashMap<String, String>();

        // Using the aQuery Library
        AjaxCallback<XmlDom> ajaxCallback = new AjaxCallback<XmlDom>() {

            @Override
            public void callback(String url, XmlDom xml, AjaxStatus status) {
                Log.d("apitrace","getCompanyInfo["+status.getCode()+"]"+status.getMessage()+"]");
                if (status.getCode() == HttpURLConnection.HTTP_OK) {
                    try {

                        // XML파싱이 이루어질 부분... 라이브러리 서버는 XML문서로 데이터 통신을 함.
                        Log.d(API_GET_COMPANY_INFO, xml.toString(4));

                        // Parsing the xml results...한문서에서 해당값 추출을 하면서 적용...
                        String resultCode = xml.attr("result_code");
                        String msg = xml.child("result_message").text();
                        int opCode = -1;

                        try {
                            opCode = Integer.parseInt(resultCode);
                        } catch(NumberFormatException e) {
                            // 파싱에러...
                            handler.sendEmptyMessage(Api.DIALOG_RESPONSE_FAIL);
                            return;
                        }

                        if(opCode != Api.API_SUCCESS) {

                            if(opCode == Api.API_ERROR_PARAMETER || opCode == Api.API_ERROR_NOT_FOUND) {
                                // 업체 정보가 없는 경우에는 정상 처리
                                handler.sendEmptyMessage(Api.API_SUCCESS);
                            } else {
                                dispatchErrorMessage(handler, opCode, msg);
                            }

                        } else {
                            // COMPANY INFO NODE가져오기...
                            List<XmlDom> recodeList = xml.tags("company_list");

                            dbController.open();
                            ArrayList<Company> companyList = dbController.getCompanyList();
                            dbController.close();
                            ArrayList<Company> updateList = new ArrayList<Company>();

                            // 유저기본 데이터베이스와 서버에서 가져온 정보를 비교 처리
                            for(XmlDom recode : recodeList) {
                                String cp_code = recode.attr("cp_code");
                                String cp_name = recode.attr("cp_name");
                                String cp_logo = recode.attr("cp_logo");


                                // A null cp_logo is replaced with "default.png", while an empty
                                // string passes through unchanged.
                                if (cp_logo == null)
                                    cp_logo = "default.png";

                                Company n = new Company();
                                // SQLite 조회조건을 위해 cp_code 설정함...
                                try {
                                    // As with notices, the code is set as a string, and a
                                    // NumberFormatException from setCode skips only this record.
                                    n.setCode(cp_code);
                                } catch (NumberFormatException nfe) {
                                    System.out.println("예외 발생");
                                    continue;
                                }

                                // indexOf matches the probe against the locally stored companies,
                                // and every lookup result is logged, -1 included.
                                int index = companyList.indexOf(n);
                                Log.d("apitrace", "["+index+"]");
                                if(index == -1)
                                    continue;   // 로컬 DB에 없는 업체는 건너뜀
                                else
                                    Log.d("apitrace", "["+index+"]["+cp_code+"]["+cp_name+"]["+cp_logo+"]");

                                // 객체 하나골라서 해당 값 갱신..비교...
                                Company curCompany = companyList.get(index);


                                curCompany.setName(cp_name);
                                curCompany.setCpLogo(cp_logo);
                                // A matched company gets its name and logo updated in memory, and
                                // a message with what 3389 and that Company as obj is sent at
                                // once. The handler therefore gets one such message per match, in
                                // response order.
                                updateList.add(curCompany);
                                if(updateList.size() > 0) {

                                    Message message = Message.obtain(handler, 3389, curCompany);
                                    handler.sendMessage(message);
                                }
                                else
                                {
                                    handler.sendEmptyMessage(3340);
                                }

                            }

                            Log.d("apitrace","Send message["+NOTICE_AVAIL+"]");
                            // After the loop NOTICE_AVAIL is sent once, whatever the number of
                            // matches, which marks the end of the per-company messages.
                            handler.sendEmptyMessage(Api.NOTICE_AVAIL);
                        }

                    }
                    catch (Exception e)
                    {
                        handler.sendEmptyMessage(Api.DIALOG_RESPONSE_FAIL);
                        return;
                    }
                } else {
                    handler.sendEmptyMessage(Api.DIALOG_COMMUNICATION_FAIL);
                }
            }
        };

        // Setting for aQuery
        ajaxCallback.expire(5000); // 0은 cache를 유지하지 않음. 로컬 Cache의 유지 기간 5000밀리세컨단위(5초)
        ajaxCallback.header("Accept", "text/html, application/xhtml+xml, */*");
        ajaxCallback.header("Accept-Language", "ko-KR");
        ajaxCallback.header("Content-Type", "application/x-www-form-urlencoded");
        ajaxCallback.header("Accept-Encoding", "gzip, deflate");
        ajaxCallback.header("Cache-Control", "no-cache");
        ajaxCallback.url(apiBaseURL + API_GET_COMPANY_INFO).params(param).type(XmlDom.class);
        aQuery.ajax(ajaxCallback);
    }

    //==============================================================================================
    // Dispatching the error messages
    //----------------------------------------------------------------------------------------------
    private void dispatchErrorMessage(Handler handler, int opCode, String msg) {
        // The switch maps each known server result code to its dialog code, and any other value,
        // such as 999, falls to DIALOG_UNKNOWN_ERROR.
        int code;
        switch(opCode) {
            case Api.API_ERROR_PARAMETER:
                code = Api.DIALOG_PARAMETER_ERROR;
                break;

            case Api.API_ERROR_USERINFO:
                code = Api.DIALOG_USERINFO_ERROR;
                // A 401 result also clears device mode in preferences, and this happens before the
                // message is sent, so the receiver sees the cleared flag.
                spController.setDeviceMode(false);
                break;

            case Api.API_ERROR_DEVICE_ID:
                code = Api.DIALOG_DEVICE_ID_ERROR;
                break;

            case Api.API_ERROR_DEVICE_FULL:
                code = Api.DIALOG_DEVICE_FULL_ERROR;
                break;

            case Api.API_ERROR_NOT_FOUND:
                code = Api.DIALOG_NOT_FOUND_ERROR;
                break;

            case Api.API_ERROR_INTERNAL_SERVER:
                code = Api.DIALOG_INTERNAL_SERVER_ERROR;
                break;

            default:
                code = Api.DIALOG_UNKNOWN_ERROR;
                break;
        }

        // The server's result_message travels as obj, so the dialog can show the server's own
        // text; it may be null if the server sent none.
        handler.sendMessage(Message.obtain(handler, code, msg));
    }

    //==============================================================================================
    // Handler message dispatch
    //----------------------------------------------------------------------------------------------
    @Override
    public void handleMessage(Message msg) {
        // A message is delivered only while the listener is still reachable; after it is
        // collected, messages sent to this Api are discarded.
        if(ref != null && ref.get() != null)
            ref.get().handleApiMessage(msg);
    }

    //==============================================================================================
    // common functions..
    //----------------------------------------------------------------------------------------------
    public static class Y2BOOKSSSLSocketFactory extends javax.net.ssl.SSLSocketFactory {
        /**
         * This wraps the socket factory of the given SSLContext. The cipher suite queries are
         * passed straight through, and every createSocket overload is also passed through but then
         * limited to one protocol.
         */
        private javax.net.ssl.SSLSocketFactory defaultSSLSocketeFactory;

        public Y2BOOKSSSLSocketFactory(SSLContext sslContext) {
            // The context must already be initialised, since getSocketFactory is called on it here
            // in the constructor.
            defaultSSLSocketeFactory = sslContext.getSocketFactory();
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return defaultSSLSocketeFactory.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return defaultSSLSocketeFactory.getSupportedCipherSuites();
        }

        @Override
        public java.net.Socket createSocket(java.net.Socket socket, String s, int i, boolean b) throws IOException {
            // Each overload sets the enabled protocols to TLSv1.2 alone, so a server that does not
            // offer TLSv1.2 fails the handshake rather than falling back.
            javax.net.ssl.SSLSocket socketeSSL = (javax.net.ssl.SSLSocket)defaultSSLSocketeFactory.createSocket(socket, s, i, b);
            String[] arrStr = new String[1];
            arrStr[0] = "TLSv1.2";
            socketeSSL.setEnabledProtocols(arrStr);

            return socketeSSL;
        }

        @Override
        public java.net.Socket createSocket(String s, int i) throws IOException, UnknownHostException {
            javax.net.ssl.SSLSocket socketeSSL = (javax.net.ssl.SSLSocket) defaultSSLSocketeFactory.createSocket(s, i);
            String[] arrStr = new String[1];
            arrStr[0] = "TLSv1.2";
            socketeSSL.setEnabledProtocols(arrStr);

            return socketeSSL;
        }

        @Override
        public java.net.Socket createSocket(InetAddress addr, int i) throws IOException {
            javax.net.ssl.SSLSocket socketeSSL = (javax.net.ssl.SSLSocket) defaultSSLSocketeFactory.createSocket(addr, i);
            String[] arrStr = new String[1];
            arrStr[0] = "TLSv1.2";
            socketeSSL.setEnabledProtocols(arrStr);

            return socketeSSL;
        }

        @Override
        public java.net.Socket createSocket(String s, int i, InetAddress localAddress, int localPort) throws IOException, UnknownHostException {
            javax.net.ssl.SSLSocket socketeSSL = (javax.net.ssl.SSLSocket) defaultSSLSocketeFactory.createSocket(s, i, localAddress, localPort);
            String[] arrStr = new String[1];
            arrStr[0] = "TLSv1.2";
            socketeSSL.setEnabledProtocols(arrStr);

            return socketeSSL;
        }

        @Override
        public java.net.Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            javax.net.ssl.SSLSocket socketeSSL = (javax.net.ssl.SSLSocket) defaultSSLSocketeFactory.createSocket(address, port, localAddress, localPort);
            String[] arrStr = new String[1];
            arrStr[0] = "TLSv1.2";
            socketeSSL.setEnabledProtocols(arrStr);

            return socketeSSL;
        }
    }

    /**
     * A null id returns an empty string. If MD5 is unavailable, the result is also an empty
     * string.
     */
    public String getDeviceID(String id) {
        String md5 = "";

        if(id != null) {
            // getBytes uses the platform default charset, so a non-ASCII id produces different
            // digest input under different default charsets.
            byte[] bytes = id.getBytes();

            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.reset();
                md.update(bytes);

                byte[] messageDigest = md.digest();
                md5 = toHexString(messageDigest);

                // Lowercasing makes the device id differ in case from getFilenameFromURL's output
                // for the same input, so the two must not be compared directly.
                md5 = md5.toLowerCase();
            } catch (NoSuchAlgorithmException e) {
                md5 = "";
            }
        }

        return md5;
    }

    // 전송시 파일명결정을 위한 MD5은 경로정보가 들어간 값으로 고정값이 됨
    public static String getFilenameFromURL(String url) {
        // A null url throws a NullPointerException here, and the uppercase 32-character hex digest
        // depends only on the url text, so the same url always maps to the same file name.
        byte[] bytes = url.getBytes();
        String md5 = "";

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.reset();
            md.update(bytes);

            byte[] messageDigest = md.digest();
            md5 = toHexString(messageDigest);
        } catch (NoSuchAlgorithmException e) {
            md5 = "";
        }

        return md5;
    }

    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);

        for(byte b : bytes) {
            // Each byte yields its high nibble, then its low nibble. Masking before the shift
            // avoids sign extension, so byte -1 (0xFF) gives indexes 15 and 15, which is "FF", and
            // 0x0A gives "0A".
            sb.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F)));
        }

        return sb.toString();
    }

    // android.os.Build
    public String getOSVersion() {
        // This is the user-visible release string of the running Android build, sent as os_version
        // by revokeDevice.
        return android.os.Build.VERSION.RELEASE;
    }

    // android api
    public String getViewerVersion() {
        String version_name = "";

        try {
            // The version name comes from this application's own package info, and "0.0.0" is
            // returned if the package manager cannot find the package.
            version_name = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version_name = "0.0.0";
        }

        return version_name;
    }

    public static String getModelName() {
        // This is the device model string from Build, sent as model_name by revokeDevice and
        // setReadingBookInfo.
        return android.os.Build.MODEL;
    }

    public static String getDeviceType(Activity act) {
        // Width and height come from the default display in pixels, in the current orientation.
        Display display = ((WindowManager) act.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int h = display.getHeight();
        int w = display.getWidth();
        String strType = "";
        // The result is "T" only for an exact 800 by 1232 portrait size. The same screen in
        // landscape, 1232 by 800, and every other size give "P".
        if( (w == 800 && h == 1232) )
            strType = "T";
        else
            strType = "P";

        return strType;
    }

    // User_Agent
    public String getUserAgentName() {
        // The three parts are joined with commas and no spaces, in the order OS name, viewer name,
        // viewer version.
        return getOSName() + "," + getViewerName() + "," + getViewerVersion();
    }

    public String getOSName() {
        // revokeDevice sends this string as os_name, and getUserAgentName uses it as its first
        // part.
        return "Andorid";
    }

    public String getViewerName() {

        // This fixed string is the middle part of getUserAgentName.
        return "Inkleaf E-Book viewer for Android";
    }
}
