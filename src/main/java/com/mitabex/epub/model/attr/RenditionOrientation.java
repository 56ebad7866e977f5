/*
 * Converts a rendition orientation string to LANDSCAPE, PORTRAIT or AUTO, matching each constant's
 * value case-insensitively; unknown or null input returns AUTO from getDefault, so the result is
 * never null.
 */
package com.mitabex.epub.model.attr;

public enum RenditionOrientation {
	LANDSCAPE("landscape"),
	PORTRAIT("portrait"),
	AUTO("auto");
	private String value;
	private RenditionOrientation(String value) {
		this.value = value;
	}
	public String getValue() {
		return value;
	}
	public static RenditionOrientation getEnum(String value) {
		if(LANDSCAPE.getValue().equalsIgnoreCase(value)) {
			return LANDSCAPE;
		} else if(PORTRAIT.getValue().equalsIgnoreCase(value)) {
			return PORTRAIT;
		} else if(AUTO.getValue().equalsIgnoreCase(value)) {
			return AUTO;
		} else {
			return getDefault();	
		}
	}
	public static RenditionOrientation getDefault() {
		return AUTO; 
	}
}
