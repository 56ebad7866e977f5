/*
 * Wraps a DRM server from the xsync library so the app can open protected books as PDF files,
 * zip/epub packages or sessions after checking and, when needed, installing a license. A runServer
 * variant must run first: it creates drmServer and sets serverStarted, which every open method
 * checks before touching the server. Each open method checks the input, asks the server for a DRM
 * object, then runs a license check twice, first with flag false to install a license and then
 * with flag true to read the result. Failures surface as DRMException codes, which
 * getDRMErrorMessage maps to string resources, and closeServer stops and releases the server.
 */
package com.mileno.B2BLib.ebook0010.common;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.markany.drm.xsync.DRMFile;
import com.markany.drm.xsync.DRMServer;
import com.markany.drm.xsync.DRMSession;
import com.markany.drm.xsync.DRMSessionCallBack;
import com.markany.drm.xsync.DRMZipFile;
import com.markany.drm.xsync.LicenseData;
import com.markany.drm.xsync.LicenseResult;
import com.markany.drm.xsync.enXSyncVersions;
import com.mileno.B2BLib.ebook0010.R;
import com.mileno.B2BLib.ebook0010.model.Book;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;

/**
 * NEW DRM Util
 */
public class DRMUtil {

    /**
     * Log tag for the license-status lines written by getLicense and getLicense2.
     */
    String tag = "NewSRman";
	
	/**
	 * Timeouts in milliseconds: 7000 ms is the normal connect timeout, 12000 ms the longer connect
	 * timeout used only while a license install is retried, and 3000 ms the normal IO timeout.
	 */
	private static final int CONNECTION_TIME_OUT = 7 * 1000;
	private static final int CONNECTION_TIME_OUT_LONG = 12 * 1000;
	private static final int IO_TIME_OUT = 3 * 1000;

	/**
	 * Port bounds passed to DRMServer.Start by every runServer variant.
	 */
	private static final int PORT_BEGIN = 30000;
	private static final int PORT_END = 31000;

	private static final String TIME_SERVER = "http://www.csafer.net/XSync/RTCTimer/RTCTimer.asp";

	/**
	 * Appended to Util.getDefaultPath() with no separator added, so the secure store sits beside
	 * the server's working directory.
	 */
	private static final String SECURE_DB_NAME = "MAStorage.db";

    /**
     * Domain set on the server by runServer3, and used as the reheader domain for books whose
     * company code is Y2PK.
     */
    private static final String LIB_DOMAIN_KNOU_OPEN = "MILENO_OPLIB";

	/**
	 * Checked exception carrying one of three codes; the open methods turn every other exception
	 * into ERROR_NOT_DRM_FILE, so callers only ever see these codes.
	 */
	public static class DRMException extends Exception {
		
		private static final long serialVersionUID = -3900633090855489755L;
		
		public static final int ERROR_SERVER_START_FAILED = 0;
		public static final int ERROR_LICENSE_CHECK_FAILED = 1;
		public static final int ERROR_NOT_DRM_FILE = 2;
		
		private int errorCode;
		
		public DRMException(int errorCode) {
			this.errorCode = errorCode;
		}
		
		public int getErrorCode() {
			return errorCode;
		}
		
		/**
		 * An unknown code matches no case and yields an empty message rather than an exception.
		 */
		public static String getDRMErrorMessage(Context context, int errorCode) {
			String message = "";
			
			Resources resources = context.getResources();
			
			switch (errorCode) {
				case DRMException.ERROR_SERVER_START_FAILED:
					message = resources.getString(R.string.message_drm_error_server_start_failed);
					break;
	
				case DRMException.ERROR_LICENSE_CHECK_FAILED:
					message = resources.getString(R.string.message_drm_error_license_check_failed);
					break;
	
				case DRMException.ERROR_NOT_DRM_FILE:
					message = resources.getString(R.string.message_drm_error_not_drm_file);
					break;
			}
			
			return message;
		}
	}

	//실제 암호화된 파일..
	public static class DRMInputStream extends InputStream {
		
	    /**
	     * Input stream over one decrypted DRMFile; the stream owns the file and frees its native
	     * object on close.
	     */
	    private DRMFile drmFile;
	    
	    public DRMInputStream(DRMFile drmFile) {
	        this.drmFile = drmFile;
	    }
	    /**
	     * Reads one byte through a one-element buffer.
	     */
	    @Override
	    public int read() throws IOException {
	        byte[] b = new byte[1];
	        drmFile.Read(b);
	        return b[0];
	    }
	    /**
	     * End of stream is reported when the stream was already closed or the file position equals
	     * its length; a Read that returns zero or less is also mapped to -1.
	     */
	    @Override
	    public int read(byte[] b) throws IOException {
			if (drmFile == null) {
				return -1;
			}
			
			if (drmFile.Tell() == drmFile.GetLength()) {
				return -1;
			}
	        int length = 0;
			length = (int) drmFile.Read(b);

	        if (length > 0) {
				return length;
			}
	        
			return -1;
		}
	    /**
	     * Closes and deletes the native file, then nulls the field so a second close does nothing
	     * and read(byte[]) returns -1.
	     */
	    @Override
	    public void close() throws IOException {
	        super.close();
			if (drmFile != null) {
				drmFile.Close();
				drmFile.delete();
				drmFile = null;
			}
		}
	}

	//drm 서버 시작
	private DRMServer drmServer = null;

	//실제 암호화된 파일..
    public DRMInputStream openDRMFile(Book book, String userId) throws DRMException {
        // Opens a protected PDF and returns a stream over its decrypted content. The extension
        // check is case-insensitive, so "PDF" passes while "epub" fails with ERROR_NOT_DRM_FILE.
        // All failures are collected in drmException and thrown from a single point after the try.
        DRMInputStream drmInputStream = null;
        DRMException drmException = null;

        try {
	    	if ("pdf".equalsIgnoreCase(book.getFileExt()) == false) {
	    		throw new DRMException(DRMException.ERROR_NOT_DRM_FILE);
	    	}
	    	
	    	//라이선스 체크...
	    	if (serverStarted == false) {
	    		throw new DRMException(DRMException.ERROR_SERVER_START_FAILED);
	    	}

	        DRMFile drmFile = drmServer.OpenFile(book.getFilePath());
	        
	        if ((drmFile == null) || (drmFile.IsDRMFile() == false)) {
	        	throw new DRMException(DRMException.ERROR_NOT_DRM_FILE);
	        }

	        // First pass may install a license but never reports success even when the install
	        // works, so its result is ignored and the second pass decides.
	        getLicense(DRM_FILE, drmFile, false, book, userId);
	        
	        if (getLicense(DRM_FILE, drmFile, true, book, userId) == false) {
	        	throw new DRMException(DRMException.ERROR_LICENSE_CHECK_FAILED);
	        }

	        drmInputStream = new DRMInputStream(drmFile);
        } catch (DRMException e) {
	    	drmException = e;
	    } catch (Exception e) {
	    	drmException = new DRMException(DRMException.ERROR_NOT_DRM_FILE);
	    }
	    
	    if (drmException != null) {
	    	throw drmException;
	    }
	    
        return drmInputStream;
    }

    /**
     * Null-safe; any error while closing is printed and swallowed.
     */
    public void closeDRMFile(DRMInputStream drmInputStream) {
    	try {
            if (drmInputStream != null) {
            	drmInputStream.close();
            }
        } catch (Exception e) {
            System.out.println("예외 발생");
        }
    }
    
    /**
     * Type tags telling getLicense and installLicense which wrapper class to cast the untyped
     * drmObject to.
     */
    private static final int DRM_FILE = 1;
	private static final int DRM_ZIP_FILE = 2;
	private static final int DRM_SESSION = 3;
	
	/**
	 * Opens a protected zip or epub package and returns the zip handle itself rather than a
	 * stream. Books whose company code is eKPC or KPC go through getLicense2; all others go
	 * through getLicense.
	 */
	public DRMZipFile openDRMZipFile(Book book, String userId) throws DRMException {
    	DRMZipFile drmZipFile = null;
	    DRMException drmException = null;
	    
	    try {

			Log.d("SRman", "SERVER : " + drmServer.GetDomain());

	    	if (("zip".equalsIgnoreCase(book.getFileExt()) == false) &&
	    		("epub".equalsIgnoreCase(book.getFileExt()) == false)) {
	    		throw new DRMException(DRMException.ERROR_NOT_DRM_FILE);
			}
	    	
	    	//라이선스 체크... 할 때 drmServer가 살아 있는지 확인.
	    	if (serverStarted == false) {
	    		throw new DRMException(DRMException.ERROR_SERVER_START_FAILED);
	    	}
	    	
	        drmZipFile = drmServer.OpenZipFile(book.getFilePath());
	        
	        if ((drmZipFile == null) || (drmZipFile.IsDRMFile() == false)) {
	        	throw new DRMException(DRMException.ERROR_NOT_DRM_FILE);
	        }

			boolean isValid = false;

			Log.i("drmdev",book.getComCode());

			// Company codes are compared case-insensitively, so "kpc" takes the getLicense2 path
			// too.
			if(book.getComCode().equalsIgnoreCase("eKPC")||book.getComCode().equalsIgnoreCase("KPC")){

				Log.d("SRman", "start getLicense2");
				// Install pass; its result is overwritten by the confirming pass on the next line.
				getLicense2(drmZipFile, false,book,userId);
				Log.d("SRman", "start getLicense2 - retry~~");
				isValid = getLicense2(drmZipFile, true,book,userId);
			}else{
		        getLicense(DRM_ZIP_FILE, drmZipFile, false, book, userId);
		        isValid = getLicense(DRM_ZIP_FILE, drmZipFile, true, book, userId);
			}

	        if (isValid == false) {
	        	throw new DRMException(DRMException.ERROR_LICENSE_CHECK_FAILED);
	        }
	    } catch (DRMException e) {
	    	drmException = e;
	    } catch (Exception e) {
	    	drmException = new DRMException(DRMException.ERROR_NOT_DRM_FILE);
	    }

	    if (drmException != null) {
	    	throw drmException;
	    }

	    return drmZipFile;
	}

    /**
     * Close then delete releases the native zip object; any error is printed and swallowed.
     */
    public void closeDRMZipFile(DRMZipFile drmZipFile) {
    	try {
    		if (drmZipFile != null) {
            	drmZipFile.Close();
            }
    		drmZipFile.delete();
        } catch (Exception e) {
            System.out.println("error occured");
        }
    }

    /**
     * Rewrites the header of the file at filePath to the fixed reading domain with the book detail
     * id. It does not check serverStarted, and the result code is only logged, never thrown.
     */
    public void reheadForAudio(Book book, String filePath) throws DRMException {
		DRMFile drmFile = drmServer.OpenFile(filePath);

		int reheaderRet = drmFile.ReHeader("MILENO_READING01", book.getBookDetailId());
		Log.d("sangsang", "reheaderRet: " + enXSyncVersions.swigToEnum(reheaderRet) + ", " + reheaderRet);

	}


    public DRMSession openDRMSession(Book book, File tempFile, String userId)throws DRMException{
        DRMSession drmSession = null;
        DRMException drmException = null;

        try {
			//라이선스 체크... 할 때 drmServer가 살아 있는지 확인.
			if (serverStarted == false) {
				throw new DRMException(DRMException.ERROR_SERVER_START_FAILED);
			}

			drmSession = drmServer.OpenSession("Default","file:///"+book.getBookDetailId()+"/"+tempFile.getName());

			if ((drmSession == null) || (drmSession.IsDRMFile() == false)) {
				throw new DRMException(DRMException.ERROR_NOT_DRM_FILE);
			}

            getLicense(DRM_SESSION, drmSession, false, book, userId);

            getLicense(DRM_SESSION, drmSession, true, book, userId);


			// The callback accepts each new connection and hands errors to the library's default
			// handling.
			drmSession.SetCallBack(new DRMSessionCallBack() {

				@Override
				public boolean OnNewConnection(DRMSession Session)
				{
					return true;
				}

				@Override
				public boolean OnError(int ErrorCode, String ErrorString)
				{

					return super.OnError(ErrorCode, ErrorString);
				}
			});


		}catch(DRMException e){
			drmException = e;
		}catch(Exception e){
			drmException = new DRMException(DRMException.ERROR_NOT_DRM_FILE);
		}
        if (drmException != null) {
            throw drmException;
        }

        return drmSession;
    }

    /**
     * Same flow as openDRMFile, but it opens the same virtual URI form as openDRMSession and skips
     * the extension check.
     */
    public DRMInputStream openDRMFile2(Book book, File tempFile, String userId) throws DRMException {
        DRMInputStream drmInputStream = null;
        DRMException drmException = null;

        try {


            //라이선스 체크...
            if (serverStarted == false) {
                throw new DRMException(DRMException.ERROR_SERVER_START_FAILED);
            }


            DRMFile drmFile = drmServer.OpenFile("file:///"+book.getBookDetailId()+"/"+tempFile.getName());

            if ((drmFile == null) || (drmFile.IsDRMFile() == false)) {
                throw new DRMException(DRMException.ERROR_NOT_DRM_FILE);
            }


            getLicense(DRM_FILE, drmFile, false, book, userId);

            if (getLicense(DRM_FILE, drmFile, true, book, userId) == false) {
                throw new DRMException(DRMException.ERROR_LICENSE_CHECK_FAILED);
            }

            drmInputStream = new DRMInputStream(drmFile);

        }catch(DRMException e){
            drmException = e;
        }catch(Exception e){
            drmException = new DRMException(DRMException.ERROR_NOT_DRM_FILE);
        }
        if (drmException != null) {
            throw drmException;
        }

        return drmInputStream;
    }

    /**
     * Not wrapped in try, so errors from CloseSession or delete reach the caller.
     */
    public void closeDRMSession(DRMSession drmSession) {
            if (drmSession != null) {
				drmServer.CloseSession(drmSession);
                drmSession.delete();
            }
        
    }

    /**
     * Same steps as closeDRMZipFile.
     */
    public void closeDRMZipFile2(DRMZipFile drmZipFile) {
        try {
            if (drmZipFile != null) {
                drmZipFile.Close();
            }
			drmZipFile.delete();
        } catch (Exception e) {
            System.out.println("error occured");
        }
    }
	
	/**
	 * Set by the runServer variants from the result of Start and read by every open method.
	 */
	private boolean serverStarted = false;

	/**
	 * Builds the server on the default path and its secure store, sets the device key, user and
	 * time server, then syncs time and sets the 7000/3000 ms timeouts before starting. The domain
	 * is set only after a successful start.
	 */
	public void runServer(String authKey, String userId) throws DRMException {
		try {
			drmServer = new DRMServer(Util.getDefaultPath(), Util.getDefaultPath() + SECURE_DB_NAME);

			drmServer.SetDeviceKey(authKey);
			drmServer.SetUserID(userId);
			drmServer.SetTimeServer(TIME_SERVER);
            drmServer.UpdateTime();
			drmServer.SetTimeOut(CONNECTION_TIME_OUT, IO_TIME_OUT);
			serverStarted = drmServer.Start(PORT_BEGIN, PORT_END);
			if (serverStarted == false) {
				throw new DRMException(DRMException.ERROR_SERVER_START_FAILED);
			}

    		drmServer.SetDomain("MILENO_READING01");

    		Log.i("drmdev","MILENO_READING01");
    		Log.i("drmdev",drmServer.GetDomain());

		} catch (DRMException e) {
			// Only DRMException is caught here, so other exceptions thrown by the library reach
			// the caller unchanged.
			throw new DRMException(DRMException.ERROR_SERVER_START_FAILED);
		}

		Log.d("SRman", "DRM Server1 Starting~~");
	}

	/**
	 * Same startup as runServer but sets no domain; it logs the server's last error string after
	 * starting.
	 */
	public void runServer2(String authKey, String userId) throws DRMException {
		try {
			drmServer = new DRMServer(Util.getDefaultPath(), Util.getDefaultPath() + SECURE_DB_NAME);

			drmServer.SetDeviceKey(authKey);
			drmServer.SetUserID(userId);
			drmServer.SetTimeServer(TIME_SERVER);
            drmServer.UpdateTime();
			drmServer.SetTimeOut(CONNECTION_TIME_OUT, IO_TIME_OUT);
			serverStarted = drmServer.Start(PORT_BEGIN, PORT_END);

			if (serverStarted == false) {
				throw new DRMException(DRMException.ERROR_SERVER_START_FAILED);
			}

			Log.d("SRman", "userId : "+userId + " LastError: " + drmServer.GetLastErrorString());

		} catch (DRMException e) {
			throw new DRMException(DRMException.ERROR_SERVER_START_FAILED);
		}

			Log.d("SRman", "DRM Server2 Starting~~");
	}

	//knouDomain...
	public void runServer3(String authKey, String userId) throws DRMException {
		try {
			drmServer = new DRMServer(Util.getDefaultPath(), Util.getDefaultPath() + SECURE_DB_NAME);

			drmServer.SetDeviceKey(authKey);
			drmServer.SetUserID(userId);
			drmServer.SetTimeServer(TIME_SERVER);
			drmServer.UpdateTime();
			drmServer.SetTimeOut(CONNECTION_TIME_OUT, IO_TIME_OUT);
			serverStarted = drmServer.Start(PORT_BEGIN, PORT_END);
			if (serverStarted == false) {
				throw new DRMException(DRMException.ERROR_SERVER_START_FAILED);
			}

			drmServer.SetDomain(LIB_DOMAIN_KNOU_OPEN);

			Log.i("drmdev","MILENO_READING01");
			Log.i("drmdev",drmServer.GetDomain());

		} catch (DRMException e) {
			throw new DRMException(DRMException.ERROR_SERVER_START_FAILED);
		}

		Log.d("SRman", "DRM Server1 Starting~~");
	}

	
	/**
	 * Stops the server, frees the native object and nulls the field, so repeated calls do nothing.
	 */
	public void closeServer() {
		try {
			if (drmServer != null) {
				drmServer.Stop();
				drmServer.delete();
				drmServer = null;
			}
		} catch (Exception e) {
			System.out.println("error occured");
		}
	}
	
	/**
	 * Removes the stored license for the book's path; it does nothing when no server exists, and
	 * errors are swallowed.
	 */
	public void deleteLicense(Book book) {
    	try {
			if (drmServer != null) {
				drmServer.DeleteLicenseByPath(book.getFilePath());
			}
    	} catch (Exception e) {
    		System.out.println("예외 발생");
    	}
    }

	/**
	 * Builds the license request string and installs through the wrapper chosen by drmType. It
	 * returns the library result code, which getLicense treats as success when 0, or -1 for an
	 * unknown type.
	 */
	private int installLicense(int drmType, Object drmObject, Book book) {

		Log.d("SRman", "installLicense | "+book.getBookDetailId()+"|"+book.getComCode());

		int installResultCode = -1;
		LicenseResult result = new LicenseResult();

		// Default template; with secret title "ABC", MessageFormat gives "sid=ABC".
		String aid = "sid={0}";
		// For eKPC/KPC books the string becomes "sp_pid=ABC" directly, with no MessageFormat pass.
		if(book.getComCode().equalsIgnoreCase("eKPC")||book.getComCode().equalsIgnoreCase("KPC")){
			aid = "sp_pid="+book.getSecretTitle();
		}

		Log.d("SRman", "add : "+aid+" | "+ MessageFormat.format("sid={0}", book.getSecretTitle()));

		if (drmType == DRM_FILE) {
			DRMFile drmFile = (DRMFile) drmObject;
			installResultCode = drmFile.InstallLicense(result, MessageFormat.format("sid={0}", book.getSecretTitle()));
		}
		else if (drmType == DRM_ZIP_FILE) {

			// For eKPC/KPC packages the raw sp_pid string is passed unformatted; other packages
			// format the sid template.
			if(book.getComCode().equalsIgnoreCase("eKPC")||book.getComCode().equalsIgnoreCase("KPC")){
				DRMFile drmFile = (DRMFile) drmObject;
				installResultCode = drmFile.InstallLicense(result, aid);
			}else{
				DRMZipFile drmZipFile = (DRMZipFile) drmObject;
				installResultCode = drmZipFile.InstallLicense(result, MessageFormat.format(aid, book.getSecretTitle()));
			}

		}
		else if (drmType == DRM_SESSION) {
			DRMSession drmSession = (DRMSession) drmObject;
			installResultCode = drmSession.InstallLicense(result, MessageFormat.format("sid={0}", book.getSecretTitle()));
		}
		else {
			return -1;
		}
		// LicenseResult wraps a native object, so it is deleted once the code has been read.
		result.delete();
		return installResultCode;
	}

	private enXSyncVersions ErrorCode;
	/**
	 * Last expiry computed by getLicense for product 2 or 3 books; it stays empty until then.
	 */
	private String licenseExpire ="";

	/**
	 * Reads the current license for the object chosen by drmType. A readable license of type TERM
	 * or UNLIMITED gives true. An unreadable license with flag true gives false right away. With
	 * flag false, a license that is not valid leads to a reheader if needed and an install, and
	 * only a code-21 install followed by a successful retry returns true.
	 */
	private boolean getLicense(int drmType, Object drmObject, boolean flag, Book book, String userId) {
		boolean flagReturn = false;

		LicenseData licenseData = new LicenseData();
		int installResult = -1;

		if (drmType == DRM_FILE) {

			DRMFile drmFile = (DRMFile) drmObject;
			installResult = drmFile.GetLicense(licenseData);
		}
		else if (drmType == DRM_ZIP_FILE) {

			DRMZipFile drmZipFile = (DRMZipFile) drmObject;
			installResult = drmZipFile.GetLicense(licenseData);
		}
		else if (drmType == DRM_SESSION) {

			DRMSession drmSession = (DRMSession) drmObject;
			installResult = drmSession.GetLicense(licenseData);
		}
		else {

			return flagReturn;
		}
		Log.d("SRman","installResult ["+installResult+"]");


		Log.d("SRman", "LAURL : "+licenseData.getLAURL());


		// Expiry is recorded only for product 2 or 3; if the end date cannot be converted, the
		// book's due time is used instead.
		if(book.getProduct()==2||book.getProduct()==3)
		{
			try {
				licenseExpire = Util.getStringToDate(licenseData.getEndDate());
			} catch (Exception e) {

				licenseExpire = book.getDueTime();
			}

		}

		Log.d("SRman","Status : "+flag+" | "+"LicenseData["+licenseData.getLicenseType()+"] License Value["+licenseData.getReadable());

		if (licenseData.getReadable()) {
			switch (licenseData.getLicenseType()) {
				// TERM falls through to UNLIMITED, so both count as valid and every other readable
				// type is rejected.
				case LICENSE_TERM:
					// 종량제 라이선스 가능 기간이 있는 라이선스.
				case LICENSE_UNLIMITED:
					// 기간 및 횟수
					// 제한 없는 라이선스.
					flagReturn = true;
					break;
				default:
					flagReturn = false;
					break;
			}
		}
		else {
			// Unreadable license: the switch only logs the details that matter for each type.
			switch (licenseData.getLicenseType()) {
				case LICENSE_EXPIRED:
					Log.d(tag, "LICENSE_EXPIRED");
					Log.d(tag, "Start Date : " + licenseData.getStartDate());
					Log.d(tag, "End Date : " + licenseData.getEndDate());
					break;
				case LICENSE_ROLLBACK:
					Log.d(tag, "LICENSE_ROLLBACK");
					Log.d(tag, "Start Date : " + licenseData.getStartDate());
					Log.d(tag, "End Date : " + licenseData.getEndDate());
					break;
				case LICENSE_NO:
					Log.d(tag, "LICENSE_NO");
					break;
				case LICENSE_INVALID_VERSION:
					Log.d(tag, "LICENSE_INVALID_VERSION");
					Log.d(tag, "version: " + licenseData.getVersion());
					break;
				case LICENSE_INVALID_DOMAIN:
					Log.d(tag, "LICENSE_INVALID_DOMAIN");
					Log.d(tag, "domain: " + licenseData.getDomain());
					break;
				case LICENSE_INVALID_UID:
					Log.d(tag, "LICENSE_INVALID_UID");
					Log.d(tag, "userID: " + licenseData.getUID());
					break;
				case LICENSE_INVALID_DEVICE_KEY:
					Log.d(tag, "LICENSE_INVALID_DEVICE_KEY");
					Log.d(tag, "deviceKey: " + licenseData.getDeviceKey());
					break;
				case LICENSE_INVALID_TERM:
					Log.d(tag, "LICENSE_INVALID_TERM");
					Log.d(tag, "Start Date : " + licenseData.getStartDate());
					Log.d(tag, "End Date : " + licenseData.getEndDate());
					break;
				case LICENSE_TERM_NOT_YET_STARTED:
					Log.d(tag, "LICENSE_TERM_NOT_YET_STARTED");
					Log.d(tag, "Start Date : " + licenseData.getStartDate());
					Log.d(tag, "End Date : " + licenseData.getEndDate());
					break;
				case LICENSE_INVALID:
					Log.d(tag, "LICENSE_INVALID");
					Log.d(tag, "version: " + licenseData.getVersion());
					Log.d(tag, "userID: " + licenseData.getUID());
					Log.d(tag, "deviceKey: " + licenseData.getDeviceKey());
					Log.d(tag, "Start Date : " + licenseData.getStartDate());
					Log.d(tag, "End Date : " + licenseData.getEndDate());
					Log.d(tag, "Description: " + licenseData.getDescription());
					break;
				default:
					licenseData.delete();
					licenseData = null;
					break;
			}


			// Confirming pass: it never tries to install, it only reports the failure.
			if (true == flag) {
				Log.d(tag, "License acquisition failed");
				licenseData.delete();
				return false;
			}
		}

		if (false == flagReturn && false == flag) {
			// 권한 획득 시도 if 권한이 만료되면 ReHeader 시도.

			String reheaderDomain = "MILENO_" + userId + "@MILENO";
			// Reheader domain defaults to the per-user form; for example, user id "u1" gives
			// "MILENO_u1@MILENO". Y2BK books use the fixed reading domain and Y2PK books use
			// LIB_DOMAIN_KNOU_OPEN.
			if(book.getComCode().equalsIgnoreCase("Y2BK")) {
				reheaderDomain = "MILENO_READING01";
			} else if(book.getComCode().equalsIgnoreCase("Y2PK")) {
				reheaderDomain = LIB_DOMAIN_KNOU_OPEN;
			}

			DRMFile drmFile = (DRMFile) drmObject;
			// Reheader is tried only on files of type E_XSYNCV25_0 that report NeedReHeader.
			if (drmFile != null && enXSyncVersions.E_XSYNCV25_0 == drmFile.getDrmType()) {

				if (drmFile.NeedReHeader()) {
					int reheaderRet = drmFile.ReHeader(reheaderDomain, book.getBookDetailId());
					Log.d("sangsang", "reheaderRet: " + enXSyncVersions.swigToEnum(reheaderRet) + ", " + reheaderRet);
				}
			}

			installResult = installLicense(drmType, drmObject, book);
			Log.d("sangsang", "installResult: " + installResult+"SERVER : "+drmServer.GetDomain()+"enXSyn : "+enXSyncVersions.values());
			// Only result code 21 triggers a second install with a 12000 ms connect and 7000 ms IO
			// timeout. Afterwards both timeouts stay at 7000 ms, and any other code leaves
			// flagReturn false.
			if (installResult == 21) {
				drmServer.SetTimeOut(CONNECTION_TIME_OUT_LONG, CONNECTION_TIME_OUT);

				flagReturn = installLicense(drmType, drmObject, book) == 0;

				drmServer.SetTimeOut(CONNECTION_TIME_OUT, CONNECTION_TIME_OUT);
			}
		}
		
		licenseData.delete();

		return flagReturn;
	}


	/**
	 * License check used for eKPC/KPC packages. A readable license of type UNLIMITED, TERM or
	 * IS_NOT_DRM_FILE is valid. On the install pass (flag false), a license that is not valid is
	 * installed with the sp_pid string; if that install fails, the file is reheadered to the
	 * per-user domain and installed once more. A successful first install still leaves isValid
	 * false, so the confirming pass decides.
	 */
	private boolean getLicense2(Object drmObject, boolean flag, Book book, String userId) throws Exception  {

		boolean isValid = false;

		LicenseData licenseData = new LicenseData();
		DRMFile drmFile = (DRMFile)drmObject;

		drmFile.GetLicense(licenseData);

		if (licenseData.getReadable()) {

			Log.d("SRman", "LAURL : "+licenseData.getLAURL());

			switch(licenseData.getLicenseType()) {
				case LICENSE_NO:
					Log.d(tag, "LICENSE_NO");
					isValid = false;
					break;
				case LICENSE_EXPIRED:
					Log.d(tag, "LICENSE_EXPIRED");
					isValid = false;
					break;

				case LICENSE_UNLIMITED:
					Log.d(tag, "LICENSE_UNLIMITED");
					isValid = true;
					break;

				case LICENSE_TERM:
					Log.d(tag, "LICENSE_TERM");
					Log.d(tag, "Start Date : " + licenseData.getStartDate());
					Log.d(tag, "End Date : " + licenseData.getEndDate());
					isValid = true;
					break;

				case LICENSE_INVALID_VERSION:
					Log.d(tag, "LICENSE_INVALID_VERSION");
					isValid = false;
					break;
				case LICENSE_INVALID_DOMAIN:
					Log.d(tag, "LICENSE_INVALID_DOMAIN");
					isValid = false;
					break;
				case LICENSE_INVALID_UID:
					Log.d(tag, "LICENSE_INVALID_UID");
					isValid = false;
					break;
				case LICENSE_INVALID_DEVICE_KEY:
					Log.d(tag, "LICENSE_INVALID_DEVICE_KEY");
					isValid = false;
					break;
				case LICENSE_INVALID_TERM:
					Log.d(tag, "LICENSE_INVALID_TERM");
					isValid = false;
					break;

				case LICENSE_ROLLBACK:
					Log.d(tag, "LICENSE_ROLLBACK");
					Log.d(tag, "Start Date : " + licenseData.getStartDate());
					Log.d(tag, "End Date : " + licenseData.getEndDate());
					isValid = false;
					break;

				// A file the library reports as not DRM-protected is accepted here as readable.
				case LICENSE_IS_NOT_DRM_FILE:
					Log.d(tag, "LICENSE_IS_NOT_DRM_FILE");
					isValid = true;
					break;

				default:
					Log.d(tag, "LICENSE_NONE_MATCHED");
					isValid = false;
					break;
			}

		}
		else{

			Log.d(tag, "-- License is not readable -- type: " + licenseData.getLicenseType());
			Log.d(tag, "-- License is not readable -- domain: " + licenseData.getDomain());
			// Confirming pass gives up without trying to install.
			if (true == flag) {
				Log.d(tag, "License acquisition failed");
				licenseData.delete();
				return false;
			}
		}

		if (isValid == false && flag == false) {

			int installCode = installLicense2(drmFile,book);

			Log.d(tag, "installLicense2! - retry once[" + installCode + "]");

			// Any nonzero install code triggers the retry, not only code 21 as in getLicense.
			if (installCode != 0)
			{
				Log.d(tag, "Receiving License timed-out! - retry once");

				// receive license timeout is 12 seconds

				drmServer.SetTimeOut(CONNECTION_TIME_OUT_LONG, IO_TIME_OUT);
				// Retry runs with a 12000 ms connect timeout and reheaders to "MILENO_" + userId +
				// "@MILENO" before installing again; the timeouts then go back to 7000/3000 ms.
				int reheaderRet = drmFile.ReHeader("MILENO_" + userId + "@MILENO", book.getBookDetailId());
				Log.d("test", "reheaderRet: " + enXSyncVersions.swigToEnum(reheaderRet) + ", " + reheaderRet);

				isValid = (installLicense2(drmFile,book) == 0 ? true : false);

				drmServer.SetTimeOut(CONNECTION_TIME_OUT, IO_TIME_OUT);

			}

		}

		licenseData.delete();

		return isValid;
	}

	/**
	 * Returns the expiry recorded by the most recent getLicense call, or an empty string if none
	 * was recorded.
	 */
	public String getlicenseExpire(){
		return licenseExpire;
	}

	/**
	 * Installs with "sp_pid=" plus the secret title, so "ABC" gives "sp_pid=ABC". On a nonzero
	 * code it prints the server's error details, then frees the native result.
	 */
	private int installLicense2(DRMFile drmFile, Book book) {

		int resultCode = -1;

		LicenseResult result = new LicenseResult();

		String sAID = "sp_pid="+book.getSecretTitle();
		Log.d(tag, "-- Install License -- [" + sAID + "]");

		resultCode = drmFile.InstallLicense(result, sAID);

		if (resultCode != 0) {
			System.out.println("Server Error code : " + result.getErrCode());
			System.out.println("Server Error Result : " + result.getResult());
			System.out.println("Server Error Description : " + result.getDescription());
		}
		result.delete();

		return resultCode;
	}
}
