package com.mileno.B2BLib.ebook0010.viewer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.mileno.B2BLib.ebook0010.R;
import com.mileno.B2BLib.ebook0010.activity.MyLibraryActivity;
import com.mileno.B2BLib.ebook0010.activity.ServerTest;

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
		MyLibraryActivity library = openEmptyLibrary();
		WebView web = library.findViewById(R.id.webview);
		tap(web, link(page(web), download(bookId)));
		await(() -> book(bookId) != null);
		return readFromShelf(bookId);
	}

	/** The window of the activity's dialog fragment with the tag, once it shows. */
	protected static ViewGroup dialog(Activity activity, String tag) {
		await(() -> activity.getFragmentManager().findFragmentByTag(tag) != null);
		return (ViewGroup) ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog().getWindow()
				.getDecorView();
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
