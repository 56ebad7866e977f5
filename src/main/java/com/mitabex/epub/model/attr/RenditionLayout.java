/*
 * Turns a rendition layout string into REFLOWABLE or PRE_PAGINATED by case-insensitive match; any
 * other value, including null, falls back to REFLOWABLE.
 */
package com.mitabex.epub.model.attr;

public enum RenditionLayout {
	REFLOWABLE("reflowable"),
	PRE_PAGINATED("pre-paginated");
	private String value;
	private RenditionLayout(String value) {
		this.value = value;
	}
	public String getValue() {
		return value;
	}
	public static RenditionLayout getEnum(String value) {
		if(REFLOWABLE.getValue().equalsIgnoreCase(value)) {
			return REFLOWABLE;
		} else if(PRE_PAGINATED.getValue().equalsIgnoreCase(value)) {
			return PRE_PAGINATED;
		} else {
			return getDefault();	
		}
	}
	public static RenditionLayout getDefault() {
		return REFLOWABLE; 
	}
}
