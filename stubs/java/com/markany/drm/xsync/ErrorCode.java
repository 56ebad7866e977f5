/*
 * Stand-in for the MarkAny DRM SDK's result codes (com.markany.drm.xsync), not served.
 */
package com.markany.drm.xsync;

public enum ErrorCode {
	E_DRM_OK(0), E_DRM_NOT_DRM_FILE(2), E_DRM_LICENSE_NOT_ISSUED(3), E_DRM_SESSION_DLMANAGER_DOWNLOAD_TIMEOUT(21);

	private final int value;

	ErrorCode(int value) {
		this.value = value;
	}

	public int swigValue() {
		return value;
	}

	/** The code with this value, or null for a value the SDK doesn't name. */
	public static ErrorCode swigToEnum(int value) {
		for (ErrorCode code : values()) {
			if (code.value == value) {
				return code;
			}
		}
		return null;
	}
}
