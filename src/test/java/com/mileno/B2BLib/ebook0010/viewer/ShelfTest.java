package com.mileno.B2BLib.ebook0010.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;
import android.widget.ListView;

import booklending.BookLendingServer;

import com.mileno.B2BLib.ebook0010.R;
import com.mileno.B2BLib.ebook0010.activity.MyLibraryActivity;
import com.mileno.B2BLib.ebook0010.common.Sync;
import com.mileno.B2BLib.ebook0010.model.Book;
import com.mileno.B2BLib.ebook0010.storage.DbController;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The viewers as the app starts them: a user logs in, the library page's download link puts the
 * stand-in server's book on the shelf, and the shelf's read button opens the viewer (Util.openViewer).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShelfTest.ManagedDialogs.class)
public abstract class ShelfTest {
	/** Activity.showDialog(id, args) as Android runs it, through onCreateDialog(id, args) (Robolectric's calls onCreateDialog(id)). */
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity {
		@RealObject
		private Activity real;

		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			return reflector(ActivityDialogs.class, real).showDialog(id, args);
		}
	}

	@ForType(Activity.class)
	interface ActivityDialogs {
		@Direct
		boolean showDialog(int id, Bundle args);
	}

	protected BookLendingServer server;

	@Before
	public void login() throws Exception {
		server = BookLendingServer.start(new File("target/booklending"));
		// on Wi-Fi, so that downloads don't ask about the mobile network
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		int[] what = {0};
		new Sync(Robolectric.setupActivity(Activity.class)).registerDevice(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				what[0] = msg.what;
			}
		}, "reader02", "pass0202", "ypbooks");
		await(() -> what[0] == Sync.PROCESS_AFTER_LOGIN);
	}

	/** Downloads the book from the library page and taps its read button; gives the viewer's intent. */
	protected static Intent openFromShelf(long bookId) throws Exception {
		MyLibraryActivity library = Robolectric.buildActivity(MyLibraryActivity.class,
				new Intent().putExtra("MY_INDEX", MyLibraryActivity.MYLIB)).setup().get();
		WebView web = library.findViewById(R.id.webview);
		String page;
		try (InputStream in = new URL(shadowOf(web).getLastLoadedUrl()).openStream()) {
			page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		Matcher m = Pattern.compile("href=\"(app://downloadEBook[^\"]*bookidx%22%3A%22" + bookId + "%22[^\"]*)\"").matcher(page);
		if (!m.find()) {
			fail("no download of " + bookId);
		}
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, m.group(1).replace("&amp;", "&").replace("&quot;", "\""));
		DbController db = new DbController(library);
		await(() -> {
			db.open();
			Book book = db.getBook(bookId);
			db.close();
			return book != null;
		});
		return readFromShelf(bookId);
	}

	/** Taps the read button of the book on the shelf; gives the viewer's intent. */
	protected static Intent readFromShelf(long bookId) {
		MyLibraryActivity library = Robolectric.buildActivity(MyLibraryActivity.class,
				new Intent().putExtra("MY_INDEX", MyLibraryActivity.MYLIB)).setup().get();
		ListView shelf = library.findViewById(R.id.mylib_listview);
		await(() -> shelf.getAdapter().getCount() > 0);
		shelf.getAdapter().getView(0, null, shelf).findViewById(R.id.button_view).performClick();
		Intent intent = shadowOf(library).getNextStartedActivity();
		assertEquals(bookId, intent.getLongExtra("BOOK_ID", -1));
		return intent;
	}

	/** Runs the main looper until done holds; network calls answer on other threads. */
	protected static void await(BooleanSupplier done) {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		if (!done.getAsBoolean()) {
			fail("timed out");
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
