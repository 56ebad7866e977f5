/*
 * Gives File a natural ordering by lower-cased absolute path, compared character by character, so
 * a sorted collection of these lists paths in ascending order regardless of case.
 */
package com.draledex.commonlib.util;

import java.io.File;

class AscendingPathFile extends File {

	private static final long serialVersionUID = -4838685290778453582L;

	AscendingPathFile(String pathname) {
		super(pathname);
	}
	
	@Override
	public int compareTo(File file) {
		String thisStr = this.getAbsolutePath().toLowerCase();
		String fileStr = file.getAbsolutePath().toLowerCase();
		
		for (int i = 0, s = Math.min(thisStr.length(), fileStr.length()); i < s; i++) {
			if (thisStr.charAt(i) < fileStr.charAt(i)) {
				return -1;
			} else if (thisStr.charAt(i) > fileStr.charAt(i)){
				return 1;
			}
		}
		
		// Never returns 0: when one path is a prefix of the other, the shorter sorts first ("a"
		// before "ab"), and two equal paths both stay in a TreeSet.
		return thisStr.length() > fileStr.length() ? 1 : -1;
    }
}
