/*
 * Maps rows of the book, bookmark, diary, company_info, notice and epub_paging_info tables to and
 * from model objects through one SQLiteDatabase obtained from DbHelper. open() must run before any
 * query or write, because those methods use the db field that open() sets, and close() releases
 * it. The generic list readers take the same arguments as SQLiteDatabase.query and copy each
 * cursor row into a new object; single-row lookups and the fixed lists are thin calls into them.
 * Deleting a book also clears its bookmarks and paging entries by the same book_id, and diary
 * reads attach the matching Book through getBook.
 */
package com.mileno.B2BLib.ebook0010.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.mileno.B2BLib.ebook0010.model.Book;
import com.mileno.B2BLib.ebook0010.model.Bookmark;
import com.mileno.B2BLib.ebook0010.model.Company;
import com.mileno.B2BLib.ebook0010.model.Diary;
import com.mileno.B2BLib.ebook0010.model.Notice;

import java.util.ArrayList;

public class DbController {
	/**
	 * Row key column, distinct from book_id: updateBook and updateBookReadTime match on it, while
	 * getBook, deleteBook, updateBookHidden and updateBookStyle match on book_id.
	 */
	public static final String DB_ID = "_id";
	
	/**
	 * Stays null until open() runs; every method except close() dereferences it without a check.
	 */
	private SQLiteDatabase db;
	private DbHelper dbHelper;

	public DbController(Context context) {
		// Only the helper is created here; no connection exists until open() is called.
		dbHelper = new DbHelper(context);
	}

	public void open() throws SQLException {
    	// getWritableDatabase may create or upgrade the database through the helper, and failures
    	// surface as SQLException to the caller.
    	db = dbHelper.getWritableDatabase();
	}

	public void close() {
		// The null check lets close() run even when open() was never called.
		if (db != null) {
			db.close();
		}
	}
	
	public void deleteDatabase() {
		dbHelper.deleteDatabase();
	}
	
	/**
	 * Book
	 */
	public long insertBook(Book book) {
		try{
			// Only descriptive, file, timing and flag columns are written here; reading progress
			// goes in later through updateBook or updateBookReadTime, and font style through
			// updateBookStyle.
			ContentValues values = new ContentValues();
	
			values.put("book_id", book.getBookId());
			values.put("book_detail_id", book.getBookDetailId());
			values.put("product", book.getProduct());
			values.put("type", book.getType());
			values.put("comcode", book.getComCode());
	
			values.put("contents_pv", book.getContentsPV());
			values.put("file_path", book.getFilePath());
			values.put("file_ext", book.getFileExt());
			values.put("file_size", book.getFileSize());
	
			values.put("thumbnail_path", book.getThumbnailPath());
			values.put("thumbnail_ext", book.getThumbnailExt());
			values.put("thumbnail_size", book.getThumbnailSize());
	
			values.put("detail_image_path", book.getDetailImagePath());
			values.put("detail_image_ext", book.getDetailImageExt());
			values.put("detail_image_size", book.getDetailImageSize());
			values.put("link_url", book.getLinkUrl());
			values.put("title", book.getTitle());
			
			values.put("author", book.getAuthor());
			values.put("publisher", book.getPublisher());
			values.put("introduction_book", book.getIntroductionBook());
			values.put("introduction_author", book.getIntroductionAuthor());
	
			values.put("introduction_contents", book.getIntroductionContents());
			values.put("review_media", book.getReviewMedia());
			values.put("review_publisher", book.getReviewPublisher());
			values.put("created_time", book.getCreatedTime());
	
			values.put("updated_time", book.getUpdatedTime());
			values.put("last_sync_time", book.getLastSyncTime());
			values.put("owned_time", book.getOwnedTime());
			values.put("due_time", book.getDueTime());
	
			values.put("recent_read_time", book.getRecentReadTime());
			// ContentValues stores booleans as 1 or 0, which getBookList turns back into true only
			// when the value equals 1.
			values.put("favorite", book.isFavorite());
			values.put("opened", book.isOpened());
			values.put("hidden", book.isHidden());
			values.put("secret_title", book.getSecretTitle());
			
			
			// insert reports a failed insert by returning -1 instead of throwing, so the book then
			// carries id -1; the returned row id is what updateBook later matches on _id.
			long id = db.insert("book", null, values);
			book.setId(id);
		} catch ( SQLException e ) {
			// If an SQLException escapes, setId is skipped and the method returns whatever id the
			// book already held.
			Log.d("lumen", "SQLException " + e.getMessage());
		}
		return book.getId();
	}
	
	/**
	 * Writes timing, flags and progress keyed by _id, so the book must carry the row id from
	 * insertBook or getBookList; returns the count of rows changed, 0 when no row has that id.
	 */
	public int updateBook(Book book) {
		ContentValues values = new ContentValues();
		values.put("updated_time", book.getUpdatedTime());
		values.put("last_sync_time", book.getLastSyncTime());
		values.put("owned_time", book.getOwnedTime());
		values.put("due_time", book.getDueTime());

		values.put("recent_read_time", book.getRecentReadTime());
		values.put("reading_time", book.getReadingTime());
		values.put("favorite", book.isFavorite());
		values.put("opened", book.isOpened());
		
		values.put("total_pages", book.getTotalPages());
		values.put("total_percentage", book.getTotalPercentage());
		values.put("current_chapter", book.getCurrentChapter());
		values.put("current_percentage", book.getCurrentPercentage());
		values.put("history_chapter", book.getHistoryChapter());
		values.put("history_percentage", book.getHistoryPercentage());
		
		return db.update("book", values, DB_ID + " = ?", new String[] { String.valueOf(book.getId()) });
	}

	public int updateBookReadTime(Book book) {
		ContentValues values = new ContentValues();
		
		// Logging only; the update below runs whatever the reading time is.
		if(book.getReadingTime() != 0){
			Log.i("lumen", "getReadingTime : "+book.getReadingTime());
		}
		values.put("updated_time", book.getUpdatedTime());
		values.put("last_sync_time", book.getLastSyncTime());
		values.put("owned_time", book.getOwnedTime());
		values.put("due_time", book.getDueTime());

		values.put("recent_read_time", book.getRecentReadTime());
		values.put("reading_time", book.getReadingTime());
		values.put("favorite", book.isFavorite());
		values.put("opened", book.isOpened());
		
		values.put("total_pages", book.getTotalPages());
		values.put("total_percentage", book.getTotalPercentage());
		values.put("current_chapter", book.getCurrentChapter());
		values.put("current_percentage", book.getCurrentPercentage());
		values.put("history_chapter", book.getHistoryChapter());
		values.put("history_percentage", book.getHistoryPercentage());
		
		// The only column this method writes that updateBook does not; the remaining columns are
		// the same set.
		values.put("history_readingtime", book.getHistoryReadingTime());
		return db.update("book", values, DB_ID + " = ?", new String[] { String.valueOf(book.getId()) });
	}
	
	public int updateBookHidden(Book book) {
		ContentValues values = new ContentValues();
		values.put("hidden", book.isHidden());
		values.put("secret_title", book.getSecretTitle());
		// Matches on book_id rather than _id, so every row sharing that book_id gets the same
		// hidden flag and secret title.
		return db.update("book", values, "book_id = ?", new String[] { String.valueOf(book.getBookId()) });
	}
	
	public Book getBook(long bookId) {
		// Returns the first row the query yields, or null when no row has this book_id.
		ArrayList<Book> list = getBookList(null, "book_id = ?", new String[] { String.valueOf(bookId) }, null, null, null);
		if(list.size() == 0){
			return null;
		}else{
			return list.get(0);
		}
	}

	public Book getBookByTitle(String title) {
		// Same pattern as getBook: first matching row or null.
		ArrayList<Book> list = getBookList(null, "title = ?", new String[] { String.valueOf(title) }, null, null, null);
		if(list.size() == 0){
			return null;
		}else{
			return list.get(0);
		}
	}
	
	public Book getBookByFilePath(String path) {
		ArrayList<Book> list = getBookList(null, "file_path = ?", new String[] { String.valueOf(path) }, null, null, null);
		if(list.size() == 0){
			return null;
		}else{
			return list.get(0);
		}
	}
	
	public int getReadingBookListCount() {
		int nCount = 0;
		
		// A count(*) query always returns exactly one row, so moveToFirst succeeds and an empty
		// table yields 0.
		Cursor cursor = db.rawQuery("select count(*) from book where recent_read_time is not null", null);
		cursor.moveToFirst();
		nCount = cursor.getInt(0);
		cursor.close();

		return nCount;
	}
	
	public int getReadingBookListCanceledCount() {
		int nCount = 0;
		
		// Rows whose product is NULL are also left out, because NULL != 4 is not true in SQL.
		Cursor cursor = db.rawQuery("select count(*) from book where recent_read_time is not null and product !=4", null);
		cursor.moveToFirst();
		nCount = cursor.getInt(0);
		cursor.close();

		return nCount;
	}

	public ArrayList<Book> getReadingBookList() {
		// Sorted descending on recent_read_time, so the latest read comes first provided the
		// stored values sort chronologically.
		return getBookList(null, "recent_read_time is not null", null, null, null, "recent_read_time desc");
	}
	
	public ArrayList<Book> getReadingBookListCanceled() {
		return getBookList(null, "recent_read_time is not null and product !=4", null, null, null, "recent_read_time desc");
	}

	public ArrayList<Book> getBookList() {
		return getBookList(null, null, null, null, null, null);
	}
	
	public ArrayList<Notice> getNoticeList() {
		return getNoticeList(null, null, null, null, null, null);
	}

	/**
	 * columns must be null or include every column read below; a missing one makes getColumnIndex
	 * return -1 and the read fails.
	 */
	public ArrayList<Notice> getNoticeList(String[] columns, String selection, 
			String[] selectionArgs, String groupBy, String having, String orderBy) {
		ArrayList<Notice> list = new ArrayList<Notice>();

		Cursor cursor = db.query("notice", columns, selection, selectionArgs, groupBy, having, orderBy);
		// On an empty result moveToFirst fails and isAfterLast is already true, so the loop is
		// skipped and an empty list is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			
			Notice notice = new Notice();
			notice.setId(cursor.getString(cursor.getColumnIndex("notice_id")));
			notice.setMode(cursor.getString(cursor.getColumnIndex("edit_mode")));
			notice.setTitle(cursor.getString(cursor.getColumnIndex("title")));
			notice.setContents(cursor.getString(cursor.getColumnIndex("contents")));
			notice.setPrivate(cursor.getString(cursor.getColumnIndex("private_yn")));
			notice.setNotice(cursor.getString(cursor.getColumnIndex("notice_yn")));
			list.add(notice);
			cursor.moveToNext();
		}
		cursor.close();
		return list;
	}
	
	public ArrayList<Company> getCompanyList() {
		return getCompanyList(null, null, null, null, null, null);
	}
	
	/**
	 * Same projection rule as getNoticeList: columns must be null or contain all four company
	 * columns read in the loop.
	 */
	public ArrayList<Company> getCompanyList(String[] columns, String selection, 
			String[] selectionArgs, String groupBy, String having, String orderBy) {
		ArrayList<Company> list = new ArrayList<Company>();

		Cursor cursor = db.query("company_info", columns, selection, selectionArgs, groupBy, having, orderBy);
		cursor.moveToFirst();
		Log.d("orrin", "[DbController][266]getCompanyList");
		while (!cursor.isAfterLast()) {
			
			Company object = new Company();

			object.setCode(cursor.getString(cursor.getColumnIndex("company_code")));
			object.setName(cursor.getString(cursor.getColumnIndex("company_name")));
			object.setCpLogo(cursor.getString(cursor.getColumnIndex("company_logo")));
			object.setLoption(cursor.getString(cursor.getColumnIndex("company_loption")));
			list.add(object);
			cursor.moveToNext();
		}
		cursor.close();
		
		Log.d("orrin", "[DbController][271]getCompanyList["+list.size()+"]");		
		return list;
	}
	
	public int deleteCompanyList() {
		// Removes every company row and returns how many were deleted.
		return db.delete("company_info", null, null);
	}
	
	/**
	 * Core reader behind getBook, the lookups and the reading lists; it reads progress and style
	 * columns too, so any projection passed in must keep them.
	 */
	public ArrayList<Book> getBookList(String[] columns, String selection, 
			String[] selectionArgs, String groupBy, String having, String orderBy) {
		ArrayList<Book> list = new ArrayList<Book>();
		
		Cursor cursor = db.query("book", columns, selection, selectionArgs, groupBy, having, orderBy);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			
			Book book = new Book();
			
			book.setId(cursor.getLong(cursor.getColumnIndex(DB_ID)));
			book.setBookId(cursor.getLong(cursor.getColumnIndex("book_id")));
			book.setBookDetailId(cursor.getString(cursor.getColumnIndex("book_detail_id")));
			book.setProduct(cursor.getInt(cursor.getColumnIndex("product")));
			book.setType(cursor.getInt(cursor.getColumnIndex("type")));
			book.setComCode(cursor.getString(cursor.getColumnIndex("comcode")));
			
			book.setContentsPV(cursor.getString(cursor.getColumnIndex("contents_pv")));
			book.setFilePath(cursor.getString(cursor.getColumnIndex("file_path")));
			book.setFileExt(cursor.getString(cursor.getColumnIndex("file_ext")));
			book.setFileSize(cursor.getLong(cursor.getColumnIndex("file_size")));

			book.setThumbnailPath(cursor.getString(cursor.getColumnIndex("thumbnail_path")));
			book.setThumbnailExt(cursor.getString(cursor.getColumnIndex("thumbnail_ext")));
			book.setThumbnailSize(cursor.getLong(cursor.getColumnIndex("thumbnail_size")));

			book.setDetailImagePath(cursor.getString(cursor.getColumnIndex("detail_image_path")));
			book.setDetailImageExt(cursor.getString(cursor.getColumnIndex("detail_image_ext")));
			book.setDetailImageSize(cursor.getLong(cursor.getColumnIndex("detail_image_size")));
			book.setLinkUrl(cursor.getString(cursor.getColumnIndex("link_url")));
			book.setTitle(cursor.getString(cursor.getColumnIndex("title")));
			
			book.setAuthor(cursor.getString(cursor.getColumnIndex("author")));
			book.setPublisher(cursor.getString(cursor.getColumnIndex("publisher")));
			book.setIntroductionBook(cursor.getString(cursor.getColumnIndex("introduction_book")));
			book.setIntroductionAuthor(cursor.getString(cursor.getColumnIndex("introduction_author")));
			
			book.setIntroductionContents(cursor.getString(cursor.getColumnIndex("introduction_contents")));
			book.setReviewMedia(cursor.getString(cursor.getColumnIndex("review_media")));
			book.setReviewPublisher(cursor.getString(cursor.getColumnIndex("review_publisher")));
			book.setCreatedTime(cursor.getString(cursor.getColumnIndex("created_time")));
			
			book.setUpdatedTime(cursor.getString(cursor.getColumnIndex("updated_time")));
			book.setLastSyncTime(cursor.getString(cursor.getColumnIndex("last_sync_time")));
			book.setOwnedTime(cursor.getString(cursor.getColumnIndex("owned_time")));
			book.setDueTime(cursor.getString(cursor.getColumnIndex("due_time")));
			
			book.setRecentReadTime(cursor.getString(cursor.getColumnIndex("recent_read_time")));
			book.setReadingTime(cursor.getLong(cursor.getColumnIndex("reading_time")));
			// Any stored value other than 1, including 0 or NULL read as 0, becomes false.
			book.setFavorite(cursor.getInt(cursor.getColumnIndex("favorite")) == 1 ? true : false);
			book.setOpened(cursor.getInt(cursor.getColumnIndex("opened")) == 1 ? true : false);
			book.setHidden(cursor.getInt(cursor.getColumnIndex("hidden")) == 1 ? true : false);

			book.setSecretTitle(cursor.getString(cursor.getColumnIndex("secret_title")));

			book.setTotalPages(cursor.getInt(cursor.getColumnIndex("total_pages")));
			book.setTotalPercentage(cursor.getFloat(cursor.getColumnIndex("total_percentage")));
			book.setCurrentChapter(cursor.getString(cursor.getColumnIndex("current_chapter")));
			book.setCurrentPercentage(cursor.getFloat(cursor.getColumnIndex("current_percentage")));
			book.setHistoryChapter(cursor.getString(cursor.getColumnIndex("history_chapter")));
			book.setHistoryPercentage(cursor.getFloat(cursor.getColumnIndex("history_percentage")));
			
			// Style columns are filled only through updateBookStyle, so a book never styled reads
			// whatever the table holds for them.
			book.setBookFontFamily(cursor.getInt(cursor.getColumnIndex("book_style_font_family")));
			book.setBookFontSize(cursor.getFloat(cursor.getColumnIndex("book_style_font_size")));
			book.setBookLineHeight(cursor.getFloat(cursor.getColumnIndex("book_style_line_height")));
			
			list.add(book);
			cursor.moveToNext();
		}
		cursor.close();
		
		return list;
	}
	
	public int deleteBook(long bookId) {
		// The result counts only book rows; bookmarks and paging entries with this book_id are
		// deleted even when no book row matched.
		int nResult = db.delete("book", "book_id = ?", new String[] { String.valueOf(bookId) });
		deleteAllBookmark(bookId);
		deleteEpubPagingInfo(bookId);
		return nResult;
	}
	
	public int deleteAllBook() {
		int nResult = 0;
		try{
			// Child tables are cleared before book; if any delete throws, nResult stays 0 even
			// when earlier deletes already removed rows.
			db.delete("bookmark", null, null);
			db.delete("epub_paging_info", null, null);
			nResult = db.delete("book", null, null);
			
		} catch ( SQLException e ) {
			System.out.println("SQLException occured");
		}
		return nResult;
	}
	
	/**
	 * Bookmark
	 */
	public long insertBookmark(Bookmark bookmark) {
		ContentValues values = new ContentValues();

		values.put("bookmark_id", bookmark.getBookmarkId());
		values.put("book_id", bookmark.getBookId());
		values.put("book_detail_id", bookmark.getBookDetailId());
		values.put("chapter", bookmark.getChapter());
		values.put("percentage", bookmark.getPercentage());
		
		values.put("total_percentage", bookmark.getTotalPercentage());
		values.put("created_time", bookmark.getCreatedTime());
		values.put("page", bookmark.getPage());
		values.put("currentitemref", bookmark.getCurrentItemref());

		// Returns the new row id, or -1 when insert fails, and stores it on the bookmark.
		long id = db.insert("bookmark", null, values);
		bookmark.setId(id);
		return bookmark.getId();
	}
	
	public ArrayList<Bookmark> getBookmarkList(long bookId) {
		ArrayList<Bookmark> list = new ArrayList<Bookmark>();
		
		// Ordered by total_percentage ascending so bookmarks come back in their order through the
		// book; an unknown bookId gives an empty list.
		Cursor cursor = db.query("bookmark", null, "book_id = ?", new String[] { String.valueOf(bookId) }, null, null, "total_percentage asc");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			
			Bookmark bookmark = new Bookmark();
			bookmark.setId(cursor.getLong(cursor.getColumnIndex(DB_ID)));
			bookmark.setBookmarkId(cursor.getString(cursor.getColumnIndex("bookmark_id")));
			bookmark.setBookId(cursor.getLong(cursor.getColumnIndex("book_id")));
			bookmark.setBookDetailId(cursor.getString(cursor.getColumnIndex("book_detail_id")));
			bookmark.setChapter(cursor.getString(cursor.getColumnIndex("chapter")));
			bookmark.setPercentage(cursor.getFloat(cursor.getColumnIndex("percentage")));
			bookmark.setTotalPercentage(cursor.getFloat(cursor.getColumnIndex("total_percentage")));
			bookmark.setCreatedTime(cursor.getString(cursor.getColumnIndex("created_time")));
			bookmark.setPage(cursor.getInt(cursor.getColumnIndex("page")));
			bookmark.setCurrentItemref(cursor.getInt(cursor.getColumnIndex("currentitemref")));

			list.add(bookmark);
			cursor.moveToNext();
		}
		cursor.close();
		
		return list;
	}
	
	public int deleteBookmark(String bookmarkId) {
		// Matches on the bookmark_id text, not the row id, and returns the number of rows removed.
		return db.delete("bookmark", "bookmark_id = ?", new String[] { bookmarkId });
	}
	
	public int deleteAllBookmark(long bookId) {
		// Called by deleteBook so bookmarks do not outlive their book.
		return db.delete("bookmark", "book_id = ?", new String[] { String.valueOf(bookId) });
	}
	
	public long insertCompany(Company object) {
		Log.d("orrin", "CompanyInfo Insert["+object.getCode()+"]");
		ContentValues values = new ContentValues();
		
		values.put("company_code", object.getCode());
		values.put("company_name", object.getName());
		values.put("company_logo", object.getLogo());
		values.put("company_loption", object.getLoption());
		// Like the other inserts, a failed insert yields -1 as the stored id.
		long id = db.insert("company_info", null, values);
		object.setId(id);
		return object.getId();
	}
	/**
	 * Diary
	 */
	public long insertDiary(Diary diary) {
		ContentValues values = new ContentValues();
		
		values.put("diary_id", diary.getDiaryId());
		values.put("book_id", diary.getBookId());
		values.put("book_detail_id", diary.getBookDetailId());
		values.put("type", diary.getType());
		values.put("title", diary.getTitle());
		values.put("contents", diary.getContents());
		
		values.put("created_time", diary.getCreatedTime());
		values.put("updated_time", diary.getUpdatedTime());
		values.put("last_sync_time", diary.getLastSyncTime());
		values.put("percentage", diary.getPercentage());

		values.put("diary_group_key", diary.getGroupKey());
		values.put("diary_insert_flag", diary.getInsertFlag());
		values.put("diary_delete_flag", diary.getDeleteFlag());
		
		// The returned row id, or -1 on failure, is kept on the diary, but later updates and
		// deletes match on diary_id instead.
		long id = db.insert("diary", null, values);
		diary.setId(id);
		return diary.getId();
	}
	
	public int updateDiary(Diary diary) {
		ContentValues values = new ContentValues();
		values.put("title", diary.getTitle());
		values.put("contents", diary.getContents());
		values.put("updated_time", diary.getUpdatedTime());
		values.put("diary_delete_flag", diary.getDeleteFlag());
		values.put("diary_insert_flag", diary.getInsertFlag());		
		// Only text, updated time and the two flags change; book linkage, group key and percentage
		// keep their inserted values.
		return db.update("diary", values, "diary_id = ?", new String[] { diary.getDiaryId() });
	}
	
	public Diary getDiary(String diaryId) {
		// First row with this diary_id, with its Book attached by getDiaryList, or null if none.
		ArrayList<Diary> list = getDiaryList(null, "diary_id = ?", new String[] { diaryId }, null, null, null);
		if(list.size() == 0){
			return null;
		}else{
			return list.get(0);
		}
	}
	
	public ArrayList<Diary> getDiaryListByGroupKey(String diaryGroupKey) {
		// Rows whose diary_delete_flag is NULL are excluded along with those equal to 1, since
		// NULL != 1 is not true in SQL.
		return getDiaryList(null, "diary_delete_flag!= 1 and diary_group_key = ?", new String[] { diaryGroupKey }, null, null, null);
	}
	
	public ArrayList<Diary> getDiaryList() {
		return getDiaryList(null, null, null, null, null, null);
	}
	
	/**
	 * Same projection rule as getBookList: columns must be null or contain every diary column read
	 * below.
	 */
	public ArrayList<Diary> getDiaryList(String[] columns, String selection, 
			String[] selectionArgs, String groupBy, String having, String orderBy) {
		ArrayList<Diary> list = new ArrayList<Diary>();
		
		Cursor cursor = db.query("diary", columns, selection, selectionArgs, groupBy, having, orderBy);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			
			Diary diary = new Diary();
			
			diary.setId(cursor.getLong(cursor.getColumnIndex(DB_ID)));
			diary.setDiaryId(cursor.getString(cursor.getColumnIndex("diary_id")));
			diary.setBookId(cursor.getLong(cursor.getColumnIndex("book_id")));
			diary.setBookDetailId(cursor.getLong(cursor.getColumnIndex("book_detail_id")));
			diary.setType(cursor.getInt(cursor.getColumnIndex("type")));
			diary.setTitle(cursor.getString(cursor.getColumnIndex("title")));
			
			diary.setContents(cursor.getString(cursor.getColumnIndex("contents")));
			diary.setCreatedTime(cursor.getString(cursor.getColumnIndex("created_time")));
			diary.setUpdatedTime(cursor.getString(cursor.getColumnIndex("updated_time")));
			diary.setLastSyncTime(cursor.getString(cursor.getColumnIndex("last_sync_time")));

			diary.setPercentage(cursor.getFloat(cursor.getColumnIndex("percentage")));
			diary.setGroupKey(cursor.getString(cursor.getColumnIndex("diary_group_key")));
			diary.setInsertFlag(cursor.getInt(cursor.getColumnIndex("diary_insert_flag")));
			diary.setDeleteFlag(cursor.getInt(cursor.getColumnIndex("diary_delete_flag")));
			
			list.add(diary);
			cursor.moveToNext();
		}
		cursor.close();
		
		// Books are attached after the diary cursor is closed, so only one cursor is open at a
		// time; each diary costs one extra book query, and its book is null when no book row has
		// its book_id.
		for(Diary diary : list){
			diary.setBook(getBook(diary.getBookId()));
		}
		
		return list;
	}

	public int deleteDiary(String diaryId) {
		return db.delete("diary", "diary_id = ?", new String[] { diaryId });
	}
	
	/**
	 * EpubPagingInfo
	 */
	public void insertEpubPagingInfo(long bookId, String fontType, String fontSize, String lineHeight, int orientation, int columns_count, String padding, String pages) {
		// Query arguments cannot be bound as null, so a missing font type is stored and looked up
		// as "none"; the other string arguments get no such substitution and must be non-null.
		if(fontType == null)
			fontType = "none";
		
		// One row exists per book and layout combination of font type, size, line height,
		// orientation, column count and padding; this lookup finds that row if it exists.
		Cursor cursor = db.query("epub_paging_info", new String[] {DB_ID}, 
				"book_id = ? and " +
				"font_type = ? and " +
				"font_size = ? and " +
				"line_height = ? and " +
				"orientation = ? and " +
				"columns_count = ? and " +
				"padding = ?", 
				new String[] { String.valueOf(bookId), fontType, fontSize, lineHeight, String.valueOf(orientation), String.valueOf(columns_count), padding}, null, null, null);
		// For example, a second call for book 7 with the same font, size, line height,
		// orientation, column count and padding overwrites only pages on the existing row instead
		// of adding a duplicate.
		if(cursor.moveToFirst()){
			long pagingInfoId = cursor.getLong(cursor.getColumnIndex(DB_ID));
			cursor.close();

			ContentValues values = new ContentValues();
			values.put("pages", pages);
			db.update("epub_paging_info", values, DB_ID + " = ?", new String[] { String.valueOf(pagingInfoId) });
		} else {
			// No matching combination yet, so a new row is inserted holding the key columns and
			// the pages text.
			cursor.close();

			ContentValues values = new ContentValues();
			values.put("book_id", bookId);
			values.put("font_type", fontType);
			values.put("font_size", fontSize);
			values.put("line_height", lineHeight);
			values.put("orientation", orientation);
			values.put("columns_count", columns_count);
			values.put("padding", padding);

			values.put("pages", pages);
			db.insert("epub_paging_info", null, values);
		}
	}
	
	/**
	 * Uses the same seven-column match as insertEpubPagingInfo, but without the null-to-"none"
	 * substitution, so an entry stored with a null font type is found only by passing "none".
	 */
	public String getEpubPagingInfo(long bookId, String fontType, String fontSize, String lineHeight, int orientation, int columns_count, String padding) {
		Cursor cursor = db.query("epub_paging_info", new String[] {"pages"}, 
				"book_id = ? and " +
				"font_type = ? and " +
				"font_size = ? and " +
				"line_height = ? and " +
				"orientation = ? and " +
				"columns_count = ? and " +
				"padding = ?", 
				new String[] { String.valueOf(bookId), fontType, fontSize, lineHeight, String.valueOf(orientation), String.valueOf(columns_count), padding}, null, null, null);
		String pages = null;
		// Returns null when no entry exists for this combination, which lets callers tell a stored
		// result apart from a missing one.
		if(cursor.moveToFirst()){
			pages = cursor.getString(cursor.getColumnIndex("pages"));
		}
		cursor.close();
		return pages;
	}
	
	public boolean updateBookStyle(Book book) {
		try{
			ContentValues values = new ContentValues();

			// Each put call adds the book's style columns to values and returns the book, which is
			// what lets the calls chain.
			book.putBookFontFamily(values).putBookFontSize(values).putBookLineHeight(values);
			
			// Keyed by book_id; the method returns true even when no row matched, since the update
			// count is ignored, and false only when an exception is thrown.
			db.update("book", values, "book_id = ?", new String[] { String.valueOf(book.getBookId()) });
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public int deleteEpubPagingInfo(long bookId) {
		// Removes every layout entry for the book; deleteBook calls it so paging data does not
		// outlive the book.
		return db.delete("epub_paging_info", "book_id = ?", new String[] { String.valueOf(bookId) });
	}


	/**
	 * Notice
	 */
	public void insertNoticeList(String noticeId, String title, String contents, String editMode, String isPrivate, String isNotice) {
		// A row counts as present only when all six fields match, so a notice whose title or
		// contents changed is inserted as a new row and the older row stays.
		Cursor cursor = db.query("notice", new String[] {DB_ID}, 
				"notice_id = ? and " +
				"title = ? and " +
				"edit_mode = ? and " +
				"contents = ? and " +
				"private_yn = ? and " +
				"notice_yn = ?", 
				new String[] { noticeId, title, editMode, contents, isPrivate, isNotice}, null, null, null);
		if(cursor.moveToFirst()){
			cursor.getLong(cursor.getColumnIndex(DB_ID));
			cursor.close();
		} else {
			// The cursor is closed before inserting so no query stays open during the write.
			cursor.close();

			ContentValues values = new ContentValues();
			values.put("notice_id", noticeId);
			values.put("title", title);
			values.put("edit_mode", editMode);
			values.put("contents", contents);
			values.put("private_yn", isPrivate);
			values.put("notice_yn", isNotice);

			db.insert("notice", null, values);
		}
	}
	
}
