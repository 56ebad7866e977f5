/*
 * Tests HttpConnection and HttpConnectionLegacy against an in-process loopback server that is
 * started before each test and stopped after it. The serve handler returns all of FILE with status
 * 200, or the slice named by a Range header with status 206. Under /enc it AES-encrypts that slice
 * and marks it with X-WV-ES; under /auth it refuses any request lacking the expected X-Token.
 * checkRangeReads drives both clients through the Conn adapter, so they meet the same
 * expectations. A further test aims HttpConnection at a socket that never responds, to check the
 * timeout.
 */
package udk.android.util.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Byte-range reads (plain and AES-encrypted ranges) against a loopback HTTP server on an ephemeral port. */
@RunWith(RobolectricTestRunner.class)
public class HttpConnectionTest {

	/**
	 * Each byte holds i * 7 truncated to a byte, so neighbouring bytes differ and a range shifted
	 * by one fails the array comparison.
	 */
	private static final byte[] FILE = new byte[1000];
	static {
		for (int i = 0; i < FILE.length; i++) FILE[i] = (byte) (i * 7);
	}

	private HttpServer server;
	private String base;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::serve);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** /enc/.. answers ranges encrypted; /auth/.. wants an X-Token header. */
	private void serve(HttpExchange ex) throws java.io.IOException {
		String path = ex.getRequestURI().getPath();
		Headers out = ex.getResponseHeaders();
		// The token check runs first, so a missing or wrong token gets 403 with no body (length
		// -1).
		if (path.startsWith("/auth") && !"t1".equals(ex.getRequestHeaders().getFirst("X-Token"))) {
			ex.sendResponseHeaders(403, -1);
			ex.close();
			return;
		}
		out.add("Accept-Ranges", "bytes");
		byte[] body = FILE;
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null) {
			// Skips the 6-character "bytes=" prefix and expects a single closed range such as
			// 100-199.
			String[] se = range.substring(6).split("-");
			int s = Integer.parseInt(se[0]), e = Integer.parseInt(se[1]);
			// The end index in a Range header is inclusive, hence e + 1.
			body = Arrays.copyOfRange(FILE, s, e + 1);
			if (path.startsWith("/enc")) {
				try {
					Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
					byte[] key = MessageDigest.getInstance("SHA-256").digest(("wvek" + FILE.length).getBytes());
					cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
					// NoPadding needs whole 16-byte blocks, so the plaintext length is rounded up.
					// For 979–999 (21 bytes) that is 32 bytes from 979; copyOfRange fills with
					// zeros past index 999. The client must decrypt and trim back to 21.
					body = cipher.doFinal(Arrays.copyOfRange(FILE, s, s + (body.length + 15) / 16 * 16));
				} catch (Exception x) {
					throw new java.io.IOException(x);
				}
				out.add("X-WV-ES", "1");
			}
			out.add("Content-Range", "bytes " + s + "-" + e + "/" + FILE.length);
		}
		// The length comes from body, so an encrypted range declares its padded size (32 in the
		// example above), not e - s + 1.
		ex.sendResponseHeaders(range == null ? 200 : 206, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	/**
	 * Gives checkRangeReads one type to call, since the two client classes share these method
	 * shapes but no common type is shown here.
	 */
	interface Conn {
		long open(String url);

		long open(String url, int start, int end);

		int read(byte[] buffer);
	}

	private void checkRangeReads(Conn conn) {
		// Without a range, open returns the full length, 1000; with 100..199 it returns 100 (199 -
		// 100 + 1).
		assertEquals(1000, conn.open(base + "/book.pdf"));
		assertEquals(100, conn.open(base + "/book.pdf", 100, 199));
		byte[] buffer = new byte[60];
		assertEquals(60, conn.read(buffer));
		assertArrayEquals(Arrays.copyOfRange(FILE, 100, 160), buffer);
		// The second read returns only the 40 bytes left in the range, so reads stop at the range
		// end rather than filling the buffer.
		assertEquals(40, conn.read(buffer));
		assertArrayEquals(Arrays.copyOfRange(FILE, 160, 200), Arrays.copyOf(buffer, 40));

		// The encrypted range must come back as the plain bytes 979..999, even though the server
		// sent 32 encrypted bytes.
		assertEquals(21, conn.open(base + "/enc/book.pdf", 979, 999));
		buffer = new byte[21];
		assertEquals(21, conn.read(buffer));
		assertArrayEquals(Arrays.copyOfRange(FILE, 979, 1000), buffer);
	}

	@Test
	public void httpConnectionReadsRangesAndDecryptsEncryptedRanges() {
		final HttpConnection conn = new HttpConnection();
		checkRangeReads(new Conn() {
			public long open(String url) { return conn.open(url); }
			public long open(String url, int s, int e) { return conn.open(url, s, e); }
			public int read(byte[] b) { return conn.read(b); }
		});
		// A 403 answer makes open return 0.
		assertEquals(0, conn.open(base + "/auth/book.pdf"));
		conn.close();
	}

	@Test
	public void httpConnectionGivesUpOnAServerThatNeverAnswers() throws Exception {
		// TIMEOUT is static and shared by every instance, so it is restored in finally to leave
		// other tests unaffected.
		int timeout = HttpConnection.TIMEOUT;
		HttpConnection.TIMEOUT = 500;
		// The socket is bound but never accepted and never written to, so open can only return by
		// timing out. The daemon thread and the 10 s join keep a hung read from stalling the run.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			String url = "http://127.0.0.1:" + silent.getLocalPort() + "/book.pdf";
			Thread reader = new Thread(() -> new HttpConnection().open(url));
			reader.setDaemon(true);
			reader.start();
			reader.join(10000);
			assertFalse(reader.isAlive());
		} finally {
			HttpConnection.TIMEOUT = timeout;
		}
	}

	@Test
	public void httpConnectionLegacyReadsRangesAndSendsRegisteredHeaders() {
		final HttpConnectionLegacy conn = new HttpConnectionLegacy();
		checkRangeReads(new Conn() {
			public long open(String url) { return conn.open(url); }
			public long open(String url, int s, int e) { return conn.open(url, s, e); }
			public int read(byte[] b) { return conn.read(b); }
		});
		String url = base + "/auth/book.pdf";
		assertEquals(0, conn.open(url));
		// Headers registered for this exact URL are sent on later opens, turning the 403 into the
		// full 1000-byte response.
		HttpConnectionLegacy.registerRequestHeadersForUrl(url, Collections.singletonMap("X-Token", "t1"));
		assertEquals(1000, conn.open(url));
		conn.close();
	}
}
