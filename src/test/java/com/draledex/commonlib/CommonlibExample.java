/*
 * A command-line demo that takes an optional text argument. It prints the text's HAS-160 hash, a
 * 3DES hex round trip and a JSON object. It then starts an EzWorkflowEngineStub, turns the text
 * into a PDF with GenPDF, and queries the page count and extracts text with ManPDF.
 */
package com.draledex.commonlib;

import com.draledex.commonlib.enc.DESedeUtil;
import com.draledex.commonlib.enc.HAS160;
import com.draledex.commonlib.ezpdf.ezpdfworkflow.EzWorkflowEngineStub;
import com.draledex.commonlib.ezpdf.ezpdfworkflow.GenPDF;
import com.draledex.commonlib.ezpdf.ezpdfworkflow.ManPDF;
import com.draledex.commonlib.util.json.JSONResponse;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;

/** Example of commonlib: hash, 3DES, JSON, and a text turned into a PDF by the workflow client. */
public class CommonlibExample {
	public static void main(String[] args) throws Exception {
		String text = args.length > 0 ? args[0] : "안녕하세요, commonlib";
		System.out.println("HAS-160     : " + new HAS160().hashedString(text));
		DESedeUtil des = new DESedeUtil();
		// The key is the SHA-256 digest of a fixed phrase, so every run encrypts with the same
		// key.
		des.setKey(MessageDigest.getInstance("SHA-256").digest("example key".getBytes()));
		String hex = des.encryptToHexString(text);
		// trim drops characters up to space, NUL included, from both ends of the decrypted text.
		System.out.println("3DES        : " + hex + " -> " + des.decryptFromHexString(hex).trim());
		JSONResponse json = new JSONResponse();
		json.put("text", text);
		json.put("length", text.length());
		System.out.println("JSON        : " + json.toJSON());

		EzWorkflowEngineStub engine = new EzWorkflowEngineStub(0).start();
		File doc = File.createTempFile("example", ".txt");
		Files.write(doc.toPath(), text.getBytes("UTF-8"));
		String pdf = doc.getPath() + ".pdf";
		int stat = new GenPDF("127.0.0.1", engine.getPort()).GeneratePDF(doc.getPath(), pdf, 0);
		ManPDF man = new ManPDF("127.0.0.1", engine.getPort());
		man.SetBackgroundMode(false);
		System.out.println("PDF         : " + pdf + " (status " + stat + ", " + man.GetPDFInfo(pdf, "PAGES") + " page)");
		man.ExtractText(pdf, doc.getPath(), 1, 1);
		System.out.println("PDF's text  : " + new String(Files.readAllBytes(doc.toPath()), "UTF-8").trim());
		engine.stop();
	}
}
