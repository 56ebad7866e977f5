/*
 * Reads the entries of a zip archive: open() binds the archive at a path, getEntry() wraps each
 * found entry with its own input stream, and close() releases the archive. open() must succeed
 * before getEntry() is called, and each returned entry's stream is released separately by that
 * entry's close().
 */
package com.mitabex.epub;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class BaseEpubDRM extends EpubDRM {
	private ZipFile file;
	
	public void open(String path) throws EpubException {
		try {
			file = new ZipFile(path);
		} catch (IOException e) {
			// The IOException is not attached, so callers see only the exception type.
			throw new EpubException.EpubInvalidFileException();
		}
	}
	
	public void close() {
		if(file != null) {
			try {
				file.close();
			} catch (IOException e) {}
		}
		
		file = null;
	}

	@Override
	public Entry getEntry(String name) {
		ZipEntry entry = file.getEntry(name);
		if(entry != null) {
			try {
				return new BaseEpubDRMEntry(entry, file.getInputStream(entry));
			} catch (IOException e) {}
		}
		// Null covers both a missing name and a stream that could not be opened.
		return null;
	}
	
	public static class BaseEpubDRMEntry extends Entry {
		private ZipEntry entry;
		private InputStream is;
		
		BaseEpubDRMEntry(ZipEntry entry, InputStream is) {
			this.entry = entry;
			this.is = is;
		}
		
		@Override
		public int read() throws IOException {
			return is.read();
		}
		
		@Override
		public int read(byte[] buffer) throws IOException {
			return is.read(buffer);
		}
		
		@Override
		public int read(byte[] buffer, int offset, int length) throws IOException {
			return is.read(buffer, offset, length);
		}
		
		@Override
		public void close() {
			if(is != null) {
				try {
					is.close();
				} catch (IOException e) {}
			}
			
			is = null;
		}
		
		@Override
		public long getSize() {
			// ZipEntry reports -1 when the archive does not record the size.
			return (entry != null) ? entry.getSize() : 0;
		}

		@Override
		public long skip(long n) throws IOException {
			return is.skip(n);
		}
	}
}
