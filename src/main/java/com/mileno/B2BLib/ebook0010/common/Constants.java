/*
 * Holds app-wide constants: integer codes that identify screens, both activities and fragments,
 * string keys for parameter data passed between screens, and base URLs for logos and sharing. The
 * two share fields near the end are writable static state rather than constants. The private
 * constructor blocks instantiation, so every member is reached statically.
 */
package com.mileno.B2BLib.ebook0010.common;

public class Constants {

	//Activity Code
	public static final int ACTIVITY_NONE 		= -1;
	public static final int ACTIVITY_SPLASH 	= 10;
	public static final int ACTIVITY_GUIDE 		= 20;
	public static final int ACTIVITY_MY_LIBRARY = 30;
	public static final int ACTIVITY_MAIN 		= 40;
	public static final int ACTIVITY_DIARYMAIN 	= 60; 
	
	public static final int FRAGMENT_CLOUD 		= 70; //클라우드화면
	public static final int FRAGMENT_BOOK_SHELF = 75;
	
	public static final int ACTIVITY_BOOK_DETAIL_INFO = 80;
	public static final int ACTIVITY_DIARY_WRITE = 90;
	public static final int ACTIVITY_DIARY_DETAIL_INFO = 91;
	
	public static final int ACTIVITY_SEARCH = 100;
	public static final int ACTIVITY_SETTING = 110;
	public static final int ACTIVITY_PASSWORD = 120;
	public static final int ACTIVITY_LOGIN = 130;
	public static final int ACTIVITY_APP_BOOK = 140;
	public static final int ACTIVITY_WEB_VIEW = 150;
	
	//Parameter Data
	public static final String VIEW_CODE 		= "VIEW_CODE";
	public static final String BOOK_ID 			= "BOOK_ID";
	public static final String DIARY_ID 		= "DIARY_ID";
	public static final String PASSWORD_MODE 	= "PASSWORD_MODE";
	public static final String USERID 			= "userid";
	
	public static final String WEB_INDEX 		= "WEB_INDEX";
	public static final String WEB_URL 			= "WEB_URL";
	
	public static final String VIDEO_PATH 		= "VIDEO_PATH";
	public static final String VIDEO_POSITION 	= "VIDEO_POSITION";
	
	public static final String TAB_INDEX 		= "TAB_INDEX";
	
	/**
	 * The value ends with a slash, so a file name can be appended directly.
	 */
	public static final String LOGO_URL 		= "http://library.example/uploadFiles/client/";	//로고url
	public static final String IMAGE_PATH 		= "IMAGE_PATH";
	
	public static final String BOOK_LIST 		= "BOOK_LIST";
	public static final String BOOK 			= "BOOK";
	
	public static final String MY_INDEX 		= "MY_INDEX";

	/**
	 * The book id and name to share are not final, so any code can overwrite them.
	 */
	public static String SHARE_BOOKID 	= "0";
	public static String SHARE_BOOKNAME = "";
	public static final String SHARE_URL 		= "http://library.example/apps/books/book_info.php";	//공유 url
	
	private Constants() {}
}
