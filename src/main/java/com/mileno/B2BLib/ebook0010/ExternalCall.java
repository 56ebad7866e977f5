/*
 * Hands a library book, or just a vendor's shelf, to a separate reader app chosen by a vendor
 * code, launching it through a URI and turning to a store listing when the launch fails.
 * ExternalViewerCall builds a per-vendor URI from the book's detail id, its secret title and the
 * logged-in user held in SharedPreferenceController. Some vendors receive those values
 * AES-encrypted and hex-encoded through getAES128encode and byteArrayToHex. openURL opens only a
 * reader's entry screen for a vendor code. Both methods accept an Activity or a Fragment, work
 * through the Activity it resolves to, and leave the store fallback to startMarket.
 */
package com.mileno.B2BLib.ebook0010;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.mileno.B2BLib.ebook0010.common.Sync;
import com.mileno.B2BLib.ebook0010.common.Util;
import com.mileno.B2BLib.ebook0010.model.Book;
import com.mileno.B2BLib.ebook0010.storage.SharedPreferenceController;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ExternalCall {

	// 외부 도서관열람 호출한다.
	public static void ExternalViewerCall(Object act, final Handler handler, Book book , boolean mode){
		// act must be an Activity or a Fragment; any other type fails the Fragment cast with a
		// ClassCastException.
		Activity activity=null;
		if(act instanceof Activity){
			activity = (Activity)act;
		}else{
			final Fragment fragment = (Fragment)act;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
				activity = fragment.getActivity(); // 프래그먼트 호출 시 액티비티 새로 가져오기
			}
		}

		// The preferences supply the logged-in user name and the auth key placed into the URIs
		// below.
		SharedPreferenceController sp = new SharedPreferenceController(activity);
		String phoneModel=Sync.getModelName();   
		// Vendor codes are compared without regard to case, and a code that matches no branch
		// launches nothing.
		if(book.getComCode().equalsIgnoreCase("YESB")){
			String SecretTitle = book.getSecretTitle();  

			try{
				Uri uriString = null;
				String UrlPrefix = "";

				// The two listed model names get the first scheme and all other models get the
				// second; both carry the user name and the secret title Base64-encoded by Util.
				if(phoneModel.equalsIgnoreCase("SHV-E140") || phoneModel.equalsIgnoreCase("SHW-M380W")){ //phone = "SHV-E140" phone2 = "SHW-M380W"
					UrlPrefix = "seoullibpad://viewer?userid=";
					String Rinfo = Util.getBase64encode(sp.getLoginedUserName()); //BASE64 인코딩
					String DRMinfo = Util.getBase64encode(SecretTitle); //BASE64 인코딩

					uriString = Uri.parse(UrlPrefix + Rinfo + "&drminfo=" + DRMinfo);
				}else{
					UrlPrefix = "seoullibphone://viewer?userid=";
					String Rinfo = Util.getBase64encode(sp.getLoginedUserName());//BASE64 인코딩
					String DRMinfo = Util.getBase64encode(SecretTitle);//BASE64 인코딩

					uriString = Uri.parse(UrlPrefix + Rinfo + "&drminfo=" + DRMinfo);  
				}

				// Any exception here, including ActivityNotFoundException when no app handles the
				// scheme, falls to the catch.
				activity.startActivity(new Intent(Intent.ACTION_VIEW, uriString));
			}catch(Exception e){
				String url;
				if(phoneModel.equalsIgnoreCase("SHV-E140") || phoneModel.equalsIgnoreCase("SHW-M380W")){ //phone = "SHV-E140" phone2 = "SHW-M380W"
					url = "http://elib.seoul.go.kr/download/seoullib_pad_20121031.apk";
				}else{
					url = "http://elib.seoul.go.kr/download/seoullib_20121031.apk";
				}
				// 뷰어 앱이 없을 때 설치 파일 주소를 전달
				handler.sendMessage(Message.obtain(handler, 600, url)); 
			}
		}else if(book.getComCode().equalsIgnoreCase("KYOB")){

			try{
				activity.startActivity(new Intent(Intent.ACTION_VIEW,  Uri.parse("kyobolibraryt3://")));
			}catch (Exception ex) {
				// When the reader cannot be started, the store listing for its package opens
				// instead.
				String packageName = "com.kyobo.ebook.b2b.phone.type3";
				String    MARKET_REFERRER ="market://details?id=" + packageName;
				Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
				marketLaunch.setData(Uri.parse(MARKET_REFERRER ));
				startMarket(activity, marketLaunch);
			}
		}else if(book.getComCode().equalsIgnoreCase("DSAN")){ 

			try{
				String SecretTitle = book.getSecretTitle();
				String Millis =  String.valueOf(System.currentTimeMillis());
				// The book id and the secret title are each sent AES-encrypted as lowercase hex,
				// and calltime is the current time in milliseconds. If encryption fails, the
				// parameter is sent empty.
				String EnURL = "bookcubeshelf://mylib?book_num=" + getAES128encode(book.getBookDetailId()) + "&split_num=" + getAES128encode(SecretTitle) + "&library_id=krp00064&calltime=" + Millis; 

				activity.startActivity(new Intent(Intent.ACTION_VIEW,  Uri.parse(EnURL))); 
			}catch (Exception ex) {
				String packageName = "com.infraware.ePubviewer";  
				String    MARKET_REFERRER ="market://details?id=" + packageName;  
				Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
				marketLaunch.setData(Uri.parse(MARKET_REFERRER ));
				startMarket(activity, marketLaunch);
			}
		}else if(book.getComCode().equalsIgnoreCase("WOOR") || book.getComCode().equalsIgnoreCase("BTP") || book.getComCode().equalsIgnoreCase("BARO") ){

			try{
				String SecretTitle = book.getSecretTitle();   
				String Millis =  String.valueOf(System.currentTimeMillis());
				// Uses the same query as the DSAN branch under another scheme, and three vendor
				// codes share it.
				String EnURL = "epyrusmylib://main?book_num="+ getAES128encode(book.getBookDetailId()) + "&split_num=" + getAES128encode(SecretTitle) + "&library_id=krp00064&calltime=" + Millis;

				activity.startActivity(new Intent(Intent.ACTION_VIEW,  Uri.parse(EnURL)));
			}catch (Exception ex) {
				String packageName = "com.bms.xdfplus";  
				String    MARKET_REFERRER ="market://details?id=" + packageName;
				Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
				marketLaunch.setData(Uri.parse(MARKET_REFERRER ));
				startMarket(activity, marketLaunch);
			}
		}else if(book.getComCode().equalsIgnoreCase("KDMT")){ /// KDMT	케이디엠티

			try{
				// Values are joined as stored, with no URL encoding, and the reader also receives
				// the two service page addresses.
				String open_url = "com.kdmt.dbook://download/?mode=read"
						+ "&auth_key=" + sp.getAuthKey()
						+ "&book_id=" + book.getBookDetailId()
						+ "&info_url=http://b2b.ebook-service.example/apps/get_reading_book_info_list.html"
						+ "&save_url=http://b2b.ebook-service.example/apps/set_reading_book_info.html"
						+ "&user_id=" + sp.getLoginedUserName()
						+ "&online=Y&rturi=anyangebook://";
				activity.startActivity(new Intent(Intent.ACTION_VIEW,  Uri.parse(open_url)));
			}catch (Exception ex) {
				startMarket(activity, new Intent(Intent.ACTION_VIEW,  Uri.parse("market://details?id=air.com.kdmt.dmookviewer7"))); 
			}
		}else if(book.getComCode().equalsIgnoreCase("SDGL")){ /// SDGL	서울디지털재단   플레이포워드

			try{
				// Takes the same parameters as the KDMT branch but is opened as a web link, which
				// the system may route to a browser or to an app that claims the link.
				String open_url = "http://app.soluwin.co.kr/playforwards/y2bmbookviewer?mode=read"
						+ "&auth_key=" + sp.getAuthKey()
						+ "&book_id=" + book.getBookDetailId()
						+ "&info_url=http://b2b.ebook-service.example/apps/get_reading_book_info_list.html"
						+ "&save_url=http://b2b.ebook-service.example/apps/set_reading_book_info.html"	
						+ "&user_id=" + sp.getLoginedUserName()
						+ "&rturi=anyangebook://";

				activity.startActivity(new Intent(Intent.ACTION_VIEW,  Uri.parse(open_url)));
			}catch (Exception ex) {
				startMarket(activity, new Intent(Intent.ACTION_VIEW,  Uri.parse("https://play.google.com/store/apps/details?id=kr.co.soluwin.y2bmbookviewer"))); 
			}
		}else if(book.getComCode().equalsIgnoreCase("NURI")){ // NURI	누리미디어 북레일  
			try{
				// For this vendor the secret title holds the whole launch URI rather than an id.
				String nuriUrl = book.getSecretTitle();
				
				if(Build.VERSION.SDK_INT <=4.2){
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(nuriUrl)));
				}else{ //Custom url scheme과 추가 데이터 전달
					// On this path the secret title is parsed as an intent: URI. Clearing the
					// component and selector and adding BROWSABLE makes the intent match like a
					// link from a browser rather than target a named component.
					Intent nuriIntent = Intent.parseUri(book.getSecretTitle(), Intent.URI_INTENT_SCHEME);
					nuriIntent.addCategory(Intent.CATEGORY_BROWSABLE);
					nuriIntent.setComponent(null);
					nuriIntent.setSelector(null);
					activity.startActivity(nuriIntent); 
				}
			}catch (Exception ex) {
				startMarket(activity, new Intent(Intent.ACTION_VIEW,  Uri.parse("market://details?id=com.nurimedia.nuribookrail"))); 
			}
		}else if(book.getComCode().equalsIgnoreCase("ALDI")){ // ALDI 알라딘
			try{	
				String url = "intent://view?user_id=" + sp.getLoginedUserName() + "&user_pw=" + sp.getLoginedUserName() + "&goods_id=" + book.getBookDetailId() + "&site_code=anyangsi#Intent;scheme=aladinelibrary;action=android.intent.action.VIEW;category=android.intent.category.BROWSABLE;package=kr.co.aladin.elibrary;end;";
				// The flag 1 is the value of Intent.URI_INTENT_SCHEME, so the intent: string is
				// parsed into an intent that carries its own scheme, action, category and target
				// package.
				activity.startActivity(Intent.parseUri(url, 1));
			}catch (Exception ex) {
				startMarket(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=kr.co.aladin.elibrary"))); 
			}
		}
	}
	 
 
	// A missing store app leaves nothing to open: the call is dropped instead of crashing.
	private static void startMarket(Activity activity, Intent intent){
		try{
			activity.startActivity(intent);
		}catch (ActivityNotFoundException anfe) {
		}
	}

	/**
	 * Encrypts str with the platform's default transformation for "AES", using the bytes of a
	 * fixed seed string as the key, which must be 16, 24 or 32 bytes long. The output is lowercase
	 * hex. Any failure, including a null str, is caught and yields an empty string.
	 */
	public static String getAES128encode(String str){ 
		String seed = "AES_KEY_PLACEHLD"; 
		String result = ""; 
		byte[] rawKey = seed.getBytes(); 
		SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES"); 
		try { 
			Cipher cipher = Cipher.getInstance("AES"); 
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec); 
			byte[] encrypted = cipher.doFinal(str.getBytes()); 
			result = byteArrayToHex(encrypted); 
			return result; 
		} catch (NoSuchAlgorithmException e) { 
			System.out.println("NoSuchAlgorithmException occured"); 
			result = ""; 
		} catch (Throwable e) { 
			result = ""; 
		} 
		return result; 
	} 

	/**
	 * Each byte is masked to the range 0 to 255, prefixed with "0" and cut to its last two
	 * characters, so 0x0A gives "0a" and 0xFF gives "0ff", which becomes "ff". Null or empty input
	 * returns null, not an empty string.
	 */
	public static String byteArrayToHex(byte[] ba) { 
		if (ba == null || ba.length == 0) { 
			return null; 
		} 
		StringBuffer sb = new StringBuffer(ba.length * 2); 
		String hexNumber; 

		for (int x = 0; x < ba.length; x++) { 
			hexNumber = "0" + Integer.toHexString(0xff & ba[x]); 
			sb.append(hexNumber.substring(hexNumber.length() - 2)); 
		} 
		return sb.toString(); 
	}

	/**
	 * Opens a vendor's reader with no book. Unlike ExternalViewerCall, every unlisted code reaches
	 * the final branch, so each call either starts a reader or tries a store listing.
	 */
	public static void openURL(Object act, String comCode){
		Activity activity;
		if(act instanceof Activity){
			activity = (Activity)act;
		}else{
			final Fragment fragment = (Fragment)act;
			activity = fragment.getActivity(); // 프래그먼트 호출 시 액티비티 새로 가져오기
		}

		if(comCode.equalsIgnoreCase("KYOB")){
			try{
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("kyobolibrary://")));
			}catch (Exception ex) {
				String packageName = "com.kyobobook.b2b.phone.startup";
				String    MARKET_REFERRER ="market://details?id=" + packageName;
				Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
				marketLaunch.setData(Uri.parse(MARKET_REFERRER ));
				startMarket(activity, marketLaunch);
			}
		}else if(comCode.equalsIgnoreCase("FXLI")){
			try{
				activity.startActivity(new Intent(Intent.ACTION_VIEW,  Uri.parse("bookcubeshelf://")));
			}catch (Exception ex) {
				String packageName = "com.bookcube.bookplayer";  
				String    MARKET_REFERRER ="market://details?id=" + packageName;
				Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
				marketLaunch.setData(Uri.parse(MARKET_REFERRER ));
				startMarket(activity, marketLaunch);
			}
		}else if(comCode.equalsIgnoreCase("OPMS")){ // mekia 
			try{
				activity.startActivity(new Intent(Intent.ACTION_VIEW,  Uri.parse("mekia://")));
			}catch (Exception ex) {
				String packageName = "org.mekia.android.ui";  
				String    MARKET_REFERRER ="market://details?id=" + packageName;
				Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
				marketLaunch.setData(Uri.parse(MARKET_REFERRER ));
				startMarket(activity, marketLaunch); 
			}
		}else if(comCode.equalsIgnoreCase("NURI")){ // NURI	누리미디어 북레일
			try{
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("nuriapp://nuri?service=bookrail")));
			}catch (Exception ex) {
				startMarket(activity, new Intent(Intent.ACTION_VIEW,  Uri.parse("market://details?id=com.nurimedia"))); 
			}
		}else{  // 그 외 업체는 epyrus 뷰어 호출
			try{	
				activity.startActivity(new Intent(Intent.ACTION_VIEW,  Uri.parse("epyrusmylib://main?")));
			}catch (Exception ex) {
				String packageName = "com.bmsoft.xdfplus";  
				String    MARKET_REFERRER ="market://details?id=" + packageName;
				Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
				marketLaunch.setData(Uri.parse(MARKET_REFERRER )); 
				startMarket(activity, marketLaunch);
			}
		}
	}
}
