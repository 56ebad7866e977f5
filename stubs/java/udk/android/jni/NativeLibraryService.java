package udk.android.jni;

/**
 * Stand-in for the loader of the native PDF JavaScript engine ("ezpdf js"), a JNI library that
 * can't be had: it always answers that the engine is not available, so JavaScript stays off.
 */
public class NativeLibraryService {

	public static boolean initEzpdfJs() {
		return false;
	}
}
