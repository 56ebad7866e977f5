package com.mileno.B2BLib.ebook0010.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.mileno.B2BLib.ebook0010.R;
import com.mileno.B2BLib.ebook0010.base.BaseActivity;
import com.mileno.B2BLib.ebook0010.model.Notice;

/**
 * Notice popup: shows the notices stored in the DB, and closes with the confirm button.
 */
public class PopupActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		StringBuilder text = new StringBuilder();
		db.open();
		for (Notice notice : db.getNoticeList()) {
			text.append(notice.getTitle()).append('\n').append(notice.getContents()).append("\n\n");
		}
		db.close();

		new AlertDialog.Builder(this)
				.setTitle(R.string.notice)
				.setMessage(text.length() == 0 ? getString(R.string.message_empty_notice) : text.toString().trim())
				.setPositiveButton(R.string.confirm, null)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						finish();
					}
				})
				.show();
	}
}
