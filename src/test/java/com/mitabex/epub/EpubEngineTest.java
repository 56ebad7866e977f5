/*
 * Writes small EPUBs, opens each through BaseEpubDRM, and checks what the engine makes of them.
 * The checks cover the parsed package, spine, table of contents and encryption data; what the DB
 * keeps across instances; and what the provider serves for chapters, fonts, byte ranges and
 * unusual file names. setUp writes one book and starts a provider over the shared DB instance.
 * Tests that need another book close the drm and reopen it on the new file, and the same provider
 * then reads that file. TestEpub.parse stores a book under a key and returns the Epub, or a String
 * saying why the book was refused.
 */
package com.mitabex.epub;

import static org.junit.Assert.*;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.mitabex.epub.model.Epub;
import com.mitabex.epub.model.EpubAnnotation;
import com.mitabex.epub.model.NavigationDocument;
import com.mitabex.epub.model.PackageDocument;
import com.mitabex.epub.model.State;
import com.mitabex.epub.model.TextInput;

import com.mitabex.util.NamoUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The EPUB engine's jobs on the small EPUB that TestEpub writes: parse, DB, provider. */
@RunWith(RobolectricTestRunner.class)
public class EpubEngineTest {
	private Context context;
	private BaseEpubDRM drm;
	private EpubDBImpl db;
	private EpubProvider provider;
	private File book;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		book = TestEpub.write(context.getFilesDir(), "whale.epub", "3.0", "application/epub+zip");
		drm = new BaseEpubDRM();
		drm.open(book.getAbsolutePath());
		// The shared instance, cast so the tests can call EpubDBImpl's query methods.
		db = (EpubDBImpl) EpubFactory.getDBInstance(context, null);
		provider = EpubFactory.createProvider(context, drm, db, new EpubSettings());
		// Started before parsing, since chapter URLs are fetched through it.
		provider.run();
	}

	@After
	public void tearDown() {
		provider.destroy();
		drm.close();
		EpubFactory.destroyDBInstance();
	}

	/**
	 * Renders each TOC entry as value@level:itemrefIndex. For example, "Nav One B@1:0" is a
	 * level-1 entry that leads to the first spine item.
	 */
	private static List<String> toc(Epub epub) {
		List<String> values = new ArrayList<>();
		for (NavigationDocument.Nav.Item item : epub.getFirstPackageDocument().getNavigationDocument().getToc().getItems()) {
			values.add(item.getValue() + "@" + item.getLevel() + ":" + item.getItemrefIndex());
		}
		return values;
	}

	@Test
	public void parsesPackageSpineManifestTocAndEncryption() throws Exception {
		Epub epub = (Epub) TestEpub.parse(context, provider, "1", book);
		PackageDocument pd = epub.getFirstPackageDocument();
		assertEquals("Whale Book", epub.getTitle());
		// The book TestEpub writes for version 3.0 has 10 manifest items.
		assertEquals(10, pd.getManifest().getItems().size());
		// The href keeps the '+' of the entry name as a literal character.
		assertEquals("OEBPS/ch2+.xhtml", pd.getManifest().getItems().get("c2").getHref());
		List<String> spine = new ArrayList<>();
		for (PackageDocument.Spine.Itemref itemref : pd.getSpine().getItemrefs()) {
			// Pre-paginated itemrefs are marked /fixed, so one list checks spine order and layout
			// together.
			spine.add(itemref.getItem().getId() + (itemref.isPrePaginatedLayout() ? "/fixed" : ""));
		}
		assertEquals(Arrays.asList("c1", "c2", "fx/fixed", "fs/fixed"), spine);
		assertEquals(Arrays.asList("Nav One@0:0", "Nav One B@1:0", "Nav Two@0:1"), toc(epub));
		assertEquals("OEBPS/fonts/f.otf", epub.getOcfAbstractContainer().getEncryption().getFontObfuscations().get(0).getCipherReference());

		// EPUB 2 takes the NCX, whose DTD is not fetched
		File epub2 = TestEpub.write(context.getFilesDir(), "whale2.epub", "2.0", "application/epub+zip");
		// The drm is reopened on the other file, so the provider reads that file from now on.
		drm.close();
		drm.open(epub2.getAbsolutePath());
		assertEquals(Arrays.asList("NCX One@0:0", "NCX One B@1:0", "NCX Two@0:1"), toc((Epub) TestEpub.parse(context, provider, "2", epub2)));

		// a key is parsed once; a wrong mimetype is refused
		assertTrue(((String) TestEpub.parse(context, provider, "2", epub2)).startsWith("Already parsed"));
		// This book's mimetype entry says text/plain.
		File bad = TestEpub.write(context.getFilesDir(), "bad.epub", "3.0", "text/plain");
		drm.close();
		drm.open(bad.getAbsolutePath());
		// The book is refused with this message, and nothing is stored under key "3".
		assertEquals("mimetype is not 'application/epub+zip'.", TestEpub.parse(context, provider, "3", bad));
		assertFalse(db.hasEpubKey("3"));
	}

	@Test
	public void parsesMediaOverlayAndFixedLayoutViewports() throws Exception {
		TestEpub.parse(context, provider, "1", book);
		PackageDocument pd = db.getEpub("1").getFirstPackageDocument();
		// Chapter c1 has the media overlay fragments p1 and p2, in that order.
		assertEquals(Arrays.asList("p1", "p2"), Arrays.asList(pd.getManifest().getItems().get("c1").getMediaOverlayFragments()));
		List<PackageDocument.Spine.Itemref> itemrefs = pd.getSpine().getItemrefs();
		// The third and fourth itemrefs each carry their own viewport size, 600x800 and 500x700.
		assertEquals("600x800", itemrefs.get(2).getRenditionViewportWidth() + "x" + itemrefs.get(2).getRenditionViewportHeight());
		assertEquals("500x700", itemrefs.get(3).getRenditionViewportWidth() + "x" + itemrefs.get(3).getRenditionViewportHeight());
	}

	@Test
	public void keepsBookReadingStateAndAnnotationsInDb() throws Exception {
		TestEpub.parse(context, provider, "1", book);
		EpubFactory.destroyDBInstance();
		// Dropping and re-fetching the instance makes the reads below go through a new instance
		// rather than the one that parsed the book.
		db = (EpubDBImpl) EpubFactory.getDBInstance(context, null);
		Epub epub = db.getEpub("1");
		PackageDocument pd = epub.getFirstPackageDocument();
		assertEquals("Whale Book", epub.getTitle());
		// All four itemrefs, the two fixed-layout ones included, come back from the DB.
		assertEquals(4, pd.getSpine().getItemrefs().size());
		assertEquals(Arrays.asList("Nav One@0:0", "Nav One B@1:0", "Nav Two@0:1"), toc(epub));

		State state = new State();
		state.itemrefIndex = 1;
		state.percentage = 0.5f;
		db.insertOrUpdateState(epub.getDbId(), pd.getDbId(), state);
		state.percentage = 0.75f;
		// The same epub and package ids update the one stored state, so it reads back as 0.75.
		db.insertOrUpdateState(epub.getDbId(), pd.getDbId(), state);
		State stored = db.getState(pd.getDbId());
		assertEquals(1, stored.itemrefIndex);
		assertEquals(0.75f, stored.percentage, 0f);

		EpubAnnotation note = new EpubAnnotation();
		note.setKey("n1");
		note.setEpubDbId(epub.getDbId());
		// In this CFI, /6/4 is the package's spine and its second itemref (even steps count
		// elements, and 2 is the first), so the annotation belongs to itemref index 1.
		note.setCfi("epubcfi(/6/4!,/4/2/1:5,/4/2/1:10)");
		note.setSelectedText("whale");
		note.setType(EpubAnnotation.Type.UNDERLINE);
		assertTrue(db.insertOrUpdateAnnotation(note));
		note.setNote("big fish");
		// The same key updates the existing annotation, leaving a single one that carries the new
		// note.
		assertTrue(db.insertOrUpdateAnnotation(note));
		List<EpubAnnotation> list = db.getAnnotationList("1");
		assertEquals(1, list.size());
		assertEquals("big fish", list.get(0).getNote());
		assertEquals(EpubAnnotation.Type.UNDERLINE, list.get(0).getType());
		assertEquals(1, db.getAnnotationListInItemref(pd.getSpine().getItemrefs().get(1).getDbId()).size());
		assertTrue(db.deleteAnnotation("n1"));
		assertTrue(db.getAnnotationList("1").isEmpty());

		// Deleting the book also removes its key from the DB.
		assertTrue(db.deleteEpub("1"));
		assertFalse(db.hasEpubKey("1"));
	}

	@Test
	public void servesChaptersWithPageScriptStylesAndFonts() throws Exception {
		TestEpub.parse(context, provider, "1", book);
		EpubSettings settings = new EpubSettings();
		settings.customInlineCss = "p { margin: 0 }";
		// Settings are given when the provider is created, so a new provider is needed before the
		// custom CSS appears in served pages.
		provider.destroy();
		provider = EpubFactory.createProvider(context, drm, db, settings);
		provider.run();
		EpubManager manager = EpubFactory.createManager(context, "1", provider, settings);
		List<PackageDocument.Spine.Itemref> itemrefs = manager.getEpub().getFirstPackageDocument().getSpine().getItemrefs();

		TextInput input = new TextInput();
		input.setEpubDbId(manager.getEpub().getDbId());
		input.setItemrefDbId(itemrefs.get(1).getDbId());
		input.setId("answer");
		input.setValue("Ahab");
		// The input is stored for itemref 1, so that chapter's page lists it among
		// namo.initialTextInputs.
		db.insertOrUpdateInputText(input);

		String url = itemrefs.get(1).getItem().getAbsoluteUrl();
		// The query asks for font size 1.5, family serif, line height 1.2 and text colour #333333
		// (URL-encoded). These values reappear in the script injected into the page.
		String page = TestEpub.text(url + "?nel_ii=1&nel_fs=1.5&nel_ff=serif&nel_lh=1.2&nel_tc=%23333333");
		assertTrue(page, page.contains("src=\"" + provider.toAssetUrl("/namoepubviewer/javascript/default.js") + "\""));
		assertTrue(page.contains("namo.initialStyle = {fontSize : \"1.5\", fontFamily : \"serif\", lineHeight : \"1.2\"};"));
		assertTrue(page.contains("namo.initialTheme = {textColor : \"#333333\"};"));
		assertTrue(page.contains("p { margin: 0 }"));
		assertTrue(page.contains("namo.initialTextInputs.push({\"id\":\"answer\",\"value\":\"Ahab\"});"));
		assertTrue(page.contains("Then the white whale came back."));
		// The page declares w1 as the binding for application/x-chart and w2 for
		// application/x-map.
		assertTrue(page.contains("namo.bindings[\"application/x-chart\"] = \"w1\";") && page.contains("namo.bindings[\"application/x-map\"] = \"w2\";"));
		String chapter1 = TestEpub.text(itemrefs.get(0).getItem().getAbsoluteUrl() + "?nel_ii=0");
		assertTrue(chapter1.contains("namo.mediaOverlay = [{\"fragment\":\"p1\"},{\"fragment\":\"p2\"}];"));
		String fixed = TestEpub.text(itemrefs.get(2).getItem().getAbsoluteUrl() + "?nel_ii=2&nel_is=1");
		// The fixed-layout chapter, fetched with nel_is=1, gets a viewport meta tag built from its
		// 600x800 size and is marked as not reflowable.
		assertTrue(fixed.contains("<meta name=\"viewport\" content=\"width=600, height=800"));
		assertTrue(fixed.contains("namo.isReflowable = false;"));

		// without nel_ii an entry is served as it is; fonts de-obfuscated, ranges, missing entries
		assertFalse(TestEpub.text(url).contains("namo."));
		assertArrayEquals(TestEpub.FONT, TestEpub.get(provider.toContentUrl("OEBPS/fonts/f.otf"), null));
		// Both ends of a range are inclusive: bytes=1100-1199 is 100 bytes, the same as
		// copyOfRange from 1100 to 1200.
		assertArrayEquals(Arrays.copyOfRange(TestEpub.FONT, 1100, 1200), TestEpub.get(provider.toContentUrl("OEBPS/fonts/f.otf"), "bytes=1100-1199"));
		// An entry that is not in the archive comes back as null.
		assertNull(TestEpub.get(provider.toContentUrl("OEBPS/none.xhtml"), null));
		manager.destroy();
	}

	@Test
	public void servesSuffixRangesAndPagesWithoutHeadOrSvgSize() throws Exception {
		// The suffix range bytes=-100 below is expected to give the font's bytes 1400 to 1499.
		TestEpub.parse(context, provider, "1", book);
		// a media player's "last N bytes"
		assertArrayEquals(Arrays.copyOfRange(TestEpub.FONT, 1400, 1500), TestEpub.get(provider.toContentUrl("OEBPS/fonts/f.otf"), "bytes=-100"));

		File file = new File(context.getFilesDir(), "bare.epub");
		try (ZipOutputStream zip = TestEpub.zip(file, "application/epub+zip")) {
			TestEpub.put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"uid\">"
					+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:identifier id=\"uid\">bare</dc:identifier><dc:title>Bare</dc:title><dc:language>en</dc:language></metadata>"
					+ "<manifest><item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>"
					+ "<item id=\"c1\" href=\"bare.xhtml\" media-type=\"application/xhtml+xml\"/><item id=\"s1\" href=\"bare.svg\" media-type=\"image/svg+xml\"/></manifest>"
					+ "<spine><itemref idref=\"c1\"/><itemref idref=\"s1\" properties=\"rendition:layout-pre-paginated\"/></spine></package>");
			TestEpub.put(zip, "OEBPS/nav.xhtml", String.format(TestEpub.XHTML, "", "<nav epub:type=\"toc\"><ol><li><a href=\"bare.xhtml\">Bare</a></li></ol></nav>"));
			TestEpub.put(zip, "OEBPS/bare.xhtml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><body><p>No head here.</p></body></html>");
			// The SVG gives only a height, with no width or viewBox.
			TestEpub.put(zip, "OEBPS/bare.svg", "<?xml version=\"1.0\"?><svg xmlns=\"http://www.w3.org/2000/svg\" height=\"700\"><rect x=\"1\" height=\"9\"/></svg>");
		}
		drm.close();
		drm.open(file.getAbsolutePath());
		// The book parses to an Epub even though its chapter has no head.
		assertTrue(TestEpub.parse(context, provider, "bare", file) instanceof Epub);
		EpubManager manager = EpubFactory.createManager(context, "bare", provider, new EpubSettings());
		List<PackageDocument.Spine.Itemref> itemrefs = manager.getEpub().getFirstPackageDocument().getSpine().getItemrefs();
		String script = "\"" + provider.toAssetUrl("/namoepubviewer/javascript/default.js") + "\"";
		// a document without a head and an SVG page without viewBox or width show, with the page script
		String page = TestEpub.text(itemrefs.get(0).getItem().getAbsoluteUrl() + "?nel_ii=0");
		// The script tag is still added, although the document has no head to hold it.
		assertTrue(page, page.contains("<p>No head here.</p>") && page.contains(script));
		String svg = TestEpub.text(itemrefs.get(1).getItem().getAbsoluteUrl() + "?nel_ii=1");
		assertTrue(svg, svg.contains("<rect x=\"1\" height=\"9\"/>") && svg.contains(script));
		manager.destroy();
	}

	@Test
	public void readsPercentEncodedAndRawNamesAlike() throws Exception {
		// each chapter's entry name, manifest href and NCX / nav href
		String[][] chapters = { { "첫 ch.xhtml", "%EC%B2%AB%20ch.xhtml", "첫%20ch.xhtml" }, { "100% done.xhtml", "100%25%20done.xhtml", "100%25%20done.xhtml" },
				{ "둘+.xhtml", "둘+.xhtml", "%EB%91%98+.xhtml" } };
		// Builds the manifest, spine, nav and NCX fragments once and shares them between both
		// versions.
		StringBuilder items = new StringBuilder(), spine = new StringBuilder(), nav = new StringBuilder(), ncx = new StringBuilder();
		for (int i = 0; i < chapters.length; i++) {
			items.append("<item id=\"c" + i + "\" href=\"" + chapters[i][1] + "\" media-type=\"application/xhtml+xml\"/>");
			spine.append("<itemref idref=\"c" + i + "\"/>");
			nav.append("<li><a href=\"" + chapters[i][2] + "\">T" + i + "</a></li>");
			// The NCX and the nav use the third form of each name, so the table of contents and
			// the manifest name each chapter differently.
			ncx.append("<navPoint id=\"n" + i + "\"><navLabel><text>T" + i + "</text></navLabel><content src=\"" + chapters[i][2] + "\"/></navPoint>");
		}
		// Each version is stored under its own key, "2.0" or "3.0"; the EPUB 2 book's table of
		// contents comes from the NCX.
		for (String version : new String[] { "2.0", "3.0" }) {
			File file = new File(context.getFilesDir(), "names" + version + ".epub");
			try (ZipOutputStream zip = TestEpub.zip(file, "application/epub+zip")) {
				TestEpub.put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"" + version
						+ "\" unique-identifier=\"uid\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:identifier id=\"uid\">names</dc:identifier>"
						+ "<dc:title>Names</dc:title><dc:language>ko</dc:language></metadata><manifest>"
						+ "<item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>"
						+ "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>" + items + "</manifest><spine toc=\"ncx\">" + spine + "</spine></package>");
				TestEpub.put(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><head/>"
						+ "<docTitle><text>Names</text></docTitle><navMap>" + ncx + "</navMap></ncx>");
				TestEpub.put(zip, "OEBPS/nav.xhtml", String.format(TestEpub.XHTML, "", "<nav epub:type=\"toc\"><ol>" + nav + "</ol></nav>"));
				for (int i = 0; i < chapters.length; i++) {
					TestEpub.put(zip, "OEBPS/" + chapters[i][0], String.format(TestEpub.XHTML, "", "<p>Chapter " + i + "</p>"));
				}
			}
			drm.close();
			drm.open(file.getAbsolutePath());
			// the TOC entries find their chapters though the two name them in different forms
			assertEquals(Arrays.asList("T0@0:0", "T1@0:1", "T2@0:2"), toc((Epub) TestEpub.parse(context, provider, version, file)));
		}
		// The drm is still open on the 3.0 file, the last one written, so the manager's chapters
		// are read from that file.
		EpubManager manager = EpubFactory.createManager(context, "3.0", provider, new EpubSettings());
		List<PackageDocument.Spine.Itemref> itemrefs = manager.getEpub().getFirstPackageDocument().getSpine().getItemrefs();
		for (int i = 0; i < chapters.length; i++) {
			// Each chapter is fetched by its served URL and must show its own paragraph.
			assertTrue(String.valueOf(TestEpub.text(itemrefs.get(i).getItem().getAbsoluteUrl() + "?nel_ii=" + i)).contains("<p>Chapter " + i + "</p>"));
		}
		// a link relative to a chapter whose name holds a space and '%'
		assertEquals("OEBPS/img/a.png", NamoUtil.resolve(itemrefs.get(1).getItem().getHref(), "img/a.png"));
		manager.destroy();
	}
}
