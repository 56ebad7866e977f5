package com.draledex.commonlib.util.mswindows;

import com.draledex.commonlib.util.AssignChecker;

/**
 * Wraps RegUtil and takes '/'-separated sub paths. A status of 0 from RegUtil means success.
 */
public class RegUtilEx {

	public static int ROOTKEY_CURRENT_USER = -2147483647;
	public static int ROOTKEY_LOCAL_MACHINE = -2147483646;

	public static void main(String[] args) throws Exception
	{
		System.out.println(getValue(ROOTKEY_CURRENT_USER, "Software/DRALEDEX/ezPDFReader", "installDir", "EUC-KR"));
		setValue(ROOTKEY_CURRENT_USER, "Software/DRALEDEX/a", "b", "bb", "EUC-KR");
		removeValue(ROOTKEY_CURRENT_USER, "Software/DRALEDEX/a", "b");
	}

	/**
	 * 레지스트리의 지정된 키의 값을 얻고 신출합니다.<br>
	 * 구분자는 '/'를 사용합니다.
	 * 
	 * @param rootKey 루트키(ROOTKEY_CURRENT_USER, ROOTKEY_LOCAL_MACHINE)
	 * @param subPath 루트키로부터의 서브 경로 (예, Software/DRALEDEX/ezPDFReader)
	 * @param valueName 값의 이름
	 * @return 값
	 * @throws Exception
	 */
	public static String getValue(int rootKey, String subPath, String valueName, String charsetName) throws Exception
	{
		String ret = null;
		
		// 131097 = KEY_READ
		int retArray[] = RegUtil.RegOpenKey(rootKey, parseSubPath(subPath), 131097);
		
		// retArray[0] holds the opened key and retArray[1] its status. If the key cannot be
		// opened, null is returned and no exception is thrown.
		if( retArray[1] == 0 )
		{
			byte[] valueData = RegUtil.RegQueryValueEx(retArray[0], valueName);
			
			// A missing or empty value also yields null. Other data is decoded with the given
			// charset and trimmed.
			if( valueData != null && valueData.length > 0 )
			{
				ret = new String(valueData, charsetName).trim();
			}
   
			RegUtil.RegCloseKey(retArray[0]);
		}

		return ret;
	}

	/**
	 * 지정된 레지스트리 키에 이름과 값을 설정합니다.<br>
	 * 구분자는 '/'를 사용합니다.
	 * @param rootKey 루트키(ROOTKEY_CURRENT_USER, ROOTKEY_LOCAL_MACHINE)
	 * @param subPath 루트키로부터의 서브 경로 (예, Software/DRALEDEX/ezPDFReader)
	 * @param valueName 값의 이름
	 * @param value 값
	 * @throws Exception
	 */
	public static void setValue(int rootKey, String subPath, String valueName, String value, String charsetName) throws Exception
	{
		subPath = parseSubPath(subPath);
		
		// 983103 = KEY_ALL_ACCESS
		int retArray[] = RegUtil.RegOpenKey(rootKey, subPath, 983103);
		
		if( retArray[1] == 0 )
		{
			// The key is closed before the status is checked, so a failed write does not leave it
			// open.
			int ret = RegUtil.RegSetValueEx(retArray[0], valueName, value.getBytes(charsetName));
			RegUtil.RegCloseKey(retArray[0]);

			if( ret != 0 ) throw new Exception("PROCESS FAILURE");
		}
		else if( retArray[1] == 2 )
		{
			// 키가 없으면 생성 후 다시 시도
			RegUtil.RegCreateKeyEx(rootKey, subPath);
			retArray = RegUtil.RegOpenKey(rootKey, subPath, 983103);
			if( retArray[1] != 0 ) throw new Exception("PROCESS FAILURE");
			RegUtil.RegCloseKey(retArray[0]);
			// Status 2 means the key is missing, so it is created and the write retried. subPath
			// is already converted, so parsing it again changes nothing.
			setValue(rootKey, subPath, valueName, value, charsetName);
		}
		else
		{
			throw new Exception("PROCESS FAILURE");
		}
	}

	/**
	 * 지정된 레지스트리 키에 이름과 값을 제거합니다.<br>
	 * 구분자는 '/'를 사용합니다.
	 * @param rootKey 루트키(ROOTKEY_CURRENT_USER, ROOTKEY_LOCAL_MACHINE)
	 * @param subPath 루트키로부터의 서브 경로 (예, Software/DRALEDEX/ezPDFReader)
	 * @param valueName 값의 이름
	 * @throws Exception
	 */
	public static void removeValue(int rootKey, String subPath, String valueName) throws Exception
	{
		// 983103 = KEY_ALL_ACCESS
		int retArray[] = RegUtil.RegOpenKey(rootKey, parseSubPath(subPath), 983103);
		
		if( retArray[1] == 0 )
		{
			int ret = RegUtil.RegDeleteValue(retArray[0], valueName);
			RegUtil.RegCloseKey(retArray[0]);

			if( ret != 0 ) throw new Exception("PROCESS FAILURE");
		}
		else
		{
			// Unlike getValue, failing to open the key is an error here, including when the key
			// does not exist.
			throw new Exception("PROCESS FAILURE");
		}
	}

	/**
	 * Turns '/' into '\' and strips leading separators, and null or empty gives "". For example,
	 * "/Software/DRALEDEX/a" becomes "Software\UNIDOCS\a", and paths already using '\' pass through
	 * unchanged.
	 */
	private static String parseSubPath(String subPath)
	{
		String ret = null;
		
		if( AssignChecker.isEmpty(subPath) )
		{
			ret = "";
		}
		else
		{
			ret = subPath.replaceAll("/", "\\\\");
			
			while( ret.length() > 0 && ret.charAt(0) == '\\' ) ret = ret.substring(1);
		}
		
		return ret;
	}

}

/** 
 * - 레지스트리를 사용하는 환경에서 설정관련 변경이 필요할때 사용 가능한 메소드들을 제공합니다.
 */
