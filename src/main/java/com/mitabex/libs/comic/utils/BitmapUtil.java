/*
 * Draws images decoded from byte arrays onto an existing bitmap, shrunk to fit and centred, either
 * as one image across the whole bitmap or as several images in equal-width columns side by side.
 * Both methods draw into src in place and return that same object.
 */
package com.mitabex.libs.comic.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

public class BitmapUtil {
    /**
     * The scale is the smaller of the width and height ratios, capped at 1, so images are only
     * ever shrunk. Example: for src 1000x800 and an image 2000x1000, wScale is 0.5 and hScale is
     * 0.8, so scale is 0.5, the image is drawn 1000x500, and transHeight is (800-500)/2 = 150. A
     * null array leaves src untouched.
     */
    public static Bitmap shrinkBitmapBeside(Bitmap src, byte[] imageBytes) {
        Canvas canvas = new Canvas(src);

        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();
        Bitmap destImage = null;
        if (imageBytes != null) {
            destImage = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

            Matrix matrix = new Matrix();

            float wScale = (float) srcWidth / (float) destImage.getWidth();
            float hScale = (float) srcHeight / (float) destImage.getHeight();

            float scale = Math.min(1f, Math.min(wScale, hScale));
            float transWidth = (srcWidth - (destImage.getWidth() * scale)) / 2f;
            float transHeight = (srcHeight - (destImage.getHeight() * scale)) / 2f;

            matrix.postScale(scale, scale);
            matrix.postTranslate(transWidth, transHeight);
            canvas.drawBitmap(destImage, matrix, new Paint());
            // The pixels are already drawn into src, so the decoded bitmap is released straight
            // away.
            destImage.recycle();
        }
        return src;
    }

    /**
     * Column width is the bitmap width divided by the array length using integer division, and an
     * empty array throws ArithmeticException. Example: with 1200 pixels and two images, each
     * column is 600 wide and image i starts at 600*i. Null slots leave their column blank.
     */
    public static Bitmap shrinkBitmapBeside(Bitmap src, byte[][] imageBytes) {
        Canvas canvas = new Canvas(src);
        int srcWidth = src.getWidth() / imageBytes.length;
        int srcHeight = src.getHeight();
        for (int i = 0; i < imageBytes.length; i++) {
            Bitmap destImage = null;
            if (imageBytes[i] != null) {
                destImage = BitmapFactory.decodeByteArray(imageBytes[i], 0, imageBytes[i].length);
                Matrix matrix = new Matrix();
                float wScale = (float) srcWidth / (float) destImage.getWidth();
                float hScale = (float) srcHeight / (float) destImage.getHeight();

                float scale = Math.min(1f, Math.min(wScale, hScale));

                matrix.postScale(scale, scale);
                // Post-translations apply after the scale, so these offsets are in destination
                // pixels: first the column offset, then centring inside the column.
                matrix.postTranslate(srcWidth * i, 0f);

                float transWidth = (srcWidth - (destImage.getWidth() * scale)) / 2f;
                float transHeight = (srcHeight - (destImage.getHeight() * scale)) / 2f;

                matrix.postTranslate(transWidth, transHeight);

                canvas.drawBitmap(destImage, matrix, new Paint());
                destImage.recycle();
                // Each drawn slot is cleared in the caller's array.
                imageBytes[i] = null;
            }
        }
        return src;
    }
}
