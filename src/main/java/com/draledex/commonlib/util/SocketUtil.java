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
			// Only the first read is used, so at most 10240 bytes of the reply come back.
			byte[] buffer = new byte[10240];
			int readByteLength = is.read(buffer);

			// If the peer closes before sending anything, read returns -1 and the result is null
			// rather than an empty string.
			if (readByteLength > 0) {
				baos.write(buffer, 0, readByteLength);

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
