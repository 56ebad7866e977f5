package com.mileno.B2BLib.ebook0010.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.mileno.B2BLib.ebook0010.R;
import com.mileno.B2BLib.ebook0010.common.DateUtil;
import com.mileno.B2BLib.ebook0010.common.Util;
import com.mileno.B2BLib.ebook0010.model.Book;
import com.mileno.B2BLib.ebook0010.storage.DbController;

import booklending.BookLendingServer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.reflector.ForType;

/** Runs the app against the book-lending stand-in (stubs/java/booklending), started once per JVM. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerTest.ManagedDialogs.class)
public abstract class ServerTest {
	/**
	 * Robolectric's Activity shadow makes a managed dialog with onCreateDialog(int) alone; the app's activities
	 * override onCreateDialog(int, Bundle), which Android's showDialog calls: this lets Android's own run (and its
	 * removeDialog).
	 */
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity {
		@Implementation
		protected void showDialog(int id) {
			showDialog(id, null);
		}

		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			return reflector(Direct.class, realActivity).showDialog(id, args);
		}

		@Implementation
		protected void removeDialog(int id) {
			reflector(Direct.class, realActivity).removeDialog(id);
		}

		@ForType(Activity.class)
		interface Direct {
			@org.robolectric.util.reflector.Direct
			boolean showDialog(int id, Bundle args);

			@org.robolectric.util.reflector.Direct
			void removeDialog(int id);
		}
	}

	protected static BookLendingServer server;

	@Before
	public void startServer() throws Exception {
		server = BookLendingServer.start(new File("target/booklending"));
	}

	/** Runs the main looper, its clock going on, until done holds; the app's network calls answer on other threads. */
	protected static void await(BooleanSupplier done) {
		for (int i = 0; !done.getAsBoolean(); i++) {
			if (i == 2000) {
				System.out.println("requests: " + server.log);
				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The message of the alert dialog shown last, once one shows; the dialog is dismissed. */
	protected static String dialogMessage() {
		await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
		TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		ShadowDialog.getLatestDialog().dismiss();
		return message.getText().toString();
	}

	protected static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** The next activity the given one started, once it starts one. */
	protected static Intent started(Activity activity) {
		await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	/** reader01 signs in through the home deep link (the launcher given its data); the device is on Wi-Fi. */
	protected static MainWebViewActivity signIn() {
		Uri link = Uri.parse("anyangebook://main?id=reader01&name=홍길동&client_code=ktebook");
		MainWebViewActivity home = Robolectric.buildActivity(MainWebViewActivity.class, new Intent(Intent.ACTION_VIEW, link))
				.setup().get();
		WebView web = home.findViewById(R.id.webview);
		await(() -> shadowOf(web).getLastLoadedUrl() != null);
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
				0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		return home;
	}

	/** The library on its shelf (MYLIB), its page loaded. */
	protected static MyLibraryActivity openLibrary() {
		MyLibraryActivity library = Robolectric.buildActivity(MyLibraryActivity.class,
				new Intent().putExtra("MY_INDEX", MyLibraryActivity.MYLIB)).setup().get();
		WebView web = library.findViewById(R.id.webview);
		await(() -> shadowOf(web).getLastLoadedUrl() != null);
		return library;
	}

	/** The library opened with an empty shelf, once the server's reading list is taken in (it empties the shelf). */
	protected static MyLibraryActivity openEmptyLibrary() {
		MyLibraryActivity library = openLibrary();
		TextView status = library.findViewById(R.id.showstatus);
		await(() -> status.getText().toString().equals("읽고있는 도서가 없습니다."));
		return library;
	}

	/** The token of the library page's download link for the book. */
	protected static String download(long bookId) {
		return "downloadEBook\\(%7B%22bookidx%22%3A%22" + bookId;
	}

	/** The book as the app's DB keeps it (null if none). */
	protected static Book book(long id) {
		DbController db = new DbController(RuntimeEnvironment.getApplication());
		db.open();
		try {
			return db.getBook(id);
		} finally {
			db.close();
		}
	}

	/** reader01's lending of the book on the server. */
	protected static BookLendingServer.Lending lent(long bookId) {
		return server.lending(server.users.get("reader01"), String.valueOf(bookId));
	}

	/** Hands the WebView's client a link of its page, as a tap on it does. */
	protected static void tap(WebView web, String link) {
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
	}

	/** Fetches the page the WebView loaded last, as the WebView would. */
	protected static String page(WebView webView) throws Exception {
		String url = shadowOf(webView).getLastLoadedUrl();
		assertNotNull(url);
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The target of the page's first link that carries the token, as the WebView hands it to its client. */
	protected static String link(String page, String token) {
		Matcher m = Pattern.compile("href=\"([^\"]*" + token + "[^\"]*)\"").matcher(page);
		if (!m.find()) {
			fail(token + " not in " + page);
		}
		return m.group(1).replace("&amp;", "&").replace("&quot;", "\"");
	}

	/** The book as the library's download stores it, as a rental. */
	protected static Book book(BookLendingServer.Book lent) {
		Book book = new Book();
		book.setBookId(lent.id);
		book.setBookDetailId(lent.code);
		book.setTitle(lent.title);
		book.setAuthor(lent.author);
		book.setPublisher(lent.publisher);
		book.setComCode(lent.comCode);
		book.setContentsPV(lent.comCode);
		book.setFileExt(lent.format);
		book.setFilePath(Util.getDefaultPath() + lent.code + "/book." + lent.format);
		book.setThumbnailPath("");
		book.setThumbnailExt("jpg");
		book.setDetailImagePath("");
		book.setDetailImageExt("");
		book.setLinkUrl("");
		book.setCreatedTime(DateUtil.now());
		book.setOwnedTime(DateUtil.now());
		book.setProduct(2);
		book.setDueTime(DateUtil.toFormattedString(new DateTime().plusDays(3)));
		return book;
	}
}
