/*
 * Byte-level file helpers: locate a byte sequence by testing every offset of a RandomAccessFile,
 * read the bytes between markers, split a file into numbered pieces and join them, and replace a
 * match in place or into a copy. All searches go through offsetStartWith, which compares at the
 * current pointer and restores it. getOffset and getOffsetReverse also restore the caller's
 * pointer, so a search does not disturb a position in use.
 */
package com.draledex.commonlib.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class FileAccessUtil {
	public FileAccessUtil() {}

	/**
	 * Demo: copies one file with its first "45" replaced by "xz".
	 */
	public static void main(String[] args) throws Exception {
		File target = new File("d:/abc.txt");
		File replaceTarget = new File("d:/abc.out.txt");
		byte[] find = "45".getBytes();
		byte[] replace = "xz".getBytes();
		replaceFirst(target, replaceTarget, find, replace);
	}

	public static long getOffset(RandomAccessFile reader, byte[] find) throws IOException {
		return getOffset(reader, find, 0);
	}

	/**
	 * Tests each offset from start upward and returns the first where find begins, or -1.
	 * offsetStartWith puts the pointer back at i, so reading it back yields i.
	 */
	public static long getOffset(RandomAccessFile reader, byte[] find, long start) throws IOException {
		long originalOffset = reader.getFilePointer();

		long lastOffset = reader.length();
		long result = -1L;
		for (long i = start; i < lastOffset; i += 1) {
			reader.seek(i);

			if (offsetStartWith(reader, find)) {
				result = reader.getFilePointer();
				break;
			}
		}

		reader.seek(originalOffset);
		return result;
	}

	public static long getOffsetReverse(RandomAccessFile reader, byte[] find) throws IOException {
		return getOffsetReverse(reader, find, reader.length() - 1);
	}

	/**
	 * Walks backward from start to 0, so the result is the highest match beginning at or before
	 * start. With the two-argument form that is the last match in the file.
	 */
	public static long getOffsetReverse(RandomAccessFile reader, byte[] find, long start) throws IOException {
		long originalOffset = reader.getFilePointer();
		long result = -1L;
		for (long i = start; i > -1; i -= 1) {
			reader.seek(i);

			if (offsetStartWith(reader, find)) {
				result = reader.getFilePointer();
				break;
			}
		}

		reader.seek(originalOffset);

		return result;
	}

	/**
	 * Null or empty find gives false, and a match also needs find.length bytes left. Checking the
	 * first byte alone rejects most offsets with one read.
	 */
	public static boolean offsetStartWith(RandomAccessFile reader, byte[] find) throws IOException {
		long originalOffset = reader.getFilePointer();
		boolean result = false;
		if ((find != null) && (find.length > 0)) {
			byte firstByte = reader.readByte();
			if (firstByte == find[0]) {
				reader.seek(originalOffset);

				byte[] found = new byte[find.length];

				if (reader.read(found) == found.length) {
					boolean match = true;

					for (int i = 0; i < find.length; i++) {
						if (find[i] != found[i]) {
							match = false;
							break;
						}
						if (i == find.length - 1) {
							match = true;
						}
					}

					if (match) {
						result = true;
					}
				}
			}
		}

		reader.seek(originalOffset);

		return result;
	}

	public static byte[] readAt(RandomAccessFile reader, byte[] startMgmtPassword, byte[] endBlockDivider) throws IOException {
		return readAt(reader, 0, startMgmtPassword, endBlockDivider);
	}

	/**
	 * Both markers are searched from startOffset, and the result lies between the end of the start
	 * marker and the start of the end marker. Example: in AB[xyz] with [ at 2 and ] at 6 it reads
	 * 6-3 = 3 bytes from offset 3, giving xyz. Returns null when a marker is absent, when the
	 * markers are reversed, or when nothing lies between them.
	 */
	public static byte[] readAt(RandomAccessFile reader, long startOffset, byte[] startMgmtPassword, byte[] endBlockDivider) throws IOException {
		long blockStart = getOffset(reader, startMgmtPassword, startOffset);
		long blockEnd = getOffset(reader, endBlockDivider, startOffset);

		if ((blockStart >= 0L) && (blockEnd >= 0L) && (blockEnd >= blockStart)) {
			return readAt(reader, blockStart + startMgmtPassword.length, (int)(blockEnd - (blockStart + startMgmtPassword.length)));
		}

		return null;
	}

	/**
	 * Reads from startOffset up to the next end marker, or returns null if that marker is missing
	 * or begins at startOffset.
	 */
	public static byte[] readAt(RandomAccessFile reader, long startOffset, byte[] endBlockDivider) throws IOException {
		long blockEnd = getOffset(reader, endBlockDivider, startOffset);

		if ((startOffset >= 0L) && (blockEnd >= 0L)) {
			return readAt(reader, startOffset, (int)(blockEnd - startOffset));
		}

		return null;
	}

	/**
	 * Each marker is its last occurrence in the file; otherwise this works as the forward form.
	 */
	public static byte[] readAtReverse(RandomAccessFile reader, byte[] startBlockDivider, byte[] endBlockDivider) throws IOException {
		long blockStart = getOffsetReverse(reader, startBlockDivider);
		long blockEnd = getOffsetReverse(reader, endBlockDivider);

		if ((blockStart >= 0L) && (blockEnd >= 0L)) {
			return readAt(reader, blockStart + startBlockDivider.length, (int)(blockEnd - (blockStart + startBlockDivider.length)));
		}

		return null;
	}

	/**
	 * Returns null for a negative offset or a length under 1; readFully throws EOFException when
	 * fewer bytes remain.
	 */
	public static byte[] readAt(RandomAccessFile reader, long startOffset, int length) throws IOException {
		if ((startOffset >= 0L) && (length >= 1)) {
			byte[] buf = new byte[length];
			reader.seek(startOffset);
			reader.readFully(buf);
			return buf;
		}

		return null;
	}

	public static void split(String srcFile, String dirPath, String namePrefix, int unitLength)
			throws IOException {
		RandomAccessFile srcReader = new RandomAccessFile(srcFile, "r");
		try {
			split(srcReader, dirPath, namePrefix, unitLength);
		} finally {
			srcReader.close();
		}
	}

	/**
	 * Pieces are named namePrefix plus a counter from 0, and the last piece holds the remainder.
	 * Example: 2500 bytes at unitLength 1000 give prefix0 and prefix1 of 1000 bytes and prefix2 of
	 * 500.
	 */
	public static void split(RandomAccessFile srcReader, String dirPath, String namePrefix, int unitLength)
			throws IOException {
		File dir = new File(dirPath);
		if ((!dir.exists()) || (!dir.isDirectory())) {
			dir.mkdirs();
		}

		int split = 0;
		long offset = 0L;
		long totalLength = srcReader.length();
		while (offset < totalLength) {
			long remain = totalLength - offset;
			int splitLength = unitLength;
			if (unitLength > remain) {
				splitLength = (int)remain;
			}

			byte[] data = readAt(srcReader, offset, splitLength);

			String currentSplitPath = new StringBuffer(String.valueOf(dir.getAbsolutePath())).append(File.separator).append(namePrefix).append(split).toString();
			IOUtil.writeBytesToFile(currentSplitPath, data);

			offset += splitLength;
			split++;
		}
	}

	/**
	 * Appends namePrefix0, namePrefix1 and so on until an index fails to open, so a gap in the
	 * numbering ends the join. unitLength only sizes the buffer.
	 */
	public static void combineSplited(String dirPath, String namePrefix, String destFile, int unitLength)
			throws IOException {
		FileInputStream in = null;
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(destFile);
			File dir = new File(dirPath);
			byte[] buf = new byte[unitLength];
			int split = -1;
			int length = -1;

			while (true) {
				split++;
				try {
					in = new FileInputStream(new StringBuffer(String.valueOf(dir.getAbsolutePath())).append(File.separator).append(namePrefix).append(split).toString());
				} catch (FileNotFoundException e) {
					out.flush();
					break;
				}

				while ((length = in.read(buf)) > -1) {
					out.write(buf, 0, length);
					out.flush();
				}

				in.close();
			}
		} finally {
			CloseUtil.close(new Object[] { in, out });
		}
	}

	/**
	 * Handles unequal lengths by copying: bytes before the match go over in 1 MiB chunks, then
	 * replace is written, find.length source bytes are skipped and the rest is copied. Example: a
	 * match at 3,000,000 copies 1,048,576 bytes twice, then 902,848.
	 */
	public static void replaceFirst(File target, File replaceTarget, byte[] find, byte[] replace) throws IOException {
		RandomAccessFile reader = new RandomAccessFile(target, "r");
		long startOffset;
		try {
			startOffset = getOffset(reader, find);
		} finally {
			reader.close();
		}

		FileInputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(target);
			out = new FileOutputStream(replaceTarget, false);

			int splitLength = 1048576;
			byte[] data = new byte[splitLength];
			long offset = 0L;
			// copy everything before the found bytes
			do {
				int remain = splitLength;
				if (offset + splitLength > startOffset)
					remain = (int)(startOffset - offset);
				int read = in.read(data, 0, remain);
				offset += read;
				out.write(data, 0, read);
				out.flush();
			} while (offset < startOffset);

			out.write(replace);
			// skip the found bytes in the source
			long skipEnd = startOffset + find.length;
			do {
				int remain = splitLength;
				if (offset + splitLength > skipEnd)
					remain = (int)(skipEnd - offset);
				offset += in.read(data, 0, remain);
			} while (offset < skipEnd);

			int r = -1;
			while ((r = in.read(data)) > -1) {
				out.write(data, 0, r);
				out.flush();
			}
		} finally {
			CloseUtil.close(new Object[] { in, out });
		}
	}

	/**
	 * Overwrites in place; equal lengths keep the file size and all later bytes unchanged.
	 */
	public static void replaceFirst(RandomAccessFile file, byte[] find, byte[] replace) throws IOException {
		if (find.length != replace.length) {
			throw new IOException("find and replace bytes length is not equal");
		}

		long offset = getOffset(file, find);
		file.seek(offset);
		file.write(replace);
	}

	public static void replaceFirst(String filePath, byte[] find, byte[] replace) throws IOException {
		RandomAccessFile file = new RandomAccessFile(filePath, "rw");
		try {
			replaceFirst(file, find, replace);
		} finally {
			file.close();
		}
	}

	/**
	 * Same overwrite, applied to the last match.
	 */
	public static void replaceLast(RandomAccessFile file, byte[] find, byte[] replace) throws IOException {
		if (find.length != replace.length) {
			throw new IOException("find and replace bytes length is not equal");
		}

		long offset = getOffsetReverse(file, find);
		file.seek(offset);
		file.write(replace);
	}

	public static void replaceLast(String filePath, byte[] find, byte[] replace) throws IOException {
		RandomAccessFile file = new RandomAccessFile(filePath, "rw");
		try {
			replaceLast(file, find, replace);
		} finally {
			file.close();
		}
	}
}
