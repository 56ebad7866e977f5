package com.draledex.commonlib.util.mswindows;

/**
 * Every method uses the same LOCAL_MACHINE Run key path. It is written with backslashes, which
 * RegUtilEx passes through unchanged.
 */
public class StartProgramManager {

	public static void main(String[] args) throws Exception
	{
		// Registers notepad, reads it back, then removes it.
		regist("notepad", "notepad.exe", "EUC-KR");
		System.out.println(getRegistedPath("notepad", "EUC-KR"));
		unregist("notepad");
	}

	/**
	 * 시작 프로그램에 등록합니다.
	 * 
	 * @param svcName 서비스 이름
	 * @param fullPath 전체 실행 경로
	 * @throws Exception
	 */
	public static void regist(String svcName, String fullPath, String charsetName) throws Exception
	{
		// Creates the Run key if it is missing. Registering an existing name overwrites its path.
		RegUtilEx.setValue(RegUtilEx.ROOTKEY_LOCAL_MACHINE, "Software\\Microsoft\\Windows\\CurrentVersion\\run", svcName, fullPath, charsetName);
	}

	/**
	 * 시작 프로그램에서 제거합니다.
	 * 
	 * @param svcName 서비스 이름
	 * @throws Exception
	 */
	public static void unregist(String svcName) throws Exception
	{
		// Throws if the key cannot be opened or the name cannot be deleted.
		RegUtilEx.removeValue(RegUtilEx.ROOTKEY_LOCAL_MACHINE, "Software\\Microsoft\\Windows\\CurrentVersion\\run", svcName);
	}

	/**
	 * 시작 프로그램에 등록된 정보를 가져옵니다.
	 * 
	 * @param svcName 서비스 이름
	 * @param charsetName 한글등의 다국문자 처리시 사용할 캐릭터셋, ex) EUC-KR, UTF-8
	 * @return 서비스가 등록되지 않은 경우 null이 리턴되거나 그 외엔 등록된 전체 경로가 리턴됨.
	 * @throws Exception
	 */
	public static String getRegistedPath(String svcName, String charsetName) throws Exception
	{
		return RegUtilEx.getValue(RegUtilEx.ROOTKEY_LOCAL_MACHINE, "Software\\Microsoft\\Windows\\CurrentVersion\\run", svcName, charsetName);
	}

}

/** 
 * - 윈도우 시작 프로그램에 등록하거나 시작 프로그램에 등록된 정보를 가져올때 사용하는 메소드들을 제공합니다.
 */
