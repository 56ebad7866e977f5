package com.mileno.B2BLib.ebook0010.model;

import java.io.File;

/**
 * One file of an audio book: its file, title and play time in ms. Ordered by file name.
 */
public class Audio implements Comparable<Audio> {
	private File file;
	private String title;
	private int time;

	@Override
	public int compareTo(Audio another) {
		return file.getName().compareTo(another.file.getName());
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getTime() {
		return time;
	}

	public void setTime(int time) {
		this.time = time;
	}
}
