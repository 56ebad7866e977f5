/*
 * Returns the line annotation command from the shared factory; with submenuOnly true, creation
 * starts as soon as it is built.
 */
package udk.android.reader.view.pdf.menu;

import udk.android.reader.view.pdf.PDFView;
import udk.android.util.vo.menu.ToolMenuCommand;

/**
 * 도구막대 명령: 선 주석 만들기
 */
public class TMCFAnnotationCreateLine {
	public static ToolMenuCommand create(PDFView view, boolean submenuOnly) {
		return ToolMenuCommandFactory.forAnnotationCreate(view, PDFView.TOOL_LINE, "선", submenuOnly);
	}
}
