package com.mileno.B2BLib.ebook0010.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mileno.B2BLib.ebook0010.adapter.SearchBookAdapter;
import com.mileno.B2BLib.ebook0010.base.BaseActivity;
import com.mileno.B2BLib.ebook0010.model.Book;

import java.util.ArrayList;

/**
 * Book picker: lists BOOK_LIST (or, without it, the books in the DB) and returns the chosen book's
 * BOOK_ID with RESULT_OK.
 */
public class SearchActivity extends BaseActivity {
	private ArrayList<Book> bookList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		bookList = getIntent().getParcelableArrayListExtra("BOOK_LIST");
		if (bookList == null) {
			db.open();
			bookList = db.getBookList();
			db.close();
		}

		ListView listView = new ListView(this);
		listView.setAdapter(new SearchBookAdapter(this, bookList));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				setResult(RESULT_OK, new Intent().putExtra("BOOK_ID", bookList.get(position).getBookId()));
				finish();
			}
		});
		setContentView(listView);
	}
}
