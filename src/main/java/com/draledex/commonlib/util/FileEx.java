package com.draledex.commonlib.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;

/**
 * Holds a whole file's contents in memory.
 */
public class FileEx implements Serializable {
	private byte[] byteStream = null;

	public FileEx() {
	}

	public byte[] getFile() {
		return this.byteStream;
	}

	/**
	 * Exceptions are printed, not rethrown, so getFile() stays null if reading fails.
	 */
	public void read(File file) throws Exception {
		FileInputStream fis = null;

		try {
			byte[] fileBuff = new byte[new Integer((int) file.length()).intValue()];
			fis = new FileInputStream(file);
			fis.read(fileBuff);
			this.byteStream = fileBuff;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (fis != null) {
				fis.close();
			}
		}
	}
}
