/*
 * Checks under Robolectric that the package's launch intent ends on the login screen for a user
 * who is not logged in, and that each custom-scheme deep link resolves to exactly one activity.
 * The first test drives the intent through AppStart.show and inspects the widgets of the final
 * screen. The second queries the package manager for each host.
 */
package com.mileno.B2BLib.ebook0010;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.mileno.B2BLib.ebook0010.activity.LoginActivity;
import com.mileno.B2BLib.ebook0010.activity.MainWebViewActivity;
import com.mileno.B2BLib.ebook0010.activity.MyLibraryActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The launcher that the manifest names sends a user who is not logged in to the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void launcherShowsLoginScreen() throws Exception {
		// show follows each activity that finishes and starts another, for up to five steps, and
		// returns the last one.
		Activity login = AppStart.show(RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
		assertTrue(login instanceof LoginActivity);
		assertEquals(View.VISIBLE, login.findViewById(R.id.spinner1).getVisibility());
		assertTrue(login.findViewById(R.id.spinner1) instanceof Spinner);
		assertEquals("아이디", ((EditText) login.findViewById(R.id.edittext_id)).getHint().toString());
		EditText password = login.findViewById(R.id.edittext_password);
		// The input type must equal exactly the text class with the password variation; any extra
		// flag fails the check.
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
		assertEquals("로그인", ((Button) login.findViewById(R.id.button_login)).getText().toString());
		// A login screen that is not finishing is where show stopped following the chain.
		assertFalse(login.isFinishing());
	}

	@Test
	public void eachDeepLinkHasOneActivity() {
		// The arrays are parallel: hosts[i] must resolve to activities[i].
		Class<?>[] activities = {MainWebViewActivity.class, LoginActivity.class, MyLibraryActivity.class};
		String[] hosts = {"main", "login", "mylibrary"};
		for (int i = 0; i < hosts.length; i++) {
			List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
					.queryIntentActivities(new Intent(Intent.ACTION_VIEW, Uri.parse("anyangebook://" + hosts[i] + "?id=reader01")), 0);
			// One match per host means a link opens its screen directly, with no choice between
			// activities.
			assertEquals(hosts[i], 1, found.size());
			assertEquals(activities[i].getName(), found.get(0).activityInfo.name);
		}
	}
}
