/*
 * Provides the same open, read and close byte-range service as HttpConnection, built on Apache
 * HttpClient instead. One DefaultHttpClient per request URL is cached in a static map until
 * releaseHttpClient shuts it down. Extra request headers can be registered per URL; they expire 30
 * minutes after registration and are pruned lazily whenever headers are looked up. Public methods
 * set the shared working flag and run private counterparts through
 * ThreadUtil.checkAndRunOnBackgroundThreadWithJoin. Results come back through a StateObject, and
 * lastWorked is stamped at the end.
 */
package udk.android.util.http;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

import com.draledex.commonlib.util.AssignChecker;
import com.draledex.commonlib.util.IOUtil;
import udk.android.util.LogUtil;
import udk.android.util.StateObject;
import udk.android.util.ThreadUtil;

public class HttpConnectionLegacy implements Serializable
{

	private static final long serialVersionUID=1L;
	
	/**
	 * Both maps share URL keys, one holding headers and the other their registration time, and
	 * both are guarded by locking reqHeaderMap.
	 */
	private static Map<String,Map<String,String>>reqHeaderMap=new HashMap<String,Map<String,String>>();
	private static Map<String,Long>reqTimeMap=new HashMap<String,Long>();
	
	/**
	 * Used as connection and socket timeout only when a client is first created for a URL, so
	 * later changes leave cached clients unchanged.
	 */
	public static int TIMEOUT=1000*60*3;// milliseconds
	
	private static boolean working;
	private static long lastWorked;
	
	private byte[]data;
	private int dataOffset;
	
	private static ByteServingProcessorFactory bspf;
	
	/**
	 * When set at construction from the static factory, it handles every open, read and close
	 * instead of the local buffer.
	 */
	private ByteServingProcessor bsp;
	
	private Object dataBufferLock=new Object();
	
	public HttpConnectionLegacy()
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
	 * Issues a GET with any registered headers and returns the entity content length, negated
	 * unless the first Accept-Ranges header is exactly "bytes". Any exception yields 0.
	 */
	private long _open(String requestUrl)
	{
		HttpGet request=null;
		try
		{
			if(bsp!=null)
				return bsp.open(requestUrl);
			else
			{
				long out;
				request=new HttpGet(requestUrl);
				
				Map<String,String>requestHeaderMap=getRequestHeadersForUrl(requestUrl);
				if(AssignChecker.isAssigned(requestHeaderMap))
				{
					for(String headerName:requestHeaderMap.keySet())
					{
						String headerValue=requestHeaderMap.get(headerName);
						request.setHeader(headerName,headerValue);
					}
				}
				
				HttpClient client=lookupHttpClient(requestUrl);
				HttpResponse resp=client.execute(request);
				HttpEntity entity=resp.getEntity();
				out=entity.getContentLength();
				Header acceptRangesHeader=resp.getFirstHeader("Accept-Ranges");
				boolean acceptRanges=acceptRangesHeader!=null&&"bytes".equals(acceptRangesHeader.getValue());
				if(!acceptRanges)
					out*=-1;
				// Failure to release the body is only logged, because the length has already been
				// read.
				try
				{
					entity.consumeContent();
				}
				catch(Throwable t)
				{
					LogUtil.e(t);
				}
				return out;
			}
		}
		catch(Throwable t)
		{
			LogUtil.e(t);
			return 0;
		}
		finally
		{
			// Runs on success and failure alike, ending any transfer left on this request.
			if(request!=null)
				request.abort();
		}
	}
	
	/**
	 * The Range header is set before the registered headers, so a registered "Range" entry
	 * replaces it, because setHeader overwrites. Returns the buffered length, or 0 on failure with
	 * the previous buffer kept.
	 */
	private long _open(String requestUrl,int startOffset,int endOffset)
	{
		HttpGet request=null;
		try
		{
			if(bsp!=null)
				return bsp.open(requestUrl,startOffset,endOffset);
			else
			{
				request=new HttpGet(requestUrl);
				
				String headerValue="bytes="+startOffset+"-"+endOffset;
				request.setHeader("Range",headerValue);
				
				Map<String,String>requestHeaderMap=getRequestHeadersForUrl(requestUrl);
				if(AssignChecker.isAssigned(requestHeaderMap))
				{
					for(String headerName:requestHeaderMap.keySet())
					{
						headerValue=requestHeaderMap.get(headerName);
						request.setHeader(headerName,headerValue);
					}
				}
				
				HttpClient client=lookupHttpClient(requestUrl);
				HttpResponse resp=client.execute(request);
				HttpEntity entity=resp.getEntity();
				byte[]buffer;
				
				Header windowachexHeader=resp.getFirstHeader(HEADERNAME_WEBVIEW_ENCRYPTED_STREAM);
				// A missing header or any value other than "1" reads the body without decryption.
				if(windowachexHeader!=null&&"1".equals(windowachexHeader.getValue()))
				{
					int dataLength=endOffset-startOffset+1;
					// Rounds up to a whole 16-byte block: bytes 0-20 give 21, and 21%16 is 5, so
					// 32 bytes are decrypted and then trimmed to 21.
					int dataRequestLength=(dataLength%16)!=0?((dataLength/16)*16)+16:dataLength;
					
					Header contentRanegHeader=resp.getFirstHeader("Content-Range");
					// Takes the total length after "/" in Content-Range, e.g. "5000" from "bytes
					// 0-20/5000", and hashes it with the fixed prefix into a 32-byte key.
					String trackLengthString=contentRanegHeader.getValue().substring(contentRanegHeader.getValue().indexOf("/")+1);
					byte[]key=MessageDigest.getInstance("SHA-256").digest(("wvek"+trackLengthString).getBytes());
					
					byte[]encryptedBuffer=IOUtil.readBytesFromInputStream(entity.getContent());
					buffer=decryptRange(encryptedBuffer,key);
					
					if(dataLength!=dataRequestLength)
					{
						byte[]trimemdBuffer=new byte[dataLength];
						System.arraycopy(buffer,0,trimemdBuffer,0,dataLength);
						buffer=trimemdBuffer;
					}
				}
				else
					buffer=IOUtil.readBytesFromInputStream(entity.getContent());
				
				// The new range replaces the old one atomically, and reading restarts at offset 0.
				synchronized(dataBufferLock)
				{
					data=buffer;
					dataOffset=0;
				}
				try
				{
					entity.consumeContent();
				}
				catch(Throwable t)
				{
					LogUtil.e(t);
				}
				return buffer.length;
			}
		}
		catch(Throwable t)
		{
			LogUtil.e(t);
			if(request!=null)
				request.abort();
			return 0;
		}
	}
	
	/**
	 * Drains the buffer from dataOffset, returning fewer bytes near the end and 0 once exhausted.
	 * Exceptions are logged and give 0.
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
	 * Same draining rule, always filling the caller's array from index 0.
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
	 * Input length must be a multiple of 16 for this no-padding mode, or doFinal throws.
	 */
	private static byte[] decryptRange(byte[] data,byte[] key) throws Exception
	{
		Cipher cipher=Cipher.getInstance("AES/ECB/NoPadding");
		SecretKeySpec secretKey=new SecretKeySpec(key,"AES");
		cipher.init(Cipher.DECRYPT_MODE,secretKey);
		return cipher.doFinal(data);
    }
	
	public static long getLastWorked(){return lastWorked;}

	/**
	 * Repeatedly finds the entry with the oldest registration time and removes it while it is
	 * older than 30 minutes (1000*60*30 = 1,800,000 ms), stopping at the first fresh one. With
	 * entries from 40 and 10 minutes ago, the first is removed and the loop stops at the second.
	 * It then returns the headers for url, or null.
	 */
	private static Map<String,String>getRequestHeadersForUrl(String url){synchronized(reqHeaderMap){
		String removeKey=null;
		
		long removeLast=Long.MAX_VALUE;
		while(reqHeaderMap.size()>0)
		{
			// look for the oldest remaining entry on each pass
			removeKey=null;
			removeLast=Long.MAX_VALUE;
			for(String key:reqTimeMap.keySet())
			{
				long value=reqTimeMap.get(key);
				if(value<removeLast)
				{
					removeKey=key;
					removeLast=value;
				}
			}
			if(removeLast<(System.currentTimeMillis()-(1000*60*30)))
			{
				reqHeaderMap.remove(removeKey);
				reqTimeMap.remove(removeKey);
			}
			else
				break;
		}
		
		return reqHeaderMap.get(url);
	}}

	public static boolean isWorking()
	{
		return working;
	}
	
	/**
	 * Keyed by the full request URL string, so each distinct URL gets its own client and
	 * connection pool.
	 */
	private static Map<String,HttpClient>clients=new HashMap<String,HttpClient>();
	
	/**
	 * The unlocked first lookup avoids locking on the common hit. The second lookup under the lock
	 * keeps two threads from both creating a client for the same URL.
	 */
	private static HttpClient lookupHttpClient(String requestUrl)
	{
		HttpClient out=clients.get(requestUrl);
		if(out==null)
		{
			synchronized(clients)
			{
				out=clients.get(requestUrl);
				if(out==null)
				{
					BasicHttpParams params=new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(params,TIMEOUT);
					HttpConnectionParams.setSoTimeout(params,TIMEOUT);
					out=new DefaultHttpClient(params);
					clients.put(requestUrl,out);
				}
			}
		}
		return out;
	}
	
	/**
	 * Replaces any headers for this exact URL string and restarts its 30-minute lifetime; only a
	 * later request with the identical URL picks them up.
	 */
	public static void registerRequestHeadersForUrl(String url,Map<String,String>reqHeaders){synchronized(reqHeaderMap){
		reqHeaderMap.put(url,reqHeaders);
		reqTimeMap.put(url,System.currentTimeMillis());
	}}
	
	/**
	 * Removes the cached client and shuts down its connection manager, returning true only if one
	 * was cached. The next lookup for the URL creates a fresh client.
	 */
	public static boolean releaseHttpClient(String requestUrl)
	{
		synchronized(clients)
		{
			HttpClient httpClient=clients.remove(requestUrl);
			if(httpClient!=null)
				httpClient.getConnectionManager().shutdown();
			return httpClient!=null;
		}
	}

	/**
	 * Read only in the constructor, so it must be set before instances are created.
	 */
	public static void setByteServingProcessorFactory(ByteServingProcessorFactory bspf)
	{
		HttpConnectionLegacy.bspf=bspf;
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
	 * The join makes the Runnable finish before out.value is read; the other open, read and close
	 * wrappers follow the same pattern.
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
}
