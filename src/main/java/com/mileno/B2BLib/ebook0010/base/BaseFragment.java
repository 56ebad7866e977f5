/*
 * Gives app fragments common setup: references to the application's shared-preference, database
 * and resource controllers, and the inflation of a subclass-chosen layout before a simpler
 * onCreateView hook runs. Helpers pass the fragment manager to U for finding, showing and hiding
 * fragments and dialogs. BaseFragmentCreator lets callers such as BaseActivity.addf build a
 * fragment on demand for a given frame.
 */
package com.mileno.B2BLib.ebook0010.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import android.app.Fragment;

import com.mileno.B2BLib.ebook0010.BaseApplication;
import com.mileno.B2BLib.ebook0010.storage.DbController;
import com.mileno.B2BLib.ebook0010.storage.SharedPreferenceController;
import com.mileno.B2BLib.ebook0010.utils.U;

public abstract class BaseFragment extends Fragment {
    private View v;

    protected SharedPreferenceController sp;
    protected BaseApplication app;
    protected DbController db;
    protected BaseApplication.ResourcesWrapper r;

    public abstract int getLayoutId();

    public abstract void onCreateView(Bundle savedInstanceState);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The controllers come from the application object, so the fragment must be attached to an
        // activity before onCreate.
        app = (BaseApplication) getActivity().getApplication();
        sp = app.getSPController();
        db = app.getDBController();

        r = app.getResourcesWrapper();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // v is stored before the hook runs, so fv can find views inside onCreateView(Bundle).
        v = inflater.inflate(getLayoutId(), container, false);

        onCreateView(savedInstanceState);

        return v;
    }

    /**
     * tag 해당하는 fragment 반환, 없으면 null
     *
     * @param tag
     *            태그
     */
    protected <T extends BaseFragment> T ff(String tag) {
        return U.ff(getFragmentManager(), tag);
    }

    /**
     * tag 해당하는 dialog fragment 반환, 없으면 null
     *
     * @param tag
     *            태그
     */
    protected <T extends BaseDialogFragment> T fdf(String tag) {
        return U.fdf(getFragmentManager(), tag);
    }

    /**
     * dialog fragment를 hide한다
     *
     * @param tag
     *            태그
     */
    protected void hdf(String tag) {
        U.hdf(getFragmentManager(), tag);
    }

    /**
     * dialog fragment를 보여준다.
     */
    protected void sdf(BaseDialogFragment df) {
        U.sdf(getFragmentManager(), df);
    }

    /**
     * id에 해당하는 view find
     */
    protected <T extends View> T fv(int id) {
        try {
            // Searches only this fragment's inflated layout, not the whole activity.
            return (T) v.findViewById(id);
        } catch (ClassCastException e) {
            return null;
        }
    }

    protected void log(String message) {
    }

    protected void log(Throwable e) {
    }

    /**
     * Fragment 생성자
     */
    public interface BaseFragmentCreator<T extends BaseFragment> {
        /**
         * frame id
         */
        int getFrameId();

        /**
         * fragment create
         */
        T create();
    }
}
