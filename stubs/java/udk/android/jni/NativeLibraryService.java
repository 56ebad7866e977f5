package udk.android.jni;

/**
 * Stand-in for the loader of the native PDF JavaScript engine ("ezpdf js"), which can't be had:
 * it is never available, so JavaScript stays off.
 */
public class NativeLibraryService {
	public static boolean initEzpdfJs() {
		return false;
	}
}
