/*
 * Returns the strike-out annotation command from the shared factory; with submenuOnly true,
 * creation starts as soon as it is built.
 */
package udk.android.reader.view.pdf.menu;

import udk.android.reader.view.pdf.PDFView;
import udk.android.util.vo.menu.ToolMenuCommand;

/**
 * 도구막대 명령: 취소선 주석 만들기
 */
public class TMCFAnnotationCreateStrikeOut {
	public static ToolMenuCommand create(PDFView view, boolean submenuOnly) {
		return ToolMenuCommandFactory.forAnnotationCreate(view, PDFView.TOOL_STRIKEOUT, "취소선", submenuOnly);
	}
}
