/*
 * Wraps one DRM server object from the XSync DRM library behind a process-wide singleton and uses
 * it to open protected files, zip archives and sessions, to re-header downloaded books to a domain
 * and to install reading licenses. The constructor builds the server. closeServer stops and
 * releases it, and any runServer variant builds it again, while the plain delegating methods use
 * it directly. The license flows read the current license and check its type. If reading is not
 * allowed, they may re-header the file, then call an install method that sends an sp_pid= or sid=
 * parameter, retrying once under a longer timeout before putting back the default timeout. Install
 * results are written through the shared preference controller.
 */
package com.mileno.B2BLib.ebook0010.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.markany.drm.xsync.DRMFile;
import com.markany.drm.xsync.DRMServer;
import com.markany.drm.xsync.DRMSession;
import com.markany.drm.xsync.DRMZipFile;
import com.markany.drm.xsync.ErrorCode;
import com.markany.drm.xsync.LicenseData;
import com.markany.drm.xsync.LicenseResult;
import com.markany.drm.xsync.State;
import com.markany.drm.xsync.enXSyncVersions;
import com.mileno.B2BLib.ebook0010.common.Util;
import com.mileno.B2BLib.ebook0010.model.Book;
import com.mileno.B2BLib.ebook0010.storage.SharedPreferenceController;

public class DRMManager {
	/**
	 * Log tag shared by most of the license and install methods.
	 */
	String tag ="XSyncDRMManager";
	String deviceKey = "dev_key12345";
	String userId = "demo_user";
	/**
	 * Singleton holder; getInstance and delete both touch it under the DRMManager class lock.
	 */
	private static DRMManager drmManager = null;	
	
	private static final String INSTALL_PARAM	= "sid={0}";
	
	/**
	 * Kept so every runServer variant can rebuild the server with the same paths after closeServer
	 * has released it.
	 */
	String contentPath;
	String secureDbPath; 
	private static final String SECURE_DB_NAME	= "MAStorage.db";
	
	/**
	 * Null after closeServer until a runServer variant rebuilds it, so every method that calls it
	 * directly throws NullPointerException in that window.
	 */
	private DRMServer drmServer = null;
	private SharedPreferenceController spController = null;
	
	/**
	 * Domain used for both re-headering and runServer3 when a book's contents code is Y2PK
	 * (case-insensitive).
	 */
	private static final String LIB_DOMAIN_KNOU_OPEN	= "MILENO_OPLIB";
	
	public static class DRMException extends Exception {

		private static final long serialVersionUID = -3900633090855489755L;

		public static final int ERROR_SERVER_START_FAILED			= 0;
		public static final int ERROR_LICENSE_CHECK_FAILED			= 1;
		public static final int ERROR_NOT_DRM_FILE					= 2;
		
		/**
		 * Stays at ERROR_SERVER_START_FAILED only if the constructor were bypassed, because the
		 * constructor always overwrites it.
		 */
		private int errorCode = ERROR_SERVER_START_FAILED;
		public DRMException(int errorCode) {
			this.errorCode = errorCode;
		}
		
		/**
		 * Returns the name of the given DRM error code, or an empty string if it is unknown.
		 * @param context
		 * @param errorCode
		 * @return
		 */
		public static String getDRMErrorMessage(Context context, int errorCode) {
			// The result is the constant's own name, not localized text, so any code outside 0..2
			// falls through the switch and returns "".
			String errorMsg = "";
			Resources res = context.getResources();
			switch(errorCode) {
				case DRMException.ERROR_SERVER_START_FAILED:
					errorMsg = "ERROR_SERVER_START_FAILED";
					break;
				case DRMException.ERROR_LICENSE_CHECK_FAILED:
					errorMsg = "ERROR_LICENSE_CHECK_FAILED";
					break;
				case DRMException.ERROR_NOT_DRM_FILE:
					errorMsg = "ERROR_NOT_DRM_FILE";
					break;
			}
			return errorMsg;
		}
	}
	
    /**
     * Like setTimeServer and setTimeOut, this throws NullPointerException once closeServer has
     * released the server.
     */
    public boolean updateTime() throws NullPointerException {
    	return 	drmServer.UpdateTime();
    }
    
    public void setTimeServer(String url)  throws NullPointerException {
    	drmServer.SetTimeServer(url);
    }

    public void setTimeOut( int time, int interval)  throws NullPointerException {
    	drmServer.SetTimeOut(time,interval);
    }

	/**
	 * Client code read only once, in the constructor, so later changes to the stored value are not
	 * seen; getLicense2 builds its re-header domain from it.
	 */
	private String client = null;
	
	/**
	 * Order matters: the server must exist before the three time calls because each one delegates
	 * to it, and the time server is set before updateTime runs. The boolean from updateTime is
	 * ignored.
	 */
	private DRMManager(Context context) {
		spController = new SharedPreferenceController(context);
		client = spController.getClientCode();
    	
		contentPath = Util.getDefaultPath();
    	secureDbPath = Util.getDefaultPath() + SECURE_DB_NAME;
		
		// Same two paths as the fields, so a later rebuild in runServer points at the same content
		// folder and database.
		drmServer = new DRMServer( contentPath, Util.getDefaultPath()+ SECURE_DB_NAME );
		setTimeServer("http://www.csafer.net/XSync/RTCTimer/RTCTimer.asp");

		updateTime();
		// The 7000/3000 pair is the default that every install retry path puts back after its
		// temporary 12000/3000 timeout.
		setTimeOut(7000, 3000);
		
    }


    /**
     * Only the first call's context is used, to read preferences and build the server; later calls
     * return the cached instance and ignore their context.
     */
    public static synchronized DRMManager getInstance(Context context) {
    	if(drmManager == null) {
    		drmManager = new DRMManager(context);
    	}
    	return drmManager;
    }
    
    /**
     * Checks whether the DRM database is open.
     * @return true if the DB is open, false otherwise
     */
    public boolean isDBOpened(){
    	return drmServer.IsDBOpened();
    }
	
    /**
     * Set Device Key for DRM
     * @param deviceKey
     */
	public void setDeviceKey(String deviceKey) throws Exception {
		// The library call comes first, so if it throws, the cached field keeps its old value.
		drmServer.SetDeviceKey(deviceKey);
		this.deviceKey = deviceKey;
	}
	
	/**
	 * Set User ID for DRM
	 * @param userId
	 */
	public void setUserId(String userId) throws Exception {
		drmServer.SetUserID(userId);
		this.userId = userId;
	}

	/**
	 * Unlike openSession(String, String), this does not start the server first; it logs the
	 * current domain and path, then opens.
	 */
	public DRMFile openFile(String filePath) {
		// debug logging
		String ddd = drmServer.GetDomain();
		Log.d("drmdebug", ddd);
		Log.d("drmdebug", filePath);
		
		return drmServer.OpenFile(filePath);
	}
    
	public void closeFile(DRMFile file) {
		drmServer.CloseFile(file);
	}
	
	/**
	 * Path-based sessions always go through runServer first, which also rebuilds the server if
	 * closeServer released it.
	 */
	public DRMSession openSession(String filePath, String sessionOption) {
		try {
			// A failed start is only printed, and opening the session is still attempted. Starting
			// also resets the domain to MILENO_READING01.
			runServer();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return drmServer.OpenSession(filePath, sessionOption);
	}
	
	/**
	 * No runServer call here, so the server must already be started and have the wanted domain.
	 */
	public DRMSession openSession(DRMZipFile zipFile, String sessionOption) {
		return drmServer.OpenSession(zipFile, sessionOption);
	}
	
	public void closeSession(DRMSession session) {
		drmServer.CloseSession(session);
	}

	public DRMZipFile openZipFile(String filePath) {
		// debug logging
				String ddd = drmServer.GetDomain();
				Log.d("drmdebug", ddd);
				return drmServer.OpenZipFile(filePath);
	}
	
	public void closeZipFile(DRMZipFile zipFile) {
		// Zip files are released through the same CloseFile call as plain DRM files.
		drmServer.CloseFile(zipFile);
	}
	
    /**
     * Re-headers a downloaded PDF DRM file for the book's domain.
     * @param book    downloaded book
     * @return    true if the re-header succeeded, false otherwise
     */
    public boolean checkDownloadDRMFile(Book book) throws DRMException {
    	DRMFile       ServerCheckFile     = null;
    	boolean        isDRMStatus           = false;
    	
    	try {
    		if(!book.getFileExt().equalsIgnoreCase("pdf")) {
    			throw new DRMException(DRMException.ERROR_NOT_DRM_FILE);
    		}
    		
		// Opens the absolute path of the book file, whereas the zip variant opens
		// book.getFilePath().
		ServerCheckFile = drmServer.OpenFile(book.getBookFile().getAbsolutePath());
	   	 if(ServerCheckFile == null || !ServerCheckFile.IsDRMFile()) {
	            throw new DRMException(DRMException.ERROR_NOT_DRM_FILE);
	        }
	   	 
	   	 int reheaderRet = 0;
	   	 
	   	 // Domain split used by every re-header below: contents code Y2PK goes to the library
	   	 // domain and anything else to the fixed reading domain.
	   	 if(book.getContentsPV().equalsIgnoreCase("Y2PK")) {
	   	 	reheaderRet = ServerCheckFile.ReHeader(LIB_DOMAIN_KNOU_OPEN, book.getBookDetailId());
	   	 }else {
	   	 	reheaderRet = ServerCheckFile.ReHeader( "MILENO_READING01" , book.getBookDetailId());
	   	 }
	            
	        // Closing here and clearing the reference stops the finally block from closing the
	        // same handle a second time; if ReHeader throws, finally does the release instead.
	        if(ServerCheckFile != null) {
	            ServerCheckFile.Close();
	            ServerCheckFile.delete();
	            ServerCheckFile = null;
	        }
	        
	        // Only a re-header result of 0 counts as success; any other code gives false rather
	        // than an exception.
	        isDRMStatus = (reheaderRet == 0);
	    } catch(DRMException e) {
	        throw e;
	    } catch(Exception e) {
	    	e.printStackTrace();
	    	throw new DRMException(DRMException.ERROR_NOT_DRM_FILE);
	    } finally {
	        if(ServerCheckFile != null) {
	            ServerCheckFile.Close();
	            ServerCheckFile.delete();
	        }
	    }
	    return isDRMStatus;
	}
    
    /**
     * Re-headers a downloaded zip/epub DRM file for the book's domain.
     * @param book    downloaded book
     * @return    true if the re-header succeeded, false otherwise
     */
    public boolean checkDownloadDRMZipFile(Book book) throws DRMException {
    	DRMZipFile       serverCheckFile     = null;
    	boolean        isDRMStatus           = false;
    	
    	try {
    		// Both zip and epub go through the zip API; e.g. "EPUB" passes and "pdf" throws
    		// ERROR_NOT_DRM_FILE.
    		if(!book.getFileExt().equalsIgnoreCase("zip") && !book.getFileExt().equalsIgnoreCase("epub")) {
    			throw new DRMException(DRMException.ERROR_NOT_DRM_FILE);
    		}
    		
    		serverCheckFile = drmServer.OpenZipFile(book.getFilePath());
		   	 if(serverCheckFile == null || !serverCheckFile.IsDRMFile()) {
		            throw new DRMException(DRMException.ERROR_NOT_DRM_FILE);
		        }
		   	 
		   	 int reheaderRet = 0;
		   	 
		   	 if(book.getContentsPV().equalsIgnoreCase("Y2PK")) {
		   		reheaderRet = serverCheckFile.ReHeader(LIB_DOMAIN_KNOU_OPEN, book.getBookDetailId());
		   	 }else {
		   		reheaderRet = serverCheckFile.ReHeader( "MILENO_READING01" , book.getBookDetailId());
		   	 }
		            
		        // Same close-then-null step as the PDF variant, so finally does not release the
		        // handle twice.
		        if(serverCheckFile != null) {
		        	serverCheckFile.Close();
		        	serverCheckFile.delete();
		        	serverCheckFile = null;
		        }
		        
		        isDRMStatus = (reheaderRet == 0);
	    } catch(DRMException e) {
	        throw e;
	    } catch(Exception e) {
	    	e.printStackTrace();
	    	throw new DRMException(DRMException.ERROR_NOT_DRM_FILE);
	    } finally {
	        if(serverCheckFile != null) {
	        	serverCheckFile.Close();
	        	serverCheckFile.delete();
	        }
	    }
	    return isDRMStatus;
	}
    
    /** Returns true only for license types that allow reading. */
    public boolean checkLicenseData(LicenseData license) {
			
		boolean isSuccess=false;
		// Maps the license type to a read decision: term, unlimited and not-a-DRM-file give true;
		// every other type, including ones falling to default, gives false.
		switch(license.getLicenseType()) {

		case LICENSE_TERM:
		case LICENSE_UNLIMITED:
		case LICENSE_IS_NOT_DRM_FILE:
			isSuccess = true;
			break;
		case LICENSE_NO:
			isSuccess=false;
			break;
		case LICENSE_EXPIRED:
			isSuccess=false;
			break;
		default:
		}
		return isSuccess;
	}

	
    public boolean checkLicenseData(LicenseData license, Book book) {
			
		// Same mapping as the one-argument overload; the book does not change the outcome.
		boolean isSuccess=false;

		switch(license.getLicenseType()) {

		case LICENSE_TERM:
		case LICENSE_UNLIMITED:
		case LICENSE_IS_NOT_DRM_FILE:
			isSuccess = true;
			break;
		case LICENSE_NO:
			isSuccess=false;
			break;
		case LICENSE_EXPIRED:
			isSuccess=false;
			break;
		default:
			
		}

		return isSuccess;
	}
    
	// first pass may install a license, second pass does not install again
	public boolean getLicense(DRMSession session, Book book) throws Exception {
		getLicense(session, book, false);
		return getLicense(session, book, true);
	}
	
	public boolean getLicense(DRMFile serverCheckFile, Book book) throws Exception {
		getLicense(serverCheckFile, book, false);
		return getLicense(serverCheckFile, book, true);
	}
	
	public boolean getLicense2(DRMFile serverCheckFile, Book book) throws Exception {
		getLicense2(serverCheckFile, book, false);
		return getLicense2(serverCheckFile, book, true);
	}
	
	public boolean getLicense(DRMZipFile zipFile, Book book) throws Exception {
		getLicense(zipFile, book, false);
		return getLicense(zipFile, book, true);
	}
	
	public boolean getLicense2(DRMZipFile zipFile, Book book) throws Exception{
		getLicense2(zipFile, book, false);
		return getLicense2(zipFile, book, true);
	}
	
	/**
	 * Installs a license for the session; on a download timeout it retries once with a longer timeout.
	 * @param session           DRM Lib session
	 * @param book              book to license
	 * @param retry             true to skip installing
	 * @throws Exception
	 * @return true if the retried install succeeded
	 */
	public boolean getLicense(DRMSession session, Book book, boolean retry) throws Exception {
		boolean bRet = false;
		
		// The license is read into this object but not inspected; on the first pass the install is
		// attempted regardless.
		LicenseData license = new LicenseData();
		session.GetLicense(license);
		if(!retry) {
			// sp_pid is true only when the contents code is neither Y2BK nor Y2PK, e.g. Y2BK with
			// book id 42 sends "sid=42" and any other code sends "sp_pid=42".
			int res = installLicense(session, book.getBookId(), !book.getContentsPV().equalsIgnoreCase("Y2BK") && !book.getContentsPV().equalsIgnoreCase("Y2PK") );
			if(ErrorCode.E_DRM_OK.swigValue() != res) {
				// Only the download-timeout code triggers the second attempt; any other non-OK
				// code is left as is.
				if(ErrorCode.E_DRM_SESSION_DLMANAGER_DOWNLOAD_TIMEOUT == ErrorCode.swigToEnum(res)) {
					// retry once with a longer timeout
					drmServer.SetTimeOut(12000, 3000);
					int res2 = installLicense(session, book.getBookId(), !book.getContentsPV().equalsIgnoreCase("Y2BK") && !book.getContentsPV().equalsIgnoreCase("Y2PK") ); 
					if(res2 == ErrorCode.E_DRM_OK.swigValue()) bRet = true;
					// Goes back to the defaults through setTimeOut, which delegates to the same
					// server.
					setTimeOut(7000, 3000);
				}
			}
		}
		// The license is always non-null here; delete releases the library's object.
		if(license!= null)
			license.delete();
		return bRet;
	}
	
	/**
	 * Checks the license of a DRM file and installs one if it is missing.
	 * @param file
	 * @param book
	 * @param retry
	 * @return
	 * @throws Exception
	 */
	public boolean getLicense(DRMFile file, Book book, boolean retry) throws Exception {
		boolean bRet = false;
		
		LicenseData license = new LicenseData();
		file.GetLicense(license);
		// A license that already allows reading skips both re-header and install, so the second
		// pass of the wrapper simply re-reads it.
		bRet = checkLicenseData(license, book);
		
		if(!bRet && !retry) {
			int drmres;
			// Re-headers only version 2.5 files that report they need it; its return value does
			// not decide whether the install runs.
			if(enXSyncVersions.E_XSYNCV25_0 == file.getDrmType() && file.NeedReHeader() ){
				// Y2PK books go to the library domain and all other books go to MILENO_READING01,
				// the same split used by checkDownloadDRMFile.
				if(book.getContentsPV().equalsIgnoreCase("Y2PK")) {
					drmres = file.ReHeader(LIB_DOMAIN_KNOU_OPEN, book.getBookDetailId());
				}else {
					drmres = file.ReHeader( "MILENO_READING01" , book.getBookDetailId());
				}
			}
			
			// File and zip installs send the book's secret title, whereas the session install
			// sends the numeric book id.
			int res = installLicense(file, book.getSecretTitle(), !book.getContentsPV().equalsIgnoreCase("Y2BK") && !book.getContentsPV().equalsIgnoreCase("Y2PK")  ); 
			if(ErrorCode.E_DRM_OK.swigValue() != res){	
				if(ErrorCode.E_DRM_SESSION_DLMANAGER_DOWNLOAD_TIMEOUT == ErrorCode.swigToEnum(res)) {
					// retry once with a longer timeout
					drmServer.SetTimeOut(12000, 3000);

					int res2 = installLicense(file, book.getSecretTitle(), !book.getContentsPV().equalsIgnoreCase("Y2BK") && !book.getContentsPV().equalsIgnoreCase("Y2PK") ); 
					if(res2 == ErrorCode.E_DRM_OK.swigValue()) bRet = true;
					setTimeOut(7000, 3000);
				}
			}
		}
		
		if(license!= null)
			license.delete();
		return bRet;
	}
	
	/**
	 * Unlike getLicense, any non-zero install result, not only a timeout, triggers the retry, and
	 * the install always uses the sp_pid= form.
	 */
	public boolean getLicense2(DRMFile file, Book book, boolean retry) throws Exception {
		boolean bRet = false;
		
		LicenseData license = new LicenseData();
		file.GetLicense(license);
		bRet = checkLicenseData(license, book);

		if(!bRet && !retry) {
			// installLicense2 also stores the server's description in preferences, so the retry
			// below overwrites the first attempt's message.
			int res = installLicense2(file, book.getSecretTitle());
			//might have gotten license, but failed for several reasons
			Log.d(tag, "installLicense2! - retry once[" + res + "]");
		
			if(res != 0) {
				Log.d(tag, "Receiving License timed-out! - retry once");
				drmServer.SetTimeOut(12000, 3000);
				
				// The domain is built from the client code read once in the constructor, e.g.
				// client "ABC" gives "MILENO_ABC@MILENO". A null client gives
				// "MILENO_null@MILENO".
				int drmres = file.ReHeader("MILENO_" + client + "@MILENO", book.getBookDetailId());
				Log.d("test", "reheaderRet: " + ErrorCode.swigToEnum(drmres) + ", " + drmres);
				
				res = installLicense2(file, book.getSecretTitle());
				if(res == 0) { bRet = true; } else { bRet = false; }
				// Puts back the default timeout by calling the server directly, with the same
				// values as setTimeOut.
				drmServer.SetTimeOut(7000, 3000);
			}
		}
		
		if(license!= null)
			license.delete();
		return bRet;
	}
	
	
	/**
	 * Checks the license of a DRM zip file and installs one if it is missing.
	 * @param serverCheckFile   DRM zip file
	 * @param book              book to license
	 * @param retry             true to skip installing
	 * @throws Exception
	 * @return true if the license allows reading
	 */
	public boolean getLicense(DRMZipFile serverCheckFile, Book book, boolean retry) throws Exception {
		boolean bRet = false;
		
		LicenseData license = new LicenseData();
		serverCheckFile.GetLicense(license);
		Log.d("SRman", "Status : " + retry + " | LicenseData[" + license.getLicenseType() + "] License Value["  + license.getReadable());
		
		// A readable license only has its type read here; the decision is made by checkLicenseData
		// below.
		if(license.getReadable()) {
			license.getLicenseType();
		} else {
			// For an unreadable license, each known type logs the fields that explain it, such as
			// start and end dates for expired or term problems.
			switch(license.getLicenseType()) {
			case LICENSE_NO:
				Log.d(tag, "LICENSE_NO");
				break;
			case LICENSE_EXPIRED:
				Log.d(tag, "LICENSE_EXPIRED");
				Log.d(tag, "Start Date : "+ license.getStartDate());
				Log.d(tag, "End Date : "+ license.getEndDate());
				break;
			case LICENSE_INVALID_VERSION:
				Log.d(tag, "LICENSE_INVALID_VERSION");
				Log.d(tag, "version: " + license.getVersion());
				break;
			case LICENSE_INVALID_DOMAIN:
				Log.d(tag, "LICENSE_INVALID_DOMAIN");
				Log.d(tag, "domain: " + license.getDomain());
				break;
			case LICENSE_INVALID_UID:
				Log.d(tag, "LICENSE_INVALID_UID");
				Log.d(tag, "userID: " + license.getUID());
				break;
			case LICENSE_INVALID_DEVICE_KEY:
				Log.d(tag, "LICENSE_INVALID_DEVICE_KEY");
				Log.d(tag, "deviceKey: " + license.getDeviceKey());
				break;
			case LICENSE_INVALID_TERM:
				Log.d(tag, "LICENSE_INVALID_TERM");
				Log.d(tag, "Start Date : "+ license.getStartDate());
				Log.d(tag, "End Date : "+ license.getEndDate());
				break;
			case LICENSE_ROLLBACK:
				Log.d(tag, "LICENSE_ROLLBACK");
				Log.d(tag, "Start Date : "+ license.getStartDate());
				Log.d(tag, "End Date : "+ license.getEndDate());
				break;
			case LICENSE_TERM_NOT_YET_STARTED:
				Log.d(tag, "LICENSE_TERM_NOT_YET_STARTED");
				Log.d(tag, "Start Date : "+ license.getStartDate());
				Log.d(tag, "End Date : "+ license.getEndDate());
				break;
			case LICENSE_INVALID:
				Log.d(tag, "LICENSE_INVALID");
				Log.d(tag, "version: " + license.getVersion());
				Log.d(tag, "userID: " + license.getUID());
				Log.d(tag, "deviceKey: " + license.getDeviceKey());
				Log.d(tag, "Start Date : "+ license.getStartDate());
				Log.d(tag, "End Date : "+ license.getEndDate());
				Log.d(tag, "Description: " + license.getDescription());
				break;

			default:
				license.delete();
				license = null;
				break;
			}
		}
		// Uses the one-argument overload, so the same three types allow reading.
		bRet = checkLicenseData(license);

		if(!bRet && !retry) {

			int drmres;
			if(enXSyncVersions.E_XSYNCV25_0 == serverCheckFile.getDrmType() && serverCheckFile.NeedReHeader() ) {
				if(book.getContentsPV().equalsIgnoreCase("Y2PK")) {
					drmres = serverCheckFile.ReHeader(LIB_DOMAIN_KNOU_OPEN, book.getBookDetailId());
				}else {
					drmres = serverCheckFile.ReHeader( "MILENO_READING01" , book.getBookDetailId());
				}
				Log.d("sangsang", "reheaderRet: " + ErrorCode.swigToEnum(drmres) + ", " + drmres);
			}
	
			// installLicense already wrote the server description to preferences; on failure, the
			// next line overwrites it with the numeric code.
			int res = installLicense( serverCheckFile, book.getSecretTitle(),  !book.getContentsPV().equalsIgnoreCase("Y2BK")  && !book.getContentsPV().equalsIgnoreCase("Y2PK")  );
			
			Log.d("sangsang", "installResult: " + res+"SERVER : "+drmServer.GetDomain()+"enXSyn : "+enXSyncVersions.values());
			if(res != 0) {
				// The code is stored as text, e.g. a result of 5 is saved as "5"; a retry then
				// replaces it with the retry's description.
				spController.setDrmResultMessage( String.valueOf(res) );
				// Only result 21 gets the longer-timeout retry; any other non-zero result ends
				// with false.
				if(res == 21 ) {
					// retry once with a longer timeout
					drmServer.SetTimeOut(12000, 3000);
					res = installLicense( serverCheckFile, book.getSecretTitle(), !book.getContentsPV().equalsIgnoreCase("Y2BK") && !book.getContentsPV().equalsIgnoreCase("Y2PK") );
					if(res == 0) { bRet = true; } else { bRet = false; }
					drmServer.SetTimeOut(7000, 3000);
				}
				else bRet = false;
			}
		}
		if(license!= null)
			license.delete();
		return bRet;
	}
	
	/**
	 * Unlike getLicense for zip files, the readable branch decides the result itself, and the
	 * install always uses the sp_pid= form.
	 */
	public boolean getLicense2(DRMZipFile serverCheckFile, Book book, boolean retry) throws Exception {
		boolean bRet = false;
		
		LicenseData license = new LicenseData();
		serverCheckFile.GetLicense(license);
		if(license.getReadable()) {	
			Log.d("SRman", "LAURL : " + license.getLAURL());
			switch(license.getLicenseType()) {
			case LICENSE_TERM:
				Log.d(tag, "LICENSE_TERM");
				Log.d(tag, "Start Date : "+ license.getStartDate());
				Log.d(tag, "End Date : "+ license.getEndDate());
				
				bRet = true;
				break;
			case LICENSE_UNLIMITED:
				Log.d(tag, "LICENSE_UNLIMITED");
				bRet = true;
				break;
			case LICENSE_IS_NOT_DRM_FILE:
				Log.d(tag, "LICENSE_IS_NOT_DRM_FILE");
				bRet = true;
				break;
			case LICENSE_NO:
				Log.d(tag, "LICENSE_NO");
				bRet = false;
				break;
			case LICENSE_EXPIRED:
				Log.d(tag, "LICENSE_EXPIRED");
				bRet = false;
				break;
			case LICENSE_INVALID_VERSION:
				Log.d(tag, "LICENSE_INVALID_VERSION");
				bRet = false;
				break;
			case LICENSE_INVALID_DOMAIN:
				Log.d(tag, "LICENSE_INVALID_DOMAIN");
				bRet = false;
				break;
			case LICENSE_INVALID_UID:
				Log.d(tag, "LICENSE_INVALID_UID");
				bRet = false;
				break;
			case LICENSE_INVALID_DEVICE_KEY:
				Log.d(tag, "LICENSE_INVALID_DEVICE_KEY");
				bRet = false;
				break;
			case LICENSE_INVALID_TERM:
				Log.d(tag, "LICENSE_INVALID_TERM");
				bRet = false;
				break;
			case LICENSE_ROLLBACK:
				Log.d(tag, "LICENSE_ROLLBACK");
				Log.d(tag, "Start Date : "+ license.getStartDate());
				Log.d(tag, "End Date : "+ license.getEndDate());
				
				bRet = false;
				break;
			default:
				Log.d(tag, "LICENSE_NONE_MATCHED");
				bRet = false;
				break;
			}
		} else {
			Log.d(tag, "-- License is not readable -- type: " + license.getLicenseType());
			Log.d(tag, "-- License is not readable -- domain: " + license.getDomain());
			
			// On the second pass an unreadable license returns false at once; on the first pass
			// bRet stays false, so the install below runs.
			if(true == retry) {
				Log.d(tag, "License acquisition failed");
				
				license.delete();
				return false;
			}
		}
		
		if(!bRet && !retry) {
			int res = installLicense2(serverCheckFile, book.getSecretTitle());

			Log.d(tag, "installLicense2! - retry once[" + res + "]");
		
			if(res != 0) {
				Log.d(tag, "Receiving License timed-out! - retry once");
				drmServer.SetTimeOut(12000, 3000);
				
				// Moves the file to the client domain before the second install, e.g. client "ABC"
				// gives "MILENO_ABC@MILENO".
				int drmres = serverCheckFile.ReHeader("MILENO_" + client + "@MILENO", book.getBookDetailId());
				Log.d("test", "reheaderRet: " + ErrorCode.swigToEnum(drmres) + ", " + drmres);
				
				res = installLicense2(serverCheckFile, book.getSecretTitle());
				if(res == 0) { bRet = true; } else { bRet = false; }
				drmServer.SetTimeOut(7000, 3000);
			}
		}
		
		if(license!= null)
			license.delete();
		return bRet;
	}



	/**
	 * 
	 * @param session DRM session to install the license into
	 * @param bookid book id sent to the license server
	 * @param sp_pid true to send "sp_pid=", false to send "sid="
	 * @return
	 */
	public int installLicense(DRMSession session, long bookid, boolean sp_pid) {
		// The prefix follows sp_pid, e.g. bookid 42 with sp_pid false sends "sid=42". The raw
		// library return code is passed back unchanged.
		LicenseResult result = new LicenseResult();
		int ret = session.InstallLicense(result, (sp_pid ? "sp_pid=" : "sid=") + Long.toString(bookid));
		if(result!= null)
			result.delete();
		return ret;
	}

	/**
	 * 
	 * @param serverCheckFile DRM file to install the license into
	 * @param bookDetailID id sent to the license server
	 * @param sp_pid true to send "sp_pid=", false to send "sid="
	 * @return
	 */
	public int installLicense(DRMFile serverCheckFile, String bookDetailID, boolean sp_pid) {
		LicenseResult result = new LicenseResult(); 
		// Same parameter format as the session overload, but with a string id appended as is.
		int ret = serverCheckFile.InstallLicense(result, (sp_pid ? "sp_pid=" : "sid=") + bookDetailID);
		if(result!= null)
			result.delete();
		return ret;
	}
	
	/**
	 * @param serverCheckFile DRM File
	 * @param bookDetailID Book SecretTitle
	 * @return
	 */
	public int installLicense2(DRMFile serverCheckFile, String bookDetailID) {
		// Always sends the sp_pid= form, and stores the server description in preferences whether
		// or not the install succeeded.
		LicenseResult result = new LicenseResult(); 
		String params = "sp_pid=" + bookDetailID;
		Log.d(tag, "-- Install License -- [" + params +"]");
		int res = serverCheckFile.InstallLicense(result, params);
		if(res != 0){
			System.out.println("Server Error code : " + result.getErrCode() );
			System.out.println("Server Error Result : " +  result.getResult()  );
			System.out.println("Server Error Description : " +  result.getDescription()  );
		}
		spController.setDrmResultMessage(result.getDescription());
		if(result!= null)
			result.delete();
		return res;
	}
	
	public int installLicense(DRMZipFile serverCheckFile,String bookDetailID, boolean sp_pid ) {
		LicenseResult result = new LicenseResult(); 
		// Logs the exact parameter, then saves the server description to preferences on both
		// success and failure.
		String params = (sp_pid ? "sp_pid=" : "sid=") + bookDetailID;
		Log.d("drmdebug", params);
		int res = serverCheckFile.InstallLicense(result, params);
		if(res != 0){
			System.out.println("Server Error code : " + result.getErrCode() );
			System.out.println("Server Error Result : " + result.getResult()  );
			System.out.println("Server Error Description : " +  result.getDescription() );
		} else {
			System.out.println("Server Result : " + result.getResult()  );
			System.out.println("Serever Description : " +  result.getDescription() );
		}
		spController.setDrmResultMessage(result.getDescription());
		if(result!= null)
			result.delete();
		return res;
	}
	
	public int installLicense2(DRMZipFile serverCheckFile, String bookDetailID ) {
		LicenseResult result = new LicenseResult(); 
		// Same as the DRMFile installLicense2: always the sp_pid= form, with the description saved
		// whatever the result.
		String params = "sp_pid=" + bookDetailID;
		Log.d(tag, "-- Install License -- [" + params +"]");
		int res = serverCheckFile.InstallLicense(result, params);
		if(res != 0){
			System.out.println("Server Error code : " + result.getErrCode() );
			System.out.println("Server Error Result : " +  result.getResult()  );
			System.out.println("Server Error Description : " +  result.getDescription()  );
		}
		spController.setDrmResultMessage(result.getDescription());
		if(result!= null)
			result.delete();
		return res;
	}

	/**
	 * Starts the DRM server, creating it if needed, and sets the reading domain.
	 * @throws Exception
	 */
	public boolean runServer() throws Exception {
	    // Rebuilds the server if closeServer released it. SetDomain runs even when Start returned
	    // false, and the return value reports only Start.
	    boolean ret = false;
	    if (drmServer != null) {
	    	ret = drmServer.Start(30000,31000);
	    } else {
	    	drmServer = new DRMServer(contentPath, secureDbPath );
	    	ret = drmServer.Start(30000,31000);
	    }
	    
	    drmServer.SetDomain( "MILENO_READING01" );

	    return ret;
	}

	
	/*
	 * Starts the DRM server with the library domain.
	 */
	public boolean runServer3() throws Exception {
	    // Same start logic as runServer, but sets the library domain and logs it.
	    boolean ret = false;
	    if (drmServer != null) {
	    	ret = drmServer.Start(30000,31000);
	    } else {
	    	drmServer = new DRMServer(contentPath, secureDbPath );
	    	ret = drmServer.Start(30000,31000);
	    }
	    
	    drmServer.SetDomain( LIB_DOMAIN_KNOU_OPEN );
	    
	    String asdf = drmServer.GetDomain();
	    Log.d("drmdebug", asdf);
	    
	    return ret;
	}
	
	/**
	 * Starts the DRM server, creating it if needed, without changing the domain.
	 * @throws Exception
	 */
	public boolean runServer2() throws Exception {
	    // Leaves whatever domain was last set on the server, which after a rebuild is the
	    // library's own default.
	    boolean ret = false;
	    if (drmServer != null) {
	    	ret = drmServer.Start(30000,31000);
	    } else {
	    	drmServer = new DRMServer(contentPath, secureDbPath );
	    	ret = drmServer.Start(30000,31000);
	    }
	    
	    return ret;
	}

	
	/**
	 * Stops and releases the DRM server.
	 * @return
	 */
	public boolean closeServer() {
		// Stop is called before the native object is deleted, and a second call returns false
		// because the reference is already null.
		boolean ret = false;
    	if(drmServer != null) {
    		ret = drmServer.Stop();
    		drmServer.delete();
    		drmServer = null;
    	}
    	return ret;
	}
	
	public int getLastErrorCode(){
		// Reports the server's last error; like the other delegates, it throws
		// NullPointerException after closeServer.
		return drmServer.GetLastErrorCode();
	}
	
	public String getLastErrorStr(){
		return drmServer.GetLastErrorString();
	}
	
    public State getState() {
    	return drmServer.GetState();
    }
    
    /**
     * Clears the singleton only if it still points at this object, so the next getInstance builds
     * a fresh manager and server.
     */
    public void delete(){
    	closeServer();
    	synchronized (DRMManager.class) {
    		if (drmManager == this) drmManager = null;
    	}
    }
    
	@Override
	protected void finalize() {
		delete();
	}
	
	public boolean updateTime(String timeServerURL) throws Exception {
		return false;
    }
}
