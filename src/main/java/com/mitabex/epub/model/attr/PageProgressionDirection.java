/*
 * Converts a page-progression-direction string to a constant by case-insensitive match against
 * "ltr", "rtl" or "default"; anything else, null included, maps to DEFAULT through getDefault, so
 * getEnum never returns null.
 */
package com.mitabex.epub.model.attr;

public enum PageProgressionDirection {
	LTR("ltr"),
	RTL("rtl"),
	DEFAULT("default");
	private String value;
	private PageProgressionDirection(String value) {
		this.value = value;
	}
	public String getValue() {
		return value;
	}
	public static PageProgressionDirection getEnum(String value) {
		if(LTR.getValue().equalsIgnoreCase(value)) {
			return LTR;
		} else if(RTL.getValue().equalsIgnoreCase(value)) {
			return RTL;
		} else if(DEFAULT.getValue().equalsIgnoreCase(value)) {
			return DEFAULT;
		} else {
			return getDefault();	
		}
	}
	public static PageProgressionDirection getDefault() {
		return DEFAULT; 
	}
}
