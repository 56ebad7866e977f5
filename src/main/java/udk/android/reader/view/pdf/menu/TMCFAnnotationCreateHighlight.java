/*
 * Returns the highlight annotation command from the shared factory; with submenuOnly true,
 * creation starts as soon as it is built.
 */
package udk.android.reader.view.pdf.menu;

import udk.android.reader.view.pdf.PDFView;
import udk.android.util.vo.menu.ToolMenuCommand;

/**
 * 도구막대 명령: 형광펜 주석 만들기
 */
public class TMCFAnnotationCreateHighlight {
	public static ToolMenuCommand create(PDFView view, boolean submenuOnly) {
		return ToolMenuCommandFactory.forAnnotationCreate(view, PDFView.TOOL_HIGHLIGHT, "형광펜", submenuOnly);
	}
}
