package com.mileno.B2BLib.ebook0010.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.markany.drm.xsync.DRMFile;
import com.mileno.B2BLib.ebook0010.common.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Utility class dealing with Files.
 */
public final class FileU {
    /**
     * Downloads are written to saveTo plus this suffix, and the file only takes the saveTo name
     * after a complete, uncancelled transfer.
     */
    public static final String TEMP_FILE_EXTENSION = ".download";

    /**
     * context.getExternalFilesDir wrapping method
     * @param context Interface to global information about an application environment.
     *                Android provides this abstract class, the implementation of which is provided by the Android system itself.
     * @param type The type of files directory to return. May be null for the root of the files directory
     *             or one of the following Environment constants for a subdirectory:
     *              DIRECTORY_MUSIC, DIRECTORY_PODCASTS, DIRECTORY_RINGTONES, DIRECTORY_ALARMS, DIRECTORY_NOTIFICATIONS, DIRECTORY_PICTURES, or DIRECTORY_MOVIES.
     *              e.g. /mnt/sdcard/Android/data/[package_name]/files/[type]
     * @return The files directory, or null if not available.
     */
    public static File getExternalFilesDir(final Context context, final String type) {
        return context.getExternalFilesDir(type);
    }

    /**
     * 기기에 추가 적으로 장착된 외부 SD 메모리카드가 존재하는지 확인한다.
     * @param context 확인할 애플리케이션의 Ctontext
     * @return 장착된 SD 메모리가 존재하면 true, 아니면 false
     */
    public static boolean isExistsExternalSDMemory(Context context) {
        boolean isSDCard = false;		// SD 카드 장착 여부

        // Check External 로컬 경로 (SD Card) Is Mounting
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            String path = getMicroSDCardDirectory();		// Mount Path 획득
            if (path != null) {	// SD 카드의 경로 검색
                isSDCard = true;
            }
        } else {
            // SDK 19 이상은 외부SD 제한
            isSDCard = false;
        }
        return isSDCard;
    }

    /**
     * 기기에 추가 적으로 장착된 외부 SD 메모리카드의 경로를 반환한다.
     * @param context 확인할 애플리케이션의 Ctontext
     * @return 장착된 SD 메모리의 경로, 없으면 null
     */
    public static String getExistsExternalSDMemory(Context context) {
        String path = null;		// SD card Mount Path

        // Check External 로컬 경로 (SD Card) Is Mounting
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            path = getMicroSDCardDirectory();		// Mount Path 획득
        } else {
            // SDK 19 이상은 외부SD 제한
            path = null;
        }


        return path;
    }

    /**
     * 경로에 폴더를 생성한다.
     * @param file 생성할 폴더의 전체 경로가 포함된 File 객체
     * @return 생성에 성공하거나, 이미 존재하면 true, 생성에 실패하면 false
     */
    public static boolean mkdirs(File file) {
        boolean success = false;

        if (file.exists()) {
            success = true;
        } else {
            success = file.mkdirs();
        }

        return success;
    }

    /**
     * 경로의 파일 또는 폴더를 하위 항목까지 삭제한다.
     * @param file 삭제할 폴더의 전체 경로가 포함된 File 객체
     * @return 삭제에 성공하면 true, 실패하거나 존재하지 않으면 false
     */

    public synchronized static boolean delete(File file) {
        if(file.exists()) {
            File[] childFile = file.listFiles();
            if(childFile != null) {
                for(File child : childFile){
                    if(child.isDirectory()) {
                        // Children go first because a directory can only be deleted once empty.
                        // Failures below are ignored, and only the top-level delete result is
                        // returned.
                        delete(child);
                    } else {
                        child.delete();
                        try{
                            // Each file deleted adds a 50 ms pause, so a folder of 200 files takes
                            // at least 10 seconds. Because the method is synchronized on the
                            // class, other deletes, including those inside downloads, wait
                            // meanwhile.
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }
            return file.delete();
        }
        return false;
    }

    /**
     * 폴더의 하위 항목을 삭제한 뒤 폴더를 삭제한다.
     * 폴더와 같은 이름의 항목과 cover 항목은 삭제하지 않는다.
     * @param file 삭제할 폴더의 전체 경로가 포함된 File 객체
     * @return 삭제에 성공하면 true, 실패하거나 존재하지 않으면 false
     */
    public synchronized static boolean deleteContentFile(File file) {
        if(file.exists()) {
            File[] childFile = file.listFiles();
            if(childFile != null) {
                for(File child : childFile){
                    // 제외 대상 항목은 건너뛴다
                    if( !file.getName().equals(child.getName()) && !child.getName().equals("cover")){
                        if(child.isDirectory()) {
                            delete(child);
                        } else {
                            child.delete();
                            try{
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                }
            }
            return file.delete();
        }
        return false;
    }

    /**
     * 경로에서 확장자를 제외한 파일명을 반환한다.
     * @param fileName 확장자를 제외한 파일명을 얻고자 하는 파일 경로
     * @return	확장자를 제외한 파일명
     */
    public static String getFileName(String fileName) {
        if (StringUtil.isEmpty(fileName)) {           return "";            }

        int lastSeparator = fileName.lastIndexOf(File.separator);
        int periodIndex = fileName.lastIndexOf(".");

        if (periodIndex < 0) {
            return fileName.substring(lastSeparator + 1);
        } else {
            return fileName.substring(lastSeparator + 1, periodIndex);
        }
    }

    /**
     * File의 확장자를 제외한 파일명을 반환한다.
     * @param file 확장자를 제외한 파일명을 얻고자 하는 File 객체
     * @return 확장자를 제외한 파일명
     */
    public static String getFileName(File file) {
        return getFileName(file.getName());
    }

    /**
     * 시스템에 장착된 MicroSD memory 카드의 Mount 경로를 반환한다.
     * @return MicroSD memory 카드의 경로, 후보가 정확히 하나가 아니면 null
     */
    public static String getMicroSDCardDirectory() {
        List<String> mountPathFromMountsFile = readMountsFile();
        List<String> mountPathFromVoldFile = readVoldFile();

        for (int i = 0; i < mountPathFromMountsFile.size(); i++) {
            String path = mountPathFromMountsFile.get(i);
            if (!mountPathFromVoldFile.contains(path)) {
                // remove(i--) steps the index back so the element shifted into slot i is not
                // skipped.
                mountPathFromMountsFile.remove(i--);
                continue;
            }
            File file = new File(path);
            if (!file.exists() || !file.isDirectory()) {
                mountPathFromMountsFile.remove(i--);
                continue;
            }
            if (!isAvailableFileSystem(path)) {
                mountPathFromMountsFile.remove(i--);
                continue;
            }
            if (!checkMicroSDCard(path)) {
                mountPathFromMountsFile.remove(i--);
            }
        }
        // Zero or several surviving candidates both give null, so only an unambiguous card path is
        // returned.
        if (mountPathFromMountsFile.size() == 1) {
            return mountPathFromMountsFile.get(0);
        } else {
            return null;
        }
    }

    /**
     * /proc/mounts 에서 vold 로 마운트된 경로 목록을 읽는다.
     * */
    private static List<String> readMountsFile() {
        List<String> mountPoll = new ArrayList<String>();
        Scanner scanner = null;
        try {
            scanner = new Scanner(new File("/proc/mounts"));
            while (scanner.hasNext()) {
                String line = scanner.nextLine();
                // The second whitespace-separated field of a mounts line is the mount point. A
                // read failure leaves the list empty, so no card is found.
                if (line.startsWith("/dev/block/vold/")) {
                    String[] lines = line.split("[ \t]+");
                    String mountPath = lines[1];
                    mountPoll.add(mountPath);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }
        return mountPoll;
    }

    /**
     *  /system/etc/vold.fstab 에서 dev_mount 항목의 마운트 경로 목록을 읽는다.
     */
    private static List<String> readVoldFile() {
        List<String> voldPoll = new ArrayList<String>();
        Scanner scanner = null;
        try {
            scanner = new Scanner(new File("/system/etc/vold.fstab"));
            while (scanner.hasNext()) {
                String line = scanner.nextLine();
                if (line.startsWith("dev_mount")) {
                    String[] lines = line.split("[ \t]+");
                    String mountPath = lines[2];
                    // Anything from the first ':' on is dropped, e.g. "/mnt/x:y" becomes "/mnt/x",
                    // so the path can be compared with /proc/mounts entries.
                    if (mountPath.contains(":")) {
                        mountPath = mountPath.substring(0, mountPath.indexOf(":"));
                    }
                    voldPoll.add(mountPath);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }
        return voldPoll;
    }

    /**
     *  경로의 전체 용량이 1024 바이트 이상인지 확인한다.
     * */
    private static boolean checkMicroSDCard(String path) {
        StatFs statFs = new StatFs(path);
        long blockSize = statFs.getBlockSize();
        long blockCount = statFs.getBlockCount();
        // Both values are long before the multiply, so 4096 x 1000000 = 4096000000 does not
        // overflow as an int product would.
        long totalInBytes = blockSize * blockCount;
        if (totalInBytes < 1024) {
            return false;
        }
        return true;
    }

    /**
     *  시스템 경로나 기본 외부 저장소가 아닌지 확인한다.
     * */
    private static boolean isAvailableFileSystem(String path) {
        String[] disablePaths = {"/dev", "/mnt/asec", "/mnt/obb", "/system", "/data",
                "/cache", "/efs", "/firmware"};

        for (int i = 0; i < disablePaths.length; i++) {
            // This is a substring match anywhere in the path, so "/mnt/data_sd" is rejected too
            // because it contains "/data".
            if (path.contains(disablePaths[i])) {
                return false;
            }
        }
        String externalStorage = Environment.getExternalStorageDirectory().getAbsolutePath();
        // The primary external storage is excluded so that only an additional card is reported.
        if (externalStorage.equals(path)) {
            return false;
        }
        return true;
    }

    private FileU() {}

    public static class DRMInputStream extends InputStream {
        private DRMFile drmFile;

        public DRMInputStream(DRMFile drmFile) {
            this.drmFile = drmFile;
        }

        @Override
        public int read() throws IOException {
            if(drmFile == null || drmFile.Tell() == drmFile.GetLength()) {
                return -1;
            }
            byte[] buffer = new byte[1];
            if((int)drmFile.Read(buffer) <= 0) {
                return -1;
            }

            // The mask maps the signed byte to 0..255 as InputStream.read() requires, e.g.
            // (byte)-1 becomes 255.
            return buffer[0] & 0xFF;
        }

        @Override
        public int read(byte [] b) throws IOException {
            if(drmFile == null) {
                return -1;
            }

            if(drmFile.Tell() == drmFile.GetLength()) {
                return -1;
            }

            int nRead = (int)drmFile.Read(b);
            if(nRead > 0) {
                return nRead;
            }

            return -1;
        }

        @Override
        public void close() throws IOException {
            super.close();

            if(drmFile != null) {
                drmFile.Close();
                drmFile.delete();
                // Nulling the file makes later read(byte[]) calls return -1 and a second close do
                // nothing.
                drmFile = null;
            }
        }
    }

    /**
     * 파일 다운로드를 위한 스레드 입니다.
     * @param <T> 파일다운로드시 입력받을 컨텍스트 Class 
     */
    public static abstract class DownloadTask<T> extends AsyncTask<Object, Long, Integer> {
        private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
        private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
        private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
        private static final int KEEP_ALIVE = 1;
        private static final BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<Runnable>(128);
        /**
         * Shared by every DownloadTask subclass. With 4 cores the pool keeps 5 threads and grows
         * to 9, but only once the 128-slot queue is full. After that, the oldest queued download
         * is silently dropped and its callbacks never run.
         */
        private static final ThreadPoolExecutor DOWNLOAD_EXECUTOR = new ThreadPoolExecutor(
                CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS,
                sPoolWorkQueue, new ThreadPoolExecutor.DiscardOldestPolicy());
        private final static int BUFFER_SIZE = 1024;
        private final static int TIMEOUT = 15000;

        public final static int RESULT_OK = 0;
        public final static int RESULT_CANCEL = 1;
        public final static int RESULT_EXCEPTION = 2;

        private static String path = null;

        /**
         * The task does not keep its target alive, so getTarget() may return null once the target
         * is collected.
         */
        protected WeakReference<T> ref;
        
        public DownloadTask(T target) {
        	this.ref = new WeakReference<T>(target);
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            super.onProgressUpdate(values);
            onProgress(values[0], values[1]);
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // If cancel() was called, AsyncTask calls onCancelled instead of this method, so only
            // completed runs reach onSuccess or onError.
            if (result == RESULT_OK) {
            	onSuccess();
            } else {
            	onError(result);
            }
        }

        @Override
        protected Integer doInBackground(Object... obj) {
            // The argument order must match download(url, saveTo, resume, timeout); other types
            // fail in these casts.
            String url = (String) obj[0];
            String saveTo = (String) obj[1];
            boolean resume = (Boolean) obj[2];
            int timeout = (Integer) obj[3];

            return downloadInternal(url, saveTo, resume, timeout);
        }

        @SuppressWarnings("resource")
        private int downloadInternal(String url, String saveTo, boolean resume, int timeout) {
            RandomAccessFile randomAccessFile = null;
            InputStream inputStream = null;
            File saveToFile;
            long downloadedSize;
            long totalSize;

            if (TextUtils.isEmpty(url) || TextUtils.isEmpty(saveTo)) {
                return RESULT_EXCEPTION;
            }

            saveToFile = new File(saveTo + TEMP_FILE_EXTENSION);
            if (saveToFile.getParentFile() != null) {
                mkdirs(saveToFile.getParentFile());
            }

            try {
                byte[] buffer;

                if (!resume) {
                	delete(saveToFile);
                }
                saveToFile.createNewFile();

                randomAccessFile = new RandomAccessFile(saveToFile, "rw");

                downloadedSize = 0L;
                if (resume) {
                    downloadedSize = randomAccessFile.length();
                    randomAccessFile.seek(downloadedSize);
                }
                URL urlSrc = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) urlSrc.openConnection();

                conn.setConnectTimeout(timeout);
                conn.setReadTimeout(timeout);
                // On resume the server is asked for bytes from the current temp length onward. For
                // example, 307200 bytes already on disk sends "bytes=307200-". A fresh download
                // sends "bytes=0-".
                conn.setRequestProperty("Range", "bytes=" + downloadedSize + "-");
                conn.setInstanceFollowRedirects(true);
                HttpURLConnection.setFollowRedirects(true);

                int httpStatus = conn.getResponseCode();
                if (httpStatus != HttpURLConnection.HTTP_OK) {
                    // HttpURLConnection does not follow a redirect that changes protocol, such as
                    // http to https, so 301, 302 and 303 are followed here by hand for one hop
                    // only. Any other non-200 status, including 206, keeps the current connection.
                    if (httpStatus == HttpURLConnection.HTTP_MOVED_TEMP
                            || httpStatus == HttpURLConnection.HTTP_MOVED_PERM
                            || httpStatus == HttpURLConnection.HTTP_SEE_OTHER) {

                        String newUrl = conn.getHeaderField("Location");

                        conn = (HttpURLConnection) new URL(newUrl).openConnection();
                        conn.setConnectTimeout(timeout);
                        conn.setReadTimeout(timeout);
                        conn.setRequestProperty("Range", "bytes=" + downloadedSize + "-");
                    }
                }

                conn.connect();
                if (downloadedSize > 0 && conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    randomAccessFile.setLength(0);
                    downloadedSize = 0L;
                }

                inputStream = conn.getInputStream();
                // Content length covers only the bytes still to come, so the bytes already on disk
                // are added. With 1000 bytes on disk and 4000 sent, the total is 5000. An unknown
                // length (-1) gives 999.
                totalSize = conn.getContentLength() + downloadedSize;

                buffer = new byte[BUFFER_SIZE];

                while (true) {
                    int read;

                    read = inputStream.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    // Cancellation is checked after each read and before its write, so at most one
                    // buffer is read and then discarded. With resume the partial temp file is kept
                    // so a later call can continue it.
                    if (isCancelled()) {
                        if (!resume) {
                        	delete(saveToFile);
                        }
                        return RESULT_CANCEL;
                    }
                    randomAccessFile.write(buffer, 0, read);
                    downloadedSize += read;

                    publishProgress(downloadedSize, totalSize);
                }
            } catch (Exception e) {
                // 예외가 발생하면 임시 파일을 최종 경로로 옮기지 않고 오류로 처리한다
                if (!resume) {
                	delete(saveToFile);
                }
                return RESULT_EXCEPTION;
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ignore) {
                    }
                }

                if (randomAccessFile != null) {
                    try {
                        randomAccessFile.close();
                    } catch (IOException ignore) {
                    }
                }
            }

            // The final name appears only here, after the loop has ended normally and both streams
            // are closed. Cancel and error paths return earlier and leave only the temp file.
            saveToFile.renameTo(new File(saveTo));
            return RESULT_OK;
        }

		public T getTarget() {
			return ref.get();
		}

		public void setTarget(T target) {
			if(this.ref != null) {
				this.ref.clear();
			}
			this.ref = new WeakReference<T>(target);
		}
		
		/**
		 * Always resumes an existing temp file and uses the 15-second timeout.
		 */
		public void download(String url, String saveTo, String[] args) {
            download(url, saveTo, true, TIMEOUT);
        }
        public void download(String url, String saveTo, boolean resume) {
            download(url, saveTo, resume, TIMEOUT);
        }
        
        public void download(String url, String saveTo, boolean resume, String[] args) {
            download(url, saveTo, resume, TIMEOUT);
        }
        
        public void download(String url, String saveTo, boolean resume, String path, String[] args) {
            download(url, saveTo, resume, TIMEOUT);
        }
        
        /**
         * A task instance can be executed only once. It runs on the shared pool, so several
         * downloads proceed in parallel.
         */
        public void download(String url, String saveTo, boolean resume, int timeout) {
            executeOnExecutor(DOWNLOAD_EXECUTOR, url, saveTo, resume, timeout);
        }

        public abstract void onProgress(long downloadedSize, long totalSize);
        public abstract void onSuccess();
        public abstract void onError(int result);
    };
}
