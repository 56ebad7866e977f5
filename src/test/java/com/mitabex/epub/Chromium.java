/*
 * Starts a headless Chromium process with its own temporary profile and connects to its page
 * target over the DevTools protocol WebSocket, so tests can load pages, run scripts and read back
 * what the page reported. Requests go out through call, which tags each one with a new id and
 * blocks until the listener completes the future stored under that id; eval, open and callback are
 * all built on call. A bridge object installed into every new document collects the page's
 * callbacks as JSON strings, and callback polls that log. close ends the browser and removes the
 * profile directory.
 */
package com.mitabex.epub;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Headless Chromium (Debian's package) driven over the DevTools protocol: the tests' stand-in for the Android WebView.
 * Every page gets a window.namo_bridge that records the page script's callbacks in namo_bridge.log.
 */
final class Chromium implements AutoCloseable {
	/**
	 * Installed before any page script runs, so the page finds namo_bridge ready. onCheckScript
	 * entries are turned into the same JSON shape as onCallback ones, so callback can search both
	 * by callbackName.
	 */
	private static final String BRIDGE = "window.namo_bridge = { log: [],"
			+ " onCallback: function (json) { this.log.push(json); },"
			+ " onCheckScript: function (ready, checksum) { this.log.push(JSON.stringify({ callbackName: 'onCheckScript', ready: ready, checksum: checksum })); } };";

	/**
	 * Also serves as the user data directory, where the browser writes DevToolsActivePort; close
	 * deletes it.
	 */
	private final Path profile = Files.createTempDirectory("chromium");
	private final Process process;
	private final WebSocket socket;
	private final AtomicInteger ids = new AtomicInteger();
	/**
	 * Maps each request id to the future awaiting its reply; the listener removes each entry when
	 * its reply arrives.
	 */
	private final Map<Integer, CompletableFuture<JSONObject>> pending = new ConcurrentHashMap<>();

	Chromium(int width, int height) throws Exception {
		// Port 0 lets the browser choose a free debugging port and record it in the profile.
		// Output is discarded so that an unread pipe cannot block the process.
		process = new ProcessBuilder("chromium", "--headless", "--no-sandbox", "--disable-gpu", "--disable-quic", "--no-first-run",
				"--disable-background-networking", "--disable-component-update", "--disable-sync", "--disable-dev-shm-usage", "--user-data-dir=" + profile,
				"--remote-debugging-port=0", "about:blank").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		File portFile = profile.resolve("DevToolsActivePort").toFile();
		// Waits up to 30 seconds, checking every 50 ms, until the file holds at least two lines;
		// the first line is the port.
		for (long end = System.currentTimeMillis() + 30000; !portFile.exists() || Files.readAllLines(portFile.toPath()).size() < 2; Thread.sleep(50)) {
			if (System.currentTimeMillis() > end) throw new IllegalStateException("chromium did not start");
		}
		HttpClient http = HttpClient.newHttpClient();
		String port = Files.readAllLines(portFile.toPath()).get(0);
		JSONArray targets = new JSONArray(http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/json/list")).build(),
				HttpResponse.BodyHandlers.ofString()).body());
		String url = null;
		// Keeps the WebSocket URL of the last target whose type is page.
		for (int i = 0; i < targets.length(); i++) {
			if ("page".equals(targets.getJSONObject(i).getString("type"))) url = targets.getJSONObject(i).getString("webSocketDebuggerUrl");
		}
		socket = http.newWebSocketBuilder().buildAsync(URI.create(url), new WebSocket.Listener() {
			private final StringBuilder text = new StringBuilder();

			@Override
			public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
				// A message may arrive in several fragments, which are joined until last is true.
				text.append(data);
				if (last) {
					try {
						JSONObject message = new JSONObject(text.toString());
						// Events carry no id, so optInt gives -1, no future matches and the
						// message is dropped.
						CompletableFuture<JSONObject> future = pending.remove(message.optInt("id", -1));
						if (future != null) future.complete(message);
					} catch (Exception ignore) {}
					text.setLength(0);
				}
				// Java's WebSocket delivers messages only on request, so without this call the
				// listener would stop receiving after this fragment.
				webSocket.request(1);
				return null;
			}
		}).join();
		call("Page.enable", new JSONObject());
		call("Emulation.setDeviceMetricsOverride", new JSONObject().put("width", width).put("height", height).put("deviceScaleFactor", 1).put("mobile", false));
		// Applies from the next navigation on, which is why pages are loaded through open rather
		// than into the initial blank page.
		call("Page.addScriptToEvaluateOnNewDocument", new JSONObject().put("source", BRIDGE));
	}

	JSONObject call(String method, JSONObject params) throws Exception {
		int id = ids.incrementAndGet();
		CompletableFuture<JSONObject> future = new CompletableFuture<>();
		// The future is registered before sending, so even a fast reply finds it.
		pending.put(id, future);
		socket.sendText(new JSONObject().put("id", id).put("method", method).put("params", params).toString(), true).join();
		// Fails with a timeout after 30 seconds without a reply.
		JSONObject message = future.get(30, TimeUnit.SECONDS);
		if (message.has("error")) throw new IllegalStateException(method + ": " + message.get("error"));
		return message.getJSONObject("result");
	}

	/** The value of a script run in the page. */
	Object eval(String expression) throws Exception {
		// returnByValue brings the value back as JSON rather than as a remote object handle, and
		// awaitPromise waits for a promise to settle. A result of undefined has no value, so opt
		// gives null.
		JSONObject result = call("Runtime.evaluate", new JSONObject().put("expression", expression).put("returnByValue", true).put("awaitPromise", true));
		if (result.has("exceptionDetails")) throw new IllegalStateException(expression + ": " + result.get("exceptionDetails"));
		return result.getJSONObject("result").opt("value");
	}

	/** Opens a page and waits until it has loaded. */
	void open(String url) throws Exception {
		call("Page.navigate", new JSONObject().put("url", url));
		// Checking the URL as well stops the previous page's complete readyState from ending the
		// wait early.
		for (long end = System.currentTimeMillis() + 30000; !Boolean.TRUE.equals(eval("location.href === " + JSONObject.quote(url)
				+ " && document.readyState === 'complete'")); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) throw new IllegalStateException("not loaded: " + url);
		}
	}

	/** The first callback named so that the page sent since the last call, waiting for it. */
	JSONObject callback(String name) throws Exception {
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			// The log is read whole each time and is never cleared here, so callers that expect a
			// new reply empty namo_bridge.log before triggering it.
			JSONArray log = new JSONArray((String) eval("JSON.stringify(namo_bridge.log)"));
			for (int i = 0; i < log.length(); i++) {
				JSONObject json = new JSONObject(log.getString(i));
				if (name.equals(json.optString("callbackName"))) return json;
			}
		}
		throw new AssertionError("no " + name);
	}

	@Override
	public void close() throws Exception {
		socket.abort();
		// Child processes are ended first so that none outlive the parent and keep writing into
		// the profile.
		process.descendants().forEach(ProcessHandle::destroy);
		process.destroy();
		process.waitFor(10, TimeUnit.SECONDS);
		for (int attempt = 0; attempt < 5 && profile.toFile().exists(); attempt++) {
			try (var files = Files.walk(profile)) {
				// Reverse path order lists each file before its directory, so every directory is
				// empty when it is deleted; at most five passes are made.
				files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
			} catch (Exception e) {
				Thread.sleep(100); // the browser's last files may still be appearing
			}
		}
	}
}
