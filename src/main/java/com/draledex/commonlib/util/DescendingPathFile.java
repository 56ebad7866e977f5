/*
 * Orders File objects by lower-cased absolute path in descending order regardless of case,
 * comparing character by character with the signs of the ascending comparison reversed.
 */
package com.draledex.commonlib.util;

import java.io.File;

class DescendingPathFile extends File {

	private static final long serialVersionUID = -5170094974895096657L;

	DescendingPathFile(String pathname) {
		super(pathname);
	}
	
	@Override
	public int compareTo(File file) {
		String thisStr = this.getAbsolutePath().toLowerCase();
		String fileStr = file.getAbsolutePath().toLowerCase();
		
		for (int i = 0, s = Math.min(thisStr.length(), fileStr.length()); i < s; i++) {
			if (thisStr.charAt(i) < fileStr.charAt(i)) {
				return 1;
			} else if (thisStr.charAt(i) > fileStr.charAt(i)){
				return -1;
			}
		}
		
		// A path that is a prefix of another sorts after it ("ab" before "a"), and equal lengths
		// give 1, so this compareTo never returns 0.
		return thisStr.length() <= fileStr.length() ? 1 : -1;
    }
}
