package com.draledex.commonlib.util;

import com.draledex.commonlib.util.collection.HashtableUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;

/**
 * 
 * 파일 관련 유틸리티.
 *
 */

public class FileUtil 
{
	private static final int DEFAULT_DUPLICATE_COUNT = 1000;
	public static final int FILESORT_METHOD_NAME_ASC = 1;
	public static final int FILESORT_METHOD_NAME_DESC = 2;
	public static final int FILESORT_METHOD_DATE_ASC = 3;
	public static final int FILESORT_METHOD_DATE_DESC = 4;
	public static final int FILESORT_METHOD_SIZE_ASC = 5;
	public static final int FILESORT_METHOD_SIZE_DESC = 6;

	/**
	 * Sorts a fixed folder by name ascending and prints each entry.
	 */
	public static void main(String[] arg) throws Exception {
		File[] files = FileUtil.sort(1, new File("d:/testdata").listFiles());
		for (int i = 0; i < files.length; i++) {
			System.out.println(files[i]);
		}
	}

	/**
	 * 파일이 없으면 빈 파일을 생성 (touch 유닉스 명령과 동일)
	 */
	public static void touch(String path) throws IOException {
		// Only a missing path or a directory reaches the stream, with parent directories made
		// first. An existing regular file is never opened, so its content is kept. The
		// modification time is set to now in every case.
		File file = new File(path);
		if (!file.exists() || file.isDirectory()) {
			FileOutputStream writer = null;
			try {
				if (!file.exists() || file.isDirectory()) {
					File p = file.getParentFile();
					if (p != null && !p.exists()) p.mkdirs();
				}
				writer = new FileOutputStream(file);
			} finally {
				CloseUtil.close(writer);
			}
		}
		file.setLastModified(System.currentTimeMillis());
	}

	/**
	 * method must be one of the FILESORT_METHOD_* constants. The instances are created only to
	 * obtain the wrapper class used by the private sort.
	 */
	public static File[] sort(int method, File[] files) throws Exception {
		Class sorter = null;

		switch (method) {
			case FILESORT_METHOD_NAME_ASC: {
				sorter = (new AscendingPathFile("")).getClass();
				break;
			}
			case FILESORT_METHOD_NAME_DESC: {
				sorter = (new DescendingPathFile("")).getClass();
				break;
			}
			case FILESORT_METHOD_DATE_ASC: {
				sorter = (new AscendingLastModifiedFile("")).getClass();
				break;
			}
			case FILESORT_METHOD_DATE_DESC: {
				sorter = (new DescendingLastModifiedFile("")).getClass();
				break;
			}
			case FILESORT_METHOD_SIZE_ASC: {
				sorter = (new AscendingSizeFile("")).getClass();
				break;
			}
			case FILESORT_METHOD_SIZE_DESC: {
				sorter = (new DescendingSizeFile("")).getClass();
				break;
			}
		}

		return sort(sorter, files);
	}

	/**
	 * Each File is rewrapped as an instance of the sorter subclass, so the TreeSet orders by that
	 * subclass's compareTo. The returned array holds those wrapper instances, not the caller's
	 * objects.
	 */
	private static File[] sort(Class sorter, File[] files) throws Exception {
		TreeSet sorted = new TreeSet();
		for (int i = 0; i < files.length; i++) {
			Constructor c = sorter.getDeclaredConstructor(new Class[] {String.class});
			sorted.add(c.newInstance(new Object[] {files[i].getAbsolutePath()}));
		}
		return (File[]) sorted.toArray(new File[0]);
	}

	/**
	 * Repeatedly follows the first entry down to a leaf (a file or empty directory), deletes it,
	 * and restarts from the top until the target itself is deleted. Returns true both when
	 * finished and when the target did not exist, and false as soon as a leaf cannot be deleted.
	 */
	public static boolean deleteFileWithSub(File targetFile) { 
				 
	  	 if(targetFile.exists()) { 
	  	 	//파일이 존재하면 
	  	 	while(true) { 
	  	 		File destFile = targetFile;
	  	 		while(true) {
	  	 			File[] filePaths = destFile.listFiles();//하위 파일을 가져옴 
	  	 			if(filePaths == null || filePaths.length == 0) {
	  	 				//하위 파일이 없으면 
	  	 				break; //빠져나옴 
	  	 			}
	  	 			
	  	 			destFile = filePaths[0];//하위파일 Loop 
	  	 		}
	  	 		
	  	 		if(!destFile.delete()) return false;//파일삭제 
	  	 		if(destFile.equals(targetFile)) { 
	  	 			//타겟파일과 목적파일이 서로 같으면 빠져나옴 
	  	 			break; 
	  	 		} 
	  	 	} 
	  	 	return true;
	  	 }
	  	 else { 
	  	 	return true;
	  	 } 
	}
		
	public static boolean deleteFileWithSub(String targetFolder) {
		return deleteFileWithSub(new File(targetFolder));
	}
	
	/**
	 * Each list entry is a Hashtable. Its fileName value is appended to path without a separator,
	 * so path must end with one. Empty names are skipped.
	 */
	public static void deleteFiles(String path, List fileList) {
		for (int i=0; i<fileList.size(); i++) {
			Hashtable ht = (Hashtable)fileList.get(i);
			String fileName = HashtableUtil.getEmptyIfNull(ht, "fileName");
			if (!fileName.equals("")) {
				File file = new File(path + fileName);
				if (file.exists()) file.delete();
			}
		}
	}

	/**
	 * Parent folders of target are made first. Any failure is printed and reported as false, and
	 * both streams are closed in finally.
	 */
	public static boolean copyFileSimply(File file, File target) {
		FileInputStream inStream = null;
		FileOutputStream outStream = null;
		boolean success = false;
		try {
			File p = target.getParentFile();
			if (!p.exists()) p.mkdirs();
		
			inStream = new FileInputStream (file);
			outStream = new FileOutputStream (target);
			
			IOUtil.streamBytes(inStream, outStream);
			
			success = true;
		} catch (Exception ex) {
			System.out.println("FILE COPY FAILURE : " + ex.getMessage());
			
			success = false;
		} finally {
			try {
				if (inStream!=null) inStream.close();
				if (outStream!=null) outStream.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		return success;
	}

	public static boolean copyFileSimply(String sourceFilePath, String targetFilePath) {
		return copyFileSimply(new File(sourceFilePath), new File(targetFilePath));
	}
	
	
	public static boolean getFileExists(String filePath) {
		File file = new File(filePath);
		return (file.exists() && file.isFile());
	}
	
	public static void deleteFiles(String path, List fileList, String fileNameColumn) {
		for (int i=0; i<fileList.size(); i++) {
			Hashtable ht = (Hashtable)fileList.get(i);
			// Same rules as above, with the key given by fileNameColumn.
			String fileName = HashtableUtil.getEmptyIfNull(ht, fileNameColumn);
			if (!fileName.equals("")) {
				File file = new File(path + fileName);
				if (file.exists()) file.delete();
			}
		}
	}
	
	/**
	 * 파일 사이즈를 바이트크기로 받아 가독성있는 문자열로 출력하여 반환합니다. 
	 * "e.g Bytes, KB, MB" 
	 * @param fileSize
	 * @return String
	 */
	public static String getFileSize(long fileSize) {
		// Sizes up to and including 1024 print as bytes. Above that the value is divided as a
		// float and shown with at most two decimals: 1024 gives "1024Bytes", 1536 "1.5KB", 2621440
		// "2.5MB".
		DecimalFormat format = new DecimalFormat(".##");
		if(fileSize > 1024 && fileSize < 1048576) {
			return new StringBuffer().append(format.format(fileSize/1024f).toString()).append("KB").toString();
		} else if(fileSize >= 1048576) {
			return new StringBuffer().append(format.format(fileSize/1048576f).toString()).append("MB").toString();
		} 
		return new StringBuffer().append(Long.toString(fileSize)).append("Bytes").toString();
	}
	/**
	 * 파일명 중복을 피해서 이동되는 파일명을 반환함 
	 */
	public static File moveFileSafely(File sourceFile, File targetFile) {
		// A target with length 0, which includes a missing file, counts as free and is used as is.
		if (targetFile.length() < 1) {
			sourceFile.renameTo(targetFile);
			return targetFile;
		} else {
			String simpleName = targetFile.getName();
			int extQ = simpleName.lastIndexOf(".");
			String newExt = "";
			String child = simpleName;
			if (extQ != -1) {
				child = simpleName.substring(0, extQ);
				newExt = simpleName.substring(extQ);
			}

			// Inserts a counter before the extension, so a.txt becomes a1.txt, a2.txt and so on.
			// The search stops at 9999 even if that name is taken.
			int ix = 0;
			do {
				++ix;
				simpleName = child + ix + newExt;
				targetFile = new File(targetFile.getParent(), simpleName);
			} while (targetFile.length() > 0 && ix < 9999);

			sourceFile.renameTo(targetFile);
			return targetFile;
		}
	}

	/**
	 * 폴더를 준비합니다.
	 * 해당 path 말단위를 제외한 모든 하위 폴더를 준비합니다.
	 * 해당 path예) /temp/aaa/bbb/ccc.jpg
	 * 가 넘어오면 /temp/aaa/bbb 까지 생성이 됩니다.
	 * @param path	(예:D:/abc/orax.xml)
	 */
	public static void prepareFolder(String path) {
		path = getFileSeparatorPath(path);

		if (new File(path).exists()) return;

		String str = null;
		// The path must contain a separator; otherwise parseFolder returns an empty Vector and
		// get(0) throws.
		Vector vFileName = parseFolder(path);

		// A leading segment with a colon is taken as a drive; if that drive root is missing,
		// nothing is created.
		if (((String)vFileName.get(0)).indexOf(":") > 0) {
			if (! new File((String)vFileName.get(0)).exists()) {
				System.out.println("폴더준비중 해당드라이브 " + (String)vFileName.get(0) + " 없음.");
				return;
			}
		}

		str = (String)vFileName.get(vFileName.size()-1); //D:/temp/abc.pdf 에서 abc.pdf 를 가져옴.
		int lastIdx = str.lastIndexOf(".");
		// Only a last segment whose dot sits four characters from the end, such as abc.pdf, is
		// taken as a file name, and then nothing is created. Any other path, including a.jpeg or
		// bbb, is created in full by mkdirs.
		if (lastIdx != str.length() - 4) {
			//디렉토리 폴더준비
			(new File(path)).mkdirs();
		}	
	}

	/**
	 * 폴더를 준비합니다.
	 * 해당 Fileless path 말단위를 제외한 모든 하위 폴더를 준비합니다.
	 * 해당 path예) /temp/aaa/bbb/ccc.jpg
	 * 가 넘어오면 /temp/aaa/bbb 까지 생성이 됩니다.
	 * @param path (예:D:/abc/orax.xml)
	 */
	public static void prepareFolderFile(String path) {
		if (StringUtil.isAssigned(path)) {
			String sPath = "";
			// Cuts at the last '/', or at the last '\' only when there is no '/', so
			// D:/abc/orax.xml passes D:/abc on. A path with neither separator is ignored.
			int idx = path.lastIndexOf("/");
			if (idx < 0) {
				idx = path.lastIndexOf("\\");
				if (idx < 0) return;
				sPath = path.substring(0,idx);
			} else {
				sPath = path.substring(0,idx);
			}

			try {
				prepareFolder(sPath);
			} catch (Exception e) {
				System.out.println("FileUtil.prepareFolderFile(" + path + "):" + e.getMessage());
			}
		}
	}

	/**
	 * 하위폴더를 분리하여 Vector 에 담습니다.
	 * ex) 파라미터...D:/www/weblogic6/sample  이 왔을때
	 * ex) 파라미터...D:\www\weblogic6\sample  이 왔을때
	 * 리턴될 값은 Vector{[0]=D:, [1]=www, [2]=weblogic6, [3]=sample} 로 분류됩니다 .
	 * @param path 폴더경로
	 * @return Vector 하위폴더저장
	 */
	public static Vector parseFolder(String path) { 
		// Splits on the system separator after normalizing, so D:/www/sample gives [D:, www,
		// sample]. A leading separator yields an empty first element and a trailing one adds
		// nothing. A path with no separator gives an empty Vector.
		int token = 0;
		Vector vPath = new Vector();

		path = getFileSeparatorPath(path);

		int fromIndex = 0;

		while (true) {
			token = path.indexOf(File.separator, fromIndex);

			if (token == -1) {
				if (fromIndex > 0) {
					vPath.add(path.substring(fromIndex));
				}
				break;
			}

			vPath.add(path.substring(fromIndex, token));	
			fromIndex = token + 1;
		}

		return vPath;
	}

	/**
	 * CASE SENSITIVE 정확히 받은 파라미터 전체명 그대로 대문자지원 
	 * 지정한 위치에 파일을 이동한다
	 * @param sourcePath 원본파일 	(예: D:/abc/orax.xml)
	 * @param targetPath 대상파일 	(예: D:/test2222/newJFree.xml)
	 * @return int 값이 0이면 실패, 1이면 성공
	 */
	public static int moveFile(String sourcePath, String targetPath) {
		sourcePath = getFileSeparatorPath(sourcePath);
		targetPath = getFileSeparatorPath(targetPath);
		// Directory and name are split at the last separator. Missing directories are made and an
		// existing target file is deleted before the rename. 1 means the source existed and the
		// rename was attempted.
		int ix2 = targetPath.lastIndexOf(File.separator);
		if (ix2 != -1) {
			String td = targetPath.substring(0,ix2);
			String tf = targetPath.substring(ix2+1);

			File sf = new File(sourcePath);
			if (!sf.exists()) return 0;
			File td2 = new File(td);
			if (!td2.exists()) td2.mkdirs();
			File tf2 = new File(td2,tf);
			if (tf2.exists()) tf2.delete();
			sf.renameTo(tf2);

			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * CASE SENSITIVE 정확히 받은 파라미터 전체명 그대로 대문자지원 
	 * 지정한 위치에 파일을 이동한다
	 * @param file 원본파일
	 * @param targetPath 대상파일 	(예: D:/test2222/newJFree.xml)
	 * @return int 값이 0이면 실패, 1이면 성공
	 */
	public static int moveFile(File file, String targetPath) {
		// Same rules as the String overload; a null file returns 0.
		targetPath = getFileSeparatorPath(targetPath);
		int ix2 = targetPath.lastIndexOf(File.separator);
		if (ix2 != -1) {
			String td = targetPath.substring(0,ix2);
			String tf = targetPath.substring(ix2+1);

			File sf = file;
			if (file == null) {
				System.out.println("옮길 파일이 없잖여...");
				return 0;
			}
			if (!sf.exists()) return 0;
			File td2 = new File(td);
			if (!td2.exists()) td2.mkdirs();
			File tf2 = new File(td2,tf);
			if (tf2.exists()) tf2.delete();
			sf.renameTo(tf2);

			return 1;
		} else {
			return 0;
		}
	}


	/**
	 * CASE SENSITIVE 정확히 받은 파라미터 전체명 그대로 대문자지원 
	 * 같은 폴더 안에서 현재시각 기반의 중복되지 않는 파일명으로 변경함
	 * @param file 원본파일
	 * @return File 값이 null이면 실패, File값을 가져오면 성공
	 */
	public static File renameToUnique(File file) {
		if (file == null) return null;

		String fileName = file.getName();
		int uniqueCount = 0;

		// The new name is the current time in milliseconds plus the old extension.
		// getFileExtension returns the whole name when there is no dot, so README becomes
		// <millis>.README.
		fileName = String.valueOf(System.currentTimeMillis()) + "." + getFileExtension(fileName);
		File targetFile = new File(new File(file.getParent()),fileName);

		// 파일명이 겹칠때 !!
		while(targetFile.exists()) {
			// On a clash the counter goes between the time and the extension, e.g. <millis>0.txt,
			// <millis>1.txt. The time is read again on each round.
			fileName = String.valueOf(System.currentTimeMillis()) + uniqueCount + "." + getFileExtension(fileName);
			targetFile = new File(new File(file.getParent()),fileName);
			uniqueCount++;
		}

		if (!file.renameTo(targetFile)) return null;
		else return targetFile;
	}

	/**
	 * CASE SENSITIVE 정확히 받은 파라미터 전체명 그대로 대문자지원 
	 * 파일명 중복을 피해서 이동되는 파일명을 반환함
	 * @param path 원본파일 	(예: D:/abc/orax.xml)
	 * @param ext 파일명 앞에 붙일 접두어
	 * @return String 값이 ""이면 실패, String값을 가져오면 성공
	 */
	public static String renameToUnique(String path, String ext) {
		if (path == null) return "";
		File file = new File(path);
		if (!file.exists()) return ""; // 해당 파일이 존재하지 않으면 		
		int uniqueCount = 0;
		String parent = file.getParent() + "/";
		String fileName = file.getName();
		// ext is a prefix, not an extension: a.txt with ext bak tries bak_a.txt, then bak_0_a.txt,
		// bak_1_a.txt. With an unassigned ext the first candidate is the file's own name, which
		// exists, so the counter form is used.
		if (StringUtil.isAssigned(ext)) fileName = ext + "_" + file.getName();

		File targetFile = new File(parent + fileName);

		// 파일명이 겹칠때 !!
		while(targetFile.exists()) {
			fileName = ext + "_" + uniqueCount + "_" + file.getName();
			targetFile = new File(parent + fileName);
			uniqueCount++;
		}
		file.renameTo(targetFile);
		// The returned path is the candidate name joined to the parent with '/', whatever the
		// rename outcome.
		return parent + fileName;
	}

	/**
	 * CASE SENSITIVE 정확히 받은 파라미터 전체명 그대로 대문자지원 
	 * 파일명 중복을 피해서 이동되는 파일명을 반환함
	 * @param path 원본파일 	(예: D:/abc/orax.xml)
	 * @param ext 파일명 앞에 붙일 접두어
	 * @param parent 대상폴더 경로
	 * @return String 값이 ""이면 실패, String값을 가져오면 성공
	 */
	public static String renameToUnique(String path, String ext, String parent) {
		if (path == null) return "";
		File file = new File(path);
		if (!file.exists()) return ""; // 해당 파일이 존재하지 않으면 
		int uniqueCount = 0;
		String fileName = file.getName();
		if (StringUtil.isAssigned(ext)) fileName = ext + "_" + file.getName();

		// parent is concatenated directly, so it must end with a separator.
		File targetFile = new File(parent + fileName);

		// 파일명이 겹칠때 !!
		while(targetFile.exists()) {
			fileName = ext + "_" + uniqueCount + "_" + file.getName();
			targetFile = new File(parent + fileName);
			uniqueCount++;
		}
		file.renameTo(targetFile);
		return parent + fileName;
	}

	/**
	 * CASE SENSITIVE 정확히 받은 파라미터 전체명 그대로 대문자지원 
	 * 지정한 위치에 파일을 이동한다
	 * @param sourcePath 원본파일 	(예: D:/abc/orax.xml)
	 * @param targetPath 대상파일 	(예: D:/test2222/newJFree.xml)
	 * @return File 이동된 파일
	 * @throws Exception
	 */
	public static File moveFileSafely(String sourcePath, String targetPath) throws Exception {
		sourcePath = getFileSeparatorPath(sourcePath);
		targetPath = getFileSeparatorPath(targetPath);
		int ix = -1;
		int fileNameStartIx = 0;
		int dupCount = 0;
		String fileExt = "";
		String tfRight = "";
		String tdLeft = "";
		String tfLeft = "";

		// 원본파일경로에서 *.* 추출 및 분리
		fileNameStartIx = sourcePath.lastIndexOf(File.separator);
		if (fileNameStartIx == -1) {
			throw new Exception("파일패스 구분자없는 원본경로");
		}
		fileNameStartIx += 1;
		// Only the source supplies the extension; the target supplies directory and base name.
		// Source D:/a/x.pdf with target E:/b/report.txt gives E:/b/report_0.pdf, then
		// report_1.pdf.
		fileExt = sourcePath.substring(fileNameStartIx);

		// 대상경로에서 *.* 및 D: 추출
		ix = targetPath.lastIndexOf(File.separator);
		if (ix == -1) {
			throw new Exception("파일패스 구분자없는 대상경로");
		}
		tdLeft = targetPath.substring(0, ix);
		ix += 1;
		tfRight = targetPath.substring(ix); 

		// 원본 파일명에서 확장자(. 포함) 분리, 확장자가 없으면 파일명 전체 사용
		ix = fileExt.lastIndexOf(".");
		// An extensionless source x leaves fileExt as x, giving report_0x.
		if (ix != -1) fileExt = fileExt.substring(ix);

		// 대상의 전체파일명을 가져와서 . 기준 왼쪽 분리
		// *.* -> *
		// *.test.Test.txt => *.test.Test
		ix = tfRight.lastIndexOf(".");
		if (ix != -1) tfLeft = tfRight.substring(0, ix);
		else tfLeft = tfRight;

		tfLeft += "_"; // *_

		// 파일 이동 시작
		File sf = new File(sourcePath);

		// 원본파일이 없음
		if (!sf.exists()) throw new Exception("원본 대상 파일 없음.");

		// 이동시킬 디스티네이션 폴더생성
		File td2 = new File(tdLeft);
		if (!td2.exists()) td2.mkdirs();

		// *_0, *_1 ... 순으로 존재하지 않는 이름을 찾음
		while ((new File(td2, tfLeft + dupCount + fileExt)).exists()) {
			// Names _0 through _1000 are tried; the exception comes once _1000 also exists.
			if( (++dupCount)>DEFAULT_DUPLICATE_COUNT ) // 1000개 중복 도달 ? 
				throw new Exception("파일이름 중복 횟수 초과 오류.");
		}

		tfRight = tfLeft + dupCount + fileExt;

		// 마지막으로 이름을 변경하며 파일 이동
		File targetFile = new File(td2,tfRight);
		sf.renameTo(targetFile);

		return targetFile;
	}

	public static String getFileName(String path) {
		return getFileName(path, File.separator);
	}

	/**
	 * CASE SENSITIVE 정확히 받은 파라미터 전체명 그대로 대문자지원
	 * 파일명을 추출함
	 * @param path 파일경로
	 * @return String
	 */
	public static String getFileName(String path, String delim) {
		String ret = "";		
		if(StringUtil.isAssigned(path)) {
			int fileSepLoc = path.lastIndexOf(delim);
			if ( fileSepLoc != -1 ) {		
				ret = path.substring(fileSepLoc + delim.length());
			}else{
				ret = path;
			}
		}

		return ret;
	}

	/**
	 * CASE SENSITIVE 정확히 받은 파라미터 전체명 그대로 대문자지원
	 * 파일명확장자 제거함
	 * @param path 파일경로
	 * @return String
	 */
	public static String getPureFileName(String path){	
		String ret = "";		
		// Cuts at the last dot anywhere in the string, so with a full path a dot in a directory
		// name is cut when the file name has none.
		int dolloc = path.lastIndexOf(".");
		if (dolloc!=-1)	ret = path.substring(0,dolloc);
		else ret = path;

		return ret;
	}

	/**
	 * CASE SENSITIVE 정확히 받은 파라미터 전체명 그대로 대문자지원
	 * 확장자 추출함
	 * @param path 파일경로
	 * @return String
	 */
	public static String getFileExtension(String path){		
		// Without a dot the input comes back unchanged, not as "", so callers get the whole name
		// as the extension.
		int dolloc = path.lastIndexOf(".");
		if (dolloc!=-1)	path = path.substring(dolloc+1);
		return path;
	}

	/**
	 * CASE SENSITIVE 정확히 받은 파라미터 전체명 그대로 대문자지원
	 * 경로의 구분자(\, /)를 시스템 구분자로 변환함 
	 * @param path 파일경로
	 * @return String 
	 */	
	public static String getFileSeparatorPath(String path){

		String ret = "";
		// Null or empty input yields "" rather than an exception.
		if(path == null || path.length()<1 )
			return ret;

		ret = path.replace('\\',File.separatorChar);
		ret = ret.replace('/',File.separatorChar);

		return ret;
	}

	/**
	 * CASE SENSITIVE 정확히 받은 파라미터 전체명 그대로 대문자지원
	 * 경로의 시스템 구분자를 변환함 
	 * @param path 파일경로
	 * @return String 
	 */	
	public static String getURLSeparatorPath(String path){

		String ret = "";
		if(path == null || path.length()<1 )
			return ret;

		// Net effect on either platform is that every separator becomes '/'. On Windows the first
		// replace does it, elsewhere the second.
		ret = path.replace(File.separatorChar,'/');
		ret = ret.replace('\\',File.separatorChar);

		return ret;
	}

	/** 
	 * CASE SENSITIVE 정확히 받은 파라미터 전체명 그대로 대문자지원
	 * 파일을 삭제함 
	 * @param path 파일경로 
	 */
	public static void deleteFile(String path){
		if(path==null || path.length()<1){
			return;
		}
		File f = new File(path);
		if(f.exists() && f.isFile()){
			f.delete();
		}
	}


	/**
	 * CASE SENSITIVE 정확히 받은 파라미터 전체명 그대로 대문자지원
	 * 지정한 위치하부의 파일을 모두 삭제한다.(단 디렉토리는 삭제하지 않음)
	 * @param path 파일경로 
	 */
	public static void deleteOnlyFiles(String path) {
		File file = new File(path);
		File[] files = file.listFiles();
		if (files == null){
			return;
		}
		if (files.length != 0) { //-- 파일 및 디렉토리가 있을 경우
			for (int i = 0; i < files.length; i++) {
				if (files[i].isFile()) {
					files[i].delete();
					System.out.println(files[i].getName() + " is Delete!");
				} else {
					deleteOnlyFiles(files[i].getPath());
					System.out.println("Call the Recursive 'deleteFiles' Method..");
				}
			}
		}
	}

	/**
	 * CASE SENSITIVE 정확히 받은 파라미터 전체명 그대로 대문자지원
	 * 지정한 위치 바로 아래의 파일만 삭제한다.(디렉토리 및 그 내부는 삭제하지 않음)
	 * @param path 파일경로 
	 */
	public static void deleteFiles(String path) {
		File file = new File(path);
		File[] files = file.listFiles();
		if (files == null){
			return;
		}
		if (files.length != 0) { //-- 파일 및 디렉토리가 있을 경우
			for (int i = 0; i < files.length; i++) {
				if (files[i].isFile()) {
					files[i].delete();
					System.out.println(files[i].getName() + " is Delete!");
				}else {
					System.out.println(files[i].getName() + " goodluck...");
				}
			}
		}
	}


	/**
	 * CASE SENSITIVE 정확히 받은 파라미터 전체명 그대로 대문자지원
	 * 지정한 위치하부의 파일/디렉토리를 모두 삭제한다. 
	 * 옵션으로 디렉토리 삭제여부와 삭제할 생존시간설정이 가능
	 * @param path 파일경로
	 * @param DirDelYN 디렉토리삭제여부 
	 * @param lifeTime 생존시간 
	 */
	public void DeloldFile(String path, int DirDelYN, long lifeTime) {
		String sFile = File.separator;

		long now = System.currentTimeMillis();
		long timeSpan = lifeTime;
		// lifeTime is in milliseconds; 0 means 1,800,000 ms (30 minutes). Subdirectories get the
		// original lifeTime, so 0 keeps that meaning there.
		if (timeSpan == 0) timeSpan = 1000*60*60/2; // 기본 생존시간 30분


		String[] children = new File(path).list();
		if (children == null) return;
		for (int i = 0; i < children.length; i++) {
			String filename = path + sFile + children[i];
			File oldFile = new File(filename);
			if (oldFile.isDirectory() && DirDelYN == 0) continue; // 디렉토리 삭제하지 않음

            // With DirDelYN 1 a directory is first cleared of old entries and then deleted, which
            // only succeeds once it is empty; its own age is not checked. Any value other than 0
            // or 1 puts directories through the age check like files.
            if (oldFile.isDirectory() && DirDelYN == 1) {
                DeloldFile(filename,  DirDelYN, lifeTime);
                oldFile.delete();
            } else {
                long timeDiff = (now - oldFile.lastModified());
                if (timeDiff >= timeSpan) {
                    oldFile.delete();
                }
            }
		}
	}

	/**
	 * CASE SENSITIVE 정확히 받은 파라미터 전체명 그대로 대문자지원
	 * 지정한 위치하부의 파일을 생존시간 없이 모두 삭제한다.
	 * @param path 파일경로
	 * @param DirDelYN 디렉토리삭제여부 
	 */
	public void DeloldFile(String path, int DirDelYN) {
		// A 1 ms lifetime makes practically every file old enough.
		DeloldFile(path, DirDelYN, 1);
	}

	/**
	 * CASE SENSITIVE 정확히 받은 파라미터 전체명 그대로 대문자지원
	 * 지정한 위치하부의 디렉토리는 삭제하지 않고 30분이 지난 파일을 삭제한다.
	 * @param path 파일경로
	 */
	public void DeloldFile(String path) {
		DeloldFile(path, 0, 0);
	}
	/**
	 * 파일을 읽어 빈 줄을 제외한 각 라인을 리스트로 반환해준다.
	 * @param ret
	 * @param logFileName
	 * @param ColName
	 * @return List
	 */
	public static List getTextLineList(List ret, String logFileName, String ColName) {

		if(ret==null)
			ret = new ArrayList();

		File f = new File(logFileName);
		if(!f.exists() || !f.isFile())
			return ret;

		String fileLine = null;

		// A read error ends the loop silently, and the lines gathered so far are returned.
		LineNumberReader lnReader = null;
		try{
			lnReader = new LineNumberReader(new FileReader(f));	
			while ((fileLine = lnReader.readLine()) != null) {	
				// Only zero-length lines are skipped; whitespace-only lines are kept.
				if( fileLine.equals("") ) continue;

				// With ColName assigned each line is wrapped in its own Hashtable under that key;
				// otherwise the String itself is added. Lines are appended to the given list.
				if(StringUtil.isAssigned(ColName)){
					Hashtable ht = new Hashtable();
					ht.put(ColName, fileLine);
					ret.add(ht);
				}else{
					ret.add(fileLine);
				}
			} 
		} catch (Exception ex) {
		} finally {
			if (lnReader != null) try { lnReader.close(); } catch (IOException e) {}
		}

		return ret;
	}

	public static List getTextLineList(String LogFileName) {

		List ret = new ArrayList();

		File f = new File(LogFileName);
		if(!f.exists() || !f.isFile())
			return ret;

		String fileLine = null;

		LineNumberReader lnReader = null;
		try{
			lnReader = new LineNumberReader(new FileReader(f));	
			while ((fileLine = lnReader.readLine()) != null) {	
				if( fileLine.equals("") ) continue;
				ret.add(fileLine);
			} 
		} catch (Exception ex) {
		} finally {
			if (lnReader != null) try { lnReader.close(); } catch (IOException e) {}
		}

		return ret;
	}

	/**
	 * 텍스트파일 해당하는 내용을 문자열로 반환해준다.
	 * 
	 * @param path
	 * @return String
	 */
	public static String getTextString(String path) {

		if (path != null && path.length() > 0) {
			path = getFileSeparatorPath(path);;
		}

		File f = new File(path);
		// Returns "" only for a missing path; a directory passes here and then fails in
		// FileReader, which also yields "". The platform default charset is used.
		if (!f.exists() && !f.isFile()) return "";

		StringBuffer sb = new StringBuffer();
		try {        
			Reader reader = new FileReader(f);
			char[] cbuf = new char[1024];

			int rSize = 0;
			while( (rSize = reader.read(cbuf,0,1024)) != -1 ) {
				sb.append(cbuf,0,rSize);
			}
			reader.close();
		} catch (Exception ex) {
			return "";
		}
		return sb.toString();
	}

	/**
	 * 텍스트파일의 첫번째 한라인 만  문자열로 반환해준다.
	 *
	 * @param path
	 * @return String
	 */
	public static String getOneLineString(String path){

		File f = new File(path);

		if(!f.exists() && !f.isFile())
			return "";

		try{
			Reader f0f0br = new FileReader(f);
			BufferedReader br = new BufferedReader(f0f0br);

			// An empty file makes readLine return null, which is returned as is.
			String hey = br.readLine();

			f0f0br.close();
			br.close();

			return hey;
		}catch(Exception ex) {
		}

		return "";
	}
	/**
	 * CASE SENSITIVE 정확히 받은 파라미터 전체명 그대로 대문자지원
	 * 소스파일 복사하기
	 * @param orgPath
	 * @param newPath
	 * @return boolean 성공 true
	 */
	public static boolean copyFile(String orgPath, String newPath){
		// Parent folders of newPath are made first. Any failure is printed and gives false.
		prepareFolderFile(newPath);
		boolean cpFile = false;

		orgPath = getFileSeparatorPath(orgPath);
		newPath = getFileSeparatorPath(newPath);

		FileInputStream inStream = null;
		FileOutputStream outStream = null;
		try{
			inStream = new FileInputStream( new File(orgPath) );
			outStream = new FileOutputStream( new File(newPath) );

			int nAvalible = 0;
			int go;
			while( (nAvalible=inStream.available()) != 0 ){
				// Copies in chunks of at most 5,000,000 bytes, sized from available().
				if( nAvalible  > 5000000) go = 5000000;	//5MB씩 끊어읽기
				else go = nAvalible;

				byte[] by = new byte[go];

				int nRead = inStream.read(by);
				if (nRead > 0) outStream.write(by, 0, nRead);
			}

			outStream.close();
			inStream.close();

			cpFile = true;
		}catch(Exception ex){
			System.out.println("copyFile Error: " + ex.getMessage());
		} finally {
			if (outStream != null) try { outStream.close(); } catch (IOException e) {}
			if (inStream != null) try { inStream.close(); } catch (IOException e) {}
		}

		return cpFile;
	}
	/**
	 * 경로체크없이 강제로 바로 카피함
	 * @param orgPath
	 * @param newPath
	 * @return
	 */
	public static boolean copyFileNotPrepareFolder(String orgPath, String newPath){
		boolean cpFile = false;

		orgPath = getFileSeparatorPath(orgPath);
		newPath = getFileSeparatorPath(newPath);

		FileInputStream inStream = null;
		FileOutputStream outStream = null;
		try{
			inStream = new FileInputStream( new File(orgPath) );
			outStream = new FileOutputStream( new File(newPath) );

			int nAvalible = 0;
			int go;
			while( (nAvalible=inStream.available()) != 0 ){
				if( nAvalible  > 5000000) go = 5000000;	//5MB씩 끊어읽기
				else go = nAvalible;

				byte[] by = new byte[go];

				int nRead = inStream.read(by);
				if (nRead > 0) outStream.write(by, 0, nRead);
			}

			outStream.close();
			inStream.close();

			cpFile = true;
		}catch(Exception ex){
			System.out.println("copyFile Error: " + ex.getMessage());
		} finally {
			if (outStream != null) try { outStream.close(); } catch (IOException e) {}
			if (inStream != null) try { inStream.close(); } catch (IOException e) {}
		}

		return cpFile;
	}


	/**
	 * 파일의 사이즈를 리턴해준다. single byte 리턴
	 * @param filePath
	 * @return
	 */
	public static long getFileSize(String filePath){
		File targetFile = new File(filePath);
		// -1 marks a missing path; 0 is a real empty file.
		if( !targetFile.exists() ) return -1;

		return targetFile.length();
	}

	/**
	 * 파일의 사이즈를 지정한 단위로 리턴해준다. 초과하여 버림! 
	 * 해당단위보다 작았을 경우엔 1, 단위가 KB/MB/GB가 아니면 그냥 Byte
	 * @param filePath
	 * @return
	 */
	public static long getFileSize(String filePath, String strWizard) {

		long fileSize = getFileSize(filePath);

		// Whole units, truncated: 1536 in KB gives 1, and exactly 1024 also gives 1 because only
		// sizes above 1024 are divided. Anything below the unit, including a missing file's -1,
		// gives 1; an unknown unit returns raw bytes.
		if(strWizard.equalsIgnoreCase("KB")){
			if(fileSize>1024) return fileSize/1024;
		}else if(strWizard.equalsIgnoreCase("MB")){
			if(fileSize>=1048576) return fileSize/1048576;
		}else if(strWizard.equalsIgnoreCase("GB")){
			if(fileSize>=1073741824) return fileSize/1073741824;
		}else{
			return fileSize;
		}

		return 1;
	}

	/**
	 * 로그파일에 기록해줌
	 * @param logMsg
	 */
	public static void writeLog(String logMsg) {
		// The default log goes under /temp, one file per StringUtil.getSysDate() value.
		String fileName = "/temp/"+StringUtil.getSysDate() + " SQL.log";
		writeLog(logMsg, fileName);
	}
	/**
	 * 로그파일에 기록해줌  log파일명을 입력할수있음
	 * @param logMsg
	 * @param filename
	 */
	public static void writeLog(String logMsg, String filename) {

		FileWriter fw = null;
		try{
			prepareFolderFile(filename);
			// Opened in append mode; each entry is a timestamp prefix, the message and CRLF.
			fw = new FileWriter(filename, true);
			SimpleDateFormat sdformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String time  = "["+sdformat.format(new Date())+"] ";
			fw.write(time+logMsg);
			fw.write("\r\n");
			fw.close();

		}catch(Exception ex){
			System.out.println(ex.getMessage()); 
		} finally {
			if (fw != null) try { fw.close(); } catch (IOException e) {}
		}
	}

	/**
	 * 로그파일에 기록해줌  log파일명을 입력할수있고, 시간붙지않음~~
	 * @param logMsg
	 * @param filename
	 */
	public static void writeLogExceptDate(String logMsg, String filename) {

		FileWriter fw = null;
		try{
			prepareFolderFile(filename);
			fw = new FileWriter(filename, true);
			fw.write(logMsg);
			fw.write("\r\n");
			fw.close();

		}catch(Exception ex){
			System.out.println(ex.getMessage()); 
		} finally {
			if (fw != null) try { fw.close(); } catch (IOException e) {}
		}
	}
    
    public static void writeLogUser(String logMsg) {
        String fileName = "D:/SavedPdf/tmpclinetupload/"+StringUtil.getSysDate() + " clientUploading.log";
        writeLogUser(logMsg, fileName);
    }

    public static void writeLogUser(String logMsg, String filename) {

        FileWriter fw = null;
        try{
            prepareFolderFile(filename);
            fw = new FileWriter(filename, true);
            SimpleDateFormat sdformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String time  = "["+sdformat.format(new Date())+"] ";
            fw.write(time+logMsg);
            fw.write("\r\n");
            fw.close();

        }catch(Exception ex){
            System.out.println(ex.getMessage());
        } finally {
            if (fw != null) try { fw.close(); } catch (IOException e) {}
        }
    }


	/**
	 * 기존파일을 지우고 새로운 글을써줌
	 * @param writeMsg
	 * @param filename
	 */
	public static void writeToFile(String writeMsg, String filename) {
		FileWriter fw = null;
		try{
			prepareFolderFile(filename);
			// false replaces any existing content; no line ending is added.
			fw = new FileWriter(filename, false);
			fw.write(writeMsg);
			fw.close();
		}catch(Exception ex){
			System.out.println("FileWrite Error:"+ex.getMessage());
		} finally {
			if (fw != null) try { fw.close(); } catch (IOException e) {}
		}
	}

	/**
	 * 반환값은 KB, MB, Bytes 로 받는다.
	 * @param filePath
	 * @return
	 */
	public static int getFileSizeInt(String filePath) throws Exception {
		//단위반환
		String num = FileUtil.getFileSize(getFileSize(filePath));
		// Parses the formatted text, so the number is in whatever unit getFileSize(long) chose.
		// 500 gives 500, 2048 gives 2 and 1536 ("1.5KB") gives 1.
		num = num.replaceAll("KB", "");
		num = num.replaceAll("MB", "");
		num = num.replaceAll("Bytes", "");
		return (int) Double.parseDouble(num);
	}

        /**
         * 파일 쓰기작업
         * @param dirFolder
         * @param fileName
         * @param is
         * @throws IOException
         */
	public static void writeFile(File dirFolder, String fileName, InputStream is) throws IOException {
		// Copies in 8192-byte blocks until is returns -1; is is left open for the caller.
		File targetFile = new File(dirFolder, fileName);
		OutputStream os = new FileOutputStream(targetFile);
		try {
			byte[] data = new byte[8192];
			int nLen = 0;
			while ((nLen = is.read(data,0,8192)) != -1) {
				os.write(data, 0, nLen);
			}
		} finally {
			os.close();
		}
	}
        /**
         * 원격지에 있는 문서를 저장하는 함수
         * @param uri
         * @param params
         * @param fullPath
         * @return boolean
         */
	public static boolean writeRemoteFile(String uri, String params, String fullPath){
		InputStream is = null;
		BufferedOutputStream bos = null;
		try {
			// params is appended after '?' as given, so it must already be URL-encoded. True means
			// the target file exists afterwards.
			URL url = new URL(uri+"?"+params);
			URLConnection urlConnect = url.openConnection();
			is = urlConnect.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			FileOutputStream fileOuput = new FileOutputStream(fullPath);
			bos = new BufferedOutputStream(fileOuput);
			int read;
			while((read=bis.read()) != -1) {
				bos.write(read);
			}
			bos.flush();

			File checkFile = new File(fullPath);
			return checkFile.exists()?true:false;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (bos != null) try { bos.close(); } catch (IOException e) {}
			if (is != null) try { is.close(); } catch (IOException e) {}
		}
		return false;
	}
        /**
         * 파일 존재여부를 boolean 값으로 반환한다.
         * @param fullPath
         * @return boolean
         */
	public static boolean exists(String fullPath){
		if(StringUtil.isEmpty(fullPath)){
			return false;
		}
		File checkFile = new File(fullPath);
		if(checkFile.exists()){
			return true;
		}
		return false;
	}

	public static String getTextString(String path, String charset) {
		// charset 에 UTF-8 등 문자셋 입력
		if (path != null && path.length() > 0) {
			path = getFileSeparatorPath(path);;
		}
		File f = new File(path);
		if (!f.exists() && !f.isFile()) return "";

		StringBuffer sb = new StringBuffer();
		try {
			Reader reader = new FileReader(path);
			InputStream bomIn = new FileInputStream(path);
			// 유니코드는 로딩시 Byte Order Mask(BOM)를 통해 UTF-8 여부 판단 가능 EF BB BF
			boolean _utf8File = (bomIn.read() == 0xEF && bomIn.read() == 0xBB && bomIn.read() == 0xBF);
			bomIn.close();
			if( _utf8File ) {
				reader.close();
				reader = new InputStreamReader(new FileInputStream(path), "UTF-8");
				reader.read(); // BOM 문자 건너뜀
			} else {
				reader.close();
				if( charset == null ) {
					reader = new FileReader(path);
				} else {
					reader = new InputStreamReader(new FileInputStream(path), charset);
				}
			}

			char[] cbuf = new char[1024];
			int rSize = 0;
			while( (rSize = reader.read(cbuf,0,1024)) != -1 ) {
				sb.append(cbuf,0,rSize);
			}
			reader.close();
		} catch (Exception ex) {
			return "";
		}
		return sb.toString();
	}

	/**
	 * 폴더내부 사이즈
	 * @param fullPath
	 * @return
	 */
	public static long getFileOrDirectorySize(String fullPath){
		return getFileOrDirectorySize(new File(fullPath));
	}
	public static long getFileOrDirectorySize(File file) {
		long size = 0;
		// Directories are summed recursively. A path that is neither a file nor a listable
		// directory, such as a missing one, counts as 0.
		if (file.isFile()) {
			size = file.length();
		} else {
			File[] subFiles = file.listFiles();
			if(subFiles != null) {
				for (int i = 0; i < subFiles.length; i++) {
					if (subFiles[i].isFile()) {
						size += subFiles[i].length();
					} else {
						size += getFileOrDirectorySize(subFiles[i]);
					}
				}
				return size;
			} else {
				return 0;
			}
		}
		return size;
	}

	public static void writeLogBatch(String logMsg){
	}

	public static long getFileOrDirectorySize(String fullPath, String strWizard){
		long fileSize = getFileOrDirectorySize(fullPath);
		// Same unit rules as getFileSize(String, String): truncated, 1 below the unit, raw bytes
		// for an unknown unit.
		if(strWizard.equalsIgnoreCase("KB")){
			if(fileSize>1024) return fileSize/1024;
		}else if(strWizard.equalsIgnoreCase("MB")){
			if(fileSize>=1048576) return fileSize/1048576;
		}else if(strWizard.equalsIgnoreCase("GB")){
			if(fileSize>=1073741824) return fileSize/1073741824;
		}else{
			return fileSize;
		}

		return 1;
	}
}
