/*
 * Builds two short-lived UI pieces: a single-line text prompt that reports the entered text or an
 * abort to a callback, and a popup menu of titled commands that runs the chosen command's action.
 * The prompt ends through the OK button, the negative button, a cancel, or an editor action, and
 * it asks for the soft keyboard just after the dialog is shown. The menu uses PopupMenu on Android
 * 3.0 and newer and a list AlertDialog otherwise. With a positive timeout, a daemon thread closes
 * the menu on the UI thread if it is still open.
 */
package udk.android.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import udk.android.util.AbortableProcessCallback;
import com.draledex.commonlib.util.AssignChecker;
import udk.android.util.StateObject;
import udk.android.util.SystemUtil;
import udk.android.util.ThreadUtil;
import udk.android.util.vo.menu.MenuCommand;

/**
 * 생성
 */
public class WidgetFactory {

	/**
	 * @param context
	 * @param callback
	 * @param title
	 * @param okText 확인 버튼 텍스트
	 * @param cancelText 취소 버튼 텍스트
	 */
	public static void uiAbortablePrompt(Context context, Integer inputType, Integer imeOptions, String initialText, final AbortableProcessCallback<String,Throwable,Throwable> callback, String title, String okText, String cancelText) {

		final EditText editText = new EditText(context);
		if (inputType != null) editText.setInputType(inputType);
		if (imeOptions != null) editText.setImeOptions(imeOptions);
		// A single line makes Enter and IME actions reach the editor action listener instead of
		// inserting a newline.
		editText.setSingleLine();

		if (initialText != null) editText.setText(initialText);
		editText.setSelectAllOnFocus(true);

		if (SystemUtil.needWhiteBackgroundForTheme(context)) {
			editText.setBackgroundColor(Color.WHITE);
		}

		// An unassigned okText or cancelText falls back to the platform's OK or Cancel string.
		final AlertDialog.Builder builder =
			new AlertDialog.Builder(context)
			.setTitle(title)
			.setView(editText)
			.setPositiveButton(
				AssignChecker.isAssigned(okText) ? okText : context.getString(android.R.string.ok)
				, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.onSuccess(editText.getText().toString());
					}
				}
			)
			.setNegativeButton(
				AssignChecker.isAssigned(cancelText) ? cancelText : context.getString(android.R.string.cancel)
				, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.onAbort(null);
					}
				}
			)
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Back or an outside touch cancels the dialog, which is reported as an abort
					// with null, just like the negative button.
					callback.onAbort(null);
				}
			})
		;

		// The dialog is created before the editor listener so that the listener can dismiss it. A
		// dismiss does not run the cancel listener, so that path reports no abort.
		final AlertDialog dialog = builder.create();

		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// IME action buttons pass a null event. A hardware Enter arrives as both DOWN and
				// UP, and only UP acts, so onSuccess fires once per press.
				if (event == null || event.getAction() == KeyEvent.ACTION_UP) {
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					callback.onSuccess(editText.getText().toString());
				}
				// Consuming every action, DOWN included, keeps the default IME handling from
				// running.
				return true;
			}
		});

		dialog.show();

		// The keyboard request is posted on the EditText, so it runs on the UI thread 100 ms after
		// show().
		editText.postDelayed(new Runnable() {
			@Override
			public void run() {
				(
					(InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE)
				).showSoftInput(editText
						, InputMethodManager.SHOW_IMPLICIT
				);
			}
		}, 100);
	}

	/**
	 * @param button
	 * @param options
	 */
	public static void uiPopupMenu(final View button, final List<MenuCommand> options) {
		// A timeout of 0 turns off auto-dismiss.
		uiPopupMenu(button, options, 0);
	}

	/**
	 * @param button
	 * @param options
	 */
	public static void uiPopupMenu(final View button, final List<MenuCommand> options, final long timeout) {

		Context context = button.getContext();

		// Actions are keyed by title. If two commands share the title "Open", the later action
		// overwrites the earlier one, so both popup entries run it.
		Map<CharSequence, Runnable> actions = new HashMap<CharSequence, Runnable>();
		for (MenuCommand command : options) {
			actions.put(command.getTitle(), command.getAction());
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { // 안드로이드 3.0+
			PopupMenu popupMenu = new PopupMenu(context, button);
			for (MenuCommand command : options) {
				popupMenu.getMenu().add(command.getTitle());
			}
			popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					actions.get(item.getTitle()).run();
					return true;
				}
			});
			// The dismiss listener sets this flag, and the timeout thread reads it.
			final StateObject<Boolean> dismissed = new StateObject<Boolean>(false);
			popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
				@Override
				public void onDismiss(PopupMenu menu) {
					dismissed.value = true;
				}
			});
			popupMenu.show();

			// 타임 아웃
			if (timeout > 0) {
				Thread dismissChecker = new Thread() {
					@Override
					public void run() {
						ThreadUtil.sleepQuietly(timeout);
						// If the user closed the menu before the timeout, nothing is posted.
						// Otherwise the dismiss runs on the UI thread through button.post.
						if (!dismissed.value) {
							button.post(new Runnable() {
								@Override
								public void run() {
									popupMenu.dismiss();
								}
							});
						}
					}
				};
				// As a daemon, the thread does not keep the process alive while it sleeps.
				dismissChecker.setDaemon(true);
				dismissChecker.start();
			}
		} else {
			// The titles come from the HashMap's key set, so the list order may differ from the
			// options order, and duplicate titles appear only once.
			final CharSequence[] titles = actions.keySet().toArray(new CharSequence[0]);

			final AlertDialog.Builder builder =
							new AlertDialog.Builder(context)
							.setItems(titles, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogMenu, int which) {
									// which indexes the same titles array that was given to
									// setItems, so the lookup matches the row that was tapped.
									actions.get(titles[which]).run();
								}
							});
			final AlertDialog dialogMenu = builder.show();

			// 타임 아웃
			if (timeout > 0) {
				Thread dismissChecker = new Thread() {
					@Override
					public void run() {
						ThreadUtil.sleepQuietly(timeout);
						if (dialogMenu.isShowing()) {
							button.post(new Runnable() {
								@Override
								public void run() {
									dialogMenu.dismiss();
								}
							});
						}
					}
				};
				dismissChecker.setDaemon(true);
				dismissChecker.start();
			}
		}
	}
}
