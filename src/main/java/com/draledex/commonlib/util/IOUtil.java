package com.draledex.commonlib.util;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 스트림과 파일 사이의 읽기/쓰기. 입력 스트림을 받아 다 읽는 메소드는 그 스트림을 닫는다.
 */
public class IOUtil {

	public static void streamBytes(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		out.flush();
	}

	public static byte[] readBytesFromInputStream(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			streamBytes(in, out);
		} finally {
			CloseUtil.close(in);
		}
		return out.toByteArray();
	}

	/** encoding 이 null 이면 기본 문자셋으로 읽는다. */
	public static String readStringFromInputStream(InputStream in, String encoding) throws IOException {
		byte[] bytes = readBytesFromInputStream(in);
		return encoding == null ? new String(bytes) : new String(bytes, encoding);
	}

	public static void writeBytesToFile(String fileName, byte[] data) throws IOException {
		FileOutputStream out = new FileOutputStream(fileName);
		try {
			out.write(data);
		} finally {
			CloseUtil.close(out);
		}
	}

	public static void writeStreamToFile(String fileName, InputStream in) throws IOException {
		FileOutputStream out;
		try {
			out = new FileOutputStream(fileName);
		} catch (IOException e) {
			CloseUtil.close(in);
			throw e;
		}
		try {
			streamBytes(in, out);
		} finally {
			CloseUtil.close(in, out);
		}
	}

	public static void writeStringToFile(String fileName, String text, String charset) throws IOException {
		writeBytesToFile(fileName, text.getBytes(charset));
	}
}
