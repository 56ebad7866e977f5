/*
 * Copies local files and downloads remote files, either an APK into external storage or a book
 * into its per-book directory, reporting progress through listener callbacks. Copying uses
 * FileChannel.transferTo, and downloads read an URLConnection stream into a FileOutputStream; both
 * run in BUFFER_SIZE chunks. A caller stops a running book download by calling setCanceled(true),
 * and after a failure it can check getFailed(). Both flags are static and shared by every caller,
 * and downloadFile only reads the cancel flag, so it stays set until setCanceled(false) is called.
 * There are also helpers to create and recursively delete directories.
 */
package com.mileno.B2BLib.ebook0010.common;

import android.os.Environment;

import com.mileno.B2BLib.ebook0010.model.Book;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;

public class FileUtil {
    /**
     * The chunk size is used both for each transferTo call in copyFile and for the read buffer in
     * both downloads.
     */
    private static final int BUFFER_SIZE = 4096;
    
    /**
     * Static state shared across all downloads, which downloadFile sets when the server returns a
     * RESULT error body.
     */
    private static boolean isFailed = false;
    /**
     * Static flag polled by downloadFile after each read.
     */
    private static boolean isCanceled = false;
    
    private FileUtil() {
    }
    
    /**
     * Book download callbacks: progress, then exactly one of finished, canceled or failed, or no
     * callback at all when an exception ends the download.
     */
    public interface FileDownloadListener {
        public void onDownloadProcess(float percentage);
        public void onDownloadFinished();
        public void onDownloadCanceled();
        
        public void onDownloadFailed(String message);
    }
    
    public interface FileCopyListener {
        public void onCopyProcess(float percentage);
        public void onCopyFinished();
    }
    
    /**
     * sourcePath의 파일을 destinationPath로 복사한다.
     * 
     * @param sourcePath
     * @param destinationPath
     * @return 성공여부
     */
    public static boolean copyFile(File sourcePath, File destinationPath) {
        // Passing a null listener skips every progress and finish callback.
        return copyFile(sourcePath, destinationPath, null);
    }
    
    /**
     * sourcePath의 파일을 destinationPath로 복사한다.
     * 
     * @param sourcePath
     * @param destinationPath
     * @param listener
     * @return 성공여부
     */
    public static boolean copyFile(
            File sourcePath, File destinationPath, FileCopyListener listener) {
        FileChannel inputChannel    = null;
        FileChannel outputChannel   = null;

        try {
            // FileOutputStream creates the destination or truncates an existing file before any
            // bytes are copied.
            inputChannel = new FileInputStream(sourcePath).getChannel();
            outputChannel = new FileOutputStream(destinationPath).getChannel();
            
            long currentSize    = 0;
            long fileSize       = inputChannel.size();
            
            while (currentSize < fileSize) {
                // transferTo may move fewer than BUFFER_SIZE bytes, so the position advances by
                // the count actually transferred rather than by a fixed step.
                currentSize = currentSize + inputChannel.transferTo(
                        currentSize, BUFFER_SIZE, outputChannel);
                
                if (listener != null) {
                    // Progress is currentSize divided by fileSize - 1; for an 8192-byte file the
                    // first 4096-byte chunk reports 4096/8191, about 0.5.
                    listener.onCopyProcess(((float) currentSize / (fileSize - 1)));
                }
            }
            
            // An empty source skips the loop, and onCopyFinished is still called.
            if (listener != null) {
                listener.onCopyFinished();
            }
        } catch (IOException e) {
            System.out.println("IOException error");
            // The finally block still closes both channels before this false is returned.
            return false;
        } finally {
            if (inputChannel != null) {
                try {
                    inputChannel.close();
                } catch (IOException e) {
                    System.out.println("IOException error");
                }
            }
            
            if (outputChannel != null) {
                try {
                    outputChannel.close();
                } catch (IOException e) {
                    System.out.println("IOException error");
                }
            }
        }
        
        return true;
    }
    
    /**
     * 결과값이 실패인경우 true로 변경경경
     * 
     * @param isFailed
     */
    public static void setFailed(boolean isFailed) {
        // Only downloadFile sets this to true, so a caller resets it with setFailed(false) before
        // reusing getFailed().
        FileUtil.isFailed = isFailed;
    }
    
    /**
     * Failed의 여부 리턴.
     * 
     * @return
     */
    public static boolean getFailed() {
        return isFailed;
    }
    
    /**
     * 현재 다운로드 중지 여부를 변경한다
     * 
     * @param isCanceled
     */
    public static void setCanceled(boolean isCanceled) {
        FileUtil.isCanceled = isCanceled;
    }
    
    /**
     * 현재 다운로드의 중지여부 리턴
     * 
     * @return
     */
    public static boolean getCanceled() {
        return isCanceled;
    }
    
    /**
     * 디렉토리 생성
     * 
     * @param path
     *            만들 디렉토리
     * @return 성공여부
     */
    public static boolean makeDirectory(String path) {
        File f = new File(path);
        // mkdirs returns false when the directory already exists, so false here does not always
        // mean failure.
        return f.mkdirs();
    }
    
    /**
     * http확장파일로부터 파일명 불러오기
     * 
     * @param path
     *            글자열(http:// ....... /filepath)
     * @return 글자열(filepath)
     */
    public static String getFileName(String path) {
        return path.substring(path.lastIndexOf("/") + 1);
    }

    /**
     * 디렉토를 삭제한다. 디렉토리안의 파일도함께 삭제된다/
     * 
     * @param pathName
     * @return
     */
    public static boolean deleteDirectory(String pathName) {
        return deleteDirectory(new File(pathName));
    }
    
    /**
     * 디렉토를 삭제한다. 디렉토리안의 파일도함께 삭제된다/
     * 
     * @param fileDir
     * @return
     */
    public static boolean deleteDirectory(File fileDir) {
        try {
            if (fileDir.exists()) {
                File[] media_file = fileDir.listFiles();
                if (media_file.length > 0) {
                    for (File file : media_file) {
                        if (file.isDirectory()) {
                            // Subdirectories are emptied and removed first, since File.delete only
                            // removes a directory once it is empty.
                            deleteDirectory(file.getAbsolutePath());
                        } else {
                            file.delete();
                        }
                    }
                }
            }
            return fileDir.delete();
        } catch (Exception e) {
        }
        return false;
    }
    
    /**
     * url의 파일을 sd카드의 download 폴더로 다운로드한다.
     * 
     * @param url
     * @return path 파일이 있는 sd카드 경로
     */
    public static String downloadApkFile(String url) {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/download";
        // The substring starts at the last slash and keeps it, so ".../app.apk" becomes
        // "<external>/download/app.apk"; the download folder is not created here, and a missing
        // folder ends in FileNotFoundException and a null return.
        String p = path
            + url.substring(url.lastIndexOf("/"), url.length());
        File file = new File(p);
        InputStream input = null;
        FileOutputStream output = null;
        try {
            output = new FileOutputStream(file);
            URL u = new URL(url);
            URLConnection conn = u.openConnection();
            input = conn.getInputStream();

            byte[] buffer = new byte[BUFFER_SIZE];
            int readBytes = 0;

            while ((readBytes = input.read(buffer)) != -1) {
                output.write(buffer, 0, readBytes);
            }
            return p;
        } catch (FileNotFoundException e) {
            System.out.println("FileNotFoundException error");
            return null;
        } catch (MalformedURLException e) {
            System.out.println("MalformedURLException error");
            return null;
        } catch (IOException e) {
            System.out.println("IOException error");
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    System.out.println("IOException error");
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    System.out.println("IOException error");
                }
            }
        }
    }
    
    public static boolean downloadFile(Book book, FileDownloadListener listener) {
        InputStream inputStream     = null;
        FileOutputStream outputStream   = null;
        
        // product 9(미리보기)는 preview 폴더에 저장
        String path;
        if (book.getProduct() == 9) {
            // The book directory is not created here, so it must already exist or opening the
            // output stream fails and false is returned.
            path = Util.getDefaultPath() + "preview/" + book.getBookDetailId() + "/";
        }
        else {
            path = Util.getDefaultPath() + book.getBookDetailId() + "/";
        }
        
        String filename = Sync.getFilenameFromURL(book.getFilePath());
        if (filename.equals("")) {
            return false;
        }
        
        String ext = book.getFileExt();
        // The extension is appended only if the name ends with neither its lower- nor upper-case
        // form, so "abc" with "epub" becomes "abc.epub" while "abc.EPUB" is kept.
        if (!filename.endsWith(ext.toLowerCase())
                && !filename.endsWith(ext.toUpperCase())) {
            filename += "." + ext;
        }
        
        File file = new File(path + filename);
        
        try {
            // The output file is opened before the connection is made, so a failed URL still
            // leaves an empty file at that path.
            outputStream = new FileOutputStream(file);
            URL url = new URL(book.getFilePath());
            URLConnection connection = url.openConnection();
            
            inputStream = connection.getInputStream();
            // getContentLength is -1 when the length is unknown, and the fileSize > 0 check below
            // then skips progress callbacks.
            long fileSize = connection.getContentLength();
            
            long downSize = 0;
            byte[] buffer = new byte[BUFFER_SIZE];
            int readBytes = 0;

            while ((readBytes = inputStream.read(buffer)) != -1) {
                // Cancellation is checked after each read and before writing; the partial file
                // stays on disk and false is returned.
                if (getCanceled()) {
                    if (listener != null) {
                        listener.onDownloadCanceled();
                    }
                    
                    return false;
                }
                else {
                    outputStream.write(buffer, 0, readBytes);
                    downSize += readBytes;
                    
                    if (listener != null && fileSize > 0) {
                        listener.onDownloadProcess(
                                (float) downSize / (fileSize - 1));
                    }
                }
            }
            
            // The buffer still holds the last chunk read, so a server error body shorter than
            // BUFFER_SIZE arrives as text starting with "<RESULT>".
            String errorResult = new String(buffer);
            
            if (errorResult.startsWith("<RESULT>")) {
                if (listener != null
                        && Util.getStringFind(errorResult, "<RESULT>", "</RESULT>") != null) {
                    // The failed flag and callback fire only when a listener exists and the tag
                    // pair is found; false is returned either way.
                    setFailed(true);
                    listener.onDownloadFailed(Util.getStringFind(
                            errorResult, "<RESULT>", "</RESULT>").elementAt(0));
                }
                
                return false;
            }
            else {
                // Finished is reported only if the cancel flag was not set after the last read.
                if (listener != null && !getCanceled()) {
                    listener.onDownloadFinished();
                }
            }
        } catch (FileNotFoundException e) {
            System.out.println("FileNotFoundException error");
            return false;
        } catch (MalformedURLException e){ 
            System.out.println("MalformedURLException error");
            return false;
        } catch (IOException e) {
            System.out.println("IOException error");
            return false;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    System.out.println("IOException error");
                }
            }
            
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    System.out.println("IOException error");
                }
            }
        }
        
        return true;
    }
}
