package com.mileno.B2BLib.ebook0010.model;

/**
 * One entry of a PDF's outline: title, page, open flag and depth in the outline tree.
 */
public class PDFViewerToc {
	private int page;
	private String title;
	private boolean open;
	private int depth;

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setOpen(boolean open) {
		this.open = open;
	}

	public void setDepth(int depth) {
		this.depth = depth;
	}
}
