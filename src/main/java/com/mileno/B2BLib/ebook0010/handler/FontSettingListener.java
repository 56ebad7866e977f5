/*
 * Callback contract that receives font size and font type changes, each as a string.
 */
package com.mileno.B2BLib.ebook0010.handler;

public interface FontSettingListener {
	void changeFontSize(String size);
	void changeFontType(String type);
}
