/*
 * Maps rendition spread strings to constants and decides, for a given device orientation, whether
 * a two-page spread applies. Unlike the sibling enums, getEnum compares case-sensitively, so
 * "Both" or "AUTO" falls back to the AUTO default.
 */
package com.mitabex.epub.model.attr;

import android.content.res.Configuration;

public enum RenditionSpread {
	NONE("none"),
	LANDSCAPE("landscape"),
	PORTRAIT("portrait"),
	BOTH("both"),
	AUTO("auto");
	private String value;
	private RenditionSpread(String value) {
		this.value = value;
	}
	public String getValue() {
		return value;
	}
	public static RenditionSpread getEnum(String value) {
		if(NONE.getValue().equals(value)) {
			return NONE;
		} else if(LANDSCAPE.getValue().equals(value)) {
			return LANDSCAPE;
		} else if(PORTRAIT.getValue().equals(value)) {
			return PORTRAIT;
		} else if(BOTH.getValue().equals(value)) {
			return BOTH;
		} else if(AUTO.getValue().equals(value)) {
			return AUTO;
		} else {
			return getDefault();
		}
	}
	public static RenditionSpread getDefault() {
		return AUTO;
	}
	/**
	 * Takes an android.content.res.Configuration orientation code. NONE and AUTO both fall through
	 * the switch to false, so AUTO never yields a spread here.
	 */
	public boolean needSpread(int orientation) {
		switch (this) {
		case PORTRAIT:
			return orientation == Configuration.ORIENTATION_PORTRAIT;
		case LANDSCAPE:
			return orientation == Configuration.ORIENTATION_LANDSCAPE;
		case BOTH:
			return true;
		}
		return false;
	}
}
