package udk.android.reader.pdf;

/**
 * 문서 이벤트
 */
public class PDFEvent {
	/** 페이지 이동으로 발생한 상태 변경인가 */
	public boolean pageEvented;
}
