/*
 * List entry for a file browser that holds a file's name, absolute path, directory bit, byte size
 * and a readable size label, along with selection and added state. The File constructor takes
 * everything from the file once and computes the label at that moment, so later changes on disk
 * are not reflected. Setters return the item so calls can be chained, and the item travels between
 * components as a Parcel whose field order is fixed by writeToParcel and createFromParcel.
 */
package com.mileno.B2BLib.ebook0010.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.text.DecimalFormat;

public class FileBrowserItem implements Parcelable {
	private String fileName;
	private String filePath;
	/**
	 * Stays empty for a zero-length file, because the size label is only computed when the length
	 * is positive.
	 */
	private String fileSizeString = "";
	private long fileSize;
	private boolean isChecked = false;
	private boolean isDirectory;
	private boolean added;

	public FileBrowserItem() {
	}

	public FileBrowserItem(File file) {
		this.fileName = file.getName();
		this.filePath = file.getAbsolutePath();
		this.isDirectory = file.isDirectory();

		this.fileSize = file.length();
		// Guard needed because log10(0) is negative infinity, which would give a meaningless unit
		// index.
		if (fileSize > 0) {
			final String[] units = new String[] {"B", "KB", "MB", "GB", "TB"};
			// Picks the 1024-based unit by taking the base-1024 logarithm and truncating it. For
			// example, 1536 bytes gives log10(1536)/log10(1024) ≈ 1.06, so the index is 1 and the
			// label is 1536/1024 = "1.5 KB". For 512 bytes the index is 0, which gives "512 B".
			int digitGroups = (int) (Math.log10(fileSize) / Math.log10(1024));
			// Uses comma grouping and at most one decimal place, so 1.25 renders as "1.2"
			// (half-even rounding) and 2.0 as "2".
			DecimalFormat decimalFormat = new DecimalFormat("#,##0.#");
			this.fileSizeString = decimalFormat.format(fileSize / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
		}
	}

	public String getFileName() {
		return fileName;
	}

	public FileBrowserItem setFileName(String fileName) {
		this.fileName = fileName;
		return this;
	}

	public String getFilePath() {
		return filePath;
	}

	public FileBrowserItem setFilePath(String filePath) {
		this.filePath = filePath;
		return this;
	}

	public String getFileSizeString() {
		return fileSizeString;
	}

	public FileBrowserItem setFileSizeString(String fileSizeString) {
		this.fileSizeString = fileSizeString;
		return this;
	}

	public long getFileSize() {
		return fileSize;
	}

	public FileBrowserItem setFileSize(long fileSize) {
		this.fileSize = fileSize;
		return this;
	}

	public boolean isDirectory() {
		return isDirectory;
	}

	public FileBrowserItem setDirectory(boolean directory) {
		isDirectory = directory;
		return this;
	}

	public boolean isAdded() {
		return added;
	}

	public FileBrowserItem setAdded(boolean added) {
		this.added = added;
		return this;
	}

	public boolean isChecked() {
		return isChecked;
	}

	/**
	 * The no-argument form flips the current state instead of setting it, unlike the boolean
	 * overload below.
	 */
	public void setChecked() {
		this.isChecked = !isChecked;
	}

	public FileBrowserItem setChecked(boolean checked) {
		isChecked = checked;
		return this;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(fileName);
		dest.writeString(filePath);
		dest.writeString(fileSizeString);
		dest.writeLong(fileSize);
		// The three booleans are written as 1 or 0 and read back with == 1, in the order
		// directory, added, checked. That order must match the reads below.
		dest.writeInt(isDirectory ? 1 : 0);
		dest.writeInt(added ? 1 : 0);
		dest.writeInt(isChecked ? 1 : 0);
	}

	public static final Parcelable.Creator<FileBrowserItem> CREATOR = new Parcelable.Creator<FileBrowserItem>() {
		@Override
		public FileBrowserItem[] newArray(int size) {
			return new FileBrowserItem[size];
		}

		@Override
		public FileBrowserItem createFromParcel(Parcel source) {
			FileBrowserItem file = new FileBrowserItem();
			file.setFileName(source.readString());
			file.setFilePath(source.readString());
			file.setFileSizeString(source.readString());
			file.setFileSize(source.readLong());
			file.setDirectory(source.readInt() == 1);
			file.setAdded(source.readInt() == 1);
			file.setChecked(source.readInt() == 1);
			return file;
		}
	};
}
