/*
 * Compresses and decompresses data in memory and on disk with java.util.zip: inflate decodes a
 * zlib-deflated byte array, unzip extracts a ZIP archive into a directory, and Pack and Unpack
 * turn a string into GZIP bytes and back. Both string conversions use the platform default
 * charset, so bytes packed under one default charset can decode differently under another. Both
 * unzip overloads lead to the File version, which refuses any entry that resolves outside the
 * target directory.
 */
package com.draledex.commonlib.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/*------------------------------------------------------------------------------
 * CLASS 설명
 * zip 압축 및 해제 유틸
 * 
 * 커맨드 명령을 실행하지 않고 java 자체로 gzip 압축과 해제를 수행한다.
 *------------------------------------------------------------------------------
 */
public class ZipUtil {
	
	/*--------------------------------------------------------------------------
	 * inflate
	 *--------------------------------------------------------------------------
	 */
	public static byte[] inflate(byte[] src) throws IOException {
		// The compressed length is used as the read buffer size; it is only a chunk size, so
		// output larger than the input still comes out whole.
		return inflate(src, src.length);
	}

	/*--------------------------------------------------------------------------
	 * inflate
	 *--------------------------------------------------------------------------
	 */
	public static byte[] inflate(byte[] src, int buffLen) throws IOException {
		InflaterInputStream is = null;
		ByteArrayOutputStream os = null;
		
		byte[] buff = null;
		int readByteLength = 0;

		try {
			is = new InflaterInputStream(new ByteArrayInputStream(src));
			os = new ByteArrayOutputStream();
			// Math.max keeps the buffer at least one byte long, because an empty buffer would make
			// read return 0 and the loop would never end.
			buff = new byte[Math.max(buffLen, 1)];

			while((readByteLength = is.read(buff)) > -1){
				os.write(buff, 0, readByteLength);
			}
			
			os.flush();
			
			return os.toByteArray();
		}
		finally {
			CloseUtil.close(new Object[]{is, os});
		}
	}
	
	/*--------------------------------------------------------------------------
	 * unzip
	 *--------------------------------------------------------------------------
	 */
	public static void unzip(String zip, String destPath) throws Exception {
		unzip(new File(zip), new File(destPath));
	}
	
	/*--------------------------------------------------------------------------
	 * unzip
	 *--------------------------------------------------------------------------
	 */
	public static void unzip(File src, File destDir) throws Exception {
		ZipFile zip = null;

		try {
			if(!src.exists() || !src.isFile()){
				throw new Exception("원본파일이 존재하지 않습니다");
			}

			if(!destDir.exists()) destDir.mkdirs();

			zip = new ZipFile(src);
			
			Enumeration enu = zip.entries();
			
			String destPath = new StringBuffer(destDir.getAbsolutePath()).append(File.separator).toString();

			// replaceAll treats a backslash in the replacement as an escape, so on Windows the
			// separator is doubled to insert one literal backslash.
			String sep = (File.separator.equals("\\")) ? "\\\\" : File.separator;

			// Canonical paths resolve ".." and symbolic links, so an entry such as "../x" resolves
			// outside the destination and fails the check below.
			String canonicalDestPath = new StringBuffer(destDir.getCanonicalPath()).append(File.separator).toString();
			
			while(enu.hasMoreElements()){
				ZipEntry entry = (ZipEntry)enu.nextElement();
				
				String fileName = new StringBuffer(destPath).append(entry.getName().replaceAll("[\\\\/]", sep)).toString();

				//대상 디렉토리 밖으로 풀리는 항목은 거부
				String canonicalFileName = new File(fileName).getCanonicalPath();
				// The second test accepts an entry that resolves to the destination directory
				// itself, whose canonical form has no trailing separator; a rejection throws after
				// earlier entries are already written.
				if(!canonicalFileName.startsWith(canonicalDestPath) && !canonicalDestPath.equals(canonicalFileName + File.separator)){
					throw new Exception("INVALID ZIP ENTRY: " + entry.getName());
				}
				
				//파일이 디렉토리인 경우
				if(entry.isDirectory()){
					File dir = new File(fileName);

					dir.mkdirs();

					continue;
				}
				//일반 파일인 경우
				else {
					// Parent directories are created for each file even when the archive holds no
					// directory entries for them.
					File dir = new File(fileName).getParentFile();
					
					if(!dir.exists() || !dir.isDirectory()) dir.mkdirs();
				}
	
				IOUtil.writeStreamToFile(fileName, zip.getInputStream(entry));
			}
		}
		finally {
			if(zip != null) zip.close();
		}
	}
	
	/*--------------------------------------------------------------------------
	 * gzip 압축하기
	 *--------------------------------------------------------------------------
	 */
    public static byte[] Pack(String str) {
        ByteArrayOutputStream out = null;
        GZIPOutputStream gzip = null;

        try {
            out = new ByteArrayOutputStream();
            gzip = new GZIPOutputStream(out);
            // If the write fails, the stack trace is printed and whatever bytes reached out are
            // still returned.
            gzip.write(str.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {
        	CloseUtil.close(new Object[]{out, gzip});
        }

        return out.toByteArray();
    }

    /*--------------------------------------------------------------------------
	 * gzip 해제하기
	 *--------------------------------------------------------------------------
	 */
    public static String Unpack(byte[] data) {
        StringBuffer rtnStrBuff = new StringBuffer();

        ByteArrayInputStream in = null;
        GZIPInputStream gzip = null;

        try {
            in = new ByteArrayInputStream(data);
            gzip = new GZIPInputStream(in);

            // The buffer is appended to only after the whole stream decodes, so an IOException
            // leaves the method returning an empty string.
            rtnStrBuff.append(new String(IOUtil.readBytesFromInputStream(gzip)));
        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {
        	CloseUtil.close(new Object[]{in, gzip});
        }

        return rtnStrBuff.toString();
    }
    
    /*
     *-------------------------------------------------------------------------
     * 테스트
     *-------------------------------------------------------------------------
     */
    public static void main(String[] args) throws Exception {
    }
}
