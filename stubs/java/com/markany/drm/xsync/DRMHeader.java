/*
 * Stand-in for part of the MarkAny DRM SDK (com.markany.drm.xsync), which is not served: no
 * licence can be had. A file is a DRM file only if it begins with this stand-in's own marker;
 * every other file is plain and is read as it is. Licences are always refused, so no content
 * of a marked file is ever given out.
 */
package com.markany.drm.xsync;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class DRMHeader {
	/** The stand-in's own header marker at the start of a DRM file. */
	public static final byte[] MARKER = "XSYNC-STAND-IN-DRM\n".getBytes(StandardCharsets.US_ASCII);

	private DRMHeader() {
	}

	static boolean isMarked(String filePath) {
		try (FileInputStream in = new FileInputStream(filePath)) {
			return Arrays.equals(in.readNBytes(MARKER.length), MARKER);
		} catch (IOException e) {
			return false;
		}
	}
}
