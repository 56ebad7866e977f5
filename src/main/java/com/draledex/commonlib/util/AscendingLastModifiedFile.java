package com.draledex.commonlib.util;

import java.io.File;

class AscendingLastModifiedFile extends File {

	private static final long serialVersionUID = 1L;

	AscendingLastModifiedFile(String pathname) {
		super(pathname);
	}
	
	/**
	 * Oldest first; equal values by path. Never returns 0, so a TreeSet keeps
	 * equal entries.
	 */
	@Override
	public int compareTo(File file) {
		if (this.lastModified() != file.lastModified()) {
			return this.lastModified() < file.lastModified() ? -1 : 1;
		}
		return this.getAbsolutePath().compareToIgnoreCase(file.getAbsolutePath()) > 0 ? 1 : -1;
	}
}
