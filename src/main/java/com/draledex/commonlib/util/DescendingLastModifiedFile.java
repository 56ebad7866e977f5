package com.draledex.commonlib.util;

import java.io.File;

class DescendingLastModifiedFile extends AscendingLastModifiedFile {

	private static final long serialVersionUID = 1L;

	DescendingLastModifiedFile(String pathname) {
		super(pathname);
	}
	
	/**
	 * Newest first: the reverse of the ascending order.
	 */
	@Override
	public int compareTo(File file) {
		return -super.compareTo(file);
	}
}
