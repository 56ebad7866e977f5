package com.mileno.B2BLib.ebook0010;

import android.content.Intent;

import com.mileno.B2BLib.ebook0010.activity.OriginalImageActivity;
import com.mileno.B2BLib.ebook0010.activity.PopupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The activities that only Util starts (the job tests start the others) can be created from the intent
 * their Util caller builds, and closed.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityCreateTest {
	@Test
	public void createsFromCallersIntent() {
		Robolectric.buildActivity(PopupActivity.class).setup().pause().stop().destroy();
		Robolectric.buildActivity(OriginalImageActivity.class, new Intent().putExtra("IMAGE_PATH", "/nonexistent.png"))
				.setup().pause().stop().destroy();
	}
}
