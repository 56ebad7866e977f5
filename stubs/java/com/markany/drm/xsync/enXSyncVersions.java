/*
 * Stand-in for the MarkAny DRM SDK's header versions (com.markany.drm.xsync), not served:
 * E_XSYNC_NONE for a plain file, E_XSYNCV25_0 for the stand-in's marked files.
 */
package com.markany.drm.xsync;

public enum enXSyncVersions {
	E_XSYNC_NONE(0), E_XSYNCV25_0(25);

	private final int value;

	enXSyncVersions(int value) {
		this.value = value;
	}

	public int swigValue() {
		return value;
	}

	/** The version with this value, or null for a value the SDK doesn't name. */
	public static enXSyncVersions swigToEnum(int value) {
		for (enXSyncVersions version : values()) {
			if (version.value == value) {
				return version;
			}
		}
		return null;
	}
}
