/*
 * Compares two ways of putting a new alpha byte on a packed 32-bit color: unpacking red, green and
 * blue and repacking them with the alpha, versus masking off the top byte and OR-ing in the
 * shifted alpha. Ten random pairs are tried, and each printed line ends with whether the two
 * results agree.
 */
import com.draledex.commonlib.util.RandomUtil;

public class Test {
	public static void main(String[] args) throws Exception {
		for(int index = 0; index < 10; index++) {
			int alpha = RandomUtil.getRandomInFromTo(1, 255);
			int rgb = RandomUtil.getRandomInFromTo(Integer.MIN_VALUE, Integer.MAX_VALUE);
			System.out.println(applyAlpha(rgb, alpha) + " " + applyAlpha2(rgb, alpha) + " : " + (applyAlpha(rgb, alpha) == applyAlpha2(rgb, alpha)));
		}
	}
	
	public static int applyAlpha(int color, int alpha) {
		return getColor32(alpha, getRed(color), getGreen(color), getBlue(color));
	}
	
	public static int applyAlpha2(int color, int alpha) {
		// Example: color 0x80123456 with alpha 0x40 gives 0x40123456 both ways.
		return (color & 0x00FFFFFF) | (alpha << 24);
	}
	
	public static int getAlpha(int color) {
		return ((color >> (24)) & 0xFF);
	}
	
	public static int getBlue(int color) {
		return (color & 0xFF);
	}

	public static int getColor24(int red, int green, int blue) {
		return (red << 16 | green << 8 | blue);
	}

	public static int getColor32(int alpha, int red, int green, int blue) {
		// Inputs are not masked, so each component must stay within 0 to 255 or it spills into its
		// neighbour's bits.
		return (alpha << 24 | red << 16 | green << 8 | blue);
	}

	public static int getGreen(int color) {
		return ((color >> (8)) & 0xFF);
	}

	public static int getRed(int color) {
		return ((color >> (16)) & 0xFF);
	}

}
