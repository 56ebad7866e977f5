/*
 * Holds one library item's catalog data, file locations, ownership times, reading progress and
 * reader style settings, and passes it between Android components as a Parcel. writeToParcel and
 * CREATOR must keep the same field order, because the Parcel carries no field names. Ordering goes
 * through compareTo, which picks its key from the shared static SORT, while equality and hashing
 * depend only on bookId. File helpers build cover and content paths from bookId. The font, size
 * and line-height settings are read from a Cursor and written to ContentValues under matching
 * column names.
 */
package com.mileno.B2BLib.ebook0010.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.mileno.B2BLib.ebook0010.BaseApplication;
import com.mileno.B2BLib.ebook0010.common.DateUtil;

import java.io.File;

/**
 * Extends TableObject, whose getIntColumn and getFloatColumn are used by the Cursor setters for
 * the style settings.
 */
public class Book extends TableObject implements Parcelable, Cloneable, Comparable<Book> {

    /**
     * Ownership kinds stored in product; PRODUCT_ALL is -1 and so lies outside the 0 to 4 range of
     * the real kinds.
     */
    public static final int PRODUCT_ALL            = -1;
	public static final int PRODUCT_PURCHASED      = 0;
	public static final int PRODUCT_PRESENTED      = 1;
	public static final int PRODUCT_RENTED         = 2;
	public static final int PRODUCT_FLAT_RATE      = 3;
	public static final int PRODUCT_CANCELED       = 4;
	
	/**
	 * Content kinds stored in type; TYPE_ALL is -1 and so lies outside the 0 to 5 range of the
	 * real kinds.
	 */
	public static final int TYPE_ALL               = -1;
	public static final int TYPE_EPUB              = 0;
	public static final int TYPE_COMIC             = 1;
	// pdf
	public static final int TYPE_PDF            = 2;
	public static final int TYPE_AUDIO             = 3;
	public static final int TYPE_APP               = 4;
	public static final int TYPE_MBOOK             = 5;
	
	public static final long ID_NONE               = -1;

	/** 미다운로드 */
	public static final int STATUS_NONE            = 0;
	/** 다운로드 중 */
	public static final int STATUS_DOWNLOADING     = 1;
	/** 다운로드 완료 */
	public static final int STATUS_DOWNLOADED      = 2;
	/** 업데이트 필요 */
	public static final int STATUS_HAS_UPDATE      = 3;
	/** 업데이트 중 */
	public static final int STATUS_UPDATING        = 4;
	/** 업데이트 완료 */
	public static final int STATUS_UPDATED         = 5;
	/** 다운로드 종료 */
	public static final int STATUS_OVER      	   = 6;
	
	/**
	 * Shared by every Book, this names the key compareTo sorts on: owned_time, created_time,
	 * recent_read_time, title, author or status. Any other string makes all books compare equal,
	 * so a stable sort keeps the list as it was. It is static and not final, so changing it
	 * changes the ordering for every list of books.
	 */
	public static String SORT                      = "owned_time";

	private long _id;
	private long bookId;
	private String bookDetailId;
    private String comCode;
	private int product;
	private int type;
	private String contentsPV;
	private String filePath;
	private String fileExt;
	private long fileSize;
	private String thumbnailPath;
	private String thumbnailExt;
	private long thumbnailSize;
	private String detailImagePath;
	private String detailImageExt;
	private long detailImageSize;
	private String linkUrl;
	private String title;
	private String author;
	private String publisher;
	private String introductionBook;
	private String introductionAuthor;
	private String introductionContents;
	private String reviewMedia;
	private String reviewPublisher;
	/**
	 * Set to the current time when a Book is constructed; createFromParcel and setCreatedTime
	 * overwrite it.
	 */
	private String createdTime = DateUtil.now();
	private String updatedTime;
	private String lastSyncTime;
	private String ownedTime;
	private String dueTime;
	private String recentReadTime;
	private long readingTime;
	private boolean favorite = false;
	private boolean opened = false;
	private boolean hidden = false;
	private String secretTitle;
	
	private int totalPages;
	private float totalPercentage;
	private String currentFilename;
	private String currentChapter;
	private float currentPercentage;
	private String historyChapter;
	private float historyPercentage;
	private long historyReadingTime;
	private int fontFamily;
	private float fontSize;
	private float lineHeight;
	
	// ui
	private boolean checked = false;

	// runtime
	private int status = STATUS_NONE;
	/**
	 * status and progress are runtime values that are never written to the Parcel, so a copied
	 * Book arrives with STATUS_NONE and 0.
	 */
	private int progress = 0;
	// runtime
    private String downloadDirectory;

	/**
	 * Writes fields in a fixed order that createFromParcel reads back one for one. Adding,
	 * dropping or moving a write here without the same change there shifts every later value.
	 * Booleans go out as the ints 1 or 0. comCode, currentFilename, historyReadingTime, checked,
	 * status, progress and downloadDirectory are not written, so the receiving copy holds their
	 * defaults.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(_id);
		out.writeLong(bookId);
		out.writeString(bookDetailId);
        out.writeInt(product);
        out.writeInt(type);
		out.writeString(contentsPV);
		out.writeString(filePath);
		out.writeString(fileExt);
		out.writeLong(fileSize);
		out.writeString(thumbnailPath);
		out.writeString(thumbnailExt);
		out.writeLong(thumbnailSize);
		out.writeString(detailImagePath);
		out.writeString(detailImageExt);
		out.writeLong(detailImageSize);
		out.writeString(linkUrl);
		out.writeString(title);
		out.writeString(author);
		out.writeString(publisher);
		out.writeString(introductionBook);
		out.writeString(introductionAuthor);
		out.writeString(introductionContents);
		out.writeString(reviewMedia);
		out.writeString(reviewPublisher);
		out.writeString(createdTime);
		out.writeString(updatedTime);
		out.writeString(lastSyncTime);
		out.writeString(ownedTime);
		out.writeString(dueTime);
		out.writeString(recentReadTime);
		out.writeLong(readingTime);
		out.writeInt(favorite ? 1 : 0);
		out.writeInt(opened ? 1 : 0);	
		out.writeInt(hidden ? 1 : 0);
		out.writeString(secretTitle);
		out.writeInt(totalPages);
		out.writeFloat(totalPercentage);
		out.writeString(currentChapter);
		out.writeFloat(currentPercentage);
		out.writeString(historyChapter);
		out.writeFloat(historyPercentage);
		out.writeInt(fontFamily);
		out.writeFloat(fontSize);
		out.writeFloat(lineHeight);
	}

	/**
	 * Rebuilds a Book by reading the Parcel in exactly the order writeToParcel wrote it.
	 */
	public static final Parcelable.Creator<Book> CREATOR = new Parcelable.Creator<Book>() {

		@Override
		public Book[] newArray(int size) {
			return new Book[size];
		}

		@Override
		public Book createFromParcel(Parcel in) {

			// The constructor stamps createdTime with the current time, but the value read from
			// the Parcel replaces it.
			Book book = new Book();
			book.setId(in.readLong());
			book.setBookId(in.readLong());
			book.setBookDetailId(in.readString());
			book.setProduct(in.readInt());
			book.setType(in.readInt());
			book.setContentsPV(in.readString());
			book.setFilePath(in.readString());
			book.setFileExt(in.readString());
			book.setFileSize(in.readLong());
			book.setThumbnailPath(in.readString());
			book.setThumbnailExt(in.readString());
			book.setThumbnailSize(in.readLong());
			book.setDetailImagePath(in.readString());
			book.setDetailImageExt(in.readString());
			book.setDetailImageSize(in.readLong());
			book.setLinkUrl(in.readString());
			book.setTitle(in.readString());
			book.setAuthor(in.readString());
			book.setPublisher(in.readString());
			book.setIntroductionBook(in.readString());
			book.setIntroductionAuthor(in.readString());
			book.setIntroductionContents(in.readString());
			book.setReviewMedia(in.readString());
			book.setReviewPublisher(in.readString());
			book.setCreatedTime(in.readString());
			book.setUpdatedTime(in.readString());
			book.setLastSyncTime(in.readString());
			book.setOwnedTime(in.readString());
			book.setDueTime(in.readString());
			book.setRecentReadTime(in.readString());
			book.setReadingTime(in.readLong());
			// Only the int 1 reads as true; any other value gives false.
			book.setFavorite(in.readInt() == 1);
			book.setOpened(in.readInt() == 1);
			book.setHidden(in.readInt() == 1);
			book.setSecretTitle(in.readString());
			book.setTotalPages(in.readInt());
			book.setTotalPercentage(in.readFloat());
			book.setCurrentChapter(in.readString());
			book.setCurrentPercentage(in.readFloat());
			book.setHistoryChapter(in.readString());
			book.setHistoryPercentage(in.readFloat());
			// The style setters return this for chaining; that return value is ignored here.
			book.setBookFontFamily(in.readInt());
			book.setBookFontSize(in.readFloat());
			book.setBookLineHeight(in.readFloat());
			return book;
		}
	};

	/**
	 * Orders by the key named in SORT. For owned_time, created_time, title and author the order is
	 * ascending String order, and a null key sorts before any non-null one. For example, a null
	 * title against "A" gives -1, and "A" against "B" gives a negative value. Times are compared
	 * as plain strings. A null argument yields -1, which puts this book ahead of it.
	 */
	@Override
	public int compareTo(Book another) {

		if (another == null)
			return -1;

		if (SORT.equals("owned_time")) {

			if (ownedTime == null)
				return another.getOwnedTime() == null ? 0 : -1;

			if (another.getOwnedTime() == null)
				return 1;

			return ownedTime.compareTo(another.getOwnedTime());

		} else if (SORT.equals("created_time")) {

			if (createdTime == null)
				return another.getCreatedTime() == null ? 0 : -1;

			if (another.getCreatedTime() == null)
				return 1;

			return createdTime.compareTo(another.getCreatedTime());

		} else if (SORT.equals("recent_read_time")) {

			// For recent_read_time the null handling is reversed: a book with no read time goes
			// after every book that has one.
			if (recentReadTime == null)
				return another.getRecentReadTime() == null ? 0 : 1;

			if (another.getRecentReadTime() == null)
				return -1;

			// The operands are swapped so that the newest comes first. If this book holds "b" and
			// the other holds "a", then "a".compareTo("b") is negative, so this book sorts ahead.
			return another.getRecentReadTime().compareTo(recentReadTime);

		} else if (SORT.equals("title")) {

			if (title == null)
				return another.getTitle() == null ? 0 : -1;

			if (another.getTitle() == null)
				return 1;

			return title.compareTo(another.getTitle());

		} else if (SORT.equals("author")) {

			if (author == null)
				return another.getAuthor() == null ? 0 : -1;

			if (another.getAuthor() == null)
				return 1;

			return author.compareTo(another.getAuthor());

		} else if (SORT.equals("status")) {

			// Sorts by ascending status code. For the STATUS_ codes 0 to 6 the subtraction cannot
			// overflow. For example, DOWNLOADED (2) against DOWNLOADING (1) gives 1, so the
			// downloaded book goes after.
			return status - another.getStatus();
		}

		// If SORT matches no known key, every pair compares equal.
		return 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}


	/**
	 * Book implements Cloneable, so super.clone() returns a shallow field-by-field copy. The copy
	 * shares the same String references, which are immutable.
	 */
	@Override
	public Object clone() {

		try {
			return super.clone();

		} catch (CloneNotSupportedException e) {
		}

		return null;
	}

	/**
	 * Two Books are equal when their bookId values match, whatever their _id, title or reading
	 * state. A null or a non-Book argument fails instanceof and gives false.
	 */
	@Override
	public boolean equals(Object book) {

		boolean isBookEquals = false;

		if (book instanceof Book)
			isBookEquals = (this.bookId == ((Book) book).getBookId());

		return isBookEquals;
	}

	/**
	 * Folds the 64-bit bookId into 32 bits by XORing its high and low halves. This gives the same
	 * result as Long.hashCode, so it agrees with equals.
	 */
	@Override
	public int hashCode() {
		return (int) (bookId ^ (bookId >>> 32));
	}

	/**
	 * Returns the title alone, which may be null.
	 */
	@Override
	public String toString() {
		return title;
	}

	/**
	 * _id is separate from bookId; equals and hashCode ignore it.
	 */
	public long getId() {
		return _id;
	}

	public void setId(long id) {
		this._id = id;
	}

	public long getBookId() {
		return bookId;
	}

	public void setBookId(long bookId) {
		this.bookId = bookId;
	}

	public String getBookDetailId() {
        return bookDetailId;
    }

    public void setBookDetailId(String bookDetailId) {
        this.bookDetailId = bookDetailId;
    }

    public int getProduct() {
		return product;
	}

	public void setProduct(int product) {
		this.product = product;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setContentsPV(String contentsPV)  { this.contentsPV = contentsPV; }
	public String getContentsPV()  { return contentsPV; }

	public void setComCode(String comCode)  { this.comCode = comCode; }
	public String getComCode()  { return comCode; }

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public void setFileExt(String fileExt) { this.fileExt = fileExt; }
	public String getFileExt() { return fileExt; }

	public void setFileSize(long fileSize) { this.fileSize = fileSize; }
	public long getFileSize()  { return fileSize; }

	public String getThumbnailPath() {
		return thumbnailPath;
	}

	public void setThumbnailPath(String thumbnailPath) {
		this.thumbnailPath = thumbnailPath;
	}

	public void setThumbnailExt(String thumbnailExt) { this.thumbnailExt = thumbnailExt; }
	public String getThumbnailExt()  { return thumbnailExt; }

	public void setThumbnailSize(long thumbnailSize) { this.thumbnailSize = thumbnailSize; }
	public long getThumbnailSize()  { return thumbnailSize; }

    public String getDetailImagePath() {
        return detailImagePath;
    }

    public void setDetailImagePath(String detailImagePath) {
        this.detailImagePath = detailImagePath;
    }

    public void setDetailImageExt(String detailImageExt) { this.detailImageExt = detailImageExt; }
    public String getDetailImageExt()  { return detailImageExt; }

    public void setDetailImageSize(long detailImageSize) { this.detailImageSize = detailImageSize; }
    public long getDetailImageSize()  { return detailImageSize; }

	public String getLinkUrl() {
		return linkUrl;
	}

	public void setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getPublisher() {
		return publisher;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public String getIntroductionBook() {
		return introductionBook;
	}

	public void setIntroductionBook(String introductionBook) {
		this.introductionBook = introductionBook;
	}

	public String getIntroductionAuthor() {
		return introductionAuthor;
	}

	public void setIntroductionAuthor(String introductionAuthor) {
		this.introductionAuthor = introductionAuthor;
	}

	public String getIntroductionContents() {
		return introductionContents;
	}

	public void setIntroductionContents(String introductionContents) {
		this.introductionContents = introductionContents;
	}

	public String getReviewMedia() {
		return reviewMedia;
	}

	public void setReviewMedia(String reviewMedia) {
		this.reviewMedia = reviewMedia;
	}

	public String getReviewPublisher() {
		return reviewPublisher;
	}

	public void setReviewPublisher(String reviewPublisher) {
		this.reviewPublisher = reviewPublisher;
	}

	public String getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(String createdTime) {
		this.createdTime = createdTime;
	}

	public String getUpdatedTime() {
		return updatedTime;
	}

	public void setUpdatedTime(String updatedTime) {
		this.updatedTime = updatedTime;
	}

	public String getLastSyncTime() {
		return lastSyncTime;
	}

	public void setLastSyncTime(String lastSyncTime) {
		this.lastSyncTime = lastSyncTime;
	}

	public String getOwnedTime() {
		return ownedTime;
	}

	public void setOwnedTime(String ownedTime) {
		this.ownedTime = ownedTime;
	}

	/**
	 * A null or empty dueTime means there is no due date, and the method returns false. Otherwise
	 * the book counts as overdue once DateUtil.isAfterNow(dueTime) is false. Every call logs
	 * dueTime under the EbookLog tag.
	 */
	public boolean isOverDue() {
		Log.d("EbookLog", "OverDue : "+dueTime);
		return (dueTime == null || dueTime.equals("")) ? false : !(DateUtil.isAfterNow(dueTime));
	}

	public String getDueTime() {
		return dueTime;
	}

	public void setDueTime(String dueTime) {
		this.dueTime = dueTime;
	}

	public String getRecentReadTime() {
		return recentReadTime;
	}

	public void setRecentReadTime(String recentReadTime) {
		this.recentReadTime = recentReadTime;
	}

	public long getReadingTime() {
		return readingTime;
	}

	public void setReadingTime(long readingTime) {
		this.readingTime = readingTime;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public boolean isOpened() {
		return opened;
	}

	public void setOpened(boolean opened) {
		this.opened = opened;
	}

	public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

	public String getSecretTitle() {
		return secretTitle;
	}

	public void setSecretTitle(String secretTitle) {
		this.secretTitle = secretTitle;
	}

	public int getTotalPages() {
		return totalPages;
	}

	public void setTotalPages(int totalPages) {
		this.totalPages = totalPages;
	}

	public float getTotalPercentage() {
		return totalPercentage;
	}

	public void setTotalPercentage(float totalPercentage) {
		this.totalPercentage = totalPercentage;
	}

	public void setCurrentFilename(String currentFilename) {
		this.currentFilename = currentFilename;
	}

	public String getCurrentFilename() {
		return currentFilename;
	}

	public String getCurrentChapter() {
		return currentChapter;
	}

	public void setCurrentChapter(String currentChapter) {
		this.currentChapter = currentChapter;
	}

	public float getCurrentPercentage() {
		return currentPercentage;
	}

	public void setCurrentPercentage(float currentPercentage) {
		this.currentPercentage = currentPercentage;
	}

	public String getHistoryChapter() {
		return historyChapter;
	}

	public void setHistoryChapter(String historyChapter) {
		this.historyChapter = historyChapter;
	}

	public float getHistoryPercentage() {
		return historyPercentage;
	}

	public void setHistoryPercentage(float historyPercentage) {
		this.historyPercentage = historyPercentage;
	}

	public long getHistoryReadingTime() {
		return historyReadingTime;
	}

	public void setHistoryReadingTime(long historyReadingTime) {
		this.historyReadingTime = historyReadingTime;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

    /**
     * Resolves to DEFAULT_DOWNLOAD_FOLDER/<bookId>/cover; for example, bookId 42 gives the child
     * path 42/cover.
     */
    public File getCoverFile() {
        return new File(BaseApplication.DEFAULT_DOWNLOAD_FOLDER, String.valueOf(bookId) + "/cover");
    }

    /**
     * The parameter shadows the field, so this gives the cover path for any id passed in, not for
     * this book.
     */
    public File getCoverFile(long bookId) {
        return new File(BaseApplication.DEFAULT_DOWNLOAD_FOLDER, String.valueOf(bookId) + "/cover");
    }

    /**
     * The String form of getCoverFile, built by joining the parts with '/' separators.
     */
    public String getCoverFilePath() {
		return BaseApplication.DEFAULT_DOWNLOAD_FOLDER + "/" + String.valueOf(bookId) + "/cover";
	}

	/**
	 * Unlike the cover paths, this resolves against the runtime downloadDirectory field rather
	 * than DEFAULT_DOWNLOAD_FOLDER.
	 */
	public File getBookDir() {
		return new File(downloadDirectory, String.valueOf(bookId));
	}

	/**
	 * The parameter shadows the field, so the directory is for the given id, under this book's
	 * downloadDirectory.
	 */
	public File getBookDir(long bookId) {
		return new File(downloadDirectory, String.valueOf(bookId));
	}

	/**
	 * The content file sits inside the book directory as a file named content.
	 */
	public File getBookFile() {
    	return new File(getBookDir(), "content");
	}

	/**
	 * The in-progress file sits next to the content file in the same book directory, under the
	 * name content.download.
	 */
	public File getTempBookFile() {
		return new File(getBookDir(), "content.download");
	}



	// ePub Book Setting
	public int getBookFontFamily() {
    	return fontFamily;
	}

	/**
	 * Returns this so setters can be chained, as in book.setBookFontFamily(1).setBookFontSize(2f).
	 */
	public Book setBookFontFamily(int font) {
		fontFamily = font;
		return this;
	}

	/**
	 * Reads the same column name that putBookFontFamily writes, so a row saved with put
	 * round-trips through this setter.
	 */
	public Book setBookFontFamily(Cursor cursor) {
		fontFamily = getIntColumn(cursor, "book_style_font_family");
		return this;
	}

	/**
	 * Adds the value to the caller's ContentValues and returns this Book, not the values object.
	 */
	public Book putBookFontFamily(ContentValues values) {
		values.put("book_style_font_family", fontFamily);
		return this;
	}

	public float getBookFontSize() {
		return fontSize;
	}

	public Book setBookFontSize(float fontsize) {
		fontSize = fontsize;
		return this;
	}

	/**
	 * Reads the column book_style_font_size, the same one putBookFontSize writes.
	 */
	public Book setBookFontSize(Cursor cursor) {
		fontSize = getFloatColumn(cursor, "book_style_font_size");
		return this;
	}

	/**
	 * Puts fontSize into the caller's ContentValues under book_style_font_size.
	 */
	public Book putBookFontSize(ContentValues values) {
		values.put("book_style_font_size", fontSize);
		return this;
	}

	public float getBookLineHeight() {
		return lineHeight;
	}

	public Book setBookLineHeight(float lineheight) {
		lineHeight = lineheight;
		return this;
	}

	/**
	 * Reads the column book_style_line_height, the same one putBookLineHeight writes.
	 */
	public Book setBookLineHeight(Cursor cursor) {
		lineHeight = getFloatColumn(cursor, "book_style_line_height");
		return this;
	}

	/**
	 * Puts lineHeight into the caller's ContentValues under book_style_line_height and returns
	 * this for chaining.
	 */
	public Book putBookLineHeight(ContentValues values) {
		values.put("book_style_line_height", lineHeight);
		return this;
	}
}
