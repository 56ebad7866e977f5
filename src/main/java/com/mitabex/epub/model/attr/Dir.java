/*
 * Maps the direction strings "ltr" and "rtl", matched ignoring case, to constants; any other
 * value, including null, falls back to LTR.
 */
package com.mitabex.epub.model.attr;

public enum Dir {
	LTR("ltr"),
	RTL("rtl");
	private String value;
	private Dir(String value) {
		this.value = value;
	}
	public String getValue() {
		return value;
	}
	public static Dir getEnum(String value) {
		if(LTR.getValue().equalsIgnoreCase(value)) {
			return LTR;
		} else if(RTL.getValue().equalsIgnoreCase(value)) {
			return RTL;
		} else {
			return getDefault();
		}
	}
	public static Dir getDefault() {
		return LTR; 
	}
}
