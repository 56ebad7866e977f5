/*
 * Builds a two-chapter EPUB, parses it through the engine, and loads its chapters one at a time in
 * headless Chromium with a 400 by 300 window. Each test loads a chapter with load, which runs the
 * readiness handshake and finishLoad, then drives default.js through execute and checks the
 * callback replies. Some tests also measure element rectangles in the page to compare with those
 * replies. The checksum field counts requests across a test, and every reply must echo the
 * checksum its request carried. setUp and tearDown create and release the DRM, provider, shared DB
 * instance and browser in pairs.
 */
package com.mitabex.epub;

import static org.junit.Assert.*;

import android.content.Context;

import com.mitabex.epub.model.EpubCFI;
import com.mitabex.epub.model.PackageDocument;
import com.mitabex.util.NamoUtil;

import java.io.File;
import java.util.List;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The page script default.js in headless Chromium, on chapters that the engine's provider serves from a small EPUB.
 * The test plays EpubWebView's part: the onCheckScript handshake, then namo.executeFunction calls, reading the replies.
 */
@RunWith(RobolectricTestRunner.class)
public class DefaultJsTest {
	/**
	 * The viewport size. It is also passed to the chapter as nel_cw and nel_ch and is used to turn
	 * fractions of the window into pixels.
	 */
	private static final int WIDTH = 400, HEIGHT = 300;
	private static final String KEYWORD = "고래", HEBREW = "מספר";

	private BaseEpubDRM drm;
	private EpubProvider provider;
	private List<PackageDocument.Spine.Itemref> itemrefs;
	private Chromium chromium;
	private long checksum;

	@Before
	public void setUp() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Writes the archive into the app's files directory.
		File book = writeEpub(new File(context.getFilesDir(), "script.epub"));
		drm = new BaseEpubDRM();
		drm.open(book.getAbsolutePath());
		provider = EpubFactory.createProvider(context, drm, EpubFactory.getDBInstance(context, null), new EpubSettings());
		// Started before parsing, since chapters are fetched through the provider's URLs.
		provider.run();
		// parse gives a String only on failure, so anything else means the book was stored under
		// key "7".
		assertFalse(TestEpub.parse(context, provider, "7", book) instanceof String);
		itemrefs = EpubFactory.createManager(context, "7", provider, new EpubSettings()).getEpub().getFirstPackageDocument().getSpine().getItemrefs();
		chromium = new Chromium(WIDTH, HEIGHT);
	}

	@After
	public void tearDown() throws Exception {
		provider.destroy();
		drm.close();
		EpubFactory.destroyDBInstance();
		chromium.close();
	}

	private static File writeEpub(File file) throws Exception {
		// The first chapter holds three kinds of link, 39 further paragraphs that spread over
		// several columns, the keyword in paragraph 25 only, and a footnote aside at the end.
		StringBuilder body = new StringBuilder("<h1>Long</h1><p id=\"p1\"><a id=\"in\" href=\"#p3\">Inside link</a> <a id=\"out\" href=\"http://example.com/\">outside</a>"
				+ " <a id=\"ref\" epub:type=\"noteref\" href=\"#n1\">note</a></p>");
		for (int i = 2; i <= 40; i++) {
			// Only paragraph 25 gets the extra sentence, so a search finds exactly one hit.
			body.append("<p id=\"p").append(i).append("\">Paragraph ").append(i).append(" goes on and on about the sea, the ship and its crew.")
					.append(i == 25 ? " The old " + KEYWORD + " rose from the deep" : "").append(" Waves came and went all day long.</p>");
		}
		body.append("<aside id=\"n1\" epub:type=\"footnote\">The note text.</aside>");
		try (ZipOutputStream zip = TestEpub.zip(file, "application/epub+zip")) {
			TestEpub.put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"uid\">"
					+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:identifier id=\"uid\">script</dc:identifier><dc:title>Script</dc:title>"
					+ "<dc:language>en</dc:language></metadata><manifest><item id=\"long\" href=\"long.xhtml\" media-type=\"application/xhtml+xml\"/>"
					+ "<item id=\"short\" href=\"short.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
					+ "<spine><itemref idref=\"long\"/><itemref idref=\"short\"/></spine></package>");
			TestEpub.put(zip, "OEBPS/long.xhtml", String.format(TestEpub.XHTML, "", body));
			// A one-paragraph chapter that fits on one page and ends with a word in a
			// right-to-left script.
			TestEpub.put(zip, "OEBPS/short.xhtml", String.format(TestEpub.XHTML, "", "<p id=\"s1\">Call me Ishmael. " + HEBREW + "</p>"));
		}
		return file;
	}

	/** Opens a chapter as EpubResearchView asks for it and finishes the load as EpubWebView does; the onLoaded reply. */
	private JSONObject load(int index) throws Exception {
		// The query string gives the chapter its spine index and the window size, so the script
		// lays out columns of 400 by 300 pixels.
		chromium.open(itemrefs.get(index).getItem().getAbsoluteUrl() + "?nel_ii=" + index + "&nel_cw=" + WIDTH + "&nel_ch=" + HEIGHT
				+ "&nel_fs=1.0&nel_ff=none&nel_lh=1.0&nel_tc=none");
		// Reports whether default.js defined window.namo and echoes the current checksum; load
		// requires ready to be true before it calls finishLoad.
		chromium.eval("window[\"namo_bridge\"].onCheckScript(!!window.namo," + checksum + ")");
		assertTrue(chromium.callback("onCheckScript").getBoolean("ready"));
		return execute(new JSONObject().put("functionName", "finishLoad"), "onLoaded");
	}

	/** namo.executeFunction with a new checksum, as EpubWebView.execJavascript sends it; the reply, checksum echoed. */
	private JSONObject execute(JSONObject request, String callbackName) throws Exception {
		// The pre-increment gives each request a new number starting at 1. load's handshake uses
		// the value from before the next increment, so the first handshake sends 0.
		request.put("checksum", ++checksum);
		// Emptying the log first makes callback return this request's reply rather than an earlier
		// reply of the same name.
		chromium.eval("namo_bridge.log = []; namo.executeFunction(" + request + ");");
		JSONObject reply = chromium.callback(callbackName);
		assertEquals(checksum, reply.getLong("checksum"));
		return reply;
	}

	private JSONObject annotation(int type, String key, String startCfi, String endCfi) throws Exception {
		return new JSONObject().put("type", type).put("key", key).put("startCfi", startCfi).put("endCfi", endCfi);
	}

	/** The text at the centre of a rect given as fractions of the window. */
	private String textAt(JSONObject rect) throws Exception {
		// Rects come as fractions of the window. For example, a rect with left 0.1 and right 0.3
		// has its centre at 0.2, which is 80 pixels across the 400-pixel width.
		// caretRangeFromPoint gives the text node found there, or null when there is none.
		return (String) chromium.eval("(function () { var r = document.caretRangeFromPoint(" + (rect.getDouble("left") + rect.getDouble("right")) / 2 * WIDTH
				+ ", " + (rect.getDouble("top") + rect.getDouble("bottom")) / 2 * HEIGHT + "); return r ? r.startContainer.textContent : null; })()");
	}

	@Test
	public void loadPaginatesTheChapter() throws Exception {
		JSONObject loaded = load(0);
		// In a 400 by 300 window the 40-paragraph chapter takes more than one page, while the
		// short chapter takes exactly one.
		assertTrue(loaded.getInt("pageCount") > 1);
		assertEquals(0, loaded.getInt("viewDirection"));
		assertEquals(1, load(1).getInt("pageCount"));
	}

	@Test
	public void changePageShowsThatColumn() throws Exception {
		load(0);
		// Page numbers start at 1, so page 2 is the second column.
		JSONObject changed = execute(new JSONObject().put("functionName", "changePage").put("page", 2), "onPageChanged");
		assertEquals(2, changed.getInt("page"));
		assertEquals(1, changed.getInt("pageCountShowing"));
		// Columns are laid side by side, so on page 2 the first paragraph lies wholly to the left
		// of the window.
		assertEquals(Boolean.TRUE, chromium.eval("document.getElementById('p1').getBoundingClientRect().right <= 0"));
	}

	@Test
	public void changeStyleGrowsThePageCount() throws Exception {
		int pages = load(0).getInt("pageCount");
		JSONObject changed = execute(new JSONObject().put("functionName", "changeStyle").put("fontSize", 2.0).put("fontFamily", "none")
				.put("lineHeight", 1.6).put("initialize", false), "onStyleChanged");
		assertTrue(changed.getInt("pageCount") > pages);
	}

	@Test
	public void searchFindsTheKeywordWithItsContextAndCfis() throws Exception {
		load(0);
		// The keyword goes through NamoUtil.escape. prevTextLength 8 and nextTextLength 9 ask for
		// that many characters on either side of the keyword, giving "The old " and " rose fro".
		JSONArray results = execute(new JSONObject().put("functionName", "search").put("keyword", NamoUtil.escape(KEYWORD))
				.put("prevTextLength", 8).put("nextTextLength", 9), "onSearched").getJSONArray("results");
		assertEquals(1, results.length());
		JSONObject result = results.getJSONObject(0);
		assertEquals(KEYWORD, result.getString("keyword"));
		assertEquals("The old ", result.getString("prevText"));
		assertEquals(" rose fro", result.getString("nextText"));
		// paragraph 25 is body's 26th element child (h1, p1 to p25); the keyword starts at character 74 of its text
		assertEquals("/4/52/1:74", result.getString("startCfi"));
		// The keyword is two characters long, so the end offset is 74 + 2 = 76.
		assertEquals("/4/52/1:76", result.getString("endCfi"));

		// the CFI Searcher builds gives them back; they lead to the page of the hit and cover the keyword there
		EpubCFI cfi = new EpubCFI("epubcfi(" + itemrefs.get(0).getCfi().getPath() + "," + result.getString("startCfi") + "," + result.getString("endCfi") + ")");
		int page = execute(new JSONObject().put("functionName", "calculateCfiPages").put("cfis", new JSONArray()
				.put(new JSONObject().put("start", cfi.getStartString()).put("end", cfi.getEndString()))), "onCfiPagesCalculated").getJSONArray("pages").getInt(0);
		// The hit in paragraph 25 lies beyond the first page.
		assertTrue(page > 1);
		execute(new JSONObject().put("functionName", "changePage").put("page", page), "onPageChanged");
		// Sends two annotations in one request: the search hit, and one with key "k1" on the first
		// 11 characters of paragraph 2. The replies come back in request order.
		JSONArray annotations = execute(new JSONObject().put("functionName", "calculateAnnotations").put("annotations", new JSONArray()
				.put(annotation(2, null, cfi.getStartString(), cfi.getEndString())).put(annotation(0, "k1", "/4/6/1:0", "/4/6/1:11"))),
				"onAnnotationCalculated").getJSONArray("annotations");
		JSONObject highlight = annotations.getJSONObject(0), hidden = annotations.getJSONObject(1);
		assertTrue(highlight.getBoolean("visible"));
		assertTrue(textAt(highlight.getJSONArray("rects").getJSONObject(0)).contains(KEYWORD));
		// "Paragraph 2" is on the first page: nothing to draw on this one
		assertEquals("k1", hidden.getString("key"));
		assertFalse(hidden.getBoolean("visible"));
	}

	@Test
	public void hitTestTellsLinksApart() throws Exception {
		load(0);
		// Each row holds the element id, the nodeName hitTest should report and the link's href.
		// The inside link keeps nodeName a, while the outside link and the noteref get their own
		// names.
		String[][] links = { { "in", "a", "#p3" }, { "out", "namo_href", "http://example.com/" }, { "ref", "namo_noteref", "#n1" } };
		for (String[] link : links) {
			JSONObject rect = new JSONObject((String) chromium.eval("JSON.stringify(document.getElementById('" + link[0] + "').getBoundingClientRect())"));
			// Aims two pixels inside the link's top-left corner, as a fraction of the window. For
			// a link at left 38 that is 40 / 400 = 0.1.
			chromium.eval("namo_bridge.log = []; namo.executeFunction(" + new JSONObject().put("functionName", "hitTest")
					.put("percentageX", (rect.getDouble("left") + 2) / WIDTH).put("percentageY", (rect.getDouble("top") + 2) / HEIGHT) + ");");
			JSONObject hit = chromium.callback("onHitTested");
			assertEquals(link[1], hit.getString("nodeName"));
			assertTrue(hit.getBoolean("hasLink"));
			assertEquals(link[2], hit.getJSONObject("attributes").getString("href"));
			// The reported rect is also in fractions, so the link's left edge in pixels divided by
			// 400 must match it within 0.001.
			assertEquals(rect.getDouble("left") / WIDTH, hit.getJSONObject("rect").getDouble("left"), 0.001);
		}
		// The log was last emptied before the noteref's hitTest, so this reply is the noteref's,
		// and it carries the footnote's text.
		assertTrue(chromium.callback("onHitTested").getJSONObject("attributes").getString("noteref").contains("The note text."));
	}

	@Test
	public void searchFindsWordsOfEveryScript() throws Exception {
		load(1);
		JSONArray results = execute(new JSONObject().put("functionName", "search").put("keyword", NamoUtil.escape(HEBREW))
				.put("prevTextLength", 3).put("nextTextLength", 3), "onSearched").getJSONArray("results");
		assertEquals(1, results.length());
		// With prevTextLength 3, the context before the keyword is the last three characters of
		// "Call me Ishmael. ".
		assertEquals("l. " + HEBREW, results.getJSONObject(0).getString("prevText") + results.getJSONObject(0).getString("keyword"));
	}

	/** A long press as EpubContentView sends it; the reply. */
	private String startSelection(double x, double y) throws Exception {
		// Returns every callback the request produced, joined by commas, so an exact comparison
		// also proves that only one came back.
		return (String) chromium.eval("namo_bridge.log = []; namo.executeFunction(" + new JSONObject().put("functionName", "startSelection")
				.put("percentageX", x).put("percentageY", y) + "); namo_bridge.log.join()");
	}

	@Test
	public void startSelectionTakesOnlyTheWordUnderThePoint() throws Exception {
		// below the last page's text the caret falls on a word of another page
		execute(new JSONObject().put("functionName", "changePage").put("page", load(0).getInt("pageCount")), "onPageChanged");
		// 0.95 of the height is 285 pixels down, below the last line of text on the last page.
		assertEquals("{\"callbackName\":\"onSelectionCleared\"}", startSelection(0.5, 0.95));
		JSONObject rect = new JSONObject((String) chromium.eval("JSON.stringify(document.getElementById('n1').getBoundingClientRect())"));
		// Two pixels inside the footnote's left edge and halfway down it, the point lands on the
		// footnote's first word.
		String selected = startSelection((rect.getDouble("left") + 2) / WIDTH, (rect.getDouble("top") + rect.getDouble("bottom")) / 2 / HEIGHT);
		assertEquals("The", new JSONObject(selected).getString("selectedText"));
	}
}
