/*
 * Draws one bitmap at its own size, where the bitmap is a book cover decoded against either the
 * thumbnail or the detail size limits. setBookImageResource picks a lock image, a no-thumbnail
 * image, a cached cover file or, when the file is missing, an asynchronous download that is
 * written to the cache and then decoded. Each setImageResource call recycles the old bitmap,
 * decodes the new one and sizes the view's layout params to it, and onDraw paints it at the
 * top-left corner.
 */
package com.mileno.B2BLib.ebook0010.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.mileno.B2BLib.ebook0010.R;
import com.mileno.B2BLib.ebook0010.common.ImageUtil;
import com.mileno.B2BLib.ebook0010.common.StringUtil;
import com.mileno.B2BLib.ebook0010.common.Sync;
import com.mileno.B2BLib.ebook0010.common.Util;
import com.mileno.B2BLib.ebook0010.model.Book;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ScaledImageView extends View {

	/**
	 * Maximum sizes in pixels, read from dimension resources at construction; scaledWidth and
	 * scaledHeight are the view's size after the last image change.
	 */
	private int detailImageWidth, detailImageHeight, thumbnailImageWidth,
			thumbnailImageHeight, scaledWidth, scaledHeight;
	private Bitmap scaledBitmap;

	public ScaledImageView(Context context) {
		super(context);
		init();
	}

	public ScaledImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ScaledImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Also called on detach; nulling the field makes onDraw skip drawing instead of using a
	 * recycled bitmap.
	 */
	public void recycle() {
		if (scaledBitmap != null) {
			scaledBitmap.recycle();
			scaledBitmap = null;
		}
	}

	public int getScaledWidth() {
		return scaledWidth;
	}

	public int getScaledHeight() {
		return scaledHeight;
	}

	public void setBookImageResource(Book book, final boolean isThumbnail) {

		String filePath = "";
		// Stays true only when a cached cover file already exists, which is then decoded
		// synchronously at the end.
		boolean isImageChanged = true;


		if (book.isHidden()) {
			setImageResource(R.drawable.lockimage_detail, isThumbnail);
			isImageChanged = false;
		} else if (StringUtil.isEmpty(book.getThumbnailPath())) {
			setImageResource(R.drawable.no_thumbnail_image, isThumbnail);
			isImageChanged = false;
		} else {
			String imageFileName = Sync.getFilenameFromURL(book
					.getThumbnailPath());

			if (StringUtil.isEmpty(imageFileName)) {
				setImageResource(R.drawable.no_thumbnail_image, isThumbnail);
				isImageChanged = false;
			} else {
				// append the extension when the file name does not already end with it
				if(!imageFileName.endsWith(book.getThumbnailExt().toLowerCase()) && !imageFileName.endsWith(book.getThumbnailExt().toUpperCase())){
					imageFileName = imageFileName + "." + book.getThumbnailExt();
				}
				// Covers are cached per book under the default path, in a directory named by the
				// book detail id.
				String strDir = Util.getDefaultPath() + book.getBookDetailId() + "/";
				File flDir = new File(strDir);
				if(!flDir.exists() && !(flDir.isDirectory())){
					flDir.mkdirs();
				}
				filePath = strDir + imageFileName;
				final String imageFilePath = filePath;
				File imageFile = new File(filePath);
				// When the file is missing the view is sized first with the bitmap it already
				// holds, or the placeholder, so it has a size while the download runs.
				if (!imageFile.exists()) {
					setScaledImageLayoutParams(isThumbnail);
					new AQuery(getContext())
							.ajax(book.getThumbnailPath(), byte[].class,
									new AjaxCallback<byte[]>() {
										@Override
										public void callback(String url,
												byte[] imageByte,
												AjaxStatus status) {
											// Only a 200 response with a non-empty body is written
											// to the cache; anything else shows the no-thumbnail
											// image.
											if (status.getCode() == 200
													&& imageByte.length != 0) {
												BufferedOutputStream buf = null;
												File image = new File(imageFilePath);
												try {
													image.createNewFile();
													buf = new BufferedOutputStream(new FileOutputStream(image));
													buf.write(imageByte);
												} catch (IOException e) {
													if (image.exists()) {
														image.delete();
													}
													setImageResource(R.drawable.no_thumbnail_image, isThumbnail);
												} finally {          //자원 해제
													try {
														if (buf != null) {
															buf.close();
														}
													} catch (IOException e) {
														image.delete();
														System.out.println("예외 발생-(setImageResource)");
													}
												}
												setImageResource(imageFilePath, isThumbnail);
											} else {
												setImageResource(R.drawable.no_thumbnail_image, isThumbnail);
											}
										}
									});
					// The callback sets the image itself, so the synchronous decode below is
					// skipped.
					isImageChanged = false;
				}
			}

		}
		if (isImageChanged) {
			setImageResource(filePath, isThumbnail);
		}
	}

	public void setImageResource(String path, boolean isThumbnail) {
		recycle();
		scaledBitmap = ImageUtil.resizeBitmap(path, getMaxWidth(isThumbnail),
				getMaxHeight(isThumbnail));
		setScaledImageLayoutParams(isThumbnail);
	}

	public void setImageResource(int resource, boolean isThumbnail) {
		recycle();
		scaledBitmap = ImageUtil.resizeBitmap(getResources(), resource,
				getMaxWidth(isThumbnail), getMaxHeight(isThumbnail));
		setScaledImageLayoutParams(isThumbnail);
	}

	private void setScaledImageLayoutParams(boolean isThumbnail) {
		// A missing or zero-width bitmap is replaced by the no-thumbnail image requested at 90
		// percent of the mode's limits; a 200-pixel limit gives 180.
		if (scaledBitmap == null || scaledBitmap.getWidth() <= 0) {
			scaledWidth = (int) ((double) getMaxWidth(isThumbnail) * 0.9);
			scaledHeight = (int) ((double) getMaxHeight(isThumbnail) * 0.9);
			scaledBitmap = ImageUtil.resizeBitmap(getResources(),
					R.drawable.no_thumbnail_image, scaledWidth, scaledHeight);
		} else {
			scaledWidth = scaledBitmap.getWidth();
			scaledHeight = scaledBitmap.getHeight();
		}
		// Writes into the existing layout params, so the view must already have them from its
		// parent.
		ViewGroup.LayoutParams layoutParams = getLayoutParams();
		layoutParams.width = scaledWidth;
		layoutParams.height = scaledHeight;
		setLayoutParams(layoutParams);
	}

	@Override
	protected void onDetachedFromWindow() {
		recycle();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (scaledBitmap == null) {
			return;
		}
		canvas.drawBitmap(scaledBitmap, 0, 0, null);
	}

	private void init() {
		Resources resources = getResources();
		scaledBitmap = null;
		detailImageWidth = resources
				.getDimensionPixelSize(R.dimen.detail_image_width);
		detailImageHeight = resources
				.getDimensionPixelSize(R.dimen.detail_image_height);
		thumbnailImageWidth = resources
				.getDimensionPixelSize(R.dimen.thumbnail_width);
		thumbnailImageHeight = resources
				.getDimensionPixelSize(R.dimen.thumbnail_height);
	}

	private int getMaxWidth(boolean isThumbnail) {
		return isThumbnail ? thumbnailImageWidth : detailImageWidth;
	}

	private int getMaxHeight(boolean isThumbnail) {
		return isThumbnail ? thumbnailImageHeight : detailImageHeight;
	}
}
