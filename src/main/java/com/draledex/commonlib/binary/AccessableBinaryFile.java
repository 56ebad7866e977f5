/*
 * Opens a file read-only and serves the IAccessableBinary operations on it. Byte-pattern searches
 * and delimiter-bounded reads go to FileAccessUtil together with the single RandomAccessFile.
 * readLine, seek, getPointer and readFully act on that handle directly. Every operation works on
 * the same handle, so the position set by seek is the one readLine and readFully continue from.
 * The handle stays open until close is called.
 */
package com.draledex.commonlib.binary;

import com.draledex.commonlib.util.FileAccessUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class AccessableBinaryFile implements IAccessableBinary {
	/**
	 * The one read-only handle that all operations share; the constructor opens it and only close
	 * releases it.
	 */
	private RandomAccessFile raf;

	public AccessableBinaryFile(String fileName) throws IOException {
		// Mode "r" opens the file without write access; a missing file fails here with
		// FileNotFoundException, which is an IOException.
		this.raf = new RandomAccessFile(fileName, "r");
	}

	public AccessableBinaryFile(File file) throws IOException {
		this.raf = new RandomAccessFile(file, "r");
	}

	@Override
	public long getOffset(byte[] bytesTarget) throws IOException {
		return FileAccessUtil.getOffset(raf, bytesTarget);
	}

	@Override
	public long getOffset(byte[] bytesTarget, long fromOffset) throws IOException {
		return FileAccessUtil.getOffset(raf, bytesTarget, fromOffset);
	}

	@Override
	public long getOffsetReverse(byte[] bytesTarget) throws IOException {
		return FileAccessUtil.getOffsetReverse(raf, bytesTarget);
	}

	@Override
	public long getOffsetReverse(byte[] bytesTarget, long fromOffset) throws IOException {
		return FileAccessUtil.getOffsetReverse(raf, bytesTarget, fromOffset);
	}

	@Override
	public byte[] readAt(byte[] bytesStart, byte[] bytesEnd) throws IOException {
		return FileAccessUtil.readAt(raf, bytesStart, bytesEnd);
	}

	@Override
	public byte[] readAt(long offset, byte[] bytesStart, byte[] bytesEnd) throws IOException {
		return FileAccessUtil.readAt(raf, offset, bytesStart, bytesEnd);
	}

	@Override
	public byte[] readAt(long offset, byte[] bytesEnd) throws IOException {
		return FileAccessUtil.readAt(raf, offset, bytesEnd);
	}

	@Override
	public byte[] readAt(long offset, int byteLength) throws IOException {
		return FileAccessUtil.readAt(raf, offset, byteLength);
	}

	@Override
	public byte[] readAtReverse(byte[] bytesStart, byte[] bytesEnd) throws IOException {
		return FileAccessUtil.readAtReverse(raf, bytesStart, bytesEnd);
	}

	@Override
	public String readLine() throws IOException {
		// RandomAccessFile.readLine turns each byte into one char without charset decoding, and it
		// returns null at end of file.
		return raf.readLine();
	}

	@Override
	public void seek(long offset) throws IOException {
		raf.seek(offset);
	}

	@Override
	public long getPointer() throws IOException {
		return raf.getFilePointer();
	}
	
	@Override
	public void readFully(byte[] buffer) throws IOException {
		raf.readFully(buffer);
	}
	
	@Override
	public void readFully(byte[] buffer, int offset, int count) throws IOException {
		raf.readFully(buffer, offset, count);
	}

	public void close() throws IOException {
		raf.close();
	}
}
