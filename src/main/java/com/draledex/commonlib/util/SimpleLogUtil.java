/*
 * Appends timestamped lines to a per-day file under a logs directory in the working directory, and
 * echoes each line to standard output. The first static block fixes the day at class load and
 * creates the directory if it is missing. The second opens the file in append mode, or falls back
 * to a stream that discards output. The day is never recomputed, so a long-running process keeps
 * the file named at load time. Every write method and close are synchronized on the class, which
 * also serialises use of the shared date formatters.
 */
package com.draledex.commonlib.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SimpleLogUtil {

    private static final String definedLogFileName = "";
    private static final String definedLogPostFix = ".log";
    private static final String logDir = new StringBuffer().append(System.getProperty("user.dir")).append(File.separator).append("logs").toString();
    private static String curDate = null;
    private static String systemLogFilePath = null;
    private static final SimpleDateFormat currentTimeFormatter = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
    private static final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd", Locale.KOREA);
    static {
        curDate = dateFormatter.format(new Date(System.currentTimeMillis()));
        File dirFile = new File(logDir);
        System.out.println(new StringBuffer().append("## SimpleLogUtil INITED ").append(dirFile.getAbsolutePath()).toString());
        if(!dirFile.exists()) {
            // createDir is given the log file path and creates everything before its last
            // separator, which is logDir itself.
            boolean createDirStatus = createDir(new StringBuffer().append(logDir).append(File.separator).append(curDate).append(".log").toString());
            if(!createDirStatus) System.out.println("[Critical] Logfile Directory Creation Error");
        }
    }

    private static PrintWriter logFile;
    static {
        FileOutputStream fos = null;
        try {
            String filePath = new StringBuffer().append(logDir).append(File.separator).append(curDate).append(".log").toString();
            fos = new FileOutputStream(getFilePath(filePath),true);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        OutputStream out = fos;
        // Falls back to a stream that discards bytes, so logFile is never null and writes still
        // succeed when the file cannot be opened.
        if (out == null) {
            out = new OutputStream() {
                @Override
                public void write(int b) {
                }
            };
        }
        // With autoFlush true, each println flushes.
        logFile = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out)),true);
    }

    public static boolean createDir(String path) {
        String filePath = getFilePath(path);
        boolean createdDir = new File(filePath.substring(0, filePath.lastIndexOf(File.separator))).mkdirs();
        return createdDir;
    }

    public static String getFilePath(String filename){
        try{
            File file = new File(filename);
            // new File(null) throws NullPointerException, which is turned into a null return.
            return file.getPath();
        }catch(NullPointerException ne){
            return null;
        }
    }

    public static synchronized void close() throws IOException {
        logFile.close();
    }

    public static synchronized void write(String log) {
        try {

            // Each line is prefixed with "[yyyy.MM.dd HH:mm:ss] ". Any exception while writing is
            // discarded.
            log = new StringBuffer().append("[").append(currentTimeFormatter.format(new Date(System.currentTimeMillis()))).append("] ").append(log).toString();
            logFile.println(log);
            logFile.flush();

            System.out.println(log);
        } catch(Exception ex) {
        }
    }

    public static synchronized void write(Throwable e) {
    	String msg = new StringBuffer().append("[").append(currentTimeFormatter.format(new Date(System.currentTimeMillis()))).append("] ").append("Exception thrown: ").toString();
        logFile.println(msg);
        // The stack trace goes to the file, and e.printStackTrace() also sends it to standard
        // error.
        e.printStackTrace(logFile);
        logFile.flush();

        System.out.println(msg);
        e.printStackTrace();
    }

    public static synchronized void write(String log, Throwable e) {
        // Produces two entries, each with its own timestamp; the nested calls re-enter the same
        // class lock.
        write(log);
        write(e);
    }
}
