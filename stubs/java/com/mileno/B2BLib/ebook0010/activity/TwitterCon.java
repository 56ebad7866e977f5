/*
 * Stand-in for the app's Twitter share screen: the Twitter service can't be had here, so this
 * activity says so and finishes.
 */
package com.mileno.B2BLib.ebook0010.activity;

import android.os.Bundle;
import android.widget.Toast;

import com.mileno.B2BLib.ebook0010.R;
import com.mileno.B2BLib.ebook0010.base.BaseActivity;

public class TwitterCon extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Toast.makeText(this, R.string.message_twitter_unavailable, Toast.LENGTH_SHORT).show();
		finish();
	}
}
