/*
 * Picks a MIME type from the lowercased extension through MimeTypeMap, and returns
 * application/octet-stream when the extension is unknown.
 */
package udk.android.util;

import android.webkit.MimeTypeMap;

import java.io.File;

public class AndroidFileUtil {

	/** 확장자로 MIME 형식을 고른다. 모르는 확장자는 application/octet-stream */
	public static String guessMimeType(File file) {
		String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(FileUtil.getExtension(file.getName()).toLowerCase());
		return mime != null ? mime : "application/octet-stream";
	}
}
