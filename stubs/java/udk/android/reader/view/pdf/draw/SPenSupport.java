package udk.android.reader.view.pdf.draw;

/**
 * Stand-in for the Samsung S Pen SDK check: there is no S Pen here, so it is never available.
 */
public class SPenSupport {
	public static boolean avail() {
		return false;
	}
}
