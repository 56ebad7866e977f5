/*
 * Defines the local SQLite schema for books, bookmarks, diary entries, EPUB paging data, company
 * info and notices, and hands it to Android's SQLiteOpenHelper. The helper calls onCreate when the
 * database file does not exist yet, and calls onUpgrade when the stored version is lower than
 * DB_VERSION. Both paths run the same CREATE statements, so the schema is written only once.
 * Upgrading from any version below 10 rebuilds every table except diary and discards their rows.
 * deleteDatabase removes the whole file through the Context kept by the constructor.
 */
package com.mileno.B2BLib.ebook0010.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DbHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "eincEbook.db";
	/**
	 * Raising this makes the helper call onUpgrade for existing files on the next open, but
	 * onUpgrade only acts when the old version is below 10, so a bump to 11 would change nothing
	 * without a new branch there.
	 */
	private static final int DB_VERSION = 10;
	/**
	 * Kept only so that deleteDatabase can reach Context.deleteDatabase.
	 */
	private Context context;

	
	/**
	 * book_id and book_detail_id are unique, so inserting a second row with either value already
	 * present fails with a constraint error. Columns with defaults may be left out on insert:
	 * reading_time, favorite, opened and hidden start at 0, and font size and line height start at
	 * 1.
	 */
	private static final String CREATE_TABLE_BOOK = 
			"create table "
					+ "book" + " (" 
					+ "_id" + " integer primary key autoincrement, "
					+ "book_id" + " integer not null unique, "
					+ "book_detail_id" + " text not null unique, "
					+ "product" + " integer not null, "
					+ "type" + " integer not null, "
					+ "comcode" + " text not null, "
					+ "contents_pv" + " text not null, "
					+ "file_path" + " text not null, "
					+ "file_ext" + " text, "
					+ "file_size" + " integer, "
					+ "thumbnail_path" + " text not null, "
					+ "thumbnail_ext" + " text, "
					+ "thumbnail_size" + " integer, "
					+ "detail_image_path" + " text not null, "
					+ "detail_image_ext" + " text, "
					+ "detail_image_size" + " integer, "
					+ "link_url" + " text not null, "
					+ "title" + " text not null, "
					+ "author" + " text not null, "
					+ "publisher" + " text not null, "
					+ "introduction_book" + " text, "
					+ "introduction_author" + " text, "
					+ "introduction_contents" + " text, "
					+ "review_media" + " text, "
					+ "review_publisher" + " text, "
					+ "created_time" + " date not null, " 
					+ "updated_time" + " date, "
					+ "last_sync_time" + " date, "
					+ "owned_time" + " date not null, "
					+ "due_time" + " date not null, "
					+ "recent_read_time" + " date, "
					+ "reading_time" + " integer not null default 0, "
					+ "favorite" + " integer not null default 0, "
					+ "opened" + " integer not null default 0, "
					+ "hidden" + " integer not null default 0, "
					+ "secret_title" + " text, "
					+ "total_pages" + " integer, "
					+ "total_percentage" + " float, "
					+ "current_chapter" + " text, "
					+ "current_percentage" + " float, "
					+ "history_chapter" + " text, "
					+ "history_percentage" + " float, "
					+ "book_style_font_family" + " integer not null default 0, "
					+ "book_style_font_size" + " float not null default 1, "
					+ "book_style_line_height" + " float not null default 1, "
					+ "history_readingtime" + " integer not null default 0 )";

	/**
	 * bookmark_id is the only unique column, so several bookmarks may share one book_id.
	 */
	private static final String CREATE_TABLE_BOOKMARK = 
			"create table " 
					+ "bookmark" + " (" 
					+ "_id" + " integer primary key autoincrement, " 
					+ "bookmark_id"	+ " text not null unique, "  
					+ "book_id"	+ " integer not null, "
					+ "book_detail_id"	+ " integer not null, "
					+ "chapter" + " integer, "
					+ "percentage" + " float not null, "
					+ "total_percentage" + " float, "
					+ "page" + " integer not null default 0, "
					+ "currentitemref" + " integer not null default 0, "
					+ "created_time" + " date not null "
					+ ")";
	
	/**
	 * diary_id is unique while book_id may be null, and no upgrade step drops this table, so diary
	 * rows survive migrations.
	 */
	private static final String CREATE_TABLE_DIARY = 
			"create table " 
					+ "diary" + " (" 
					+ "_id" + " integer primary key autoincrement, " 
					+ "diary_id"	+ " text not null unique, "  
					+ "book_id"	+ " integer, "
					+ "book_detail_id"	+ " integer not null, "
					+ "type"	+ " integer not null, "
					+ "title" + " text, "
					+ "contents"	+ " text not null, "
					+ "created_time" + " date not null, "
					+ "diary_group_key" + " text not null, "
					+ "updated_time" + " date, "
					+ "last_sync_time" 	+ " date, "
					+ "percentage" + " float, "
					+ "diary_insert_flag"	+ " integer, "
					+ "diary_delete_flag"	+ " integer "
					+ ")";
	
	/**
	 * Each row stores the computed pages for one book under one layout of font, size, line height,
	 * orientation, columns and padding. There is no unique constraint, so the same combination can
	 * be stored twice.
	 */
	private static final String CREATE_TABLE_EPUB_PAGING_INFO =
			"create table " +
			"epub_paging_info" + " (" 
					+ "_id" + " integer primary key autoincrement, " 
					+ "book_id"	+ " integer not null, " 
					+ "font_type" + " text not null, "
					+ "font_size" + " text not null, "
					+ "line_height" + " text not null, "
					+ "orientation" + " integer not null, "
					+ "columns_count" + " integer not null, "
					+ "padding" + " text not null, "
					+ "pages" + " text not null "
					+ ")";
	
	
	private static final String CREATE_TABLE_COMPANY_INFO =
			"create table " +
			"company_info" + " (" 
					+ "_id" + " integer primary key autoincrement, " 
					+ "company_code"	+ " text not null, " 
					+ "company_name"	+ " text not null, " 
					+ "company_logo"	+ " text not null, " 
					+ "company_loption"	+ " text not null " 
					+ ")";
	
	private static final String CREATE_TABLE_NOTICE =
			"create table " +
			"notice" + " (" 
					+ "_id" + " integer primary key autoincrement, " 
					+ "notice_id" + " text not null, "
					+ "title"	+ " text not null, " 
					+ "edit_mode"	+ " text not null, " 
					+ "contents" + " text not null, "
					+ "private_yn" + " text not null, "
					+ "notice_yn" + " text not null "
					+ ")";
	
	/**
	 * Every DROP uses "if exists", so the upgrade still succeeds when an old file never had that
	 * table.
	 */
	private static final String DROP_TABLE_NOTICE = "drop table if exists " + "notice";
	private static final String DROP_TABLE_COMPANY_INFO = "drop table if exists " + "company_info";
	private static final String DROP_TABLE_BOOK = "drop table if exists " + "book";
	private static final String DROP_TABLE_BOOKMARK = "drop table if exists " + "bookmark";
	private static final String DROP_TABLE_EPUB_PAGING_INFO ="drop table if exists " + "epub_paging_info";

	public DbHelper(Context context) {
		// The null cursor factory selects the default cursors, and this version is compared with
		// the file's stored version to choose between onCreate and onUpgrade.
		super(context, DB_NAME, null, DB_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs once, when the file is new. The tables declare no foreign keys, so the order of
		// these statements does not matter.
		db.execSQL(CREATE_TABLE_BOOK);
		db.execSQL(CREATE_TABLE_BOOKMARK);
		db.execSQL(CREATE_TABLE_DIARY);
		db.execSQL(CREATE_TABLE_EPUB_PAGING_INFO);
		
		db.execSQL(CREATE_TABLE_COMPANY_INFO);
		Log.d("SRman", "Create Company Table!!");
		
		db.execSQL(CREATE_TABLE_NOTICE);
		Log.d("SRman", "Create Notice Table OK");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Every stored version from 1 to 9 takes this same path, while a file already at 10 never
		// reaches onUpgrade.
		if (oldVersion < 10) {
			updateVersion2(db);
		}
	}
	
	public void deleteDatabase() {
		// Uses a literal name that has to stay equal to DB_NAME, or this would delete a different
		// file.
		context.deleteDatabase("eincEbook.db");
	}
	
	/**
	 * Drops and recreates five tables, losing their rows. Each drop must come before its create,
	 * because the CREATE statements lack "if not exists" and would fail on a table that is still
	 * there.
	 */
	private void updateVersion2(SQLiteDatabase db) {
		// book updated
		db.execSQL(DROP_TABLE_BOOK);
		db.execSQL(DROP_TABLE_BOOKMARK);
		db.execSQL(CREATE_TABLE_BOOK);
		db.execSQL(CREATE_TABLE_BOOKMARK);
		db.execSQL(DROP_TABLE_EPUB_PAGING_INFO);
		db.execSQL(CREATE_TABLE_EPUB_PAGING_INFO);
		
		db.execSQL(DROP_TABLE_NOTICE);
		db.execSQL(CREATE_TABLE_NOTICE);
		
		db.execSQL(DROP_TABLE_COMPANY_INFO);
		db.execSQL(CREATE_TABLE_COMPANY_INFO);
	}
	

}
