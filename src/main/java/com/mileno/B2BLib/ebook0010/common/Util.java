/*
 * Static helpers shared by the app's screens. Most methods take either an Activity or an
 * android.app.Fragment as an Object, resolve the hosting Activity, build an Intent with fixed
 * extra keys and request codes, and start it from whichever of the two was passed, so a result
 * goes back to that caller. Several navigation methods then finish the calling Activity, so the
 * new screen replaces it. The viewer path checks device authorization from
 * SharedPreferenceController and the book's due date, then picks a reader by file extension or
 * hands off to ExternalCall. The rest are standalone converters for time, color, date, Base64 and
 * AES/hex strings, plus rotation, keyboard, storage-path and preference utilities.
 */
package com.mileno.B2BLib.ebook0010.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import android.app.Fragment;

import com.mileno.B2BLib.ebook0010.ExternalCall;
import com.mileno.B2BLib.ebook0010.R;
import com.mileno.B2BLib.ebook0010.activity.AudioViewerActivity;
import com.mileno.B2BLib.ebook0010.activity.BookDetailInfoActivity;
import com.mileno.B2BLib.ebook0010.activity.DiaryDetailInfoActivity;
import com.mileno.B2BLib.ebook0010.activity.DiaryMain;
import com.mileno.B2BLib.ebook0010.activity.DiaryWriteActivity;
import com.mileno.B2BLib.ebook0010.activity.EpubViewerActivity;
import com.mileno.B2BLib.ebook0010.activity.LoginActivity;
import com.mileno.B2BLib.ebook0010.activity.MainWebViewActivity;
import com.mileno.B2BLib.ebook0010.activity.MyLibraryActivity;
import com.mileno.B2BLib.ebook0010.activity.OriginalImageActivity;
import com.mileno.B2BLib.ebook0010.activity.PdfViewerActivity;
import com.mileno.B2BLib.ebook0010.activity.PopupActivity;
import com.mileno.B2BLib.ebook0010.activity.SearchActivity;
import com.mileno.B2BLib.ebook0010.activity.TwitterCon;
import com.mileno.B2BLib.ebook0010.model.Book;
import com.mileno.B2BLib.ebook0010.model.Diary;
import com.mileno.B2BLib.ebook0010.storage.DbController;
import com.mileno.B2BLib.ebook0010.storage.SharedPreferenceController;

import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Util {

    /**
     * Returned by audioTimeToString for any non-positive time, in the same no-hour form it builds:
     * minutes without padding and two-digit seconds.
     */
    private static final String TIME_ZERO = "0:00";

    /**
     * settig! EPub file Path
     *
     * @return Path
     */
    public static String getDefaultPath() {
        // Root folder on shared external storage. The trailing slash lets callers append file or
        // folder names directly, as getSamplePath does.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/mileno_b2b_open10/";
    }

    /**
     * setting! Sample EPub file path
     *
     * @return Path
     */
    public static String getSamplePath() {
        // The "server/" subfolder under the default root, ending in a slash like its parent.
        return getDefaultPath() + "server/";
    }

    /**
     * go to LoginActivity
     *
     * @param object
     * @param viewCode
     */
    public static void openLogin(Object object, int viewCode) {
        // object must be an Activity or an android.app.Fragment, and any other type fails the
        // Fragment cast with ClassCastException. For a Fragment, its host Activity supplies the
        // Intent context and is the one finished. Every method below resolves the caller the same
        // way.
        boolean isActivity = object instanceof Activity;
        Activity activity;
        Fragment fragment;

        if (isActivity) {
            activity = (Activity) object;
            fragment = null;
        } else {
            fragment = (Fragment) object;
            activity = fragment.getActivity();
        }

        // CLEAR_TOP removes any activities above an existing LoginActivity in the task instead of
        // stacking another one. VIEW_CODE carries the caller's code, e.g. 20 from
        // clearApplicationData.
        final Intent intent = new Intent(activity, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("VIEW_CODE", viewCode);
        // Request code 130 is started from the Fragment when one was passed, so the Fragment is
        // the one that receives the result.
        if (isActivity) {
            activity.startActivityForResult(intent, 130);
        } else {
            fragment.startActivityForResult(intent, 130);
        }
        // The calling Activity is finished right after the start, also in the Fragment case, so it
        // leaves the back stack.
        activity.finish();
    }

    /**
     * go to MainWebViewActivity
     *
     * @param object
     */
    public static void openMain(Object object) {
        // Uses the same caller resolution as openLogin. Starts the main web screen without asking
        // for a result, then finishes the caller.
        boolean isActivity = object instanceof Activity;
        Activity activity;
        Fragment fragment = null;

        if (isActivity) {
            activity = (Activity) object;
        } else {
            fragment = (Fragment) object;
            activity = fragment.getActivity();
        }
        final Intent intent = new Intent(activity, MainWebViewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (isActivity) {
            activity.startActivity(intent);
        } else {
            fragment.startActivity(intent);
        }
        activity.finish();
    }

    /**
     * go to PopupActivity
     *
     * @param object
     */
    public static void openNotice(Object object) {
        // Starts PopupActivity with CLEAR_TOP and no result, then finishes the caller, like
        // openMain.
        boolean isActivity = object instanceof Activity;
        Activity activity;
        Fragment fragment = null;

        if (isActivity) {
            activity = (Activity) object;
        } else {
            fragment = (Fragment) object;
            activity = fragment.getActivity();
        }
        final Intent intent = new Intent(activity, PopupActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (isActivity) {
            activity.startActivity(intent);
        } else {
            fragment.startActivity(intent);
        }
        activity.finish();
    }

    /**
     * go to MyLibraryActivity
     *
     * @param object
     * @param index
     */
    public static void openMyLibrary(Object object, int index) {
        // MY_INDEX passes the index unchanged. The caller is finished after the start.
        boolean isActivity = object instanceof Activity;
        Activity activity;
        Fragment fragment = null;

        if (isActivity) {
            activity = (Activity) object;
        } else {
            fragment = (Fragment) object;
            activity = fragment.getActivity();
        }
        final Intent intent = new Intent(activity, MyLibraryActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("MY_INDEX", index);
        if (isActivity) {
            activity.startActivity(intent);
        } else {
            fragment.startActivity(intent);
        }
        activity.finish();
    }

    /**
     * go to MainWebViewActivity
     *
     * @param object
     * @param webIndex
     * @param webUrl
     */
    public static void openMainWebView(Object object, String webIndex, String webUrl) {
        // WEB_INDEX and WEB_URL are passed exactly as given, null included. Beyond these two
        // string extras this behaves like openMain and finishes the caller.
        boolean isActivity = object instanceof Activity;
        Activity activity;
        Fragment fragment = null;

        if (isActivity) {
            activity = (Activity) object;
        } else {
            fragment = (Fragment) object;
            activity = fragment.getActivity();
        }
        final Intent intent = new Intent(activity, MainWebViewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("WEB_INDEX", webIndex);
        intent.putExtra("WEB_URL", webUrl);
        if (isActivity) {
            activity.startActivity(intent);
        } else {
            fragment.startActivity(intent);
        }
        activity.finish();
    }

    /**
     * Checks device authorization and the due date of the book.
     *
     * @param object
     * @param book
     */
    public static void openViewer(Object object, Book book) {
        // Delegates with update mode off, so the due-date check applies.
        Util.openViewer(object, book, false);
    }

    /**
     * Checks device authorization and the due date of the book.
     *
     * @param object
     * @param book
     */
    public static void openViewer(Object object, Book book, boolean isUpdateMode) {
        // The device-authorization check runs first. Only if it passes and isUpdateMode is false
        // does the due-date check run. Each failing check shows one alert whose confirm button,
        // having a null listener, just dismisses it.
        Activity activity;

        if (object instanceof Activity) {
            activity = (Activity) object;
        } else {
            activity = ((Fragment) object).getActivity();
        }

        SharedPreferenceController prefs = new SharedPreferenceController(activity);
        if (!prefs.isDeviceMode()) {
            new AlertDialog.Builder(activity).setMessage(R.string.message_device_auth_fail)
                    .setPositiveButton(R.string.confirm, null).create().show();
        } else {
            if (!isUpdateMode && book.isOverDue()) {
                new AlertDialog.Builder(activity).setMessage(R.string.message_alert_due_over)
                        .setPositiveButton(R.string.confirm, null).create().show();
            }
        }
    }

    /**
     * go to Player
     *
     * @param object
     * @param url
     */
    public static void openPlayer(Object object, String channelId, String url) {
        // Acts only when channelId matches one fixed code, compared ignoring case. For any other
        // channel nothing is started.
        Activity activity;

        if (object instanceof Activity) {
            activity = (Activity) object;
        } else {
            activity = ((Fragment) object).getActivity();
        }
        // intent setting! user default Player
        if (channelId.equalsIgnoreCase("YBM")) {
            try {// open Player by Scheme url
                // The url is parsed as an intent: scheme URI. Adding BROWSABLE and clearing the
                // component and selector limits resolution to activities that accept browsable
                // intents, rather than a component named inside the URI.
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                activity.startActivity(intent);
            } catch (Exception e) {
                // Any failure while parsing or starting, such as no activity handling the parsed
                // intent, falls back to the store listing for a fixed package. If nothing handles
                // market: links either, that error is ignored and nothing opens.
                String packageName = "com.cdn.webplayer";
                String tstoreURI = "market://details?id=" + packageName;
                Intent tstore_intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tstoreURI));
                try {
                    activity.startActivity(tstore_intent);
                } catch (ActivityNotFoundException anfe) {
                }
            }
        }

    }

    /**
     * go to Viewer
     *
     * @param object
     * @param handler
     * @param book
     */
    public static void openViewer(Object object, Handler handler, Book book) {
        // Delegates with updateMode false, so an overdue book is refused.
        Util.openViewer(object, handler, book, false);
    }

    /**
     * go to Viewer
     *
     * @param object
     */
    public static void openViewer(Object object, Handler handler, Book book, boolean updateMode) {
        // Gate order matters: device authorization first, then the due date unless updateMode is
        // true. Either failure shows an alert and returns before any viewer or external call.
        boolean isActivity = object instanceof Activity;
        Activity activity;
        Fragment fragment = null;

        if (isActivity) {
            activity = (Activity) object;
        } else {
            fragment = (Fragment) object;
            activity = fragment.getActivity();
        }

        SharedPreferenceController prefs = new SharedPreferenceController(activity);
        if (!prefs.isDeviceMode()) {
            new AlertDialog.Builder(activity).setMessage(R.string.message_device_auth_fail)
                    .setPositiveButton(R.string.confirm, null).create().show();
            return;
        }

        if (!updateMode && book.isOverDue()) {
            new AlertDialog.Builder(activity).setMessage(R.string.message_alert_due_over)
                    .setPositiveButton(R.string.confirm, null).create().show();
            return;
        }

        Sync.getModelName();
        // Only these four company codes, compared ignoring case, open the built-in viewers. Every
        // other code goes to ExternalCall with the same object, handler, book and mode.
        if (book.getComCode().equalsIgnoreCase("Y2BK")
                || book.getComCode().equalsIgnoreCase("eKPC")
                || book.getComCode().equalsIgnoreCase("KPC")
                || book.getComCode().equalsIgnoreCase("Y2PK")) {
            Intent intent;
            String ext = book.getFileExt();
            Log.i("reader", ext);
            // The viewer is chosen by extension, ignoring case. epub and any unknown value open
            // EpubViewerActivity, pdf opens PdfViewerActivity and zip opens AudioViewerActivity;
            // e.g. "PDF" still picks the PDF viewer.
            if (ext.equalsIgnoreCase("epub"))
                intent = new Intent(activity, EpubViewerActivity.class);
            else if (ext.equalsIgnoreCase("pdf"))
                intent = new Intent(activity, PdfViewerActivity.class); // PDF
            else if (ext.equalsIgnoreCase("zip"))
                intent = new Intent(activity, AudioViewerActivity.class); // 오디오..
            else
                intent = new Intent(activity, EpubViewerActivity.class);

            // Only the book id is passed. Request code 1 returns to the Fragment when one was
            // passed.
            intent.putExtra("BOOK_ID", book.getBookId());
            if (isActivity) {
                activity.startActivityForResult(intent, 1);
            } else {
                fragment.startActivityForResult(intent, 1);
            }
            // Called after the start so cover_appear animates the entering viewer; 0 gives the
            // caller no exit animation.
            activity.overridePendingTransition(R.anim.cover_appear, 0);
        } else {
            ExternalCall.ExternalViewerCall(object, handler, book, updateMode);
        }
    }

    /**
     * go to Web Bouser
     *
     * @param object
     * @param uri
     */
    public static void openBrowser(Object object, Uri uri) {
        // Opens the uri with whatever app handles ACTION_VIEW. A missing handler or other start
        // failure is printed and swallowed, and the caller is not finished.
        Activity activity;
        Fragment fragment = null;

        if (object instanceof Activity) {
            activity = (Activity) object;
        } else {
            fragment = (Fragment) object;
            activity = fragment.getActivity();
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            if (object instanceof Activity) {
                activity.startActivity(intent);
            } else {
                fragment.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * go to SearchActivity
     *
     * @param object
     * @param viewCode
     */
    public static void openSearch(Object object, int viewCode) {
        // Passes null, so SearchActivity receives a BOOK_LIST extra holding null.
        Util.openSearch(object, viewCode, null);
    }

    /**
     * go to SearchActivity
     *
     * @param object
     * @param viewCode
     * @param bookList
     */
    public static void openSearch(Object object, int viewCode, ArrayList<Book> bookList) {
        // Uses request code 100. bookList may be null, and unlike the navigation methods above,
        // the caller is not finished.
        boolean isActivity = object instanceof Activity;
        Activity activity;
        Fragment fragment = null;

        if (isActivity) {
            activity = (Activity) object;
        } else {
            fragment = (Fragment) object;
            activity = fragment.getActivity();
        }
        final Intent intent = new Intent(activity, SearchActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("VIEW_CODE", viewCode);
        intent.putParcelableArrayListExtra("BOOK_LIST", bookList);
        if (isActivity) {
            activity.startActivityForResult(intent, 100);
        } else {
            fragment.startActivityForResult(intent, 100);
        }
    }

    /**
     * go to DiaryMain
     *
     * @param object
     */
    public static void openDiaryMain(Object object) {
        // Starts DiaryMain with CLEAR_TOP and no result, then finishes the caller, like openMain.
        boolean isActivity = object instanceof Activity;
        Activity activity;
        Fragment fragment = null;

        if (isActivity) {
            activity = (Activity) object;
        } else {
            fragment = (Fragment) object;
            activity = fragment.getActivity();
        }
        final Intent intent = new Intent(activity, DiaryMain.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (isActivity) {
            activity.startActivity(intent);
        } else {
            fragment.startActivity(intent);
        }
        activity.finish();
    }

    /**
     * go to DiaryWriteActivity(1) setting! TabMyLibrary-Detail-Write TabDiary-Write
     * BookId exists. Diary get about Book
     *
     * @param object
     * @param bookId
     */
    public static void openDiaryWrite(Object object, long bookId) {
        boolean isActivity = object instanceof Activity;
        Activity activity;
        Fragment fragment = null;

        if (isActivity) {
            activity = (Activity) object;
        } else {
            fragment = (Fragment) object;
            activity = fragment.getActivity();
        }
        final Intent intent = new Intent(activity, DiaryWriteActivity.class);
        // bookId 0 is mapped to -1, the same value the Book overload sends for a null book, so
        // DiaryWriteActivity sees one marker for no book; e.g. 0 becomes -1 and 42 stays 42.
        intent.putExtra("BOOK_ID", bookId == 0 ? -1 : bookId);
        if (isActivity) {
            // Request code 90 is shared by both openDiaryWrite overloads and openDiaryModify, so
            // the caller cannot tell them apart by code alone.
            activity.startActivityForResult(intent, 90);
        } else {
            fragment.startActivityForResult(intent, 90);
        }
    }

    /**
     * Starts TwitterCon with the book id, or -1 when book is null, and asks for no result.
     */
    public static void openTwitter(Object object, Book book) {
        boolean isActivity = object instanceof Activity;
        Activity activity;
        Fragment fragment = null;

        if (isActivity) {
            activity = (Activity) object;
        } else {
            fragment = (Fragment) object;
            activity = fragment.getActivity();
        }

        final Intent intent = new Intent(activity, TwitterCon.class);
        intent.putExtra("BOOK_ID", book == null ? -1 : book.getBookId());

        if (isActivity) {
            activity.startActivity(intent);
        } else {
            fragment.startActivity(intent);
        }

    }

    /**
     * go to DiaryWriteActivity(2) TabMyLibrary-Detail-Write TabDiary-Write
     * setting! Pram is Book
     *
     * @param object
     * @param book
     */
    public static void openDiaryWrite(Object object, Book book) {

        // Same as the id form, but the id comes from the Book, and a null book sends -1.
        boolean isActivity = object instanceof Activity;
        Activity activity;
        Fragment fragment = null;

        if (isActivity) {
            activity = (Activity) object;
        } else {
            fragment = (Fragment) object;
            activity = fragment.getActivity();
        }
        final Intent intent = new Intent(activity, DiaryWriteActivity.class);
        intent.putExtra("BOOK_ID", book == null ? -1 : book.getBookId());
        if (isActivity) {
            activity.startActivityForResult(intent, 90);
        } else {
            fragment.startActivityForResult(intent, 90);
        }
    }

    /**
     * go to DiaryWriteActivity(3) Modify Diary
     *
     * @param object
     * @param book
     * @param diary
     */
    public static void openDiaryModify(Object object, Book book, Diary diary) {
        boolean isActivity = object instanceof Activity;
        Activity activity;
        Fragment fragment = null;

        if (isActivity) {
            activity = (Activity) object;
        } else {
            fragment = (Fragment) object;
            activity = fragment.getActivity();
        }
        final Intent intent = new Intent(activity, DiaryWriteActivity.class);
        intent.putExtra("BOOK_ID", book == null ? -1 : book.getBookId());
        // The Serializable casts give both branches of the conditional one type, so putExtra's
        // Serializable overload stores either -1L or the diary id under DIARY_ID.
        intent.putExtra("DIARY_ID",
                diary == null ? (Serializable) Long.valueOf(-1L) : (Serializable) diary.getDiaryId());
        if (isActivity) {
            activity.startActivityForResult(intent, 90);
        } else {
            fragment.startActivityForResult(intent, 90);
        }
    }

    /**
     * go to DiaryMain TabDiary List up-click
     *
     * @param object
     */
    public static void openDiaryDetailInfo(Object object) {
        // Opens DiaryMain, not the detail screen, for a result with request code 60, and leaves
        // the caller open.
        boolean isActivity = object instanceof Activity;
        Activity activity;
        Fragment fragment = null;

        if (isActivity) {
            activity = (Activity) object;
        } else {
            fragment = (Fragment) object;
            activity = fragment.getActivity();
        }
        final Intent intent = new Intent(activity, DiaryMain.class);
        intent.putExtra(null, false);
        if (isActivity) {
            activity.startActivityForResult(intent, 60);
        } else {
            fragment.startActivityForResult(intent, 60);
        }
    }

    /**
     * go to DiaryDetailInfoActivity TabDiary Grid up-click
     *
     * @param object
     * @param diary
     */
    public static void openDiaryDetailInfo(Object object, Diary diary) {

        boolean isActivity = object instanceof Activity;
        Activity activity;
        Fragment fragment = null;

        if (isActivity) {
            activity = (Activity) object;
        } else {
            fragment = (Fragment) object;
            activity = fragment.getActivity();
        }
        final Intent intent = new Intent(activity, DiaryDetailInfoActivity.class);
        // DIARY_ID is -1L when diary is null, stored the same way as in openDiaryModify. The
        // result comes back under request code 91.
        intent.putExtra("DIARY_ID",
                diary == null ? (Serializable) Long.valueOf(-1L) : (Serializable) diary.getDiaryId());
        if (isActivity) {
            activity.startActivityForResult(intent, 91);
        } else {
            fragment.startActivityForResult(intent, 91);
        }
    }

    /**
     * share to All SNS
     *
     * @param object
     * @param bookCode
     */
    public static void shareBook(Object object, String bookCode) {

        // Base share address. The book code is appended directly after it, with no encoding.
        String url = "http://b2b.library.example/apps/books/book_info.php?bookcd=";

        boolean isActivity = object instanceof Activity;
        Activity activity;
        Fragment fragment = null;

        if (isActivity) {
            activity = (Activity) object;
        } else {
            fragment = (Fragment) object;
            activity = fragment.getActivity();
        }

        // Plain-text ACTION_SEND with the app name as the subject. Wrapping it in a chooser makes
        // the user pick the target app each time, even if a default is set.
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        // noinspection ResourceType
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, url + bookCode);

        if (isActivity) {
            activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.share)));
        } else {
            fragment.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.share)));
        }
    }

    /**
     * share to All SNS
     *
     * @param object
     * @param book
     */
    public static void shareBook(Object object, Book book) {
        // Shares by the book's detail id rather than its book id. A null book throws
        // NullPointerException.
        Util.shareBook(object, book.getBookDetailId());
    }

    /**
     * share
     *
     * @param object
     * @param diary
     */
    public static void shareDiary(Object object, Diary diary) {

        // Uses the same base address as shareBook, but the id and title come from the static
        // Constants fields rather than from the diary, so they reflect whatever those fields hold
        // at call time.
        String url = "http://b2b.library.example/apps/books/book_info.php?bookcd=";

        boolean isActivity = object instanceof Activity;
        Activity activity;
        Fragment fragment = null;

        if (isActivity) {
            activity = (Activity) object;
        } else {
            fragment = (Fragment) object;
            activity = fragment.getActivity();
        }
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        // noinspection ResourceType
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        shareIntent.putExtra(Intent.EXTRA_TITLE, Constants.SHARE_BOOKNAME);
        // The text is the address, then Constants.SHARE_BOOKID, one space and the diary contents;
        // e.g. id 12 and contents Nice read give the address followed by 12 Nice read.
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, url + Constants.SHARE_BOOKID + " " + diary.getContents());
        if (isActivity) {
            activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.share)));
        } else {
            fragment.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.share)));
        }
    }

    /**
     * Activity-only form. Passes the path string as IMAGE_PATH and does not finish the caller.
     */
    public static void openOriginalImage(Activity activity, String ubl) {
        Intent intent = new Intent(activity, OriginalImageActivity.class);
        intent.putExtra("IMAGE_PATH", ubl);
        activity.startActivity(intent);

    }

    public static void hideKeyBoard(Context context, EditText et) {
        // Hides the soft keyboard through the EditText's window token. Flag 0 adds no HIDE_
        // conditions.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
    }

    /**
     * @return true in landscape orientation
     */
    public static boolean isLandscapeMode(final Context context) {
        // Only ORIENTATION_LANDSCAPE counts. Portrait, square and undefined all return false.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            return true;
        else
            return false;
    }

    public static void lockRotation(Activity activity) {

        try {
            // Pins the requested orientation to the current one so the screen stops rotating.
            // Nothing is done when the device runs exactly API level 26 (VERSION_CODES.O), and
            // square or undefined orientation leaves the request unchanged. Exceptions are
            // printed, not thrown.
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
                int ori = activity.getResources().getConfiguration().orientation;
                switch (ori) {
                    case Configuration.ORIENTATION_LANDSCAPE:
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        break;
                    case Configuration.ORIENTATION_PORTRAIT:
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        break;
                    case Configuration.ORIENTATION_SQUARE:
                        break;
                    case Configuration.ORIENTATION_UNDEFINED:
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void unlockRotation(Activity activity) {

        try {
            // Restores SCREEN_ORIENTATION_UNSPECIFIED so the system chooses again. It skips the
            // same API level as lockRotation, so a lock and an unlock pair up.
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O)
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int getGridViewNumColumns(Activity activity) {
        int numOfColumn = 1;
        try {
            int screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
            int itemWidth = activity.getResources().getDimensionPixelSize(R.dimen.detail_image_frame_width)
                    + (activity.getResources().getDimensionPixelSize(R.dimen.detail_image_frame_margin) * 2);
            // Columns are screen width / (frame width + 2 * margin), at least 1; e.g. a 1080 px
            // screen with a 300 px frame and 20 px margins gives 1080 / 340 = 3. Any exception,
            // including a zero item width, leaves the default of 1.
            numOfColumn = Math.max(screenWidth / itemWidth, 1);
        } catch (Exception ignored) {
        }
        return numOfColumn;
    }

    public static String audioTimeToString(int time) {
        if (time <= 0)
            return TIME_ZERO;

        // time is in milliseconds and is rounded to the nearest second by adding 500 first; e.g.
        // 3725400 ms gives 3725 s, so sec is 5, min is 62 % 60 = 2 and hour is 1, printed as
        // 1:02:05.
        int sec_total = (time + 500) / 1000;
        int sec = sec_total % 60;
        int min = (sec_total / 60) % 60;
        int hour = sec_total / (60 * 60);

        String minStr;

        // Minutes are zero-padded only when an hour part is shown; e.g. 65000 ms gives 1:05, not
        // 01:05.
        if (hour == 0)
            minStr = "" + min;
        else
            minStr = addZero(min);

        return (hour == 0 ? "" : (hour + ":"))
                + minStr + ":" + addZero(sec);
    }

    private static String addZero(int t) {
        // Pads a single digit with a leading zero, e.g. 5 becomes 05 and 42 stays 42. Negative
        // values give 00.
        if (t < 0)
            return "00";
        if (("" + t).length() == 1) {
            return "0" + t;
        } else {
            return "" + t;
        }
    }

    public static String colorToString(int color, boolean hasAlpha) {
        String ret_str = null;

        // With alpha, the full 32-bit ARGB value prints as 8 uppercase hex digits; without it,
        // only the low 24 RGB bits print as 6. E.g. 0xFF336699 gives #FF336699 or #336699.
        if (hasAlpha)
            ret_str = String.format("#%08X", (color & 0xffffffff));
        else
            ret_str = String.format("#%06X", (color & 0xffffff));

        return ret_str;
    }

    public static int stringToColor(String color) {
        int ret_int = 0;
        if (color == null)
            return ret_int;
        // Parsing as long keeps 8-digit values above Integer.MAX_VALUE, such as FF336699, from
        // throwing; the cast then keeps the low 32 bits, giving the negative int 0xFF336699. A
        // leading # is optional, non-hex text throws NumberFormatException, and null returns 0.
        ret_int = (int) Long.parseLong(color.indexOf("#") == 0 ? color.substring(1) : color, 16);
        return ret_int;
    }

    /**
     * Blocks construction; callers use the static methods.
     */
    private Util() {
    }

    public static Vector<String> getStringFind(String input, String start, String end) {
        int startIndex = 0;
        int lastIndex = 0;
        String uumTemp = input;
        Vector<String> vtStr = new Vector<String>();
        // collect each piece between start and end
        while (uumTemp.indexOf(start) != -1) {
            // Each round searches from the start of the remaining text, then cuts the text after
            // the matched end, so pieces never overlap; e.g. input a[x]b[y]c with [ and ] yields x
            // and y. A start with no later end stops the loop.
            startIndex = uumTemp.indexOf(start) + start.length();
            lastIndex = uumTemp.indexOf(end, startIndex);
            if (lastIndex == -1)
                break;

            vtStr.add(uumTemp.substring(startIndex, lastIndex));

            uumTemp = uumTemp.substring((lastIndex + end.length()), uumTemp.length());
        }
        // Returns null rather than an empty Vector when nothing was found, so callers must check
        // for null.
        if (vtStr.size() == 0)
            return null;
        else
            return vtStr;
    }

    public static String getStringToDate(String strDate) {

        String arrayDate[] = new String[6];
        String arrayYmdhms = "";

        if (strDate == null || strDate.equals("")) {
            return arrayYmdhms;
        } else {
            // Expects at least 14 characters laid out as year(4) month(2) day(2) hour(2) minute(2)
            // second(2) and rewrites them as YYYY-MM-DD hh:mm:ss.000. Characters are not checked
            // to be digits. Shorter input throws StringIndexOutOfBoundsException, and anything
            // after the 14th character is ignored.
            arrayDate[0] = strDate.substring(0, 4);
            arrayDate[1] = strDate.substring(4, 6);
            arrayDate[2] = strDate.substring(6, 8);
            arrayDate[3] = strDate.substring(8, 10);
            arrayDate[4] = strDate.substring(10, 12);
            arrayDate[5] = strDate.substring(12, 14);

            arrayYmdhms = arrayDate[0] + "-" + arrayDate[1] + "-" + arrayDate[2] + " " + arrayDate[3] + ":"
                    + arrayDate[4] + ":" + arrayDate[5] + ".000";
        }
        return arrayYmdhms;
    }

    public static String getBase64encode(String s) {
        // String bytes use the platform default charset. NO_WRAP keeps the result on one line,
        // with no line breaks.
        byte[] byte64 = s.getBytes();
        String res = Base64.encodeToString(byte64, Base64.NO_WRAP);
        return res;
    }

    public static String getAES128encode(String str) {
        String key = "YOUR_16BYTE_KEY!";
        // The key bytes use the platform default charset, and SecretKeySpec takes them as given
        // for AES.
        SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "AES");

        try {
            try {
                // Cipher.getInstance("AES") leaves mode and padding to the provider default. The
                // ciphertext comes back as lowercase hex via byteArrayToHex.
                Cipher cipher = Cipher.getInstance("AES");
                cipher.init(Cipher.ENCRYPT_MODE, keySpec);
                byte[] encrypted = cipher.doFinal(str.getBytes());
                return byteArrayToHex(encrypted);
            } catch (NoSuchAlgorithmException e) {
                System.out.println("NoSuchAlgorithmException occured");
            }
        } catch (Throwable e) {
        }
        // Reached on any failure: NoSuchAlgorithmException also prints a message, and every other
        // Throwable is swallowed silently.
        return "";
    }

    // 암호화 된 값을 HexString으로 변환하는 함수
    public static String byteArrayToHex(byte[] ba) {
        // Null or empty input returns null, not an empty string.
        if (ba == null || ba.length == 0) {
            return null;
        }
        StringBuffer sb = new StringBuffer(ba.length * 2);
        String hexNumber;
        for (int x = 0; x < ba.length; x++) {
            // Masking with 0xff stops sign extension, and the leading 0 plus taking the last two
            // characters pads each byte to two digits; e.g. byte -1 becomes ff and byte 10 becomes
            // 0a.
            hexNumber = "0" + Integer.toHexString(0xff & ba[x]);
            sb.append(hexNumber.substring(hexNumber.length() - 2));
        }
        return sb.toString();
    }

    /**
     * clean up the application data and resume to initial state
     *
     * @param context
     */
    public static void clearApplicationData(Activity context) {

        DbController dbController = new DbController(context);
        SharedPreferenceController spc = new SharedPreferenceController(context);

        // Order matters: the database, preferences and files under the default path are wiped
        // before openLogin, which starts the login screen with view code 20 and then finishes this
        // activity.
        dbController.deleteDatabase();
        spc.clearSharedPreference();

        FileUtil.deleteDirectory(getDefaultPath());

        Util.openLogin(context, 20);
    }

    private boolean isInstalledApplication(Object object, String packageName) {

        boolean isActivity = object instanceof Activity;
        Activity activity;
        Fragment fragment;

        if (isActivity) {
            activity = (Activity) object;
        } else {
            fragment = (Fragment) object;
            activity = fragment.getActivity();
        }

        // Reports whether packageName resolves through PackageManager. NameNotFoundException is
        // printed and yields false.
        PackageManager manager = activity.getPackageManager();
        try {
            manager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * go to BookDetailInfoActivity
     *
     * @param object
     * @param book
     */
    public static void openBookDetailInfo(Object object, int viewCode, Book book) {

        boolean isActivity = object instanceof Activity;
        Activity activity;
        Fragment fragment = null;

        if (isActivity) {
            activity = (Activity) object;
        } else {
            fragment = (Fragment) object;
            activity = fragment.getActivity();
        }
        final Intent intent = new Intent(activity, BookDetailInfoActivity.class);
        intent.putExtra("VIEW_CODE", viewCode);

        // View code 70 passes the whole Book under BOOK. Any other code passes only BOOK_ID, or -1
        // for a null book, so the receiver finds different extras depending on the code. The
        // result comes back under request code 80.
        if (70 == viewCode) {
            intent.putExtra("BOOK", book);
        } else {
            intent.putExtra("BOOK_ID", book == null ? -1 : book.getBookId());
        }

        if (isActivity) {
            activity.startActivityForResult(intent, 80);
        } else {
            fragment.startActivityForResult(intent, 80);
        }
    }

    public static void setAppPreferences(Activity activity, String key, String value) {
        // Values live in the private preferences file named TwitterCon. commit writes
        // synchronously before returning.
        SharedPreferences pref = activity.getSharedPreferences("TwitterCon", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putString(key, value);
        editor.commit();
    }

    public static String getAppPreferences(Activity activity, String key) {
        SharedPreferences pref = activity.getSharedPreferences("TwitterCon", Activity.MODE_PRIVATE);

        // Reads from the same TwitterCon file. A missing key returns an empty string.
        return pref.getString(key, "");
    }

    public static void openPassword(Object object, int viewCode) {
    }
}
