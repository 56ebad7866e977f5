package udk.android.reader.view.pdf.menu;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import udk.android.reader.view.pdf.PDFView;
import udk.android.reader.view.pdf.scrap.DrawingScrap;
import udk.android.util.vo.menu.ToolMenuCommand;
import udk.android.util.vo.menu.ToolSubMenuSpec;

/**
 * 도구막대의 명령들. 이 라이브러리에 그 일이 있는 명령은 그 일을 하고 (주석 만들기, 목록, 오려내기, 저장),
 * 없는 것 (녹음, 그림 그리기, 펜, 서명, 공유, 퀴즈 채점) 은 누르면 아무것도 하지 않는다.
 */
public class ToolMenuCommandFactory {

	/**
	 * 주석 만들기 도구: 누르면 PDFView 가 tool 의 주석을 만들기 시작하고, 하위 메뉴는 확인과 취소.
	 * submenuOnly 면 (도구를 이미 고른 것이므로) 곧바로 시작한다.
	 */
	static ToolMenuCommand forAnnotationCreate(final PDFView view, final String tool, String title, boolean submenuOnly) {
		Runnable start = new Runnable() {
			@Override
			public void run() {
				view.startAnnotationCreation(tool);
			}
		};
		List<ToolMenuCommand> sub = new ArrayList<ToolMenuCommand>();
		sub.add(new ToolMenuCommand("확인", new Runnable() {
			@Override
			public void run() {
				view.endAnnotationCreation(true);
			}
		}, null));
		sub.add(new ToolMenuCommand("취소", new Runnable() {
			@Override
			public void run() {
				view.endAnnotationCreation(false);
			}
		}, null));
		if(submenuOnly) start.run();
		return new ToolMenuCommand(title, start, new ToolSubMenuSpec(tool, sub));
	}

	private static ToolMenuCommand plain(String title) { return new ToolMenuCommand(title, null, null); }

	public static ToolMenuCommand forAnnotationList(final PDFView view) { return new ToolMenuCommand("목록", view.getOnAnnotationList(), null); }

	public static ToolMenuCommand forAnnotationToolbarEdit(final PDFView view, boolean enable) {
		return new ToolMenuCommand("편집", new Runnable() {
			@Override
			public void run() {
				view.getAnnotationService().deselect();
			}
		}, null);
	}

	public static ToolMenuCommand forScrapFree(PDFView view) { return scrap(view, DrawingScrap.DrawingType.FREE, "자유 오려내기"); }

	public static ToolMenuCommand forScrapRightangle(PDFView view) { return scrap(view, DrawingScrap.DrawingType.RIGHTANGLED, "사각 오려내기"); }

	private static ToolMenuCommand scrap(final PDFView view, final DrawingScrap.DrawingType type, String title) {
		return new ToolMenuCommand(title, new Runnable() {
			@Override
			public void run() {
				view.getScrapService().addScrapStart(type, null);
			}
		}, null);
	}

	public static ToolMenuCommand forFileSaveAs(final PDFView view) {
		return new ToolMenuCommand("저장", new Runnable() {
			@Override
			public void run() {
				view.getPDF().save();
			}
		}, null);
	}

	public static ToolMenuCommand forAnnotationCreateHighlightContinuously(PDFView view) { return forAnnotationCreate(view, PDFView.TOOL_HIGHLIGHT, "연속 형광펜", false); }

	public static ToolMenuCommand forAnnotationCreateUnderlineContinuously(PDFView view) { return forAnnotationCreate(view, PDFView.TOOL_UNDERLINE, "연속 밑줄", false); }

	public static ToolMenuCommand forAnnotationCreateStrikeOutContinuously(PDFView view) { return forAnnotationCreate(view, PDFView.TOOL_STRIKEOUT, "연속 취소선", false); }

	public static ToolMenuCommand forAnnotationCreateTypeWriter(PDFView view) { return forAnnotationCreate(view, PDFView.TOOL_TYPEWRITER, "타자기", false); }

	public static ToolMenuCommand forAnnotationCreateAudioRecord(PDFView view) { return plain("녹음"); }

	public static ToolMenuCommand forAnnotationCreateFileAttachment(PDFView view) { return plain("파일 첨부"); }

	public static ToolMenuCommand forAnnotationCreateImage(PDFView view) { return plain("그림"); }

	public static ToolMenuCommand forAnnotationCreateImageDraw(PDFView view) { return plain("그리기"); }

	public static ToolMenuCommand forAnnotationCreateImageDrawSimple(PDFView view) { return plain("그리기"); }

	public static ToolMenuCommand forAnnotationCreateImageSpenDraw(PDFView view) { return plain("펜 그리기"); }

	public static ToolMenuCommand forFileShare(PDFView view) { return plain("공유"); }

	public static ToolMenuCommand forSign(PDFView view) { return plain("서명"); }

	public static ToolMenuCommand forQuizGrade(PDFView view) { return plain("채점"); }

	public static ToolMenuCommand forQuizGrade(Context context, Runnable onIncorrectGrade) { return plain("채점"); }

	public static ToolMenuCommand forQuizDegrade(PDFView view) { return plain("채점 취소"); }
}
