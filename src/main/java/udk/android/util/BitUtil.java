/*
 * Checks that every bit of the mask is set: flags 0b110 with bit 0b010 gives true.
 */
package udk.android.util;

public class BitUtil {

	public static boolean isSetted(int flags, int bit) {
		return (flags & bit) == bit;
	}
}
