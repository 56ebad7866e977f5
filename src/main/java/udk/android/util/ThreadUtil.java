package udk.android.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * UI 스레드와 백그라운드 스레드 사이의 실행 도우미.
 */
public class ThreadUtil {

	public static void sleepQuietly(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ignore) {
		}
	}

	/** lock 의 모니터를 가진 채로 불러야 한다. */
	public static void waitQuietly(Object lock, long millis) {
		try {
			lock.wait(millis);
		} catch (InterruptedException ignore) {
		}
	}

	public static boolean isUiThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	/** UI 스레드라면 바로, 아니면 UI 스레드에 넘겨 실행한다. */
	public static void checkAndRunOnUiThread(Runnable runnable) {
		if (isUiThread()) runnable.run();
		else new Handler(Looper.getMainLooper()).post(runnable);
	}

	/** UI 스레드라면 새 스레드에서 돌리고 끝날 때까지 기다린다. 아니면 바로 실행한다. */
	public static void checkAndRunOnBackgroundThreadWithJoin(Runnable runnable) {
		if (!isUiThread()) {
			runnable.run();
			return;
		}
		Thread thread = new Thread(runnable);
		thread.start();
		try {
			thread.join();
		} catch (InterruptedException ignore) {
		}
	}

	/** 어느 스레드에서든 부를 수 있다. */
	public static void backgroundExecuteWithProgressDialog(final Context context, final String message, final Runnable background, final Runnable onDone) {
		checkAndRunOnUiThread(new Runnable() {
			public void run() {
				uiBackgroundExecuteWithProgressDialog(context, message, background, onDone);
			}
		});
	}

	/** UI 스레드에서 진행 대화상자를 띄우고 background 를 돌린 뒤, 대화상자를 닫고 UI 스레드에서 onDone 을 실행한다. */
	public static void uiBackgroundExecuteWithProgressDialog(Context context, String message, final Runnable background, final Runnable onDone) {
		final ProgressDialog dialog = ProgressDialog.show(context, null, message, true, false);
		new Thread() {
			public void run() {
				try {
					background.run();
				} catch (Throwable t) {
					LogUtil.e(t);
				}
				checkAndRunOnUiThread(new Runnable() {
					public void run() {
						if (dialog.isShowing()) dialog.dismiss();
						if (onDone != null) onDone.run();
					}
				});
			}
		}.start();
	}
}
