/*
 * User notices that may be called from any thread. Each method moves to the UI thread through
 * ThreadUtil.checkAndRunOnUiThread before it builds a Toast or an AlertDialog.
 */
package udk.android.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import udk.android.util.ThreadUtil;

/** 사용자에게 알리기. 어느 스레드에서든 부를 수 있다. */
public class Alerter {

	public static void shortNotice(final Context context, final CharSequence text) {
		ThreadUtil.checkAndRunOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(context, text, Toast.LENGTH_LONG).show();
			}
		});
	}

	/** 버튼이 최대 셋인 대화상자. 글이 비어 있는 버튼은 두지 않는다. 누르면 대화상자를 닫고 그 버튼의 listener 를 부른다. */
	public static void current(final Context context, final String message, final String title, final String button1, final String button2,
			final View.OnClickListener listener1, final View.OnClickListener listener2, final String button3, final View.OnClickListener listener3) {
		ThreadUtil.checkAndRunOnUiThread(new Runnable() {
			public void run() {
				// Not cancelable, so the back key and outside touches don't close it; only its
				// buttons do.
				final AlertDialog dialog = new AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(false).create();
				String[] texts = { button1, button2, button3 };
				final View.OnClickListener[] listeners = { listener1, listener2, listener3 };
				int[] whiches = { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL };
				for (int i = 0; i < texts.length; i++) {
					// A null text leaves that slot without a button; button1 is positive, button2
					// negative and button3 neutral.
					if (texts[i] == null) continue;
					final View.OnClickListener listener = listeners[i];
					dialog.setButton(whiches[i], texts[i], new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface d, int which) {
							// The listener receives the Button view that was pressed; with a null
							// listener, the button just closes the dialog as AlertDialog buttons
							// do.
							if (listener != null) listener.onClick(dialog.getButton(which));
						}
					});
				}
				dialog.show();
			}
		});
	}
}
