package udk.android.reader.pdf;

/**
 * 문서 엔진이 값을 쓰지 못한 것 같은, 되돌릴 수 없는 오류
 */
public class PDFError extends Error {

	public PDFError(String message) {
		super(message);
	}
}
