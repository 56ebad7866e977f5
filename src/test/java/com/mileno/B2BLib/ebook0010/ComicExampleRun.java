package com.mileno.B2BLib.ebook0010;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Runs ComicExample under Robolectric and prints what it shows. Not part of the normal test run
 * (the name matches no surefire pattern): mvn -q test -Dtest=ComicExampleRun
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComicExampleRun {
	@Test
	public void run() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		for (String line : ComicExample.run(activity)) {
			System.out.println(line);
		}
	}
}
