package com.draledex.commonlib.util.web;

import com.draledex.commonlib.util.CloseUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

/**
 * 기능 : PDF 스트리밍유틸
 */
public class PDFStreamingUtil {

    /**
     * PDF파일을 Write함
     *
     * @Param pdfPathName
     * @Param size
     * @Param response
     * @throws IOException
     */
    public static void writeEntirePDF(String pdfPathName, int size, HttpServletResponse response) throws IOException {

        // CONVERT FILE TO INPUTSTREAM
        File pdfFile = new File(pdfPathName);
        FileInputStream input = new FileInputStream(pdfFile);
        long length = pdfFile.length();

        writeEntirePDF(input, length, size, response);
    }

   /**
    * PDF파일Stream을 Write함
    *
    * @Param input
    * @Param length
    * @Param size
    * @Param response
    * @throws IOException
    */
    public static void writeEntirePDF(InputStream input, long length, int size, HttpServletResponse response) throws IOException {

        // 스트림 리셋
        response.reset();

        // MAKE HEADER
        response.setHeader("Content-Type", "application/pdf");
        response.setHeader("Accept-Ranges", "bytes");
        response.setHeader("Content-Length", (new StringBuilder()).append(length).toString());
        response.setContentLength((int)length);

        // web 출력
        ServletOutputStream output = null;
        try {
            output = response.getOutputStream();
            byte[] bytearray = new byte[size];
            int len = 0;
            while ((len = input.read(bytearray)) > -1) {
                output.write(bytearray, 0, len);
            }
            output.flush();
        } finally {
            CloseUtil.close(new Object[] { input, output });
        }
    }

    /**
     * PDF파일의 일부분을 Write함
     *
     * @Param pdf
     * @Param start
     * @Param end
     * @Param response
     * @throws IOException
     */
    public static void writeSinglePartOfPDF(String pdf, long start, long end, HttpServletResponse response) throws IOException {

        // CONVERT FILE TO INPUTSTREAM
        File file = new File(pdf);
        RandomAccessFile sampling = new RandomAccessFile(file, "r");
        InputStream inputStream = null;
        ServletOutputStream output = null;
        try {
            int length = (int) (end - start + 1);
            long filelength = file.length();

            // 스트림 리셋
            response.reset();
            // DEFINE STATUS
            response.setStatus(206);
            // CURRENT TIME SETTING
            response.setDateHeader("Date", System.currentTimeMillis());
            // MAKE HEADER
            response.setHeader("Content-Range", new StringBuilder().append("bytes ").append(start).append("-").append(end).append("/").append(filelength).toString());
            response.setHeader("Content-Length", (new StringBuilder()).append(length).toString());
            response.setHeader("Content-Type", "application/pdf");
            response.setContentLength(length);

            byte[] bytearray = new byte[length];

            // MAKE INPUTSTREAM TO SEND
            sampling.seek(start);
            sampling.readFully(bytearray);
            inputStream = new ByteArrayInputStream(bytearray);
            output = response.getOutputStream();

            // SET BUFFER SIZE TO 1MB
            byte[] buffer = new byte[1024 * 1024];
            int len = 0;
            while ((len = inputStream.read(buffer)) > -1) {
                output.write(buffer, 0, len);
            }
            output.flush();
        } finally {
            // CLOSE ALL STREAM
            sampling.close();
            CloseUtil.close(new Object[] { inputStream, output });
        }
    }
}
