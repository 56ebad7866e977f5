/*
 * Appends one line per info call to the given file, prefixed with a timestamp and the JVM's
 * current free heap bytes. The file is opened and closed on each call, and any failure is
 * discarded.
 */
package com.draledex.commonlib.util;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SimpleMemoryLogger {
	
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	public static void info(String filePath, String message) {
		StringBuffer sb = new StringBuffer();
		String timestamp;
		// SimpleDateFormat is not thread-safe, so concurrent callers lock the one shared instance
		// while formatting.
		synchronized (sdf) {
			timestamp = sdf.format(new Date(System.currentTimeMillis()));
		}
		sb.append(new StringBuffer().append("[").append(timestamp).append("] ").toString());
		sb.append(new StringBuffer().append(Runtime.getRuntime().freeMemory()).append(" - ").toString());
		sb.append(message);
		
		PrintWriter logFile = null;
		try {
			logFile = new PrintWriter(new FileOutputStream(filePath,true),true);
			logFile.println(sb.toString());
		} catch(Exception e) {
			// 로그 기록 실패는 무시한다
		} finally {
			CloseUtil.close(logFile);
		}
	}
}
