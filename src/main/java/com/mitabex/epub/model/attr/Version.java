/*
 * Maps a package version string "2.0" or "3.0" to a constant; any other text, such as "3.1" or
 * null, becomes V_2_0.
 */
package com.mitabex.epub.model.attr;

public enum Version {
	V_2_0("2.0"),
	V_3_0("3.0");
	private String value;
	private Version(String value) {
		this.value = value;
	}
	public String getValue() {
		return value;
	}
	public static Version getEnum(String value) {
		if(V_2_0.getValue().equalsIgnoreCase(value)) {
			return V_2_0;
		} else if(V_3_0.getValue().equalsIgnoreCase(value)) {
			return V_3_0;
		} else {
			return getDefault();	
		}
	}
	public static Version getDefault() {
		return V_2_0; 
	}
}
