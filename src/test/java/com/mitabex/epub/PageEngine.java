/*
 * Shadows WebView for EpubWebView instances only: loadUrl fetches the URL over HTTP, records the
 * page in PAGES and posts onPageFinished, and evaluateJavascript parses each function call,
 * records it in CALLS and posts a JSON reply to the view's onCallback. Each shadow keeps the last
 * page's HTML and a read-aloud cursor; the static fields are shared with tests. Every reply is
 * posted to the main looper, so nothing arrives until a test idles it.
 */
package com.mitabex.epub;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Test stand-in for the page side (default.js in a real WebView): fetches each page from the
 * engine's provider and answers namo.executeFunction with the callbacks the Java side expects,
 * pageCount pages per document, searching the page's text and reading its sentences aloud.
 */
@Implements(WebView.class)
public class PageEngine extends ShadowWebView {
	/**
	 * The HTML of every page loaded, in order; an empty string when the fetch threw.
	 */
	static final List<String> PAGES = new ArrayList<>();
	/**
	 * Every parsed function-call object, in order, so tests can check what the Java side sent.
	 */
	static final List<JSONObject> CALLS = new ArrayList<>();
	/** The pages default.js counts in each reflowable document. */
	public static int pageCount = 1;
	/** What default.js's hitTest finds at the point: nodeName, hasLink, attributes (null: no answer). */
	static JSONObject hit;
	@RealObject private WebView real;
	/**
	 * The last loaded document's HTML; the script check, search and read-aloud all read it.
	 */
	private String page = "";
	/**
	 * Index of the next sentence startTTS returns; reset by each load and by stopTTS.
	 */
	private int sentence;

	@Implementation
	protected void loadUrl(String url) {
		super.loadUrl(url);
		// Script URLs are not documents, and other WebViews keep only the default shadow
		// behaviour.
		if (!(real instanceof EpubWebView) || url.startsWith("javascript:")) return;
		sentence = 0;
		try {
			page = TestEpub.text(url);
		} catch (Exception e) {
			page = "";
		}
		PAGES.add(page);
		// Posted rather than called so the finish arrives after loadUrl returns, as with a real
		// load.
		later(() -> getWebViewClient().onPageFinished(real, url));
	}

	/** Robolectric's WebView has no provider to take its frame, so View's own code sets it. */
	@Implementation
	protected boolean setFrame(int left, int top, int right, int bottom) {
		// @Direct runs View's own setFrame instead of the shadowed one, so the call does not come
		// back here.
		return reflector(ViewFrame.class, real).setFrame(left, top, right, bottom);
	}

	@ForType(View.class)
	interface ViewFrame {
		@Direct
		boolean setFrame(int left, int top, int right, int bottom);
	}

	@Implementation
	protected void evaluateJavascript(String script, ValueCallback<String> callback) {
		super.evaluateJavascript(script, callback);
		if (!(real instanceof EpubWebView)) return;
		EpubWebView view = (EpubWebView) real;
		Matcher check = Pattern.compile("onCheckScript\\(!!window.namo,(\\d+)\\)").matcher(script);
		if (check.find()) {
			// Ready only when the page links default.js and mentions namo.isReflowable; the
			// captured number is passed back unchanged.
			boolean ready = page.contains("/namoepubviewer/javascript/default.js\"></script>") && page.contains("namo.isReflowable");
			view.onCheckScript(ready, Long.parseLong(check.group(1)));
			return;
		}
		try {
			// The JSON object between the first '(' and the last ')', e.g.
			// f({"functionName":"changePage","page":2}) yields that object.
			JSONObject call = new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
			CALLS.add(call);
			// Copied from the call; with org.json, putting a null value leaves the key out, so a
			// call without checksum gives a reply without one.
			JSONObject reply = new JSONObject().put("checksum", call.opt("checksum"));
			switch (call.getString("functionName")) {
				case "finishLoad": reply.put("callbackName", "onLoaded").put("pageCount", pageCount).put("viewDirection", 0); break;
				case "changePage": reply.put("callbackName", "onPageChanged").put("page", call.getInt("page")).put("pageCountShowing", 1); break;
				case "changeStyle": reply.put("callbackName", "onStyleChanged").put("pageCount", pageCount); break;
				case "changeTheme": reply.put("callbackName", "onThemeChanged"); break;
				// Answers with hit itself and skips the shared reply; with hit null no answer
				// comes at all.
				case "hitTest": if (hit != null) later(() -> view.onCallback(hit.toString())); return;
				// The same length limits the text taken before and after each match.
				case "search": reply.put("callbackName", "onSearched").put("results", search(unescape(call.getString("keyword")), call.getInt("prevTextLength"))); break;
				case "startTTS":
					// the next sentence of the page's text nodes, then the chapter's end
					String[] sentences = text().split("(?<=[.!?])\\s*|\n+");
					reply.put("callbackName", "onTTSChanged").put("selectedText", sentence < sentences.length ? sentences[sentence++].trim() : "_THE_END_");
					break;
				case "stopTTS": sentence = 0; return;
				case "calculateFragmentPages":
					// Every fragment listed gets one page: {"a":[x,y]} is answered {"a":[1,1]}.
					JSONObject pages = new JSONObject();
					for (Iterator<String> keys = call.getJSONObject("fragments").keys(); keys.hasNext(); ) {
						String key = keys.next();
						JSONArray ones = new JSONArray();
						for (int i = 0; i < call.getJSONObject("fragments").getJSONArray(key).length(); i++) ones.put(1);
						pages.put(key, ones);
					}
					reply.put("callbackName", "onFragmentPagesCalculated").put("pages", pages);
					break;
				// Unknown functions get no callback.
				default: return;
			}
			later(() -> view.onCallback(reply.toString()));
		} catch (Exception e) {
			// Wraps any parse failure with the script text so the failing call is visible.
			throw new RuntimeException(script, e);
		}
	}

	/** The page's text, a line per text node. */
	private String text() {
		// Drops everything outside body, then turns each run of tags into one newline:
		// "<p>A.</p><p>B.</p>" gives "A.\nB.".
		return page.replaceAll("(?s).*<body[^>]*>|</body>.*", "").replaceAll("(<[^>]+>)+", "\n").trim();
	}

	/** JavaScript's unescape(), as default.js undoes NamoUtil.escape. */
	private static String unescape(String s) {
		// Decodes %uXXXX and %XX escapes, e.g. "%20" to a space; quoteReplacement keeps a decoded
		// '$' or '\' literal.
		return Pattern.compile("%u([0-9a-fA-F]{4})|%([0-9a-fA-F]{2})").matcher(s)
				.replaceAll(m -> Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1) != null ? m.group(1) : m.group(2), 16))));
	}

	private JSONArray search(String keyword, int around) throws Exception {
		// Tags are removed with no separator, so adjacent paragraphs join, as in "swims.The".
		String text = page.replaceAll("(?s).*<body[^>]*>|</body>.*", "").replaceAll("<[^>]+>", "");
		JSONArray results = new JSONArray();
		// Resumes one past each match, so overlapping matches are found too.
		for (int i = text.indexOf(keyword); i >= 0; i = text.indexOf(keyword, i + 1)) {
			results.put(new JSONObject().put("keyword", keyword)
					.put("prevText", text.substring(Math.max(0, i - around), i))
					.put("nextText", text.substring(i + keyword.length(), Math.min(text.length(), i + keyword.length() + around)))
					.put("startCfi", "/4/2/1:" + i).put("endCfi", "/4/2/1:" + (i + keyword.length())));
		}
		return results;
	}

	private static void later(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
