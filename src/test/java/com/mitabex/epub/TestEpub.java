package com.mitabex.epub;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.mitabex.epub.model.Epub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Writes the tests' small EPUB and runs the engine's parser on it. */
final class TestEpub {
	/**
	 * Contains white space, so the font key comes from a different string than this value.
	 */
	static final String UID = "urn:uuid:0451 2024";
	static final byte[] FONT = new byte[1500];
	static {
		for (int i = 0; i < FONT.length; i++) FONT[i] = (byte) (i * 7);
	}
	/** A content document: String.format it with the head's extra elements and the body. */
	static final String XHTML = "<?xml version=\"1.0\" encoding=\"utf-8\"?><!DOCTYPE html><html xmlns=\"http://www.w3.org/1999/xhtml\""
			+ " xmlns:epub=\"http://www.idpf.org/2007/ops\"><head><title>T</title>%s</head><body>%s</body></html>";

	/** version "3.0" prefers the XHTML nav, "2.0" the NCX; mimetype is what the mimetype entry holds. */
	static File write(File dir, String name, String version, String mimetype) throws Exception {
		// An existing file of the same name is overwritten.
		File file = new File(dir, name);
		try (ZipOutputStream zip = zip(file, mimetype)) {
			put(zip, "META-INF/encryption.xml", "<?xml version=\"1.0\"?><encryption xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
					+ "<EncryptedData xmlns=\"http://www.w3.org/2001/04/xmlenc#\"><EncryptionMethod Algorithm=\"http://www.idpf.org/2008/embedding\"/>"
					+ "<CipherData><CipherReference URI=\"OEBPS/fonts/f.otf\"/></CipherData></EncryptedData></encryption>");
			// The manifest keeps "ch2+.xhtml" with a literal '+' and "widget%20one.xhtml"
			// percent-encoded; the bindings map two media types to handler items w1 and w2.
			put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"" + version
					+ "\" unique-identifier=\"uid\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
					+ "<dc:identifier id=\"uid\">" + UID + "</dc:identifier><dc:title>Whale Book</dc:title><dc:language>en</dc:language>"
					+ "<meta property=\"media:active-class\">-active</meta></metadata><manifest>"
					+ "<item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>"
					+ "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
					+ "<item id=\"c1\" href=\"ch1.xhtml\" media-type=\"application/xhtml+xml\" media-overlay=\"mo1\"/>"
					+ "<item id=\"c2\" href=\"ch2+.xhtml\" media-type=\"application/xhtml+xml\"/>"
					+ "<item id=\"fx\" href=\"page.xhtml\" media-type=\"application/xhtml+xml\"/>"
					+ "<item id=\"fs\" href=\"page.svg\" media-type=\"image/svg+xml\"/>"
					+ "<item id=\"mo1\" href=\"mo1.smil\" media-type=\"application/smil+xml\"/>"
					+ "<item id=\"w1\" href=\"widget%20one.xhtml\" media-type=\"application/xhtml+xml\"/><item id=\"w2\" href=\"w2.xhtml\" media-type=\"application/xhtml+xml\"/>"
					+ "<item id=\"font\" href=\"fonts/f.otf\" media-type=\"application/vnd.ms-opentype\"/></manifest>"
					+ "<spine toc=\"ncx\"><itemref idref=\"c1\"/><itemref idref=\"c2\"/>"
					+ "<itemref idref=\"fx\" properties=\"rendition:layout-pre-paginated\"/>"
					+ "<itemref idref=\"fs\" properties=\"rendition:layout-pre-paginated\"/></spine><bindings>"
					+ "<mediaType media-type=\"application/x-chart\" handler=\"w1\"/><mediaType media-type=\"application/x-map\" handler=\"w2\"/></bindings></package>");
			// Nests "NCX One B" under "NCX One", mirroring the nav's nested list, so either table
			// of contents gives the same tree.
			put(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\"?><!DOCTYPE ncx PUBLIC \"-//NISO//DTD ncx 2005-1//EN\" \"http://www.daisy.org/z3986/2005/ncx-2005-1.dtd\">"
					+ "<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><head/><docTitle><text>Whale Book</text></docTitle><navMap>"
					+ "<navPoint id=\"n1\" playOrder=\"1\"><navLabel><text>NCX One</text></navLabel><content src=\"ch1.xhtml\"/>"
					+ "<navPoint id=\"n2\" playOrder=\"2\"><navLabel><text>NCX One B</text></navLabel><content src=\"ch1.xhtml#p2\"/></navPoint></navPoint>"
					+ "<navPoint id=\"n3\" playOrder=\"3\"><navLabel><text>NCX Two</text></navLabel><content src=\"ch2+.xhtml\"/></navPoint></navMap></ncx>");
			put(zip, "OEBPS/nav.xhtml", String.format(XHTML, "", "<nav epub:type=\"toc\"><ol><li><a href=\"ch1.xhtml\">Nav One</a>"
					+ "<ol><li><a href=\"ch1.xhtml#p2\">Nav One B</a></li></ol></li><li><a href=\"ch2+.xhtml\">Nav Two</a></li></ol></nav>"));
			// Paragraph ids p1 and p2 are the media overlay's text targets and a noteref target.
			put(zip, "OEBPS/ch1.xhtml", String.format(XHTML, "", "<p id=\"p1\">Call me Ishmael. A whale swims.</p><p id=\"p2\">The sea is calm.</p>"));
			put(zip, "OEBPS/ch2+.xhtml", String.format(XHTML, "", "<p>Then the white whale came back.</p><input id=\"answer\" type=\"text\"/>"
					+ "<aside id=\"fn2\" epub:type=\"footnote\">An aside note.</aside>"));
			// The viewport meta gives the pre-paginated XHTML page a 600x800 size; the SVG page
			// has its size from its viewBox.
			put(zip, "OEBPS/page.xhtml", String.format(XHTML, "<meta name=\"viewport\" content=\"width=600, height=800\"/>", "<p>Fixed</p>"));
			put(zip, "OEBPS/page.svg", "<?xml version=\"1.0\"?><svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 500 700\"><rect width=\"9\" height=\"9\"/></svg>");
			put(zip, "OEBPS/mo1.smil", "<?xml version=\"1.0\"?><smil xmlns=\"http://www.w3.org/ns/SMIL\" version=\"3.0\"><body>"
					+ "<par id=\"a\"><text src=\"ch1.xhtml#p1\"/><audio src=\"a.mp3\" clipBegin=\"0s\" clipEnd=\"2s\"/></par>"
					+ "<par id=\"b\"><text src=\"ch1.xhtml#p2\"/><audio src=\"a.mp3\" clipBegin=\"2s\" clipEnd=\"4s\"/></par></body></smil>");
			// IDPF font obfuscation: the first 1040 bytes XOR SHA-1 of the identifier without white space
			byte[] key = MessageDigest.getInstance("SHA-1").digest(UID.replaceAll("\\s", "").getBytes(StandardCharsets.UTF_8));
			byte[] font = FONT.clone();
			// SHA-1 gives 20 bytes, so the key repeats: byte 25 uses key[5].
			for (int i = 0; i < 1040; i++) font[i] ^= key[i % key.length];
			// Written as raw bytes rather than through put, which takes text.
			zip.putNextEntry(new ZipEntry("OEBPS/fonts/f.otf"));
			zip.write(font);
		}
		return file;
	}

	/** A new EPUB file with its mimetype entry and a container that names OEBPS/content.opf. */
	static ZipOutputStream zip(File file, String mimetype) throws Exception {
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		// The mimetype entry is written first, before every other entry.
		put(zip, "mimetype", mimetype);
		put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
				+ "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
		return zip;
	}

	/**
	 * Each entry is closed by the next putNextEntry or by closing the stream.
	 */
	static void put(ZipOutputStream zip, String name, String text) throws Exception {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(text.getBytes(StandardCharsets.UTF_8));
	}

	/** Runs the parser as the app does and returns the parsed book, or the parse error's message. */
	static Object parse(Context context, EpubProvider provider, String key, File file) throws Exception {
		// A one-element array lets the anonymous listener hand the result back.
		final Object[] result = new Object[1];
		EpubFactory.createParser(context, key, file.getAbsolutePath(), provider, EpubParser.ParseMode.NORMAL).parse(new EpubParser.Listener() {
			public void onParseStart(EpubParser p) {}
			public void onParseCompleteInBackground(EpubParser p, Epub epub) {}
			public void onParseComplete(EpubParser p, Epub epub) { result[0] = epub; }
			public void onParseError(EpubParser p, EpubException e) { result[0] = e.getMessage(); }
		});
		// Polls up to 20 s, idling the main looper so callbacks posted there run; null comes back
		// if neither callback fired.
		for (long end = System.currentTimeMillis() + 20000; result[0] == null && System.currentTimeMillis() < end; Thread.sleep(5)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		return result[0];
	}

	static byte[] get(String url, String range) throws Exception {
		// Reads the whole body; the optional Range header asks for part of it, e.g. "bytes=0-9".
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (range != null) c.setRequestProperty("Range", range);
		// Any status of 400 or more yields null instead of a body.
		if (c.getResponseCode() >= 400) return null;
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toByteArray();
		}
	}

	static String text(String url) throws Exception {
		byte[] bytes = get(url, null);
		// Decodes as UTF-8 and passes a null body through as null.
		return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
	}
}
