/*
 * Checks that both EPUB note popups resize to the height their page reports. For each popup it
 * calls the page's pubtree JavaScript interface off the main thread, as the WebView's bridge
 * would, then runs the main looper and checks the popup's root height.
 */
package com.mileno.B2BLib.ebook0010.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Gravity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.mileno.B2BLib.ebook0010.R;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The EPUB viewer's note popups. */
@RunWith(RobolectricTestRunner.class)
public class NotePopupTest {
	@Test
	public void notePopupsTakeTheHeightTheirPageGives() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout frame = new FrameLayout(activity);
		activity.setContentView(frame);
		// Both popup types go through the same steps, so each must register pubtree on its
		// webview_noteref WebView and resize the same way.
		for (PopupWindow popup : new PopupWindow[] { new ViewerNoterefPopupWindow(activity), new ViewerPopupWindow(activity) }) {
			popup.showAtLocation(frame, Gravity.CENTER, 0, 0);
			// the popup's height script calls window.pubtree.setWindowHeight(the content's CSS height) from the JavaBridge thread
			Object pubtree = shadowOf((WebView) popup.getContentView().findViewById(R.id.webview_noteref)).getJavascriptInterface("pubtree");
			Method method = pubtree.getClass().getMethod("setWindowHeight", float.class);
			// Only methods marked @JavascriptInterface are exposed to page script, so without the
			// annotation the height script could not reach this method.
			assertTrue(method.isAnnotationPresent(JavascriptInterface.class));
			method.setAccessible(true);
			// The call runs on a separate thread and is joined, so any resize must be posted to
			// the main thread; the idle() after it runs that posted work.
			Thread bridge = new Thread(() -> {
				try {
					method.invoke(pubtree, 300.4f);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			});
			bridge.start();
			bridge.join();
			shadowOf(Looper.getMainLooper()).idle();
			// 300 dp of content under the 48 dp close button
			assertEquals(Math.round(348 * activity.getResources().getDisplayMetrics().density), popup.getContentView().getRootView().getLayoutParams().height);
		}
	}
}
