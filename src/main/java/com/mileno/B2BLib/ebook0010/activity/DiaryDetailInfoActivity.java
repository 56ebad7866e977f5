/*
 * Shows one diary entry with its book and lets the user open the book, share, tweet, modify or
 * delete the entry. onCreate loads the diary by the DIARY_ID extra, then loads its book from the
 * DB, and initView fills the views. Deleting removes the row locally first. In service mode Sync
 * is then asked to remove it, and cloudHandler finishes the screen: it deletes again on
 * DELETE_DIARY or reinserts the diary with delete flag 1 on DELETE_DIARY_FAILED. A successful
 * modify or delete returns RESULT_OK to the caller.
 */
package com.mileno.B2BLib.ebook0010.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.draledex.commonlib.util.StringUtil;
import com.mileno.B2BLib.ebook0010.R;
import com.mileno.B2BLib.ebook0010.base.BaseActivity;
import com.mileno.B2BLib.ebook0010.common.Constants;
import com.mileno.B2BLib.ebook0010.common.DateUtil;
import com.mileno.B2BLib.ebook0010.common.Sync;
import com.mileno.B2BLib.ebook0010.common.Util;
import com.mileno.B2BLib.ebook0010.model.Book;
import com.mileno.B2BLib.ebook0010.model.Diary;
import com.mileno.B2BLib.ebook0010.storage.DbController;
import com.mileno.B2BLib.ebook0010.storage.SharedPreferenceController;
import com.mileno.B2BLib.ebook0010.widget.BookImageView;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DiaryDetailInfoActivity extends BaseActivity {
	
	/**
	 * Message what values that cloudHandler acts on; it ignores every other value.
	 */
	public static final int DELETE_DIARY = 0;
	public static final int DELETE_DIARY_FAILED = 1;
	private static final String MESSAGE_DELETE_FAILED = "message_delete_failed";
	
	/**
	 * Shows the update time as year, month, day, hour and minute.
	 */
	private static final DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy. MM. dd hh:mm");

	/** Dialog for deleting diary */
	private static final int DIALOG_CONFIRM_DELETE = 0;
	/**
	 * Dialog id for a book whose product is 4, shown instead of opening the viewer.
	 */
	private static final int DIALOG_BOOK_CANCELED = 1;
	
	BookImageView thumbnail;
	TextView title;
	TextView author;
	TextView time;
	TextView contents;
	private Button viewButton;
	private Button shareButton;
	private Button twitterButton;
	private Button deleteButton;

	private Book book;
	private Diary diary;
	
	private DbController dbController;
	private SharedPreferenceController spController;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_diary_detail_info, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		switch (item.getItemId()) {
		// Both menu items return true to mark the event as consumed; unknown items return false.
		case R.id.menu_modify:
			Util.openDiaryModify(this, book, diary);
			return true;
		case R.id.menu_delete:
			showDialog(DIALOG_CONFIRM_DELETE);
			return true;
		}
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_diary_detail_info);
		
		dbController = new DbController(this);
		spController = new SharedPreferenceController(this);
		
		String diaryId = getIntent().getStringExtra("DIARY_ID");
		
		// An empty or absent DIARY_ID closes the screen before any DB read or view setup.
		if (StringUtil.isEmpty(diaryId)) {
			finish();
			return;
		}

		dbController.open();
		diary = dbController.getDiary(diaryId);
		// The book is looked up through the diary's book id, so the diary must be read first.
		book = dbController.getBook(diary.getBookId());
		dbController.close();

		thumbnail = (BookImageView) findViewById(R.id.imageview);
		title = (TextView) findViewById(R.id.textview_title);
		author = (TextView) findViewById(R.id.textview_author);
		time = (TextView) findViewById(R.id.textview_time);
		contents = (TextView) findViewById(R.id.textview_contents);
		viewButton = (Button) findViewById(R.id.button_view);
		shareButton = (Button) findViewById(R.id.button_share);
		twitterButton = (Button) findViewById(R.id.button_twitter);
		deleteButton = (Button) findViewById(R.id.button_delete);
		
		initView();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode != RESULT_OK) {
			return;
		}
		
		switch (requestCode) {
		// Request 90 with a DIARY_ID extra reloads the entry by its current id; the extra's value
		// itself is not read. The view is then redrawn and RESULT_OK is passed on to the caller.
		case 90:
			if (data.hasExtra("DIARY_ID")) {
				dbController.open();
				diary = dbController.getDiary(diary.getDiaryId());
				dbController.close();
				
				updateDiary();
			    setResult(RESULT_OK);
			}
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle bundle) {
		// Base dialog used for DIALOG_BOOK_CANCELED. The delete confirmation returns its own
		// dialog, and any other id gets the base dialog with no message.
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.app_name).setPositiveButton(R.string.confirm, null).create();
		
		switch (id) {
		case DIALOG_CONFIRM_DELETE:
			return new AlertDialog.Builder(this).setMessage(R.string.message_confirm_delete)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The dialog is dismissed before deleting, since deleteDiary may
							// finish the activity.
							dialog.dismiss();
							deleteDiary();
						}
					}).setNegativeButton(R.string.no, null).create();
		case DIALOG_BOOK_CANCELED:
			dialog.setMessage(getText(R.string.message_book_canceled));
			break;
		}

		return dialog;
	}

	private void initView() {

		thumbnail.setBook(book, true, false);		
		title.setText(book.getTitle());
		author.setText(book.getAuthor());
		updateDiary();
		
		viewButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Product 4 blocks the viewer and shows the canceled-book dialog instead.
				if (book.getProduct() == 4) {
					showDialog(DIALOG_BOOK_CANCELED);
				} else {
					Util.openViewer(DiaryDetailInfoActivity.this, cloudHandler, book);
				}
			}
			
		});
		
		shareButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The book id and title are written to static Constants fields before sharing, so
				// these values persist beyond this screen.
				Constants.SHARE_BOOKID = book.getBookDetailId();
				Constants.SHARE_BOOKNAME = book.getTitle();
				Util.shareDiary(DiaryDetailInfoActivity.this, diary);
			}
			
		});
		
		twitterButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Constants.SHARE_BOOKID = book.getBookDetailId();
				Constants.SHARE_BOOKNAME = book.getTitle();
				Util.openTwitter(DiaryDetailInfoActivity.this, book);	
			}
			
		});
				
		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog(DIALOG_CONFIRM_DELETE);
			}
			
		});
	}
	
	/**
	 * Refreshes only the views that depend on the diary; called from initView and after a modify
	 * result.
	 */
	private void updateDiary() {
		time.setText(DateUtil.toFormattedString(formatter, diary.getUpdatedTime()));
		contents.setText(diary.getContents());
	}
	
	private void deleteDiary() {
		// The local row is removed before any remote call, so it is gone even if the remote
		// removal never starts.
		dbController.open();
		dbController.deleteDiary(diary.getDiaryId());
		dbController.close();
		
		try {
			// Outside service mode the screen closes at once; in service mode cloudHandler closes
			// it. Any exception thrown here is caught and ignored.
			if (spController.isServiceMode()) {
				new Sync(DiaryDetailInfoActivity.this).removeDiary(cloudHandler, diary, book, false);
			} else {
				finish();
			}
		} catch (Exception e) {}
	}

	private Handler cloudHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			// Only the two delete outcomes are handled.
			if(msg.what != DELETE_DIARY && msg.what != DELETE_DIARY_FAILED) {
				return;
			}
			
			if(msg.what == DELETE_DIARY) {
				dbController.open();
				dbController.deleteDiary(diary.getDiaryId());
				dbController.close();
			} else {
				// On remote failure, the diary still held in memory is reinserted with delete flag
				// 1.
				diary.setDeleteFlag(1);
				dbController.open();
				dbController.insertDiary(diary);
				dbController.close();
			}
			// Both outcomes report RESULT_OK and close the screen.
			setResult(RESULT_OK);
			finish();
		}
		
	};
}
