/*
 * Classifies file names by lowercase extension, and reads or writes small files given a directory
 * and a name. Each is* check, whether it takes a File, a DRMZipFile or a String, reduces to
 * checkFormat on a name or path.
 */
package com.mitabex.libs.comic.utils;

import com.markany.drm.xsync.DRMZipFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {

    /**
     * Each suffix includes its leading dot, so a bare name such as "png" does not match.
     */
    private static final String[] IMAGE_SUFFIX = {".jpeg", ".jpg", ".png", ".jpe", ".jfif",
            ".ico", ".bmp", ".dib", ".tif", ".tiff"};
    private static final String[] TEXT_SUFFIX = {".txt", ".doc"};
    private static final String[] MUSIC_SUFFIX = {".mp3", ".mpeg", ".wma", ".wav", ".avi"};
    private static final String[] ARCHIVE_SUFFIX = {".zip", ".rar", ".cbr", ".cbz"};

    public static boolean isArchive(File file) {
        String fileName = file.getName();
        return checkFormat(fileName, ARCHIVE_SUFFIX);
    }

    public static boolean isArchive(DRMZipFile file) {
        String fileName = file.GetFilePath();
        return checkFormat(fileName, ARCHIVE_SUFFIX);
    }

    public static boolean isImages(File file) {
        String fileName = file.getName();
        return checkFormat(fileName, IMAGE_SUFFIX);
    }

    public static boolean isMusicFile(File file) {
        String fileName = file.getName();
        return checkFormat(fileName, MUSIC_SUFFIX);
    }

    public static boolean isTextFile(File file) {
        String fileName = file.getName();
        return checkFormat(fileName, TEXT_SUFFIX);
    }

    public static boolean isArchive(String fileName) {
        return checkFormat(fileName, ARCHIVE_SUFFIX);
    }

    public static boolean isImages(String fileName) {
        return checkFormat(fileName, IMAGE_SUFFIX);
    }

    /**
     * Only the file name is lowercased, so suffixes must be written in lowercase. Example:
     * "Page01.JPG" becomes "page01.jpg", which ends with ".jpg", giving true. A null name throws
     * NullPointerException.
     */
    private static boolean checkFormat(String fileName, String[] suffix) {
        for (int i = 0; i < suffix.length; i++) {
            if (fileName.toLowerCase().endsWith(suffix[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * createNewFile does nothing if the file exists, and FileOutputStream truncates it, so new
     * data replaces the old. Errors are printed, never thrown.
     */
    public static void saveInfoData(String dstPath, byte[] comicdetail, String fileName) {
        File file = new File(dstPath + "/" + fileName);
        try {
            file.createNewFile();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        try (FileOutputStream outAs = new FileOutputStream(file)) {
            outAs.write(comicdetail);
        } catch (Exception e3) {
            System.out.println("file output error");
        }
    }

    /**
     * Reads available() bytes with a single read call and decodes them in the platform default
     * charset. Any error, including a missing file, gives null.
     */
    public static String loadInfoData(String dstPath, String fileName) {
        File file = new File(dstPath + "/" + fileName);
        try (FileInputStream inAs = new FileInputStream(file)) {
            byte[] buf = new byte[inAs.available()];
            inAs.read(buf);

            return new String(buf);
        } catch (Exception ie) {
            return null;
        }

    }

    /**
     * Gives false for directories, missing paths and any exception.
     */
    public static boolean isFile(String str) {
        File f = new File(str);
        try {
            if (f.isFile()) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }
}
