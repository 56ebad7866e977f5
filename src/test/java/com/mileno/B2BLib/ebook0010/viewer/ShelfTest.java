package com.mileno.B2BLib.ebook0010.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import com.mileno.B2BLib.ebook0010.R;
import com.mileno.B2BLib.ebook0010.activity.MyLibraryActivity;
import com.mileno.B2BLib.ebook0010.activity.ServerTest;
import com.mileno.B2BLib.ebook0010.model.Book;
import com.mileno.B2BLib.ebook0010.storage.DbController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;

/**
 * The viewers as the app starts them: reader01 signs in, the library page's download link puts the
 * stand-in server's book on the shelf, and the shelf's read button opens the viewer (Util.openViewer).
 */
public abstract class ShelfTest extends ServerTest {
	@Before
	public void login() {
		signIn();
	}

	/** Downloads the book from the library page and taps its read button; gives the viewer's intent. */
	protected static Intent openFromShelf(long bookId) throws Exception {
		MyLibraryActivity library = Robolectric.buildActivity(MyLibraryActivity.class,
				new Intent().putExtra("MY_INDEX", MyLibraryActivity.MYLIB)).setup().get();
		WebView web = library.findViewById(R.id.webview);
		await(() -> shadowOf(web).getLastLoadedUrl() != null);
		tap(web, link(page(web), "downloadEBook\\(%7B%22bookidx%22%3A%22" + bookId));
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

	/** Runs the main looper, its clock going on, until done holds; network calls answer on other threads. */
	protected static void await(BooleanSupplier done) {
		for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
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
