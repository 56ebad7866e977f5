package udk.android.reader.pdf;

/**
 * 문서에 쓰지 못했다
 */
public class PDFError extends Error {
	public PDFError(String message) { super(message); }
}
