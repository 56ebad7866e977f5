package com.mileno.B2BLib.ebook0010.viewer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.mileno.B2BLib.ebook0010.R;
import com.mileno.B2BLib.ebook0010.activity.MyLibraryActivity;
import com.mileno.B2BLib.ebook0010.activity.ServerTest;
import com.mileno.B2BLib.ebook0010.model.Book;
import com.mileno.B2BLib.ebook0010.storage.DbController;

import org.junit.Before;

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
		MyLibraryActivity library = openLibrary();
		WebView web = library.findViewById(R.id.webview);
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
		MyLibraryActivity library = openLibrary();
		ListView shelf = library.findViewById(R.id.mylib_listview);
		await(() -> shelf.getAdapter().getCount() > 0);
		shelf.getAdapter().getView(0, null, shelf).findViewById(R.id.button_view).performClick();
		Intent intent = shadowOf(library).getNextStartedActivity();
		assertEquals(bookId, intent.getLongExtra("BOOK_ID", -1));
		return intent;
	}
}
