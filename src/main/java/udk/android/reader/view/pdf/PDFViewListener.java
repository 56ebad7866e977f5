package udk.android.reader.view.pdf;

/**
 * PDFView 의 이벤트 리스너 (UI 쓰레드가 아닌 곳에서 불릴 수 있다)
 */
public interface PDFViewListener {
	void onOpenCompleted(PDFViewEvent event);
	void onPageChanged(PDFViewEvent event);
	void onZoomChanged(PDFViewEvent event);
	void onViewUpdated(PDFViewEvent event);
	void onColumnFitActivated(PDFViewEvent event);
	void onColumnFitDeactivated(PDFViewEvent event);
	void onSingleTapUp(PDFViewEvent event);
	void onDoubleTapUp(PDFViewEvent event);
	void onLongPress(PDFViewEvent event);
	void onLinkTapped(PDFViewEvent event);
	void onSavedAs(PDFViewEvent event);
}
