package com.mileno.B2BLib.ebook0010.activity;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import com.mileno.B2BLib.ebook0010.base.BaseActivity;

/**
 * Shows the image file IMAGE_PATH whole, fitted to the screen.
 */
public class OriginalImageActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ImageView imageView = new ImageView(this);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setImageBitmap(BitmapFactory.decodeFile(getIntent().getStringExtra("IMAGE_PATH")));
		setContentView(imageView);
	}
}
