/*
 * Unit tests for the library's general helpers: dates and lunar conversion, strings, collections
 * and JSON. They also cover files and logs, zip and inflate, pattern search in binary files,
 * spreadsheets and generated constants, templates, XML and RSS, a time limiter, sockets and
 * processes. Most tests work only inside a fresh per-test temporary folder. A few change JVM-wide
 * state, such as the default time zone or the user.dir property, and put it back in finally. The
 * TimeLimiter singleton and the working directory are shared across tests.
 */
package com.draledex.commonlib;

import static org.junit.Assert.*;

import com.draledex.commonlib.binary.AccessableBinaryFile;
import com.draledex.commonlib.binary.BinaryUtil;
import com.draledex.commonlib.util.*;
import com.draledex.commonlib.util.collection.Attributes;
import com.draledex.commonlib.util.collection.HashtableUtil;
import com.draledex.commonlib.util.collection.MessageUtil;
import com.draledex.commonlib.util.json.JSONUtil;
import com.draledex.commonlib.util.xls.ConstantsBuilder;
import com.draledex.commonlib.util.xls.SimpleXLSReader;
import com.draledex.commonlib.util.xml.*;
import java.io.*;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

public class UtilTest {
	/**
	 * A non-static rule, so each test gets a fresh folder.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Creates missing parent folders, so names like d/a.txt work.
	 */
	File file(String name, byte[] data) throws Exception {
		File f = new File(tmp.getRoot(), name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
		return f;
	}

	@Test
	public void datesCountDaysAcrossMonthsAndConvertToLunar() throws Exception {
		// distance takes the later date first and counts days: 1 across a month end, and 29 across
		// a leap-year February.
		assertEquals(1, DateUtil.distance("2024-02-01", "2024-01-31"));
		assertEquals(29, DateUtil.distance("2024-03-01", "2024-02-01"));
		// When the first date is the earlier one the result is 0, not negative.
		assertEquals(0, DateUtil.distance("2024-01-01", "2024-02-01"));
		// getDateDistance takes the earlier date first and includes the time of day.
		assertEquals(1, DateUtil.getDateDistance("2024-01-31 10:00", "2024-02-01 10:00"));
		// In this leap year the dates are 3 days apart, since February has a 29th.
		assertEquals(3, DateUtil.getDiffDays("20240301", "20240227", "yyyyMMdd"));
		assertEquals(13, DateUtil.getHour(new SimpleDateFormat("yyyyMMdd HH").parse("20240301 13")));
		TimeZone zone = TimeZone.getDefault();
		// The parsed dates and the lunar day depend on the default zone, so the zone is pinned
		// here and restored in finally for the other tests.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"));
		try {
			// Seollal 2024, Chuseok 2023, the 11th month of 2026
			assertEquals("20240101", DateUtil.toLunar(new SimpleDateFormat("yyyyMMdd").parse("20240210")));
			assertEquals("20230815", DateUtil.toLunar(new SimpleDateFormat("yyyyMMdd").parse("20230929")));
			assertEquals("20261101", DateUtil.toLunar(new SimpleDateFormat("yyyyMMdd").parse("20261209")));
		} finally {
			TimeZone.setDefault(zone);
		}
		// Going back one month from the middle of January lands in the middle of December of the
		// year before.
		assertEquals("20231216", new SimpleDateFormat("yyyyMMdd").format(DateUtil.get1MonthAgo(new SimpleDateFormat("yyyyMMdd").parse("20240115"))));
		// compareNowDate is true for a past date and false for a future one or null.
		assertTrue(StringUtil.compareNowDate("20000101"));
		assertFalse(StringUtil.compareNowDate("20990101"));
		assertFalse(StringUtil.compareNowDate(null));
	}

	@Test
	public void stringsConvertFormatAndCompare() throws Exception {
		// A blank string counts as empty, and an array counts as empty when any element is.
		assertTrue(StringUtil.isEmpty(" "));
		assertTrue(StringUtil.isEmpty(new String[] {"a", ""}));
		assertEquals("00042", StringUtil.padl("42", 5, '0'));
		// getWon groups digits by three with commas.
		assertEquals("1,234,567", StringUtil.getWon("1234567"));
		// numberDecimal fixes two places (-1234.50), then numberSeparate groups only the integer
		// part and keeps the sign.
		assertEquals("-1,234.50", StringFormatUtil.numberSeparate(StringFormatUtil.numberDecimal("-1234.5", 2), ","));
		assertEquals("가", UnicodeUtil.decode(UnicodeUtil.encode("가")));
		assertEquals("한글", StringUtil.toHan(StringUtil.toEng("한글")));
		assertEquals("[a, b, c]", Arrays.toString(StringUtil.split(",", "a,b,c")));
		assertEquals("&lt;b&gt;", StringUtil.filter("<b>"));
		// Identical strings must compare higher than completely different ones at the same
		// setting.
		assertTrue(StringUtil.compare("abcde", "abcde", 2) > StringUtil.compare("abcde", "vwxyz", 2));
		assertEquals("0A1B", StringUtil.BinaryToHexString(StringUtil.HexToBinary("0a1b")));
		// add joins with & because the query string already holds a ?, and percent-encodes the
		// value as UTF-8.
		assertEquals("/list?a=1&b=%ED%95%9C", new QueryString("/list?a=1").add("b", "한").toString());
		// Each field is left-aligned and padded with spaces to its width: ab to 5 and 12 to 2 give
		// a 7-character line.
		assertEquals("ab   12", MessageUtil.makeCharLengthBaseMessage(7, new String[] {"ab", "12"}, new int[] {5, 2}));
		// Returns group 1 of the first match.
		assertEquals("2", RegexUtil.findFirst("x1 y x2", "y x(\\d)", 1));
		// An empty value comes back as an empty string, not null.
		assertEquals("", RegexUtil.findParameterValue("a=&b=2", "a"));
		String r = RandomUtil.getRandomAlphabetString(8);
		assertTrue(r, r.matches("[a-zA-Z]{8}"));
		Set<Integer> draws = new HashSet<>();
		// Across the whole int range the width does not fit in an int; at least two different
		// values among five draws are expected.
		for (int i = 0; i < 5; i++) draws.add(RandomUtil.getRandomInFromTo(Integer.MIN_VALUE, Integer.MAX_VALUE));
		assertTrue(draws.toString(), draws.size() > 1);
		int d = RandomUtil.getRandomInFromTo(3, 5);
		// Both bounds are inclusive.
		assertTrue(d >= 3 && d <= 5);
	}

	@Test
	public void collectionHelpers() throws Exception {
		// Each value is kept once, and the result a, b differs from the first-seen order b, a.
		assertEquals(Arrays.asList("a", "b"), ListUtil.removeDuplcated(new ArrayList<>(Arrays.asList("b", "a", "b", "a"))));
		Hashtable<String, Object> ht = new Hashtable<>();
		assertTrue(HashtableUtil.putAnyway(ht, "n", "12"));
		// putAnyway returns false and stores nothing for a null value.
		assertFalse(HashtableUtil.putAnyway(ht, "x", null));
		// The stored string 12 is parsed to an int, and a missing key gives the default.
		assertEquals(12, HashtableUtil.getIntIfNull(ht, "n", 0));
		assertEquals(7, HashtableUtil.getIntIfNull(ht, "none", 7));
		com.draledex.commonlib.util.collection.Queue q = new com.draledex.commonlib.util.collection.Queue();
		q.enqueue("first");
		q.enqueue("second");
		assertEquals("first", q.dequeue());
		assertEquals("second", q.dequeue());
		// An empty queue returns null instead of throwing.
		assertNull(q.dequeue());
		Attributes attrs = new Attributes();
		attrs.add("Name", "v1");
		// set replaces the existing value, so the size stays 1, and lookups may ignore case.
		attrs.set("Name", "v2");
		assertEquals(1, attrs.size());
		assertEquals("v2", attrs.getValueIgnoreCase("NAME"));
		// The summary lists each getter with its return type and value; count appears as Integer
		// 2.
		assertTrue(VOSummaryUtil.getSummaryStr(new Item()).contains("# count[java.lang.Integer] = 2"));
		assertTrue(VOSummaryUtil.getSummaryStr(new Holder()).contains("# get[java.lang.String] = kept"));
	}

	/**
	 * Its only method is named get, with nothing after the prefix.
	 */
	public static class Holder {
		public String get() { return "kept"; }
	}

	/**
	 * JSON-capable bean whose name contains a double quote, to check escaping.
	 */
	public static class Item implements com.draledex.commonlib.util.json.IJSONotatable {
		public String toJSON() throws Exception { return JSONUtil.TO_JAVASCRIPT_OBJECT_NOTATION(this); }
		public String getName() { return "a\"b"; }
		public int getCount() { return 2; }
	}

	@Test
	public void jsonFromMapsListsArraysAndBeans() throws Exception {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("list", Arrays.asList(1, "x"));
		map.put("arr", new int[] {3, 4});
		map.put("flag", true);
		map.put("none", null);
		// Keys keep the LinkedHashMap's insertion order; the list and the int array become JSON
		// arrays, while true and null are written bare.
		assertEquals("{\"list\":[1,\"x\"],\"arr\":[3,4],\"flag\":true,\"none\":null}", JSONUtil.TO_JAVASCRIPT_OBJECT_NOTATION((Map) map));
		// Strips the "JSON": key from the output before checking the escaped name and the count.
		String bean = JSONUtil.TO_JAVASCRIPT_OBJECT_NOTATION((Object) Arrays.asList(new Item())).replace("\"JSON\":", "");
		assertTrue(bean, bean.contains("\"name\":\"a\\\"b\"") && bean.contains("\"count\":2"));
	}

	@Test
	public void jsonEscapesBackslashesAndQuotesChars() throws Exception {
		// Each backslash is doubled in the JSON text.
		assertEquals("\"C:\\\\dir\"", JSONUtil.TO_JAVASCRIPT_OBJECT_NOTATION((Object) "C:\\dir"));
		// A char array becomes an array of one-character strings.
		assertEquals("[\"a\",\"b\"]", JSONUtil.TO_JAVASCRIPT_OBJECT_NOTATION((Object) new char[] {'a', 'b'}));
	}

	@Test
	public void trimmedStreamOfNullIsEmpty() {
		// Every overload turns null input into an empty stream, not null or an exception.
		assertEquals(0, BinaryUtil.getTrimedBytesInputStream(null).available());
		assertEquals(0, BinaryUtil.getTrimedBytesInputStream(null, (byte) 0).available());
		assertEquals(0, BinaryUtil.getTrimedBytesInputStream(null, (byte) 0, (byte) ' ').available());
	}

	@Test
	public void filesSortCopyMoveAndUnique() throws Exception {
		// a has 3 bytes and b has 1 byte, with b newer, so name, date and size orders do not all
		// agree.
		File a = file("d/a.txt", new byte[3]), b = file("d/b.txt", new byte[1]);
		a.setLastModified(1000000L);
		b.setLastModified(2000000L);
		File[] files = {a, b};
		assertEquals("b.txt", FileUtil.sort(FileUtil.FILESORT_METHOD_NAME_DESC, files)[0].getName());
		assertEquals("b.txt", FileUtil.sort(FileUtil.FILESORT_METHOD_DATE_DESC, files)[0].getName());
		assertEquals("a.txt", FileUtil.sort(FileUtil.FILESORT_METHOD_SIZE_DESC, files)[0].getName());
		assertEquals("b.txt", FileUtil.sort(FileUtil.FILESORT_METHOD_SIZE_ASC, files)[0].getName());
		// 1536 bytes report as 1, so the size is in whole kilobytes rounded down.
		assertEquals(1, FileUtil.getFileSizeInt(file("d/c.bin", new byte[1536]).getPath()));
		File copy = new File(tmp.getRoot(), "e/f/a.txt");
		// copyFile creates the missing e/f folders.
		assertTrue(FileUtil.copyFile(a.getPath(), copy.getPath()));
		assertEquals(3, copy.length());
		// renameToUnique moves the file to a new free name, and the old path no longer exists.
		File unique = FileUtil.renameToUnique(copy);
		assertFalse(copy.exists());
		assertEquals(3, unique.length());
		// Moving onto an existing file leaves that file alone and gives the moved file another
		// name.
		File moved = FileUtil.moveFileSafely(b, unique);
		assertFalse(b.exists());
		assertNotEquals(unique.getPath(), moved.getPath());
		assertEquals(1, moved.length());
		assertEquals("txt", FileUtil.getFileExtension(moved.getPath()));
		assertTrue(FileUtil.deleteFileWithSub(new File(tmp.getRoot(), "e")));
		assertFalse(copy.exists());
		File log = new File(tmp.getRoot(), "logs/x.log");
		FileUtil.writeLog("line one", log.getPath());
		assertTrue(FileUtil.getTextString(log.getPath()).contains("line one"));
		// A UTF-8 byte order mark is dropped when the text is read.
		File bom = file("bom.txt", new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF, 'a', 'b', 'c'});
		assertEquals("abc", FileUtil.getTextString(bom.getPath(), "UTF-8"));
		// A missing folder must not throw.
		new FileUtil().DeloldFile(new File(tmp.getRoot(), "none").getPath(), 0, 0);
		// A bare relative name has a null parent folder, so touch must handle that; the file is
		// created in the working directory and deleted afterwards.
		File bare = new File("utiltest-touched.tmp");
		try {
			FileUtil.touch(bare.getPath());
			assertTrue(bare.isFile());
		} finally {
			bare.delete();
		}
	}

	@Test
	public void logsGoToTodaysFiles() throws Exception {
		String dir = System.getProperty("user.dir");
		// The log file is placed under user.dir, so the property points at the temporary folder
		// during the write.
		System.setProperty("user.dir", tmp.getRoot().getPath());
		try {
			SimpleLogUtil.write("logged line");
		} finally {
			System.setProperty("user.dir", dir);
		}
		// One file per day, named yyyyMMdd.log.
		File log = new File(tmp.getRoot(), "logs/" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log");
		assertTrue(new String(Files.readAllBytes(log.toPath())).contains("] logged line"));
		File memory = new File(tmp.getRoot(), "memory.log");
		SimpleMemoryLogger.info(memory.getPath(), "memory line");
		// Line format: a bracketed timestamp, a number, a dash, then the message.
		assertTrue(new String(Files.readAllBytes(memory.toPath())).matches("\\[[-0-9: ]+\\] \\d+ - memory line\\s*"));
	}

	@Test
	public void zipGzipAndInflate() throws Exception {
		StringBuilder text = new StringBuilder();
		// Repeated text with Korean characters must come through Pack and Unpack unchanged.
		for (int i = 0; i < 400; i++) text.append("한글 words ");
		assertEquals(text.toString(), ZipUtil.Unpack(ZipUtil.Pack(text.toString())));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("dir/in.txt"));
			zip.write("inside".getBytes());
		}
		File out = tmp.newFolder("unzipped");
		// Entries inside subfolders are written with those folders created.
		ZipUtil.unzip(file("a.zip", bytes.toByteArray()), out);
		assertEquals("inside", new String(Files.readAllBytes(new File(out, "dir/in.txt").toPath())));
		bytes.reset();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			// An entry whose name climbs above the target folder must make unzip throw, and
			// nothing may be written outside the target.
			zip.putNextEntry(new ZipEntry("../evil.txt"));
		}
		try {
			ZipUtil.unzip(file("evil.zip", bytes.toByteArray()), out);
			fail("entry outside the target unpacked");
		} catch (Exception expected) {
		}
		assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
	}

	@Test(timeout = 10000)
	public void inflateWithAZeroBufferLengthEnds() throws Exception {
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		try (java.util.zip.DeflaterOutputStream out = new java.util.zip.DeflaterOutputStream(packed)) {
			out.write("inflated".getBytes());
		}
		// A buffer length of 0 must still finish, and the timeout fails the test if inflating
		// never ends.
		assertEquals("inflated", new String(ZipUtil.inflate(packed.toByteArray(), 0)));
	}

	@Test
	public void binaryFileIsSearchedAndReadByPattern() throws Exception {
		File f = file("bin", "head<A>one</A>mid<A>two</A>tail\nnext".getBytes());
		AccessableBinaryFile bin = new AccessableBinaryFile(f);
		// Offsets start at 0: head fills 0 to 3, so the first <A> is at 4, and one, </A> and mid
		// put the last <A> at 17.
		assertEquals(4, bin.getOffset("<A>".getBytes()));
		assertEquals(17, bin.getOffsetReverse("<A>".getBytes()));
		assertEquals("one", new String(bin.readAt("<A>".getBytes(), "</A>".getBytes())));
		assertEquals("two", new String(bin.readAtReverse("<A>".getBytes(), "</A>".getBytes())));
		// The three bytes at offset 14, right after the first </A>, are mid.
		assertEquals("mid", new String(bin.readAt(14, 3)));
		// tail ends at 30 and the newline is at 31, so offset 32 starts next and readLine reads to
		// the end of the file.
		bin.seek(32);
		assertEquals("next", bin.readLine());
		// The 36 bytes are split into 10-byte parts; combining with the same prefix and size must
		// rebuild the exact bytes.
		FileAccessUtil.split(f.getPath(), tmp.getRoot().getPath(), "part", 10);
		File whole = new File(tmp.getRoot(), "whole");
		FileAccessUtil.combineSplited(tmp.getRoot().getPath(), "part", whole.getPath(), 10);
		assertArrayEquals(Files.readAllBytes(f.toPath()), Files.readAllBytes(whole.toPath()));
		assertTrue(BinaryUtil.startsWith("abc".getBytes(), "ab".getBytes()));
		assertTrue(BinaryUtil.endsWith("abc".getBytes(), "bc".getBytes()));
		bin.close();
		// After close, seek must throw IOException.
		try {
			bin.seek(0);
			fail("still open");
		} catch (IOException expected) {
		}
		// trim removes leading and trailing spaces and keeps the inner one.
		assertEquals("a b", new String(BinaryUtil.trim("  a b ".getBytes())));
	}

	@Test
	public void xlsIsReadAndTurnedIntoConstants() throws Exception {
		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFSheet sheet = wb.createSheet();
		// Row 0 is a table header of label and name. Later rows hold a code, a label and a
		// constant name. Row 2 is blank and row 4 below is numeric.
		String[][] rows = {{"테이블", "BOOK"}, {"A01", "대출중", "STATE_LENT"}, {"", ""}, {"A02", "반납", "STATE_BACK"}};
		for (int i = 0; i < rows.length; i++) {
			HSSFRow row = sheet.createRow(i);
			for (int j = 0; j < rows[i].length; j++) row.createCell(j).setCellValue(rows[i][j]);
		}
		sheet.createRow(4).createCell(0).setCellValue(12.0);
		File xls = new File(tmp.getRoot(), "codes.xls");
		try (OutputStream os = new FileOutputStream(xls)) {
			wb.write(os);
		}
		SimpleXLSReader reader = new SimpleXLSReader(xls.getPath());
		// Rows 0 to 4 give a count of 5.
		assertEquals(5, reader.getRowCount());
		assertEquals("대출중", reader.getCellValue(1, 1));
		// A numeric cell may read with a trailing .0, which is stripped before comparing.
		assertEquals("12", reader.getCellValue(4, 0).replaceAll("\\.0$", ""));
		ConstantsBuilder.process(xls.getPath(), tmp.getRoot().getPath(), "a.b", "Codes");
		String java = new String(Files.readAllBytes(new File(tmp.getRoot(), "a/b/Codes.java").toPath()), "UTF-8");
		// The header row becomes a comment. Each code row becomes a public static String named by
		// its third cell and set to its first, with the second cell as a trailing comment.
		assertTrue(java, java.startsWith("package a.b;") && java.contains("// 테이블 : BOOK")
				&& java.contains("public static String STATE_LENT = \"A01\"; //대출중") && java.contains("STATE_BACK"));
		// A row added after a gap must show up when the file is generated again.
		HSSFRow last = sheet.createRow(7);
		for (int j = 0; j < 3; j++) last.createCell(j).setCellValue(new String[] {"A03", "연체", "STATE_LATE"}[j]);
		try (OutputStream os = new FileOutputStream(xls)) {
			wb.write(os);
		}
		ConstantsBuilder.process(xls.getPath(), tmp.getRoot().getPath(), "a.b", "Codes");
		java = new String(Files.readAllBytes(new File(tmp.getRoot(), "a/b/Codes.java").toPath()), "UTF-8");
		assertTrue(java, java.contains("public static String STATE_LATE = \"A03\"; //연체"));
	}

	@Test
	public void velocityRendersTemplatesToStringAndFile() throws Exception {
		// Silences Velocity's own logging so the test writes no log file.
		org.apache.velocity.app.Velocity.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogChute");
		file("tpl/hello.vm", "안녕 $name, #foreach($i in $list)$i #end".getBytes("UTF-8"));
		// Templates are loaded by name from this folder.
		JakartaVelocityWrapper vw = JakartaVelocityWrapper.getVelocityWrapperForNonCachedTemplate(new File(tmp.getRoot(), "tpl").getPath());
		Map<String, Object> vars = new HashMap<>();
		vars.put("name", "Kim");
		vars.put("list", Arrays.asList(1, 2));
		// foreach writes each item followed by a space, hence the trailing space.
		assertEquals("안녕 Kim, 1 2 ", vw.toString("hello.vm", "UTF-8", vars));
		File out = new File(tmp.getRoot(), "out.txt");
		vw.toFile("hello.vm", "UTF-8", vars, out.getPath());
		assertEquals("안녕 Kim, 1 2 ", new String(Files.readAllBytes(out.toPath()), "UTF-8"));
		file("tpl2/bye.vm", "bye $name".getBytes("UTF-8"));
		// The cached variant reads templates from its own folder.
		assertEquals("bye Kim", JakartaVelocityWrapper.getVelocityWrapperForCachedTemplate(new File(tmp.getRoot(), "tpl2").getPath()).toString("bye.vm", "UTF-8", vars));
	}

	@Test
	public void xmlIsReadEncodedParsedAndRssIsWritten() throws Exception {
		// Attributes may use single quotes.
		XMLManager xml = new XMLManager("<books><book id='1'><title>하나</title></book><book id='2'><title>둘</title></book></books>", "UTF-8");
		Element[] books = xml.getElementsByTagNameFromRootElement("book");
		assertEquals(2, books.length);
		assertEquals("둘", XMLManager.getTextValueOfFirstChildElementByTagName(books[1], "title"));
		assertEquals("2", XMLManager.getAttributeValue(books[1], "id"));
		// The second book has index 1 among same-named siblings; the root, which has none, gives
		// -1.
		assertEquals(1, XMLManager.getIndexInSameNameSiblings(books[1]));
		assertEquals(-1, XMLManager.getIndexInSameNameSiblings(new XMLManager("<!-- by hand --><books/>", "UTF-8").getDocumentElement()));
		// Encoding renames the Korean element names so they are gone from the text, yet the result
		// still parses, and decoding restores the original exactly.
		String encoded = XMLManager.encodeAllElementsName("<책><제목>x</제목></책>");
		assertFalse(encoded.contains("책"));
		assertEquals("<책><제목>x</제목></책>", XMLManager.decodeAllElementsName(encoded));
		assertTrue(new XMLManager(encoded.getBytes("UTF-8")).getDocumentElement().getTagName().length() > 2);

		// The handler counts book start elements, and parse returns whatever result() gives.
		Object count = SAXUtil.parse(new SAXHandler() {
			int n;
			public void startElement(String uri, String local, String name, org.xml.sax.Attributes atts) {
				if (name.equals("book")) n++;
			}
			public Object result() {
				return n;
			}
		}, "<books><book/><book/><book/></books>", "UTF-8");
		assertEquals(3, count);

		RSSCreator rss = new RSSCreator("Library", "http://lib", "new books");
		rss.addArticle("New", "http://lib/1", "<b>hi</b>", "novel", "Kim", "g1", "http://lib/1#c", new Timestamp(0));
		Element item = new XMLManager(rss.createToString(), "UTF-8").getFirstElementByTagNameFromRootElement("item");
		// Markup in the description must read back as the same text after parsing.
		assertEquals("<b>hi</b>", XMLManager.getTextValueOfFirstChildElementByTagName(item, "description"));
		// No match gives null, not an empty array, and the name lookup ignores case, since TITLE
		// finds title.
		assertNull(new XMLSplitUtilEx().getChildNodeArray(item, "nothing"));
		assertEquals(1, new XMLSplitUtilEx().getChildNodeArray(item, "TITLE").length);
	}

	@Test
	public void timeLimiterCallsTheMethodOfLateTargetsOnly() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			// Two live client sockets that the server never accepts; the listen backlog holds
			// them.
			Socket late = new Socket("127.0.0.1", server.getLocalPort()), kept = new Socket("127.0.0.1", server.getLocalPort());
			TimeLimiter limiter = TimeLimiter.getInstance();
			limiter.regist(late, 1, "close");
			// regist returns an id, and unregist with that id removes the target from the check.
			String keptId = limiter.regist(kept, 1, "close");
			limiter.unregist(keptId);
			// Waits 20 ms, past the limit of 1, so the remaining socket is overdue when validate
			// runs.
			Thread.sleep(20);
			limiter.validate();
			assertTrue(late.isClosed());
			assertFalse(kept.isClosed());
			kept.close();
			try {
				// The method name is checked at registration, so an unknown name throws at once.
				limiter.regist(kept, 1, "noSuchMethod");
				fail("registered a missing method");
			} catch (Exception expected) {
			}
		}
	}

	@Test(timeout = 10000)
	public void socketReplySentInTwoPartsComesBackWhole() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			Thread peer = new Thread(() -> {
				try (Socket s = server.accept()) {
					OutputStream os = s.getOutputStream();
					os.write("RESULT ".getBytes());
					os.flush();
					// The reply comes in two writes 300 ms apart, so the client must keep reading
					// to the line end instead of returning the first part.
					Thread.sleep(300);
					os.write("STAT=1\r\n".getBytes());
					os.flush();
					// keeps the connection until the client closes it
					while (s.getInputStream().read() != -1) {
					}
				} catch (Exception e) {
				}
			});
			peer.start();
			// The whole line comes back, CRLF included.
			assertEquals("RESULT STAT=1\r\n", SocketUtil.requestSimply("127.0.0.1", server.getLocalPort(), "STAT JOBID=1"));
			peer.join();
		}
	}

	@Test
	public void processesRunAndWindowsCommandsAreRefused() throws Exception {
		// Output comes back without its trailing newline.
		assertEquals("hello", RuntimeUtil.runExec(new String[] {"echo", "hello"}));
		try {
			// A non-zero exit status is reported as an exception.
			RuntimeUtil.runExec(new String[] {"false"});
			fail("a failed command passed");
		} catch (Exception expected) {
		}
		try {
			// deleteFile runs cmd.exe, which is absent here, so the call throws.
			RuntimeUtil.deleteFile(tmp.getRoot().getPath());
			fail("cmd.exe ran");
		} catch (Exception expected) {
		}
	}
}
