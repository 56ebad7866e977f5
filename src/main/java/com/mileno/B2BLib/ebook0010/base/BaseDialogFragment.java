/*
 * Gives app dialogs one base: the layout inflation, the links to the app's storage controllers, a
 * transparent untitled window, listener wiring and back-key handling. On attach, positive,
 * negative and dismiss listeners are taken from the target fragment, or from the activity when
 * there is no target, unless already set. createArguments stores the tag in the arguments, and
 * onCreate reads it back, so recreated dialogs keep it. The flag for forwarding the back key to
 * the activity is set through setCancelable and saved across state changes. Dismiss and cancel
 * paths hide the keyboards of the EditTexts a subclass returns.
 */
package com.mileno.B2BLib.ebook0010.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import android.app.DialogFragment;
import android.app.Fragment;

import com.mileno.B2BLib.ebook0010.BaseApplication;
import com.mileno.B2BLib.ebook0010.storage.DbController;
import com.mileno.B2BLib.ebook0010.storage.SharedPreferenceController;
import com.mileno.B2BLib.ebook0010.utils.U;

public abstract class BaseDialogFragment extends DialogFragment {
    protected static final String DIALOG_TAG = "DIALOG_TAG";
    /**
     * Bundle key used to save and restore dispatchToActivityOnBackPressed.
     */
    private static final String DISPATCH_TO_ACTIVITY_ON_BACK_PRESSED = "dispatch_to_activity_on_back_pressed";

    protected DialogPositiveListener positiveListener;
    protected DialogNegativeListener negativeListener;
    protected DialogDismissListener dismissListener;
    protected TextView dialogTitleText;
    protected View dialogCloseButton;
    private View v;

    protected SharedPreferenceController sp;
    protected BaseApplication app;
    protected DbController db;
    protected BaseApplication.ResourcesWrapper r;
    private boolean softCancel;
    protected String tag;

    /**
     * Passed to the dismiss listener; subclasses set it to report that the close button caused the
     * dismissal.
     */
    protected boolean byCloseButton = false;

    private boolean dispatchToActivityOnBackPressed = false;

    public abstract int getLayoutId();

    public abstract void onCreateView(Bundle savedInstanceState);

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // 이 Fragment를 호출한 Fragment가 Listener를 구현했다면 자동으로 붙여준다.
        Fragment targetFragment = getTargetFragment();
        // A target fragment takes precedence: when one exists, the activity is never checked. The
        // null checks keep listeners set through the setters before attach.
        if (getTargetFragment() != null) {
            if (targetFragment instanceof DialogDismissListener && dismissListener == null) {
                dismissListener = (DialogDismissListener) targetFragment;
            }
            if (targetFragment instanceof DialogPositiveListener && positiveListener == null) {
                positiveListener = (DialogPositiveListener) targetFragment;
            }
            if (targetFragment instanceof DialogNegativeListener && negativeListener == null) {
                negativeListener = (DialogNegativeListener) targetFragment;
            }
        } else {
            // Activity가 구현했다면 자동으로 붙여준다.
            if (activity instanceof DialogDismissListener && dismissListener == null) {
                dismissListener = (DialogDismissListener) activity;
            }
            if (activity instanceof DialogPositiveListener && positiveListener == null) {
                positiveListener = (DialogPositiveListener) activity;
            }
            if (activity instanceof DialogNegativeListener && negativeListener == null) {
                negativeListener = (DialogNegativeListener) activity;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (BaseApplication) getActivity().getApplication();
        sp = app.getSPController();
        db = app.getDBController();
        r = app.getResourcesWrapper();

        // The tag comes only from arguments set by createArguments; without them it stays null
        // unless createArguments was called on this instance.
        if (getArguments() != null) {
            tag = getArguments().getString(DIALOG_TAG);
        }
        // Restores the forwarding flag saved in onSaveInstanceState, because a recreated dialog
        // otherwise starts with false.
        if (savedInstanceState != null) {
            dispatchToActivityOnBackPressed = savedInstanceState.getBoolean(DISPATCH_TO_ACTIVITY_ON_BACK_PRESSED, false);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // v must be set before the subclass hook runs, so that fv works inside
        // onCreateView(Bundle).
        v = inflater.inflate(getLayoutId(), container, false);
        onCreateView(savedInstanceState);
        return v;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // The title feature is requested before any content is added to the window.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // dialog background를 투명하게 설정
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // dialog 의 back key 와 activity 의 back key를 동작하게 만들기 위한 설정
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Reacts only on key release, so one back press is forwarded once rather than on
                // both down and up.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_UP) {
                    if (dispatchToActivityOnBackPressed) {
                        getActivity().onBackPressed();
                    }
                }
                // Returning false leaves the event unconsumed, so the dialog still gets its normal
                // back handling, such as cancelling when cancelable.
                return false;
            }
        });

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(DISPATCH_TO_ACTIVITY_ON_BACK_PRESSED, dispatchToActivityOnBackPressed);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (dismissListener != null) {
            // tag may be null if no arguments carried one.
            dismissListener.onDialogDismiss(this, tag, byCloseButton);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The keyboard is hidden before the cancel proceeds.
        hideKeyboard();
        super.onCancel(dialog);
    }

    @Override
    public void dismiss() {
        hideKeyboard();
        // Exceptions from the dismissal are swallowed, so calling dismiss never throws from here.
        try {
            super.dismiss();
        }catch (Exception ignored){
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        // The window width is set to 600 pixels each time the dialog starts; other attributes are
        // kept.
        params.width = 600;
        getDialog().getWindow().setAttributes(params);
    }

    @Override
    public void dismissAllowingStateLoss() {
        hideKeyboard();
        try {
            super.dismissAllowingStateLoss();
        }catch (Exception ignored){
        }
    }

    @Override
    public void setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);

        // A dialog that can't be cancelled forwards back presses to the activity instead. For
        // example, setCancelable(false) sets the flag to true, so releasing back calls the
        // activity's onBackPressed.
        dispatchToActivityOnBackPressed = !cancelable;
    }

    /**
     * Sets cancelability and forwarding independently, for example a cancelable dialog that also
     * forwards back presses.
     */
    public void setCancelable(boolean cancelable, boolean dispatchToActivityOnBackPressed) {
        super.setCancelable(cancelable);

        this.dispatchToActivityOnBackPressed = dispatchToActivityOnBackPressed;
    }

    public void setPositiveListener(DialogPositiveListener positiveListener) {
        this.positiveListener = positiveListener;
    }

    public void setNegativeListener(DialogNegativeListener negativeListener) {
        this.negativeListener = negativeListener;
    }

    public void setDismissListener(DialogDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    public String getDialogTag() {
        return tag;
    }

    /**
     * 다이얼로그 인수를 설정합니다. 태그가 설정되지 않으면 기본 태그(클래스 이름)를 사용합니다.
     *
     * @param tag 프래그먼트를 구분하기 위한 태그
     */
    protected Bundle createArguments(String tag) {
        // Falls back to the class's simple name, so that dialog type always has the same tag.
        if (tag == null) {
            tag = getDefaultTag();
        }
        this.tag = tag;

        Bundle args = new Bundle();
        args.putString(DIALOG_TAG, tag);
        setArguments(args);

        return args;
    }

    /**
     * tag 해당하는 fragment 반환, 없으면 null
     *
     * @param tag 태그
     */
    protected <T extends BaseFragment> T ff(String tag) {
        return U.ff(getFragmentManager(), tag);
    }

    /**
     * tag 해당하는 dialog fragment 반환, 없으면 null
     *
     * @param tag 태그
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
            // Relies on v having been set by onCreateView.
            return (T) v.findViewById(id);
        } catch (ClassCastException e) {
            return null;
        }
    }

    private String getDefaultTag() {
        return getClass().getSimpleName();
    }

    private void hideKeyboard() {
        // Only the fields a subclass returns are handled, and null entries are skipped.
        EditText[] editTexts = getEditTexts();
        if (editTexts != null) {
            for (EditText editText : editTexts) {
                if (editText != null) {
                    U.hideKeyBoard(editText);
                }
            }
        }
    }

    /**
     * Override hook; the default of null makes hideKeyboard do nothing.
     */
    protected EditText[] getEditTexts() {
        return null;
    }

    protected void log(String message) {
    }

    protected void log(Throwable e) {
    }

    /**
     * positive 선택시 리스너
     */
    public interface DialogPositiveListener {
        void onDialogPositive(BaseDialogFragment dialog, String tag);
    }

    /**
     * negative 선택시 리스너
     */
    public interface DialogNegativeListener {
        void onDialogNegative(BaseDialogFragment dialog, String tag);
    }

    /**
     * dismiss 시 리스너
     */
    public interface DialogDismissListener {
        void onDialogDismiss(BaseDialogFragment dialog, String tag, boolean byCloseButton);
    }
}
