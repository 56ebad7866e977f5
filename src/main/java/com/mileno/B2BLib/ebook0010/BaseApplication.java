/*
 * Application subclass that builds the library's shared controllers once at process start, settles
 * where downloads are stored, and supplies device and viewer details to callers. Every controller
 * field stays null until onCreate has run. The download folder is reset to internal storage on
 * each start and moved to the external card only when a card exists and the saved storage setting
 * asks for it. getMacAddress caches its answer in preferences and feeds getDeviceID, and
 * getAuthKey hashes that ID again together with the address.
 */
package com.mileno.B2BLib.ebook0010;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Message;

import androidx.core.content.ContextCompat;
import android.app.FragmentManager;

import com.mileno.B2BLib.ebook0010.base.BaseActivity;
import com.mileno.B2BLib.ebook0010.common.Api;
import com.mileno.B2BLib.ebook0010.common.Util;
import com.mileno.B2BLib.ebook0010.network.BookDownloadManager;
import com.mileno.B2BLib.ebook0010.network.CoverDownloadManager;
import com.mileno.B2BLib.ebook0010.storage.DbController;
import com.mileno.B2BLib.ebook0010.storage.SharedPreferenceController;
import com.mileno.B2BLib.ebook0010.utils.FileU;
import com.mileno.B2BLib.ebook0010.utils.U;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class BaseApplication extends Application implements Api.ApiListener{
    
	// Library property.
    private BookDownloadManager downloadManager;
    private CoverDownloadManager coverDownloadManager;
    private SharedPreferenceController sp;
    private DbController db;
    private ResourcesWrapper resourcesWrapper;
    private Api api;

    // Application property. 
    public static final String LOADING_NATIVE_LIBRARY = "PubtreeNative";
    public static final int MILENO_NOTIFICATION_ID = 111;	
	public static String DEFAULT_DOWNLOAD_FOLDER;
	public static String DEFAULT_EXTERNAL_DOWNLOAD_FOLDER;
	public static final String DOWNLOAD_FOLDER_NAME = "Download";	
	public static final boolean DEBUG_MODE = false ;
	public static final String DEFAULT_VIEWER_NAME = "Acme E-Book viewer for Android";
	public static final String DEFAULT_VIEWER_VERSION = "0.0.0.0";
	public static final String DEFAULT_OS_NAME = "Android" ;
	public static final String DEFAULT_ALGORITHM = "MD5";
	
	public static final String DEVICE_TYPE_TABLET = "T" ;
	public static final String DEVICE_TYPE_PHONE = "P" ;
	
	private ProgressDialog resetDialog=null;

	public static class ResourcesWrapper{
		private Resources resources;
		public ResourcesWrapper(Resources resources){
			this.resources = resources;
		}
		public int px(int id){
			return resources.getDimensionPixelSize(id);
		}
		public String s(int id){
			return resources.getString(id);
		}
		public String[] sa(int id){
			return resources.getStringArray(id);
		}
		public int i(int id){
			return resources.getInteger(id);
		}
		public int c(Context context, int id){
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){				
				return context.getResources().getColor(id);
			}else{				
				return context.getResources().getColor(id);
			}
		}		
		/**
		 * From API 21 the drawable comes through ContextCompat with the given context; older
		 * releases use the plain Resources call.
		 */
		public Drawable d(Context context, int id){
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
				return ContextCompat.getDrawable(context, id);
			} else{
				return context.getResources().getDrawable(id);
			}
		}
		public boolean b(int id){
			return resources.getBoolean(id);
		}
		/**
		 * The string resource must hold a whole number with an optional sign, such as "3600";
		 * anything else throws NumberFormatException.
		 */
		public long l(int id){
			return Long.parseLong(s(id));
		}
	}

    @Override
	public void onCreate() {
		super.onCreate();

		sp = new SharedPreferenceController(this.getApplicationContext());
		db = new DbController (this.getApplicationContext());
		resourcesWrapper = new ResourcesWrapper(getResources());
        // Api receives this object both as its context and as its listener; the listener callbacks
        // below give it no activity, no fragment manager and no message handling.
        api = new Api(this, this);
        downloadManager = new BookDownloadManager(this);
        coverDownloadManager = new CoverDownloadManager(this);

		// 내부 저장소 default값
		DEFAULT_DOWNLOAD_FOLDER = Util.getDefaultPath();
		// Internal storage is written first on every launch, so a path saved by an earlier run is
		// replaced unless the branch below restores the external one.
		sp.setDownloadDirectory(DEFAULT_DOWNLOAD_FOLDER);

		// With a card present, the external folder is the card path plus "/Download", and the
		// saved path moves there only if the storage setting reads "storage_external".
		if (FileU.isExistsExternalSDMemory(getApplicationContext())) {

			// 외부 SD 카드 default 위치가 잡혀있는 경우
			DEFAULT_EXTERNAL_DOWNLOAD_FOLDER = FileU.getExistsExternalSDMemory(getApplicationContext()) + "/" + DOWNLOAD_FOLDER_NAME;
			// 다운로드 경로 설정 값을 확인하여 현재까지 외부 SD 사용중이었으면 다운로드 경로 수정
			if(sp.getSettingStorage().equals("storage_external")){
				sp.setDownloadDirectory(DEFAULT_EXTERNAL_DOWNLOAD_FOLDER);
			}
		} else {		
			// Without a card, the external default becomes null, and a setting still naming
			// external storage is rewritten to internal so that the setting and the download path
			// agree.
			DEFAULT_EXTERNAL_DOWNLOAD_FOLDER = null;
			// 외부 SD 가 없는 경우 설정 값을 내부 저장소로 바꾸어 줌
			if(sp.getSettingStorage().equals("storage_external")){
				sp.setSettingStorage("storage_inner");
				sp.setDownloadDirectory(DEFAULT_DOWNLOAD_FOLDER);
			}
		}	
	}
	
	@Override
	public BaseActivity getApiActivity() {
		return null;
	}
	
	@Override
	public FragmentManager getApiFragmentManager() {
		return null;	
	}
	
	@Override
	public void handleApiMessage(Message msg) {
		
	}
	
	public SharedPreferenceController getSPController(){
         return sp;
    }
    public DbController getDBController(){
		return db;
	}
	public ResourcesWrapper getResourcesWrapper(){
		return resourcesWrapper;
	}
	public String getOSVersion(){
		return android.os.Build.VERSION.RELEASE;
	}
	public String getOSName(){
		return DEFAULT_OS_NAME;
	}
	/**
	 * Falls back to DEFAULT_VIEWER_VERSION only when the package manager cannot find this app's
	 * own package.
	 */
	public String getViewerVersion(){
		String versionName="";
		try {
			versionName= getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			versionName = DEFAULT_VIEWER_VERSION;
			e.printStackTrace();
		}
		return versionName;
	}
	public String getModelName(){
		return android.os.Build.MODEL;
	}
	public String getViewerName(){
		return DEFAULT_VIEWER_NAME;
	}
	public String getDeviceType(){
		String device_type = DEVICE_TYPE_PHONE;
		if (U.isTablet(getApplicationContext()))
			device_type = DEVICE_TYPE_TABLET;
		return device_type;
	}
	/**
	 * Joins three parts with commas, for example "Android,<viewer name>,<version name>".
	 */
	public String getUserAgentName(){
		return getOSName()+","+getViewerName()+","+getViewerVersion();
	}
	/**
	 * The Wi-Fi service is asked only while preferences hold no address, and its answer is then
	 * stored; a null answer is stored too, so the lookup repeats on the next call. If Wi-Fi is
	 * off, it is switched on for the read and switched off again afterwards.
	 */
	public String getMacAddress() {
		String macAddress = null;
		if(sp.getMacAddress() != null){
			macAddress = sp.getMacAddress();
		} else{
			WifiManager wifiman = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			if(wifiman.isWifiEnabled()){
				macAddress = wifiman.getConnectionInfo().getMacAddress();			
			}else{			
				wifiman.setWifiEnabled(true);
				macAddress = wifiman.getConnectionInfo().getMacAddress();	
				wifiman.setWifiEnabled(false);
			}
			sp.setMacAddress(macAddress);
		}
		return macAddress;
	}
	/**
	 * The digest input is ac_key, then the MAC address, then the upper-cased hardware serial,
	 * joined with no separator, and a null address enters as the text "null". The same inputs
	 * always give the same ID, and an empty string comes back only when MD5 is unavailable.
	 */
	public String getDeviceID(String ac_key){
		String firstString=Build.SERIAL.toUpperCase();
		firstString = ac_key + getMacAddress() + firstString;
				
		MessageDigest md;
		if(firstString != null) {
			byte[] bpara;
			bpara = firstString.getBytes();
			try {
				md = MessageDigest.getInstance(DEFAULT_ALGORITHM);
				md.reset();
				md.update(bpara);
				byte[] messageDigest = md.digest();  
				String device_id = Api.toHexString(messageDigest);

				return device_id;
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		}
		return "";
	} 
	
	/**
	 * Hashes the MAC address followed by getDeviceID(ac_key) and writes each byte as upper-case
	 * hex without padding. For example, 0x0A adds "A" while 0xFF adds "FF", so the key runs from
	 * 16 to 32 characters, and it is empty if MD5 is unavailable.
	 */
	public String getAuthKey(String ac_key){
		StringBuffer hexString = new StringBuffer();		
		String secondString = getMacAddress()+getDeviceID(ac_key);
		    
		MessageDigest md;
		try {
			md = MessageDigest.getInstance(DEFAULT_ALGORITHM);
		    md.update(secondString.getBytes());    
		    byte digest[] = md.digest();
		    for (byte aDigest : digest) {
		    	hexString.append(Integer.toHexString(0xFF & aDigest).toUpperCase());
		    }
		    return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return hexString.toString();
	}

	public CoverDownloadManager getCoverDownloadManager(){
        return coverDownloadManager;
    }
    public void clearData(){
    }
}
