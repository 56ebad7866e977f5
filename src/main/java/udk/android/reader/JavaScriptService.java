/*
 * Single worker thread that feeds the native JavaScript engine. Each dispatch and execute method
 * wraps a native call in a Runnable and queues it through requestJob. run takes the jobs from the
 * queue in FIFO order, one at a time. The native side calls back into the callback methods for
 * dialogs, debug output and page access. Jobs are accepted only after dispatchEventAppInited has
 * set inited and only while LibConfiguration.USE_JAVASCRIPT is on. requestEnd stops the loop once
 * the queue is drained.
 */
package udk.android.reader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.URL;
import java.util.LinkedList;

import udk.android.jni.NativeLibraryService;
import udk.android.reader.env.LibConfiguration;
import udk.android.reader.pdf.PDF;
import udk.android.reader.pdf.form.FormService;
import udk.android.reader.res.Message;
import com.draledex.commonlib.util.AssignChecker;
import com.draledex.commonlib.util.IOUtil;
import udk.android.util.LogUtil;
import udk.android.util.State;
import udk.android.util.StateObject;

public class JavaScriptService extends Thread {

	/**
	 * alertType values compared in callbackAlert.
	 */
	private static final int ALERT_TYPE_OK = 0;
	private static final int ALERT_TYPE_OKCANCEL = 1;
	private static final int ALERT_TYPE_YESNO = 2;
	private static final int ALERT_TYPE_YESNOCANCEL = 3;
	private static final int ALERT_TYPE_CUSTOM_MESSAGE_TO_EXTERNAL_APP = 10;
	private static final int ALERT_TYPE_CUSTOM_MESSAGE_TO_INTERNAL_APP = 11;
	/**
	 * Codes returned from callbackAlert.
	 */
	private static final int ALERT_RETURN_OK = 1;
	private static final int ALERT_RETURN_CANCEL = 2;
	private static final int ALERT_RETURN_NO = 3;
	private static final int ALERT_RETURN_YES = 4;

	static {
		// Runs once when the class loads, before any native method below can be called.
		NativeLibraryService.initEzpdfJs();
	}

	private native void nativeExecuteScriptWithCurrentDocument(String script);

	private native void nativeNotifyDocumentClosed(String openTimeUid);

	private native void nativeNotifyFieldScriptExcute(String fieldName, String value, String changeExDict,
			String script);

	private native boolean nativeNotifyAppInited(String ezpdfJsCode);

	private native void nativeNotifyDocumentOpened(String openTimeUid);

	private native void nativeNotifyAppDestroyed();

	/**
	 * FIFO queue shared between calling threads and run. All access goes through this list's own
	 * monitor, which also carries the wait/notify wake-up.
	 */
	private LinkedList<Runnable> execReqs;

	ReaderAppContext rac;

	/**
	 * Gates requestJob. It is set true just before the init job is queued, and afterwards holds
	 * the native init result.
	 */
	private boolean inited;

	private boolean continueLoop;

	/**
	 * Long.MAX_VALUE makes the idle wait effectively unbounded, so only notify wakes the loop.
	 */
	private long threadSleepTerm;
	
	protected JavaScriptService(ReaderAppContext rac) {
		this.rac = rac;
		this.execReqs = new LinkedList<Runnable>();
	}

	/**
	 * A null job, or any job arriving before init or with JavaScript disabled, is dropped. notify
	 * still fires, which is how requestEnd wakes an idle loop.
	 */
	private void requestJob(Runnable execReq) {
		synchronized (this.execReqs) {
			if (execReq != null && this.inited && LibConfiguration.USE_JAVASCRIPT) {
				this.execReqs.addLast(execReq);
			}

			this.execReqs.notify();
		}
	}

	/**
	 * The two custom types skip the dialog. title is used as the document lookup key, and msg goes
	 * to that document's viewer. The result is NO when no document is found and YES otherwise.
	 * Every other type shows a dialog on the UI thread while this thread polls every 100 ms until
	 * a handler sets confirmed, so the caller must not be the UI thread. Example: with
	 * YESNOCANCEL, tapping the neutral button returns CANCEL (2).
	 */
	public int callbackAlert(final String msg, int type, final int alertType, final String title) {
		if (alertType == ALERT_TYPE_CUSTOM_MESSAGE_TO_EXTERNAL_APP || alertType == ALERT_TYPE_CUSTOM_MESSAGE_TO_INTERNAL_APP) {
			PDF doc = this.rac.getActiveDoc(title);

			if (doc == null) {
				return ALERT_RETURN_NO;
			}

			if (alertType == ALERT_TYPE_CUSTOM_MESSAGE_TO_EXTERNAL_APP) {
				doc.getViewer().jsMessageCallbackExternal(msg);
			} else if (alertType == ALERT_TYPE_CUSTOM_MESSAGE_TO_INTERNAL_APP) {
				doc.getViewer().jsMessageCallbackInternal(msg);
			}

			return ALERT_RETURN_YES;
		}

		final StateObject<Integer> resultType = new StateObject<Integer>(ALERT_RETURN_OK);
		final StateObject<Boolean> confirmed = new StateObject<Boolean>(false);

		this.rac.runOnUIThread(new Runnable() {

			@Override
			public final void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(JavaScriptService.this.rac.getUIContext()).setMessage(msg);
				// The positive button reads CONFIRM and yields OK (1) for the OK types; for the
				// YES/NO types it reads YES and yields YES (4).
				AlertDialog alert = builder.setPositiveButton((alertType == ALERT_TYPE_OK || alertType == ALERT_TYPE_OKCANCEL ? Message.CONFIRM
						: Message.YES), new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {
						if (alertType == ALERT_TYPE_OK || alertType == ALERT_TYPE_OKCANCEL) {
							resultType.value = ALERT_RETURN_OK;
						} else {
							resultType.value = ALERT_RETURN_YES;
						}

						confirmed.value = (true);
					}
				}).create();

				// Back-cancel also counts as an answer. It is only reachable when
				// setCancelable(true) below applies, which is for OKCANCEL and YESNOCANCEL.
				alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						resultType.value = ALERT_RETURN_CANCEL;

						confirmed.value = (true);
					}
				});

				if (AssignChecker.isAssigned(title)) {
					alert.setTitle(title);
				}

				// Only the YES/NO types get a NO button.
				if (alertType == ALERT_TYPE_YESNO || alertType == ALERT_TYPE_YESNOCANCEL) {
					alert.setButton(AlertDialog.BUTTON_NEGATIVE, Message.NO, new DialogInterface.OnClickListener() {

						@Override
						public final void onClick(DialogInterface dialog, int which) {
							resultType.value = ALERT_RETURN_NO;

							confirmed.value = (true);
						}
					});
				}

				// The cancel types get a neutral CANCEL button and allow back-cancel. The others
				// are non-cancelable, so a button must be tapped.
				if (alertType == ALERT_TYPE_OKCANCEL || alertType == ALERT_TYPE_YESNOCANCEL) {
					alert.setCancelable(true);

					alert.setButton(AlertDialog.BUTTON_NEUTRAL, Message.CANCEL, new DialogInterface.OnClickListener() {

						@Override
						public final void onClick(DialogInterface dialog, int which) {
							resultType.value = ALERT_RETURN_CANCEL;

							confirmed.value = (true);
						}
					});
				} else {
					alert.setCancelable(false);
				}

				alert.show();
			}
		});

		while (!confirmed.value) {
			try {
				Thread.sleep(100);
			} catch (Exception ignore) {
				LogUtil.e(ignore);
			}
		}

		return resultType.value;
	}

	/**
	 * Single-button notice that blocks the caller like the other overload. Here the state starts
	 * true, and confirming or cancelling flips it to false to end the wait.
	 */
	public void callbackAlert(final String text) {
		final udk.android.util.State confirmed = new udk.android.util.State();
		confirmed.booleanState = (true);

		this.rac.runOnUIThread(new Runnable() {

			@Override
			public final void run() {
				AlertDialog alert = new AlertDialog.Builder(JavaScriptService.this.rac.getUIContext()).setMessage(text)
						.setPositiveButton(Message.CONFIRM, new DialogInterface.OnClickListener() {

							@Override
							public final void onClick(DialogInterface dialog, int which) {
								confirmed.booleanState = false;
							}
						}).create();
				alert.setCancelable(false);
				alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						confirmed.booleanState = (false);
					}
				});

				alert.show();
			}
		});

		while (confirmed.booleanState) {
			try {
				Thread.sleep(100);
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}
	}

	/**
	 * Output view of the debug console. It is set by uiStartConsole and cleared when the console
	 * dialog is cancelled.
	 */
	private TextView consoleResult;

	public void callbackDebuglog(final String text) {
		// The field is read once into a local, so a concurrent reset to null cannot affect the
		// post below.
		final TextView console = this.consoleResult;
		if (console == null) {
			LogUtil.d("## JSDEBUG : " + text);
		} else {
			console.post(new Runnable() {

				@Override
				public final void run() {
					console.append(text + "\n");
				}
			});
		}
	}

	/**
	 * Expects getActiveDoc to find a document for openTimeUid; there is no null case here. The
	 * same holds for the other page callbacks below.
	 */
	int callbackGetCurPage(String openTimeUid) {
		PDF doc = this.rac.getActiveDoc(openTimeUid);

		return doc.getPage();
	}

	public FormService callbackGetFormService(String openTimeUid) {
		PDF doc = this.rac.getActiveDoc(openTimeUid);

		return this.rac.getFormService(doc);
	}

	int callbackGetNumPages(String openTimeUid) {
		PDF doc = this.rac.getActiveDoc(openTimeUid);

		return doc.getPageCount();
	}

	boolean callbackSetCurPage(String openTimeUid, int pageNum) {
		PDF doc = this.rac.getActiveDoc(openTimeUid);

		// An invalid page number leaves the current page unchanged and returns false.
		if (doc.isValidPage(pageNum)) {
			doc.updatePage(pageNum);

			return true;
		}

		return false;
	}

	public void dispatchEventAppDestroyed() {
		requestJob(new Runnable() {

			@Override
			public final void run() {
				LogUtil.d("## JS DISPATCH EVENT - APP DESTROYED");

				nativeNotifyAppDestroyed();
			}
		});
	}

	public void dispatchEventAppInited() {
		// inited must be true before requestJob, or the init job itself would be dropped. The job
		// then overwrites it with the native result. A failed script load sets it false, and later
		// jobs are ignored.
		this.inited = true;

		requestJob(new Runnable() {

			@Override
			public final void run() {
				LogUtil.d("## JS DISPATCH EVENT - APP INITED");

				try {
					// Loads the bootstrap script from the classpath and passes it to the engine on
					// the worker thread.
					URL url = getClass().getResource("/udk/android/reader/ezpdf.js");
					String jsCode = IOUtil.readStringFromInputStream(url.openStream(), "UTF-8");

					JavaScriptService.this.inited = nativeNotifyAppInited(jsCode);
				} catch (Exception e) {
					JavaScriptService.this.inited = false;

					LogUtil.e(e);
				}

			}
		});
	}

	public void dispatchEventCalculate(final String fieldName, final String excuteScript, final String sourceFieldName) {
		requestJob(new Runnable() {

			@Override
			public final void run() {
				// The constant "C" fills the changeExDict slot of the native call.
				nativeNotifyFieldScriptExcute(fieldName, excuteScript, "C", sourceFieldName);
			}
		});
	}

	public void dispatchEventDocumentClosed(final PDF doc) {
		requestJob(new Runnable() {

			@Override
			public final void run() {
				LogUtil.d("## JS DISPATCH EVENT - DOCUMENT CLOSED : #" + doc.getUnsafeUidForOpenTime() + "#");

				nativeNotifyDocumentClosed(doc.getUnsafeUidForOpenTime());
			}
		});
	}

	public void dispatchEventDocumentOpened(final PDF doc) {
		requestJob(new Runnable() {

			@Override
			public final void run() {
				LogUtil.d("## JS DISPATCH EVENT - DOCUMENT OPENED : #" + doc.getUnsafeUidForOpenTime() + "#");

				// The engine is told the document is open before its document-level scripts run.
				// The scripts then run one by one, in array order.
				nativeNotifyDocumentOpened(doc.getUnsafeUidForOpenTime());

				String[] documentJavaScript = doc.getDocumentJavaScriptList();

				if (AssignChecker.isAssigned(documentJavaScript)) {
					for (String javascript : documentJavaScript) {
						nativeExecuteScriptWithCurrentDocument(javascript);
					}
				}
			}
		});
	}

	public void dispatchEventFieldUserInteraction(final String fieldName, final String changeEx, final String changeExDict) {
		requestJob(new Runnable() {

			@Override
			public final void run() {
				nativeNotifyFieldScriptExcute(fieldName, fieldName, changeEx, changeExDict);
			}
		});
	}

	public void executeScriptWithCurrentDocuemnt(final String javascript) {
		requestJob(new Runnable() {

			@Override
			public final void run() {
				nativeExecuteScriptWithCurrentDocument(javascript);
			}
		});
	}

	public void requestEnd() {
		// The loop still drains jobs already queued, because run also checks the queue size.
		this.continueLoop = (false);

		requestJob(null);
	}

	@Override
	public void run() {
		LogUtil.d("## JS THREAD START");

		this.threadSleepTerm = Long.MAX_VALUE;
		// This resets continueLoop on start, so requestEnd only takes effect if called after the
		// thread is running.
		this.continueLoop = (true);

		// Jobs run outside the lock, so other threads can queue more work while one executes.
		while (this.execReqs.size() > 0 || this.continueLoop) {
			Runnable job = null;
			synchronized (this.execReqs) {
				if (!this.execReqs.isEmpty()) {
					job = this.execReqs.removeFirst();
				} else {
					try {
						// Released by the notify in requestJob. It returns without a job, and the
						// loop re-checks both conditions.
						this.execReqs.wait(this.threadSleepTerm);
					} catch (Exception e) {
						LogUtil.d(e);
					}
				}
			}
			if (job != null) {
				job.run();
			}
		}

		LogUtil.d("## JS THREAD END");
	}

	/**
	 * Debug dialog. Execute queues the typed text through executeScriptWithCurrentDocuemnt, and
	 * debuglog output is appended to the result view until the dialog is cancelled. The input and
	 * button have weight 0, and the scroll area has weight 1 to take the remaining height.
	 */
	public void uiStartConsole(Context context) {
		LinearLayout consoleLayout = new LinearLayout(context);
		consoleLayout.setOrientation(LinearLayout.VERTICAL);

		final EditText jsCodeInput = new EditText(context);
		jsCodeInput.setText("ezpdfjs.debuglog(\n\n);");
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params2.weight = 0;
		consoleLayout.addView(jsCodeInput, params2);

		Button executeButton = new Button(context);
		executeButton.setText("Execute");
		executeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public final void onClick(View v) {
				String inputCode = jsCodeInput.getText().toString();

				executeScriptWithCurrentDocuemnt(inputCode);
			}
		});
		LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params3.weight = 0;
		consoleLayout.addView(executeButton, params3);

		ScrollView resultScroll = new ScrollView(context);
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		params1.weight = 1;
		consoleLayout.addView(resultScroll, params1);

		this.consoleResult = new TextView(context);
		resultScroll.addView(this.consoleResult);

		AlertDialog alert = new AlertDialog.Builder(context).setView(consoleLayout).create();
		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public final void onCancel(DialogInterface dialog) {
				JavaScriptService.this.consoleResult = null;
			}
		});

		alert.show();
	}
}
