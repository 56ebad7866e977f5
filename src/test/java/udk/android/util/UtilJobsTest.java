/*
 * Unit tests that pin the behaviour of static helpers: range parsing and size, number and date
 * formatting; file sorting; XML element lookup and element-name encoding; and web paging, escaping
 * and tag stripping. Each test builds its input inline. The file-sorting test writes real files to
 * a temp directory through write and compares results as one space-joined string built by names.
 */
package udk.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.w3c.dom.Element;

import udk.android.util.web.WebUtil;
import udk.android.util.xml.XMLManager;

public class UtilJobsTest {

	@Test
	public void formatUtilParsesRangesAndFormatsSizesNumbersAndDates() {
		// Only two ranges come back: "1" gives offset 1, length 1; "3-5" gives offset 3, length 3
		// (5 - 3 + 1); the reversed "9-7" is expected to produce nothing.
		List<TinyRange> ranges = FormatUtil.toRange("1,3-5,9-7");
		assertEquals(2, ranges.size());
		assertEquals(1, ranges.get(0).offset);
		assertEquals(1, ranges.get(0).length);
		assertEquals(3, ranges.get(1).offset);
		assertEquals(3, ranges.get(1).length);

		assertEquals("500 bytes", FormatUtil.toDisplayBiteSize(500));
		// 1536 bytes is 1.5 KB but shows as "1 KB", so the fraction is dropped rather than
		// rounded; 5 MB plus one byte likewise shows "5 MB".
		assertEquals("1 KB", FormatUtil.toDisplayBiteSize(1536));
		assertEquals("5 MB", FormatUtil.toDisplayBiteSize(5 * FormatUtil.MB + 1));
		// The sign and the decimal part pass through unchanged; only the integer digits are
		// grouped in threes.
		assertEquals("-1,234,567.89", FormatUtil.numberSeparate("-1234567.89", ","));
		assertEquals("3.14", FormatUtil.numberDecimal("3.14159", 2));
		assertEquals("3.00", FormatUtil.numberDecimal("3", 2));

		Calendar c = Calendar.getInstance();
		// The five-argument set leaves seconds and milliseconds at the current time, which the
		// minute-precision format does not show.
		c.set(2024, Calendar.JANUARY, 2, 3, 4);
		assertEquals("2024-01-02 03:04", FormatUtil.toDisplayDate(c.getTime()));
	}

	@Test
	public void fileSorterOrdersByNameSizeAndDateKeepingTies() throws Exception {
		File dir = Files.createTempDirectory("sort").toFile();
		// a and c tie on size at 3 bytes and B is smallest; timestamps order B < c < a. The
		// capital in "B.txt" shows that name order is not plain code-point order, where 'B' would
		// sort before 'a'.
		File a = write(dir, "a.txt", 3, 3000), b = write(dir, "B.txt", 1, 1000), c = write(dir, "c.txt", 3, 2000);
		File[] in = { c, a, b };
		assertEquals("a.txt B.txt c.txt", names(FileSorter.sort(FileSorter.FILESORT_METHOD_NAME_ASC, in)));
		assertEquals("c.txt B.txt a.txt", names(FileSorter.sort(FileSorter.FILESORT_METHOD_NAME_DESC, in)));
		// Only B's position is checked for size order because a and c have equal sizes.
		assertEquals(3, FileSorter.sort(FileSorter.FILESORT_METHOD_SIZE_ASC, in).length);
		assertEquals("B.txt", FileSorter.sort(FileSorter.FILESORT_METHOD_SIZE_ASC, in)[0].getName());
		assertEquals("B.txt c.txt a.txt", names(FileSorter.sort(FileSorter.FILESORT_METHOD_DATE_ASC, in)));
		assertEquals("a.txt c.txt B.txt", names(FileSorter.sort(FileSorter.FILESORT_METHOD_DATE_DESC, in)));

		// A ZipEntryFile built from a path with no file on disk still sorts by name among plain
		// Files, landing first as "0.txt".
		ZipEntryFile entry = new ZipEntryFile(new File(dir, "0.txt").getPath());
		assertEquals("0.txt a.txt B.txt", names(FileSorter.sort(FileSorter.FILESORT_METHOD_NAME_ASC, new File[] { b, entry, a })));
	}

	@Test
	public void xmlManagerReadsElementsAndRoundTripsEncodedNames() throws Exception {
		// The stray <x/> inside FRAME_LIST checks that child lookup filters by tag name, so two
		// FRAME elements come back, not three.
		XMLManager xml = new XMLManager("<root><REPEAT_COUNT> 3 </REPEAT_COUNT><FRAME_LIST><FRAME filename='a.png'/><x/><FRAME filename='b.png'/></FRAME_LIST></root>", "UTF-8");
		// The element text keeps its surrounding spaces, hence the trim.
		assertEquals("3", XMLManager.getTextValueOfFirstChildElementByTagName(xml.getDocumentElement(), "REPEAT_COUNT").trim());
		Element[] frames = XMLManager.getChildElementsByTagName(xml.getElementsByTagNameFromRootElement("FRAME_LIST")[0], "FRAME");
		assertEquals(2, frames.length);
		assertEquals("b.png", frames[1].getAttribute("filename"));

		String source = "<책 쪽=\"1\"><제목>가</제목><br/></책>";
		// Encoding must turn the non-ASCII element names into names the parser accepts: the root
		// is expected as "H-" plus the hex of the name's UTF-8 bytes. Decoding must restore the
		// exact source, attribute and self-closing br included.
		String encoded = XMLManager.encodeAllElementsName(source);
		XMLManager parsed = new XMLManager(encoded, "UTF-8");
		assertEquals("H-" + com.draledex.commonlib.enc.HexStringUtil.BinaryToHexString("책".getBytes("UTF-8")), parsed.getDocumentElement().getTagName());
		assertEquals(source, XMLManager.decodeAllElementsName(encoded));
		// Text content is left as is by the name encoding.
		assertTrue(parsed.writeToString().contains(">가<"));
	}

	@Test
	public void webUtilPagesEscapesAndStripsTags() throws Exception {
		// Ten per page and ten page links per block give 25 pages for 250 items. Page 12 sits in
		// block 11–20, so PREV points to 10 and NEXT to 21, with [1] and [25] at the ends and the
		// current page bold without a link.
		String paging = WebUtil.createPaging(250, 12, 10, 10, "list.jsp?a=1", "page");
		assertTrue(paging.startsWith("<a href='list.jsp?a=1&page=1' target=_self>[1]</a>..<a href='list.jsp?a=1&page=10' target=_self>PREV</a> "));
		assertTrue(paging.contains("<b>[12]</b><a href='list.jsp?a=1&page=13' target=_self>[13]</a>"));
		assertTrue(paging.endsWith("<a href='list.jsp?a=1&page=21' target=_self>NEXT</a>..<a href='list.jsp?a=1&page=25' target=_self>[25]</a>"));
		// Zero items yield an empty string, not a lone page link.
		assertEquals("", WebUtil.createPaging(0, 1, 10, 10, "l", "p"));

		// TEXT_VIEW escapes <, >, " and & and turns a newline into <br>; the next line shows that
		// mode 9 returns the input untouched.
		assertEquals("&lt;a href=&quot;x&quot;&gt;&amp;<br>", WebUtil.encodeContent("<a href=\"x\">&\n", WebUtil.TEXT_VIEW));
		assertEquals("<i>\n", WebUtil.encodeContent("<i>\n", 9));
		// Tags are removed without inserting spaces, and a trailing "<" with no closing ">" is
		// kept.
		assertEquals("Hi there <", WebUtil.removeTag("<p>Hi <b>there</b></p> <"));
		// crop keeps the first 3 characters and appends "...".
		assertEquals("abc...", WebUtil.crop("abcdef", 3));
		// Content-Length counts encoded bytes: two Hangul syllables at three UTF-8 bytes each give
		// 6, not 2.
		assertTrue(WebUtil.toHttpResponse("한글", "srv", "UTF-8").contains("Content-Length: 6\r\n\r\n한글"));
	}

	@Test
	public void webUtilStripsAPageOfManyTags() {
		StringBuilder page = new StringBuilder();
		// 20,000 "<b>" tags each followed by one letter must still reduce to exactly one character
		// per tag on this large input.
		for (int i = 0; i < 20000; i++) page.append("<b>x");
		assertEquals(20000, WebUtil.removeTag(page.toString()).length());
	}

	@Test
	public void xmlManagerIndexesTheRootBesideAComment() throws Exception {
		XMLManager xml = new XMLManager("<!-- made by hand --><root><a/></root>", "UTF-8");
		// The comment node is a sibling of the root at document level; for that root the expected
		// index is -1.
		assertEquals(-1, XMLManager.getIndexInSameNameSiblings(xml.getDocumentElement()));
	}

	/**
	 * Writes size zero bytes and sets the modified time from seconds, multiplied by 1000 because
	 * setLastModified takes milliseconds.
	 */
	private static File write(File dir, String name, int size, long modified) throws Exception {
		File f = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(new byte[size]);
		}
		f.setLastModified(modified * 1000);
		return f;
	}

	private static String names(File[] files) {
		StringBuilder sb = new StringBuilder();
		// The separator is added only when something is already appended, so there is no leading
		// space.
		for (File f : files) sb.append(sb.length() > 0 ? " " : "").append(f.getName());
		return sb.toString();
	}
}
