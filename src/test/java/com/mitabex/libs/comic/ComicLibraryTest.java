/*
 * Robolectric tests, with native graphics so bitmaps hold real pixels, for the comic library: an
 * example's report lines, shrinking a page into a canvas, page and cut audio parsed from XML,
 * reading zip entries through Decompress and DRMZipFile, and HorizontalPager's index rules. Each
 * test builds its own bitmaps, zips or XML, files going into the activity's files directory.
 */
package com.mitabex.libs.comic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;

import com.markany.drm.xsync.DRMHeader;
import com.markany.drm.xsync.DRMZipFile;
import com.mileno.B2BLib.ebook0010.ComicExample;
import com.mitabex.libs.comic.models.ComicPageEntity;
import com.mitabex.libs.comic.utils.BitmapUtil;
import com.mitabex.libs.comic.utils.Decompress;
import com.mitabex.libs.comic.utils.Utils;
import com.mitabex.libs.comic.views.HorizontalPager;
import com.mitabex.libs.comic.views.PageViewAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComicLibraryTest {
	/**
	 * JUnit 4 makes a new instance per test, so each test gets its own activity and files
	 * directory.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void exampleIsRefusedByComicViewAndShowsPagesBehindIt() throws Exception {
		// The looper is idled before comparing, so any work the example posted runs first.
		List<String> lines = ComicExample.run(activity);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(
				"ComicView under com.mileno.B2BLib.ebook0010: refused (package whitelist)",
				"sample.cbz: 3 pages",
				"screen 2 of 3 shows p3.png, centre colour ff0000ff",
				"screen 0 of 3 shows p1.png, centre colour ffff0000"), lines);
	}

	@Test
	public void pageLargerThanTheCanvasIsShrunkToItsCentre() throws Exception {
		Bitmap page = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888);
		page.eraseColor(0xFFFF0000);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		page.compress(Bitmap.CompressFormat.PNG, 100, png);
		// half size, 40x20, with 10 free above and below
		Bitmap shown = Utils.shrinkBitmapBeside(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888), png.toByteArray());
		// Rows 7 and 32 lie in the empty bands (rows 0–9 and 30–39), rows 12 and 28 inside the
		// centred 40x20 page.
		assertEquals(0, shown.getPixel(20, 7));
		assertEquals(0xFFFF0000, shown.getPixel(20, 12));
		assertEquals(0xFFFF0000, shown.getPixel(20, 28));
		assertEquals(0, shown.getPixel(20, 32));
		// The second shrinking helper must give the same placement.
		shown = BitmapUtil.shrinkBitmapBeside(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888), png.toByteArray());
		assertEquals(0, shown.getPixel(20, 7));
		assertEquals(0xFFFF0000, shown.getPixel(20, 12));
		assertEquals(0xFFFF0000, shown.getPixel(20, 28));
		assertEquals(0, shown.getPixel(20, 32));
	}

	@Test
	public void pageAudioAfterAPageWithCutsStaysWithItsPage() throws Exception {
		// The XML's two page elements fill these two entries in order.
		List<ComicPageEntity> entries = Arrays.asList(new ComicPageEntity(), new ComicPageEntity());
		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		parser.setInput(new StringReader("<book><page cuts=\"1\" width=\"10\" height=\"10\"><cut order=\"1\"><region>"
				+ "<point x=\"0\" y=\"0\"/><point x=\"5\" y=\"5\"/></region><audio src=\"cut.mp3\"/></cut></page>"
				+ "<page cuts=\"0\" width=\"10\" height=\"10\"><audio src=\"page.mp3\" type=\"mp3\"/></page></book>"));
		Decompress.getInstance().Receive(parser, entries);
		// The first page's audio belongs to its cut, given as a region of two points.
		assertEquals("cut.mp3", entries.get(0).getCutAudioSrc()[0]);
		// The second page has no cuts, and its page-level audio must stay with that page rather
		// than join the previous page's cut.
		assertEquals("page.mp3", entries.get(1).getAudioSrc());
	}

	@Test
	public void deflatedPagesAreReadWhole() throws Exception {
		// a zip written by a stream carries its sizes after the data, so they are unknown while reading
		File cbz = new File(activity.getFilesDir(), "deflated.cbz");
		// A default ZipEntry is deflated.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(cbz))) {
			zip.putNextEntry(new ZipEntry("p1.png"));
			zip.write("page one".getBytes("UTF-8"));
			zip.putNextEntry(new ZipEntry("p2.png"));
			zip.write("page two".getBytes("UTF-8"));
		}
		// The sample image is the first entry's whole content.
		assertEquals("page one", new String(Decompress.getInstance().getComicFileSampleImage(cbz), "UTF-8"));
		assertEquals("page two", new String(Decompress.getInstance().getComicDetailByName(cbz, "p2.png"), "UTF-8"));
	}

	@Test
	public void drmZipPagesAndPagerRules() throws Exception {
		File cbz = ComicExample.writeCbz(activity.getFilesDir(), "two.cbz", 0xFF000000, 0xFFFFFFFF);
		Decompress decompress = Decompress.getInstance();
		// On a zip without the marker, DRMZipFile lists the same pages and returns the same bytes
		// as reading the file directly.
		List<ComicPageEntity> pages = decompress.getComicPageEntries(new DRMZipFile(cbz.getPath()));
		assertEquals("p2.png", pages.get(1).getPageName());
		assertArrayEquals(decompress.getComicDetailByName(cbz, "p2.png"), decompress.getComicDetailByName(new DRMZipFile(cbz.getPath()), "p2.png"));

		// a file with the DRM marker needs a licence, which never comes
		File drm = new File(activity.getFilesDir(), "drm.cbz");
		try (FileOutputStream out = new FileOutputStream(drm)) {
			// The marker bytes go first, then the whole plain zip unchanged.
			out.write(DRMHeader.MARKER);
			out.write(Files.readAllBytes(cbz.toPath()));
		}
		// Without a licence the marked file yields no pages and no page bytes.
		assertTrue(decompress.getComicPageEntries(new DRMZipFile(drm.getPath())).isEmpty());
		assertNull(decompress.getComicDetailByName(new DRMZipFile(drm.getPath()), "p2.png"));

		// the pager keeps to its screens and only setCurrentIndex tells the listener
		final List<Integer> switched = new ArrayList<>();
		HorizontalPager pager = new HorizontalPager(activity);
		pager.setOnScreenSwitchListener((index, animate) -> switched.add(index));
		// Set before an adapter exists.
		pager.setCurrentIndex(0, false);
		pager.setAdapter(new PageViewAdapter(activity, pages, 2), 0, null);
		assertEquals(4, pager.getChildCount());
		// 9 and -1 lie outside the pages; the listener hears only 3 and 0.
		pager.setCurrentIndex(9, true);
		pager.setCurrentIndexNoDraw(1, false);
		assertEquals(1, pager.getCurrentIndex());
		pager.setCurrentIndex(-1, false);
		assertEquals(Arrays.asList(3, 0), switched);
	}
}
