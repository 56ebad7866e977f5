/*
 * Talks FTP in two ways. The raw-socket instance methods need ftpConnect first: it reads the
 * greeting and logs in, and each command then passes through ftpCommand and getRespond, which
 * leave the final reply line in reply for the caller to check by its three-digit code. Transfers
 * and listings open a separate data connection through getDataSocket, in active (PORT) or passive
 * (PASV) mode, and read the completion reply once that connection is done. The FTPClient-based
 * methods (getFtpFiles, getFtpFile, putFtpFile, mkFtpDir, deleteFtpFile, deleteDirectory) each
 * open, use and close their own commons-net session, return status codes and leave failure text in
 * errorMsg. Static string helpers split and rewrite path strings.
 */
package com.draledex.commonlib.util.ftp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class FTPCommand {
	
	/**
	 * Connection settings. The short overloads of the FTPClient-based methods read these four
	 * fields, so passwd comes only from the four-argument constructor, while ftpConnect overwrites
	 * server and user.
	 */
	private String server = "";
	private int port = 21;
	private String user = "";
	private String passwd = "";
	/**
	 * The last final reply line read by getRespond, for example "226 Transfer complete". The
	 * raw-socket methods decide success by its first three characters, so it must be read right
	 * after the command it belongs to. It starts empty, and substring(0, 3) on an empty string
	 * throws.
	 */
	private String reply = "";
	
	/**
	 * Chooses how getDataSocket builds the data connection: false sends PORT and waits for the
	 * server to connect back, true sends PASV and connects out.
	 */
	private boolean passive = false;	
	/**
	 * The control connection. out doubles as the connected flag, checked by isConnect and at the
	 * top of most raw-socket commands, and initiate() nulls all three fields.
	 */
	private Socket socket;
	private BufferedReader in;
	private BufferedWriter out;
	/**
	 * Control encoding passed only to the FTPClient-based methods; the raw socket streams use the
	 * platform default charset.
	 */
	private String localEncoding = "EUC-KR";
	
	/**
	 * Set by the FTPClient-based methods on failure and reset to an empty string when getFtpFiles
	 * completes its loop; the raw-socket methods print their errors instead.
	 */
	private String errorMsg = null;
	
	public FTPCommand(){
	}
	
	/**
	 * Only stores the settings the FTPClient-based short overloads read; no connection is opened
	 * here.
	 */
	public FTPCommand(String server, int port, String user, String passwd){
		this.server = server;
		this.port = port;
		this.user = user;
		this.passwd = passwd;
	}
	
	/**
	 * Returns the message of the most recent FTPClient-based failure: null before any such
	 * failure, and empty after a completed getFtpFiles.
	 */
	public String getLasErrormsg() {
		return this.errorMsg;
	}
	
	/**
	 * True whenever out is non-null, which holds from the point ftpConnect builds the streams
	 * until initiate() runs; the server is not probed.
	 */
	public boolean isConnect(){
		boolean result = true;
		if(this.out == null)result = false;
		return result;
	}
	
	/**
	 * Tears down the control connection and nulls each field so isConnect turns false. If one
	 * close throws, the fields after it stay set.
	 */
	private void initiate() throws IOException{
		if(this.socket != null){
			this.socket.close();
			this.socket = null;
		}
		if(this.in != null){
			this.in.close();
			this.in = null;
		}
		if(this.out != null){
			this.out.close();
			this.out = null;
		}
	}
	
	/**
	 * Frees the data socket, its buffered stream and the local file of one transfer, skipping null
	 * arguments. The two overloads differ only in stream direction.
	 */
	private void initiate(Socket socket, BufferedOutputStream out, RandomAccessFile raf) throws IOException{
		if(socket != null)socket.close();
		if(out != null)out.close();
		if(raf != null)raf.close();
	}
	
	private void initiate(Socket socket, BufferedInputStream in, RandomAccessFile raf) throws IOException{
		if(socket != null)socket.close();
		if(in != null)in.close();
		if(raf != null)raf.close();
	}
	
	/**
	 * Opens the control connection on the port field and reads the greeting, so the next reply
	 * read belongs to USER, then logs in. Any failure is printed and the connection torn down, so
	 * callers learn the outcome only through isConnect. passwd is passed through but not stored.
	 */
	public void ftpConnect(String server, String user, String passwd){
		try{
			this.server = server;
			this.user = user;
	
			this.socket 	= new Socket(this.server, this.port);
			this.in 		= new BufferedReader(new InputStreamReader(this.socket.getInputStream()));
			this.out 		= new BufferedWriter(new OutputStreamWriter(this.socket.getOutputStream()));
			this.getRespond();
			
			this.ftpLogin(user, passwd);
		}catch(Exception e){
			try{
				this.initiate();
			}catch(IOException ioe){
				ioe.printStackTrace();
			}
			e.printStackTrace();
		}
	}
	
	/**
	 * Same sequence on the given port. The port field is left unchanged, so later log lines still
	 * print the old value.
	 */
	public void ftpConnect(String server, String user, String passwd, int port){
		try{
			this.server = server;
			this.user = user;
			
			this.socket 	= new Socket(this.server, port);
			this.in 		= new BufferedReader(new InputStreamReader(this.socket.getInputStream()));
			this.out 		= new BufferedWriter(new OutputStreamWriter(this.socket.getOutputStream()));
			this.getRespond();
			
			this.ftpLogin(user, passwd);
		}catch(Exception e){
			try{
				this.initiate();
			}catch(IOException ioe){
				ioe.printStackTrace();
			}
			e.printStackTrace();
		}
	}
	
	public String getReply(){
		return this.reply;
	}
	
	/**
	 * Sends QUIT and only prints a reply other than 221. Whatever happens, the finally block drops
	 * the streams and clears server and user. When not connected, ftpCommand sends nothing, so the
	 * stale reply is the one checked.
	 */
	public void close() throws IOException{
		try{
			this.ftpCommand("QUIT");
			if(!this.reply.substring(0, 3).equals("221")){
				System.out.println("Return value : " + this.reply.substring(0, 3));
			}
		}catch(Exception e){
			e.printStackTrace();	
		}finally{
			this.initiate();
			this.server = "";
			this.user = "";
		}
	}
	
	/**
	 * Binary download from the start of the remote file.
	 */
	public int getFile(String remote, String local){
		return this.getFile(remote, local, 0, false);
	}
	
	/**
	 * Downloads remote into local and returns 1 on success, 0 when not connected and -1 on any
	 * failure. On failure the control connection is closed as well, so a new ftpConnect is needed
	 * before the next command.
	 */
	public int getFile(String remote, String local, long offset, boolean ascii){
		Socket dataSocket = null;
		BufferedInputStream rem = null;
		RandomAccessFile loc = null;
		
		try{	
			if(this.out == null) return 0;
			if(ascii) this.ftpCommand("TYPE A");
			else this.ftpCommand("TYPE I");
			
			// A positive offset resumes the transfer: with offset 1000, REST 1000 goes out before
			// RETR, and the local file is cut to its first 1000 bytes so the new data continues
			// from there.
			if (offset > 0){
				dataSocket = this.getDataSocket(new String[]{"REST " + offset, "RETR " + remote});
			}else{
				dataSocket = this.getDataSocket(new String[]{"RETR " + remote});
			}
			
			rem = null;
			loc = null;
			if(null == dataSocket){
				throw new IOException();
			}
			rem = new BufferedInputStream(dataSocket.getInputStream());
			// Opening with "rw" keeps the first offset bytes of the local file, setLength drops
			// anything after them, and seek places the resumed data right after those bytes.
			loc = new RandomAccessFile(local, "rw");
			loc.setLength(offset);
			loc.seek(offset);
			this.readData(rem, loc);

			// The data side is released first. The server's 226 follows the end of the transfer,
			// which the end of stream in readData has already shown.
			this.initiate(dataSocket, rem, loc);
			
			this.getRespond();
			
			// A reply other than 226 means the transfer did not complete; the local file keeps
			// whatever bytes arrived.
			if(!this.reply.substring(0, 3).equals("226")){
				System.out.println(this.server+" : "+this.port);
				System.out.println("FTP : "+remote);
				System.out.println("LOCAL : "+local);
				System.out.println("ERROR : GetFile");
				this.initiate(dataSocket, rem, loc);
				throw new IOException();
			}
			return 1;
		}catch(Exception e){
			try{
				this.initiate();
				this.initiate(dataSocket, rem, loc);
			}catch(IOException ioe){
				ioe.printStackTrace();
			}
			System.out.println(this.server+" : "+this.port);
			System.out.println("FTP : "+remote);
			System.out.println("LOCAL : "+local);
			System.out.println("ERROR : "+e.getMessage());
			e.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * Copies in chunks of up to 1024 bytes, writing at the file pointer the caller set, until read
	 * returns -1 because the server closed the data connection.
	 */
	private void readData(BufferedInputStream rem, RandomAccessFile loc) throws IOException{
		int len = 0;
		byte buffer[] = new byte[1024];
		while((len = rem.read(buffer)) != -1){
			loc.write(buffer, 0, len);
		}
	}
	
	/**
	 * 전송 경로에서 마지막 파일명을 추출한다.
	 * @param remote ftp 파일저장 full경로 (예: /doc/etc/test.pdf)
	 * @param local local full경로     (예: /test.pdf)
	 * @return 항상 0
	 */
	public int putRenameFile(String remote, String local) {
		// 전송경로중 마지막 파일명 추출
		String[] strTmp = split("/", ReplaceString( remote,"\\","/") );
		String strFileNm = strTmp[strTmp.length-1];
		return 0;
	}
	
	public int putFile(String remote, String local) throws IOException{
		return putFile(remote, local, false);
	}
	
	/**
	 * Uploads local to remote and returns 0 when not connected, 1 on success and -1 when the data
	 * connection, the copy or the final reply fails. The TYPE command sits outside the try, so an
	 * IOException there reaches the caller instead of becoming -1.
	 */
	public int putFile(String remote, String local, boolean ascii) throws IOException{
		Socket dataSocket = null;
		BufferedOutputStream remote_out = null;
		RandomAccessFile local_in = null;
		int ret = 1;
		
		if(this.out == null) return 0;
		if(ascii) this.ftpCommand("TYPE A");
		else this.ftpCommand("TYPE I");
		
		try{
			dataSocket = this.getDataSocket(new String[]{"STOR " + remote});
			remote_out = null;
			local_in = null;
									
 			remote_out = new BufferedOutputStream(dataSocket.getOutputStream());
			local_in = new RandomAccessFile(local, "r");
			this.outData(remote_out, local_in);
			// The data socket must be closed before the reply is read: in stream mode the server
			// sees the end of the upload only when the connection closes, and sends 226 after
			// that.
			remote_out.close();
			local_in.close();
			dataSocket.close();
			this.getRespond();
			// A reply other than 226 is turned into -1 by the catch below.
			if(!this.reply.substring(0, 3).equals("226")){
				this.initiate(dataSocket, remote_out, local_in);
				throw new IOException();
			}		
		}catch(Exception e){
			System.out.println("putFile Exception : " + e.getMessage());
			this.initiate(dataSocket, remote_out, local_in);
			e.printStackTrace();
			ret = -1;
		}
		System.out.println("1");
		return ret;	
	}
	
	/**
	 * 폴더 존재여부 확인 후 존재하지 않을경우 
	 * makeDirectory() 함수 호출하여 폴더 생성
	 * @param directory
	 */
	public void prepareFolder(String directory) throws Exception{
		try{
			if(directory == null || directory.length() < 1 )  {
				throw new Exception("FTP Dir Path가전달되지 않았습니다. :" + directory);
			}

			// '/'로 끝나는 경우 마지막 '/'를 삭제한다.
			if( directory.length()>6 
			&& directory.substring(directory.length()-1).equals("/") )  {
				// Only paths longer than six characters lose a trailing slash: "/data/in/" becomes
				// "/data/in", while "/a/b/" goes to CWD unchanged.
				directory = directory.substring(0,directory.length()-1);
			}
			
			// Probes with CWD, so when the folder exists the server's working directory is left
			// inside it. When not connected, setCurrentDirectory returns 0 and nothing is created.
			int ret = setCurrentDirectory(directory);
			
			// 디렉토리 존재시  ret==1, 디렉토리 없을시 ret==2 
			if( ret == 2 ) makeDirectory(directory);
		}catch(Exception e){
			throw e;
		}
	}
	
	/**
	 * Streams the local file in chunks of up to 4096 bytes and flushes each chunk, so bytes reach
	 * the data socket as they are read. The loop ends at the local end of file.
	 */
	private void outData(BufferedOutputStream remote, RandomAccessFile local) throws IOException{
		int len = 0;
		byte buffer[] = new byte[4096];
		while(true){
			len = local.read(buffer, 0, 4096);
			if(len == -1){
				break;
			}else if(len > 4096){
				len = 4096;
			}
			remote.write(buffer, 0, len);
			remote.flush();
		}
	}
	
	/**
	 * Prepares a data connection, sends the transfer commands in order (REST then RETR for a
	 * resume), and requires the reply to the last command to start with 150 or 125. In passive
	 * mode the socket is connected before the commands go out. In active mode PORT is sent first
	 * and accept blocks until the server connects back. On a rejected reply or any exception, both
	 * sockets are closed and the exception reaches the caller.
	 */
	private Socket getDataSocket(String commands[]) throws Exception{
		Socket dataSocket = null;
		ServerSocket activeSocket = null;
	
		try{
			if(this.passive){
				dataSocket = this.getPassiveDataSocket();
				activeSocket = null;
			}else{
				activeSocket = this.getActiveDataSocket();
			}
			// Only the reply to the last command stays in reply, so an earlier reply, such as the
			// one to REST, is not checked.
			for(int i=0; i<commands.length; i++){
				this.ftpCommand(commands[i]);
			}
			
			System.out.println(reply);
			
			if(!this.reply.substring(0, 3).equals("150") && !this.reply.substring(0, 3).equals("125")){
				if(dataSocket != null){
					dataSocket.close();
				}
				
				if(activeSocket != null){
					activeSocket.close();
				}
				System.out.println("socket close success");
			}
			
			// accept waits for the server's inbound connection. The listener is closed afterwards
			// because each transfer gets a fresh one from getActiveDataSocket.
			if(this.passive == false){
				dataSocket = activeSocket.accept();
				activeSocket.close();
			}

			if(!this.reply.substring(0, 3).equals("150") && !this.reply.substring(0, 3).equals("125")){
				if(dataSocket != null){
					dataSocket.close();
				}
				
				if(activeSocket != null){
					activeSocket.close();
				}
				throw new IOException();
			}
		}catch(Exception e){
			if(dataSocket != null){
				dataSocket.close();
			}
			
			if(activeSocket != null){
				activeSocket.close();
			}
			
			throw e;
		}
		return dataSocket;
	}
	
	/**
	 * Sends PASV up to three times until a 227 reply arrives, then takes the last two numbers of
	 * the address tuple as the port. The tuple's host numbers are ignored; the socket connects to
	 * the control server's name.
	 */
	private Socket getPassiveDataSocket() throws Exception{
		int count = 1;
		String[] temp = new String[6];
		int port = 0;
		
		do{
			this.ftpCommand("PASV");
			// 세 번째 PASV 전송 후에는 응답과 관계없이 예외를 발생
			if(++count == 4){  
				throw new Exception("서버 접속에 실패했습니다." );
			}
		}while(!this.reply.substring(0,3).equals("227"));  // Entering Passive Mode (203,0,113,10,252,16)
	
		System.out.println(">" + this.reply);
		
		// Splitting on commas puts the reply text and first host number in temp[0], the other host
		// numbers in temp[1] to temp[3], the high port byte in temp[4], and the low byte plus the
		// closing bracket in temp[5].
		StringTokenizer tokens = new StringTokenizer(this.reply,",");
		for(int i=0; i<temp.length; i++){
			temp[i] = tokens.nextToken();
		}
		
		// Keeps the digits among the first three characters of temp[5], dropping the bracket:
		// "16)" becomes "16".
		int	max = 3;
		if(temp[5].length() < 3) max = temp[5].length();			
		String sNum =""; 		
		for (int i=0; i<max; i++){			
			if (Character.isDigit(temp[5].charAt(i)))			
				sNum +=temp[5].charAt(i);		
		} 		
		temp[5] = sNum;
		
		// High byte times 256 plus low byte: 252 and 16 give 252*256+16 = 64528.
		port = (Integer.parseInt(temp[4]) << 8) + Integer.parseInt(temp[5]);
		
		System.out.println(">" + port);

		try {
			return new Socket(this.server, port);
		}catch (IOException ioe) {
			System.out.println("Create Socket Error : " + ioe.getMessage());
			ioe.printStackTrace();
			throw ioe;
		}
	}
	
	private ServerSocket getActiveDataSocket() throws IOException{
		int host[] = new int[6];
		String host_address = this.socket.getLocalAddress().getHostAddress();
		StringTokenizer tokens = new StringTokenizer(host_address, ".");
		for(int i=0; i<4; i++){
			host[i] = Integer.parseInt(tokens.nextToken());
		}
		
		ServerSocket activeSocket = new ServerSocket(0);
		int port = activeSocket.getLocalPort();
		// Splits the 16-bit port into two bytes: 50000 is 0xC350, so the high byte is 0xC3 = 195
		// and the low byte is 0x50 = 80.
		host[4] = ((0xff00)&port)>>8;
		host[5] = 0x00ff&port;
		
		String command = "PORT ";
		for(int i=0; i<6; i++){
			command = command.concat(String.valueOf(host[i]));
			if(i<5) command = command.concat(",");
		}

		this.ftpCommand(command);
		return activeSocket;
	}	
	
	/**
	 * Sends USER then PASS and checks only the last reply. Anything but 230 closes the control
	 * connection and throws, which ftpConnect catches and prints.
	 */
	private void ftpLogin(String user, String passwd) throws IOException{
		this.ftpCommand("USER " + user);
		this.ftpCommand("PASS " + passwd);
		if(!this.reply.substring(0, 3).equals("230")){
			this.close();
			throw new IOException("ftp login Exception");	
		}
	}	

	/**
	 * Returns 1 when CWD answers 250, 2 for any other reply and 0 when not connected.
	 * prepareFolder reads 2 as "folder missing".
	 */
	public int setCurrentDirectory(String path) throws IOException{
		int ret = 1;
		if(this.out == null) return 0;
		this.ftpCommand("CWD " + path);
		if(!this.reply.substring(0, 3).equals("250"))ret = 2;
		return ret;
	}
	
	/**
	 * Returns the raw LIST lines in server format, one Vector element per line, or null when not
	 * connected. The lines are decoded with the platform default charset, and a final reply other
	 * than 226 throws even though the lines were read.
	 */
	public Vector getDirectoryContent() throws Exception{
		 try{		
			if(this.out == null) return null;
			BufferedReader din = null;
			Socket dataSocket = this.getDataSocket(new String[]{"LIST"});			
			din = new BufferedReader(new InputStreamReader(dataSocket.getInputStream()));		
			Vector files = new Vector();		
			String str="";
			try{
				while((str = din.readLine()) != null){
					files.add(str);
				}
			}catch(IOException e){
				din.close();
				dataSocket.close();
				throw e;
			}		
			din.close();
			dataSocket.close();		
			this.getRespond();		
			if(!this.reply.substring(0, 3).equals("226")){
				throw new IOException("List Exception");	
			}
			return files;
		}catch(Exception e){
    		throw e;
    	}	
	}

	/**
	 * A rename takes two commands: RNFR must get 350 before RNTO is sent, and RNTO must get 250.
	 * Either failure throws with the server's reply text; without a connection the method returns
	 * silently.
	 */
	public void renameFile(String fromName, String toName) throws Exception{
		if(this.out == null) return;
		this.ftpCommand("RNFR " + fromName);
		if(!this.reply.substring(0, 3).equals("350")){
			throw new Exception(this.getReply());
		}
		this.ftpCommand("RNTO " + toName);
		if(!this.reply.substring(0, 3).equals("250")){
			throw new Exception(this.getReply());
		}
	}

	/**
	 * Returns 1 only for a 250 reply, and -1 for any other reply or when not connected.
	 */
	public int deleteFile(String filename) throws Exception{
		if(this.out == null) return -1;
		this.ftpCommand("DELE " + filename);
		if(this.reply.substring(0, 3).equals("250")){
			return 1;
		}
		return -1;
	}

	/**
	 * Sends the same CWD as setCurrentDirectory but reports both failure and the not-connected
	 * case as 0.
	 */
	public int changeDirectory(String path) throws Exception{
		if(this.out == null) return 0;
		this.ftpCommand("CWD " + path);
		if(this.reply.substring(0, 3).equals("250")){
			return 1;
		}
		return 0;
	}

	/**
	 * MKD must answer 257; other replies throw with the reply text, and a missing connection
	 * returns silently.
	 */
	public void makeDirectory(String dirname) throws Exception{
		if(this.out == null) return;
		this.ftpCommand("MKD " + dirname);
		if(!this.reply.substring(0, 3).equals("257")){
			throw new Exception(this.getReply());
		}
	}

	/**
	 * RMD must answer 250; otherwise it throws with the reply text.
	 */
	public void removeDirectory(String dirname) throws Exception{
		if(this.out == null) return;
		this.ftpCommand("RMD " + dirname);
		if(!this.reply.substring(0, 3).equals("250")){
			throw new Exception(this.getReply());
		}
	}
	
	/**
	 * Sends each command as one line ended by CR LF, flushes it at once, then reads its reply, so
	 * reply holds this command's answer. When not connected it returns without sending, leaving
	 * the previous reply in place.
	 */
	private void ftpCommand(String command) throws IOException{
		if(this.out == null) return;
		this.out.write(command+"\r\n");
	    this.out.flush();
	    this.getRespond();
	}
		
	/**
	 * Reads lines until one looks like a final reply and stores that line in reply. The preceding
	 * lines of a multi-line reply, such as "230-Welcome", are consumed and dropped. End of stream
	 * means the server closed the control connection, and it throws.
	 */
	private void getRespond() throws IOException{
		String ret = "";
		while(true){
			String line = this.in.readLine();
			if(line == null){
				throw new IOException("Connection closed by server");
			}
			if(!this.checkReply(line)){ 
				this.reply = line;
				break;
			}
			ret  = ret.concat(line).concat("\n");
		}
	}
	
	private boolean checkReply(String line){
		// 명령 응답 메시지의 형식은 코드|text로 구성
		// 앞 세 문자가 숫자이고 네번째 문자가 ' '인 최종 응답이면 false, 그렇지 않으면 계속 읽도록 true를 리턴
		if(line.length() > 3 && line.charAt(3) == ' ' && Character.isDigit(line.charAt(0)) && Character.isDigit(line.charAt(1)) && Character.isDigit(line.charAt(2))){
			return false;
		}else{
			return true;
		}
	}
	
	//////////////////////////////////////////////////////////////////
	// 기타 문자열 처리를 위한 함수 선언
	//////////////////////////////////////////////////////////////////

	/**
	 * 문자열 replace
	 * @param value
	 * @param str1
	 * @param str2
	 * @return
	 */
	public static String ReplaceString(String value, String str1,String str2) {
		
		// Replaces each non-overlapping match from left to right: ReplaceString("\\doc\\a.pdf",
		// "\\", "/") yields "/doc/a.pdf". Text inserted from str2 is not searched again.
		int where;
		String orig = value;
		String str3 = "";

       /** 텍스트에서 원하는 문자를 검색한다. 텍스트에 그 문자가 있으면
       where는 그 문자의 위치가 되고
       없으면 where는 -1이 된다. */ 

       where = orig.indexOf(str1);
       
       while (where >= 0)
       {
		/** 검색된 문자를 대체한다. */ 
           str3 = str3 + orig.substring(0,where);
           str3 = str3 + str2;

		/** 다른 위치의 문자를 검색한다. */ 
           orig = orig.substring(where + str1.length());

		/** 텍스트에서 원하는 문자를 검색한다. 텍스트에 그 문자가 있으면
		where는 그 문자의 위치가 되고
		없으면 where는 -1이 된다. */ 
           where = orig.indexOf(str1);
		}
     /** str3값에 마지막으로 남은 텍스트값을 붙여줌. */ 
     str3 = str3 + orig;

     return str3;
	}
	
	/**
	 * False for null and for strings that are empty after trim, so "  " counts as not assigned.
	 */
	public static boolean isAssigned(String input){    
		boolean result = true;

		if(input == null) result = false;
		else if(input.trim().equals("")) result = false;

		return result;
  }
  
  /**
   * Copies the elements in order, casting each to String, so any other element type throws
   * ClassCastException.
   */
  public static String[] toArray(Vector org){
  	String ret[] = new String[org.size()];
  	for(int i=0; i<org.size(); i++){
  		ret[i] = (String)org.get(i);
  	}
  	return ret;
  }
  
  /**
   * Cuts target at each delim found from pos onward. Middle pieces are kept untrimmed even when
   * empty; the last piece is trimmed and kept only if non-blank. So split("/",
   * "/doc/etc/test.pdf") gives "", "doc", "etc", "test.pdf", and a trailing "/" adds nothing.
   */
  public static String[] split(String delim, String target){ 
      Vector vec = new Vector();
      int pos = 0;
      int index = -1;
      String s;
      
      while(true) {
      	if((index = target.indexOf(delim, pos)) == -1){
      		s = target.substring(pos).trim();
        	if(isAssigned(s)){
            	vec.add(s);
            }
            return toArray(vec); 
          }      

          s = target.substring(pos, index);          
          vec.add(s);
          // Advances one character past the match, which steps over a one-character delimiter.
          pos = index+1;
      }
  }
  
  /**
   * 지정된 FTP Path에 있는 모든 파일을 다운로드 한다. (전체 다운인 경우 사용)
   * @param downPath String : FTP에 분할된 PDF의 경로
   * @param saveDir String : PDF를 다운로드하여 저장할 폴더
   * @return List : 다운로드된 파일명 리스트 (실패시 null)
   */
  public List getFtpFiles(String downPath, String saveDir) {
  	String ftpServerIp = this.server;
  	int ftpPort = this.port;
  	String userId = this.user;
  	String passwd = this.passwd;
  	return this.getFtpFiles(ftpServerIp, ftpPort, userId, passwd, downPath, saveDir); 
  }
  
  /**
   * Opens its own FTPClient session, downloads each name listed in downPath into saveDir, and
   * returns the downloaded names, preceded by "1" when the first listed file succeeded. Returns
   * null when the greeting is not positive, the listing fails, a retrieve reports false, a socket
   * or I/O error reaches the outer handler, or disconnecting fails. Files whose local path falls
   * outside the save base, or whose download throws, are skipped.
   */
  public List getFtpFiles(String ftpServerIp, int ftpPort, String userId, String passwd, String downPath, String saveDir) {
  	List saveFile = new ArrayList();
		FTPClient ftp = null;
		
		try{
			
			ftp = new FTPClient();
			ftp.setControlEncoding(localEncoding);
			ftp.connect(ftpServerIp, ftpPort);
			int reply = ftp.getReplyCode();
			
			// 서버와 접속시도.
			if(!FTPReply.isPositiveCompletion(reply)){
				ftp.disconnect();
				errorMsg = "서버와의 연결이 정상적이지 않습니다. Reply code : " + reply;
				System.out.println(errorMsg);
				return null;
			}

			ftp.login(userId, passwd);
			
			ftp.changeWorkingDirectory(downPath);
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			ftp.setFileTransferMode(FTP.STREAM_TRANSFER_MODE);			
			
			// The names come from the server's name listing and are used as given, both for the
			// local path and for retrieveFile.
			String[] fileNames = ftp.listNames(downPath);
			if(fileNames == null) {
				errorMsg = "FTPCommand::getFtpFiles::listNames failed : " + ftp.getReplyString();
				System.out.println(errorMsg);
				return null;
			}
			// The local path is saveDir and the name joined with no separator, so saveDir needs a
			// trailing separator. "/tmp/out/" with "a.pdf" gives /tmp/out/a.pdf; "/tmp/out" gives
			// /tmp/outa.pdf, which still passes because the base is then /tmp.
			File saveBase = getSaveBase(String.valueOf(saveDir));
			for(int i=0; i<fileNames.length; i++) {
				File file = null;
				FileOutputStream fos = null;
				System.out.println(" file name : " + fileNames[i]);
				file = new File(saveDir+fileNames[i]);
		        try {		        				        	
		        	if(!isInsideDir(saveBase, file)) {
		        		throw new IOException("Invalid file name : " + fileNames[i]);
		        	}
		        	fos = new FileOutputStream(file);
		        	if(ftp.retrieveFile(fileNames[i], fos)) {
		        		System.out.println(fileNames[i]+" download success ");
		        		// The "1" marker is added only when the element at index 0 is retrieved.
		        		// If that file is skipped by an exception, the list holds names only.
		        		if(i==0) {
		        			saveFile.add("1");
		        		}
		        		saveFile.add(fileNames[i]);
		        	} else {
		        		errorMsg = "변환서버(ezPdfWorkFlow)를 통해서 분할(Split)된 PDF 파일 중 [" + fileNames[i] + "] 파일을 다운로드 하는 과정에서 오류가 발생했습니다.";
		        		System.out.println(errorMsg);		        		
		        		return null;
		        	}
		        }catch (IOException e) {
		        	// 오류가 난 파일은 건너뛰고 다음 파일을 계속 받는다.
		        	System.out.println(e.getMessage());
		            e.printStackTrace();
		        }finally {
		        	if(fos != null) {
		        		try {
		        			fos.close();
		        		}catch (IOException e) {
		        			// 닫기 오류는 무시
		        		}
		        	}
		        }
			}
			
			// Reaching here means each listed name was either downloaded or skipped, so the error
			// message is cleared.
			errorMsg = "";
			ftp.logout();
			
		}catch(SocketException se){
			errorMsg = "FTPCommand::getFtpFiles::SocketException [error message] : " + se.getMessage();
			System.out.println(errorMsg);
			return null;			
		}catch(IOException ie){
			errorMsg = "FTPCommand::getFtpFiles::IOException [Global error message] : " + ie.getMessage();
			System.out.println(errorMsg);
			return null;
		}
		finally{
			if(ftp != null && ftp.isConnected()){
				try {
					ftp.disconnect();
					System.out.println("FTP Socket Close");
				} catch (IOException e) {
					errorMsg = "FTP Socket Closing Exception";
					// When this runs after a completed loop, the method returns null instead of
					// the list.
					saveFile = null;
				}
			}
		}
		return saveFile;
  }

  /**
   * Picks the directory that downloads must stay inside: saveDir itself when it is empty or ends
   * with a separator, otherwise its parent, and saveDir itself again when there is no parent.
   */
  private static File getSaveBase(String saveDir) {
  	if(saveDir.length() == 0 || saveDir.endsWith("/") || saveDir.endsWith(File.separator)) {
  		return new File(saveDir).getAbsoluteFile();
  	}
  	File parent = new File(saveDir).getAbsoluteFile().getParentFile();
  	return parent != null ? parent : new File(saveDir).getAbsoluteFile();
  }

  /**
   * Compares canonical paths, which resolve "." and ".." and symbolic links, and requires the base
   * plus a separator as a prefix. With base /tmp/out, /tmp/out/a.pdf passes, while
   * /tmp/outx/a.pdf, /tmp/out/../a.pdf and /tmp/out itself do not.
   */
  private static boolean isInsideDir(File base, File file) throws IOException {
  	String basePath = base.getCanonicalPath();
  	String filePath = file.getCanonicalPath();
  	String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
  	return filePath.startsWith(prefix);
  }

  /**
	 * FTP에 저장된 파일을 로컬에 다운로드 한다.
	 * @param ftpPath : FTP의 다운로드 대상 파일 경로
	 * @param fileName : FTP의 다운로드 대상 파일명
	 * @param localSavePath : 다운로드될 파일의 로컬 경로
	 * @return int : 1-성공, -1-실패, 0-서버 연결 실패
	 */  
  public int getFtpFile(String ftpPath, String fileName, String localSavePath) {
		String ftpServerIp = this.server;
		int ftpPort = this.port;
		String userId = this.user;
		String passwd = this.passwd;
		return this.getFtpFile(ftpServerIp, ftpPort, userId, passwd, ftpPath, fileName, localSavePath);
  }
  
	/**
	 * FTP에 저장된 파일을 로컬에 다운로드 한다.
	 * @param String : ftpServerIp
	 * @param int : ftpPort
	 * @param String : userId
	 * @param String : passwd
	 * @param ftpPath : FTP의 다운로드 대상 파일 경로
	 * @param String fileName : FTP의 다운로드 대상 파일명
	 * @param localSavePath : 다운로드될 파일의 로컬 경로
	 * @return int : 1-성공, -1-실패, 0-서버 연결 실패
	 */  
  public int getFtpFile(String ftpServerIp, int ftpPort, String userId, String passwd, String ftpPath, String fileName, String localSavePath) {
  	// Downloads one file in a session of its own: connect, check the greeting, log in, change to
  	// ftpPath, switch to binary stream mode, then retrieve fileName into localSavePath. The local
  	// stream is closed before logout. If disconnecting fails, the result becomes -1 even after a
  	// successful retrieve.
  	FTPClient ftp = null;
  	FileOutputStream fos = null;
  	int result = -1;
  	
  	try {
  		ftp = new FTPClient();
  		ftp.setControlEncoding(localEncoding);
  		ftp.connect(ftpServerIp, ftpPort);
  		int reply = ftp.getReplyCode();
  		
  		// 서버와 접속시도.
  		if(!FTPReply.isPositiveCompletion(reply)){
  			ftp.disconnect();
  			errorMsg = "서버와의 연결이 정상적이지 않습니다. Reply code : " + reply;
  			System.out.println(errorMsg);
  			return 0;
  		}
  		
  		// 로그인
  		ftp.login(userId, passwd);
  		
  		// 다운로드 경로 변경
  		if(!ftp.changeWorkingDirectory(ftpPath)) {
  			errorMsg = "FTPCommand::getFtpFile::changeWorkingDirectory failed : " + ftp.getReplyString();
  			System.out.println(errorMsg);
  			return -1;
  		}
  		ftp.setFileType(FTP.BINARY_FILE_TYPE);
  		ftp.setFileTransferMode(FTP.STREAM_TRANSFER_MODE);
  		
			// An IOException from opening the local file or from retrieveFile becomes -1 here, so
			// logout and disconnect still run.
			File file = new File(localSavePath);

  		try {
  			fos = new FileOutputStream(file);
  			
  			if(ftp.retrieveFile(fileName, fos)) {
  				result = 1;
  			} else {
  				result = -1;
  			}
  		} catch(IOException ie) {
  			errorMsg = "FTPCommand::getFtpFile::IOException [Write File error message] : " + ie.getMessage();
  			System.out.println(errorMsg);
  			result = -1;
  		} finally {
  			if(fos != null) {
  				try {
  					fos.close();
  				} catch(IOException e) {
  					// 닫기 오류는 무시
  				}
  			}
  		}
  		
  		ftp.logout();
  	} catch(SocketException se) {
			errorMsg = "FTPCommand::getFtpFile::SocketException [error message] : " + se.getMessage();
			System.out.println(errorMsg);
			return -1;	
  	} catch(IOException ie) {
  		errorMsg = "FTPCommand::getFtpFile::IOException [Global error message] : " + ie.getMessage();
			System.out.println(errorMsg);
			return -1;
  	} finally {
  		if(ftp != null && ftp.isConnected()) {
  			try {
  				ftp.disconnect();
  				System.out.println("FTP Socket Close");
  			} catch(IOException ie) {
  				errorMsg = "FTP Socket Closing Exception";
  				result = -1;
  			}
  		}
  	}
  	return result;
  }
  
	/**
	 * 로컬에 있는 파일을 지정된 FTP 경로에 업로드 한다.
	 * @param String : 업로드할 FTP Path
	 * @param String : 업로드할 파일의 이름
	 * @param String : 로컬에서 업로드할 파일의 절대 경로
	 * @return int : 1 - 성공, -1 - 실패, 0 - 서버 연결 실패
	 */ 
  public int putFtpFile(String ftpPath, String fileName, String localFilePath) {
  	String ftpServerIp = this.server;
  	int ftpPort = this.port;
  	String userId = this.user;
  	String passwd = this.passwd;
  	return this.putFtpFile(ftpServerIp, ftpPort, userId, passwd, ftpPath, fileName, localFilePath); 
  }
  
 	/**
	 * 로컬에 있는 파일을 지정된 FTP 경로에 업로드 한다.
	 * @param String : ftpServerIp
	 * @param int : ftpPort
	 * @param String : userId
	 * @param String : passwd
	 * @param String : 업로드할 FTP Path
	 * @param String : 업로드할 파일의 이름
	 * @param String : 로컬에서 업로드할 파일의 절대 경로
	 * @return int : 1 - 성공, -1 - 실패, 0 - 서버 연결 실패
	 */ 
  public int putFtpFile(String ftpServerIp, int ftpPort, String userId, String passwd, String ftpPath, String fileName, String localFilePath) {
  	// Works like getFtpFile in the upload direction: binary stream mode is set before changing to
  	// ftpPath, and fileName is stored relative to that directory. The finally block disconnects
  	// whenever a client object exists, not only when it reports a connection.
  	FTPClient ftp = null;
  	FileInputStream fis = null;
  	int result = -1;
  	
  	try {
  		ftp = new FTPClient();
    	ftp.setControlEncoding(localEncoding);
    	ftp.connect(ftpServerIp, ftpPort);
    	int reply = ftp.getReplyCode();
  		
  		// 서버와 접속시도.
  		if(!FTPReply.isPositiveCompletion(reply)){
  			ftp.disconnect();
  			errorMsg = "서버와의 연결이 정상적이지 않습니다. Reply code : " + reply;
  			System.out.println(errorMsg);
  			return 0;
  		}
  		
  		// 로그인
  		ftp.login(userId, passwd);
  		
  		// 전송 타입 설정
  		ftp.setFileType(FTP.BINARY_FILE_TYPE);
  		ftp.setFileTransferMode(FTP.STREAM_TRANSFER_MODE);
  		
  		// 업로드 경로 변경
  		if(!ftp.changeWorkingDirectory(ftpPath)) {
  			errorMsg = "FTPCommand::putFtpFile::changeWorkingDirectory failed : " + ftp.getReplyString();
  			System.out.println(errorMsg);
  			return -1;
  		}
  		
  		File file = new File(localFilePath);

  		try {
  			fis = new FileInputStream(file);
  			
  			if(ftp.storeFile(fileName, fis)) {
  				System.out.println("업로드 성공");
  				result = 1;
  			} else {
  				result = -1;
  			}
  		} catch(IOException ie) {
  			errorMsg = "FTPCommand::putFtpFile::IOException [Write File error message] : " + ie.getMessage();
  			System.out.println(errorMsg);
  			result = -1;
  		} finally {
  			if(fis != null) {
  				try {
  					fis.close();
  				} catch(IOException e) {
  					// 닫기 오류는 무시
  				}
  			}
  		}
  		
  		ftp.logout();
  	} catch(SocketException se) {
			errorMsg = "FTPCommand::putFtpFile::SocketException [error message] : " + se.getMessage();
			System.out.println(errorMsg);
			return -1;	
  	} catch(IOException ie) {
  		errorMsg = "FTPCommand::putFtpFile::IOException [error message] : " + ie.getMessage();
			System.out.println(errorMsg);
			return -1;
  	} finally {
  		if(ftp != null) {
  			try {
  				ftp.disconnect();
  				System.out.println("FTP Socket Close");
  			} catch(IOException ie) {
  				errorMsg = "FTP Socket Closing Exception";
  				result = -1;
  			}
  		}
  	}
  	return result;
  }
  
/**
	 * 지정된 FTP 경로에 디렉토리를 생성한다.
	 * @param String : 생성할 디렉토리의 절대 경로
	 * @return int : 1 - 성공, -1 - 실패, 0 - 서버 연결 실패
	 */ 
  public int mkFtpDir(String ftpPath) throws Exception {
    	String ftpServerIp = this.server;
  	int ftpPort = this.port;
  	String userId = this.user;
  	String passwd = this.passwd;
  	return this.mkFtpDir(ftpServerIp, ftpPort, userId, passwd, ftpPath); 
  }
  
  
  /**
	 * 지정된 FTP 경로에 디렉토리를 생성한다.
	 * @param String : ftpServerIp
	 * @param int : ftpPort
	 * @param String : userId
	 * @param String : passwd
	 * @param String : 생성할 디렉토리의 절대 경로
	 * @return int : 1 - 성공, -1 - 실패, 0 - 서버 연결 실패
	 */ 
  public int mkFtpDir(String ftpServerIp, int ftpPort, String userId, String passwd, String ftpPath) {
  	// Creates ftpPath with MKD in a fresh session without changing directory first. Unlike the
  	// other session methods, it also turns any other Exception into -1.
  	FTPClient ftp = null;
  	int result = -1;
  	
  	try {
  		ftp = new FTPClient();
    	ftp.setControlEncoding(localEncoding);
    	ftp.connect(ftpServerIp, ftpPort);
    	int reply = ftp.getReplyCode();
  		
  		// 서버와 접속시도.
  		if(!FTPReply.isPositiveCompletion(reply)){
  			ftp.disconnect();
  			errorMsg = "서버와의 연결이 정상적이지 않습니다. Reply code : " + reply;
  			System.out.println(errorMsg);
  			return 0;
  		}
  		
  		// 로그인
  		ftp.login(userId, passwd);
  		
  		// 전송 타입 설정
  		ftp.setFileType(FTP.BINARY_FILE_TYPE);
  		ftp.setFileTransferMode(FTP.STREAM_TRANSFER_MODE);
  		
  		if(ftp.makeDirectory(ftpPath)) {
  			result = 1;
  		} else {
  			result = -1;
  		}
  		
  		ftp.logout();
  	} catch(SocketException se) {
			errorMsg = "FTPCommand::mkFtpDir::SocketException [error message] : " + se.getMessage();
			System.out.println(errorMsg);
			return -1;	
  	} catch(IOException ie) {
  		errorMsg = "FTPCommand::mkFtpDir::IOException [error message] : " + ie.getMessage();
			System.out.println(errorMsg);
			return -1;
  	} catch(Exception e) {
  		errorMsg = "FTPCommand::mkFtpDir::Exception [error message] : " + e.getMessage();
			System.out.println(errorMsg);
			e.printStackTrace();
			return -1;
  	}
  	finally {
  		if(ftp != null) {
  			try {
  				ftp.disconnect();
  				System.out.println("FTP Socket Close");
  			} catch(IOException ie) {
  				errorMsg = "FTP Socket Closing Exception";
  				result = -1;
  			}
  		}
  	}
  	return result;
  }
  
  /**
   * 지정된 FTP Path의 파일을 제거한다.
   * @param String : 삭제할 FTP Path + Filename
   * @return int : 1-성공, -1-실패, 0-서버 연결 실패
	 */ 
  public int deleteFtpFile(String delFtpPath) {
  	String ftpServerIp = this.server;
  	int ftpPort = this.port;
  	String userId = this.user;
  	String passwd = this.passwd;
  	return this.deleteFtpFile(ftpServerIp, ftpPort, userId, passwd, delFtpPath); 
  }
  
  /**
   * 지정된 FTP Path에 디렉토리를 제거한다.
   * @param String : 디렉토리 + 하위 파일 모두 삭제
   * @return int : 1-성공, -1-실패, 0-서버 연결 실패
	 */ 
  public int deleteDirectory(String dirPath) {
  	String ftpServerIp = this.server;
  	int ftpPort = this.port;
  	String userId = this.user;
  	String passwd = this.passwd;
  	return this.deleteDirectory(ftpServerIp, ftpPort, userId, passwd, dirPath); 
  }
  
  /**
   * Deletes filePath in a fresh session without changing directory, returning 1 only when the
   * server confirms the deletion. A failure to disconnect is printed with its stack trace and
   * forces -1.
   */
  public int deleteFtpFile(String ftpServerIp, int ftpPort, String userId, String passwd, String filePath) {
  	FTPClient ftp = null;
  	int result = -1;
  	
  	try {
  		ftp = new FTPClient();
  		ftp.setControlEncoding(localEncoding);
  		ftp.connect(ftpServerIp, ftpPort);
  		int reply = ftp.getReplyCode();
  		
  		// 서버와 접속시도.
  		if(!FTPReply.isPositiveCompletion(reply)){
  			ftp.disconnect();
  			errorMsg = "서버와의 연결이 정상적이지 않습니다. Reply code : " + reply;
  			System.out.println(errorMsg);
  			return 0;
  		}
  		
  		// 로그인
  		ftp.login(userId, passwd);
  		
  		System.out.println("delete file path : "+filePath);
  		
  		if(ftp.deleteFile(filePath)) {
  			System.out.println("삭제 성공 : " + filePath);
  			result = 1;
  		} else {
  			result = -1;
  		}
  		
  		ftp.logout();
  	} catch(SocketException se) {
  		errorMsg = "FTPCommand::deleteFtpFile::SocketException [error message] : " + se.getMessage();
  		System.out.println(errorMsg);
  		return -1;
  	} catch(IOException ie) {
  		errorMsg = "FTPCommand::deleteFtpFile::IOException [error message] : " + ie.getMessage();
  		System.out.println(errorMsg);
  		return -1;
  	} finally {
  		if(ftp != null) {
  			try {
  				ftp.disconnect();
  				System.out.println("FTP Socket Close");
  			} catch(IOException ie) {
  				errorMsg = "FTP Socket Closing Exception";
  				System.out.println(errorMsg);
  				ie.printStackTrace();
  				result = -1;
  			}
  		}
  	}
  	return result;
  }
  
  /**
   * 디렉토리의 하위 파일 + 디렉토리까지 삭제 처리
   * @param String ftpServerIp
   * @param int ftpPort
   * @param String userId
   * @param String passwd
   * @param String dirPath
   * @return int : 1-성공, -1-실패, 0-서버 연결 실패
   */
  public int deleteDirectory(String ftpServerIp, int ftpPort, String userId, String passwd, String dirPath) {
  	// Empties dirPath and then removes it, in one session. Each listed name goes through
  	// deleteFile only, and a failed deletion is just printed. Nested directories are not descended
  	// into, so the final removal succeeds only if the deletions leave dirPath empty.
  	FTPClient ftp = null;
  	int result = -1;
  	
  	try {
  		ftp = new FTPClient();
  		ftp.setControlEncoding(localEncoding);
  		ftp.connect(ftpServerIp, ftpPort);
  		int reply = ftp.getReplyCode();
  		
  		// 서버와 접속시도.
  		if(!FTPReply.isPositiveCompletion(reply)){
  			ftp.disconnect();
  			errorMsg = "서버와의 연결이 정상적이지 않습니다. Reply code : " + reply;
  			System.out.println(errorMsg);
  			return 0;
  		}
  		
  		// 로그인
  		ftp.login(userId, passwd);
  		
  		System.out.println("delete file path : "+dirPath);
  		
  		// 현재 경로 하위 파일 + 디렉토리 파일 목록
  		ftp.changeWorkingDirectory(dirPath);
  		String [] names = ftp.listNames(dirPath);
  		// A null listing counts as empty, so the loop is skipped and removal is still attempted.
  		if(names == null) names = new String[0];
  		for(int i=0; i<names.length; i++) {
  			if(ftp.deleteFile(names[i])) {
  				System.out.println("삭제 성공 : " + dirPath+names[i]);
  			} else {
  				System.out.println("삭제 실패 : " + dirPath+names[i]);
  			}	
  		}

  		// Leaves dirPath before asking the server to remove it, so the session's working directory
  		// is not the one being removed.
  		ftp.changeWorkingDirectory("/");
  		if(ftp.removeDirectory(dirPath)) {
  			System.out.println("삭제 성공 : " + dirPath);
  			result = 1;
  		} else {
  			result = -1;
  		}
  		
  		ftp.logout();
  	} catch(SocketException se) {
  		errorMsg = "FTPCommand::deleteDirectory::SocketException [error message] : " + se.getMessage();
  		System.out.println(errorMsg);
  		return -1;
  	} catch(IOException ie) {
  		errorMsg = "FTPCommand::deleteDirectory::IOException [error message] : " + ie.getMessage();
  		System.out.println(errorMsg);
  		return -1;
  	} finally {
  		if(ftp != null) {
  			try {
  				ftp.disconnect();
  				System.out.println("FTP Socket Close");
  			} catch(IOException ie) {
  				errorMsg = "FTP Socket Closing Exception";
  				System.out.println(errorMsg);
  				ie.printStackTrace();
  				result = -1;
  			}
  		}
  	}
  	return result;
  }
  
	
}
