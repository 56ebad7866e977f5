/*
 * Bitmap helpers: a checkerboard shader for showing transparency, and compression to single-line
 * Base64 PNG or JPEG. The JPEG variant first narrows the bitmap, then lowers quality until the
 * text fits a size cap.
 */
package udk.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class BitmapUtil {

	/** 투명 배경을 나타내는 흰색/회색 바둑판 무늬 (width x height 타일을 반복) */
	public static Shader createGridPatternShader(int width, int height, int blockPx) {
		int block = Math.max(1, blockPx);
		Bitmap tile = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(tile);
		canvas.drawColor(Color.WHITE);
		Paint paint = new Paint();
		paint.setColor(Color.LTGRAY);
		for (int y = 0; y < tile.getHeight(); y += block) {
			// Odd block rows start one block in, so the gray squares alternate: with block 8, row
			// y=8 draws at x=8, 24, 40.
			for (int x = (y / block % 2) * block; x < tile.getWidth(); x += block * 2) {
				canvas.drawRect(x, y, x + block, y + block, paint);
			}
		}
		return new BitmapShader(tile, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
	}

	public static String compressToBase64PNG(Bitmap bitmap, int quality) {
		return compressToBase64(bitmap, Bitmap.CompressFormat.PNG, quality);
	}

	/**
	 * 폭을 widthPx 이하로 줄이고, base64 결과가 maxBytes 이하가 될 때까지 JPEG 품질을 낮춘다.
	 * 가장 낮은 품질로도 넘치면 그 결과를 돌려준다.
	 */
	public static String getCompressImageDataToBase64JPG(Bitmap bitmap, int maxBytes, float widthPx) {
		Bitmap target = bitmap;
		if (widthPx >= 1 && bitmap.getWidth() > widthPx) {
			// The height keeps the aspect ratio: a 2000x1500 bitmap with widthPx 800 becomes
			// 800x600.
			target = Bitmap.createScaledBitmap(bitmap, (int) widthPx, Math.max(1, (int) (bitmap.getHeight() * widthPx / bitmap.getWidth())), true);
		}
		String result = null;
		// Tries qualities 90, 80 and so on down to 10, where maxBytes is compared with Base64
		// characters rather than raw bytes; if even 10 is too large, that last result is returned.
		for (int quality = 90; quality > 0; quality -= 10) {
			result = compressToBase64(target, Bitmap.CompressFormat.JPEG, quality);
			if (result.length() <= maxBytes) break;
		}
		// Only the scaled copy is recycled; the caller's bitmap stays usable.
		if (target != bitmap) target.recycle();
		return result;
	}

	private static String compressToBase64(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(format, quality, out);
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}
}
