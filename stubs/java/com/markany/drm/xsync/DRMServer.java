/*
 * Stand-in for the MarkAny DRM SDK's DRMServer (com.markany.drm.xsync), not served. It opens
 * files, zip files and sessions under its content path ("file:///x" names contentPath + "x"); it
 * takes the identity it is given but never gets a licence, so marked files stay closed. No time
 * server is reached: UpdateTime fails, which only matters for licences.
 */
package com.markany.drm.xsync;

public class DRMServer {
	private static final String FILE_URL = "file:///";

	private final String contentPath;
	private String domain = "";
	private String lastError = "";
	private State state = State.STOPPED;

	public DRMServer(String contentPath, String secureDbPath) {
		this.contentPath = contentPath;
	}

	public void SetDeviceKey(String deviceKey) {
	}

	public void SetUserID(String userId) {
	}

	public void SetTimeServer(String url) {
	}

	public boolean UpdateTime() {
		lastError = "time server not reachable";
		return false;
	}

	public void SetTimeOut(int connectTimeout, int ioTimeout) {
	}

	public boolean Start(int portBegin, int portEnd) {
		state = State.STARTED;
		return true;
	}

	public boolean Stop() {
		state = State.STOPPED;
		return true;
	}

	public void delete() {
		Stop();
	}

	public void SetDomain(String domain) {
		this.domain = domain;
	}

	public String GetDomain() {
		return domain;
	}

	public String GetLastErrorString() {
		return lastError;
	}

	public int GetLastErrorCode() {
		return lastError.isEmpty() ? ErrorCode.E_DRM_OK.swigValue() : ErrorCode.E_DRM_LICENSE_NOT_ISSUED.swigValue();
	}

	/** The secure DB keeps licences; the stand-in stores none, so it counts as open once started. */
	public boolean IsDBOpened() {
		return state == State.STARTED;
	}

	public State GetState() {
		return state;
	}

	public DRMFile OpenFile(String path) {
		return new DRMFile(resolve(path));
	}

	public DRMZipFile OpenZipFile(String path) {
		return new DRMZipFile(resolve(path));
	}

	/** Either argument may name the file (callers pass a "file:///" URL second, or a path first). */
	public DRMSession OpenSession(String first, String second) {
		return new DRMSession(resolve(second.startsWith(FILE_URL) ? second : first));
	}

	public DRMSession OpenSession(DRMZipFile zipFile, String option) {
		return new DRMSession(zipFile.GetFilePath());
	}

	public void CloseFile(DRMFile file) {
		file.Close();
	}

	public void CloseSession(DRMSession session) {
		session.Close();
	}

	/** There are no licences to delete. */
	public void DeleteLicenseByPath(String path) {
	}

	private String resolve(String path) {
		return path.startsWith(FILE_URL) ? contentPath + path.substring(FILE_URL.length()) : path;
	}
}
