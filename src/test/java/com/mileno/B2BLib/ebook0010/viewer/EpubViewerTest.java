package com.mileno.B2BLib.ebook0010.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.mileno.B2BLib.ebook0010.R;
import com.mileno.B2BLib.ebook0010.activity.EpubViewerActivity;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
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

	@Test
	public void opens() throws Exception {
		Intent intent = openFromShelf(1001);
		EpubViewerActivity viewer = Robolectric.buildActivity(EpubViewerActivity.class, intent).setup().get();
		View cover = viewer.findViewById(R.id.layout_cover);
		pageScript(viewer.getWindow().getDecorView(), () -> cover.getVisibility() == View.GONE);
	}

	/**
	 * Plays the page script default.js in the engine's WebViews, which run no script here: finishes
	 * each page load and answers each call with the callback the script sends, until done holds.
	 */
	void pageScript(View root, BooleanSupplier done) throws Exception {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			answer(root);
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
		JSONObject reply = new JSONObject().put("checksum", request.optLong("checksum"));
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
		case "search":
			reply.put("callbackName", "onSearched").put("results", new JSONArray());
			break;
		default:
			return;
		}
		call(bridge, "onCallback", new Class<?>[] {String.class}, reply.toString());
	}

	private static void call(Object bridge, String name, Class<?>[] types, Object... args) throws Exception {
		Method method = bridge.getClass().getDeclaredMethod(name, types);
		method.setAccessible(true);
		method.invoke(bridge, args);
	}
}
