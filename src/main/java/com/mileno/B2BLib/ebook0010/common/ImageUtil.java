/*
 * Turns book thumbnails into Bitmaps: a lock image for hidden books, a placeholder when no
 * thumbnail can be found, or else the decoded image file. Every load goes through resizeBitmap.
 * When both target sizes are positive, it first reads only the image bounds and picks a
 * power-of-two sample size from the width ratio. It then decodes the image downsampled and scales
 * it to fit the target box with its aspect ratio kept. Passing -1 for width and height decodes at
 * full size.
 */
package com.mileno.B2BLib.ebook0010.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.mileno.B2BLib.ebook0010.R;
import com.mileno.B2BLib.ebook0010.model.Book;

import java.io.File;

public class ImageUtil {

	/**
	 * recycle image view
	 */
	public static void recycleImageView(ImageView imageView) {
		if (imageView == null) {
			return;
		}
		BitmapDrawable bitmapDrawable = null;

		if (imageView.getDrawable() instanceof BitmapDrawable) {
			bitmapDrawable = (BitmapDrawable) imageView.getDrawable();
		}
		// The view is cleared before the recycle so it never draws a recycled bitmap.
		imageView.setImageDrawable(null);
		if (bitmapDrawable != null && bitmapDrawable.getBitmap() != null) {
			bitmapDrawable.getBitmap().recycle();
		}
	}

	public static Bitmap getBookThumbnail(Context context, Book book) {
		return getBookThumbnail(context, book, -1, -1);
	}

	public static Bitmap getBookThumbnail(Context context, Book book,
										  int width, int height) {
		// The hidden check comes first, so a hidden book shows the lock image even when it has a
		// thumbnail.
		if (book.isHidden()) {
			return resizeBitmap(context.getResources(), R.drawable.lockimage_list, width, height);
		} else {
			if (StringUtil.isEmpty(book.getThumbnailPath())) {
				return resizeBitmap(context.getResources(),
						R.drawable.no_thumbnail_image, width, height);
			} else {
				String filename = Sync.getFilenameFromURL(book
						.getThumbnailPath());
				if (StringUtil.isEmpty(filename)) {
					return resizeBitmap(context.getResources(),
							R.drawable.no_thumbnail_image, width, height);
				} else {
					// The extension is added unless the name already ends with it in all-lower or
					// all-upper case, so "cover" with ext "jpg" becomes "cover.jpg" while
					// "cover.JPG" is kept.
					if (!filename.endsWith(book.getThumbnailExt()
							.toLowerCase())
							&& !filename.endsWith(book
							.getThumbnailExt().toUpperCase())) {
						filename += "." + book.getThumbnailExt();
					}
					String dirPath = Util.getDefaultPath()
							+ book.getBookDetailId() + "/";
					File dir = new File(dirPath);
					// Creates the book's folder as a side effect of merely looking up its
					// thumbnail.
					if (!dir.exists()) {
						dir.mkdirs();
					}
					File file = new File(dirPath + filename);
					if (file.exists()) {
						return resizeBitmap(file.getAbsolutePath(), width, height);
					} else {
						return resizeBitmap(context.getResources(),
								R.drawable.no_thumbnail_image, width, height);
					}
				}
			}
		}
	}

	public static Bitmap getExtBookThumbnail(Context context, Book book) {
		return getExtBookThumbnail(context, book, -1, -1);
	}

	public static Bitmap getExtBookThumbnail(Context context, Book book,
											 int width, int height) {
		if (book.isHidden()) {
			return resizeBitmap(context.getResources(), R.drawable.lockimage_list, width, height);
		} else {
			if (StringUtil.isEmpty(book.getThumbnailPath())) {
				return resizeBitmap(context.getResources(),
						R.drawable.no_thumbnail_image, width, height);
			} else {
				// Unlike getBookThumbnail, the thumbnail path is decoded as a local file path as
				// it stands, with no folder lookup or extension handling.
				return resizeBitmap(book.getThumbnailPath(), width, height);
			}
		}
	}

	/**
	 * resize bitmap from filepath
	 */
	public static Bitmap resizeBitmap(String filepath) {
		return resizeBitmap(filepath, -1, -1);
	}

	public static Bitmap resizeBitmap(String filepath, int dstWidth,
									  int dstHeight) {
		// Example: a source 1000 px wide with dstWidth 300 gives scale 3 and sample size 2, so it
		// decodes at 500 px wide and then scales to 300.
		if (dstWidth > 0 && dstHeight > 0) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filepath, options);
			float averageSrcSize = (float) options.outWidth;
			int scale = (int) (averageSrcSize / dstWidth);
			options = new BitmapFactory.Options();
			options.inSampleSize = getInSampleSize(scale);
			return resizeBitmap(BitmapFactory.decodeFile(filepath, options),
					dstWidth, dstHeight);
		} else {
			return BitmapFactory.decodeFile(filepath);
		}
	}

	/**
	 * Resize Bitmap from ResourceId.
	 */
	public static Bitmap resizeBitmap(Resources res, int id) {
		return resizeBitmap(res, id, -1, -1);
	}

	public static Bitmap resizeBitmap(Resources res, int id, int dstWidth,
									  int dstHeight) {
		if (dstWidth > 0 && dstHeight > 0) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(res, id, options);
			float averageSrcSize = (float) options.outWidth;
			int scale = (int) (averageSrcSize / dstWidth);
			options = new BitmapFactory.Options();
			options.inSampleSize = getInSampleSize(scale);
			Bitmap target = BitmapFactory.decodeResource(res, id, options);
			return resizeBitmap(target, dstWidth, dstHeight);
		} else {
			return BitmapFactory.decodeResource(res, id);
		}
	}

	/**
	 * Resize bitmap.
	 */
	private static Bitmap resizeBitmap(Bitmap target, int dstWidth, int dstHeight) {
		if (target == null) {
			return null;
		}

		int width = target.getWidth();
		int height = target.getHeight();

		// These compare the aspect ratio of the target (magnificationY) with that of the source
		// (magnificationX).
		float magnificationY = ((float) dstWidth / (float) dstHeight);
		float magnificationX = ((float) width / (float) height);

		// source is at least as wide as the target ratio, so width is the base.
		Bitmap bmp = null;
		// Example: source 800x500 (1.6) into 300x200 (1.5) takes this branch and gives 300x187.
		// Source 500x800 into 300x200 takes the else branch and gives 125x200. The result fits
		// inside the box either way.
		if (magnificationX >= magnificationY) {
			float factor = ((float) dstWidth / (float) width);
			int changeHeight = (int) (height * factor);
			bmp = Bitmap.createScaledBitmap(target, dstWidth, changeHeight,
					true);
		}
		// source is taller than the target ratio, so height is the base.
		else {
			float factor = ((float) dstHeight / (float) height);
			int changeWidth = (int) (width * factor);
			bmp = Bitmap
					.createScaledBitmap(target, changeWidth, dstHeight, true);
		}

		// The sampled input is recycled once the scaled copy exists, so it is not held on to.
		target.recycle();
		return bmp;
	}

	/**
	 * Returns the largest power of two not above average, and at least 1. For 3 the loop runs 1,
	 * 2, 4 and returns 2; for 8 it returns 8; for 0 or less it returns 1.
	 */
	private static int getInSampleSize(int average) {
		int samplingRate = 1;
		while (samplingRate <= average) {
			samplingRate *= 2;
		}

		return Math.max(samplingRate / 2, 1);
	}

	/**
	 * The private constructor stops anyone from creating an instance of this holder of static
	 * helpers.
	 */
	private ImageUtil() {
	}
}
