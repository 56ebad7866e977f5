/*
 * Serves byte ranges of a remote resource to a caller in open, read and close steps, using
 * HttpURLConnection. Each step either goes to a ByteServingProcessor made by a static factory or
 * fetches the range itself into an in-memory buffer. Each public method sets the static working
 * flag and runs its private counterpart through ThreadUtil.checkAndRunOnBackgroundThreadWithJoin.
 * The result comes back in a StateObject, and lastWorked is stamped when the call ends. open(url)
 * only probes the length and range support, while read returns bytes only after
 * open(url,start,end) has filled the buffer. Ranges whose response carries the X-WV-ES header set
 * to "1" arrive AES-encrypted and are decrypted and trimmed before buffering.
 */
package udk.android.util.http;

import android.webkit.CookieManager;

import java.io.Serializable;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import com.draledex.commonlib.util.AssignChecker;
import com.draledex.commonlib.util.IOUtil;
import udk.android.util.LogUtil;
import udk.android.util.StateObject;
import udk.android.util.ThreadUtil;

public class HttpConnection implements Serializable
{
	private static final long serialVersionUID=1L;
	
	private static Map<String,Map<String,String>>reqHeaderMap=new HashMap<String,Map<String,String>>();
	private static Map<String,Long>reqTimeMap=new HashMap<String,Long>();
	
	/**
	 * Three minutes (1000*60*3 = 180000 ms), applied as both connect and read timeout in
	 * getConnectionForUrl; public and static, so a change affects every connection built
	 * afterwards.
	 */
	public static int TIMEOUT=1000*60*3;// milliseconds
	
	/**
	 * Applied only to HTTPS connections and only when non-null, otherwise the platform default
	 * stays in place; the same holds for sslSocketFactory.
	 */
	public static HostnameVerifier hostnameVerifier;
	
	public static SSLSocketFactory sslSocketFactory;
	
	/**
	 * Shared by all instances: true while a public open, read or close call is running; lastWorked
	 * holds the wall-clock time the last such call finished.
	 */
	private static boolean working;
	private static long lastWorked;
	
	/**
	 * Bytes of the last range loaded by _open(url,start,end), with dataOffset as the next unread
	 * index; both are only touched under dataBufferLock.
	 */
	private byte[]data;
	private int dataOffset;
	
	private static ByteServingProcessorFactory bspf;
	
	/**
	 * When set, it handles every open, read and close, and the local data buffer is never filled.
	 */
	private ByteServingProcessor bsp;
	
	private Object dataBufferLock=new Object();
	
	/**
	 * The factory is read here, so setByteServingProcessorFactory must be called before
	 * construction for an instance to use it.
	 */
	public HttpConnection()
	{
		if(bspf!=null)
			bsp=bspf.newByteServingProcessor();
	}
	
	private static final String HEADERNAME_WEBVIEW_ENCRYPTED_STREAM="X-WV-ES";
	
	private void _close()
	{
		try
		{
			if(bsp!=null)
				bsp.close();
			else
			{
				synchronized(dataBufferLock)
				{
					data=null;
				}
			}
		}
		catch(Throwable t)
		{
			LogUtil.e(t);
		}
	}
	
	/**
	 * Returns Content-Length, negated when the server does not send "Accept-Ranges: bytes": 5000
	 * bytes with ranges gives 5000, without gives -5000. A non-negative result becomes -1 when
	 * Content-Disposition contains "_err.pdf" and the URL contains "drmPdfDownload.ez". Any
	 * exception, including a missing Content-Length making parseLong fail, yields 0.
	 */
	private long _open(String requestUrl)
	{
		try
		{
			if(bsp!=null)
				return bsp.open(requestUrl);
			else
			{
				long out;
				HttpURLConnection ucon=getConnectionForUrl(requestUrl,false);
				ucon.connect();
				String contentDisposition=ucon.getHeaderField("Content-Disposition");
				String contentLengthString=ucon.getHeaderField("Content-Length");
				out=Long.parseLong(contentLengthString);
				String acceptRangesString=ucon.getHeaderField("Accept-Ranges");
				boolean acceptRanges="bytes".equals(acceptRangesString);
				if(!acceptRanges)
					out*=-1;
				// Only the headers are needed, so the connection is dropped without reading a
				// body.
				ucon.disconnect();
				
				//for .pdf with error
				if(out>-1&&AssignChecker.isAssigned(contentDisposition)&&contentDisposition.indexOf("_err.pdf")>=0&&requestUrl.indexOf("drmPdfDownload.ez")>=0)
					out=-1;
				
				return out;
			}
		}
		catch(Throwable t)
		{
			LogUtil.e(t);
			return 0;
		}
	}
	
	/**
	 * Sends an inclusive Range of bytes=start-end and buffers the whole response, returning its
	 * length. On failure it returns 0 and leaves the previously loaded buffer in place, since data
	 * is only replaced after the body was read.
	 */
	private long _open(String requestUrl,int startOffset,int endOffset)
	{
		HttpURLConnection ucon=null;
		try
		{
			if(bsp!=null)
				return bsp.open(requestUrl,startOffset,endOffset);
			else
			{
				ucon=getConnectionForUrl(requestUrl,false);
				
				String headerValue="bytes="+startOffset+"-"+endOffset;
				ucon.setRequestProperty("Range",headerValue);
				
				ucon.connect();
				
				byte[]buffer;
				HttpURLConnection partialUcon=ucon;
				String windowachex=partialUcon.getHeaderField(HEADERNAME_WEBVIEW_ENCRYPTED_STREAM);
				// Only the exact value "1" selects the decrypting path; a missing header reads the
				// body as is.
				if("1".equals(windowachex))
				{
					int dataLength=endOffset-startOffset+1;
					// Rounds up to the 16-byte AES block size: start 0 and end 99 give 100 bytes,
					// and 100%16 is 4, so (100/16)*16+16 = 112 bytes are decrypted and then
					// trimmed back to 100.
					int dataRequestLength=(dataLength%16)!=0?((dataLength/16)*16)+16:dataLength;
					
					String contentRanegHeader=partialUcon.getHeaderField("Content-Range");
					// The key input is the text after "/" in Content-Range, so "bytes 0-99/5000"
					// yields "5000". With the fixed prefix, this is hashed by SHA-256 into a
					// 32-byte AES key.
					String trackLengthString=contentRanegHeader.substring(contentRanegHeader.indexOf("/")+1);
					byte[]key=MessageDigest.getInstance("SHA-256").digest(("wvek"+trackLengthString).getBytes());
					
					byte[]encryptedBuffer=IOUtil.readBytesFromInputStream(partialUcon.getInputStream());
					buffer=decryptRange(encryptedBuffer,key);
					
					if(dataLength!=dataRequestLength)
					{
						byte[]trimemdBuffer=new byte[dataLength];
						System.arraycopy(buffer,0,trimemdBuffer,0,dataLength);
						buffer=trimemdBuffer;
					}
				}
				else
					buffer=IOUtil.readBytesFromInputStream(partialUcon.getInputStream());
				
				// Swapping the buffer and resetting the offset together makes the next read start
				// at the first byte of the new range.
				synchronized(dataBufferLock)
				{
					data=buffer;
					dataOffset=0;
				}
				ucon.disconnect();
				
				return buffer.length;
			}
		}
		catch(Throwable t)
		{
			LogUtil.e(t);
			if(ucon!=null)
				ucon.disconnect();
			return 0;
		}
	}
	
	/**
	 * Copies up to length bytes from the current offset and advances it. For example, with 100
	 * buffered bytes at offset 80, a request for 50 copies 20, and the next call returns 0.
	 * Exceptions, such as no buffer before open or after close, are logged and give 0.
	 */
	private int _read(ByteBuffer byteBuffer,int length)
	{
		int out=0;
		try
		{
			if(bsp!=null)
				out=bsp.readFromOpened(byteBuffer,length);
			else
			{
				synchronized(dataBufferLock)
				{
					int readLength=Math.min(length,data.length-dataOffset);
					byteBuffer.put(data,dataOffset,readLength);
					dataOffset+=readLength;
					out=readLength;
				}
			}
		}
		catch(Throwable t)
		{
			LogUtil.e(t);
		}
		return out;
	}
	
	/**
	 * Same draining rule as the ByteBuffer variant, always writing from index 0 of the caller's
	 * array.
	 */
	private int _read(byte[]buffer)
	{
		int out=0;
		try
		{
			if(bsp!=null)
				out=bsp.readFromOpened(buffer);
			else
			{
				synchronized(dataBufferLock)
				{
					int readLength=Math.min(buffer.length,data.length-dataOffset);
					System.arraycopy(data,dataOffset,buffer,0,readLength);
					dataOffset+=readLength;
					out=readLength;
				}
			}
		}
		catch(Throwable t)
		{
			LogUtil.e(t);
		}
		return out;
	}
	
	/**
	 * ECB with no padding needs input whose length is a multiple of 16, which the range rounding
	 * in _open is meant to request; otherwise doFinal throws.
	 */
	private static byte[] decryptRange(byte[] data,byte[] key) throws Exception
	{
		Cipher cipher=Cipher.getInstance("AES/ECB/NoPadding");
		SecretKeySpec secretKey=new SecretKeySpec(key,"AES");
		cipher.init(Cipher.DECRYPT_MODE,secretKey);
		return cipher.doFinal(data);
    }
	
	/**
	 * Returns an unconnected connection, so the caller must call connect or read it. Redirects are
	 * followed and caching is disabled. POST also sets a form-encoded UTF-8 content type and
	 * enables output.
	 */
	public static HttpURLConnection getConnectionForUrl(String requestUrl,boolean post) throws Exception
	{
		URL url=new URL(requestUrl);
		HttpURLConnection ucon=(HttpURLConnection)url.openConnection();
		
		if(ucon instanceof HttpsURLConnection)
		{
			HttpsURLConnection hucon=(HttpsURLConnection)ucon;
			if(hostnameVerifier!=null)
				hucon.setHostnameVerifier(hostnameVerifier);
			if(sslSocketFactory!=null)
				hucon.setSSLSocketFactory(sslSocketFactory);
		}
		
		try
		{
			//append cookie
			CookieManager manager=CookieManager.getInstance();
			String cookie=manager.getCookie(requestUrl);
			ucon.setRequestProperty("Cookie",cookie);
		}
		catch(Throwable t)
		{
			LogUtil.e(t);
		}
		
		ucon.setInstanceFollowRedirects(true);
		ucon.setUseCaches(false);
		ucon.setDefaultUseCaches(false);
		ucon.setConnectTimeout(TIMEOUT);
		ucon.setReadTimeout(TIMEOUT);
		
		if(post)
		{
			ucon.setRequestMethod("POST");
			ucon.setRequestProperty("Content-Type","application/x-www-form-urlencoded; charset=utf-8");
			ucon.setDoOutput(true);
		}
		
		return ucon;
	}
	
	public static long getLastWorked()
	{
		return lastWorked;
	}
	
	public static boolean isWorking()
	{
		return working;
	}
	
	public static void setByteServingProcessorFactory(ByteServingProcessorFactory bspf)
	{
		HttpConnection.bspf=bspf;
	}
	
	public void close()
	{
		working=true;
		try
		{
			ThreadUtil.checkAndRunOnBackgroundThreadWithJoin(new Runnable()
			{
				public void run()
				{
					_close();
				}
			});
		}
		finally
		{
			working=false;
			lastWorked=System.currentTimeMillis();
		}
	}
	
	/**
	 * The join makes the Runnable finish before out.value is read; the same wrapping is used by
	 * the other open, read and close methods.
	 */
	public long open(final String requestUrl)
	{
		working=true;
		try
		{
			final StateObject<Long>out=new StateObject(0L);
			ThreadUtil.checkAndRunOnBackgroundThreadWithJoin(new Runnable()
			{

				public void run()
				{
					out.value=_open(requestUrl);
				}
			});
			return out.value;
		}
		finally
		{
			working=false;
			lastWorked=System.currentTimeMillis();
		}
	}
	
	public long open(final String requestUrl,final int startOffset,final int endOffset)
	{
		working=true;
		try
		{
			final StateObject<Long>out=new StateObject(0L);
			ThreadUtil.checkAndRunOnBackgroundThreadWithJoin(new Runnable()
			{

				public void run()
				{
					out.value=_open(requestUrl,startOffset,endOffset);
				}
			});
			return out.value;
		}
		finally
		{
			working=false;
			lastWorked=System.currentTimeMillis();
		}
	}
	
	public int read(final ByteBuffer byteBuffer,final int length)
	{
		working=true;
		try
		{
			final StateObject<Integer>out=new StateObject(0);
			ThreadUtil.checkAndRunOnBackgroundThreadWithJoin(new Runnable()
			{

				public void run()
				{
					out.value=_read(byteBuffer,length);
				}
				
			});
			return out.value;
		}
		finally
		{
			working=false;
			lastWorked=System.currentTimeMillis();
		}
	}
	
	public int read(final byte[]buffer)
	{
		working=true;
		try
		{
			final StateObject<Integer>out=new StateObject(0);
			ThreadUtil.checkAndRunOnBackgroundThreadWithJoin(new Runnable()
			{

				public void run()
				{
					out.value=_read(buffer);
				}
				
			});
			return out.value;
		}
		finally
		{
			working=false;
			lastWorked=System.currentTimeMillis();
		}
	}
	
	/**
	 * For each Set-Cookie header, only the name=value of the first parsed cookie is stored in the
	 * WebView cookie store under the connection URL, without attributes such as path or expiry.
	 * Nothing happens when no Set-Cookie header exists.
	 */
	public void syncResponseCookie(URLConnection hucon)
	{
		List<String>setCookieList=hucon.getHeaderFields().get("Set-Cookie");
		if(AssignChecker.isAssigned(setCookieList))
		{
			for(String setCookie:setCookieList)
			{
				List<HttpCookie> cookieList=HttpCookie.parse(setCookie);
				String cookieString=cookieList.get(0).getName()+"="+cookieList.get(0).getValue();
				CookieManager.getInstance().setCookie(hucon.getURL().toString(),cookieString);
			}
		}
	}
}
