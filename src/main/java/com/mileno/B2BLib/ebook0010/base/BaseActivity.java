package com.mileno.B2BLib.ebook0010.base;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;

import android.app.Activity;
import android.app.FragmentManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mileno.B2BLib.ebook0010.BaseApplication;
import com.mileno.B2BLib.ebook0010.common.Api;
import com.mileno.B2BLib.ebook0010.storage.DbController;
import com.mileno.B2BLib.ebook0010.storage.SharedPreferenceController;
import com.mileno.B2BLib.ebook0010.utils.U;

/**
 * Base activity. It turns on Crashlytics, locks phones to portrait, and takes the shared
 * controllers from BaseApplication. It also serves as the Api listener, using its own
 * fragment manager.
 */
public class BaseActivity extends Activity implements Api.ApiListener {
    private static final String PROPERTY_APP_VERSION = "appVersion";
    public static final String PROPERTY_REG_ID = "registration_id";
    protected SharedPreferenceController sp;
    protected BaseApplication app;
    protected DbController db;
    protected BaseApplication.ResourcesWrapper r;
    protected FirebaseCrashlytics crashlytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        crashlytics = FirebaseCrashlytics.getInstance();
        // Collection is switched on again each time any activity is created.
        crashlytics.setCrashlyticsCollectionEnabled(true);

        if (!U.isTablet(this)) {
            Log.d("this not tablet", "nono");
            // It is a mobile
            try {
                // Android 8.0 can throw when a translucent activity requests a fixed orientation,
                // so the lock is skipped on that level. The catch keeps any other failure from
                // stopping onCreate.
                if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.d("this tablet", "YESYES");
        }

        // The fields below are only set here. Subclasses must call super.onCreate before using sp,
        // db or r, and the application must be a BaseApplication.
        app = (BaseApplication) getApplication();
        sp = app.getSPController();
        db = app.getDBController();
        r = app.getResourcesWrapper();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Fragment Creator를 이용해서 fragment를 생성하거나 있으면 결과값을 반환한다. 파라미터가 필요한 fragment는
     * Creator를 상속받아서 fragment를 생성한다.
     *
     * @param tag     태그
     * @param creator Fragment Creator
     * @param <T>     BaseFragment Type
     * @return BaseFragment Type
     */
    protected <T extends BaseFragment> T addf(String tag, BaseFragment.BaseFragmentCreator<T> creator) {
        return U.addf(getFragmentManager(), tag, creator);
    }

    /**
     * tag에 대한 fragment를 반환한다. 없으면 null
     *
     * @param tag 태그
     * @param <T> BaseFragment 타입
     * @return BaseFragment 타입
     */
    protected <T extends BaseFragment> T ff(String tag) {
        return U.ff(getFragmentManager(), tag);
    }

    /**
     * tag에 대한 dialog fragment를 반환한다. 없으면 null
     *
     * @param tag 태그
     * @param <T> BaseDialogFragment 타입
     * @return BaseDialogFragment 타입
     */
    protected <T extends BaseDialogFragment> T fdf(String tag) {
        return U.fdf(getFragmentManager(), tag);
    }

    /**
     * dialog fragment를 hide한다
     *
     * @param tag 태그
     */
    protected void hdf(String tag) {
        U.hdf(getFragmentManager(), tag);
    }

    /**
     * dialog fragment를 보여준다
     *
     * @param df 다이얼로그 프레그먼트
     */
    protected void sdf(BaseDialogFragment df) {
        U.sdf(getFragmentManager(), df);
    }

    /**
     * id에 해당하는 view find
     */
    protected <T extends View> T fv(int id) {
        // Returns null when the content view has no view with this id.
        try {
            return (T) findViewById(id);
        } catch (ClassCastException e) {
            return null;
        }
    }

    @Override
    public FragmentManager getApiFragmentManager() {
        return getFragmentManager();
    }

    @Override
    public BaseActivity getApiActivity() {
        return this;
    }

    /**
     * This is empty by default, so messages reach nothing unless a subclass overrides it.
     */
    @Override
    public void handleApiMessage(Message msg) {

    }

    /**
     * Both log overloads discard their input unless a subclass overrides them.
     */
    protected void log(String message) {
    }

    protected void log(Throwable e) {
    }
}
