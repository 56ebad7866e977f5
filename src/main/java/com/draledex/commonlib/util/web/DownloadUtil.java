/*
 * Streams one file from disk to the client as a download attachment. The headers are set first,
 * then the file's bytes are copied to the servlet output stream through IOUtil.streamBytes.
 */
package com.draledex.commonlib.util.web;

import com.draledex.commonlib.util.CloseUtil;
import com.draledex.commonlib.util.IOUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

/**
 * 기능 : 다운로드하기위한 스트리밍
 */
public class DownloadUtil {

	/**
	 * 개별파일을 스트리밍함
	 *
	 * @param response
	 * @param pathAndFileName
	 * @param sendFileName
	 * @throws IOException
	 */
	public static void downloadFileAsBinaryFile(HttpServletResponse response, String pathAndFileName, String sendFileName) throws IOException {

		FileInputStream fis = null;
		ServletOutputStream outToClient = null;
		try {
			response.setContentType("application/force-download");
			response.setHeader("Content-Disposition", new StringBuffer("attachment; filename=\"").append(sendFileName).append("\"").toString());
			// setHeader replaces the Content-Type set two lines up, so the client receives
			// application/zip whatever the file is.
			response.setHeader("Content-Type", "application/zip");
			outToClient = response.getOutputStream();
			File file = new File(pathAndFileName);
			fis = new FileInputStream(file);
			// Every header, Content-Length included, is set before any byte is streamed, because
			// headers cannot change once the body has started.
			response.addIntHeader("Content-Length", (int)file.length());
			/* BINARY FORMAT로 STREAMING */
			IOUtil.streamBytes(fis, outToClient);
		} finally {
			CloseUtil.close(new Object[] { fis, outToClient });
		}
	}
}
