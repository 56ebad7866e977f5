package com.mitabex.epub.model;

/**
 * A form input's text in a content document, stored per itemref and replayed on the next load.
 */
public class TextInput {
	private long epubDbId;
	private long itemrefDbId;
	private String id;
	private String value;

	public long getEpubDbId() {
		return epubDbId;
	}

	public void setEpubDbId(long epubDbId) {
		this.epubDbId = epubDbId;
	}

	public long getItemrefDbId() {
		return itemrefDbId;
	}

	public void setItemrefDbId(long itemrefDbId) {
		this.itemrefDbId = itemrefDbId;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
