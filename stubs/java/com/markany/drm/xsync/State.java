/*
 * Stand-in for the MarkAny DRM SDK's server state (com.markany.drm.xsync), not served.
 */
package com.markany.drm.xsync;

public enum State {
	STOPPED, STARTED
}
