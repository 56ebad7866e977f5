/*
 * Parcelable holder for a notice: its id string, mode, title, contents, two yes/no strings and an
 * integer check flag. writeToParcel and createFromParcel move the same eight values in the same
 * order. The accessor names do not line up with the field names (setId fills noticeId,
 * setInsertFlag fills checkFlag), so the mapping has to be read from the method bodies.
 */
package com.mileno.B2BLib.ebook0010.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Notice implements Parcelable {
	public static final long ID_NONE = -1;

	public static final int TYPE_ALL = -1;

	public static final int TYPE_NOTE = 0;
	public static final int TYPE_SYMPATHY = 1;
	public static final int TYPE_MEMO = 2;
	public static final int TYPE_HIGHLIGHT = 3;

	/**
	 * The only flag constant this class declares, equal to 1. It is the set value for checkFlag.
	 */
	public static final int TYPE_CHEK_FLAG = 1;

	private long _id;
	private String noticeId;
	private String noticeMode;
	private String title;
	private String contents;
	private String privateyn;
	private String noticeyn;
	/**
	 * Read and written only through setInsertFlag and getInsertFlag.
	 */
	private int checkFlag;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Field order here must match the reads in createFromParcel one for one.
		dest.writeLong(_id);
		dest.writeString(noticeId);
		dest.writeString(noticeMode);
		dest.writeString(title);
		dest.writeString(contents);
		dest.writeString(privateyn);
		dest.writeString(noticeyn);
		dest.writeInt(checkFlag);
	}

	@Override
	public String toString() {
		return contents;
	}

	public Notice() {
		super();
	}

	/**
	 * Sets the string noticeId, not the numeric _id. No method here changes _id, so it is only
	 * filled when unparceling.
	 */
	public void setId(String noticeId) {
		this.noticeId = noticeId;
	}

	public void setMode(String noticeMode) {
		this.noticeMode = noticeMode;
	}

	public String getMode() {
		return noticeMode;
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

	public String getPrivate() {
		return privateyn;
	}

	public void setPrivate(String privateyn) {
		this.privateyn = privateyn;
	}

	public String getNotice() {
		return noticeyn;
	}

	public void setNotice(String noticeyn) {
		this.noticeyn = noticeyn;
	}

	public void setInsertFlag(int checkFlag) {
		this.checkFlag = checkFlag;
	}

	public int getInsertFlag() {
		return checkFlag;
	}

	public static final Creator<Notice> CREATOR = new Creator<Notice>() {
		@Override
		public Notice[] newArray(int size) {
			return new Notice[size];
		}
		@Override
		public Notice createFromParcel(Parcel source) {
			Notice notice = new Notice();
			// Assigned directly because there is no setter for the numeric id. It has to be read
			// first to match writeToParcel.
			notice._id = source.readLong();
			notice.setId(source.readString());
			notice.setMode(source.readString());
			notice.setTitle(source.readString());
			notice.setContents(source.readString());
			notice.setPrivate(source.readString());
			notice.setNotice(source.readString());
			notice.setInsertFlag(source.readInt());
			return notice;
		}
	};

}
