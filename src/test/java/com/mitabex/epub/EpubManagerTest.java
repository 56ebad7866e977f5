/*
 * Opens an EpubManager on a generated EPUB inside a Robolectric activity, with WebView shadowed by
 * PageEngine so each page script call gets a canned JSON callback. setUp writes and parses the
 * book, then opens the manager with a proxy listener that records every callback into events, and
 * waits for the first pagination to end. Each test triggers an action and calls await, which runs
 * the main looper until a named callback appears after the cursor seen. PageEngine's static PAGES,
 * CALLS, pageCount and hit are shared with these tests, so setUp resets the first three and
 * tearDown clears hit.
 */
package com.mitabex.epub;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.mitabex.epub.model.Epub;
import com.mitabex.epub.model.SearchResult;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The opened reader on the test EPUB, with PageEngine standing in for the page script. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageEngine.class)
public class EpubManagerTest {
	/**
	 * The process's real stderr, kept so tearDown can restore it after setUp silences it.
	 */
	private static final PrintStream ERR = System.err;
	/**
	 * Every listener callback in arrival order, as {method name, argument array}; entries are only
	 * appended, never removed.
	 */
	private final List<Object[]> events = new ArrayList<>();
	private BaseEpubDRM drm;
	private EpubProvider provider;
	private EpubManager manager;
	private Epub epub;
	/**
	 * Index of the first event not yet consumed; await and settle move it forward, so a later
	 * await never matches an earlier callback.
	 */
	private int seen;
	private FrameLayout frame;

	@Before
	public void setUp() throws Exception {
		// pagination first asks the page-count server, a placeholder host, and prints each failure
		System.setErr(new PrintStream(OutputStream.nullOutputStream()));
		// A fully set-up activity gives the frame a window, so it gets laid out and has a nonzero
		// size for the taps' centre point.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		frame = new FrameLayout(activity);
		activity.setContentView(frame);
		// Version "3.0" makes the book prefer its XHTML nav over the NCX.
		File book = TestEpub.write(activity.getFilesDir(), "whale.epub", "3.0", "application/epub+zip");
		drm = new BaseEpubDRM();
		drm.open(book.getAbsolutePath());
		EpubSettings settings = new EpubSettings();
		provider = EpubFactory.createProvider(activity, drm, EpubFactory.getDBInstance(activity, null), settings);
		provider.run();
		// parse returns the error message String on failure, so this cast throws and a bad parse
		// fails setUp at once.
		epub = (Epub) TestEpub.parse(activity, provider, "1", book);
		manager = EpubFactory.createManager(activity, "1", provider, settings);
		// These PageEngine fields are static and outlive each test, so they are reset before the
		// manager loads any page.
		PageEngine.PAGES.clear();
		PageEngine.CALLS.clear();
		PageEngine.pageCount = 1;
		// Each listener call is recorded; boolean-returning callbacks are answered false, all
		// others null, which also covers void methods.
		manager.open(frame, null, (EpubManager.Listener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { EpubManager.Listener.class }, (proxy, method, args) -> {
					events.add(new Object[] { method.getName(), args });
					return method.getReturnType() == boolean.class ? false : null;
				}), "1", activity.getWindowManager().getDefaultDisplay(), "reader");
		// The no-argument changePage starts the first pagination, and setUp blocks until its
		// onPageCalculationEnd.
		manager.changePage();
		await("onPageCalculationEnd");
		settle();
	}

	/** Waits until a pagination that the first layouts start again has ended, then skips the events so far. */
	private void settle() throws Exception {
		// Advances the looper clock one second so delayed work posted by the first layouts gets to
		// run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// Only events after seen are checked; a new onPageCalculationStart means pagination
		// restarted, so its end is awaited too.
		if (events.subList(seen, events.size()).stream().anyMatch(e -> e[0].equals("onPageCalculationStart"))) {
			await("onPageCalculationEnd");
		}
		// Marks every setup event as consumed, so the tests' awaits start clean.
		seen = events.size();
	}

	@After
	public void tearDown() {
		// Torn down in reverse order of creation; the DB singleton is dropped last so the next
		// test gets a new one.
		manager.destroy();
		provider.destroy();
		drm.close();
		EpubFactory.destroyDBInstance();
		PageEngine.hit = null;
		System.setErr(ERR);
	}

	/** Taps in the page's middle, default.js's hitTest finding hit there; the arguments of the listener's callback. */
	private Object[] tap(String callback, int taps, JSONObject hit) throws Exception {
		// PageEngine answers the next hitTest with this object; callbackName makes the view handle
		// it as an onHitTested reply.
		PageEngine.hit = hit.put("callbackName", "onHitTested");
		long now = SystemClock.uptimeMillis();
		// Sends taps*2 events 50 ms apart with action i % 2, alternating ACTION_DOWN (0) and
		// ACTION_UP (1); taps = 2 gives down at 0, up at 50, down at 100, up at 150 ms, a double
		// tap.
		for (int i = 0; i < taps * 2; i++) {
			frame.dispatchTouchEvent(MotionEvent.obtain(now + i * 50, now + i * 50, i % 2, frame.getWidth() / 2f, frame.getHeight() / 2f, 0));
			shadowOf(Looper.getMainLooper()).idle();
		}
		return await(callback);
	}

	/** Runs the main looper until the listener hears name after the events already seen; returns its arguments. */
	private Object[] await(String name) throws Exception {
		// Gives up after 20 s of wall time; each round advances the looper 50 ms, scans the new
		// events, then sleeps 5 ms so background threads can post.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(5)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			for (; seen < events.size(); seen++) {
				if (events.get(seen)[0].equals(name)) {
					// The post-increment consumes the matched event, so the next await starts
					// after it.
					return (Object[]) events.get(seen++)[1];
				}
			}
		}
		throw new AssertionError(name + " never came");
	}

	@Test
	public void opensPaginatesAndKeepsReadingState() throws Exception {
		// Four matches the spine's four items, with PageEngine reporting pageCount 1 for each
		// reflowable document.
		assertEquals(4, manager.getTotalPage());
		assertTrue(manager.changePage(1, 0.5f));
		// Skips earlier onPageChanged callbacks until one whose second argument is 2; each await
		// can still time out, so the empty loop cannot spin forever.
		while (!Integer.valueOf(2).equals(await("onPageChanged")[1])) {
		}
		assertEquals(1, manager.getItemrefIndex());
		EpubDBImpl db = (EpubDBImpl) provider.getDB();
		// The reading position is also persisted: the DB state of the package document holds
		// itemrefIndex 1.
		assertEquals(1, db.getState(epub.getFirstPackageDocument().getDbId()).itemrefIndex);
	}

	@Test
	public void searchesTheBooksText() throws Exception {
		manager.startSearch("whale");
		await("onSearchEnd");
		List<String> found = new ArrayList<>();
		// Scans all events, not just those after seen, because onSearchProgress comes before
		// onSearchEnd; its fourth argument is the list of results.
		for (Object[] event : events) {
			if (event[0].equals("onSearchProgress")) {
				for (SearchResult result : (List<SearchResult>) ((Object[]) event[1])[3]) {
					found.add(result.getItemrefIndex() + ":" + result.getPrevText() + "[" + result.getKeyword() + "]" + result.getNextText() + " " + result.getCfi());
				}
			}
		}
		// PageEngine strips tags without a separator and is sent 10 as prevTextLength, so around
		// offset 19 of "Call me Ishmael. A whale swims.The sea…" the prev text is "shmael. A " and
		// the next " swims.The"; /6/2 and /6/4 are the CFI steps of the first and second spine
		// items.
		assertEquals(Arrays.asList("0:shmael. A [whale] swims.The epubcfi(/6/2!,/4/2/1:19,/4/2/1:24)",
				"1:the white [whale] came back epubcfi(/6/4!,/4/2/1:15,/4/2/1:20)"), found);
	}

	@Test
	public void changesStyleAndTheme() throws Exception {
		EpubSettings.Style style = new EpubSettings.Style();
		style.fontSize = 1.5f;
		style.fontFamily = "serif";
		// A style change re-paginates, so the reloaded pages must carry the new style in their
		// namo.initialStyle literal.
		assertTrue(manager.changeStyle(style));
		await("onPageCalculationEnd");
		assertTrue(PageEngine.PAGES.stream().anyMatch(page -> page.contains("namo.initialStyle = {fontSize : \"1.5\", fontFamily : \"serif\"")));
		// Lets the re-pagination's delayed work finish before the theme change.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		manager.changeTheme(new EpubSettings.DefaultTheme() {
			@Override
			public int getId() {
				return 1;
			}

			@Override
			public String getTextColorString() {
				return "#333333";
			}
		});
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// The theme reaches the page as a changeTheme call whose textColor is the overridden
		// colour.
		assertTrue(PageEngine.CALLS.stream().anyMatch(call -> "changeTheme #333333".equals(call.optString("functionName") + " " + call.optString("textColor"))));
	}

	@Test
	public void linkToAPercentEncodedChapterTurnsThere() throws Exception {
		// an image double tap gives the file's URL (a chapter stands in for the image)
		Object[] image = tap("onImageDblClick", 2, new JSONObject().put("nodeName", "img").put("attributes", new JSONObject().put("src", "ch2%2B.xhtml")));
		// The URL's %2B decodes to the manifest's "ch2+.xhtml", whose text holds "white whale".
		assertTrue(TestEpub.text((String) image[1]).contains("white whale"));
		// The same percent-encoded href as a link; only the turn to itemref 1 proves it resolved.
		tap("onPageChanged", 1, new JSONObject().put("nodeName", "a").put("hasLink", true).put("attributes", new JSONObject().put("href", "ch2%2B.xhtml")));
		while (manager.getItemrefIndex() != 1) { // a late page change of the first chapter may come first
			await("onPageChanged");
		}
	}

	@Test
	public void bindingsHandlerNamedWithASpaceGetsTheDataRelativeToIt() throws Exception {
		Object[] click = tap("onBindingsClick", 1, new JSONObject().put("nodeName", "namo_bindings").put("attributes", new JSONObject()
				.put("handler", "w1").put("data", "data/chart.json").put("mediaType", "application/x-chart").put("params", "")));
		// Handler w1's manifest href is "widget%20one.xhtml"; the resulting URL must end with the
		// data path and media type as query parameters.
		assertTrue((String) click[1], ((String) click[1]).endsWith("?src=data/chart.json&type=application/x-chart"));
	}

	@Test
	public void noterefToAnotherFileShowsTheNote() throws Exception {
		// A noteref with no noteref attribute value; the callback's second argument carries the
		// target element's text from paragraph p2.
		Object[] click = tap("onNoterefClick", 1, new JSONObject().put("nodeName", "namo_noteref").put("hasLink", true)
				.put("attributes", new JSONObject().put("href", "ch1.xhtml#p2").put("noteref", JSONObject.NULL)));
		assertTrue(((String) click[1]).contains("The sea is calm."));
	}

	@Test
	public void noterefToAnEpub3AsideInAnotherFileShowsTheNote() throws Exception {
		// Targets the epub:type footnote aside fn2 in the percent-encoded ch2+ file.
		Object[] click = tap("onNoterefClick", 1, new JSONObject().put("nodeName", "namo_noteref").put("hasLink", true)
				.put("attributes", new JSONObject().put("href", "ch2%2B.xhtml#fn2").put("noteref", JSONObject.NULL)));
		assertTrue(((String) click[1]).contains("An aside note."));
	}
}
