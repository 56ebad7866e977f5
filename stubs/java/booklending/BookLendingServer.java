/*
 * Stand-in for the book-lending service that the app talks to, which can't be had: its XML API
 * (https://b2b.ebookservice.example/apps/), its web pages (http://b2b.bookservice.example/apps/,
 * http://b2b.library.example/apps/), its book files and its cover and logo files
 * (http://b2b.ebook-library.example/uploadFiles/). One JDK http server answers every host on this machine:
 * port 80, and port 443 with TLS (the key from -Djavax.net.ssl.keyStore, which the build makes with keytool),
 * on the loopback address that the JVM's hosts file (-Djdk.net.hosts.file) gives the host names.
 * It keeps companies, users with passwords and devices, books, lendings with reading positions, bookmarks and
 * diaries, and notices in memory, and makes the book, cover and logo files in a data folder at start.
 */
package booklending;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * All state lives in this one instance; start() routes every request of both servers into
 * handle(), which reads and changes that state while holding the instance's lock.
 */
public class BookLendingServer {
	/**
	 * The fixed-width pattern makes these texts sort as the times do, which lendings() relies on
	 * when it compares due dates as strings.
	 */
	public static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	public static final String WEB = "http://b2b.bookservice.example/apps/";
	public static final String LIBRARY = "http://b2b.library.example/apps/";
	public static final String FILES = "http://b2b.ebook-library.example/uploadFiles/";
	/** company codes whose books the app downloads and reads itself; others go to outside viewers */
	public static final Set<String> OWN_VIEWER = Set.of("Y2BK", "eKPC", "KPC", "Y2PK");
	public static final int LEND_DAYS = 14;

	/**
	 * loption decides what register_device compares user_pw with: "2" means the user's password,
	 * and any other value means the user's name.
	 */
	public static class Company {
		public String code, name, logo, loption;
	}

	/**
	 * devices keeps registered device ids in registration order; register_device refuses a new one
	 * once their count reaches maxDevices.
	 */
	public static class User {
		public Company company;
		public String id, password, name;
		public int maxDevices;
		public final Set<String> devices = new LinkedHashSet<>();
	}

	/**
	 * type is only handed on in the JSON; file and cover are generated files, with file named by
	 * id and format.
	 */
	public static class Book {
		public long id;
		public String code, format, comCode, title, author, publisher;
		public int type;
		public File file, cover;
	}

	/**
	 * An empty dueDate means no due date, so lendings() never drops such a lending as expired.
	 */
	public static class Lending {
		public User user;
		public Book book;
		public String lendDate, dueDate;
		/** the last set_reading_book_info fields; bookmarks and diaries by their ids, each its set_ fields */
		public final Map<String, String> reading = new ConcurrentHashMap<>();
		public final Map<String, Map<String, String>> bookmarks = new ConcurrentHashMap<>();
		public final Map<String, Map<String, String>> diaries = new ConcurrentHashMap<>();
	}

	// the lists and maps that change are safe to read while the server's thread answers
	public final Map<String, Company> companies = new LinkedHashMap<>();
	public final Map<String, User> users = new LinkedHashMap<>();
	public final Map<Long, Book> books = new LinkedHashMap<>();
	/**
	 * lendings() removes expired entries from this list on each call, and page() removes returned
	 * ones.
	 */
	public final List<Lending> lendings = new CopyOnWriteArrayList<>();
	/**
	 * Notice id to title; get_notice_info also sends the title as the contents.
	 */
	public final Map<String, String> notices = new LinkedHashMap<>();
	/** auth key to {user id, device id} */
	public final Map<String, String[]> authKeys = new ConcurrentHashMap<>();
	/** the requests answered, "name?k=v&..." each, newest last */
	public final List<String> log = new CopyOnWriteArrayList<>();

	/**
	 * The one server of this JVM, set only by start() under the class lock.
	 */
	private static BookLendingServer running;
	private final File data;

	/** Starts the server once per JVM, its data folder under dir; later calls give the running one. */
	public static synchronized BookLendingServer start(File dir) throws Exception {
		if (running == null) {
			BookLendingServer server = new BookLendingServer(dir);
			InetAddress address = InetAddress.getByName("b2b.ebookservice.example"); // this machine, by the hosts file
			HttpServer http = null;
			HttpsServer https = null;
			for (int i = 0; https == null; i++) { // a JVM that is ending may still hold the ports a while
				try {
					// An HTTP server bound in an earlier try is kept, so a retry only binds port
					// 443 again. With i counting from 0, the 61st failed bind is rethrown after 60
					// one-second waits.
					http = http != null ? http : HttpServer.create(new InetSocketAddress(address, 80), 0);
					https = HttpsServer.create(new InetSocketAddress(address, 443), 0);
				} catch (BindException e) {
					if (i == 60) {
						throw e;
					}
					Thread.sleep(1000);
				}
			}
			// The key store and key passwords are taken to be the same, and empty when the
			// property is absent. The keyStore property must be set, as new File(null) throws
			// NullPointerException.
			char[] pass = System.getProperty("javax.net.ssl.keyStorePassword", "").toCharArray();
			KeyStore keys = KeyStore.getInstance(new File(System.getProperty("javax.net.ssl.keyStore")), pass);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, pass);
			SSLContext ssl = SSLContext.getInstance("TLS");
			// Null trust managers and random source take the JDK defaults; the server presents its
			// key and asks no client for one.
			ssl.init(kmf.getKeyManagers(), null, null);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			// Both servers share one handler, so plain and TLS requests meet the same state.
			http.createContext("/", server::handle);
			https.createContext("/", server::handle);
			// threads take the daemon flag of the one that makes them: the servers must not keep the JVM alive
			HttpServer[] both = {http, https};
			Thread starter = new Thread(() -> {
				both[0].start();
				both[1].start();
			});
			starter.setDaemon(true);
			starter.start();
			// Waits for both start() calls to return before running is set.
			starter.join();
			running = server;
		}
		return running;
	}

	/**
	 * Seed data: companies must come before their users and books before their lendings, since
	 * user() and lend() look them up by key.
	 */
	public BookLendingServer(File dir) throws IOException {
		data = dir;
		new File(dir, "client").mkdirs();
		new File(dir, "cover").mkdirs();
		new File(dir, "book").mkdirs();
		// The third argument is loption: the first company's users register with their name, the
		// second's with their password.
		company("ktebook", "케이티 전자도서관", "1");
		company("ypbooks", "영풍 전자도서관", "2");
		user("ktebook", "reader01", "", "홍길동", 3);
		user("ypbooks", "reader02", "pass0202", "김영희", 3);
		// reader03's one device slot holds the device reader04 uses now (the app's device id: MD5 of the user id)
		user("ypbooks", "reader03", "pass0303", "이철수", 1).devices.add("418b87e827ef9d6a1553e9a431bc867d");
		user("ypbooks", "reader04", "pass0404", "박민수", 3);
		// Book 1004's company code is not in OWN_VIEWER, so the library page also offers it to an
		// outside viewer.
		book(1001, "B1001", "epub", 0, "Y2BK", "어린 왕자", "생텍쥐페리", "바다출판");
		book(1002, "B1002", "pdf", 0, "Y2BK", "데미안", "헤르만 헤세", "민음사");
		book(1003, "B1003", "zip", 1, "Y2BK", "소리로 듣는 동화", "김소리", "오디오북스");
		book(1004, "B1004", "epub", 0, "KYOB", "구름빵", "백희나", "한솔수북");
		lend("reader01", 1001);
		lend("reader01", 1002).dueDate = ""; // bought: no due date
		lend("reader01", 1003);
		lend("reader01", 1004);
		lend("reader02", 1001);
		lend("reader02", 1004);
		notices.put("1", "서비스 점검 안내");
	}

	public Company company(String code, String name, String loption) throws IOException {
		// Also writes a 240 by 80 logo into the client folder, served under uploadFiles/client/; a
		// repeated code replaces the map entry.
		Company c = new Company();
		c.code = code;
		c.name = name;
		c.logo = code + ".png";
		c.loption = loption;
		image(new File(data, "client/" + c.logo), "png", new Color(0x1E88E5), 240, 80);
		companies.put(code, c);
		return c;
	}

	public User user(String company, String id, String password, String name, int maxDevices) {
		// The company is looked up by code, and an unknown code leaves it null for the calls that
		// read user.company; a repeated id replaces the earlier user.
		User u = new User();
		u.company = companies.get(company);
		u.id = id;
		u.password = password;
		u.name = name;
		u.maxDevices = maxDevices;
		users.put(id, u);
		return u;
	}

	public Book book(long id, String code, String format, int type, String comCode, String title, String author,
			String publisher) throws IOException {
		Book b = new Book();
		b.id = id;
		b.code = code;
		b.format = format;
		b.type = type;
		b.comCode = comCode;
		b.title = title;
		b.author = author;
		b.publisher = publisher;
		// Each book gets a plain 120 by 170 cover, served under uploadFiles/cover/ by id.
		b.cover = image(new File(data, "cover/" + id + ".jpg"), "jpg", new Color(0x8D6E63), 120, 170);
		b.file = new File(data, "book/" + id + "." + format);
		// The file's layout follows format: pdf makes three one-line pages, zip an audio set, and
		// any other format an EPUB.
		if (format.equals("pdf")) {
			try (PDDocument pdf = new PDDocument()) {
				for (int i = 1; i <= 3; i++) {
					PDPage page = new PDPage();
					pdf.addPage(page);
					try (PDPageContentStream s = new PDPageContentStream(pdf, page)) {
						s.beginText();
						s.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 24);
						s.newLineAtOffset(72, 700);
						s.showText("Book " + id + " - page " + i);
						s.endText();
					}
				}
				pdf.save(b.file);
			}
		} else if (format.equals("zip")) {
			Map<String, byte[]> entries = new LinkedHashMap<>();
			// The track list is MS949 text with CRLF line ends, naming each track in order.
			entries.put("LIST.txt", "01_첫째 이야기.wav\r\n02_둘째 이야기.wav\r\n".getBytes(Charset.forName("MS949")));
			entries.put("01.wav", wav(1));
			entries.put("02.wav", wav(2));
			zip(b.file, entries);
		} else {
			Map<String, byte[]> entries = new LinkedHashMap<>();
			// mimetype must be first, as zip() stores only the first entry uncompressed.
			entries.put("mimetype", "application/epub+zip".getBytes(UTF_8));
			entries.put("META-INF/container.xml", ("<?xml version=\"1.0\"?><container version=\"1.0\" "
					+ "xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile full-path="
					+ "\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>")
					.getBytes(UTF_8));
			StringBuilder manifest = new StringBuilder(), spine = new StringBuilder(), nav = new StringBuilder();
			// Two chapters: each adds a manifest item, a spine entry, a table-of-contents point
			// and its XHTML page, with ids c1, c2 and n1, n2.
			for (int i = 1; i <= 2; i++) {
				manifest.append("<item id=\"c").append(i).append("\" href=\"c").append(i)
						.append(".xhtml\" media-type=\"application/xhtml+xml\"/>");
				spine.append("<itemref idref=\"c").append(i).append("\"/>");
				nav.append("<navPoint id=\"n").append(i).append("\" playOrder=\"").append(i).append("\"><navLabel><text>")
						.append(i).append("장</text></navLabel><content src=\"c").append(i).append(".xhtml\"/></navPoint>");
				entries.put("OEBPS/c" + i + ".xhtml", ("<?xml version=\"1.0\" encoding=\"utf-8\"?><html xmlns="
						+ "\"http://www.w3.org/1999/xhtml\"><head><title>" + i + "장</title></head><body><h1>" + i
						+ "장</h1><p>" + esc(title) + " " + i + "장의 본문입니다.</p></body></html>").getBytes(UTF_8));
			}
			entries.put("OEBPS/content.opf", ("<?xml version=\"1.0\" encoding=\"utf-8\"?><package xmlns=\"http://www.idpf"
					+ ".org/2007/opf\" version=\"2.0\" unique-identifier=\"id\"><metadata xmlns:dc=\"http://purl.org/dc/"
					+ "elements/1.1/\"><dc:identifier id=\"id\">" + code + "</dc:identifier><dc:title>" + esc(title)
					+ "</dc:title><dc:creator>" + esc(author) + "</dc:creator><dc:language>ko</dc:language></metadata>"
					+ "<manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>" + manifest
					+ "</manifest><spine toc=\"ncx\">" + spine + "</spine></package>").getBytes(UTF_8));
			entries.put("OEBPS/toc.ncx", ("<?xml version=\"1.0\" encoding=\"utf-8\"?><ncx xmlns=\"http://www.daisy.org/"
					+ "z3986/2005/ncx/\" version=\"2005-1\"><head><meta name=\"dtb:uid\" content=\"" + code + "\"/></head>"
					+ "<docTitle><text>" + esc(title) + "</text></docTitle><navMap>" + nav + "</navMap></ncx>")
					.getBytes(UTF_8));
			zip(b.file, entries);
		}
		books.put(id, b);
		return b;
	}

	/** Lends a book to a user for LEND_DAYS from now. */
	public Lending lend(String userId, long bookId) {
		// Unknown ids leave user or book null; dates count from now, so every start gives due
		// dates LEND_DAYS ahead.
		Lending l = new Lending();
		l.user = users.get(userId);
		l.book = books.get(bookId);
		LocalDateTime now = LocalDateTime.now().withNano(0);
		l.lendDate = now.format(DATE);
		l.dueDate = now.plusDays(LEND_DAYS).format(DATE);
		lendings.add(l);
		return l;
	}

	/** The user's lendings not past their due date (none if empty); those past it are returned on the way. */
	public List<Lending> lendings(User user) {
		String now = LocalDateTime.now().format(DATE);
		// Expired lendings are dropped for all users, not only this one. String comparison works
		// because DATE is fixed width, and an empty due date never expires.
		lendings.removeIf(l -> !l.dueDate.isEmpty() && l.dueDate.compareTo(now) < 0);
		List<Lending> list = new ArrayList<>();
		for (Lending l : lendings) {
			// Users are matched by identity, as each id maps to one User object.
			if (l.user == user) {
				list.add(l);
			}
		}
		return list;
	}

	public Lending lending(User user, String bookId) {
		// Goes through lendings(), so an expired lending is never found; a null or non-matching
		// bookId gives null.
		for (Lending l : lendings(user)) {
			if (String.valueOf(l.book.id).equals(bookId)) {
				return l;
			}
		}
		return null;
	}

	void handle(HttpExchange ex) throws IOException {
		try {
			Map<String, String> p = new LinkedHashMap<>();
			// Query pairs come first and body pairs after, so a key sent in both takes the body's
			// value.
			form(ex.getRequestURI().getRawQuery(), p);
			form(new String(ex.getRequestBody().readAllBytes(), UTF_8), p);
			String path = ex.getRequestURI().getPath();
			// Apart from the uploadFiles branch, dispatch goes by the last path segment only,
			// whatever comes before it.
			String name = path.substring(path.lastIndexOf('/') + 1);
			String type = "text/html; charset=UTF-8";
			byte[] body;
			synchronized (this) {
				log.add(name + "?" + p);
				// A missing or unknown key gives an empty pair, so user and device are both null.
				String[] auth = authKeys.getOrDefault(p.getOrDefault("auth_key", ""), new String[2]);
				User user = users.get(auth[0]);
				if (path.startsWith("/uploadFiles/") && !name.contains("..")) {
					// The rest of the path maps onto the data folder: /uploadFiles/cover/1001.jpg
					// gives cover/1001.jpg under it.
					File f = new File(data, path.substring("/uploadFiles/".length()));
					if (!f.isFile()) {
						// -1 sends no body; the finally block still closes the exchange.
						ex.sendResponseHeaders(404, -1);
						return;
					}
					// Any file not ending in .png is sent as JPEG.
					type = f.getName().endsWith(".png") ? "image/png" : "image/jpeg";
					body = Files.readAllBytes(f.toPath());
				} else if (name.equals("book_file.html")) {
					// A missing book_id becomes 0, which matches no book; a non-numeric one throws
					// NumberFormatException out of handle.
					Book b = books.get(Long.valueOf(p.getOrDefault("book_id", "0")));
					type = "application/octet-stream";
					// Errors here are a small RESULT body under status 200, not an HTTP error
					// status.
					if (user == null) {
						body = "<RESULT>401</RESULT>".getBytes(UTF_8);
					} else if (b == null || (!"Y".equals(p.get("preview")) && lending(user, p.get("book_id")) == null)) {
						body = "<RESULT>404</RESULT>".getBytes(UTF_8);
					} else {
						body = Files.readAllBytes(b.file.toPath());
					}
				} else if (name.endsWith(".html") && !name.matches("(get|set|register|revoke|remove)_.*")) {
					body = page(name.substring(0, name.length() - 5), user, p).getBytes(UTF_8);
				} else {
					type = "text/xml; charset=UTF-8";
					body = api(name, user, auth[1], p).getBytes(UTF_8);
				}
			}
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
		} finally {
			ex.close();
		}
	}

	private static void form(String s, Map<String, String> p) {
		// Pairs without '=' or with an empty key are skipped, and a repeated key keeps the last
		// value: "a=1&b&=2&a=3" gives only a=3.
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				p.put(URLDecoder.decode(pair.substring(0, i), UTF_8), URLDecoder.decode(pair.substring(i + 1), UTF_8));
			}
		}
	}

	/** An XML API call: a root with result_code, a result_message, and the call's own elements. */
	String api(String name, User user, String device, Map<String, String> p) {
		StringBuilder x = new StringBuilder();
		int code = 200;
		String message = "정상 처리되었습니다.";
		// Needs no key, as it comes before the user check.
		if (name.equals("get_company_info.html")) {
			for (Company c : companies.values()) {
				x.append("<company_list cp_code=\"").append(esc(c.code)).append("\" cp_name=\"").append(esc(c.name))
						.append("\" cp_logo=\"").append(esc(c.logo)).append("\" cp_loption=\"").append(c.loption)
						.append("\"/>");
			}
		} else if (name.startsWith("register_device")) {
			User u = users.get(p.get("user_id"));
			String id = p.getOrDefault("device_id", "");
			// The password is compared with the user's name when mobile=Y or the company's loption
			// is not "2"; a user of a company with loption "1" sends the name as user_pw.
			boolean byName = "Y".equals(p.get("mobile")) || u != null && !"2".equals(u.company.loption);
			// Checks run in order: a missing field gives 400; a bad user, company or password 401;
			// a device held by another user 402; then the device cap 403.
			if (empty(p.get("user_id")) || empty(p.get("user_pw")) || empty(id) || empty(p.get("client_code"))) {
				code = 400;
				message = "필수 항목이 없습니다.";
			} else if (u == null || !u.company.code.equals(p.get("client_code"))
					|| !p.get("user_pw").equals(byName ? u.name : u.password)) {
				code = 401;
				message = "아이디 또는 비밀번호가 일치하지 않습니다.";
			} else if (users.values().stream().anyMatch(o -> o != u && o.devices.contains(id))) {
				code = 402;
				message = "다른 사용자가 등록한 기기입니다.";
			} else if (!u.devices.contains(id) && u.devices.size() >= u.maxDevices) {
				code = 403;
				message = "등록할 수 있는 기기 수를 넘었습니다.";
			} else {
				u.devices.add(id);
				// Each success adds a new 32-character hex key; keys issued before stay valid.
				String key = UUID.randomUUID().toString().replace("-", "");
				authKeys.put(key, new String[] {u.id, id});
				x.append("<auth_key>").append(key).append("</auth_key><client_code>").append(u.company.code)
						.append("</client_code>");
			}
		} else if (user == null) {
			code = 401;
			message = "인증 정보가 올바르지 않습니다.";
		} else if (name.equals("revoke_device.html")) {
			// Only the key sent is removed; other keys issued for the same device stay in
			// authKeys.
			authKeys.remove(p.getOrDefault("auth_key", ""));
			user.devices.remove(device);
		} else if (name.equals("get_reading_book_info_list.html") || name.equals("get_book_info_all_list.html")) {
			List<Lending> list = lendings(user);
			int amount = Integer.parseInt(p.getOrDefault("page_amount", "1000"));
			// page_number counts from 1: amount 2 and page 2 give from = 2, so reader01's four
			// lendings yield the third and fourth. A page past the end is empty and gets 404.
			int from = (Integer.parseInt(p.getOrDefault("page_number", "1")) - 1) * amount;
			list = list.subList(Math.min(from, list.size()), Math.min(from + amount, list.size()));
			if (list.isEmpty()) {
				code = 404;
				message = "대출한 도서가 없습니다.";
			}
			for (Lending l : list) {
				// The all-list gives only each book id with its expiry text, which is empty for a
				// lending with no due date.
				if (name.startsWith("get_book_info_all")) {
					x.append("<book_info_all book_id=\"").append(l.book.id).append("\"><expire_date>").append(l.dueDate)
							.append("</expire_date></book_info_all>");
					continue;
				}
				// zip books are reported as audio, and other formats by their own name.
				String format = l.book.format.equals("zip") ? "audio" : l.book.format;
				x.append("<reading_book_info book_id=\"").append(l.book.id).append("\" book_detail_id=\"")
						.append(l.book.code).append("\" book_type=\"").append(format).append("\">");
				// A field never set comes back as an empty element.
				for (String tag : new String[] {"filename", "reading_time", "last_reading_date", "local_position",
						"global_position"}) {
					x.append('<').append(tag).append('>').append(esc(l.reading.getOrDefault(tag, ""))).append("</")
							.append(tag).append('>');
				}
				x.append("</reading_book_info>");
			}
		} else if (name.equals("get_notice_info.html")) {
			notices.forEach((id, title) -> x.append("<notice_all_list noticeid=\"").append(id).append("\" title=\"")
					.append(esc(title)).append("\" contents=\"").append(esc(title)).append("\"/>"));
		} else {
			Lending l = lending(user, p.get("book_id"));
			// Every request field except auth_key is kept, book_id included.
			Map<String, String> fields = new LinkedHashMap<>(p);
			fields.remove("auth_key");
			if (l == null) {
				code = 404;
				message = "대출 중인 도서가 아닙니다.";
			} else if (name.equals("set_reading_book_info.html")) {
				// putAll merges, so fields not sent this time keep their earlier values.
				l.reading.putAll(fields);
			} else if (name.equals("set_bookmark.html")) {
				// A missing bookmark_id or diary_id stores under the empty key, so such entries
				// replace one another.
				l.bookmarks.put(p.getOrDefault("bookmark_id", ""), fields);
			} else if (name.equals("set_book_diary")) {
				// The diary calls match names without .html, so set_book_diary.html reaches the
				// final branch and gets 404.
				l.diaries.put(p.getOrDefault("diary_id", ""), fields);
			} else if (name.equals("remove_book_diary")) {
				l.diaries.remove(p.getOrDefault("diary_id", ""));
			} else if (name.equals("get_book_diary")) {
				l.diaries.forEach((id, d) -> {
					// A request without diary_type matches only diaries stored with an empty
					// diary_type, as "" never equals a missing (null) one.
					if (p.getOrDefault("diary_type", "").equals(d.get("diary_type"))) {
						x.append("<note diary_id=\"").append(esc(id)).append("\"><quotation>").append(esc(d.get("quotation")))
								.append("</quotation><create_date>").append(esc(d.get("create_date")))
								.append("</create_date></note>");
					}
				});
			} else {
				code = 404;
				message = "없는 기능입니다.";
			}
		}
		// code and message keep their defaults, 200 and the success text, unless a branch changed
		// them; x holds the call's own elements.
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response result_code=\"" + code + "\"><result_message>"
				+ esc(message) + "</result_message>" + x + "</response>";
	}

	/** A web page; its links carry the tokens the app's WebView reads (app://token(args)). */
	String page(String name, User user, Map<String, String> p) {
		// Without a valid key every page sends the app to its login token, both by script and by
		// link.
		if (user == null) {
			return html("로그인", "<script>location.href='app://login'</script>" + link("app://login", "다시 로그인하기"));
		}
		// q carries the key and company code on to the service's other pages.
		String q = "?auth_key=" + p.get("auth_key") + "&client_code=" + user.company.code;
		StringBuilder b = new StringBuilder("<p>" + esc(user.name) + "님 (" + esc(user.company.name) + ") "
				+ link(WEB + "main2.html" + q, "홈") + " " + link(app("gotoMylibrary", ""), "내 서재") + " "
				+ link(WEB + "search.html" + q, "검색") + " " + link(WEB + "notice.html" + q, "공지사항") + " "
				+ link(app("gotoSetting", ""), "설정") + "</p>");
		String title = user.company.name;
		switch (name) {
		case "main":
		case "main2":
		case "search":
			String word = p.getOrDefault("q", "");
			if (name.equals("search")) {
				title = "검색";
				b.append("<form action=\"").append(WEB).append("search.html\"><input type=\"hidden\" name=\"auth_key\" ")
						.append("value=\"").append(p.get("auth_key")).append("\"><input name=\"q\" value=\"")
						.append(esc(word)).append("\"><input type=\"submit\" value=\"검색\"></form>");
			}
			b.append("<ul>");
			for (Book book : books.values()) {
				// An empty or missing q matches every book, as contains("") is true.
				if (book.title.contains(word) || book.author.contains(word)) {
					b.append("<li>").append(link(WEB + "bookdetailview.html?auth_key=" + p.get("auth_key") + "&bookcode="
							+ book.code, book.title)).append(" ").append(esc(book.author)).append("</li>");
				}
			}
			b.append("</ul>").append(link(app("goDiary", ""), "독서 노트"));
			break;
		case "bookdetailview":
			for (Book book : books.values()) {
				if (book.code.equals(p.get("bookcode"))) {
					title = book.title;
					b.append("<img src=\"").append(FILES).append("cover/").append(book.id).append(".jpg\"><p>")
							.append(esc(book.author)).append(" / ").append(esc(book.publisher)).append("</p>");
					// A lent book links to the library; the preview is offered for EPUB books
					// only, lent or not.
					if (lending(user, String.valueOf(book.id)) != null) {
						b.append(link(app("gotoMylibrary", ""), "대출 중: 내 서재에서 보기"));
					}
					if (book.format.equals("epub")) {
						b.append(" ").append(link(app("goPreivew", json(book, null, p.get("auth_key"))), "미리보기"));
					}
					b.append(" ").append(link(app("shareBook", "{\"bookcode\":\"" + book.code + "\"}"), "공유하기"));
				}
			}
			break;
		case "return":
			// Returning removes the lending at once; an unknown or expired book_id leaves a page
			// with only the menu, titled with the company name.
			Lending returned = lending(user, p.get("book_id"));
			if (returned != null) {
				lendings.remove(returned);
				title = "반납";
				String alert = app("alertMessage", "{\"message\":\"도서가 반납되었습니다.\"}");
				b.append("<script>location.href='").append(alert).append("'</script>").append(link(alert, "알림")).append(" ")
						.append(link(app("updateMyLibrary", String.valueOf(returned.book.id)), "반납되었습니다: 서재에서 지우기"));
			}
			break;
		case "mylibrary":
		case "mylibrary_test":
			title = "내 서재";
			b.append("<p>").append(link(app("updateLibrary", ""), "대출 기한 새로 받기")).append("</p><ul>");
			for (Lending l : lendings(user)) {
				b.append("<li>").append(esc(l.book.title)).append(" (반납 예정 ").append(l.dueDate).append(") ");
				b.append(link(app("downloadEBook", json(l.book, l, p.get("auth_key"))), "내려받기"));
				// Books whose company is outside OWN_VIEWER also get the openURL token, with the
				// company code as its argument.
				if (!OWN_VIEWER.contains(l.book.comCode)) {
					b.append(" ").append(link(app("openURL", l.book.comCode), "전용 뷰어로 보기"));
				}
				b.append(" ").append(link(app("goDiary", String.valueOf(l.book.id)), "독서 노트")).append(" ")
						.append(link(LIBRARY + "return.html" + q + "&book_id=" + l.book.id, "반납하기")).append("</li>");
			}
			b.append("</ul>");
			break;
		case "setting_infor":
			title = "내 정보";
			b.append("<p>아이디: ").append(esc(user.id)).append("</p><p>이름: ").append(esc(user.name))
					.append("</p><p>회원사: ").append(esc(user.company.name)).append("</p>");
			break;
		case "setting_devicetype":
			title = "등록 기기";
			b.append("<p>").append(user.devices.size()).append(" / ").append(user.maxDevices).append("</p><ul>");
			user.devices.forEach(d -> b.append("<li>").append(d).append("</li>"));
			b.append("</ul>");
			break;
		case "notice":
			title = "공지사항";
			b.append("<ul>");
			notices.values().forEach(n -> b.append("<li>").append(esc(n)).append("</li>"));
			b.append("</ul>");
			break;
		default:
			title = "없는 페이지";
		}
		return html(title, b.toString());
	}

	/** The book as the app's downloadEBook/goPreivew JSON; a preview (no lending) gets the file for preview. */
	String json(Book b, Lending l, String authKey) {
		// Without a lending the file link asks for a preview, and the dates span from now to one
		// day later.
		String file = LIBRARY + "book_file.html?auth_key=" + authKey + "&book_id=" + b.id + (l == null ? "&preview=Y" : "");
		String lend = l == null ? LocalDateTime.now().withNano(0).format(DATE) : l.lendDate;
		String due = l == null ? LocalDateTime.now().withNano(0).plusDays(1).format(DATE) : l.dueDate;
		String[] kv = {"bookidx", "" + b.id, "bookcode", b.code, "bookimage", FILES + "cover/" + b.id + ".jpg",
				"comcode", b.comCode, "contents_pv", b.comCode, "bookname", b.title, "bookauthor", b.author,
				"filename", file, "format", b.format, "filesize", "" + b.file.length(), "type", "" + b.type,
				"bookpubname", b.publisher, "lenddt", lend, "returnduedt", due, "sppid", "SP" + b.id};
		StringBuilder s = new StringBuilder("{");
		// kv holds key, value pairs in order; a double quote in a value becomes a single quote,
		// and nothing else is escaped.
		for (int i = 0; i < kv.length; i += 2) {
			s.append(i == 0 ? "" : ",").append('"').append(kv[i]).append("\":\"").append(kv[i + 1].replace("\"", "'"))
					.append('"');
		}
		return s.append('}').toString();
	}

	static String app(String token, String arg) {
		return "app://" + token + (arg.isEmpty() ? "" : "(" + URLEncoder.encode(arg, UTF_8).replace("+", "%20") + ")");
	}

	static String link(String href, String text) {
		// The href is escaped too, so an & in a query appears as &amp;, which a browser reads back
		// as &.
		return "<a href=\"" + esc(href) + "\">" + esc(text) + "</a>";
	}

	static String html(String title, String body) {
		// Only the title is escaped; body is inserted as given.
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
				+ esc(title) + "</h1>" + body + "</body></html>";
	}

	static String esc(String s) {
		// & is replaced first so the entities added after it are not escaped again; null gives an
		// empty string, and single quotes are left as they are.
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static boolean empty(String s) {
		return s == null || s.isEmpty();
	}

	static File image(File f, String format, Color color, int w, int h) throws IOException {
		// A solid w by h image of one colour, written by ImageIO in format; the file is returned
		// for the caller to keep.
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, w, h);
		g.dispose();
		ImageIO.write(img, format, f);
		return f;
	}

	/** A second of 8 kHz 8-bit mono tone, pitched by n. */
	static byte[] wav(int n) {
		byte[] pcm = new byte[8000];
		for (int i = 0; i < pcm.length; i++) {
			// Unsigned 8-bit samples around the 128 midpoint, between 68 and 188; a larger n steps
			// the sine faster, giving a higher tone.
			pcm[i] = (byte) (128 + 60 * Math.sin(i * n * 0.3));
		}
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.writeBytes("RIFF".getBytes(UTF_8));
		// The RIFF size counts everything after this field: the 36 header bytes that follow plus
		// 8000 samples, which is 8036.
		int32(o, 36 + pcm.length);
		o.writeBytes("WAVEfmt ".getBytes(UTF_8));
		int32(o, 16);
		int32(o, 0x10001); // PCM, mono
		int32(o, 8000);
		// The byte rate is 8000 samples × 1 channel × 1 byte.
		int32(o, 8000);
		int32(o, 0x80001); // block align 1, 8 bits
		o.writeBytes("data".getBytes(UTF_8));
		int32(o, pcm.length);
		o.writeBytes(pcm);
		return o.toByteArray();
	}

	private static void int32(ByteArrayOutputStream o, int v) {
		// Little-endian; write(int) keeps only the low 8 bits of each shifted value.
		o.write(v);
		o.write(v >> 8);
		o.write(v >> 16);
		o.write(v >> 24);
	}

	/** A zip of the entries in order; the first is stored uncompressed (an EPUB's mimetype must be). */
	static void zip(File f, Map<String, byte[]> entries) throws IOException {
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
			boolean first = true;
			for (Map.Entry<String, byte[]> e : entries.entrySet()) {
				ZipEntry entry = new ZipEntry(e.getKey());
				// A STORED entry needs its size and CRC set before putNextEntry, or
				// ZipOutputStream throws ZipException; later entries use the default deflate.
				if (first) {
					CRC32 crc = new CRC32();
					crc.update(e.getValue());
					entry.setMethod(ZipEntry.STORED);
					entry.setSize(e.getValue().length);
					entry.setCrc(crc.getValue());
					first = false;
				}
				z.putNextEntry(entry);
				z.write(e.getValue());
				z.closeEntry();
			}
		}
	}
}
