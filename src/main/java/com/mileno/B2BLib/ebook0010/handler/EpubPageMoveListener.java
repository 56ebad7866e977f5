/*
 * Callback contract with two hooks: opening a URL string and moving pages by direction and speed.
 */
package com.mileno.B2BLib.ebook0010.handler;

public interface EpubPageMoveListener {
	void openUrl(String url);
	void movePage(int direct, float speed);
}
