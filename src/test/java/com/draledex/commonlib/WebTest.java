/*
 * Checks the servlet helpers against fake requests and responses. Http records parameters,
 * headers, cookies, body bytes and status. Its request() and response() proxies share that one
 * record, so a cookie added through the response comes back from the request's getCookies. Each
 * test builds a fresh Http, hands its proxies to a helper and asserts on the recorded fields. Any
 * files come from the temporary folder through file().
 */
package com.draledex.commonlib;

import static org.junit.Assert.*;

import com.draledex.commonlib.util.json.JSONResponse;
import com.draledex.commonlib.util.web.*;
import java.io.*;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.*;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

/** The servlet helpers against a request and response that the test builds. */
public class WebTest {
	/**
	 * JUnit creates a new folder before each test and deletes it afterwards, so file names only
	 * need to be unique within one test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Records what a servlet helper does with a request/response; unknown calls give defaults. */
	static class Http {
		/**
		 * Values are kept as arrays so that getParameterValues can return them whole, while
		 * getParameter returns only the first one.
		 */
		Map<String, String[]> params = new LinkedHashMap<>();
		Map<String, Object> headers = new LinkedHashMap<>();
		List<Cookie> cookies = new ArrayList<>();
		/**
		 * getWriter and getOutputStream both write here, so a helper may use either one; body()
		 * decodes the bytes as UTF-8.
		 */
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		/**
		 * Stays 200 unless a helper calls setStatus, which is how the partial-PDF check can tell
		 * that 206 was set.
		 */
		int status = 200;

		Http param(String name, String... values) {
			params.put(name, values);
			return this;
		}

		String body() throws Exception {
			return body.toString("UTF-8");
		}

		HttpServletRequest request() {
			return (HttpServletRequest) proxy(HttpServletRequest.class);
		}

		HttpServletResponse response() {
			return (HttpServletResponse) proxy(HttpServletResponse.class);
		}

		Object proxy(Class<?> type) {
			// The handler matches on the method name alone, so all overloads of a name take the
			// same branch.
			return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {type}, (p, m, a) -> {
				switch (m.getName()) {
					case "getParameter": return params.containsKey(a[0]) ? params.get(a[0])[0] : null;
					case "getParameterValues": return params.get(a[0]);
					case "getParameterMap": return params;
					case "getParameterNames": return Collections.enumeration(params.keySet());
					// With no cookies added this returns an empty array, not null.
					case "getCookies": return cookies.toArray(new Cookie[0]);
					case "addCookie": cookies.add((Cookie) a[0]); return null;
					// Values are stored as given, so a date header is held as a Long. Setting or
					// adding a name again replaces the earlier value instead of appending to it.
					case "setHeader": case "addHeader": case "setDateHeader": case "addIntHeader": headers.put((String) a[0], a[1]); return null;
					case "setContentType": headers.put("Content-Type", a[0]); return null;
					case "setStatus": status = (Integer) a[0]; return null;
					// Each call wraps the shared body in a new writer whose text reaches body only
					// when the caller flushes or closes it.
					case "getWriter": return new PrintWriter(new OutputStreamWriter(body, "UTF-8"));
					case "getOutputStream": return new ServletOutputStream() {
						public void write(int b) { body.write(b); }
					};
					case "getHeaderNames": case "getAttributeNames": return Collections.emptyEnumeration();
					case "getMethod": return "GET";
				}
				// Any other method gets a default for its return type: false, 0 or 0L, otherwise
				// null. Void methods therefore do nothing.
				Class<?> r = m.getReturnType();
				if (r == boolean.class) return false;
				return r == int.class ? (Object) 0 : r == long.class ? (Object) 0L : null;
			});
		}
	}

	/**
	 * newFile fails if the name already exists in this test's folder.
	 */
	File file(String name, String text) throws Exception {
		File f = tmp.newFile(name);
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	/**
	 * The stored cookie value must differ from the raw text, so setCookie encodes it and getCookie
	 * decodes it. A cookie that is absent reads as "", not null.
	 */
	@Test
	public void cookiesRoundTripKoreanValues() throws Exception {
		Http http = new Http();
		CookieUtil.setCookie(http.response(), "name", "홍길동 님");
		assertNotEquals("홍길동 님", http.cookies.get(0).getValue());
		assertEquals("홍길동 님", CookieUtil.getCookie(http.request(), "name"));
		assertEquals("", CookieUtil.getCookie(http.request(), "other"));
	}

	@Test
	public void downloadsAndPdfStreamsSendTheFileBytes() throws Exception {
		File f = file("doc.pdf", "%PDF-0123456789");
		Http http = new Http();
		DownloadUtil.downloadFileAsBinaryFile(http.response(), f.getPath(), "책.pdf");
		assertEquals("%PDF-0123456789", http.body());
		assertEquals("attachment; filename=\"책.pdf\"", http.headers.get("Content-Disposition"));
		http = new Http();
		PDFStreamingUtil.writeEntirePDF(f.getPath(), 4, http.response());
		assertEquals("%PDF-0123456789", http.body());
		http = new Http();
		// The file is 15 bytes long, and bytes 5 to 8 inclusive are "0123", hence the 206 status
		// and "bytes 5-8/15".
		PDFStreamingUtil.writeSinglePartOfPDF(f.getPath(), 5, 8, http.response());
		assertEquals(206, http.status);
		assertEquals("bytes 5-8/15", http.headers.get("Content-Range"));
		assertEquals("0123", http.body());
	}

	/**
	 * Controller reads these private fields directly, which it can do because both classes are
	 * nested in WebTest.
	 */
	public static class Member {
		private String name; private int age;
		public void setName(String v) { name = v; }
		public void setAge(int v) { age = v; }
	}

	public static class Controller extends RequestController {
		public void hello(HttpServletRequest req, HttpServletResponse res) throws Exception {
			// getRequestParameter fills a Member from the request parameters; the parameter "30"
			// has to arrive as the int 30 for the JSON check to pass.
			Member m = (Member) getRequestParameter(req, Member.class);
			JSONResponse json = new JSONResponse();
			json.put("name", m.name);
			json.put("age", m.age);
			finalizeJsonResponse(res, json);
		}

		public void file(HttpServletRequest req, HttpServletResponse res) throws Exception {
			finalizeStreamResponse(res, new File(req.getParameter("path")), "report.pdf");
		}
	}

	@Test
	public void controllerDispatchesCommandsToBeansJsonAndStreams() throws Exception {
		Controller c = new Controller();
		c.init();
		// The extra class.name parameter must not change the outcome: the body still has to be
		// exactly the two fields.
		Http http = new Http().param("cmd", "hello").param("name", "Kim").param("age", "30").param("class.name", "x");
		c.service((javax.servlet.ServletRequest) http.request(), http.response());
		assertEquals("{\"name\":\"Kim\",\"age\":30}", http.body());
		File f = file("r.pdf", "pdf bytes");
		http = new Http().param("cmd", "file").param("path", f.getPath());
		c.service((javax.servlet.ServletRequest) http.request(), http.response());
		assertEquals("pdf bytes", http.body());
		assertEquals("application/pdf", http.headers.get("Content-Type"));
		// A cmd that matches no method must leave the body empty.
		http = new Http().param("cmd", "nothing");
		c.service((javax.servlet.ServletRequest) http.request(), http.response());
		assertEquals("", http.body());
		assertTrue(SummaryUtil.getParameterSummary(new Http().param("q", "v1").request()).contains("v1"));
	}

	@Test
	public void pagingAndHtmlHelpers() {
		// The paging markup is only required to link to pages 2 and 10.
		String paging = WebUtil.createPaging(95, 3, 10, 5, "list.jsp?", "page");
		assertTrue(paging, paging.contains("page=10") && paging.contains("page=2"));
		// TEXT_VIEW escapes <, > and quotes and turns the newline into <br>, while HTML_BR_VIEW
		// keeps tags and converts only the newline.
		assertEquals("a&lt;b&gt;<br>&quot;c&quot;", WebUtil.encodeContent("a<b>\n\"c\"", WebUtil.TEXT_VIEW));
		assertEquals("a<b><br>c", WebUtil.encodeContent("a<b>\nc", WebUtil.HTML_BR_VIEW));
		assertEquals("bold", WebUtil.removeTag("<b>bold</b>"));
	}

	@Test
	public void removeTagStripsALongBodyOfManyTags() {
		StringBuilder html = new StringBuilder();
		for (int i = 0; i < 20000; i++) html.append("<br>");
		assertEquals("end", WebUtil.removeTag(html.append("end").toString()));
	}

	@Test
	public void javaScriptIsMinifiedAndUrisAreFound() throws Exception {
		// The comment and the whitespace around operators and braces must be dropped, leaving one
		// line.
		String js = JavaScriptUtil.loadCompressedJs(new ByteArrayInputStream("function add(first, second) {\n  // sum\n  return first + second;\n}\n".getBytes("UTF-8")), "UTF-8");
		assertEquals("function add(first,second){return first+second;}", js);
		List uris = WebResourceUtil.extractUriFromHtml("<img src='a.png'><script src=\"/js/x.js\"></script><a href=\"http://h/p\">x</a>");
		assertTrue(uris.toString(), uris.contains("a.png") && uris.contains("/js/x.js"));
		// A relative URI is resolved against the folder of the base page, not against the page
		// itself.
		assertEquals("http://h/p/img/a.png", WebResourceUtil.testAndCombineHttpUri("img/a.png", "http://h/p/index.html"));
	}

	@Test
	public void scriptsAndRefreshLinksAreFoundInEveryForm() throws Exception {
		assertEquals("http://h/a.js", WebResourceUtil.testAndCombineHttpUri("a.js", "http://h"));
		// A protocol-relative URI takes its scheme from the base, here https.
		assertEquals("https://cdn/a.js", WebResourceUtil.testAndCombineHttpUri("//cdn/a.js", "https://h/p/index.html"));
		assertEquals(Arrays.asList("/next.html"), WebResourceUtil.extractUriFromHtml("<meta http-equiv=\"refresh\" content=\"0; URL=/next.html\">"));
		Files.write(tmp.newFile("x.js").toPath(), "var a=1;".getBytes("UTF-8"));
		File page = tmp.newFile("page.html");
		Files.write(page.toPath(), "<script src=\"x.js\"></script><script>var b=2;</script>".getBytes("UTF-8"));
		// x.js sits in the same temporary folder as the page, so it resolves next to it. Its code
		// comes before the inline script, and each is followed by a newline.
		assertEquals("var a=1;\nvar b=2;\n", WebResourceUtil.readOnlyJavaScript(page.toURI().toString(), "UTF-8"));
	}
}
