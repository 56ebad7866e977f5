/*
 * Static Android helpers in a class that cannot be instantiated, since its constructor is private.
 * They cover screen checks and rotation locking, dp/pixel conversion, soft keyboard control,
 * fragment lookup by tag, dialog show and hide, device and network information, and view teardown.
 * The fragment helpers build on each other. addf first asks ff for a fragment with the tag and
 * only creates one when none exists. sdf calls hdf, which uses fdf to dismiss any dialog with the
 * same tag before the new one is shown. No method keeps state between calls.
 */
package com.mileno.B2BLib.ebook0010.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

import com.mileno.B2BLib.ebook0010.base.BaseDialogFragment;
import com.mileno.B2BLib.ebook0010.base.BaseFragment;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public final class U {

	/**
	 * Anything that is not an Activity is cast to Fragment, so any other object type throws
	 * ClassCastException.
	 */
	public static Activity getActivity(Object obj) {
		return obj instanceof Activity ? (Activity) obj
				: ((Fragment) obj).getActivity();
	}

	public static boolean isTablet(Context context) {
		Configuration configuration = context.getResources()
				.getConfiguration();
		// smallestScreenWidthDp exists only from HONEYCOMB_MR2 on, and the version test
		// short-circuits before it is read on older systems.
		return (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2)
				&& configuration.smallestScreenWidthDp >= 600;
	}

	public static void lockRotation(Activity activity) {
		try {
			// Skipped only on API level O exactly; on every other level the current orientation is
			// pinned.
			if(Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
				return;
			}
			
			int orientation = activity.getResources().getConfiguration().orientation;
			// Portrait pins to sensor portrait and landscape to sensor landscape, so upside-down
			// turns are still allowed; any other orientation value leaves the setting unchanged.
			switch (orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				break;				
			case Configuration.ORIENTATION_LANDSCAPE:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void unlockRotation(Activity activity) {
		try {
			if(Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
				return;
			}
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void hideKeyBoard(Activity activity) {
		InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		View curView = activity.getCurrentFocus();
		// The window token comes from the focused view, so nothing is hidden when no view has
		// focus.
		if(curView != null) {
			inputManager.hideSoftInputFromWindow(curView.getWindowToken(), 0);
		}
	}

	public static void hideKeyBoard(View view) {
		view.clearFocus();
		InputMethodManager imm = (InputMethodManager)view.getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static void showKeyBoard(View view) {
		// Focus is requested first so the input method has a target view; SHOW_FORCED is then
		// passed.
		view.requestFocus();
		InputMethodManager imm = (InputMethodManager)view.getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
	}

	public static <T extends BaseFragment> T addf(FragmentManager FragmentManager, String tag,
												  BaseFragment.BaseFragmentCreator<T> fragmentCreator) {
		T fragment = null;
		// Reuses a fragment already registered under the tag. commit is asynchronous, so a new
		// fragment is returned before it is attached, and an immediate second lookup with the same
		// tag may not find it yet.
		fragment = ff(FragmentManager, tag);
		if (fragment == null) {
			fragment = fragmentCreator.create();
			FragmentTransaction ft = FragmentManager.beginTransaction();
			ft.add(fragmentCreator.getFrameId(), fragment, tag);
			ft.commit();
		}

		return fragment;
	}

	public static <T extends BaseFragment> T ff(FragmentManager FragmentManager, String tag) {
		if (FragmentManager != null && tag != null) {
			Fragment fragment = FragmentManager.findFragmentByTag(tag);
			try {
				// The cast is unchecked because T is erased, so this catch never fires; a fragment
				// of another type fails only where the caller uses it as T.
				return (T) fragment;
			} catch (Exception e) {
			}
		}
		return null;
	}

	public static <T extends BaseDialogFragment> T fdf(FragmentManager FragmentManager,
													   String tag) {
		if (FragmentManager != null && tag != null) {
			Fragment fragment = FragmentManager.findFragmentByTag(tag);
			try {
				return (T) fragment;
			} catch (Exception e) {
			}
		}
		return null;
	}

	public static void hdf(FragmentManager FragmentManager, String tag) {
		BaseDialogFragment dialogFragment = fdf(FragmentManager, tag);
		if (dialogFragment != null) {
			// dismissAllowingStateLoss still dismisses after the activity's state has been saved.
			dialogFragment.dismissAllowingStateLoss();
		}
	}

	public static void sdf(FragmentManager FragmentManager, BaseDialogFragment dialogFragment) {
		if (FragmentManager != null && dialogFragment != null && dialogFragment.getDialogTag() != null) {
			// Any dialog already showing under the same tag is dismissed first, so only one dialog
			// with that tag is visible. Exceptions from show are ignored.
			hdf(FragmentManager, dialogFragment.getDialogTag());
			try {
				dialogFragment.show(FragmentManager, dialogFragment.getDialogTag());
			} catch (Exception e) {
			}
		}
	}

	public static String getMACAddress() {
		String macAddr = "";
		try {
			String interfaceName = "wlan0";
			// Only the interface named wlan0 is used; each byte is written as two uppercase hex
			// digits followed by a colon, and the last colon is then removed.
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				if (!intf.getName().equalsIgnoreCase(interfaceName)){
					continue;
				}

				byte[] mac = intf.getHardwareAddress();
				if (mac==null){
					continue;
				}

				StringBuilder buf = new StringBuilder();
				for (int idx = 0; idx<mac.length; idx++)
					buf.append(String.format("%02X:", mac[idx]));
				if (buf.length()>0) buf.deleteCharAt(buf.length()-1);
				macAddr = buf.toString();
			}
		} catch (Exception ex) {
		} // exceptions are ignored
		if(TextUtils.isEmpty(macAddr)) {
			macAddr = "00:00:00:00:00:00";
		}
		return macAddr;
	}

	public static String getVersion(Context context) {
		PackageInfo pInfo = null;
		try {
			// If the package is not found, the method returns 0.0.0 instead.
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return "0.0.0";
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager
				= (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}


	/**
	 * Returns the active network's type name, such as WIFI or MOBILE, or null when no network is
	 * active.
	 */
	public static String getNetworkConnectionType(Context context) {
		ConnectivityManager cm =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if(activeNetwork == null){
			return null;
		}

		return activeNetwork.getTypeName();
	}

	public static boolean isAirplaneModeOn(Context context) {
		// The setting is read as an integer with default 0, and any nonzero value means airplane
		// mode is on.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1){
			return Settings.System.getInt(context.getContentResolver(),
					Settings.System.AIRPLANE_MODE_ON, 0) == 0 ? false : true;
		}
		else{
			return Settings.System.getInt(context.getContentResolver(),
					Settings.Global.AIRPLANE_MODE_ON, 0) == 0 ? false : true;
		}

	}

	public static void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			// Children are handled before removeAllViews, because after removal getChildCount is 0
			// and nothing could be visited.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}

	public static float convertDpToPixel(float dp, Context context){
		// densityDpi divided by DENSITY_DEFAULT (160) is the scale factor: at 480 dpi the factor
		// is 3, so 10 dp gives 30 px.
		return dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
	}

	public static float convertPixelsToDp(float px, Context context){
		// The inverse of convertDpToPixel: at 480 dpi, 30 px gives 10 dp.
		return px / ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
	}

	private U() {
	}


}
