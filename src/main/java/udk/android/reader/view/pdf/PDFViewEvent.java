package udk.android.reader.view.pdf;

import android.view.MotionEvent;

import udk.android.reader.pdf.Link;

/**
 * PDFView 이벤트: 누른 링크, 터치 이벤트
 */
public class PDFViewEvent {
	public Link link;
	public MotionEvent motionEvent;
}
