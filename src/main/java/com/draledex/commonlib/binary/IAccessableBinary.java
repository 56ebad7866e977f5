package com.draledex.commonlib.binary;

import java.io.IOException;

/**
 * Random access to the bytes of one source: pattern search forward and backward, reads between
 * patterns, and a shared read pointer.
 */
public interface IAccessableBinary {
	public long getOffset(byte[] bytesTarget) throws IOException;

	public long getOffset(byte[] bytesTarget, long fromOffset) throws IOException;

	public long getOffsetReverse(byte[] bytesTarget) throws IOException;

	public long getOffsetReverse(byte[] bytesTarget, long fromOffset) throws IOException;

	public byte[] readAt(byte[] bytesStart, byte[] bytesEnd) throws IOException;

	public byte[] readAt(long offset, byte[] bytesStart, byte[] bytesEnd) throws IOException;

	public byte[] readAt(long offset, byte[] bytesEnd) throws IOException;

	public byte[] readAt(long offset, int byteLength) throws IOException;

	public byte[] readAtReverse(byte[] bytesStart, byte[] bytesEnd) throws IOException;

	public String readLine() throws IOException;

	public void seek(long offset) throws IOException;

	public long getPointer() throws IOException;

	public void readFully(byte[] buffer) throws IOException;

	public void readFully(byte[] buffer, int offset, int count) throws IOException;
}
