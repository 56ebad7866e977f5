package com.mileno.B2BLib.ebook0010;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import booklending.BookLendingServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * README's start command (not part of the test run): starts the book-lending stand-in and the launcher
 * activity that the manifest names in Robolectric, follows the activities it hands on to, prints the texts the last screen
 * shows and saves it as target/screen.png. -Dapp.data=URI and -Dapp.extra.NAME=VALUE set the
 * intent's data and string extras; a local file's URI (e.g. a PDF) goes to the activity that views its type.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		BookLendingServer.start(new File("target/booklending"));
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		String data = System.getProperty("app.data"), type = data == null ? null : URLConnection.guessContentTypeFromName(data);
		Intent intent = pm.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		if (type != null) {
			// a local file goes to the activity whose VIEW filter takes its type
			intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(data), type).setPackage(intent.getPackage());
			intent.setClassName(intent.getPackage(), pm.resolveActivity(intent, 0).activityInfo.name);
		} else if (data != null) {
			intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(data));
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
			// lets the screen settle: the server's answers come back on other threads, and frames are
			// drawn as a display would, so that animations (the cover's fade) run their course
			View decor = activity.getWindow().getDecorView();
			Bitmap frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			for (int t = 0; t < 150; t++) {
				ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
				ReflectionHelpers.setField(ReflectionHelpers.getField(decor, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
				decor.draw(new Canvas(frame));
				Thread.sleep(20);
			}
			intent = activity.isFinishing() ? shadowOf(activity).getNextStartedActivity() : null;
		}
		return activity;
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof WebView) {
			System.out.println("  WebView: " + shadowOf((WebView) view).getLastLoadedUrl());
		} else if (view instanceof Spinner) {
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
