/*
 * A cover download task that reports only success, passing its stored book id and book to the
 * CoverDownloadManager held by the base class unless that reference yields null.
 */
package com.mileno.B2BLib.ebook0010.network;

import com.mileno.B2BLib.ebook0010.model.Book;
import com.mileno.B2BLib.ebook0010.utils.FileU;

public class CoverDownloadTask extends FileU.DownloadTask<CoverDownloadManager>{
    private Book book;
    private long bookId;

    public CoverDownloadTask(CoverDownloadManager ref, long bookId, Book book) {
        super(ref);
        this.bookId = bookId;
        this.book = book;
    }


    /**
     * Because errors are ignored, a failed cover keeps its id requested and its task in the
     * manager's map.
     */
    @Override
    public void onError(int err) {

    }

    @Override
    public void onProgress(long progress, long max) {

    }

    @Override
    public void onSuccess() {
        if (ref.get()==null) return;
        ref.get ().onCoverDownloadSuccess(bookId,this.book);
    }

    public long getBookId() {
        return bookId;
    }
    public Book getBook(){
        return book;
    }
}
