package udk.android.reader.pdf;

/**
 * 문서 상태 리스너 (PDF 가 발생시키는 이벤트)
 */
public interface PDFListener {
	void onOpen(PDFEvent ev);
	void onPDFReady(PDFEvent ev);
	void onStatusChanging(PDFEvent ev);
	void onStatusChanged(PDFEvent ev);
	void onMemoryLack(PDFEvent ev);
	void onClose(PDFEvent ev);
}
