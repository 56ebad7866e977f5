/*
 * Shows one book's details and its diaries, and lets the user lock (hide) or unlock the book, open
 * it, share it or write a diary. onCreate takes the book from the intent's BOOK parcel when
 * VIEW_CODE is 70, or otherwise from the DB by BOOK_ID. initViews then sets visibility and
 * listeners from the book's state, and initLists binds the adapters and loads the diaries. Lock
 * and unlock go through a password screen whose result arrives in onActivityResult. In service
 * mode the change is sent through Sync with bookDetailInfoHandler; otherwise lockBook or
 * unlockBook update the DB directly and rerun initViews.
 */
package com.mileno.B2BLib.ebook0010.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mileno.B2BLib.ebook0010.R;
import com.mileno.B2BLib.ebook0010.adapter.BookIntroductionAdapter;
import com.mileno.B2BLib.ebook0010.adapter.DiaryAdapter;
import com.mileno.B2BLib.ebook0010.base.BaseActivity;
import com.mileno.B2BLib.ebook0010.common.DateUtil;
import com.mileno.B2BLib.ebook0010.common.StringUtil;
import com.mileno.B2BLib.ebook0010.common.Sync;
import com.mileno.B2BLib.ebook0010.common.Util;
import com.mileno.B2BLib.ebook0010.model.Book;
import com.mileno.B2BLib.ebook0010.model.Diary;
import com.mileno.B2BLib.ebook0010.storage.DbController;
import com.mileno.B2BLib.ebook0010.storage.SharedPreferenceController;
import com.mileno.B2BLib.ebook0010.widget.BookImageView;

import java.util.ArrayList;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Shows information of a book.
 */
public class BookDetailInfoActivity extends BaseActivity {
	
	/** Lock book dialog identifier */
	private static final int DIALOG_LOCK = 0;
	
	/**
	 * Formats owned and created times as year, month and day separated by dots and spaces; one
	 * static instance serves every activity instance.
	 */
	private static final DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy. MM. dd");

	/**
	 * Holds the VIEW_CODE extra from the launching intent, or -1 if it is absent; 70 selects
	 * owned-book mode. The requestCode parameter of onActivityResult shadows this field inside
	 * that method.
	 */
	private int requestCode;
	private TextView titleBar;
	private BookImageView thumbnail;
	private TextView title;
	private TextView author;
	private TextView publisher;
	private TextView time;
	private View productLayout;
	private ImageView product;
	private TextView description;
	private Button viewButton;
	private Button lockButton;
	private Button shareButton;
	private Button twitterButton;
	private View segmentLayout;
	private ImageView divider;
	private RadioGroup segment;
	private Button writeButton;
	private View listViewLayout;
	private ListView listViewIntroduction;
	private ListView listViewDiary;
	
	private BookIntroductionAdapter introductionAdapter;
	private DiaryAdapter diaryAdapter;

	private Book book;
	/**
	 * Backing list handed to diaryAdapter; refreshDiaryList refills this same instance, so the
	 * adapter keeps seeing current data.
	 */
	private ArrayList<Diary> diaryList;
	
	private DbController dbController;
	private SharedPreferenceController spController;
	
	/**
	 * This handler is passed to Sync.setBookSecure and Util.openViewer. A what of 2 locks the book
	 * using the String in obj as its secret title, and 3 unlocks it. Any other what is treated as
	 * a dialog id, so codes such as 10000 or 10500 pick their message in onCreateDialog.
	 */
	private Handler bookDetailInfoHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				lockBook((String) msg.obj);
				break;
			case 3:
				unlockBook();
				break;
			default:
				showDialog(msg.what);
				break;
			}
		}
		
	};
	
	/**
	 * Loads the book from the intent or from the DB and sets up the views.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_detail_info);
		// The default of -1 is not 70, so a missing extra falls into the DB branch below.
		requestCode = getIntent().getIntExtra("VIEW_CODE", -1);
		
		dbController = new DbController(this);
		spController = new SharedPreferenceController(this);
		
		// In mode 70 the whole Book arrives parcelled in the intent, so no DB read is needed.
		if (requestCode == 70) {
			book = getIntent().getParcelableExtra("BOOK");
		} else {
			long bookId = getIntent().getLongExtra("BOOK_ID", -1);
			
			// A missing BOOK_ID yields -1; the activity closes here and skips all view setup.
			if (bookId < 0) {
				finish();
				return;
			}
				
			// The DB is opened only around this single read and closed straight after; every DB
			// access in this class follows the same open/close bracket.
			dbController.open();
			book = dbController.getBook(bookId);
			dbController.close();
		}
		
		titleBar = (TextView) findViewById(R.id.title_bar);
		thumbnail = (BookImageView) findViewById(R.id.imageview);
		title = (TextView) findViewById(R.id.textview_title);
		author = (TextView) findViewById(R.id.textview_author);
		publisher = (TextView) findViewById(R.id.textview_publisher);
		time = (TextView) findViewById(R.id.textview_time);
		productLayout = findViewById(R.id.layout_product);
		product = (ImageView) findViewById(R.id.imageview_product);
		description = (TextView) findViewById(R.id.textview_description);
		viewButton = (Button) findViewById(R.id.button_view);
		lockButton = (Button) findViewById(R.id.button_lock);
		shareButton = (Button) findViewById(R.id.button_share);
		twitterButton = (Button) findViewById(R.id.button_twitter);
		divider = (ImageView) findViewById(R.id.divider);
		segmentLayout = findViewById(R.id.layout_segment);
		segment = (RadioGroup) findViewById(R.id.segment);
		writeButton = (Button) findViewById(R.id.button_write);
		listViewLayout = findViewById(R.id.layout_listview);
		listViewIntroduction = (ListView) findViewById(R.id.listview_introduction);
		listViewDiary = (ListView) findViewById(R.id.listview_diary);
		
		// The adapters are built before initLists, which binds them and loads the diaries.
		introductionAdapter = new BookIntroductionAdapter(this, book);
		diaryList = new ArrayList<Diary>();
		diaryAdapter = new DiaryAdapter(this, diaryList);
		
		initViews();
		initLists();
	}

	/**
	 * Refreshes the diary list and handles the result of the password screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Any OK result is forwarded, so this activity's caller also receives RESULT_OK; a result
		// that is not OK stops processing here.
		if(resultCode == RESULT_OK) {
			this.setResult(RESULT_OK);
		} else {
			return;
		}
		
		// Request codes 90 and 91 reload the diaries from the DB after a child screen returns OK.
		if(requestCode == 90 || requestCode == 91){
			refreshDiaryList();
		}

		// The password screen returns a mode. Mode 2 opens the lock dialog to enter a secret
		// title, and mode 3 unlocks, through Sync in service mode or locally otherwise. Other
		// modes do nothing here, and the default of 4 is never read because hasExtra is checked
		// first.
		if (data != null && data.hasExtra("PASSWORD_MODE")) {
			int mode = data.getIntExtra("PASSWORD_MODE", 4);
			switch (mode) {
			case 2:
				showDialog(DIALOG_LOCK);
				break;
			case 3:
				if (spController.isServiceMode()) {
					new Sync(BookDetailInfoActivity.this).setBookSecure(bookDetailInfoHandler, book.getBookId(), book.getBookDetailId(), false, "");
				} else {
					unlockBook();
				}
				break;
			}			
		}
	}

	/**
	 * Creates the lock book dialog and the error dialogs.
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle bundle) {
		// Generic dialog with the app title and a plain confirm button. Error ids only set its
		// message, while DIALOG_LOCK replaces it. Activity.showDialog calls this method only the
		// first time an id is shown and reuses the dialog afterwards.
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.app_name).setPositiveButton(R.string.confirm, null).create();
		
		switch(id) {
		case DIALOG_LOCK:
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.dialog_lock, null);
			final EditText editText = (EditText) view.findViewById(R.id.edittext);				
			// The confirm button locks using the entered text. In service mode it calls Sync with
			// hidden set to true and that text; otherwise it calls lockBook at once.
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(R.string.dialog_lock_title)
				.setView(view)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(spController.isServiceMode()) {
							new Sync(BookDetailInfoActivity.this).setBookSecure(bookDetailInfoHandler, book.getBookId(), book.getBookDetailId(), true, editText.getText().toString());
						} else {
							lockBook(editText.getText().toString());
						}
					}
				})
				.setNegativeButton(R.string.cancel, null);
			// show() both builds and displays the dialog, and this shown instance is the one
			// returned.
			dialog = builder.show();				
			break;
		case 10000:
			dialog.setMessage(getText(R.string.message_communication_fail));
			break;
		case 10500:
			dialog.setMessage(getText(R.string.message_internal_server_error));
			break;
		case 10001:
			dialog.setMessage(getText(R.string.message_auth_fail));
			break;
		case 10400:
			dialog.setMessage(getText(R.string.message_parameter_error));
			break;
		case 10401:
			dialog.setMessage(getText(R.string.message_userinfo_error));
			break;
		// Any id not listed above, including unexpected handler codes, gets the unknown-error
		// message.
		default:
			dialog.setMessage(getText(R.string.message_unknown_error));
		}
		
		return dialog;
	}

	/**
	 * Initializes the views.
	 */
	private void initViews() {
		// Runs from onCreate and again after each lock or unlock, so each branch sets visibility
		// and text explicitly instead of relying on layout defaults; each call replaces the
		// earlier listeners.
		Resources resources = getResources();
		
		writeButton.setVisibility(View.VISIBLE);
		listViewDiary.setVisibility(View.VISIBLE);
		
		// Mode 70 shows the lock button instead of the view button and uses a different title
		// icon.
		if (requestCode == 70) {
			titleBar.setCompoundDrawablesWithIntrinsicBounds(R.drawable.titlebar_icon_04, 0, 0, 0);
			viewButton.setVisibility(View.GONE);
			lockButton.setVisibility(View.VISIBLE);
		} else {
			titleBar.setCompoundDrawablesWithIntrinsicBounds(R.drawable.titlebar_icon_02, 0, 0, 0);
			viewButton.setVisibility(View.VISIBLE);
			lockButton.setVisibility(View.GONE);
		}
		thumbnail.setBook(book, false, false);

		// A hidden book shows only its secret title. Author, publisher, time, product and share
		// become invisible, the lock button reads unlock, and the diary sections are removed.
		if (book.isHidden()) {
			title.setText(book.getSecretTitle());
			author.setVisibility(View.INVISIBLE);
			publisher.setVisibility(View.INVISIBLE);
			time.setVisibility(View.INVISIBLE);
			productLayout.setVisibility(View.INVISIBLE);
			lockButton.setText(R.string.unlock);
			shareButton.setVisibility(View.INVISIBLE);
			divider.setVisibility(View.VISIBLE);
			segmentLayout.setVisibility(View.GONE);
			listViewLayout.setVisibility(View.GONE);
		} else {
			title.setText(book.getTitle());

			author.setVisibility(View.VISIBLE);
			author.setText(resources.getString(R.string.author) + " : " + book.getAuthor());
			publisher.setVisibility(View.VISIBLE);
			publisher.setText(resources.getString(R.string.publisher) + " : " + book.getPublisher());
			time.setVisibility(View.VISIBLE);
			productLayout.setVisibility(View.VISIBLE);
			// Products 2 and 3 show a rental icon with due text, product 1 shows a gift icon, and
			// any other value hides the product row.
			switch (book.getProduct()) {
				case 2:
				case 3:
					product.setVisibility(View.VISIBLE);
					description.setVisibility(View.VISIBLE);
					product.setImageResource(R.drawable.cell_renticon);
					
					// For a rental still running, the text becomes the product name, an opening
					// parenthesis, the remaining-time string and a closing parenthesis. The
					// overdue case and the exact due string below each replace it with a fixed
					// literal.
					String detailStr = StringUtil.getBookProductString(resources, book.getProduct()) + " (";
					
					if (book.isOverDue()) {
						detailStr = detailStr + StringUtil.getDiffDateTimeString(resources, book.getDueTime(),
							resources.getString(R.string.message_due_over));
						detailStr = "대여만료";
					} else if (book.getDueTime().equals("9999-12-31 23:59:59")) {
						detailStr = "대여상품";
					} else {
						detailStr = detailStr + StringUtil.getDiffDateTimeString(resources, book.getDueTime(),
							resources.getString(R.string.message_due_remain));
						detailStr = detailStr + ")";						
					}
									
					description.setText(detailStr);
					break;
				case 1:
					productLayout.setVisibility(View.VISIBLE);
					product.setImageResource(R.drawable.cell_gifticon);
					description.setText(R.string.product_presented);
					break;
				default:
					productLayout.setVisibility(View.INVISIBLE);
					break;
			}
			lockButton.setText(R.string.lock);
			shareButton.setVisibility(View.VISIBLE);
			// Owned books show the owned time with the divider and no segment; other books show
			// the created time and the segment.
			if (requestCode == 70) {
				time.setText(resources.getString(R.string.owned_time) + " : " + DateUtil.toFormattedString(formatter, book.getOwnedTime()));
				divider.setVisibility(View.VISIBLE);
				segmentLayout.setVisibility(View.GONE);
			} else {
				time.setText(resources.getString(R.string.created_time) + " : " + DateUtil.toFormattedString(formatter, book.getCreatedTime()));
				divider.setVisibility(View.GONE);
				segmentLayout.setVisibility(View.VISIBLE);
			}
			listViewLayout.setVisibility(View.VISIBLE);
		}
		
		viewButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Util.openViewer(BookDetailInfoActivity.this, bookDetailInfoHandler, book);				
			}
			
		});
		// The password screen mode depends on the book's state: 3 for a hidden book, 0 when no
		// password is saved yet, and 2 otherwise. Modes 2 and 3 are acted on in onActivityResult
		// when that screen returns.
		lockButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (book.isHidden()) {
					Util.openPassword(BookDetailInfoActivity.this, 3);
				} else {
					if (spController.getPassword() == null) {
						Util.openPassword(BookDetailInfoActivity.this, 0);
					} else {
						Util.openPassword(BookDetailInfoActivity.this, 2);
					}
				}
			}
			
		});
		
		shareButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.d("SRman", "book id :" + book.getBookDetailId());
				Util.shareBook(BookDetailInfoActivity.this, book);
			}
		});
		
		twitterButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d("SRman", "book id :" + book.getBookDetailId());
				Util.openTwitter(BookDetailInfoActivity.this, book);
			}
		});
		
		// Whichever segment is checked, the diary list and write button are shown and the
		// introduction list is hidden.
		segment.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Every segment shows the diary list
				listViewIntroduction.setVisibility(View.INVISIBLE);
				listViewDiary.setVisibility(View.VISIBLE);
				writeButton.setVisibility(View.VISIBLE);
			}			
		});
		
		writeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Util.openDiaryWrite(BookDetailInfoActivity.this, book);
			}
			
		});
	}
	
	/**
	 * Initializes the list views.
	 */
	private void initLists() {
		listViewIntroduction.setAdapter(introductionAdapter);
		
		diaryAdapter.setAdapterType(1);
		listViewDiary.setAdapter(diaryAdapter);
		// Rows take no focus of their own, so taps reach the item click listener, which opens the
		// tapped diary.
		listViewDiary.setItemsCanFocus(false);
		listViewDiary.setOnItemClickListener(new ListView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Util.openDiaryDetailInfo(BookDetailInfoActivity.this, diaryAdapter.getItem(position));				
			}
			
		});
		
		// Initial load of this book's diaries.
		refreshDiaryList();
	}
	
	/**
	 * Hides the book, storing the given text as its secret title.
	 * @param password text shown as the secret title
	 */
	private void lockBook(String password) {
		// The in-memory book is changed first because updateBookHidden writes from it and
		// initViews reads it to switch to the hidden layout.
		book.setSecretTitle(password);
		book.setHidden(true);
		dbController.open();
		dbController.updateBookHidden(book);
		dbController.close();
		initViews();
	}

	/**
	 * Unhides the book and clears its secret title.
	 */
	private void unlockBook() {
		// Mirrors lockBook: clears the secret title and the hidden flag, persists the book, then
		// redraws the unhidden layout.
		book.setSecretTitle(null);
		book.setHidden(false);
		dbController.open();
		dbController.updateBookHidden(book);
		dbController.close();
		initViews();
	}
	
	/**
	 * This method refreshes diary list.
	 */
	private void refreshDiaryList() {
		dbController.open();
		// The selection binds the book id as a parameter and orders the results by created_time,
		// newest first.
		ArrayList<Diary> newDiaryList = dbController.getDiaryList(null, 
				"book_id = ?", new String[] {String.valueOf(book.getBookId())},
				null, null, "created_time DESC");
		dbController.close();
		
		// The list is refilled in place rather than replaced because diaryAdapter holds this
		// instance; notifyDataSetChanged then redraws the rows.
		diaryList.clear();
		diaryList.addAll(newDiaryList);
		diaryAdapter.notifyDataSetChanged();
	}
}
