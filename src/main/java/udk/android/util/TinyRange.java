/*
 * A mutable offset/length pair; both fields start at zero.
 */
package udk.android.util;

public class TinyRange {

	public int offset;
	public int length;
}
