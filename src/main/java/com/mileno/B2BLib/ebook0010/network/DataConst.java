/*
 * Holds only compile-time constants, with no methods and no state: integer codes for requests,
 * results and API calls, timing values, server addresses with endpoint names, and many lower-case
 * key strings. Every member is a static final primitive or String set from a literal, so the Java
 * compiler copies each value into any class that reads it. A changed value therefore reaches those
 * classes only when they are recompiled too. Several groups reuse the same number or string, so a
 * value alone does not always tell which constant it came from.
 */
package com.mileno.B2BLib.ebook0010.network;

public class DataConst {
	/**
	 * REQUEST_NONE is -1, the same number as RESULT_ERROR_UNKNOWN, so an int that may hold either
	 * kind must be read with its group in mind; the other request codes run 1 to 13 with no
	 * constant for 3.
	 */
	public static final int REQUEST_NONE = -1;
	public static final int REQUEST_BOOK_INFO_FROM_BOOK_SHELF = 1;
	public static final int REQUEST_BOOK_INFO_FROM_CLOUD = 2;
	public static final int REQUEST_CONFIRM_DIARY_DELETE = 4;
	public static final int REQUEST_DIARY_INFO = 5;
	public static final int REQUEST_NEW_PASSWORD = 6;
	public static final int REQUEST_CHANGE_PASSWORD = 7;
	public static final int REQUEST_LOCK_BOOK = 8;
	public static final int REQUEST_UNLOCK_BOOK = 9;
	public static final int REQUEST_VIEW_LOCKING_BOOK = 10;
	public static final int REQUEST_WEBVIEW = 11;
	public static final int REQUEST_LOGOUT = 12;
	public static final int REQUEST_SETTING = 13;
	
	/**
	 * Kept as a plain int with no unit in its name; 300000 is exactly five times TIMEOUT (60000)
	 * and 150 times COVER_DURATION (2000).
	 */
	public static final int AUTH_DEVICE_CHECK_DURATION = 300000;
	
	/**
	 * RESULT_NONE is 0 and the local failures count down from -1 to -6, which keeps them apart
	 * from the positive codes below; those use the same numbers as the HTTP statuses 200, 400 to
	 * 404 and 500.
	 */
	public static final int RESULT_NONE = 0;
	public static final int RESULT_ERROR_UNKNOWN = -1;
	public static final int RESULT_ERROR_COMMUNICATION_FAIL = -2;
	public static final int RESULT_ERROR_RESPONSE_FAIL = -3;
	public static final int RESULT_ERROR_LOGIN_FAIL = -4;
	public static final int RESULT_ERROR_AUTH_FAIL = -5;
	/**
	 * Not the same value as RESULT_CANCEL (-2001), so a test against one of the two cancel codes
	 * misses the other.
	 */
	public static final int RESULT_ERROR_CANCELED = -6;
	public static final int RESULT_SUCCESS = 200;
	public static final int RESULT_ERROR_PARAMETER = 400;	/* input parameter error */
	public static final int RESULT_ERROR_USERINFO = 401;	/* userid or userpw error */
	public static final int RESULT_ERROR_DEVICE_ID = 402;	/* device id is not exist */
	public static final int RESULT_ERROR_DEVICE_FULL = 403;	/* device numbers full */
	public static final int RESULT_ERROR_NOT_FOUND = 404;	/* product or contents not found */
	public static final int RESULT_ERROR_INTERNAL_SERVER = 500;

	/**
	 * These four sit at -2000 to -2003, far from the -1 to -6 errors and the 0 to 500 codes above,
	 * so a test such as value == RESULT_OK cannot match any other result constant.
	 */
	public static final int RESULT_OK = -2000;
	public static final int RESULT_CANCEL = -2001;
	public static final int RESULT_LOGIN = -2002;
	public static final int RESULT_LOGOUT = -2003;

	/**
	 * BOOK_ID and DIARY_ID hold their own names in upper case; Java string comparison is
	 * case-sensitive, so BOOK_ID ("BOOK_ID") never equals TAG_BOOK_ID ("book_id").
	 */
	public static final String BOOK_ID = "BOOK_ID";
	public static final String DIARY_ID = "DIARY_ID";

	/**
	 * The three durations are plain ints with no unit in their names; VIEWER_MENU_DURATION (3000)
	 * is three times VIEWER_PAGE_DURATION (1000).
	 */
	public static final int COVER_DURATION = 2000;
	public static final int VIEWER_PAGE_DURATION = 1000;
	public static final int VIEWER_MENU_DURATION = 3000;

	public static final String API_URL = "http://open.readerapi.example/apps/";
	public static final String API_REGISTER_DEVICE = "register_device";
	/**
	 * Holds the same string as API_REGISTER_DEVICE, so the two endpoints cannot be told apart by
	 * value; only their codes API_CODE_REGISTER_DEVICE (1000) and API_CODE_REGISTER_DEVICE_BY_WEB
	 * (1014) differ.
	 */
	public static final String API_REGISTER_DEVICE_BY_WEB = "register_device";
	public static final String API_REGISTER_YP_DEVICE = "register_device_yp";
	public static final String API_REVOKE_DEVICE = "revoke_device";
	public static final String API_REVOKE2_DEVICE = "revoke2_device";
	public static final String API_SET_READING_BOOK_INFO = "set_reading_book_info";
	public static final String API_SET_BOOK_SECURE_PASSWORD = "set_book_secure_password";
	public static final String API_GET_BOOK_INFO_ALL_LIST = "get_book_info_all_list";
	public static final String API_GET_READING_BOOK_INFO_LIST = "get_reading_book_info_list";
	public static final String API_GET_READING_BOOK_INFO = "get_reading_book_info";
	public static final String API_GET_BOOK_INFO_LIST = "get_book_info_list";
	public static final String API_AUTH_DEVICE = "auth_device";
	/**
	 * The three bookmark names end in .html while the other endpoint names have no extension, so
	 * the suffix must stay in the value when an address is built from it.
	 */
	public static final String API_GET_BOOK_BOOKMARK = "get_bookmark.html";
	public static final String API_SET_BOOK_BOOKMARK = "set_bookmark.html";
	public static final String API_REMOVE_BOOK_BOOKMARK = "remove_bookmark.html";
	public static final String API_GET_BOOK_SECURE = "get_book_secure";
	public static final String API_SET_BOOK_SECURE = "set_book_secure";

	/**
	 * API codes run from 1000 to 1015 with no gaps or repeats, above every REQUEST and RESULT
	 * number, so they cannot collide with those in a shared int. Their order does not follow the
	 * name strings above; for example, the code for API_GET_READING_BOOK_INFO is the last one,
	 * 1015.
	 */
	public final static int API_CODE_REGISTER_DEVICE = 1000;
	public final static int API_CODE_AUTH_DEVICE = 1001;
	public final static int API_CODE_REVOKE_DEVICE = 1002;
	public final static int API_CODE_REVOKE2_DEVICE = 1003;
	public final static int API_CODE_GET_READING_BOOK_INFO_LIST = 1004;
	public final static int API_CODE_SET_READING_BOOK_INFO = 1005;
	public final static int API_CODE_GET_BOOK_INFO_ALL_LIST = 1006;
	public final static int API_CODE_GET_BOOK_INFO_LIST = 1007;
	public final static int API_CODE_GET_BOOKMARK = 1008;
	public final static int API_CODE_SET_BOOKMARK = 1009;
	public final static int API_CODE_REMOVE_BOOKMARK = 1010;
	public final static int API_CODE_GET_BOOK_SECURE = 1011;
	public final static int API_CODE_SET_BOOK_SECURE = 1012;
	public final static int API_CODE_SET_BOOK_SECURE_PASSWORD = 1013;
	public final static int API_CODE_REGISTER_DEVICE_BY_WEB = 1014;
	public final static int API_CODE_GET_READING_BOOK_INFO = 1015;

	public static final int TIMEOUT = 60000;
	/**
	 * HEXES lists the sixteen hexadecimal digits in ascending order, so HEXES.charAt(n) gives the
	 * digit for n from 0 to 15; a byte 0x3C splits into high nibble 3 and low nibble 12, giving
	 * "3" and "C". Only upper-case letters are present.
	 */
	public final static String HEXES = "0123456789ABCDEF";
	public final static String TAG_MILENO = "update";
	/**
	 * Both type tags end in an underscore, so prepending one to a word keeps a separator, e.g.
	 * TAG_COM_TYPE_YP + TAG_MILENO gives "yp_update".
	 */
	public final static String TAG_COM_TYPE_MILENO = "mileno_";
	public final static String TAG_COM_TYPE_YP = "yp_";

	/**
	 * URI_MILENO_HOME is the leading part of every address in this group, yet each address is a
	 * full literal, so a change of host means editing every one of them.
	 */
	public final static String URI_MILENO_HOME = "http://m.ebookshop.example/";
	public final static String URI_MILENO_HOME_LIBRARY = "http://m.ebookshop.example/mobile/main/appMain.jsp";

	public final static String URI_MILENO_LOGIN = "http://m.ebookshop.example/mobile/login.jsp";
	public final static String URI_MILENO_LOGOUT = "http://m.ebookshop.example/mobile/logout.jsp";
	public final static String URI_MILENO_MYPAGE = "http://m.ebookshop.example/mobile/mypage/main.jsp";
	public final static String URI_MILENO_COUPON = "http://m.ebookshop.example//mobile//ebook/book_code_reg.jsp";
	public final static String URI_MILENO_CART = "http://m.ebookshop.example/mobile/payment/cart.jsp";
	/**
	 * The three category addresses differ only in the t_cate query value: general, fantasy or
	 * romance.
	 */
	public final static String URI_MILENO_BOOK_NORMAL = "http://m.ebookshop.example/mobile/main/main.jsp?t_cate=general";
	public final static String URI_MILENO_BOOK_FANTASY = "http://m.ebookshop.example/mobile/main/main.jsp?t_cate=fantasy";
	public final static String URI_MILENO_BOOK_ROMANCE = "http://m.ebookshop.example/mobile/main/main.jsp?t_cate=romance";
	public final static String URI_MILENO_BOOK_NEW = "http://m.ebookshop.example/mobile/ebook/newBook.jsp";
	public final static String URI_MILENO_BOOK_BEST = "http://m.ebookshop.example/mobile/ebook/bestSeller.jsp?term=weekly";
	public final static String URI_MILENO_BOOK_EVENT = "http://m.ebookshop.example/mobile/event/event_list.jsp?type=ing";

	public final static String URI_MILENO_CUSTOMER_CENTER = "http://m.ebookshop.example/mobile/customer/customer.jsp";

	public final static String TAG_LINK_URL = "link_url";
	public final static String TAG_TITLE = "title";
	public final static String TAG_INTRO = "intro";
	public final static String TAG_NAME = "name";
	public final static String TAG_PASSWORD = "password";
	public final static String TAG_DEVICE_ID = "device_id";
	public final static String TAG_DEVICE_TYPE = "device_type";
	public final static String TAG_MODEL_NAME = "model_name";
	public final static String TAG_OS_NAME = "os_name";
	public final static String TAG_OS_VERSION = "os_version";
	public final static String TAG_VIEWER_VERSION = "viewer_version";
	public final static String TAG_MAC_ADDRESS = "mac_address";
	public final static String TAG_THUMBNAIL_WIDTH = "thumbnail_width";
	public final static String TAG_THUMBNAIL_HEIGHT = "thumbnail_heigth";

	public final static String TAG_RESULT_CODE = "result_code";
	public final static String TAG_RESULT_MESSAGE = "result_message";

	public final static String TAG_AUTH_KEY = "auth_key";
	public final static String TAG_USER_ID = "user_id";
	public final static String TAG_USER_PW = "user_pw";
	public final static String TAG_STORAGE_INNER = "storage_inner";
	public final static String TAG_STORAGE_EXTERNAL = "storage_external";
	/**
	 * These plural keys differ from the singular order-type values below, e.g. "gifts" here
	 * against "gift" in TAG_ORDER_TYPE_GIFT, so one cannot stand in for the other.
	 */
	public final static String TAG_PURCHASES = "purchases";
	public final static String TAG_GIFTS = "gifts";
	public final static String TAG_RENTALS = "rentals";
	public final static String TAG_BOOKS = "books";
	public final static String TAG_MEMBER_LEVEL = "member_level";
	public final static String TAG_PROGRESS_MESSAGE = "progress_message";
	public final static String TAG_SHOW_ERROR_MESSAGE = "show_error_message";

	public final static String TAG_REGISTERED_DEVICE = "registered_device";
	public final static String TAG_CODE = "code";

	public final static String TAG_THUMBNAIL = "thumbnail";
	public final static String TAG_MEDIA_REVIEW = "media_review";
	public final static String TAG_PUBLISHER_REVIEW = "publisher_review";
	public final static String TAG_BOOK_TYPE = "book_type";
	public final static String TAG_CID = "cid";
	public final static String TAG_BUYCOMPBOOKCD = "buycompbookcd";
	public final static String TAG_COUNT = "count";
	public final static String TAG_FLAT_FEES = "flat_fees";
	public final static String TAG_SECURE = "secure";
	public final static String TAG_SECURE_USE = "secure_use";
	public final static String TAG_USE = "use";
	/**
	 * "book_info" is the shared stem of TAG_BOOK_INFO_ALL, TAG_BOOK_INFO_ALL_LIST and
	 * TAG_BOOK_INFO_CUSTOM; each is its own literal, so changing this value leaves the others as
	 * they are.
	 */
	public final static String TAG_BOOK_INFO = "book_info";
	public final static String TAG_BOOKMARK_INFO = "bookmark_info";
	public final static String TAG_READING_BOOK_INFO = "reading_book_info";
	public final static String TAG_READING_BOOK_INFO_LIST = "reading_book_info_list";
	public final static String TAG_LAST_READING_DATE = "last_reading_date";
	public final static String TAG_BOOK_INFO_ALL = "book_info_all";
	public final static String TAG_BOOK_INFO_ALL_LIST = "book_info_all_list";
	public final static String TAG_UPDATE_DATE = "update_date";
	public final static String TAG_BOOKMARK_INFO_COUNT = "bookmark_info_count";
	public final static String TAG_BOOKMARK_DATE = "bookmark_date";

	public final static String TAG_BOOK_ID = "book_id";
	public final static String TAG_READING = "reading";
	public final static String TAG_CONTENT_INTRO = "content_intro";
	public final static String TAG_ALL = "all";
	public final static String TAG_AUTHOR = "author";
	public final static String TAG_PUBLISHER = "publisher";
	public final static String TAG_NEW = "new";
	public final static String TAG_BOOK_DETAIL_ID = "book_detail_id";
	public final static String TAG_ALIAS = "alias";
	public final static String TAG_EXT = "ext";
	/**
	 * TAG_PDF_PAGE holds just "page", which is also the start of "page_amount" and "page_number",
	 * so a prefix test on it would match those keys too.
	 */
	public final static String TAG_PDF_PAGE = "page";
	public final static String TAG_PAGE_AMOUNT = "page_amount";
	public final static String TAG_GET_PAGE_AMOUNT = "get_page_amount";
	public final static String TAG_ADD_AUTH = "add_auth";
	public final static String TAG_EXPIRE_DATE = "expire_date";
	public final static String TAG_OWNED_DATE = "owned_date";
	public final static String TAG_PAGE_NUMBER = "page_number";
	public final static String TAG_GLOBAL_POSITION = "global_position";
	public final static String TAG_LAST_BOOKMARK_DATE = "last_bookmark_date";
	public final static String TAG_CONTENT_FILE_FOR_MOBILE = "content_file_for_mobile";
	public final static String TAG_CONTENT_FILE_FOR_MOBILE_SIZE = "content_file_for_mobile_size";
	public final static String TAG_CONTENT_FILE_FOR_MOBILE_EXT = "content_file_for_mobile_ext";
	public final static String TAG_CONTENT_FILE_FOR_MOBILE_KPC25 = "content_file_for_kpc25";

	public final static String TAG_ORDER_TYPE = "order_type";
	public final static String TAG_SIZE = "size";
	public final static String TAG_FILENAME = "filename";
	/**
	 * TAG_ALL, TAG_BOOK_TYPE_ALL and TAG_ORDER_TYPE_ALL all hold "all"; a switch on a string
	 * cannot list two of them as case labels, since Java rejects duplicate case constants.
	 */
	public final static String TAG_BOOK_TYPE_ALL = "all";
	public final static String TAG_ORDER_TYPE_ALL = "all";
	public final static String TAG_ORDER_TYPE_PURCHASE = "purchase";
	public final static String TAG_ORDER_TYPE_FLAT_FEE = "flat_fee";
	public final static String TAG_ORDER_TYPE_GIFT = "gift";
	public final static String TAG_ORDER_TYPE_RENTAL = "rental";
	/**
	 * TAG_ORDER_TYPE_CANCELED and TAG_CANCELED share "canceled", just as TAG_TITLE and
	 * TAG_PDF_TITLE share "title", so matching by value cannot separate either pair.
	 */
	public final static String TAG_ORDER_TYPE_CANCELED = "canceled";

	public final static String TAG_PDF_OUTLINE = "outline";
	public final static String TAG_PDF_TITLE = "title";
	public final static String TAG_BOOKMARK_ID = "bookmark_id";

	public final static String TAG_BOOK_BOOKMARK = "book_bookmark";
	public final static String TAG_BOOK_INFO_CUSTOM = "book_info_custom";
	public final static String TAG_BOOKMARK = "bookmark";
	public final static String TAG_LOCAL_POSITION = "local_position";
	public final static String TAG_PDF_OPEN = "open";
	public final static String TAG_BOOK_INTRO = "book_intro";
	public final static String TAG_WIDTH = "width";
	public final static String TAG_HEIGHT = "height";
	public final static String TAG_DOWNLOAD_COUNT = "download_count";
	public final static String TAG_DOWNLOAD_MAX = "download_max";
	public final static String TAG_CANCELED = "canceled";
	public final static String TAG_PRINT_COUNT = "print_count";
	public final static String TAG_PRINT_MAX = "print_max";
	public final static String TAG_LABEL = "label";
	public final static String TAG_THUMBNAIL_EXT = "thumbnail_ext";
	public final static String TAG_THUMBNAIL_SIZE = "thumbnail_size";
	public final static String TAG_THUMBNAIL_CODE = "thumbnail_code";
	public final static String TAG_CONTENTS_PV = "contents_pv";

	/**
	 * "epub" is a prefix of "epub2", "epub2.5" and "epub3", so startsWith(TAG_BOOK_TYPE_EPUB)
	 * accepts all four while equals accepts only this one; "epub2" is likewise a prefix of
	 * "epub2.5".
	 */
	public final static String TAG_BOOK_TYPE_EPUB = "epub";
	/**
	 * The value is "apps", plural, so a test against the singular "app" will not match it.
	 */
	public static final String TAG_BOOK_TYPE_APP = "apps";
	public static final String TAG_BOOK_TYPE_PDF = "pdf";
	public final static String TAG_BOOK_TYPE_EPUB2 = "epub2";
	public final static String TAG_BOOK_TYPE_EPUB2_5 = "epub2.5";
	public final static String TAG_BOOK_TYPE_EPUB3 = "epub3";
	public static final String TAG_BOOK_TYPE_COMIC = "comic";

	public static final String TAG_BOOK_TYPE_AUDIO = "audio";
	/**
	 * "reading_book" is the leading part of "reading_book_info" and "reading_book_info_list", so a
	 * prefix test on it matches those keys as well.
	 */
	public static final String TAG_READING_BOOK = "reading_book";
	/**
	 * Starts with an underscore, so appending it to a key keeps the words separated, e.g.
	 * TAG_BOOK_INFO + TAG_SUB_DETAIL gives "book_info_detail".
	 */
	public static final String TAG_SUB_DETAIL = "_detail";
}
