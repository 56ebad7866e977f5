/*
 * Android Handler on the main looper that hides its scrollbar view when it gets a message whose
 * what is 101.
 */
package udk.android.reader.view;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 스크롤바를 감추는 메시지 (101) 를 받는다
 */
class ScrollbarHandler extends Handler {

	private final ScrollbarView view;

	ScrollbarHandler(ScrollbarView view) {
		// Bound to the main looper, so the visibility change always runs on the UI thread
		// whichever thread posts the message.
		super(Looper.getMainLooper());
		this.view = view;
	}

	@Override
	public void handleMessage(Message msg) {
		// Any other message code is ignored.
		if(msg.what == 101) view.setVisibility(ScrollbarView.GONE);
	}
}
