/*
 * Plain data holder for one diary entry tied to a book, with an entry type and separate insert and
 * delete flag fields, that can be passed between Android components as a Parcel. writeToParcel and
 * CREATOR.createFromParcel must handle the same fields in the same order, since a Parcel is read
 * back strictly in the order it was written. The linked Book is not part of the parcel, so it is
 * null on any copy rebuilt from one.
 */
package com.mileno.B2BLib.ebook0010.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class Diary implements Parcelable {
	public static final long ID_NONE = -1;

    /**
     * Filter value that sits outside the 0 to 3 range of the concrete entry types below, so it
     * cannot be confused with a stored type.
     */
    public static final int TYPE_ALL = -1;

	public static final int TYPE_NOTE = 0;
	public static final int TYPE_SYMPATHY = 1;
	public static final int TYPE_MEMO = 2;
	public static final int TYPE_HIGHLIGHT = 3;

	/**
	 * Both flag constants are 1, so code comparing insertFlag or deleteFlag against them is
	 * testing for the set state.
	 */
	public static final int  TYPE_INSERT_FLAG = 1;
	public static final int  TYPE_DELETE_FLAG = 1;

	private long _id;
	private String diaryId;
	private long bookId;
	private long bookDetailId;
	private int type;
	private String title;
	private String contents;
	private String createdTime;
	private String updatedTime;
	private String lastSyncTime;
	private float percentage;
	private String groupKey;
	private int insertFlag;
	private int deleteFlag;
	/**
	 * Not written by writeToParcel, so this stays null after a round trip through a Parcel and
	 * must be set again with setBook.
	 */
	private Book book;

	/**
	 * Formats a date as a four-digit year, a dash and a two-digit month. This class does not call
	 * it; groupKey is only assigned through setGroupKey or the parcel.
	 */
	public static final DateTimeFormatter DIARY_GROUP_KEY_FORMATTER = DateTimeFormat.forPattern("yyyy-MM");

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order here (id, diaryId, bookId, bookDetailId, type, title, contents, the three
		// time strings, percentage, groupKey, insertFlag, deleteFlag) must stay identical to the
		// reads in createFromParcel, or every later field would be read from the wrong bytes.
		dest.writeLong(_id);
		dest.writeString(diaryId);
		dest.writeLong(bookId);
		dest.writeLong(bookDetailId);
		dest.writeInt(type);
		dest.writeString(title);
		dest.writeString(contents);
		dest.writeString(createdTime);
		dest.writeString(updatedTime);
		dest.writeString(lastSyncTime);
		dest.writeFloat(percentage);
		dest.writeString(groupKey);
		dest.writeInt(insertFlag);
		dest.writeInt(deleteFlag);
	}

	@Override
	public String toString() {
		// Returns the raw contents, which may be null if contents was never set.
		return contents;
	}

	public long getId() {
		return _id;
	}

	public void setId(long id) {
		this._id = id;
	}

	public String getDiaryId() {
		return diaryId;
	}

	public void setDiaryId(String diaryId) {
		this.diaryId = diaryId;
	}

	public long getBookId() {
		return bookId;
	}

	public void setBookId(long bookId) {
		this.bookId = bookId;
	}

	public long getBookDetailId() {
		return bookDetailId;
	}

	public void setBookDetailId(long bookDetailId) {
		this.bookDetailId = bookDetailId;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContents() {
		return contents;
	}

	public void setContents(String contents) {
		this.contents = contents;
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

	public float getPercentage() {
		return percentage;
	}

	public void setPercentage(float percentage) {
		this.percentage = percentage;
	}

	public String getGroupKey() {
		return groupKey;
	}

	public void setGroupKey(String groupKey) {
		this.groupKey = groupKey;
	}

	public void setInsertFlag(int insertFlag) {
		this.insertFlag = insertFlag;
	}

	public int getInsertFlag() {
		return insertFlag;
	}

	public void setDeleteFlag(int deleteFlag) {
		this.deleteFlag = deleteFlag;
	}

	public int getDeleteFlag() {
		return deleteFlag;
	}

	public Book getBook() {
		return book;
	}

	public void setBook(Book book) {
		this.book = book;
	}

	public static final Parcelable.Creator<Diary> CREATOR = new Parcelable.Creator<Diary>() {
		@Override
		public Diary[] newArray(int size) {
			return new Diary[size];
		}

		@Override
		public Diary createFromParcel(Parcel source) {
			// Starts from the implicit no-arg constructor and fills each field through its setter
			// in write order. Adding a field means adding both a write and a read at the same
			// position.
			Diary diary = new Diary();
			diary.setId(source.readLong());
			diary.setDiaryId(source.readString());
			diary.setBookId(source.readLong());
			diary.setBookDetailId(source.readLong());
			diary.setType(source.readInt());
			diary.setTitle(source.readString());
			diary.setContents(source.readString());
			diary.setCreatedTime(source.readString());
			diary.setUpdatedTime(source.readString());
			diary.setLastSyncTime(source.readString());
			diary.setPercentage(source.readFloat());
			diary.setGroupKey(source.readString());
			diary.setInsertFlag(source.readInt());
			diary.setDeleteFlag(source.readInt());
			return diary;
		}
	};
}
