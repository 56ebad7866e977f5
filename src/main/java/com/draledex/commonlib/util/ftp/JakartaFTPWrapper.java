package com.draledex.commonlib.util.ftp;

import com.draledex.commonlib.util.CloseUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketException;

import org.apache.commons.net.SocketFactory;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Static FTP helpers. Each call opens its own connection, logs in, does one operation, logs out
 * and disconnects. The int and String methods log errors and return a code or null. The "Simply"
 * methods rethrow to the caller.
 */
public class JakartaFTPWrapper {

	/**
	 * 단순히 접속 정보를 주면
	 * 현재 경로의 파일 목록을 반환한다.
	 * 접속이 안되거나 실패 할 경우
	 * null을 반환한다.
	 * @param serverIP
	 * @param ID
	 * @param PW
	 * @return
	 */
	public static String getInfo(String serverIP, String ID, String PW){
		return getInfo(serverIP, ID, PW, "./");
	}
	
	/**
	 * 단순히 접속 정보와 경로를 주면
	 * 해당 경로의 파일 목록을 반환한다.
	 * 접속이 안되거나 실패 할 경우
	 * null을 반환한다.
	 * 
	 * @param serverIP
	 * @param ID
	 * @param PW
	 * @param path
	 * @return
	 */
	public static String getInfo(String serverIP, String ID, String PW, String path){
		
		FTPClient ftp  = null; 
		
		try {
			StringBuffer result = new StringBuffer();
			int reply;   
			//org.apache.commons.net.ftp의 FTPClient 객체 생성   
			ftp = new FTPClient();
			
			//FTP 서버의 21번 포트에 접속
			ftp.connect(serverIP, 21);
			//FTPReply응답값 참조 
			//FTP서버와의 연결이 정상이면 true         
			reply = ftp.getReplyCode();
			//정상연결에 실패시 예외를 던진다.         
			if(!FTPReply.isPositiveCompletion(reply)) {           
				// This exception is caught below, so the caller only ever sees null.
				throw new RuntimeException("유효하지 않은 연결");        
			}         
			//FTP서버 아이디와 비밀번호 확인   
			ftp.login(ID, PW);         
			if(!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
				throw new RuntimeException("FTP서버 로그인 실패");
			}
			//서버에 있는 파일 목록을 가지고 온다
	        FTPFile[] ff = ftp.listFiles(path);
	        // Each name is followed by a newline. An empty directory gives "" rather than null.
	        for(int i=0;i<ff.length;i++){
	        	//파일명
	        	result.append(new StringBuffer(String.valueOf(ff[i].getName())).append("\n").toString());
	        }
			//로그아웃         
			ftp.logout();
			return result.toString();
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(ftp != null && ftp.isConnected()){
				try {
					ftp.disconnect();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
	
	/**
	 * ftp 서버로 부터 서버 지정 파일을 가져오는 함수
	 * 
	 * @param serverIP        서버 IP
	 * @param ID              아이디
	 * @param PW              패스워드
	 * @param from            원격지 서버 파일 경로
	 * @param fileName        가져오려는 파일 이름
	 * @param to              로컬 파일 경로
	 */
	public static int getFtpFile(String serverIP, String ID, String PW, String from, String fileName, String to){
		// 1 means the file was received. -1 means the connect reply was bad, the remote directory
		// could not be entered, or retrieveFile returned false. 0 means an IO or socket error, or
		// the local file could not be opened.
		int ret = 0;
		
		FTPClient ftp  = null; 

		FileOutputStream fos = null;
		try {
			// FTP 클라이언트 객체 생성
			ftp = new FTPClient();
			//한글처리

			ftp.setControlEncoding("UTF-8");

			//FTP 서버 connect
			ftp.connect(serverIP);

			//FTP 서버 접속 상태 확인
			int reply = ftp.getReplyCode();

			//서버에 정상적으로 접속되지 않았을 경우 접속 해제후 프로그램 종료
			if(!FTPReply.isPositiveCompletion(reply)) {
				ftp.disconnect();
				System.out.println("서버와의 연결이 정상적이지 않습니다. Reply code : "+ reply);
				ret = -1;
				
				return ret;
			}

			//ftp서버에 ID, PW로 로그인

			ftp.login(ID, PW);

			//from원격지 서버상의 경로 이동
			if(!ftp.changeWorkingDirectory(from)) {
				System.out.println("원격지 경로로 이동하지 못했습니다. Reply code : "+ ftp.getReplyCode());
				ret = -1;
				return ret;
			}
			ftp.setFileType(FTP.BINARY_FILE_TYPE);

			//가져온 파일을 to로컬에 생성할 경로
			File fd = new File(to);

			//로컬에 파일 생성

			try{
				// Opening the stream creates or truncates the local file before the transfer, so a
				// failed download still leaves a file at "to".
				fos = new FileOutputStream(fd);
								
				try{
					//ftp서버로 부터 파일을 수신
					if(ftp.retrieveFile(fileName, fos)) {
						ret = 1;
					}else{
						ret = -1;
					}
					
				}catch(IOException e){
					System.out.println("FTPCommand::getFtpFile::IOException [Write File error message] : " + e.getMessage());
				}finally{
					//파일 스트림 종료
					if(fos != null){
						try{
							fos.close();
						}catch(IOException e){
							//IGNORE
						}
					}
				}
				
				
			}catch(FileNotFoundException e){
				System.out.println("FTPCommand::getFtpFile::IOException [Write File error message] : " + e.getMessage());
				
			}
			
			//ftp서버 logout
			ftp.logout();
		} catch(SocketException e){
			System.out.println("FTPCommand::getFtpFile::SocketException [error message] : " + e.getMessage());
		}catch (IOException e){
			System.out.println("FTPCommand::getFtpFile::IOException [Global error message] : " + e.getMessage());
		}finally{

			if(ftp != null && ftp.isConnected()){
				try{ 
					//서버와의 접속을 끊는다.
					ftp.disconnect();
					System.out.println("FTP Socket Close");
				}catch(IOException e){
					//ignore Exception
				}
			}
		}

		return ret;
	}
	
	/**
	 * ftp 서버로 로컬 파일을 업로드하는 함수
	 * 
	 * @param serverIP        서버 IP
	 * @param ID              아이디
	 * @param PW              패스워드
	 * @param from            원격지 서버 경로
	 * @param fileName        사용하지 않음
	 * @param to              업로드할 로컬 파일 경로
	 */
	public static int putFtpFile(String serverIP, String ID, String PW, String from, String fileName, String to){
		// Same codes as getFtpFile. A missing local file also gives 0.
		int ret = 0;
		
		FTPClient ftp  = null; 

		FileInputStream fis = null;
		try {
			// FTP 클라이언트 객체 생성
			ftp = new FTPClient();
			//한글처리

			ftp.setControlEncoding("UTF-8");

			//FTP 서버 connect
			ftp.connect(serverIP);

			//FTP 서버 접속 상태 확인
			int reply = ftp.getReplyCode();

			//서버에 정상적으로 접속되지 않았을 경우 접속 해제후 프로그램 종료
			if(!FTPReply.isPositiveCompletion(reply)) {
				ftp.disconnect();
				System.out.println("서버와의 연결이 정상적이지 않습니다. Reply code : "+ reply);
				
				return -1;
			}

			//ftp서버에 ID, PW로 로그인

			ftp.login(ID, PW);

			//from원격지 서버상의 경로 이동
			if(!ftp.changeWorkingDirectory(from)) {
				System.out.println("원격지 경로로 이동하지 못했습니다. Reply code : "+ ftp.getReplyCode());
				return -1;
			}
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			
			//업로드할 로컬 파일
			File uploadFile = new File(to);

			//로컬 파일 열기
			try	{
				fis = new FileInputStream(uploadFile);
				
				try{
					//ftp서버로 파일을 전송
					if(ftp.storeFile(uploadFile.getName(), fis)) {
						System.out.println("업로드 성공");
						ret = 1;
					}else{
						ret = -1;
					}
					
				}catch(IOException e){
					System.out.println("FTPCommand::putFtpFile::IOException [Write File error message] : " + e.getMessage());
				}finally{
					//파일 스트림 종료
					if(fis != null){
						try{
							fis.close();
						}catch(IOException e){
							//IGNORE
						}
					}
				}

			}catch(FileNotFoundException e){
				System.out.println("FTPCommand::putFtpFile::IOException [Write File error message] : " + e.getMessage());
				ret = 0;
			}

			//ftp서버 logout
			ftp.logout();
		} catch(SocketException e){
			System.out.println("FTPCommand::putFtpFile::SocketException [error message] : " + e.getMessage());

		}catch (IOException e){
			System.out.println("FTPCommand::putFtpFile::IOException [error message] : " + e.getMessage());
		} finally{

			if(ftp != null && ftp.isConnected()) 

				try{ 
					//서버와의 접속을 끊는다.
					ftp.disconnect();
				}catch(IOException e){
					//ignore Exception;
				}
		}

		return ret;
	}
	
	/**
	 * ftp 서버의 파일을 삭제하는 함수
	 * 
	 * @param serverIP                  서버 IP
	 * @param ID                        아이디
	 * @param PW                        패스워드
	 * @param deleteFileFullPathName    삭제하려는 파일 경로
	 */
	public static int deleteFtpFile(String serverIP, String ID, String PW, String deleteFileFullPathName){
		// 1 means deleted and -1 means a bad connect reply or a refused delete. An IO or socket
		// error leaves 0.
		int ret = 0;
		
		FTPClient ftp  = null; 

		try {
			// FTP 클라이언트 객체 생성
			ftp = new FTPClient();
			//한글처리

			ftp.setControlEncoding("UTF-8");

			//FTP 서버 connect
			ftp.connect(serverIP);

			//FTP 서버 접속 상태 확인
			int reply = ftp.getReplyCode();

			//서버에 정상적으로 접속되지 않았을 경우 접속 해제후 프로그램 종료
			if(!FTPReply.isPositiveCompletion(reply)) {
				ftp.disconnect();
				System.out.println("서버와의 연결이 정상적이지 않습니다. Reply code : "+ reply);
				
				return -1;
			}

			//ftp서버에 ID, PW로 로그인

			ftp.login(ID, PW);

			//파일 삭제
			if(ftp.deleteFile(deleteFileFullPathName)){
				System.out.println("삭제 성공");
				ret = 1;
			}else{
				ret = -1;
			}
					
			//ftp서버 logout
			ftp.logout();
		} catch(SocketException e){
			System.out.println("FTPCommand::putFtpFile::SocketException [error message] : " + e.getMessage());

		}catch (IOException e){
			System.out.println("FTPCommand::putFtpFile::IOException [error message] : " + e.getMessage());
		} finally{

			if(ftp != null && ftp.isConnected()) 

				try{ 
					//서버와의 접속을 끊는다.
					ftp.disconnect();
				}catch(IOException e){
					//ignore Exception;
				}
		}

		return ret;
	}
	
	/**
	 * ftp 서버로 간단하게 콘텐츠 업로드하는 함수
	 * 
	 * @param host          FTP 서버 주소
	 * @param user          FTP 로그인 아이디
	 * @param passwd        FTP 로그인 비밀번호
	 * @param source        업로드 파일(폴더 경로포함)
	 * @param target        원격지 저장 파일 경로
	 */
	public static void putSimply(String host, String user, String passwd, String source, String target) throws Exception {
		putSimply(host, user, passwd, source,  target, new TimeoutSocketFactory());
	}
	
    /**
	 * ftp 서버로 간단하게 콘텐츠 업로드하는 함수
	 * 
	 * @param host          FTP 서버 주소
	 * @param user          FTP 로그인 아이디
	 * @param passwd        FTP 로그인 비밀번호
	 * @param source        업로드 파일(폴더 경로포함)
	 * @param target        원격지 저장 파일 경로
	 * @param factory       소켓 팩토리
	 */
	public static void putSimply(String host, String user, String passwd, String source, String target, SocketFactory factory) throws Exception {
		FTPClient ftpClient = null ;
		FileInputStream fis = null;
		try {
			ftpClient = new FTPClient();
			
			// socket timeout
			ftpClient.setSocketFactory(factory);
			
			ftpClient.connect(host);
			if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
				throw new Exception("유효하지 않은 FTP 연결");
			}
			if(!ftpClient.login(user, passwd)){
				throw new Exception("FTP서버 로그인 실패");
			}
			// Binary type is set after login so file bytes are sent without ASCII line-ending
			// conversion.
			ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
			
			File f = new File(source);
			
			fis = new FileInputStream(f);
			// A refused store becomes an exception, so callers only need to catch.
			if(!ftpClient.storeFile(target, fis)) throw new RuntimeException("파일 전송 실패");
			
			// Logout errors are swallowed so that a completed transfer is not reported as a
			// failure.
			try{
				ftpClient.logout();
			}catch(Exception e){
				// ignore exception
			}
		} catch (Exception e) {
			// Rethrown unchanged. The finally block still disconnects and then closes the local
			// stream.
			throw e;
		} finally {
			try{
				if (ftpClient != null && ftpClient.isConnected()) {
					ftpClient.disconnect();
				}
			}catch(Exception e){
				// ignore exception
			}
			CloseUtil.close(fis); // fis stream close
		}
    }
    
    /**
	 * ftp 서버로 추가 확인하여 간단하게 콘텐츠 업로드하는 함수
	 * 
	 * @param host          FTP 서버 주소
	 * @param user          FTP 로그인 아이디
	 * @param passwd        FTP 로그인 비밀번호
	 * @param source        업로드 파일(폴더 경로포함)
	 * @param target        원격지 저장 파일 경로
	 */
    public static boolean putSimplyEx(String host, String user, String passwd, String source, String target) throws Exception {
    	return putSimplyEx(host, user, passwd, source,  target, new TimeoutSocketFactory());
    }
    
	/**
	 * ftp 서버로 간단하게 콘텐츠 업로드하고 업로드된 파일 크기를 확인하는 함수
	 * 
	 * @param host          FTP 서버 주소
	 * @param user          FTP 로그인 아이디
	 * @param passwd        FTP 로그인 비밀번호
	 * @param source        업로드 파일(폴더 경로포함)
	 * @param target        원격지 저장 파일 경로
	 * @param factory       소켓 팩토리
	 */
	public static boolean putSimplyEx(String host, String user, String passwd, String source, String target, SocketFactory factory) throws Exception {
		FTPClient ftpClient = null ;
		FileInputStream fis = null;
		try {
			boolean isSuccess = true;
			
			ftpClient = new FTPClient();
			
			// socket timeout
			ftpClient.setSocketFactory(factory);
			
			ftpClient.connect(host);
			if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
				throw new Exception("유효하지 않은 FTP 연결");
			}
			
			if(!ftpClient.login(user, passwd)){
				throw new Exception("FTP서버 로그인 실패");
			}
				
			// 루트로 이동
			if (target.startsWith("/")) {
				ftpClient.changeWorkingDirectory("/");
				target = target.substring(1);
			}
			
			// 해당 디렉토리를 하나씩 순차적으로 생성및 이동
			if (target.lastIndexOf("/") > 0) {
				String dirs = target.substring(0,target.lastIndexOf("/"));
				target = target.substring(target.lastIndexOf("/")+1);
				String[] dir = dirs.split("/");
				// Each level is created and entered in order, and makeDirectory results are
				// ignored, so directories that already exist do not stop the walk.
				for (int i =0 ; i < dir.length; i++) {
					ftpClient.makeDirectory(dir[i]);
					ftpClient.changeWorkingDirectory(dir[i]);
				}
			}
			
			// 패시브 모드 사용
			ftpClient.enterLocalPassiveMode();
			ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
			
			File f = new File(source);
			// The size is read before the stream is opened. A missing file gives 0 here, but the
			// FileInputStream line still throws.
			long size = f.length();
			
			fis = new FileInputStream(f);
			if(!ftpClient.storeFile(target, fis)) throw new RuntimeException("파일 전송 실패");
			
			// 업로드된 파일 크기 비교
			FTPFile[] files = ftpClient.listFiles(target);

			// The check passes only if the listing of the bare name has an entry whose size equals
			// the local length. An empty listing counts as failure.
			if(files.length > 0 && files[0].getSize() == size){
				isSuccess = true;
			}else{
				isSuccess = false;
			}
			
			try{
				ftpClient.logout();
			}catch(Exception e){
				// ignore exception
			}
			
			return isSuccess;
		} catch (Exception e) {
			throw e;
		} finally {
			try{
				if (ftpClient != null && ftpClient.isConnected()) {
					ftpClient.disconnect();
				}
			}catch(Exception e){
				// ignore exception
			}
			CloseUtil.close(fis); // fis stream close
		}
    }
	
	/**
	 * ftp 서버로 부터 간단하게 콘텐츠 가져오는 함수(단일파일)
	 * 
	 * @param host          FTP 서버 주소
	 * @param user          FTP 로그인 아이디
	 * @param passwd        FTP 로그인 비밀번호
	 * @param source        다운로드 파일(폴더 경로포함)
	 * @param target        로컬 저장 파일 경로
	 */
	public static void getSimply(String host, String user, String passwd, String source, String target) throws Exception {
		getSimply(host, user, passwd, source,  target, new TimeoutSocketFactory());
	}
	
    /**
	 * ftp 서버로 부터 간단하게 콘텐츠 가져오는 함수(단일파일)
	 * 
	 * @param host          FTP 서버 주소
	 * @param user          FTP 로그인 아이디
	 * @param passwd        FTP 로그인 비밀번호
	 * @param source        다운로드 파일(폴더 경로포함)
	 * @param target        로컬 저장 파일 경로
	 * @param factory       소켓 팩토리
	 */
	public static void getSimply(String host, String user, String passwd, String source, String target, SocketFactory factory) throws Exception {
		FTPClient ftpClient = null ;
		FileOutputStream fos = null ;
		try {
			ftpClient = new FTPClient();
			
			// socket timeout
			ftpClient.setSocketFactory(factory);
			
			ftpClient.connect(host);
			if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
				throw new Exception("유효하지 않은 FTP 연결");
			}
			
			if(!ftpClient.login(user, passwd)){
				throw new Exception("FTP서버 로그인 실패");
			}
	
			ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
			
			File f = new File(target);
			// The local file is created or truncated before retrieveFile, so after a failure an
			// empty or partial file may remain at target.
			fos = new FileOutputStream(f);
			if(!ftpClient.retrieveFile(source, fos)) throw new RuntimeException("파일 전송 실패");
			
			try{
				ftpClient.logout();
			}catch(Exception e){
				// ignore exception
			}
		} catch (Exception e) {
			throw e;
		} finally {
			try{
				if (ftpClient != null && ftpClient.isConnected()) {
					ftpClient.disconnect();
				}
			}catch(Exception e){
				// ignore exception
			}
			CloseUtil.close(fos);
		}
    }
	
	/**
	 * ftp 서버의 지정된 파일을 삭제하는 함수
	 * 
	 * @param host          FTP 서버 주소
	 * @param user          FTP 로그인 아이디
	 * @param passwd        FTP 로그인 비밀번호
	 * @param target        삭제하려는 파일
	 */
	public static void deleteSimply(String host, String user, String passwd, String target) throws Exception {
		deleteSimply(host, user, passwd, target, new TimeoutSocketFactory());
	}
	
    /**
	 * ftp 서버의 지정된 파일을 삭제하는 함수
	 * 
	 * @param host          FTP 서버 주소
	 * @param user          FTP 로그인 아이디
	 * @param passwd        FTP 로그인 비밀번호
	 * @param target        삭제하려는 파일
	 * @param factory       소켓 팩토리
	 */
	public static void deleteSimply(String host, String user, String passwd, String target, SocketFactory factory) throws Exception {
		FTPClient ftpClient = null ;
		try {
			ftpClient = new FTPClient();
			
			// socket timeout
			ftpClient.setSocketFactory(factory);
			
			ftpClient.connect(host);
			if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
				throw new Exception("유효하지 않은 FTP 연결");
			}
			if(!ftpClient.login(user, passwd)){
				throw new Exception("FTP서버 로그인 실패");
			}
			
			// target is used as given, relative to the login directory unless it is absolute.
			if(!ftpClient.deleteFile(target)) throw new RuntimeException("파일 삭제 실패");
			
			try{
				ftpClient.logout();
			}catch(Exception e){
				// ignore exception
			}
		} catch (Exception e) {
			throw e;
		} finally {
			try{
				if (ftpClient != null && ftpClient.isConnected()) {
					ftpClient.disconnect();
				}
			}catch(Exception e){
				// ignore exception
			}
		}
    }
	
	/**
	 * ftp 서버의 지정한 경로의 디렉토리를 1개이상 깊이로 차례대로 생성하는 함수
	 * 
	 * @param host          FTP 서버 주소
	 * @param port          PORT number
	 * @param userid        FTP 로그인 아이디
	 * @param userpass      FTP 로그인 비밀번호
	 * @param path          생성하려는 폴더경로(디렉토리 단위. 깊이 1이상)
	 */
	public static int createDirSimply(String host, int port, String userid, String userpass, String path) throws Exception {
		return createDirSimply(host, port, userid, userpass, path, new TimeoutSocketFactory());
	}
	
    /**
	 * ftp 서버의 지정한 경로의 디렉토리를 1개이상 깊이로 차례대로 생성하는 함수
	 * 
	 * @param host          FTP 서버 주소
	 * @param port          PORT number
	 * @param userid        FTP 로그인 아이디
	 * @param userpass      FTP 로그인 비밀번호
	 * @param path          생성하려는 폴더경로(디렉토리 단위. 깊이 1이상)
	 * @param factory       소켓 팩토리
	 */
	public static int createDirSimply(String host, int port, String userid, String userpass, String path,SocketFactory factory) throws Exception {
		FTPClient ftpClient = null ;
		boolean isSuccess = false;
		try {
			ftpClient = new FTPClient();
			
			// 디렉토리 생성에서 한글 사용
			ftpClient.setControlEncoding("euc-kr");
			
			// socket timeout
			ftpClient.setSocketFactory(factory);
			
			ftpClient.connect(host, port);
			if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
				throw new Exception("유효하지 않은 FTP 연결");
			}
			
			if(!ftpClient.login(userid, userpass)){
				throw new Exception("FTP서버 로그인 실패");
			}
			
			// 루트로 이동
			if (path.startsWith("/")) {
				ftpClient.changeWorkingDirectory("/");
				path = path.substring(1);
			}
			
			// 마지막 디렉토리 생성 결과로 성공 여부 판단
			String tp[] = path.split("/");
			for(int i=0; i<tp.length; i++) {
				isSuccess = ftpClient.makeDirectory(tp[i]);
				ftpClient.changeWorkingDirectory(tp[i]);
			}
			
			try{
				ftpClient.logout();
			}catch(Exception e){
				// ignore exception
			}
			
			// Logout is attempted before this check, so the session is closed the same way for
			// both results.
			if(!isSuccess) return -1;
			
		} catch (Exception e) {
			throw e;
		} finally {
			try{
				if (ftpClient != null && ftpClient.isConnected()) {
					ftpClient.disconnect();
				}
			}catch(Exception e){
				// ignore exception
			}
			CloseUtil.close((Object) null);
		}
		
		return 1;
    }
}
