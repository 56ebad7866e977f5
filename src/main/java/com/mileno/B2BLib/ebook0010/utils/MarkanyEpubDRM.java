/*
 * Opens an EPUB file through a DRM manager and serves its entries to the reader as EpubDRM.Entry
 * streams. The constructor sets the device key and user id on the manager, starts one of three
 * servers chosen by the content form, and opens the file as a DRMZipFile. A file the DRM layer
 * reports as not protected is reopened as a plain ZipFile, and the DRM handle is released.
 * getEntry serves from whichever handle is set, getLicense requests a license on a background task
 * and reports through the listener, and close releases the zip, the DRM file and the manager.
 * Setup exceptions are printed, not rethrown, so a file that could not be opened only shows up as
 * getEntry returning null.
 */
package com.mileno.B2BLib.ebook0010.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.markany.drm.xsync.DRMZipFile;
import com.markany.drm.xsync.EntryHandle;
import com.mitabex.epub.EpubDRM;
import com.mitabex.epub.EpubException;
import com.mitabex.epub.EpubTask;
import com.mileno.B2BLib.ebook0010.activity.MyLibraryActivity;
import com.mileno.B2BLib.ebook0010.model.Book;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class MarkanyEpubDRM extends EpubDRM {

    public static final String TAG = MarkanyEpubDRM.class.getSimpleName();

    private Context mContext;
    /**
     * Non-null only while a protected file is open; every close path sets it back to null, and
     * getEntry, getLicense and close use that to pick their branch.
     */
    private DRMZipFile drmZipFile = null;
    private MarkanyEpubDRMListener listener;
    /**
     * Set only for files the DRM layer reports as unprotected, so after construction at most one
     * of zipFile and drmZipFile is non-null.
     */
    private ZipFile zipFile;
    private DRMManager manager;

    public MarkanyEpubDRM(Context context, String deviceKey, String userID, String contentKey, String contentName, String contentForm, MarkanyEpubDRMListener listener) {
        this.listener = listener;
        manager = DRMManager.getInstance( context );
        try {
            // Key and id are set before the server call below; for Y2PK they may be replaced and
            // set again before runServer3.
            manager.setDeviceKey(deviceKey);
            manager.setUserId(userID);

            boolean result = false;
            // Content form picks the server call, ignoring case: Y2BK uses runServer, Y2PK uses
            // runServer3, and any other value uses runServer2. A null contentForm throws here and
            // the outer catch leaves both handles null.
            if(contentForm.equalsIgnoreCase("Y2BK")) {
                result = manager.runServer();
            } else if(contentForm.equalsIgnoreCase("Y2PK")) {
                // Unless the key equals y2b_preview (ignoring case), it is replaced by what
                // MyLibraryActivity.getMD5Hash returns for userID followed by _knou.
                if( !deviceKey.equalsIgnoreCase("y2b_preview") ) {
                    deviceKey = MyLibraryActivity.getMD5Hash(userID+"_knou");
                    manager.setDeviceKey(deviceKey);
                    manager.setUserId(userID);
                }
                result = manager.runServer3();
            } else {
                result = manager.runServer2();
            }

            // The manager is deleted before throwing; the outer catch swallows the throw, so the
            // constructor still returns normally.
            if(!result) {
                manager.delete();
                throw new EpubException.EpubProviderException("failed to run DRMServer");
            }

            drmZipFile = manager.openZipFile(contentName);
            if (drmZipFile == null) {
                manager.delete();
                throw new EpubException.EpubProviderException("failed to open DRMZipFile");
            }

            // a non-DRM file is read as a plain zip archive
            if( !drmZipFile.IsDRMFile() ) {
                // A ZipFile failure is only printed, and the finally block still releases the DRM
                // handle, so such a file ends with both handles null.
                try {
                    zipFile = new ZipFile( contentName );
                } catch(Exception e) {
                    e.printStackTrace();
                } finally {
                    if (drmZipFile != null) {
                        drmZipFile.Close();
                        drmZipFile.delete();
                        drmZipFile = null;
                    }
                }
            }

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * onGotLicense is called after the license task finishes; onDrmError receives 30 when license
     * retrieval throws.
     */
    public interface MarkanyEpubDRMListener {
        void onGotLicense(boolean success);
        void onDrmError(int code);
    }

    /**
     * Reads one open entry of a DRMZipFile through its EntryHandle. The handle belongs to this
     * object: close frees it and nulls it, so the entry must not be read after close.
     */
    public static class MarkanyEpubDRMEntry extends EpubDRM.Entry {
        private DRMZipFile drmZipFile;
        private EntryHandle entryHandle;
        private String entryName;

        public MarkanyEpubDRMEntry(DRMZipFile drmfile, String entryPath, EntryHandle handle) {
            this.entryHandle = handle;
            this.drmZipFile = drmfile;
            this.entryName = entryPath;
        }

        @Override
        public long skip(long cnt) throws IOException {
            return drmZipFile.seekEntry(entryHandle, (int) cnt, 1);
        }

        @Override
        public int read() throws IOException {
            // Reads one byte through the buffered read. Masking with 0xFF turns a byte of -16 into
            // 240, so -1 only ever means end of data.
            byte[] bytes = new byte[1];
            int n = read(bytes, 0, 1);
            return (n <= 0) ? -1 : (bytes[0] & 0xFF);
        }

        @Override
        public int read(byte[] buff) throws IOException {
            return read(buff, 0, buff.length);
        }

        /**
         * Returns -1 when the buffer space after offset is shorter than cnt. When the entry is smaller than cnt, only
         * the entry size is read. When cnt is below the buffer length, a cnt-sized array is read
         * and copied, so no more than cnt bytes are requested; for example, buff 8192 and cnt 4096
         * reads into a 4096-byte array.
         */
        @Override
        public int read(byte[] buff, int offset, int cnt) throws IOException {
            // This is the entry's full uncompressed size, looked up by name on each call, not the
            // number of bytes still left to read.
            long size = getSize();
            int ret = -1;

            if (buff.length - offset < cnt) return -1;

            if (size < cnt) {
                byte[] data = new byte[(int) size];
                ret = drmZipFile.readEntry(entryHandle, data);
                System.arraycopy(data, 0, buff, offset, ret);
            } else {
                // When the caller's buffer is exactly the requested size, readEntry writes
                // straight into it and no copy is needed.
                if (offset == 0 && buff.length == cnt) {
                    ret = drmZipFile.readEntry(entryHandle, buff);
                } else {
                    byte[] data = new byte[cnt];
                    ret = drmZipFile.readEntry(entryHandle, data);
                    System.arraycopy(data, 0, buff, offset, ret);
                }
            }

            // A readEntry result of 0 becomes -1, so callers that loop until -1 stop at the end of
            // the entry.
            return (ret == 0) ? -1 : ret;
        }

        @Override
        public void close() {
            // The entry is closed in the DRM file before its handle object is deleted.
            drmZipFile.closeEntry(entryHandle);
            entryHandle.delete();
            entryHandle = null;
        }

        @Override
        public long getSize() {
            return drmZipFile.getUncompSizeOfEntry(entryName);
        }
    }

    /**
     * Wraps a ZipEntry and the stream opened for it from the plain ZipFile; every read and skip
     * goes straight to that stream.
     */
    public static class DefaultZipEntry extends EpubDRM.Entry {
        private ZipEntry entry;
        private InputStream is;

        public DefaultZipEntry(ZipEntry entry, InputStream is) {
            this.entry = entry;
            this.is = is;
        }

        @Override
        public long skip(long cnt) throws IOException {
            return this.is.skip(cnt);
        }

        @Override
        public int read() throws IOException {
            getSize();
            return this.is.read();
        }

        @Override
        public int read(byte[] buff) throws IOException {
            getSize();
            return this.is.read(buff);
        }

        @Override
        public int read(byte[] buff, int offset, int cnt) throws IOException {
            getSize();

            // Returns the stream's count, which may be less than cnt, or -1 at end of entry.
            int ret = this.is.read(buff, offset, cnt);
            return ret;
        }

        @Override
        public void close() {
            // Calling close twice is harmless: the stream is nulled after the first call, and
            // errors from closing are ignored.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            is = null;
        }

        @Override
        public long getSize() {
            // ZipEntry.getSize gives -1 when the size is unknown; a missing entry gives 0.
            return (entry != null) ? entry.getSize() : 0;
        }
    }

    /**
     * Runs on an EpubTask and does nothing unless a protected file is open. A comCode of eKPC or
     * KPC (ignoring case) uses getLicense2, and any other uses getLicense. doInBackground returns
     * true on every path, so onGotLicense always gets true; a failure is reported only through
     * onDrmError. A null comCode throws inside the try and is reported as error 30.
     */
    public void getLicense(Book book) {
        new EpubTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                if (drmZipFile != null) {
                    boolean ret = false;
                    try {
                        Log.d( "devuser", book.getComCode() );
                        if(!book.getComCode().equalsIgnoreCase("eKPC") && !book.getComCode().equalsIgnoreCase("KPC")) {
                            ret = manager.getLicense(drmZipFile, book);
                        } else {
                            ret = manager.getLicense2(drmZipFile, book);
                        }
                        if (ret) {
                            drmZipFile.getAllEntriesCounts();
                        }
                    } catch(Exception e) {
                        if(listener != null) {
                            listener.onDrmError(30);
                        }
                        // This nulls the outer object's field, so later getEntry calls find no DRM
                        // file and return null.
                        if (drmZipFile != null) {
                            drmZipFile.Close();
                            drmZipFile.delete();
                            drmZipFile = null;
                        }
                    }
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if(listener != null) {
                    listener.onGotLicense(result);
                }
            }
        }.run(true);
    }

    /**
     * Each step swallows its own errors so the steps after it still run.
     */
    public void close() {
        if (zipFile != null)
            try {
                zipFile.close();
            } catch (IOException e) {
            }
        zipFile = null;

        if (drmZipFile != null) {
            try {
                drmZipFile.Close();
                drmZipFile.delete();
                drmZipFile = null;
            } catch(Exception e) {
            }
        }

        try {
            manager.delete();
            manager = null;
        } catch(Exception e) {
        }
    }

    @Override
    public Entry getEntry(String path) {
        // destroyed is inherited from EpubDRM; once it is set, no entries are handed out.
        if (destroyed) return null;

        if (drmZipFile != null) {
            EntryHandle entryHandle = new EntryHandle();
            // A nonzero result means the entry could not be opened; the handle is freed here
            // because no entry object will own it.
            if (drmZipFile.openEntry(entryHandle, path) != 0) {
                entryHandle.delete();
                return null;
            }

            // Only for paths containing .mp, such as a.mp3 or a.mp4, the entry is prepared for
            // seeking before it is handed out.
            if (path.contains(".mp")) {
                drmZipFile.prepareEntryToSeek(entryHandle);
            }

            try {
                return new MarkanyEpubDRMEntry(drmZipFile, path, entryHandle);
            } catch(Exception e) {
                e.printStackTrace();
            }
        } else if (zipFile != null) {
            // Returns null when the path is absent; each call opens a new stream, which the
            // returned DefaultZipEntry owns and closes.
            ZipEntry entry = zipFile.getEntry(path);
            if (entry != null) {
                try {
                    return new DefaultZipEntry(entry, zipFile.getInputStream(entry));
                } catch (IOException e) {
                    return null;
                }
            }
        }
        return null;
    }

    private boolean isWifiConnected() {
        ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService( Context.CONNECTIVITY_SERVICE );
        NetworkInfo info = manager.getNetworkInfo( ConnectivityManager.TYPE_WIFI );
        return info.isConnected();
    }
}
