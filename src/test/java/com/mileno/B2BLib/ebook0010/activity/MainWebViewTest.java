/*
 * Exercises the web home page after sign-in. The tests tap links found in the served HTML and
 * check what the activity does with each: start the book viewer, show a dialog, share a book, open
 * the settings popup, or log out. detail() signs in again and follows a book's detail link. It
 * stores the activity and its WebView in the home and web fields, which the tests then use; each
 * call replaces both.
 */
package com.mileno.B2BLib.ebook0010.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.mileno.B2BLib.ebook0010.R;
import com.mileno.B2BLib.ebook0010.common.Util;
import com.mileno.B2BLib.ebook0010.storage.SharedPreferenceController;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class MainWebViewTest extends ServerTest {
	private MainWebViewActivity home;
	private WebView web;

	/** The home page's link to the book's detail page, followed. */
	private String detail(String bookCode) throws Exception {
		home = signIn();
		web = home.findViewById(R.id.webview);
		// [^"]* keeps the match inside one attribute value, so the pattern finds the detail link
		// whose URL holds the given book code.
		tap(web, link(page(web), "bookdetailview.html[^\"]*" + bookCode));
		return page(web);
	}

	@Test
	public void previewOpensTheViewer() throws Exception {
		String detail = detail("B1001");
		tap(web, link(detail, "goPreivew"));
		Intent viewer = started(home);
		assertEquals(EpubViewerActivity.class.getName(), viewer.getComponent().getClassName());
		// The viewer gets the book's numeric id, 1001 for the code B1001.
		assertEquals(1001, viewer.getLongExtra("BOOK_ID", 0));
		// The preview is unpacked under the default path in preview/<code>, so that folder must
		// hold at least one file.
		assertTrue(new File(Util.getDefaultPath() + "preview/B1001").list().length > 0);
		// an outside company's book is kept for its own viewer
		detail = detail("B1004");
		// B1004 belongs to an outside company: instead of opening the viewer, the app finishes the
		// download and shows its done message.
		tap(web, link(detail, "goPreivew"));
		assertEquals(string(R.string.message_download_done), dialogMessage());
		// a preview link the server no longer takes: its error code in the app's dialog
		detail = detail("B1001");
		// The detail page was loaded before the key is dropped, so its preview link is still on
		// the page but the server now refuses it.
		server.authKeys.remove(new SharedPreferenceController(home).getAuthKey());
		tap(web, link(detail, "goPreivew"));
		// The dialog shows the server's status code, then the contents code, then the app's
		// message.
		assertEquals("[code = 401] [contentsPv = Y2BK] " + string(R.string.message_pakage_error), dialogMessage());
	}

	@Test
	public void linksWithPercentSignsLoadAsGiven() throws Exception {
		home = signIn();
		web = home.findViewById(R.id.webview);
		// an escaped ampersand stays escaped, and a stray percent sign opens the page too
		for (String url : new String[] {"http://b2b.bookservice.example/apps/book_list.html?keyword=R%26D",
				"http://b2b.bookservice.example/apps/book_list.html?keyword=100%"}) {
			tap(web, url);
			assertEquals(url, shadowOf(web).getLastLoadedUrl());
		}
	}

	@Test
	public void shareSettingsAndLogout() throws Exception {
		String detail = detail("B1001");
		for (String message : new String[] {"첫 알림", "두 번째 알림"}) { // each alert shows its own message
			tap(web, "app://alertMessage({\"message\":\"" + message + "\"})");
			assertEquals(message, dialogMessage());
		}
		tap(web, link(detail, "shareBook"));
		// The share tap starts a chooser, and the send intent travels in its EXTRA_INTENT extra.
		Intent send = started(home).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("http://b2b.library.example/apps/books/book_info.php?bookcd={\"bookcode\":\"B1001\"}",
				send.getStringExtra(Intent.EXTRA_TEXT));

		tap(web, link(page(web), "gotoSetting"));
		// settingPopup is private, so it is read by reflection; the second gotoSetting tap below
		// shows this same popup object again.
		PopupWindow popup = ReflectionHelpers.getField(home, "settingPopup");
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(R.id.button_info).performClick();
		String key = new SharedPreferenceController(home).getAuthKey();
		// The info button loads the settings page with the stored key and the signed-in user's
		// client code.
		assertEquals("http://b2b.bookservice.example/apps/setting_infor.html?auth_key=" + key + "&client_code=ktebook",
				shadowOf(web).getLastLoadedUrl());
		assertTrue(page(web).contains("reader01"));

		tap(web, link(page(web), "gotoSetting"));
		popup.getContentView().findViewById(R.id.button_logout).performClick();
		// The logout confirmation appears asynchronously, so the wait finds a showing AlertDialog
		// before its positive button is pressed.
		await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(LoginActivity.class.getName(), started(home).getComponent().getClassName());
		// Logging out drops the key on the server, clears it from the preferences and deletes the
		// whole default download folder.
		assertNull(server.authKeys.get(key));
		assertFalse(new SharedPreferenceController(home).isThereAuthKey());
		assertFalse(new File(Util.getDefaultPath()).exists());
	}
}
