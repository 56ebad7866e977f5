package com.mileno.B2BLib.ebook0010.viewer;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.widget.TextView;

import com.mileno.B2BLib.ebook0010.R;
import com.mileno.B2BLib.ebook0010.activity.AudioViewerActivity;
import com.mileno.B2BLib.ebook0010.adapter.PlaylistAdapter;
import com.mileno.B2BLib.ebook0010.common.Util;
import com.mileno.B2BLib.ebook0010.model.Book;
import com.mileno.B2BLib.ebook0010.storage.DbController;
import com.markany.drm.xsync.DRMHeader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class AudioViewerTest extends ShelfTest {
	/**
	 * Lays out the lent audio book as the download's type-1 extraction would (which the DRM check
	 * stops for the server's plain zip): its entries (LIST.txt in MS949 naming two tracks, and the
	 * tracks, each behind the DRM marker if marked) in the book's folder, its row in the DB. The
	 * viewer shows the message and closes, the row as it was.
	 */
	private AudioViewerActivity refused(boolean marked, int message) throws Exception {
		server.lend("reader01", 1003);
		File folder = new File(Util.getDefaultPath() + "B1003/");
		folder.mkdirs();
		try (ZipFile zip = new ZipFile(server.books.get(1003L).file)) {
			for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
				try (OutputStream out = new FileOutputStream(new File(folder, entry.getName()))) {
					if (marked && entry.getName().endsWith(".wav")) {
						out.write(DRMHeader.MARKER);
					}
					zip.getInputStream(entry).transferTo(out);
				}
			}
		}
		Files.copy(server.books.get(1003L).file.toPath(), new File(folder, "book.zip").toPath());
		Book book = book(server.books.get(1003L));
		book.setType(1);
		DbController db = new DbController(RuntimeEnvironment.getApplication());
		db.open();
		db.insertBook(book);
		db.close();

		ActivityController<AudioViewerActivity> controller = Robolectric.buildActivity(AudioViewerActivity.class, readFromShelf(1003));
		AudioViewerActivity viewer = controller.setup().get();
		assertEquals(viewer.getString(message), dialogMessage());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(viewer::isFinishing);
		String read = book(1003L).getRecentReadTime();
		controller.pause(); // the viewer closes, its row as it was
		assertEquals(read, book(1003L).getRecentReadTime());
		return viewer;
	}

	/** The viewer takes both titles into its playlist; the playlist view gets them only once the session's DRM check passes. */
	@Test
	public void playingStopsAtTheDrmCheckWithItsError() throws Exception {
		AudioViewerActivity viewer = refused(false, R.string.message_drm_error_not_drm_file);
		PlaylistAdapter playlist = ReflectionHelpers.getField(viewer, "playlistAdapter");
		assertEquals(2, playlist.getCount());
		String[] titles = {"01_첫째 이야기.wav", "02_둘째 이야기.wav"};
		for (int i = 0; i < titles.length; i++) {
			TextView title = playlist.getView(i, null, null).findViewById(R.id.textview_playlist_title);
			assertEquals(titles[i], title.getText().toString());
		}
	}

	/** Marked tracks open as DRM sessions, but with no licence the player gets no file: nothing is saved. */
	@Test
	public void refusedLicenceSavesNoPosition() throws Exception {
		refused(true, R.string.message_error_book_open_failed);
	}
}
