/*
 * Runs the login screen: it takes an id and a second field (a password or a name, depending on the
 * company option), then logs the user in and opens the main web view. In service mode, login goes
 * through Sync.registerDevice with loginHandler as the callback. Otherwise only a fixed demo
 * id/name pair is accepted. A launching intent URI can carry the same data for an automatic login.
 * In some builds the company list is fetched from the server and reconciled into the database in
 * loginHandler, which then rebuilds the spinner. The static spinnerName, set when a spinner item
 * is selected, is read by the login click to find the client code and logo, and the logo is then
 * downloaded.
 */
package com.mileno.B2BLib.ebook0010.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.mileno.B2BLib.ebook0010.BuildConfig;
import com.mileno.B2BLib.ebook0010.R;
import com.mileno.B2BLib.ebook0010.base.BaseActivity;
import com.mileno.B2BLib.ebook0010.common.Sync;
import com.mileno.B2BLib.ebook0010.common.Util;
import com.mileno.B2BLib.ebook0010.model.Company;
import com.mileno.B2BLib.ebook0010.storage.DbController;
import com.mileno.B2BLib.ebook0010.storage.SharedPreferenceController;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class LoginActivity extends BaseActivity {

    /**
     * Message codes handled by loginHandler; any other msg.what falls to its default branch and is
     * shown as a dialog id.
     */
    public static final int COMPANY_LIST = 3388;
    public static final int SET_COMPANY_LIST = 3389;
    public static final int PROCESS_AFTER_LOGIN = 100;
    public static final int SET_COMPANY_LIST_WITHOUT_SYNC = 3340;
    private InputMethodManager imm;
    private EditText idEditText;
    private EditText passwordEditText;
    private EditText nameEditText;
    private EditText ccode;
    private String clientcode;
    /**
     * Written by the spinner selection listener and read by the login click handler, so a login
     * uses whatever item was last selected; it stays null until a selection event fires.
     */
    protected static String spinnerName;

    private ArrayList<Company> companyList;

    private SharedPreferenceController spController;
    private DbController dbController;
    private ArrayList<String> arraylist;
    private ArrayAdapter<String> spinnerdapter;
    ArrayAdapter<CharSequence> defaultspinnerdapter;
    /**
     * Dialog ids for showDialog; DIALOG_LOGIN_FAIL (0) shares its message with server codes 10400
     * and 10401 in onCreateDialog.
     */
    private static final int DIALOG_LOGIN_FAIL = 0;
    private static final int DIALOG_CHECK_FINISH = 1;
    private Button loginButton;

    /**
     * Back is consumed and replaced by a quit-confirmation dialog; every other key returns false
     * without calling super, so the Activity's default key handling is not run.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // back on the login screen asks whether to quit the app
                showDialog(DIALOG_CHECK_FINISH);
                return true;
        }
        return false;
    }

    /**
     * Views are looked up after setContentView, and loginButton must be assigned before
     * initButtons runs. A deep-link login may start (or fail) before the buttons and spinner are
     * set up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_new);
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        dbController = new DbController(this);
        companyList = new ArrayList<Company>();      //회원사 DB
        spController = new SharedPreferenceController(this);
        loginButton = (Button) findViewById(R.id.button_login);
        LinearLayout pwlayout = (LinearLayout) findViewById(R.id.pw_layout);

        idEditText = (EditText) findViewById(R.id.edittext_id);
        passwordEditText = (EditText) findViewById(R.id.edittext_password);
        idEditText.setSingleLine();
        passwordEditText.setSingleLine();
        // Enter on the id field only moves focus to the password field; the key is acted on at
        // ACTION_UP, and the matching ACTION_DOWN is left unconsumed.
        idEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        passwordEditText.requestFocus();
                        return true;
                    }
                }
                return false;
            }
        });

        // Enter on the second field runs the same path as tapping the login button.
        passwordEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        loginButton.performClick();
                        return true;
                    }
                }
                return false;
            }
        });

        RelativeLayout layout_all = (RelativeLayout) findViewById(R.id.layout_all);
        // Tapping the background hides the soft keyboard for both input fields.
        layout_all.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Util.hideKeyBoard(LoginActivity.this, idEditText);
                Util.hideKeyBoard(LoginActivity.this, passwordEditText);
            }
        });

        Sync sync = new Sync(this);
        // A data URI on the launching intent triggers an automatic login using the query
        // parameters id, name, client_code and from.
        Uri weburi = getIntent().getData();
        if (weburi != null) {
            try {
                String setUserId = weburi.getQueryParameter("id");
                String setUserName = weburi.getQueryParameter("name");
                String setCode = weburi.getQueryParameter("client_code");
                // For this one client code, a 7-character id that starts with a digit gets a
                // leading zero, for example 1234567 becomes 01234567. A missing id with this code
                // throws here and goes to the catch below.
                if ("Y00001".equals(setCode) && setUserId.length() == 7) {
                    String checkid = setUserId.substring(0, 1);
                    if (Pattern.matches("[0-9]", checkid)) {
                        setUserId = "0" + setUserId;
                    }
                }
                String setGubun = weburi.getQueryParameter("from");

                // A missing "from" parameter becomes "N", so registerDevice2 is used only when the
                // parameter is explicitly Y in any case.
                if (null == setGubun) {
                    setGubun = "N";
                }

                Log.i("SRman1", "1UserID[" + setUserId + "] UserName[" + setUserName + "]Code[" + setCode + "][" + setGubun + "]");
                if (spController.isServiceMode()) {

                    if (setGubun.equalsIgnoreCase("Y")) {
                        Log.i("SRman1", " registerDevice2 Call");
                        sync.registerDevice2(loginHandler, setUserId, setUserName, setCode, setGubun);
                    } else {
                        sync.registerDevice(loginHandler, setUserId, setUserName, setCode);
                    }

                } else {
                    // Outside service mode, only the fixed demo pair is accepted, and it is stored
                    // as user id 1.
                    if ("namo".equals(setUserId) && "namo".equals(setUserName)) {
                        spController.setLoginedUserId((long) 1);
                        spController.setLoginedUserName(setUserId);
                        processAfterLogin();
                    } else {
                        showDialog(DIALOG_LOGIN_FAIL);
                        // Returning here skips initButtons and the spinner setup, so the screen is
                        // left with only the failure dialog.
                        return;
                    }
                }
            } catch(Exception e) {
                crashlytics.recordException(e);
                Log.i("SRman", "Error Not Vaild BookID[" + weburi + "][" + e +"]");
            }
        }


        initButtons();


        Spinner spinner = (Spinner) findViewById(R.id.spinner1);
        // ASP builds ask Sync for the company info with loginHandler as the callback; the
        // handler's COMPANY_LIST branch rebuilds the spinner from the database. Other builds fill
        // the spinner right away.
        if (BuildConfig.IS_ASP_SERVICE) {
            sync.getCompanyinfo(loginHandler);
        } else {
            initSpinner();
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {

                Util.hideKeyBoard(LoginActivity.this, idEditText);
                Util.hideKeyBoard(LoginActivity.this, passwordEditText);
                // Combined builds treat the selected label as a company name. In combined builds
                // the placeholder item matches no company, so the hint stays unchanged and the
                // login click later shows the select-company toast.
                if (BuildConfig.IS_COMBINE) {
                    spinnerName = parent.getItemAtPosition(position).toString();
                } else {
                    spinnerName = getString(R.string.app_name);
                }

                // The company list is reloaded on every selection to read the matched company's
                // login option. Option "2" gives a masked password field and any other value gives
                // a plain name field. If several companies share a name, the last match wins.
                companyList = new ArrayList<Company>();
                arraylist = new ArrayList<String>();
                if (BuildConfig.IS_COMBINE) {
                    dbController.open();
                    companyList = dbController.getCompanyList();
                    dbController.close();

                    for (Company company : companyList) {
                        if (spinnerName.equalsIgnoreCase(company.getName())) {
                            if (company.getLoption().equalsIgnoreCase("2")) {
                                passwordEditText.setHint(getString(R.string.password));
                                // 129 is TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD, which
                                // masks input; 1 below is plain TYPE_CLASS_TEXT.
                                passwordEditText.setInputType(129);
                            } else {
                                passwordEditText.setHint(getString(R.string.name));
                                passwordEditText.setInputType(1);
                            }
                        }
                    }
                } else {
                    // Single-company builds take the field style from the build flag instead of a
                    // company option.
                    if (BuildConfig.IS_PWD) {
                        passwordEditText.setHint(getString(R.string.password));
                        passwordEditText.setInputType(129);
                    } else {
                        passwordEditText.setHint(getString(R.string.name));
                        passwordEditText.setInputType(1);
                    }
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


    }

    /**
     * Used by the managed showDialog API, which builds a dialog once per id and reuses it. The
     * base alert, with title and confirm button, is built first and given a per-id message; the
     * quit-confirm case builds its own.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        AlertDialog alertDialog = new AlertDialog.Builder(LoginActivity.this)
                .setTitle(R.string.app_name)
                .setPositiveButton(R.string.confirm, null).create();

        switch (id) {
            case DIALOG_CHECK_FINISH:
                return new AlertDialog.Builder(LoginActivity.this)
                        .setMessage(R.string.message_confirm_finish)
                        .setPositiveButton(R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // Yes closes the activity; No just dismisses the dialog.
                                        finish();
                                    }
                                }).setNegativeButton(R.string.no, null)
                        .create();

            // These ids arrive through loginHandler's default branch, so they must match the
            // msg.what codes sent back to that handler.
            case 10000:
                alertDialog.setMessage(getText(R.string.message_communication_fail));
                return alertDialog;

            case 10500:
                alertDialog.setMessage(getText(R.string.message_internal_server_error));
                return alertDialog;

            case 10999:
                alertDialog.setMessage("최초 1회 PC상에서 도서관 로그인 후 이용바랍니다.");
                return alertDialog;

            case DIALOG_LOGIN_FAIL:
            case 10400:
            case 10401:
                alertDialog.setMessage(getText(R.string.message_login_fail));
                return alertDialog;

            case 10402:
                alertDialog.setMessage(getText(R.string.message_device_id_error));
                return alertDialog;

            case 10403:
                alertDialog.setMessage(getText(R.string.message_device_full_error));
                return alertDialog;

            // The four ids 9011 to 9014 show fixed messages that refuse the member because of
            // their account status.
            case 9011:
                alertDialog.setMessage("회원님은 휴학 상태입니다.\n휴학생은 이용하실 수 없습니다.");
                return alertDialog;
            case 9012:
                alertDialog.setMessage("회원님은 미 등록 상태입니다.\n미등록생은 이용하실 수 없습니다.");
                return alertDialog;
            case 9013:
                alertDialog.setMessage("회원님은 재적 상태입니다.\n재적생은 이용하실 수 없습니다.");
                return alertDialog;
            case 9014:
                alertDialog.setMessage("회원님은 졸업생입니다.\n졸업생은 이용하실 수 없습니다.");
                return alertDialog;

            // Any unlisted id, including unknown codes forwarded by the handler, gets the generic
            // error message.
            default:
                alertDialog.setMessage(getText(R.string.message_unknown_error));
                return alertDialog;
        }
    }

    /**
     * The only difference between builds is which main page name is passed to
     * Util.openMainWebView: ASP builds use main2.
     */
    private void processAfterLogin() {
        if (BuildConfig.IS_ASP_SERVICE) {
            Util.openMainWebView(this, "main2", null);
        } else {
            Util.openMainWebView(this, "main", null);
        }
    }

    /**
     * Combined builds put a placeholder at index 0, so spinner positions are one ahead of company
     * indexes, and one company matched by a fixed name is left out. With no stored companies, no
     * adapter is set at all. Other builds show the single app name.
     */
    private void initSpinner() {
        Spinner spinner = (Spinner) findViewById(R.id.spinner1);
        companyList = new ArrayList<Company>();
        arraylist = new ArrayList<String>();
        if (BuildConfig.IS_COMBINE) {
            dbController.open();
            companyList = dbController.getCompanyList();
            dbController.close();

            if (companyList.size() > 0) {

                arraylist.add("회원사를 선택하세요.");
                for (Company company : companyList) {
                    Log.i("SRman", "Company Name : " + company.getName());
                    if (company.getName().equalsIgnoreCase("범한판토스")) {
                        continue;
                    }
                    arraylist.add(company.getName());
                }

                ArrayAdapter<String> spinneradapter = new ArrayAdapter<String>(this, R.layout.spinner_item, arraylist);
                spinneradapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(spinneradapter);
            }
        } else {
            arraylist.add(getString(R.string.app_name));
            ArrayAdapter<String> spinneradapter = new ArrayAdapter<String>(this, R.layout.spinner_item, arraylist);
            spinneradapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(spinneradapter);
        }
    }

    /**
     * Sets up the login click flow and the info text. The click handler reads the spinner choice
     * through the static spinnerName.
     */
    private void initButtons() {
        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Util.hideKeyBoard(LoginActivity.this, idEditText);
                Util.hideKeyBoard(LoginActivity.this, passwordEditText);
                // The second field holds a password or a name depending on the company option, but
                // it is sent as the user name in every case.
                String userId = idEditText.getText().toString();
                String userName = passwordEditText.getText().toString();
                // The crash reporter is tagged with the id as typed, before any zero padding
                // below.
                crashlytics.setUserId(userId);
                companyList = new ArrayList<Company>();
                dbController.open();
                // The lookup uses this freshly loaded local list; the field set just above is only
                // reset to an empty list.
                ArrayList<Company> companyList = dbController.getCompanyList();
                dbController.close();
                String spinnerName2 = spinnerName;
                // A matching company is needed only in combined builds that have stored companies;
                // otherwise the fixed fallback client code below is used.
                if (companyList.size() > 0 && BuildConfig.IS_COMBINE) {
                    String setCode = null, setLogo = null;

                    for (int i = 0; i < companyList.size(); i++) {
                        // Names are matched exactly and case-sensitively here, unlike the
                        // case-insensitive match in the selection listener. The client code is
                        // saved on every match, so the last duplicate wins.
                        if (companyList.get(i).getName().toString().equals(spinnerName2)) {
                            setCode = companyList.get(i).getCode().toString();
                            spController.setClientCode(setCode);
                            setLogo = companyList.get(i).getLogo().toString();
                        }

                    }

                    // No match, for example the placeholder or a null spinnerName, stops the login
                    // with a toast.
                    if (setCode == null) {
                        Toast.makeText(LoginActivity.this, "회원사를 선택하세요.", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // this client's ids are zero-padded to 8 digits
                    if ("ypbooks".equalsIgnoreCase(setCode)
                            && userId.length() < 8 && !userId.equalsIgnoreCase("test01")) {
                        // The padding is built from the length taken before the loop. For example,
                        // 12345 has length 5, so three zeros are added and it becomes 00012345.
                        // The test01 id is left as typed.
                        String temp = "";
                        int len = userId.length();
                        for (int i = 0; i < 8 - len; i++) {
                            temp = "0" + temp;
                        }

                        userId = temp + userId;
                        Log.i("LoginDebug", userId);
                    }

                    // The logo name must be saved before getLogo and the URL below read it back
                    // from preferences.
                    spController.setLogoName(setLogo);

                    // In service mode the result comes back asynchronously through loginHandler,
                    // either as PROCESS_AFTER_LOGIN or as an error code shown as a dialog.
                    if (spController.isServiceMode()) {
                        Sync sync = new Sync(LoginActivity.this);
                        sync.registerDevice(loginHandler, userId, userName, setCode);
                    } else {
                        if (userId.equals("namo") && userName.equals("namo")) {
                            spController.setLoginedUserId((long) 1);
                            spController.setLoginedUserName(userId);
                            processAfterLogin();
                        } else {
                            showDialog(DIALOG_LOGIN_FAIL);
                            return;
                        }
                    }

                    // The logo fetch starts right after the registration request is sent; it does
                    // not wait for the login result.
                    getLogo(spController.getClientCode());

                    String Url = "http://b2b.ebook-library.example/uploadFiles/client/" + spController.getLogoName();
                    String DownloadDir = Util.getDefaultPath() + "Logo/";

                    String filePath = DownloadDir + spController.getLogoName();
                    File fileDir = new File(DownloadDir);
                    if (!fileDir.exists())
                        fileDir.mkdirs();


                    Log.d("SRman", "LOGO File Name : " + filePath);

                    // 다운로드시도
                    dThread = new DownloadThread(Url, filePath);
                    dThread.start();

                } else {

                    // Non-combined builds, or combined builds with no stored companies, always log
                    // in under this one fixed client code.
                    spController.setClientCode("ktebook");
                    if (spController.isServiceMode()) {
                        Sync sync = new Sync(LoginActivity.this);
                        sync.registerDevice(loginHandler, userId, userName, "ktebook");

                    } else {
                        if (userId.equals("namo") && userName.equals("namo")) {
                            spController.setLoginedUserId((long) 1);
                            spController.setLoginedUserName(userId);
                            processAfterLogin();
                        } else {
                            showDialog(DIALOG_LOGIN_FAIL);
                            return;
                        }
                    }
                }
            }
        });

        TextView loginInfoTextView = (TextView) findViewById(R.id.login_info);
        // The info text is HTML; LinkMovementMethod makes its links tappable.
        loginInfoTextView.setText(Html.fromHtml(getString(R.string.message_htmlinfo)));
        loginInfoTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    DownloadThread dThread;

    /**
     * Streams one URL to a local file on a background thread and deletes the partial file if it
     * fails. Afterwards it makes sure the logo directory holds a .nomedia file.
     */
    class DownloadThread extends Thread {
        String ServerUrl;
        String LocalPath;

        DownloadThread(String serverPath, String localPath) {
            ServerUrl = serverPath;
            LocalPath = localPath;
        }

        @Override
        public void run() {

            URL imgurl;
            int Read;
            HttpURLConnection conn = null;
            InputStream is = null;
            FileOutputStream out = null;
            File file = new File(LocalPath);
            boolean done = false;
            try {
                imgurl = new URL(ServerUrl);
                conn = (HttpURLConnection) imgurl.openConnection();
                int len = conn.getContentLength();
                // The buffer is sized to the reported content length, for example 20000 bytes for
                // a 20000-byte logo, or 8192 when the length is unknown (-1). A length of 0 gives
                // an empty buffer, so read returns 0, the loop stops, and an empty file is kept.
                byte[] tmpByte = new byte[len < 0 ? 8192 : len];
                is = conn.getInputStream();
                out = new FileOutputStream(file);
                for (; ; ) {
                    Read = is.read(tmpByte);
                    // read returns -1 at end of stream; 0 can only come from an empty buffer, and
                    // that also ends the loop.
                    if (Read <= 0) {
                        break;
                    }
                    out.write(tmpByte, 0, Read);
                }

                done = true;
            } catch (MalformedURLException e) {
                Log.e("ERROR1", e.getMessage());
            } catch (IOException e) {
                Log.e("ERROR2", e.getMessage());
                e.printStackTrace();
            } finally {
                try {
                    if (is != null) is.close();
                } catch (IOException e) {
                }
                try {
                    if (out != null) out.close();
                } catch (IOException e) {
                }
                if (conn != null) conn.disconnect();
                // The file is deleted only if it was opened and the copy did not finish, so a
                // failure before the file is opened leaves any earlier logo in place.
                if (!done && out != null) file.delete();
            }
            // The .nomedia file is created whether or not the download succeeded.
            String dir = Util.getDefaultPath() + "Logo/";
            File viewer = new File(dir + ".nomedia");
            if (!viewer.exists()) {
                try {
                    FileOutputStream fos = new FileOutputStream(viewer);
                    String defaultViewer = "";
                    fos.write(defaultViewer.getBytes());
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Created in a field initializer on the activity's thread, so handleMessage runs on the UI
     * thread and may touch views and dialogs.
     */
    private Handler loginHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                // Only reloads the company field from the database; the spinner is not rebuilt.
                case SET_COMPANY_LIST:
                    companyList = new ArrayList<Company>();      //회원사 DB
                    arraylist = new ArrayList<String>();
                    dbController.open();
                    companyList = dbController.getCompanyList();
                    dbController.close();
                    break;

                case COMPANY_LIST:
                    // msg.obj is expected to be the list of companies from the server; a null or
                    // empty list skips the reconciliation, but the spinner is still rebuilt.
                    ArrayList resultList = (ArrayList) msg.obj;
                    Log.d("SRman", "Comany Result Return~~[" + msg.obj + "][" + companyList.size() + "]");
                    if (resultList != null && resultList.size() > 0) {
                        try {

                            dbController.open();
                            companyList.clear();
                            companyList.addAll(dbController.getCompanyList(null, null, null, null, null, null));
                            Log.i("LoginDebug", String.valueOf(companyList.size()));
                            // Each stored company is matched against the server list with indexOf,
                            // which uses Company equality. Stored companies absent from the server
                            // list are deleted by id, and matched ones are rewritten with the
                            // server copy. Companies only on the server are not added by this
                            // loop.
                            for (Company company : companyList) {
                                int idx = resultList.indexOf(company);
                                if (idx == -1) {
                                    dbController.deleteBook(company.getId());
                                } else {
                                    Company newComp = (Company) resultList.get(idx);
                                    dbController.insertCompany(newComp);
                                }
                            }
                        } finally {
                            // The database is closed even if the reconciliation throws.
                            dbController.close();
                        }
                    }
                    /*
					 * spinner , spinnerad 에 해당하는 데이터들 추가
					 */

                    Log.d("SRman", "Comany Result Return~~[" + msg.obj + "][" + companyList.size() + "]");
                    initSpinner();

                    break;

                case PROCESS_AFTER_LOGIN:
                    processAfterLogin();
                    break;

                case SET_COMPANY_LIST_WITHOUT_SYNC:
                    break;

                // Unknown message codes are used directly as dialog ids, which onCreateDialog maps
                // to messages.
                default:
                    showDialog(msg.what);
            }
        }
    };

    /**
     * Toasts the arraylist entry at the given position; in combined builds index 0 is the
     * placeholder text.
     */
    public void onItemSelected(AdapterView<?> parent, View view,
                               int position, long id) {
        Toast.makeText(this, arraylist.get(position), Toast.LENGTH_LONG).show();


    }

    /**
     * The setCode argument is not read. The URL and file name both come from the logo name stored
     * in preferences, so it must be set first. The download is asynchronous through AQuery and
     * runs only when the file does not exist yet.
     */
    public void getLogo(String setCode) {
        String Url = "http://b2b.ebook-library.example/uploadFiles/client/" + spController.getLogoName();
        String DownloadDir = Util.getDefaultPath() + "Logo/";

        File fileDir = new File(DownloadDir);
        if (!fileDir.exists())
            fileDir.mkdirs();
        final String filePath = DownloadDir + spController.getLogoName();

        Log.d("SRman", "LOGO File Name : " + filePath);
        File addFile = new File(filePath);
        if (!addFile.exists()) {


            AQuery aq;
            aq = new AQuery(LoginActivity.this);
            aq.ajax(Url, byte[].class, new AjaxCallback<byte[]>() {
                public void callback(String url, byte[] object, AjaxStatus status) {
                    // Only an HTTP 200 response with a non-empty body is written to disk; other
                    // responses leave no file.
                    if (status.getCode() == HttpURLConnection.HTTP_OK && object.length != 0) {
                        File myFile = new File(filePath);
                        BufferedOutputStream bos = null;


                        try {
                            myFile.createNewFile();  // 파일 생성
                            bos = new BufferedOutputStream(new FileOutputStream(myFile));
                            bos.write(object);
                        } catch (IOException io) {
                            System.out.println("IOException error");
                            // A failed write removes the partial file, so the next login retries
                            // the download.
                            if (myFile.exists()) myFile.delete();
                        } finally {
                            if (bos != null) try {
                                bos.close();
                            } catch (IOException io) {
                                System.out.println("IOException error");
                            }

                        }
                    }
                }
            });

        }

        // .nomedia keeps the logo directory out of the media scanner
        String dir = Util.getDefaultPath() + "Logo/";
        File viewer = new File(dir + ".nomedia");
        if (!viewer.exists()) {
            try {
                FileOutputStream fos = new FileOutputStream(viewer);
                String defaultViewer = "";
                fos.write(defaultViewer.getBytes());
                fos.close();
            } catch (IOException e) {
            }
        }


    }

    /**
     * Empty callback; nothing needs resetting when the selection is cleared.
     */
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
