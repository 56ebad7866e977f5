package com.draledex.commonlib.util;

import java.io.File;

class AscendingSizeFile extends File {

	private static final long serialVersionUID = 1L;

	AscendingSizeFile(String pathname) {
		super(pathname);
	}
	
	/**
	 * Smallest first; equal values by path. Never returns 0, so a TreeSet keeps
	 * equal entries.
	 */
	@Override
	public int compareTo(File file) {
		if (this.length() != file.length()) {
			return this.length() < file.length() ? -1 : 1;
		}
		return this.getAbsolutePath().compareToIgnoreCase(file.getAbsolutePath()) > 0 ? 1 : -1;
	}
}
