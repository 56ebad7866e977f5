/*
 * Holds the mutable static flag D (true) and Facebook constants: app id, auth request code, log
 * tag.
 */
package com.mileno.B2BLib.ebook0010.activity;

/**
 * Provides Facebook settings.
 */
public class C {
	public static boolean D = true;
    public final static String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
    public final static int FACEBOOK_AUTH_CODE = 32665;
    public final static String LOG_TAG = "FacebookCon";
}
