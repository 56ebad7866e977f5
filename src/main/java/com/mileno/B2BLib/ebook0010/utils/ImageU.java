package com.mileno.B2BLib.ebook0010.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.mileno.B2BLib.ebook0010.viewer.ScaledImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class ImageU {
	private ImageU() {}

	/**
	 * 할당된 리소스를 재활용한다.
	 * @param iView imageView
	 */
	public static void recycleImageView(ImageView iView) {
		if (iView == null) return;
		BitmapDrawable bitmapDrawable = null;
		if (iView instanceof ScaledImageView) {
			ScaledImageView scaledImageView = (ScaledImageView) iView;
			scaledImageView.recycle();
			return;
		}

		if(iView.getDrawable() instanceof BitmapDrawable) {
			bitmapDrawable = (BitmapDrawable)iView.getDrawable();
		}
		// The drawable is detached before its bitmap is recycled so the view never draws a
		// recycled bitmap. Drawables other than BitmapDrawable are only detached.
		iView.setImageDrawable(null);
		if(bitmapDrawable != null && bitmapDrawable.getBitmap() != null) {
			bitmapDrawable.getBitmap().recycle();
		}
	}
	
	/**
	 * 지정된 경로의 이미지를 불러오되 기본사이즈 이하가 되도록 리사이징한다.
	 * @param path 원본이미지 경로
	 * @return Bitmap
	 */
	public static Bitmap resizeBitmap(String path) {
		return resizeBitmap (path, -1, -1);
	}
	
	/**
	 * 지정된 경로의 이미지를 불러오되 지정된 사이즈 이하가 되도록 리사이징한다.
	 * @param path 원본이미지 경로
	 * @param w    변환할 Wdith
	 * @param h    변환할 Height
	 * @return Bitmap
	 */
	public static Bitmap resizeBitmap(String path, int w, int h) {
		
		Bitmap retBitmap = null;
		// 가로사이즈를 기준으로 한다. (Default 인경우)
		if (w > 0 && h > 0) {
			// 이미지 사이즈만 얻어 오기 
			BitmapFactory.Options options = new BitmapFactory.Options(); 
			// The bounds-only pass fills outWidth and outHeight without allocating pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);	
			
			// 1차 샘플링
			BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
			// The sample size comes from width alone. A 3000-pixel-wide image with w = 700 gives
			// ratio 4, so it decodes at 750 wide and is then fitted to w x h.
			sampleOptions.inSampleSize = getInSampleSize((int) ((float) options.outWidth / w));
			retBitmap = resizeBitmap(BitmapFactory.decodeFile(path, sampleOptions), w, h);
			
		} else {
			retBitmap = BitmapFactory.decodeFile(path);
		} 
		return retBitmap;
	}
	
	/**
	 * 지정된 경로의 이미지를 불러오되 기본사이즈 이하가 되도록 리사이징한다.
	 * @param r			리소스 관리자 객체
	 * @param resId		이미지파일이 포함된 리소스의 id 값
	 * @return Bitmap
	 */
	public static Bitmap resizeBitmap(Resources r, int resId) {
		return resizeBitmap(r, resId, -1, -1);
	}
	
	/**
	 * 지정된 경로의 이미지를 불러오되 기본사이즈 이하가 되도록 리사이징한다.
	 *
	 * @param r 리소스 관리자 객체
	 * @param resId 이미지파일이 포함된 리소스의 id 값
	 * @param w     변환할 Width
	 * @param h     변환할 Height
	 * @return Bitmap
	 */
	public static Bitmap resizeBitmap(Resources r, int resId, int w, int h) {
		
		Bitmap retBitmap = null;
		// 가로사이즈를 기준으로 한다. (Default 인경우)
		if (w > 0 && h > 0) {
			// 이미지 사이즈만 얻어 오기 
			BitmapFactory.Options options = new BitmapFactory.Options(); 
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(r, resId, options);
			
			// 1차 샘플링
			BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
			sampleOptions.inSampleSize = getInSampleSize((int) ((float) options.outWidth / w));
			retBitmap = resizeBitmap(BitmapFactory.decodeResource(r, resId, sampleOptions), w, h);
			
		} else {
			retBitmap = BitmapFactory.decodeResource(r, resId);
		} 
		return retBitmap;
	}	
	
	/**
	 * 지정한 Bitmap을 리사이징합니다.
	 * @param src 원본이미지
	 * @param w 변환할 Width
	 * @param h 변환할 Height
	 * @return Bitmap 리사이징 완료된 bitmap
	 */
	private static Bitmap resizeBitmap(Bitmap src, int w, int h) {
		Bitmap resized;
		    
	    if(src == null) {
	    	return null;
	    }
        int width = src.getWidth();
        int height = src.getHeight();
        float rate = 0.0f;
        
        float orgRatio = (float) width / height;		// 원본 이미지의 가로세로 비율
        float tarRatio = (float) w / h;		// 대상 이미지의 가로세로 비율
        
        // Fits inside w x h while keeping the aspect ratio. For 750x1000 into 600x600, 0.75 < 1,
        // so rate is 0.6 and the result is 450x600.
        if (orgRatio >= tarRatio) {
        	rate = (float) w / width;
        	h = (int) (height * rate);
        } else {
        	rate = (float) h / height;
        	w = (int) (width * rate);
        }        
        resized = Bitmap.createScaledBitmap(src, w, h, true);

        // createScaledBitmap may return src itself when the size is unchanged. Otherwise src is
        // recycled and callers must not use it afterwards.
        if(resized != src) {
        	src.recycle();
        }
        return resized;
	}

	/**
	 *  이미지 조회시 샘플링 계산 
	 *  이미지 사이즈를 2로 나누면서 리사이징 한다.
	 *  
	 * @param ratio		원본과 대상의 비율
	 * @return	ratio 이하의 가장 큰 2의 거듭제곱 (최소 1)
	 */
	private static int getInSampleSize(int ratio) {
        int s = 1;
        // Returns the largest power of two not above ratio, at least 1. Ratio 5 runs s through 1,
        // 2, 4 and 8, and returns 4. Ratio 0 returns 1.
        while (s <= ratio) {
        	s = s * 2;
        }
        return Math.max((s / 2), 1);
    }
	
	public static String getCoverImage(Context context, String image, String filename) throws IOException {
		URL url = new URL(image);
		URLConnection uc = url.openConnection();
		InputStream is = uc.getInputStream();
		try {
		
		String path = context.getExternalFilesDir("COVER") + File.separator + filename;
		File rtnFile = new File(path);
		
		FileOutputStream fos = new FileOutputStream(rtnFile);
		try {
		int fileSize = uc.getContentLength();
		byte[] buf = new byte[4096];
		int byteRead;
		while ((byteRead = is.read(buf)) != -1) {
			fos.write(buf, 0, byteRead);
		}
		} finally {
		
		fos.close();
		}
		
		return path;
		} finally {
			is.close();
		}
	}
	
	public static Bitmap downloadImageFromURL(String coverPath) {
		Bitmap retBitmap = null;
		try {
			URL myFileUrl = new URL(coverPath);
			URLConnection conn = myFileUrl.openConnection();
			conn.connect();
			BufferedInputStream bis = new BufferedInputStream(conn.getInputStream()); 
			
			retBitmap = BitmapFactory.decodeStream(bis);
			bis.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return retBitmap;
	}

	public static Bitmap getDecodedBitmap(String path, int w) {
		// 가로사이즈를 기준으로 한다. (Default 인경우)
		if (w <= 0) {
			try {
				return BitmapFactory.decodeFile(path);
			} catch(OutOfMemoryError e) {
				e.printStackTrace();
				return null;
			}
		} else {
			// 1차 샘플링
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = getInSampleSize(path, w);
			return BitmapFactory.decodeFile(path, options);
		}
	}
	
	private static int getInSampleSize(String path, int w) {
		float ratio = getResizeScale(path, w);
        int s = 1;
        while (s <= ratio) {
        	s = s * 2;
        }
        return Math.max((s / 2), 1);
    }
	
	private static float getResizeScale(String path, int w) {
		if (w == -1) {
			return 1;
		}
		
		BitmapFactory.Options options = new BitmapFactory.Options(); 
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// The ratio is at least 1, so images narrower than w are decoded at full size.
		return Math.max(((float) options.outWidth / w), 1) ;	
	}

	/* 
	 * URL의 이미지를 불러온다.
	 */
	public static Bitmap getImageLoadUrl(String src)
	{
		        
        //이미지 가져오기 
        return  Imageload(src);
	}
	
	/*Bitmap Download */
	public static Bitmap Imageload(String src) 
	{
	    Bitmap bm = null;
	    try
        {
	    	URL url = new URL(EncoderUTF8(src));
	        URLConnection conn = url.openConnection();
	        conn.connect();
	        
	        BufferedInputStream bis = new BufferedInputStream(conn.getInputStream()); 
	        
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = 1;
	        bm = BitmapFactory.decodeStream(bis, null, o2); 
	        
	        bis.close();
	    } 
	    catch (Exception e) 
	    {
	       e.printStackTrace(); 
	    }
	    return bm;
	}

	//  path의 마지막 구간(한글 포함 가능)을 utf8로 인코딩
		public static String EncoderUTF8(String path){
	    	String src = path;
	    	String encodeSrc = src;
	    	int index = 0;
	    	//변환을 위한 index 검색
	    	while(!(path.indexOf("/")==-1)){
	    		path = path.substring(path.indexOf("/")+1);
	    		index = src.length() - path.length();
	    	}
	    	
	    	try {
				encodeSrc = src.substring(0, index)+ URLEncoder.encode(path, "UTF-8").replaceAll("\\+", "%20");
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} 
	    	
	    return encodeSrc;
	    }
	}
