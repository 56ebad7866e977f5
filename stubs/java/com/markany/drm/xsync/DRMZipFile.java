/*
 * Stand-in for the MarkAny DRM SDK's DRMZipFile (com.markany.drm.xsync), not served. Only the
 * members its callers use. A plain zip (no DRMHeader marker) is read through java.util.zip; a
 * marked file needs a licence, which can't be had, so none of its entries is given out. An open
 * entry (EntryHandle) holds the entry's bytes and a read position.
 */
package com.markany.drm.xsync;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class DRMZipFile extends DRMFile {

	public DRMZipFile(String filePath) {
		super(filePath);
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

	/** Opens the entry for reading; 0 on success. */
	public int openEntry(EntryHandle handle, String name) {
		int size = getUncompSizeOfEntry(name);
		if (size < 0) {
			return ErrorCode.E_DRM_NOT_DRM_FILE.swigValue();
		}
		handle.data = new byte[size];
		handle.position = 0;
		return getEntryData(name, handle.data) == size ? ErrorCode.E_DRM_OK.swigValue() : ErrorCode.E_DRM_NOT_DRM_FILE.swigValue();
	}

	/** The whole entry is held by the handle, so it can always seek. */
	public void prepareEntryToSeek(EntryHandle handle) {
	}

	/** Reads from the entry's offset into data; returns the number of bytes read (0 at the end). */
	public int readEntry(EntryHandle handle, int offset, byte[] data) {
		handle.position = offset;
		return readEntry(handle, data);
	}

	/** Reads from the current position into data; returns the number of bytes read (0 at the end). */
	public int readEntry(EntryHandle handle, byte[] data) {
		if (handle.data == null) {
			return 0;
		}
		int n = Math.max(0, Math.min(data.length, handle.data.length - handle.position));
		System.arraycopy(handle.data, handle.position, data, 0, n);
		handle.position += n;
		return n;
	}

	/** Moves the position from the start (0), the current position (1) or the end (2); returns it. */
	public long seekEntry(EntryHandle handle, int offset, int whence) {
		if (handle.data == null) {
			return 0;
		}
		int base = whence == 0 ? 0 : whence == 1 ? handle.position : handle.data.length;
		handle.position = Math.max(0, Math.min(handle.data.length, base + offset));
		return handle.position;
	}

	public void closeEntry(EntryHandle handle) {
		handle.data = null;
	}
}
