package udk.android.reader.pdf;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * 검색어 입력란에 포커스를 주고 키보드를 띄운다.
 */
final class ShowKeyboardRunnable implements Runnable {
	private final Context context;
	private final EditText input;

	ShowKeyboardRunnable(TextSearchService service, Context context, EditText input) {
		this.context = context;
		this.input = input;
	}

	@Override
	public void run() {
		input.requestFocus();
		((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
	}
}
