package udk.android.reader.view.pdf.menu;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * PDFView 위에서 상황 메뉴를 띄우는 층. 도구막대는 이 층 아래에 놓인다.
 */
public class ContextMenuLayer extends FrameLayout {
	public ContextMenuLayer(Context context) {
		super(context);
	}
}
