package com.draledex.commonlib.util;

import java.io.File;

class DescendingSizeFile extends AscendingSizeFile {

	private static final long serialVersionUID = 1L;

	DescendingSizeFile(String pathname) {
		super(pathname);
	}
	
	/**
	 * Largest first: the reverse of the ascending order.
	 */
	@Override
	public int compareTo(File file) {
		return -super.compareTo(file);
	}
}
