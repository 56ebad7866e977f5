package udk.android.reader.view.pdf;

import android.view.MotionEvent;

/**
 * PDFView 의 끌기를 가로채는 것 (true 면 받아서 처리했다)
 */
public interface InteractionDragListener {
	boolean onDragStart(MotionEvent e);
	boolean onDragMove(MotionEvent e);
	boolean onDragEnd(MotionEvent e);
}
