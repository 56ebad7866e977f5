/*
 * Drives MediaPlayView under Robolectric against ShadowMediaPlayer, which is given a 4000 ms
 * length for one file URI. The tests move the main looper's clock by hand through idle, so
 * completions and section checks fire at known times. The first test runs a repeat count, pause
 * and resume, a section repeat and an unreadable source in sequence on one view. The second test
 * checks that a later early stop clears the completion flag.
 */
package udk.android.widget.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayViewTest {

	@Test
	public void playsRepeatsSectionsAndStopsWhenDone() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Uri media = Uri.parse("file:///sdcard/track.mp3");
		// Without this media info the shadow player has no length for the URI: 4000 ms duration, 0
		// ms preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, media), new ShadowMediaPlayer.MediaInfo(4000, 0));
		MediaPlayView view = new MediaPlayView(activity);
		final List<String> events = new ArrayList<String>();
		view.addListener(new MediaPlayView.Listener() {
			public void onActivated(MediaPlayView v) { events.add("activated"); }
			public void onDeactivated(MediaPlayView v) { events.add("deactivated"); }
			public void onPlayStateChanged(MediaPlayView v) { events.add("state"); }
		});

		// two passes, then done
		view.playMedia(media, false, 0, 2);
		// Lets the prepare and start callbacks that the shadow posts on the main looper run.
		idle(10);
		assertTrue(view.isMediaActivated() && view.isPlaying());
		assertEquals(4000, view.getDuration());
		// 4100 ms passes the end of the first 4000 ms pass; with a count of 2 the view is expected
		// to stay active for the second.
		idle(4100);
		assertTrue(view.isMediaActivated());
		// At 8110 ms in all, the second pass has ended as well, past 2 × 4000 ms.
		idle(4000);
		assertFalse(view.isMediaActivated());
		assertTrue(view.isPlayCompletion());
		assertEquals("activated", events.get(0));
		assertEquals("deactivated", events.get(events.size() - 1));

		view.playMedia(media, false);
		idle(10);
		view.pauseMedia();
		assertFalse(view.isPlaying());
		view.resumeMedia();
		assertTrue(view.isPlaying());

		// section 1000..2000: before the start it jumps to the start, past the end back to the start
		view.setSectionRepeatStart(1000, true);
		idle(10);
		// The position was below 1000, so starting the section with true is expected to jump play
		// to 1000.
		assertTrue(view.getCurrentPosition() >= 1000);
		view.setSectionRepeatEnd(2000, false);
		view.setSectionRepeatEnd(500, false);
		assertEquals("an end before the start is ignored", 2000, view.getSectionRepeatEnd());
		// From about 1000, 1800 ms more runs past the 2000 end, so the check is expected to report
		// a section repeat.
		idle(1800);
		assertTrue(view.checkSectionRepeat());
		idle(10);
		// After the jump back to 1000, 10 ms more leaves the position well under 1500.
		assertTrue(view.getCurrentPosition() < 1500);
		idle(3000);
		assertTrue("completion inside a section repeat goes on", view.isMediaActivated());

		// No media info was added for this URI, so the shadow has no data for it.
		view.playMedia(Uri.parse("file:///sdcard/missing.mp3"), false);
		assertFalse("an unreadable source is dropped", view.isMediaActivated());
	}

	@Test
	public void anEarlyStopAfterACompletedPlayIsNoCompletion() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Uri media = Uri.parse("file:///sdcard/track.mp3");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, media), new ShadowMediaPlayer.MediaInfo(4000, 0));
		MediaPlayView view = new MediaPlayView(activity);
		view.playMedia(media, false);
		idle(4100);
		assertTrue(view.isPlayCompletion());

		view.playMedia(media, false);
		idle(1000);
		// Stops the second play at about 1000 ms of 4000, so the completion left from the first
		// play must not still read true.
		view.uiDeactivateMedia(true);
		assertFalse(view.isPlayCompletion());
	}

	/**
	 * Moves the paused main looper's clock on by millis and runs each task that falls due by then.
	 */
	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
