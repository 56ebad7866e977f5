/*
 * Holds one bookmark's place in a book: the chapter, the percentage within that chapter and across
 * the whole book, the page, an item index and the creation time. Bookmarks are ordered by their
 * position across the whole book.
 */
package com.mileno.B2BLib.ebook0010.model;

public class Bookmark extends TableObject implements Comparable<Bookmark> {

	private long _id;
	private String bookmarkId;

	private long bookId;
	private String bookDetailId;

	private String chapter;
	private float percentage;
	private float totalPercentage;
	private String createdTime;
	private int page;

	private int currentItemref;

	/**
	 * Orders by totalPercentage by multiplying the float gap by 10000 and truncating toward zero,
	 * so gaps under 0.0001 compare equal. For example, 0.5 against 0.25 gives 2500, but 0.12345
	 * against 0.1234 gives (int) 0.5, which is 0. A null argument yields -1, placing this bookmark
	 * first.
	 */
	@Override
	public int compareTo(Bookmark another) {

		if (another != null) {
			return (int) ((totalPercentage - another.getTotalPercentage()) * 10000);
		}

		return -1;
	}

	public long getId() {
	    return _id;
	}

	public void setId(long id) {
	    this._id = id;
	}

	public String getBookmarkId() {
		return bookmarkId;
	}

	public void setBookmarkId(String bookmarkId) {
		this.bookmarkId = bookmarkId;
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

    public String getChapter() {
		return chapter;
	}

	public void setChapter(String chapter) {
		this.chapter = chapter;
	}

	public float getPercentage() {
		return percentage;
	}

	public void setPercentage(float percentage) {
		this.percentage = percentage;
	}

	public float getTotalPercentage() {
		return totalPercentage;
	}

	public void setTotalPercentage(float totalPercentage) {
		this.totalPercentage = totalPercentage;
	}

	public String getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(String createdTime) {
		this.createdTime = createdTime;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getPage() {
		return page;
	}

	public void setCurrentItemref(int id) {
		currentItemref = id;
	}

	public int getCurrentItemref() {
		return currentItemref;
	}
}
