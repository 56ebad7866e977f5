/*
 * Downloads one book, forwarding callbacks to the BookDownloadManager held by the base class,
 * doing nothing once that reference yields null, and throttling progress reports.
 */
package com.mileno.B2BLib.ebook0010.network;

import com.mileno.B2BLib.ebook0010.model.Book;
import com.mileno.B2BLib.ebook0010.utils.FileU;

public class BookDownloadTask extends FileU.DownloadTask<BookDownloadManager> {

    private Book book;
    private final static float PROGRESS_THRESHOLD = 0.01f;
    private float prev;

    public BookDownloadTask(BookDownloadManager contextRef, Book book) {
        super(contextRef);
        this.book = book;
    }

    @Override
    public void onError(int err) {
        if (ref.get()==null) return;
        ref.get().onBookDownloadError(book,err);
    }

    @Override
    public void onProgress(long progress, long max) {
        if (ref.get()==null) return;
        // A report goes out only when the fraction done has grown by at least 0.01: with max 1000
        // and prev 0.012, progress 20 is skipped, and 25 is reported and sets prev to 0.025.
        if (((float) progress / max) >= prev + PROGRESS_THRESHOLD) {
            ref.get().onBookDownloadProgress(book, progress, max);
            prev = (float) progress / max;
        }
    }

    @Override
    public void onSuccess() {
        if (ref.get()==null) return;
        ref.get().onBookDownloadSuccess(book);
    }

    public Book getBook() {
        return book;
    }
}
