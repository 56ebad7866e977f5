package udk.android.reader.pdf;

import android.view.View;

/**
 * 선택 값을 보이는 글상자를 누르면 선택 목록을 보인다.
 */
class ChoiceTextClickListener implements View.OnClickListener {
	private final SearchOptionChoice choice;
	ChoiceTextClickListener(SearchOptionChoice choice) { this.choice = choice; }

	@Override
	public void onClick(View v) { choice.show(); }
}
