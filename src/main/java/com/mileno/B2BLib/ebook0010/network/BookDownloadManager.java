/*
 * Tracks book downloads with a per-instance set of requested book ids and a static map, shared by
 * every instance, from book id to its running BookDownloadTask. startBookDownload registers a task
 * and starts it. The task calls back onBookDownloadProgress, onBookDownloadSuccess or
 * onBookDownloadError, and each of these forwards to the registered listeners. Progress reaches
 * listeners only while the book id is in the request set, so callers add it with addToRequestList.
 * Success and error drop the task from the map but leave the id in the request set, where
 * removeFromRequestList or cancelDownload clears it.
 */
package com.mileno.B2BLib.ebook0010.network;

import com.mileno.B2BLib.ebook0010.BaseApplication;
import com.mileno.B2BLib.ebook0010.common.Api;
import com.mileno.B2BLib.ebook0010.model.Book;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BookDownloadManager {
    private BaseApplication app;
    private Set<Long> downloadRequestList = new HashSet<Long>();
    private static Map<Long,BookDownloadTask>downloadTasks= Collections.synchronizedMap(new HashMap<Long,BookDownloadTask>());
    private List<BookDownloadListener> listeners=new ArrayList<BookDownloadListener>();
    private static Api api;
    public BookDownloadManager(BaseApplication app) {
        this.app = app;
    }
    public void addListener(BookDownloadListener listener){
        if (!listeners.contains(listener))
            listeners.add(listener);
    }
    public void removeListener(BookDownloadListener listener){
        listeners.remove(listener);
    }
    /**
     * The id is added only after a contains check under the same lock, so the set's add returns
     * true, and the result is always true whether the id is new or already present.
     */
    public boolean addToRequestList(long bookId) {
        boolean ret = false;
        synchronized (downloadRequestList) {
            if (!downloadRequestList.contains(bookId)) {
                ret = downloadRequestList.add(bookId);
            }else{
                ret=true;
            }
        }
        return ret;
    }
    /**
     * 下载书籍
     * @param book
     */
    public void startBookDownload(Book book, String downloadurl, boolean forceOverwrite) {
        BookDownloadTask downloadTask = new BookDownloadTask(this, book);

        // The task is registered under the book id before the download begins, so cancelDownload
        // and cancelAll can reach it straight away.
        synchronized (downloadTasks) {
            downloadTasks.put(book.getBookId(), downloadTask);
        }
        downloadTask.download(downloadurl, book.getBookFile().getAbsolutePath(), forceOverwrite);
    }
    public void cancelAll(){
        synchronized (downloadTasks){
            // Each task is cancelled while the map lock is held, and then the map is emptied; the
            // request set is cleared afterwards under its own lock.
            for (Long cid:downloadTasks.keySet()){
                BookDownloadTask task=downloadTasks.get(cid);
                task.cancel(true);
            }
            downloadTasks.clear();
        }
        synchronized (downloadRequestList){
            downloadRequestList.clear();
        }
    }

    public boolean contains(Book book){
        boolean ret=false;
        synchronized (downloadRequestList){
           ret= downloadRequestList.contains(book.getBookId());
        }
        return ret;
    }
    public boolean isEmpty(){
        synchronized (downloadRequestList){
            return downloadRequestList.isEmpty();
        }
    }

    public void removeFromRequestList(long bookId) {
        synchronized (downloadRequestList) {
            downloadRequestList.remove(bookId);
        }
    }
    public void cancelDownload(Book book){
        synchronized (downloadTasks){
            BookDownloadTask downloadTask=downloadTasks.remove(book.getBookId());
            if (downloadTask!=null){
                downloadTask.cancel(true);
            }
        }
        synchronized (downloadRequestList){
            downloadRequestList.remove(book.getBookId());
        }
    }

    public static interface BookDownloadListener {
        void onBookDownloadError(Book book,int err);
        void onBookDownloadProgress(Book book,long current,long max);
        void onBookDownloadSuccess(Book book);
    }

    public void onBookDownloadProgress(Book book, long progress,
                                             long max) {
        // Progress for a book that is not in this instance's request set is dropped here, for
        // example after cancelDownload has removed it.
        synchronized (downloadRequestList){
            if (!downloadRequestList.contains(book.getBookId())){
                return;
            }
        }
        for (BookDownloadListener listener:listeners){
            listener.onBookDownloadProgress(book,progress,max);
        }
    }

    public void onBookDownloadSuccess(Book book) {
        // Removing the task leaves the static map holding only unfinished downloads; the
        // request-set entry stays.
        synchronized (downloadTasks){
            downloadTasks.remove (book.getBookId ());
        }
        for (BookDownloadListener listener:listeners){
            listener.onBookDownloadSuccess(book);
        }
    }
    public void onBookDownloadError(Book book,int errCode){
        synchronized (downloadTasks){
            downloadTasks.remove (book.getBookId ());
        }
        for (BookDownloadListener listener:listeners){
            listener.onBookDownloadError(book,errCode);
        }
    }
}
