/*
 * Stand-in for the MarkAny DRM SDK's DRMFile (com.markany.drm.xsync), not served. A file is a DRM
 * file only if it begins with DRMHeader.MARKER. A plain file is read as it is and has no licence
 * to check (LICENSE_IS_NOT_DRM_FILE). Licences can't be had: InstallLicense always refuses, so a
 * marked file stays unlicensed and none of its bytes is read.
 */
package com.markany.drm.xsync;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DRMFile {
	/** Result code of InstallLicense: the licence server can't be had, so no licence is issued. */
	static final int LICENSE_NOT_ISSUED = ErrorCode.E_DRM_LICENSE_NOT_ISSUED.swigValue();

	protected final String filePath;
	protected final boolean drm;
	private RandomAccessFile file;

	public DRMFile(String filePath) {
		this.filePath = filePath;
		this.drm = DRMHeader.isMarked(filePath);
	}

	public boolean IsDRMFile() {
		return drm;
	}

	/** Reads the next bytes of a plain file; a DRM file gives nothing without a licence. */
	public long Read(byte[] buffer) {
		if (drm) {
			return 0;
		}
		try {
			int n = plain().read(buffer);
			return n < 0 ? 0 : n;
		} catch (IOException e) {
			return 0;
		}
	}

	public long Tell() {
		try {
			return drm ? 0 : plain().getFilePointer();
		} catch (IOException e) {
			return 0;
		}
	}

	public long GetLength() {
		return new File(filePath).length();
	}

	public void Close() {
		try {
			if (file != null) {
				file.close();
			}
		} catch (IOException e) {
		}
		file = null;
	}

	public void delete() {
		Close();
	}

	public int GetLicense(LicenseData licenseData) {
		licenseData.set(drm ? LicenseType.LICENSE_NO : LicenseType.LICENSE_IS_NOT_DRM_FILE, !drm);
		return ErrorCode.E_DRM_OK.swigValue();
	}

	/** The licence server can't be had: every request is refused. */
	public int InstallLicense(LicenseResult result, String params) {
		result.set(LICENSE_NOT_ISSUED, "FAIL", "No licence can be issued for " + params);
		return LICENSE_NOT_ISSUED;
	}

	/** The header keeps its domain; only a DRM file has a header to rewrite. */
	public int ReHeader(String domain, String contentId) {
		return (drm ? ErrorCode.E_DRM_OK : ErrorCode.E_DRM_NOT_DRM_FILE).swigValue();
	}

	public boolean NeedReHeader() {
		return false;
	}

	public enXSyncVersions getDrmType() {
		return drm ? enXSyncVersions.E_XSYNCV25_0 : enXSyncVersions.E_XSYNC_NONE;
	}

	private RandomAccessFile plain() throws IOException {
		if (file == null) {
			file = new RandomAccessFile(filePath, "r");
		}
		return file;
	}
}
