/*
 * Playlist of Audio items with a current position and an optional wrap-around mode. addAudio
 * re-sorts the list after each add, so indexes can shift. getPrev and getNext move the position
 * and return the new item, or null at an end when repeat is off.
 */
package com.mileno.B2BLib.ebook0010.model;

import java.util.ArrayList;
import java.util.Collections;

public class AudioBook {
	private Book book;
	private ArrayList<Audio> audioList;
	private boolean repeat;
	private int currentIndex;

	public AudioBook() {
		audioList = new ArrayList<Audio>();
		repeat = false;
		currentIndex = 0;
	}

	public Book getBook() {
		return book;
	}

	public void setBook(Book book) {
		this.book = book;
	}

	public ArrayList<Audio> getAudioList() {
		return audioList;
	}

	/**
	 * Uses the given list as is, without sorting it.
	 */
	public void setAudioList(ArrayList<Audio> audioList) {
		this.audioList = audioList;
	}

	public void addAudio(Audio audio) {
		audioList.add(audio);
		Collections.sort(audioList);
	}

	public void setRepeat(boolean repeat) {
		this.repeat = repeat;
	}

	public boolean getRepeat() {
		return repeat;
	}

	public int getAudioCount() {
		return audioList.size();
	}

	/**
	 * Picks the first item whose file name matches; with no match the index stays where it was.
	 */
	public void setCurrentFile(String fileName) {
		for (int i = 0; i < audioList.size(); i++) {
			if (audioList.get(i).getFile().getName().equals(fileName)) {
				currentIndex = i;
				break;
			}
		}
	}

	/**
	 * Clamps into range: with three items, 5 becomes 2 and -4 becomes 0. On an empty list a
	 * non-negative index becomes -1.
	 */
	public void setCurrentIndex(int index) {
		if (index < 0) {
			index = 0;
		} else if (index >= audioList.size()) {
			index = audioList.size() - 1;
		}
		currentIndex = index;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public Audio getCurrent() {
		return audioList.get(currentIndex);
	}

	public Audio getPrev() {
		if (currentIndex <= 0) {
			if (repeat) {
				currentIndex = audioList.size() - 1;
				return audioList.get(currentIndex);
			} else {
				return null;
			}
		} else {
			currentIndex--;
			return audioList.get(currentIndex);
		}
	}

	public Audio getNext() {
		if (currentIndex >= audioList.size() - 1) {
			if (repeat) {
				currentIndex = 0;
				return audioList.get(currentIndex);
			} else {
				return null;
			}
		} else {
			currentIndex++;
			return audioList.get(currentIndex);
		}
	}
}
