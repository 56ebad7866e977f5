/*
 * Downloads book covers with one CoverDownloadTask per book id, kept in a static map shared by
 * every instance, alongside a per-instance set of requested ids. startCoverDownload registers the
 * task and runs it from an AsyncTask background thread. On success the task calls
 * onCoverDownloadSuccess, which clears the map entry and the request id in the background and then
 * notifies listeners in onPostExecute. cancelDownload cancels the task and deletes an existing
 * cover file, and cancelAll cancels every task and empties both collections.
 */
package com.mileno.B2BLib.ebook0010.network;

import android.os.AsyncTask;

import com.mileno.B2BLib.ebook0010.BaseApplication;
import com.mileno.B2BLib.ebook0010.model.Book;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CoverDownloadManager {
    private BaseApplication app;
    private Set<Long> downloadRequestList = new HashSet<Long>();
    private static Map<Long,CoverDownloadTask>downloadTasks= Collections.synchronizedMap(new HashMap<Long,CoverDownloadTask>());
    private List<CoverDownloadListener>listeners=new ArrayList<CoverDownloadListener>();
    public CoverDownloadManager(BaseApplication app) {
        this.app = app;
    }
    public void startCoverDownload(Book book,final String downURL){
        final Book newBook=book;
        // The task is created and registered before the background thread starts, so it is already
        // in the map when this method returns.
        final CoverDownloadTask downloadTask = new CoverDownloadTask(CoverDownloadManager.this, newBook.getBookId(),newBook);
        synchronized (downloadTasks){
            downloadTasks.put(newBook.getBookId(),downloadTask);
        }
        new AsyncTask<Object,Void,Void>(){
            @Override
            protected Void doInBackground(Object... params) {
                Book book=(Book)params[0];
                String downURL=(String)params[1];
                // The download is skipped if the map no longer holds this exact task. That happens
                // when cancelDownload or cancelAll runs before this thread starts, or when another
                // startCoverDownload for the same id replaces the task.
                synchronized (downloadTasks){
                    if (downloadTasks.get(newBook.getBookId())!=downloadTask){
                        return null;
                    }
                }
                // The source is the book's thumbnail path and the target is its cover file path;
                // the final true sits where the book manager passes forceOverwrite.
                downloadTask.download(book.getThumbnailPath(), book.getCoverFilePath(), true);
                return null;
            }
        }.execute(book, downURL);
    }
    public void cancelAll(){
        synchronized (downloadTasks){
            for (Long cid:downloadTasks.keySet()){
                CoverDownloadTask task=downloadTasks.get(cid);
                task.cancel(true);
            }
            downloadTasks.clear();
        }
        synchronized (downloadRequestList){
            downloadRequestList.clear();
        }
    }
    public boolean addToRequestList(Book book){
        boolean ret=false;
        synchronized (downloadRequestList){
            // The result is true only when the id was not already requested, so callers can use it
            // to start each cover once.
            if (downloadRequestList.add(book.getBookId())){
               ret=true;
            }
        }
        return ret;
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
    public void cancelDownload(Book book){
        synchronized (downloadTasks){
            CoverDownloadTask downloadTask=downloadTasks.remove(book.getBookId());
            if (downloadTask!=null){
                downloadTask.cancel(true);
            }
            // The cover file is deleted even when no task was running, so a partial or previously
            // saved cover is removed too.
            File img=book.getCoverFile();
            if (img!=null&&img.exists()){
                img.delete();
            }
        }
        synchronized (downloadRequestList){
            downloadRequestList.remove(book.getBookId());
        }

    }
    /**
     * Callback for book cover downloads
     */
    public static interface CoverDownloadListener {
        /**
         * Indicates that the book cover has been downloaded successfully
         */
        public void onCoverDownloadSuccess(long bookId,Book book);
    }
    public void addListener(CoverDownloadListener listener){
        if (!listeners.contains(listener))
            listeners.add(listener);
    }
    public void removeListener(CoverDownloadListener listener){
        listeners.remove(listener);
    }
    public void onCoverDownloadSuccess(final long bookId,final Book book){
        new AsyncTask<Long,Void,Long>(){
            @Override
            protected Long doInBackground(Long... params) {
                long id=(long)params[0];
                // Listeners hear of the success only after both removals, so contains(book)
                // already returns false when they are called.
                synchronized (downloadTasks){
                    downloadTasks.remove(id);
                }

                String savedCover=book.getCoverFile().getAbsolutePath();
                synchronized (downloadRequestList){
                    downloadRequestList.remove(id);
                }
                return id;
            }

            @Override
            protected void onPostExecute(Long bid) {
                for (CoverDownloadListener listener:listeners){
                    listener.onCoverDownloadSuccess(bid,book);
                }
            }
        }.execute(bookId);

    }
}
