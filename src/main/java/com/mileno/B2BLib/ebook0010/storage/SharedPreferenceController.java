/*
 * Persists the e-book library's user and viewer settings in the app's default SharedPreferences
 * file. Each setting has a key constant, a default constant and a typed getter and setter pair.
 * Every accessor goes through the one SharedPreferences handle opened in the constructor, so
 * instances built from any Context of the same app read and write the same stored values. Getters
 * return the paired default whenever the key is absent, including right after
 * clearSharedPreference(). Setters write at once through commit(), either with an inline editor or
 * with the protected put overloads; each call is its own write, except setLogout, which changes
 * two keys in one commit.
 */
package com.mileno.B2BLib.ebook0010.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Set;

/**
 * Shared 설정에 데이터를 저장하기 위한 SharedPreferenceController
 */
public class SharedPreferenceController {

    /**
     * Assigned once in the constructor and never reassigned. Every getter, setter and put overload
     * reads or writes through it, and the class keeps no cached copies of the values.
     */
    private SharedPreferences sharedPreferences;

    /**
     * The private keys here can only be reached through this class's methods, while the public
     * ones further down can also be used directly by other code against the same default
     * preferences file. A key's stored type is fixed by whichever put or editor call last wrote
     * it, and reading it back with another getter type makes SharedPreferences throw
     * ClassCastException.
     */
    private static final String VIEWER_TTS_TIMER_HOUR = "viewer_tts_timer_hour";
    private static final String VIEWER_TTS_TIMER_MINUTE = "viewer_tts_timer_minute";
    private static final String VIEWER_TTS_TIMER_USE = "viewer_tts_timer_use";
    /**
     * Stored as a long through the long put overload, so it must be read with getLong, as
     * getViewerTTSTimerCurrentTime does; it reads 0 when unset.
     */
    private static final String VIEWER_TTS_TIMER_CURRENT_TIME = "viewer_tts_timer_current_time";

    private static final String VIEWER_TTS_SET_GENDER = "viewer_tts_set_gender";
    private static final String VIEWER_TTS_SET_SPEED = "viewer_tts_set_speed";

    private static final String EPUB_VIEWER_THEME = "epub_viewer_theme";
    private static final String EPUB_VIEWER_HELP_SHOWING = "epub_viewer_help_showing";

    private static final String PDF_VIEWER_HELP_SHOWING = "pdf_viewer_help_showing";

    private static final String SETTING_USE_PDF_RTL = "setting_use_pdf_rtl";
    private static final String SETTING_USE_PDF_FIT = "setting_use_pdf_fit";
    private static final String SETTING_DISPLAY_BRIGHT = "setting_display_bright";
    private static final String SETTING_USE_LOCK_VIEWER = "setting_use_lock_viewer";
    private static final String SETTING_STORAGE = "setting_storage";

    public static final String LIB_CODE = "pantos";

    public static final String EDU_MODE = "edu_mode";
    /**
     * A null default means getEduMode returns null, not an empty string, until setEduMode has
     * stored a value.
     */
    public static final String DEFAULT_EDU_MODE = null;

    public static final String AUTH_KEY = "auth_key";
    /**
     * Null when unset; isThereAuthKey treats this null and an empty string alike as having no key.
     */
    public static final String DEFAULT_AUTH_KEY = null;

    public static final String CLIENT_CODE = "client_code";
    /**
     * Unlike the auth key, an absent client code reads back as an empty string rather than null.
     * Because putString with null removes the key, setClientCode(null) also leads to an empty
     * string on the next read.
     */
    public static final String DEFAULT_CLIENT_CODE = "";

    public static final String USER_LOGO_NAME = "user_logo_name";
    public static final String DEFAULT_USER_LOGO_NAME = null;

    public static final String DRM_RESULT_MESSAGE = "drm_result_message";
    public static final String DEFAULT_DRM_RESULT_MESSAGE = "";

    public static final String BOOKS_ALL = "books_all";
    /**
     * Each count key from here through flat fees falls back to 1000 when it has never been written
     * or after clearSharedPreference, so a reader cannot tell an unset count from a stored 1000.
     */
    public static final int DEFAULT_BOOKS_ALL = 1000;

    public static final String BOOKS_READING = "books_reading";
    public static final int DEFAULT_BOOKS_READING = 1000;

    public static final String BOOKS_CANCELED = "books_canceled";
    public static final int DEFAULT_BOOKS_CANCELED = 1000;

    public static final String PURCHASES_ALL = "purchases_all";
    public static final int DEFAULT_PURCHASES_ALL = 1000;

    public static final String RENTALS_ALL = "rentals_all";
    public static final int DEFAULT_RENTALS_ALL = 1000;

    public static final String GIFTS_ALL = "gifts_all";
    public static final int DEFAULT_GIFTS_ALL = 1000;

    public static final String FLAT_FEES_ALL = "flat_fees_all";
    public static final int DEFAULT_FLAT_FEES_ALL = 1000;

    public static final String LOGINED_USER_NAME = "logined_user_name";
    public static final String DEFAULT_LOGINED_USER_NAME = null;

    public static final String LOGINED_USER_ID = "logined_user_id";
    /**
     * -1 marks no logged-in user: isLogined compares against -1 and setLogout writes -1 back, so a
     * real user id has to differ from -1 to count as logged in.
     */
    public static final long DEFAULT_LOGINED_USER_ID = -1;


    // default = "0000"
    public static final String PASSWORD = "password";
    /**
     * Kept as a String, so leading zeros such as those in the default survive, which an int key
     * would drop.
     */
    public static final String DEFAULT_PASSWORD = "0000";


    public static final String BOOK_SHELF_PRODUCT = "book_shelf_product";
    public static final int DEFAULT_BOOK_SHELF_PRODUCT = 1;


    public static final String BOOK_SHELF_CATEGORY = "book_shelf_category";
    /**
     * getBookShelfCategory returns -1 when no category has been saved.
     */
    public static final int DEFAULT_BOOK_SHELF_CATEGORY = -1;


    public static final String BOOK_SHELF_SORT = "book_shelf_sort";
    public static final String DEFAULT_BOOK_SHELF_SORT = "created_time";


    // default = true;
    public static final String DIARY_CALENDAR_SHOW = "diary_calendar_show";
    public static final boolean DEFAULT_DIARY_CALENDAR_SHOW = true;


    public static final String ROTATION_LOCK = "rotation_lock";
    /**
     * Rotation starts locked: isRotationLocked returns true until setRotationLock(false) is
     * stored.
     */
    public static final boolean DEFAULT_ROTATION_LOCK = true;

    public static final String BOOK_MODE = "book_mode";
    public static final boolean DEFAULT_BOOK_MODE = false;

    public static final String COMIC_DIRECTION = "comic_direction";
    public static final String CURRENT_POSITION = "mylib";
    public static final String DEFAULT_CURRENT_POSITION = "mylib";

    private static final String MAC_ADDRESS = "mac_address";
    /**
     * With a null default, getMacAddress returns null until setMacAddress stores a string through
     * the String put overload.
     */
    private static final String DEFAULT_MAC_ADDRESS = null;

    private static final String CONTENT_DOWNLOAD_DIRECTORY = "content_download_directory";
    /**
     * Null until setDownloadDirectory runs; getDownloadDirectory passes that null straight to its
     * caller.
     */
    private static final String DEFAULT_CONTENT_DOWNLOAD_DIRECTORY = null;

    public static final String CURRENT_BOOKID = "current_book_id";

    // default value = 1.0f
    private static final float DEFAULT_VIEWER_TTS_SET_GENDER = 1.0f;

    // default value = 1.6f
    private static final float DEFAULT_VIEWER_TTS_SET_SPEED = 1.6f;

    // default value = 0;
    private static final int DEFAULT_VIEWER_TTS_TIMER_HOUR = 0;
    private static final int DEFAULT_VIEWER_TTS_TIMER_MINUTE = 0;
    private static final boolean DEFAULT_VIEWER_TTS_TIMER_USE = false;
    private static final long DEFAULT_VIEWER_TTS_TIMER_CURRENT_TIME = 0;

    private static final int DEFAULT_EPUB_VIEWER_THEME = 0;

    private static final boolean DEFAULT_EPUB_VIEWER_HELP_SHOWING = true;

    private static final boolean DEFAULT_PDF_VIEWER_HELP_SHOWING = true;

    public static final String EPUB_FONT_SIZE = "epub_font_size";
    public static final String DEFAULT_EPUB_FONT_SIZE = "medium";

    public static final String EPUB_FONT_TYPE = "epub_font_type";
    /**
     * Holds a {0} placeholder inside the asset path. When no font type was stored, getEpubFontType
     * returns this string unchanged, placeholder included.
     */
    public static final String DEFAULT_EPUB_FONT_TYPE = "file:///android_asset/fonts/KoPubBatang{0}.ttf";

    public static final String EPUB_LINE_HEIGHT = "epub_line_height";
    public static final String DEFAULT_EPUB_LINE_HEIGHT = "none";

    public static final String EPUB_INVERT = "epub_invert";
    public static final boolean DEFAULT_EPUB_INVERT = false;

    public static final String SERVICE_MODE = "service_mode";
    /**
     * Service mode and device mode both default to true, so a fresh install or a cleared file
     * reports both as on.
     */
    public static final boolean DEFAULT_SERVICE_MODE = true;

    public static final String DEVICE_MODE = "device_mode";
    public static final boolean DEFAULT_DEVICE_MODE = true;

    public static final String FIRST_EXECUTION = "first_execute";

    /**
     * True until setFirstExecution(false) is committed; clearSharedPreference puts the app back
     * into the first-execution state.
     */
    public static final boolean DEFAULT_FIRST_EXECUTION = true;

    public static final String USE_DATA_NETWORK = "use_data_network";
    /**
     * Off by default: useDataNetwork returns false until a value is stored.
     */
    public static final boolean DEFAULT_USE_DATA_NETWORK = false;

    public static final boolean SR_DEBUG = true;
    private static final boolean DEFAULT_SETTING_USE_PDF_FIT = false;
    private static final boolean DEFAULT_SETTING_USE_PDF_RTL = false;
    /**
     * getSettingStorage returns this when nothing is saved. The string is returned as is, with no
     * check against a fixed set of names.
     */
    private static final String DEFAULT_SETTING_STORAGE = "storage_inner";
    /**
     * The viewer lock setting starts on, so getSettingUseViewerLock returns true on a fresh or
     * cleared file.
     */
    private static final boolean DEFAULT_SETTING_USE_LOCK_VIEWER = true;

    /**
     * Uses the default preferences file of the app package, so any Context from the app yields the
     * same data. This class keeps no reference to the Context after the call.
     */
    public SharedPreferenceController(Context context) {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Removes every key in the default file, including entries other code wrote there under keys
     * not declared here, and commits at once. Afterwards each getter returns its default; for
     * example isLogined() is false because the user id reads -1, and getPassword() returns "0000".
     */
    public void clearSharedPreference() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        // commit writes synchronously and returns a boolean telling whether the write succeeded.
        // That boolean is not checked here or by any other setter in this class.
        editor.commit();
    }

    public boolean isServiceMode() {
        return sharedPreferences.getBoolean(SERVICE_MODE, DEFAULT_SERVICE_MODE);
    }

    /**
     * The value is committed before the method returns, so a later isServiceMode call on any
     * instance reads the new value.
     */
    public void setServiceMode(boolean mode) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(SERVICE_MODE, mode);
        editor.commit();
    }

    public boolean isFirstExecution() {
        return sharedPreferences.getBoolean(FIRST_EXECUTION, DEFAULT_FIRST_EXECUTION);
    }

    public boolean isDeviceMode() {
        return sharedPreferences.getBoolean(DEVICE_MODE, DEFAULT_DEVICE_MODE);
    }

    public void setDeviceMode(boolean mode) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(DEVICE_MODE, mode);
        editor.commit();
    }

    public void setEpubViewerHelpShowing(boolean ver) {
        // The boolean put overload has the same effect as the inline editor calls used by setters
        // such as setServiceMode.
        put(EPUB_VIEWER_HELP_SHOWING, ver);
    }


    public void setViewerTTSTimerHour(int value) {
        put(VIEWER_TTS_TIMER_HOUR, value);
    }

    /**
     * Hour and minute of the TTS timer are separate int keys, each 0 when unset, so a reader sees
     * 0 hours and 0 minutes before any timer has been chosen.
     */
    public int getViewerTTSTimerHour() {
        return sharedPreferences.getInt(VIEWER_TTS_TIMER_HOUR, DEFAULT_VIEWER_TTS_TIMER_HOUR);
    }

    public void setViewerTTSTimerMinute(int value) {
        put(VIEWER_TTS_TIMER_MINUTE, value);
    }

    public int getViewerTTSTimerMinute() {
        return sharedPreferences.getInt(VIEWER_TTS_TIMER_MINUTE, DEFAULT_VIEWER_TTS_TIMER_MINUTE);
    }

    /**
     * The on/off flag is stored apart from hour and minute, so turning the timer off leaves the
     * saved hour and minute in place.
     */
    public void setViewerTTSTimerUse(boolean value) {
        put(VIEWER_TTS_TIMER_USE, value);
    }

    public boolean isViewerTTSTimerUse() {
        return sharedPreferences.getBoolean(VIEWER_TTS_TIMER_USE, DEFAULT_VIEWER_TTS_TIMER_USE);
    }

    /**
     * The long parameter selects the long put overload. Passing an int variable to put directly
     * would store an int, and the later getLong on this key would throw ClassCastException.
     */
    public void setViewerTTSTimerCurrentTime(long value) {
        put(VIEWER_TTS_TIMER_CURRENT_TIME, value);
    }

    public long getViewerTTSTimerCurrentTime() {
        return sharedPreferences.getLong(VIEWER_TTS_TIMER_CURRENT_TIME, DEFAULT_VIEWER_TTS_TIMER_CURRENT_TIME);
    }

    public void setViewerTTSSpeed(float value) {
        put(VIEWER_TTS_SET_SPEED, value);
    }

    /**
     * Returns 1.6f when no speed has been stored.
     */
    public float getViewerTTSSpeed() {
        return sharedPreferences.getFloat(VIEWER_TTS_SET_SPEED, DEFAULT_VIEWER_TTS_SET_SPEED);
    }

    public boolean isEpubViewerHelpShowing() {
        return sharedPreferences.getBoolean(EPUB_VIEWER_HELP_SHOWING, DEFAULT_EPUB_VIEWER_HELP_SHOWING);
    }

    public void setFirstExecution(boolean ver) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(FIRST_EXECUTION, ver);
        editor.commit();
    }

    public String getDrmResultMessage() {
        return sharedPreferences.getString(DRM_RESULT_MESSAGE, DEFAULT_DRM_RESULT_MESSAGE);
    }

    public void setDrmResultMessage(String message) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(DRM_RESULT_MESSAGE, message);
        editor.commit();
    }

    public String getEduMode() {
        return sharedPreferences.getString(EDU_MODE, DEFAULT_EDU_MODE);
    }

    public void setEduMode(String mode) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(EDU_MODE, mode);
        editor.commit();
    }

    public String getAuthKey() {
        return sharedPreferences.getString(AUTH_KEY, DEFAULT_AUTH_KEY);
    }

    public String getClientCode() {
        return sharedPreferences.getString(CLIENT_CODE, DEFAULT_CLIENT_CODE);
    }

    public void setAuthKey(String authKey) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(AUTH_KEY, authKey);
        editor.commit();
    }

    public void setClientCode(String clientCode) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(CLIENT_CODE, clientCode);
        editor.commit();
    }

    public String getLogoName() {
        return sharedPreferences.getString(USER_LOGO_NAME, DEFAULT_USER_LOGO_NAME);
    }

    public void setLogoName(String logoName) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(USER_LOGO_NAME, logoName);
        editor.commit();
    }

    /**
     * Returns true only for a stored, non-empty key. Null (never set, or removed) and "" give
     * false, while a whitespace-only key such as " " gives true because nothing is trimmed.
     */
    public boolean isThereAuthKey() {
        String authKey = getAuthKey();
        if (authKey != null && !authKey.equals(""))
            return true;
        else
            return false;
    }

    public int getBooksAll() {
        return sharedPreferences.getInt(BOOKS_ALL, DEFAULT_BOOKS_ALL);
    }

    public void setBooksAll(int booksAll) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(BOOKS_ALL, booksAll);
        editor.commit();
    }

    public int getBooksReading() {
        return sharedPreferences.getInt(BOOKS_READING, DEFAULT_BOOKS_READING);
    }

    public void setBooksReading(int booksReading) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(BOOKS_READING, booksReading);
        editor.commit();
    }

    public int getBooksCanceled() {
        return sharedPreferences.getInt(BOOKS_CANCELED, DEFAULT_BOOKS_CANCELED);
    }

    public void setBooksCanceled(int booksCanceled) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(BOOKS_CANCELED, booksCanceled);
        editor.commit();
    }

    public int getPurchasesAll() {
        return sharedPreferences.getInt(PURCHASES_ALL, DEFAULT_PURCHASES_ALL);
    }

    public void setPurchasesAll(int purchasesAll) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(PURCHASES_ALL, purchasesAll);
        editor.commit();
    }

    public int getRentalsAll() {
        return sharedPreferences.getInt(RENTALS_ALL, DEFAULT_RENTALS_ALL);
    }

    public void setRentalsAll(int rentalsAll) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(RENTALS_ALL, rentalsAll);
        editor.commit();
    }

    public int getGiftsAll() {
        return sharedPreferences.getInt(GIFTS_ALL, DEFAULT_GIFTS_ALL);
    }

    public void setGiftsAll(int giftsAll) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(GIFTS_ALL, giftsAll);
        editor.commit();
    }

    public int getFlatFeesAll() {
        return sharedPreferences.getInt(FLAT_FEES_ALL, DEFAULT_FLAT_FEES_ALL);
    }

    public void setFlatFeesAll(int flatFeesAll) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(FLAT_FEES_ALL, flatFeesAll);
        editor.commit();
    }

    /**
     * Derived from the stored user id rather than a separate flag. After setLoginedUserId(42) this
     * returns true; after setLogout it returns false because the id reads -1.
     */
    public boolean isLogined() {
        return getLoginedUserId() != -1;
    }

    /**
     * Both keys change in one editor and one commit, so readers never see the id cleared while the
     * name remains. Putting a null string removes the name key, after which getLoginedUserName
     * returns its null default.
     */
    public void setLogout() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Writes -1 explicitly instead of removing the key; either way getLoginedUserId then reads
        // -1.
        editor.putLong(LOGINED_USER_ID, -1);
        editor.putString(LOGINED_USER_NAME, DEFAULT_LOGINED_USER_NAME);
        editor.commit();
    }

    public long getLoginedUserId() {
        return sharedPreferences.getLong(LOGINED_USER_ID, DEFAULT_LOGINED_USER_ID);
    }

    /**
     * Any long is accepted. Storing -1 here has the same effect on isLogined as setLogout, but the
     * name key is left as it was.
     */
    public void setLoginedUserId(long loginedUserId) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(LOGINED_USER_ID, loginedUserId);
        editor.commit();
    }

    public String getLoginedUserName() {
        return sharedPreferences.getString(LOGINED_USER_NAME, DEFAULT_LOGINED_USER_NAME);
    }

    public void setLoginedUserName(String loginedUserName) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(LOGINED_USER_NAME, loginedUserName);
        editor.commit();
    }


    public String getPassword() {
        return sharedPreferences.getString(PASSWORD, DEFAULT_PASSWORD);
    }

    public void setPassword(String password) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(PASSWORD, password);
        editor.commit();
    }


    public int getBookShelfProduct() {
        return sharedPreferences.getInt(BOOK_SHELF_PRODUCT, DEFAULT_BOOK_SHELF_PRODUCT);
    }

    public void setBookShelfProduct(int product) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(BOOK_SHELF_PRODUCT, product);
        editor.commit();
    }


    public int getBookShelfCategory() {
        return sharedPreferences.getInt(BOOK_SHELF_CATEGORY, DEFAULT_BOOK_SHELF_CATEGORY);
    }

    public void setBookShelfCategory(int category) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(BOOK_SHELF_CATEGORY, category);
        editor.commit();
    }


    /**
     * Falls back to "created_time" when no sort has been chosen.
     */
    public String getBookShelfSort() {
        return sharedPreferences.getString(BOOK_SHELF_SORT, DEFAULT_BOOK_SHELF_SORT);
    }

    public void setBookShelfSort(String sort) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(BOOK_SHELF_SORT, sort);
        editor.commit();
    }


    public boolean isDiaryCalendarViewShow() {
        return sharedPreferences.getBoolean(DIARY_CALENDAR_SHOW, DEFAULT_DIARY_CALENDAR_SHOW);
    }

    public void setDiaryCalendarViewShow(boolean show) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(DIARY_CALENDAR_SHOW, show);
        editor.commit();
    }

    public boolean isRotationLocked() {
        return sharedPreferences.getBoolean(ROTATION_LOCK, DEFAULT_ROTATION_LOCK);
    }

    public void setRotationLock(boolean lock) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(ROTATION_LOCK, lock);
        editor.commit();
    }


    public String getEpubFontSize() {
        return sharedPreferences.getString(EPUB_FONT_SIZE, DEFAULT_EPUB_FONT_SIZE);
    }

    public void setEpubFontSize(String size) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(EPUB_FONT_SIZE, size);
        editor.commit();
    }

    public String getEpubFontType() {
        return sharedPreferences.getString(EPUB_FONT_TYPE, DEFAULT_EPUB_FONT_TYPE);
    }

    public void setEpubFontType(String type) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(EPUB_FONT_TYPE, type);
        editor.commit();
    }

    public String getEpubLineHeight() {
        return sharedPreferences.getString(EPUB_LINE_HEIGHT, DEFAULT_EPUB_LINE_HEIGHT);
    }

    public void setEpubLineHeight(String height) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(EPUB_LINE_HEIGHT, height);
        editor.commit();
    }

    public boolean isEpubInverted() {
        return sharedPreferences.getBoolean(EPUB_INVERT, DEFAULT_EPUB_INVERT);
    }

    public void setEpubInvert(boolean invert) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(EPUB_INVERT, invert);
        editor.commit();
    }


    public boolean useDataNetwork() {
        return sharedPreferences.getBoolean(USE_DATA_NETWORK, DEFAULT_USE_DATA_NETWORK);
    }

    public void setUseDataNetwork(boolean use) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(USE_DATA_NETWORK, use);
        editor.commit();
    }

    public String getMacAddress() {
        return sharedPreferences.getString(MAC_ADDRESS, DEFAULT_MAC_ADDRESS);
    }

    public void setMacAddress(String address) {
        put(MAC_ADDRESS, address);
    }

    public String getDownloadDirectory() {
        return sharedPreferences.getString(CONTENT_DOWNLOAD_DIRECTORY, DEFAULT_CONTENT_DOWNLOAD_DIRECTORY);
    }

    public void setDownloadDirectory(String directory) {
        put(CONTENT_DOWNLOAD_DIRECTORY, directory);
    }

    /**
     * Stores any string. A null removes the key, so getSettingStorage returns "storage_inner"
     * again.
     */
    public void setSettingStorage(String storage) {
        put(SETTING_STORAGE, storage);
    }

    public String getSettingStorage() {
        return sharedPreferences.getString(SETTING_STORAGE, DEFAULT_SETTING_STORAGE);
    }


    public void setCurrentPosition(String tag) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(CURRENT_POSITION, tag);
        editor.commit();
    }

    public void setEpubViewerTheme(int theme) {
        put(EPUB_VIEWER_THEME, theme);
    }

    public boolean getSettingUseViewerLock() {
        return sharedPreferences.getBoolean(SETTING_USE_LOCK_VIEWER, DEFAULT_SETTING_USE_LOCK_VIEWER);
    }

    public void setSettingUseViewerLock(boolean lockViewer) {
        put(SETTING_USE_LOCK_VIEWER, lockViewer);
    }

    public int getEpubViewerTheme() {
        return sharedPreferences.getInt(EPUB_VIEWER_THEME, DEFAULT_EPUB_VIEWER_THEME);
    }


    public String getCurrentPostion() {
        return sharedPreferences.getString(CURRENT_POSITION, DEFAULT_CURRENT_POSITION);
    }

    public void setPDFViewerHelpShowing(boolean show) {
        put(PDF_VIEWER_HELP_SHOWING, show);
    }

    public boolean isPDFViewerHelpShowing() {
        return sharedPreferences.getBoolean(PDF_VIEWER_HELP_SHOWING, DEFAULT_PDF_VIEWER_HELP_SHOWING);
    }

    public boolean getSettingUsePDFRTL() {
        return sharedPreferences.getBoolean(SETTING_USE_PDF_RTL, DEFAULT_SETTING_USE_PDF_RTL);
    }

    public void setSettingUsePDFRTL(boolean rtl) {
        put(SETTING_USE_PDF_RTL, rtl);
    }

    public boolean getSettingUsePDFFit() {
        return sharedPreferences.getBoolean(SETTING_USE_PDF_FIT, DEFAULT_SETTING_USE_PDF_FIT);
    }

    public void setSettingUsePDFFit(boolean fit) {
        put(SETTING_USE_PDF_FIT, fit);
    }

    /**
     * The put overloads are chosen at compile time by the static type of the value, and that
     * choice fixes the stored type. For example, put(key, 5) stores an int that only getInt can
     * read, while put(key, 5L) stores a long. Each overload builds a fresh editor and commits
     * straight away, so one call is one synchronous write.
     */
    protected void put(String key, boolean value) {
        sharedPreferences.edit().putBoolean(key, value).commit();
    }

    protected void put(String key, float value) {
        sharedPreferences.edit().putFloat(key, value).commit();
    }

    protected void put(String key, int value) {
        sharedPreferences.edit().putInt(key, value).commit();
    }

    protected void put(String key, long value) {
        sharedPreferences.edit().putLong(key, value).commit();
    }

    /**
     * A null value removes the key rather than storing null, so the matching getter afterwards
     * returns its default.
     */
    protected void put(String key, String value) {
        sharedPreferences.edit().putString(key, value).commit();
    }

    /**
     * No getter in this class reads string sets. As with the String overload, a null set removes
     * the key.
     */
    protected void put(String key, Set<String> values) {
        sharedPreferences.edit().putStringSet(key, values).commit();
    }

    public void setDisplayBright(int value) {
        // Any int is stored without a range check.
        put(SETTING_DISPLAY_BRIGHT, value);
    }

    public int getDisplayBright() {
        // The -1 fallback is written inline rather than as a DEFAULT_ constant. A result of -1
        // means no brightness has been saved, unless a caller stored -1 itself.
        return sharedPreferences.getInt(SETTING_DISPLAY_BRIGHT, -1);
    }
}
