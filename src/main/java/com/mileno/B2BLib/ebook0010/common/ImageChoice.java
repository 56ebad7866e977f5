package com.mileno.B2BLib.ebook0010.common;

import android.app.Activity;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageChoice {
	/**
	 * Reads the whole file into memory at once.
	 */
	public static byte[] getBytesFromFile(File file) throws IOException {
		InputStream is = new FileInputStream(file);
		try {
		
		// Get the size of the file
		long length = file.length();
		
		// Create the byte array to hold the data
		byte[] bytes = new byte[(int)length];
		
		// Read in the bytes
		int offset = 0;
		int numRead = 0;
		// A read of -1 at end of stream stops the loop before the array is full.
		while (offset < bytes.length && 
				(numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
			offset += numRead;
		}
		
		// Ensure all the bytes have been read in
		if (offset < bytes.length) {
			throw new IOException("Could not completely read file " + file.getName());
		}
		
		// Return bytes; the input stream is closed in finally
		return bytes;
		} finally {
			is.close();
		}
	}
	
	public static void setAppPreferences(Activity activity, String key, String value){
		// Both methods must use the same preferences file name to see each other's values.
		SharedPreferences appPrefs = activity.getSharedPreferences( "FacebookCon", activity.MODE_PRIVATE );
		SharedPreferences.Editor editor = appPrefs.edit();
		editor.putString(key, value);
		// commit writes synchronously on the calling thread.
		editor.commit();
	}
	
	public static String getAppPreferences(Activity activity,String key){
		SharedPreferences appPrefs = activity.getSharedPreferences( "FacebookCon", activity.MODE_PRIVATE );
		// A missing key returns "".
		return appPrefs.getString(key, "");
	}
}
