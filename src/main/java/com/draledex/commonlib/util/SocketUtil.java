package com.draledex.commonlib.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class SocketUtil {
	/**
	 * Opens a new connection for each call, sends the request bytes once in the platform charset,
	 * and returns the reply. The socket is closed whether this returns or throws.
	 */
	public static String requestSimply(String ipAddress, int port, String request) throws Exception {
		Socket socket = null;

		try {
			socket = new Socket(ipAddress, port);
			
			writeLine(request, socket.getOutputStream());
			
			return readLine(socket.getInputStream());
		}
		finally {
			CloseUtil.close(socket);
		}
	}
	
	private static String readLine(InputStream is) throws IOException {
		ByteArrayOutputStream baos = null;

		try {
			baos = new ByteArrayOutputStream();
			// The reply is read in chunks of up to 10240 bytes until a chunk ends the reply line
			// with LF or the peer closes the stream.
			byte[] buffer = new byte[10240];
			int readByteLength;
			while ((readByteLength = is.read(buffer)) != -1) {
				baos.write(buffer, 0, readByteLength);
				if (readByteLength > 0 && buffer[readByteLength - 1] == '\n') break;
			}

			// If the peer closes before sending anything, the result is null
			// rather than an empty string.
			if (baos.size() > 0) {
				return baos.toString();
			}
			
			return null;
		}
		finally {
			CloseUtil.close(baos);
		}
	}
	
	private static void writeLine(String line, OutputStream os) throws IOException {
		os.write(line.getBytes());
	}
	
	public static void main(String[] args) throws Exception {
		System.out.println(requestSimply("203.0.113.10", 715, "JOB SYNC=1 /CONVERT DOC=D:\\FTP_HOME\\test1.xls PDF=D:\\FTP_HOME\\test1.xls.pdf"));
	}
}
