/*
 * Opens a search option's choice list when a finger lifts from the choice icon.
 */
package udk.android.reader.pdf;

import android.view.MotionEvent;
import android.view.View;

/**
 * 선택 아이콘을 누르고 떼면 선택 목록을 보인다.
 */
class ChoiceTouchListener implements View.OnTouchListener {
	private final SearchOptionChoice choice;
	ChoiceTouchListener(SearchOptionChoice choice) { this.choice = choice; }

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only ACTION_UP opens the list, so a press and its moves show nothing until release.
		if(event.getAction() == MotionEvent.ACTION_UP) choice.show();
		// Returns true for every event, which consumes the whole gesture, so the view's own click
		// handling does not run.
		return true;
	}
}
