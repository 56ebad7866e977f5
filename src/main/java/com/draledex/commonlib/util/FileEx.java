/*
 * Loads a whole file into a byte array kept for getFile, in a serializable holder.
 */
package com.draledex.commonlib.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;

public class FileEx implements Serializable {
	private byte[] byteStream = null;

	public FileEx() {
	}

	public byte[] getFile() {
		return this.byteStream;
	}

	/**
	 * Loops until the array fills or the stream ends, trimming to what arrived. Errors are printed
	 * and leave any earlier bytes in place.
	 */
	public void read(File file) throws Exception {
		FileInputStream fis = null;

		try {
			byte[] fileBuff = new byte[new Integer((int) file.length()).intValue()];
			fis = new FileInputStream(file);
			int off = 0, n;
			while (off < fileBuff.length && (n = fis.read(fileBuff, off, fileBuff.length - off)) > 0) {
				off += n;
			}
			this.byteStream = off == fileBuff.length ? fileBuff : java.util.Arrays.copyOf(fileBuff, off);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (fis != null) {
				fis.close();
			}
		}
	}
}
