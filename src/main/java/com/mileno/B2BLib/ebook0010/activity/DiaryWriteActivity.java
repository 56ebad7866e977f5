/*
 * Creates a new diary entry for a book, or edits an existing one, and saves it locally and, in
 * service mode, through Sync. onCreate looks up the book from the BOOK_ID extra and the diary from
 * DIARY_ID; whether a diary was found sets isModify, which later decides between insert and
 * update, whether the book can be changed, and what result is returned. saveDiary checks its
 * input, writes to the database, sets the result, then either finishes at once or waits for
 * cloudHandler to finish once Sync replies. The back key and the menu both lead to saveDiary or
 * cancel.
 */
package com.mileno.B2BLib.ebook0010.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mileno.B2BLib.ebook0010.R;
import com.mileno.B2BLib.ebook0010.base.BaseActivity;
import com.mileno.B2BLib.ebook0010.common.DateUtil;
import com.mileno.B2BLib.ebook0010.common.StringUtil;
import com.mileno.B2BLib.ebook0010.common.Sync;
import com.mileno.B2BLib.ebook0010.common.Util;
import com.mileno.B2BLib.ebook0010.model.Book;
import com.mileno.B2BLib.ebook0010.model.Diary;
import com.mileno.B2BLib.ebook0010.storage.DbController;
import com.mileno.B2BLib.ebook0010.storage.SharedPreferenceController;

import java.util.UUID;

public class DiaryWriteActivity extends BaseActivity {
	/**
	 * Dialog ids passed to showDialog and built in onCreateDialog.
	 */
	private static final int DIALOG_EMPTY_BOOK = 0;
	private static final int DIALOG_EMPTY_CONTENTS = 1;
	private static final int DIALOG_CONFIRM_SAVE = 2;
	private static final int DIALOG_SAVE_FAILED = 3;
	
	/**
	 * Message codes cloudHandler expects from Sync; both finish the activity, and SET_DIARY_FAILED
	 * also flags the diary for a retry.
	 */
	public static final int SET_DIARY_LIST = 0;
	public static final int SET_DIARY_FAILED = 1;

	/**
	 * Bundle key holding the error text shown by DIALOG_SAVE_FAILED; that dialog reads its message
	 * from this key.
	 */
	public static final String MESSAGE_DIARY_FAILED = "set_diary_failed";
	
	private DbController dbController;
	private SharedPreferenceController spController;
	
	private Book book;
	private Diary diary;

	/**
	 * True when DIARY_ID matched a stored diary; set once in onCreate and not changed afterwards.
	 */
	boolean isModify;

	TextView title;
	Button selectButton;
	EditText contents;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Other keys are not consumed; back never closes the screen directly but asks whether to
		// save first.
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return false;
		}

		showDialog(DIALOG_CONFIRM_SAVE);
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_diary_write, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.menu_cancel:
			cancel();
			return true;
		case R.id.menu_complete:
			saveDiary();
			return true;
		}
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_diary_write);

		dbController = new DbController(this);
		spController = new SharedPreferenceController(this);
		
		// The -1 default means no book, which the bookId >= 0 check skips, leaving book null until
		// one is chosen.
		long bookId = getIntent().getLongExtra("BOOK_ID", -1);
		String diaryId = getIntent().getStringExtra("DIARY_ID");
		Log.i("SRman", "DiaryWriteAct[79] BookID["+bookId+"]");
		dbController.open();
		if (bookId >= 0) {
			book = dbController.getBook(bookId);
		}
		if (!StringUtil.isEmpty(diaryId)) {
			diary = dbController.getDiary(diaryId);
		}
		dbController.close();
		Log.i("SRman", "DiaryWriteAct[89] bookInfo["+book+"]");

		// A missing or unknown DIARY_ID starts a new, empty Diary that saveDiary fills in.
		isModify = (diary != null);
		if (!isModify) {
			diary = new Diary();
		}
		
		title = (TextView) findViewById(R.id.textview_title);
		selectButton = (Button) findViewById(R.id.button_select);
		contents = (EditText) findViewById(R.id.edittext);

		initView();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (resultCode) {
		case RESULT_OK:
			break;
		default:
			return;
		}

		// Request 100 returning a BOOK_ID replaces the book and redraws the title.
		if (requestCode == 100) {
			if (data.hasExtra("BOOK_ID")) {
				dbController.open();
				book = dbController.getBook(data.getLongExtra("BOOK_ID", -1));
				dbController.close();
				initView();
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog;

		switch (id) {
		case DIALOG_EMPTY_BOOK:
			dialog = new AlertDialog.Builder(DiaryWriteActivity.this).setMessage(
					R.string.message_empty_book).setPositiveButton(R.string.confirm,
					null).create();
			break;

		case DIALOG_EMPTY_CONTENTS:
			dialog = new AlertDialog.Builder(DiaryWriteActivity.this).setMessage(
					R.string.message_empty_contents).setPositiveButton(
					R.string.confirm, null).create();
			break;
			
		case DIALOG_CONFIRM_SAVE:
			dialog = new AlertDialog.Builder(DiaryWriteActivity.this).setMessage(
					R.string.message_confirm_save).setPositiveButton(
					R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							saveDiary();
						}} ).setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									cancel();
								}} ).create();
			break;
			
		case DIALOG_SAVE_FAILED:
			// args must carry MESSAGE_DIARY_FAILED, because the dialog message is read from it;
			// confirming closes the screen.
			dialog = new AlertDialog.Builder(DiaryWriteActivity.this).setMessage(
					args.getString(MESSAGE_DIARY_FAILED)).setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									DiaryWriteActivity.this.finish();
								}} ).create();
			break;
			
		default:
			dialog = null;
		}

		return dialog;
	}
	
	private Handler cloudHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case SET_DIARY_LIST:
			case SET_DIARY_FAILED:
				// In edit mode the result carries DIARY_ID so the caller can find the changed
				// entry.
				if (isModify) {
					Intent intent = new Intent();
					intent.putExtra("DIARY_ID", diary.getId());
					setResult(RESULT_OK, intent);
				} else {
					setResult(RESULT_OK);
				}
				if (msg.what == SET_DIARY_FAILED) {
					// Insert flag 1 marks the entry as not yet on the server;
					// DiaryMain.refreshDiaryList picks up rows with this flag and sends them to
					// Sync again.
					diary.setInsertFlag(1);
					dbController.open();
					dbController.updateDiary(diary);
					dbController.close();
				}
				
				finish();
				break;
			}
		}
	};

	private void initView() {
		// Stored contents are filled in only in edit mode and only when the book was found.
		if (book != null) {
			title.setText(book.getTitle());
			if (isModify) {
				contents.setText(diary.getContents());
			}
		}
		
		if (isModify) {
			// In edit mode the select button is hidden, so the entry's book cannot be changed.
			selectButton.setVisibility(View.INVISIBLE);
		} else {
			selectButton.setVisibility(View.VISIBLE);
			selectButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Util.openSearch(DiaryWriteActivity.this, 90);
				}
			});
		}
	}

	private void saveDiary() {
		// A book and non-empty contents are required; otherwise a dialog is shown and nothing is
		// saved.
		if (book == null) {
			showDialog(DIALOG_EMPTY_BOOK);
			return;
		}

		if (StringUtil.isEmpty(contents.getText().toString())) {
			showDialog(DIALOG_EMPTY_CONTENTS);
			return;
		}

		if (!isModify) {
			// Only new entries get an id, book link, type 0, the book title, a creation time, a
			// month group key derived from that creation time and insert flag 0; edits keep these
			// values.
			diary.setDiaryId(UUID.randomUUID().toString());
			diary.setBookId(book.getBookId());
			diary.setType(0);
			diary.setTitle(book.getTitle());
			diary.setCreatedTime(DateUtil.now());
			// The group key uses the same formatter DiaryMain uses to query a month, so the entry
			// appears under its creation month.
			diary.setGroupKey(DateUtil.toFormattedString(Diary.DIARY_GROUP_KEY_FORMATTER, diary.getCreatedTime()));
			diary.setInsertFlag(0);
		}
		diary.setContents(contents.getText().toString());
		diary.setUpdatedTime(DateUtil.now());
		
		if (isModify) {
			// The database write comes before any sync, so the entry is stored locally even if
			// syncing fails.
			dbController.open();
			dbController.updateDiary(diary);
			dbController.close();
			Intent intent = new Intent();
			intent.putExtra("DIARY_ID", diary.getId());
			setResult(RESULT_OK, intent);
		} else {
			dbController.open();
			dbController.insertDiary(diary);
			dbController.close();
			setResult(RESULT_OK);
		}
		
		try {
			if (spController.isServiceMode()) {
				// In service mode the activity stays open until cloudHandler receives Sync's reply
				// and finishes it; if Sync throws, the exception is ignored and the screen stays
				// open.
				new Sync(this).setDiary(cloudHandler, diary, book, isModify, false);
			} else {
				finish();
			}
		} catch(Exception e) {
		}
	}

	private void cancel() {
		// Returns RESULT_CANCELED, which both DiaryMain.onActivityResult and this activity's
		// onActivityResult ignore.
		setResult(RESULT_CANCELED);
		finish();
	}
}
