/*
 * Stand-in for the MarkAny DRM SDK's DRMSession (com.markany.drm.xsync), not served: a session on
 * one file. Its URL is the plain file itself; a DRM file is never licensed, so it gives none.
 */
package com.markany.drm.xsync;

public class DRMSession extends DRMFile {
	DRMSession(String filePath) {
		super(filePath);
	}

	public String GetUrl() {
		return drm ? null : filePath;
	}

	public void SetCallBack(DRMSessionCallBack callBack) {
	}
}
