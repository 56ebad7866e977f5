/*
 * Reads a JavaScript stream in the given character encoding and returns the YUI Compressor's
 * minified output as a string, closing the reader and writer afterwards.
 */
package com.draledex.commonlib.util.web;

import com.draledex.commonlib.util.CloseUtil;
import com.yahoo.platform.yui.compressor.JavaScriptCompressor;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.Writer;

import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;

/**
 * 기능 : JavaScript 유틸 클래스
 */
public class JavaScriptUtil {

	public static String loadCompressedJs(InputStream resourceAsStream, String encoding) throws Exception {

		InputStreamReader in = null;
		Writer out = null;

		String compressedJs = "";
		try {

			in = new InputStreamReader(resourceAsStream, encoding);
			out = new StringWriter();

			// The constructor parses the script. Warnings and errors are only printed, while the
			// EvaluatorException returned by runtimeError is what the parser throws to abort on
			// invalid input.
			JavaScriptCompressor jsComp = new JavaScriptCompressor(in, new ErrorReporter() {

				public void warning(String message, String sourceName,
						int line, String lineSource, int lineOffset) {
					System.out.println(message + sourceName);
				}

				public EvaluatorException runtimeError(String message,
						String sourceName, int line, String lineSource,
						int lineOffset) {
					return new EvaluatorException(message);
				}

				public void error(String message, String sourceName, int line,
						String lineSource, int lineOffset) {
					System.out.println(message);
				}
			});

			// The arguments mean: -1 for no line breaks, no munging of local names, not verbose,
			// keep every semicolon, and optimizations left on.
			jsComp.compress(out, -1, false, false, true, false);

			out.flush();

			compressedJs = out.toString();

		}finally {
			CloseUtil.close(new Object[] { in, out });
		}

		return compressedJs;
	}
}
