/*
 * Runnable that gives the search input focus first and then shows the soft keyboard for it through
 * SystemUtil.
 */
package udk.android.reader.pdf;

import android.content.Context;
import android.widget.EditText;

import udk.android.util.SystemUtil;

/**
 * 검색어 입력란에 포커스를 주고 키보드를 띄운다.
 */
final class ShowKeyboardRunnable implements Runnable {
	private final EditText input;

	ShowKeyboardRunnable(TextSearchService service, Context context, EditText input) {
		this.input = input;
	}

	@Override
	public void run() {
		input.requestFocus();
		SystemUtil.showSoftInput(input, null);
	}
}
