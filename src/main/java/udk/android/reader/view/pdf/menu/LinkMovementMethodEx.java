package udk.android.reader.view.pdf.menu;

import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;

/**
 * 글 안의 누를 수 있는 부분(ClickableSpan)을 누르게 하는 이동 방식
 */
public class LinkMovementMethodEx extends LinkMovementMethod {

	private static LinkMovementMethodEx instance;

	public static MovementMethod getInstance() {
		if(instance == null) instance = new LinkMovementMethodEx();
		return instance;
	}
}
