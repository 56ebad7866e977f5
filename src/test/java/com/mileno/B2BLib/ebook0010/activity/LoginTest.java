/*
 * Drives the login screen against the inherited test server. login() picks a company from the
 * spinner the server fills, types the credentials and taps the button. home() opens the web home
 * page for an intent and returns the URL it loads. The tests check the home intent that gets
 * started, the auth key the app stores against the server's key table, refused logins and their
 * dialogs, and deep links that register the device.
 */
package com.mileno.B2BLib.ebook0010.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import com.mileno.B2BLib.ebook0010.R;
import com.mileno.B2BLib.ebook0010.storage.SharedPreferenceController;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends ServerTest {
	static final String KT = "케이티 전자도서관", YP = "영풍 전자도서관";

	/** Picks the company among those get_company_info gave and logs in. */
	static LoginActivity login(String company, String id, String password) {
		// setup() takes the activity through create, start and resume, so the spinner's adapter
		// can be filled.
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Spinner spinner = activity.findViewById(R.id.spinner1);
		// Waits until the spinner holds three entries, the company list from the server; a search
		// made earlier would find nothing.
		await(() -> spinner.getCount() == 3);
		// The loop does not stop at a match, so with duplicate names the last one is selected;
		// with no match nothing is selected and the wait below never succeeds.
		for (int i = 0; i < spinner.getCount(); i++) {
			if (spinner.getItemAtPosition(i).equals(company)) {
				spinner.setSelection(i);
			}
		}
		// spinnerName is a static field that changes only after the selection is handled, so this
		// wait keeps the id and password from being typed before the company is set.
		await(() -> company.equals(LoginActivity.spinnerName));
		((EditText) activity.findViewById(R.id.edittext_id)).setText(id);
		((EditText) activity.findViewById(R.id.edittext_password)).setText(password);
		// The click only starts the login; callers read the outcome from the started intent or
		// from the dialog.
		activity.findViewById(R.id.button_login).performClick();
		return activity;
	}

	/** The home page the app shows for the intent, once it loads one. */
	static String home(Intent intent) {
		WebView web = Robolectric.buildActivity(MainWebViewActivity.class, intent).setup().get().findViewById(R.id.webview);
		// The URL stays null until the WebView has loaded its first page.
		await(() -> shadowOf(web).getLastLoadedUrl() != null);
		return shadowOf(web).getLastLoadedUrl();
	}

	@Test
	public void companiesFromServerAndLogin() {
		LoginActivity activity = login(YP, "reader02", "pass0202");
		Intent home = started(activity);
		assertEquals(MainWebViewActivity.class.getName(), home.getComponent().getClassName());
		assertTrue(activity.isFinishing());
		// The key the app saved must be one the server issued, and index 0 of the server's entry
		// is the user id.
		String key = new SharedPreferenceController(activity).getAuthKey();
		assertEquals("reader02", server.authKeys.get(key)[0]);
		// The home URL carries that key and the chosen company's client code.
		assertEquals("http://b2b.bookservice.example/apps/main2.html?auth_key=" + key + "&client_code=ypbooks", home(home));
	}

	@Test
	public void refusedLogins() {
		// A bad password and an empty id give the login failure; reader03 meets a full device list
		// and reader04 a device id error.
		login(YP, "reader02", "wrong");
		assertEquals(string(R.string.message_login_fail), dialogMessage());
		login(KT, "", "홍길동");
		assertEquals(string(R.string.message_login_fail), dialogMessage());
		login(YP, "reader03", "pass0303");
		assertEquals(string(R.string.message_device_full_error), dialogMessage());
		login(YP, "reader04", "pass0404");
		assertEquals(string(R.string.message_device_id_error), dialogMessage());
		// the wrong password turned device mode off: the next good login turns it on again
		LoginActivity again = login(YP, "reader02", "pass0202");
		// Waits for the home intent, so the good login has finished before device mode is read.
		started(again);
		assertTrue(new SharedPreferenceController(again).isDeviceMode());
	}

	@Test
	public void deepLinksRegisterTheDevice() {
		Uri link = Uri.parse("anyangebook://login?id=reader01&name=홍길동&client_code=ktebook&from=Y");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup().get();
		assertEquals(MainWebViewActivity.class.getName(), started(login).getComponent().getClassName());
		// The login link with from=Y registers through register_device.html with mobile=Y.
		assertTrue(server.log.stream().anyMatch(r -> r.startsWith("register_device.html?") && r.contains("mobile=Y")));
		// Clearing the preferences and the server log lets the second link start without a saved
		// key, and leaves only its own requests to search.
		new SharedPreferenceController(login).clearSharedPreference();
		server.log.clear();

		Uri main = Uri.parse("anyangebook://main?id=reader01&name=홍길동&client_code=ktebook");
		String url = home(new Intent(Intent.ACTION_VIEW, main));
		// 9 is the length of "auth_key="; the key runs to the first '&', which holds only while
		// auth_key is the first query parameter, e.g.
		// "...main2.html?auth_key=abc&client_code=ktebook" gives "abc".
		String key = url.substring(url.indexOf("auth_key=") + 9, url.indexOf('&'));
		assertEquals("reader01", server.authKeys.get(key)[0]);
		assertTrue(url.startsWith("http://b2b.bookservice.example/apps/main2.html?"));
		// The main link registers through register_device2.html and sends the user id.
		assertTrue(server.log.stream().anyMatch(r -> r.startsWith("register_device2.html?") && r.contains("user_id=reader01")));
	}
}
