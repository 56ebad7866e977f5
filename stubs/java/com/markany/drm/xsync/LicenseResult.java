/*
 * Stand-in for the MarkAny DRM SDK's LicenseResult (com.markany.drm.xsync), not served: the answer
 * to a licence request.
 */
package com.markany.drm.xsync;

public class LicenseResult {
	private int errCode;
	private String result = "";
	private String description = "";

	void set(int errCode, String result, String description) {
		this.errCode = errCode;
		this.result = result;
		this.description = description;
	}

	public int getErrCode() {
		return errCode;
	}

	public String getResult() {
		return result;
	}

	public String getDescription() {
		return description;
	}

	public void delete() {
	}
}
