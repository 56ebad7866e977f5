package com.mileno.B2BLib.ebook0010.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.mileno.B2BLib.ebook0010.R;
import com.mileno.B2BLib.ebook0010.activity.EpubViewerActivity;
import com.mileno.B2BLib.ebook0010.activity.MainWebViewActivity;
import com.mileno.B2BLib.ebook0010.common.Util;
import com.mileno.B2BLib.ebook0010.dialog.EpubViewerSearchDialog;
import com.mileno.B2BLib.ebook0010.dialog.EpubViewerSettingDialog;
import com.mileno.B2BLib.ebook0010.dialog.EpubViewerSubmenuDialog;
import com.mileno.B2BLib.ebook0010.dialog.EpubViewerTTSDialog;
import com.mileno.B2BLib.ebook0010.storage.DbController;
import com.mileno.B2BLib.ebook0010.storage.SharedPreferenceController;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Config(shadows = EpubViewerTest.SizedWebView.class)
public class EpubViewerTest extends ShelfTest {
	/** A WebView that takes the frame its parent lays it out in, as Android's WebView does (Robolectric's keeps 0 x 0). */
	@Implements(WebView.class)
	public static class SizedWebView extends ShadowWebView {
		@RealObject
		private WebView real;

		@Implementation
		protected boolean setFrame(int left, int top, int right, int bottom) {
			return reflector(ViewFrame.class, real).setFrame(left, top, right, bottom);
		}
	}

	@ForType(View.class)
	interface ViewFrame {
		@Direct
		boolean setFrame(int left, int top, int right, int bottom);
	}

	private static final int PAGES = 2;
	private final Map<WebView, String> answered = new HashMap<>(), finished = new HashMap<>();

	private EpubViewerActivity viewer;
	private ActivityController<EpubViewerActivity> controller;

	/** Opens the book from the shelf and answers the page script until its first page shows. */
	private void open() throws Exception {
		// the engine loads one page at a time, JVM-wide: a viewer an earlier test left open must not hold the turn
		Class<?> webView = Class.forName("com.mitabex.epub.EpubWebView");
		ReflectionHelpers.setStaticField(webView, "current", null);
		ReflectionHelpers.<java.util.List<?>>getStaticField(webView, "contentQueue").clear();
		ReflectionHelpers.<java.util.List<?>>getStaticField(webView, "researchQueue").clear();
		open(openFromShelf(1001));
	}

	/** Opens the viewer with the intent and answers the page script until its first page shows. */
	private void open(Intent intent) throws Exception {
		controller = Robolectric.buildActivity(EpubViewerActivity.class, intent).setup();
		viewer = controller.get();
		View cover = viewer.findViewById(R.id.layout_cover);
		pageScript(() -> cover.getVisibility() == View.GONE);
	}

	@Test
	public void pageSliderTurnsAndPositionIsSaved() throws Exception {
		open();
		TextView pageText = viewer.findViewById(R.id.text_page);
		viewer.onPageSliderStopTrackingTouch(3);
		pageScript(() -> pageText.getText().toString().startsWith("3"));
		controller.pause();
		assertEquals(75f, book(1001).getTotalPercentage(), 0.01f);
	}

	@Test
	public void bookmarkAddedListedWithTocAndDeleted() throws Exception {
		open();
		viewer.findViewById(R.id.toggle_topmenu_bookmark).performClick();
		viewer.findViewById(R.id.toggle_topmenu_sub).performClick();
		ViewGroup submenu = dialog(viewer, EpubViewerSubmenuDialog.TAG);
		ListView list = submenu.findViewById(R.id.list_submenu);
		assertEquals(2, list.getAdapter().getCount());
		submenu.findViewById(R.id.radio_submenu_bookmark).performClick();
		assertEquals(1, list.getAdapter().getCount());
		DbController db = new DbController(viewer);
		db.open();
		assertEquals(1, db.getBookmarkList(1001).size());
		db.close();
		submenu.findViewById(R.id.button_delete_all).performClick();
		dialog(viewer, "bookmark_delete_all").findViewById(R.id.button_positive).performClick();
		db.open();
		assertEquals(0, db.getBookmarkList(1001).size());
		db.close();
	}

	@Test
	public void searchDialogShowsResults() throws Exception {
		open();
		viewer.findViewById(R.id.button_topmenu_search).performClick();
		ViewGroup search = dialog(viewer, EpubViewerSearchDialog.TAG);
		EditText keyword = search.findViewById(R.id.edittext_keyword);
		keyword.setText("본문");
		keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ListView results = search.findViewById(R.id.listview_search);
		pageScript(() -> results.getAdapter().getCount() == 2);
	}

	@Test
	public void settingsSavedToBook() throws Exception {
		open();
		viewer.findViewById(R.id.toggle_topmenu_style).performClick();
		ViewGroup setting = dialog(viewer, EpubViewerSettingDialog.TAG);
		assertEquals(150, ((SeekBar) setting.findViewById(R.id.seek_set_brightness)).getProgress());
		setting.findViewById(R.id.button_set_font_size_plus).performClick();
		setting.findViewById(R.id.radio_set_line_spacing3).performClick();
		setting.findViewById(R.id.radio_set_background_color3).performClick();
		setting.findViewById(R.id.button_positive).performClick();
		assertEquals(1.25f, book(1001).getBookFontSize(), 0.001f);
		assertEquals(7, new SharedPreferenceController(viewer).getEpubViewerTheme());
	}

	@Test
	public void readAloudWithSleepTimer() throws Exception {
		open();
		viewer.findViewById(R.id.button_topmenu_tts).performClick();
		viewer.findViewById(R.id.button_topmenu_clock).performClick();
		ViewGroup timer = dialog(viewer, EpubViewerTTSDialog.TAG);
		TimePicker picker = timer.findViewById(R.id.timepicker_tts);
		picker.setCurrentHour(0);
		picker.setCurrentMinute(1);
		timer.findViewById(R.id.button_tts_start).performClick();
		pageScript(() -> "1장의 본문입니다.".equals(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText()));
		TextView remaining = viewer.findViewById(R.id.text_topmenu_tts);
		pageScript(() -> remaining.getText().toString().equals("00:00:58"));
	}

	@Test
	public void previewStopsAtTenPercentAndIsDeletedOnClose() throws Exception {
		MainWebViewActivity home = signIn();
		WebView web = home.findViewById(R.id.webview);
		tap(web, link(page(web), "bookdetailview.html[^\"]*B1001"));
		tap(web, link(page(web), "goPreivew"));
		open(started(home));
		// the first of its 4 pages is 25 %
		await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		AlertDialog end = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("미리보기가 끝났습니다.\n대출 후 전체 보기가 가능합니다.", ((TextView) end.findViewById(android.R.id.message)).getText().toString());
		end.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(viewer::isFinishing);
		controller.pause().stop().destroy();
		assertEquals(null, book(1001));
		assertFalse(new File(Util.getDefaultPath() + "preview/B1001").exists());
	}

	/**
	 * Plays the page script default.js in the engine's WebViews, which run no script here: finishes
	 * each page load and answers each call with the callback the script sends, until done holds.
	 */
	void pageScript(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			answer(viewer.getWindow().getDecorView());
			Thread.sleep(5);
		}
		assertTrue("page script timed out", done.getAsBoolean());
	}

	private void answer(View view) throws Exception {
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				answer(((ViewGroup) view).getChildAt(i));
			}
		}
		if (!(view instanceof WebView) || shadowOf((WebView) view).getJavascriptInterface("namo_bridge") == null) {
			return;
		}
		WebView web = (WebView) view;
		String url = shadowOf(web).getLastLoadedUrl(), js = shadowOf(web).getLastEvaluatedJavascript();
		if (url != null && url.startsWith("http") && !url.equals(finished.put(web, url))) {
			answered.remove(web);
			shadowOf(web).getWebViewClient().onPageFinished(web, url);
			js = shadowOf(web).getLastEvaluatedJavascript();
		}
		if (js == null || js.equals(answered.put(web, js))) {
			return;
		}
		Object bridge = shadowOf(web).getJavascriptInterface("namo_bridge");
		if (js.contains(".onCheckScript(!!window.namo,")) {
			long checksum = Long.parseLong(js.replaceAll(".*onCheckScript\\(!!window.namo,(\\d+)\\).*", "$1"));
			call(bridge, "onCheckScript", new Class<?>[] {boolean.class, long.class}, true, checksum);
			return;
		}
		JSONObject request = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
		JSONObject reply = new JSONObject();
		if (request.has("checksum")) {
			reply.put("checksum", request.getLong("checksum"));
		}
		switch (request.getString("functionName")) {
		case "finishLoad":
			reply.put("callbackName", "onLoaded").put("pageCount", PAGES).put("viewDirection", 0).put("mediaOverlay", new JSONArray());
			break;
		case "changePage":
			reply.put("callbackName", "onPageChanged").put("page", request.getInt("page")).put("pageCountShowing", 1)
					.put("columnDirection", 0).put("videoRects", new JSONArray());
			break;
		case "changeStyle":
			reply.put("callbackName", "onStyleChanged").put("pageCount", PAGES);
			break;
		case "changeTheme":
			reply.put("callbackName", "onThemeChanged");
			break;
		case "startTTS":
			// the page's next sentence
			String body = read(url);
			reply.put("callbackName", "onTTSChanged").put("selectedText", body.substring(body.lastIndexOf("장") - 1).trim());
			break;
		case "search":
			// the hits in the loaded chapter's text
			String text = read(url);
			JSONArray results = new JSONArray();
			// the script's unescape() of the keyword that Java escaped
			String key = java.util.regex.Pattern.compile("%u([0-9a-fA-F]{4})|%([0-9a-fA-F]{2})").matcher(request.getString("keyword"))
					.replaceAll(m -> String.valueOf((char) Integer.parseInt(m.group(1) != null ? m.group(1) : m.group(2), 16)));
			for (int i = text.indexOf(key); i >= 0; i = text.indexOf(key, i + 1)) {
				results.put(new JSONObject().put("keyword", key).put("prevText", text.substring(Math.max(0, i - 5), i))
						.put("nextText", text.substring(i + key.length())).put("startCfi", "/4/2/1:" + i).put("endCfi", "/4/2/1:" + (i + key.length())));
			}
			reply.put("callbackName", "onSearched").put("results", results);
			break;
		default:
			return;
		}
		call(bridge, "onCallback", new Class<?>[] {String.class}, reply.toString());
	}

	/** The text of the chapter's body that the WebView loaded. */
	private static String read(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			return page.substring(page.indexOf("<body>")).replaceAll("<[^>]*>", "");
		}
	}

	private static void call(Object bridge, String name, Class<?>[] types, Object... args) throws Exception {
		Method method = bridge.getClass().getDeclaredMethod(name, types);
		method.setAccessible(true);
		method.invoke(bridge, args);
	}
}
