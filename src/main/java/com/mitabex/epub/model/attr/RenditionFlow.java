/*
 * Parses a rendition flow value into PAGINATED, SCROLLED_CONTINUOUS, SCROLLED_DOC or AUTO,
 * comparing against each constant's string without regard to case. Any unrecognised or null value
 * becomes AUTO, so callers always get a constant back.
 */
package com.mitabex.epub.model.attr;

public enum RenditionFlow {
	PAGINATED("paginated"),
	SCROLLED_CONTINUOUS("scrolled-continuous"),
	SCROLLED_DOC("scrolled-doc"),
	AUTO("auto");
	private String value;
	private RenditionFlow(String value) {
		this.value = value;
	}
	public String getValue() {
		return value;
	}
	public static RenditionFlow getEnum(String value) {
		if(PAGINATED.getValue().equalsIgnoreCase(value)) {
			return PAGINATED;
		} else if(SCROLLED_CONTINUOUS.getValue().equalsIgnoreCase(value)) {
			return SCROLLED_CONTINUOUS;
		} else if(SCROLLED_DOC.getValue().equalsIgnoreCase(value)) {
			return SCROLLED_DOC;
		} else if(AUTO.getValue().equalsIgnoreCase(value)) {
			return AUTO;
		} else {
			return getDefault();	
		}
	}
	public static RenditionFlow getDefault() {
		return AUTO;
	}
}
