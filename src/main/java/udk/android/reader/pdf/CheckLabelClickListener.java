/*
 * Lets a tap on a checkbox's label toggle the checkbox it was built with, just as tapping the box
 * itself would.
 */
package udk.android.reader.pdf;

import android.view.View;
import android.widget.CheckBox;

/**
 * 체크박스 옆의 글을 누르면 체크박스를 바꾼다.
 */
class CheckLabelClickListener implements View.OnClickListener {
	private final CheckBox check;
	CheckLabelClickListener(CheckBox check) { this.check = check; }

	@Override
	public void onClick(View v) { check.toggle(); }
}
