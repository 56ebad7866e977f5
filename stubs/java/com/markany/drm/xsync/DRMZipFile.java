/*
 * Stand-in for the MarkAny DRM SDK's DRMZipFile (com.markany.drm.xsync), not served. Only the
 * members its callers use. A plain zip (no DRMHeader marker) is read through java.util.zip; a
 * marked file needs a licence, which can't be had, so none of its entries is given out.
 */
package com.markany.drm.xsync;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class DRMZipFile {
	private final String filePath;
	private final boolean drm;

	public DRMZipFile(String filePath) {
		this.filePath = filePath;
		this.drm = DRMHeader.isMarked(filePath);
	}

	public String GetFilePath() {
		return filePath;
	}

	public int getAllEntriesCounts() {
		if (drm) {
			return 0;
		}
		try (ZipFile zip = new ZipFile(filePath)) {
			return zip.size();
		} catch (IOException e) {
			return 0;
		}
	}

	/** Fills names with the entry names in zip order; returns how many were filled. */
	public int getEntryNameList(String[] names) {
		if (drm) {
			return 0;
		}
		int count = 0;
		try (ZipFile zip = new ZipFile(filePath)) {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (count < names.length && entries.hasMoreElements()) {
				names[count++] = entries.nextElement().getName();
			}
		} catch (IOException e) {
		}
		return count;
	}

	/** The entry's uncompressed size, or -1 when it can't be read. */
	public int getUncompSizeOfEntry(String name) {
		if (drm) {
			return -1;
		}
		try (ZipFile zip = new ZipFile(filePath)) {
			ZipEntry entry = zip.getEntry(name);
			return entry == null ? -1 : (int) entry.getSize();
		} catch (IOException e) {
			return -1;
		}
	}

	/** Reads the entry into data; returns the number of bytes read, or -1. */
	public int getEntryData(String name, byte[] data) {
		if (drm) {
			return -1;
		}
		try (ZipFile zip = new ZipFile(filePath)) {
			ZipEntry entry = zip.getEntry(name);
			if (entry == null) {
				return -1;
			}
			try (InputStream in = zip.getInputStream(entry)) {
				return in.readNBytes(data, 0, data.length);
			}
		} catch (IOException e) {
			return -1;
		}
	}
}
