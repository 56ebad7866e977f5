/*
 * Stand-in for the MarkAny DRM SDK's DRMSessionCallBack (com.markany.drm.xsync), not served: the
 * events of a session, which callers override.
 */
package com.markany.drm.xsync;

public class DRMSessionCallBack {
	public boolean OnNewConnection(DRMSession session) {
		return true;
	}

	public boolean OnError(int errorCode, String errorString) {
		return false;
	}
}
