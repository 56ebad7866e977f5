/*
 * Maps page-spread strings to LEFT, RIGHT, CENTER or AUTO by case-insensitive comparison with each
 * constant's value. CENTER's value carries the "rendition:" prefix while LEFT and RIGHT do not, so
 * a center value without that prefix falls back to AUTO, as does null or any unmatched input.
 */
package com.mitabex.epub.model.attr;

public enum PageSpread {
	LEFT("page-spread-left"),
	RIGHT("page-spread-right"),
	CENTER("rendition:page-spread-center"),
	AUTO("auto");
	private String value;
	private PageSpread(String value) {
		this.value = value;
	}
	public String getValue() {
		return value;
	}
	public static PageSpread getEnum(String value) {
		if(LEFT.getValue().equalsIgnoreCase(value)) {
			return LEFT;
		} else if(CENTER.getValue().equalsIgnoreCase(value)) {
			return CENTER;
		} else if(RIGHT.getValue().equalsIgnoreCase(value)) {
			return RIGHT;
		} else if(AUTO.getValue().equalsIgnoreCase(value)) {
			return AUTO;
		} else {
			return getDefault();	
		}
	}
	public static PageSpread getDefault() {
		return AUTO; 
	}
}
