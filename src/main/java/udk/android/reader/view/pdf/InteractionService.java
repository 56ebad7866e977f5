package udk.android.reader.view.pdf;

/**
 * PDFView 의 손가락 동작을 누가 받는지: 끌기 리스너가 있으면 PDFView 는 끌기를 그것에 넘긴다
 */
public class InteractionService {

	private InteractionDragListener dragListener;

	public InteractionDragListener getDragListener() { return dragListener; }

	public void setDragListener(InteractionDragListener dragListener) { this.dragListener = dragListener; }
}
