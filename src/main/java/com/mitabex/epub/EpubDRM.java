/*
 * Abstract source of named book entries read as streams; destroy only sets a flag that subclasses
 * may check.
 */
package com.mitabex.epub;

import java.io.IOException;
import java.io.InputStream;

public abstract class EpubDRM {
	protected boolean destroyed = false; 
	
	public abstract Entry getEntry(String name);
	
	public void destroy() {
		destroyed = true;
	}
	
	/**
	 * Redeclares bulk read and skip as abstract, so each subclass implements them, getSize and the
	 * single-byte read.
	 */
	public static abstract class Entry extends InputStream {
		public abstract int read(byte[] byteArray) throws IOException;
		public abstract int read(byte[] byteArray, int byteOffset, int byteCount) throws IOException;
		public abstract long getSize();
		public abstract long skip(long byteCount) throws IOException;
	}
}
