/*
 * Stand-in for the MarkAny DRM SDK's EntryHandle (com.markany.drm.xsync), not served: one open
 * entry of a DRMZipFile, its bytes and the read position.
 */
package com.markany.drm.xsync;

public class EntryHandle {
	byte[] data;
	int position;

	public void delete() {
		data = null;
	}
}
