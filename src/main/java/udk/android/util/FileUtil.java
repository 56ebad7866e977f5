package udk.android.util;

public class FileUtil {

	/** 마지막 '.' 뒤의 확장자, 없으면 빈 문자열 */
	public static String getExtension(String fileName) {
		int dot = fileName.lastIndexOf('.');
		return dot < 0 ? "" : fileName.substring(dot + 1);
	}
}
