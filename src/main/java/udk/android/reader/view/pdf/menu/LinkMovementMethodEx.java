package udk.android.reader.view.pdf.menu;

import android.text.method.LinkMovementMethod;

/**
 * 글 안의 누를 수 있는 부분(ClickableSpan)을 누르게 하는 이동 방식 (getInstance 는 LinkMovementMethod 의 것)
 */
public class LinkMovementMethodEx extends LinkMovementMethod {
}
