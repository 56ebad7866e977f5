package com.mileno.B2BLib.ebook0010;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * README's start command (not part of the test run): starts the launcher activity that the manifest
 * names in Robolectric, follows the activities it hands on to, prints the texts the last screen
 * shows and saves it as target/screen.png. -Dapp.data=URI and -Dapp.extra.NAME=VALUE set the
 * intent's data and string extras.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		if (System.getProperty("app.data") != null) {
			intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(System.getProperty("app.data")));
		}
		for (Map.Entry<Object, Object> property : System.getProperties().entrySet()) {
			String key = property.getKey().toString();
			if (key.startsWith("app.extra.")) {
				intent.putExtra(key.substring("app.extra.".length()), property.getValue().toString());
			}
		}
		Activity activity = show(intent);
		System.out.println("Screen: " + activity.getClass().getSimpleName());
		printTexts(activity.getWindow().getDecorView());
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screen.png");
	}

	/** Starts the activity, then each activity it hands on to while it finishes; returns the last. */
	static Activity show(Intent intent) throws Exception {
		Activity activity = null;
		for (int i = 0; i < 5 && intent != null; i++) {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			activity = Robolectric.buildActivity(type, intent).setup().get();
			ShadowLooper.idleMainLooper();
			intent = activity.isFinishing() ? shadowOf(activity).getNextStartedActivity() : null;
		}
		return activity;
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof Spinner) {
			System.out.println("  Spinner: " + ((Spinner) view).getSelectedItem());
		} else if (view instanceof TextView) {
			TextView textView = (TextView) view;
			String text = textView.getText().length() > 0 ? textView.getText().toString()
					: textView.getHint() != null ? "(" + textView.getHint() + ")" : "";
			if (!text.isEmpty()) {
				System.out.println("  " + view.getClass().getSimpleName() + ": " + text);
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
