/*
 * Builds the ToolMenuCommand objects a toolbar shows, each made of a title, an optional Runnable
 * and an optional submenu spec. Annotation-creation commands start creation on the PDFView and
 * carry a confirm/cancel submenu tagged with the tool name. The file-attachment and image commands
 * open a file dialog and place the chosen file at the center of the visible part of the current
 * page. Commands built by plain have no action, so tapping them does nothing. Quiz grading works
 * on a given view, or finds one among the active documents by context at tap time.
 */
package udk.android.reader.view.pdf.menu;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import udk.android.reader.ReaderAppContext;
import udk.android.reader.pdf.PDF;
import udk.android.reader.pdf.annotation.AnnotationService;
import udk.android.reader.pdf.annotation.ImageAnnotation;
import udk.android.reader.pdf.quiz.QuizGroup;
import udk.android.reader.pdf.quiz.QuizItem;
import udk.android.reader.pdf.quiz.QuizService;
import udk.android.reader.res.Message;
import udk.android.reader.view.pdf.PDFView;
import udk.android.reader.view.pdf.scrap.DrawingScrap;
import udk.android.util.Workable;
import udk.android.util.vo.menu.ToolMenuCommand;
import udk.android.util.vo.menu.ToolSubMenuSpec;
import udk.android.widget.FileDialog;

/**
 * 도구막대의 명령들. 이 라이브러리에 그 일이 있는 명령은 그 일을 하고 (주석 만들기, 파일 첨부, 그림, 목록, 오려내기,
 * 저장, 공유, 채점과 채점 취소), 없는 것 (녹음, 그림 그리기, 펜, 서명) 은 누르면 아무것도 하지 않는다.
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
		// The third constructor argument is the submenu; null here means confirm and cancel open
		// nothing further.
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
		// This runs at build time, not on tap, so merely creating a submenu-only command already
		// puts the view into creation mode.
		if(submenuOnly) start.run();
		// The tool string doubles as the submenu tag, which AdvancedToolbar.getCurrentSubMenuTag
		// then returns.
		return new ToolMenuCommand(title, start, new ToolSubMenuSpec(tool, sub));
	}

	/**
	 * With a null action and a null submenu, AdvancedToolbar's click handler skips both steps.
	 */
	private static ToolMenuCommand plain(String title) { return new ToolMenuCommand(title, null, null); }

	/**
	 * The action is whatever Runnable the view supplies; if that is null, the button does nothing.
	 */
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
				// Starts a scrap drawing of the given shape on the view's scrap service.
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

	/**
	 * The continuous variants pass false, so creation begins only when the button is tapped.
	 */
	public static ToolMenuCommand forAnnotationCreateHighlightContinuously(PDFView view) { return forAnnotationCreate(view, PDFView.TOOL_HIGHLIGHT, "연속 형광펜", false); }

	public static ToolMenuCommand forAnnotationCreateUnderlineContinuously(PDFView view) { return forAnnotationCreate(view, PDFView.TOOL_UNDERLINE, "연속 밑줄", false); }

	public static ToolMenuCommand forAnnotationCreateStrikeOutContinuously(PDFView view) { return forAnnotationCreate(view, PDFView.TOOL_STRIKEOUT, "연속 취소선", false); }

	public static ToolMenuCommand forAnnotationCreateTypeWriter(PDFView view) { return forAnnotationCreate(view, PDFView.TOOL_TYPEWRITER, "타자기", false); }

	public static ToolMenuCommand forAnnotationCreateAudioRecord(PDFView view) { return plain("녹음"); }

	/**
	 * 누르면 파일 고르기 (외부 저장소부터) 를 띄우고, 파일을 골라 확인하면 그 파일로 then 을 한다
	 */
	private static Runnable chooseFile(final PDFView view, final Workable<File> then) {
		return new Runnable() {
			@Override
			public void run() {
				// The dialog opens at external storage.
				final FileDialog dialog = new FileDialog(view.getContext(), Environment.getExternalStorageDirectory(), Environment.getRootDirectory(), null, false, false, true);
				dialog.setPositiveButton(Message.CONFIRM, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						// Only the first checked file is used, and the isFile check drops a chosen
						// directory.
						File file = dialog.getCheckedFiles().get(0);
						if(file.isFile()) then.work(file);
					}
				});
				dialog.show();
			}
		};
	}

	/**
	 * 지금 페이지에서 화면에 보이는 부분의 가운데 (페이지 왼쪽 위 기준 화면 좌표)
	 */
	private static PointF shownCenter(PDFView view) {
		// Worked example: page bounds (-100, 50, 900, 1350) in a 720x1280 view give shown = (0,
		// 50, 720, 1280), whose center (360, 665) becomes (460, 615) relative to the page. If
		// nothing overlaps, RectF.intersect leaves shown unchanged, and the page's own center is
		// used.
		RectF page = view.getPageBounds(), shown = new RectF(page);
		shown.intersect(0, 0, view.getWidth(), view.getHeight());
		return new PointF(shown.centerX() - page.left, shown.centerY() - page.top);
	}

	/**
	 * 고른 파일을 지금 페이지의 보이는 가운데에 첨부 주석으로 붙인다
	 */
	public static ToolMenuCommand forAnnotationCreateFileAttachment(final PDFView view) {
		return new ToolMenuCommand("파일 첨부", chooseFile(view, new Workable<File>() {
			@Override
			public void work(File file) {
				PointF at = shownCenter(view);
				// The page-relative screen offsets are truncated to int and passed along with the
				// current page and zoom.
				view.getAnnotationService().uiAddFileAttachment(view.getContext(), file.getPath(), view.getPage(), view.getZoom(), (int) at.x, (int) at.y, null);
			}
		}), null);
	}

	/**
	 * 고른 그림을 지금 페이지의 보이는 가운데에 화면 폭의 절반 너비로 (그림의 가로세로 비율대로) 넣는다. 그림이 아니면 넣지 않는다.
	 */
	public static ToolMenuCommand forAnnotationCreateImage(final PDFView view) {
		return new ToolMenuCommand("그림", chooseFile(view, new Workable<File>() {
			@Override
			public void work(File file) {
				AnnotationService as = view.getAnnotationService();
				ImageAnnotation image = as.addImageStart(view.getPage(), file.getPath());
				// A null source means the file did not load as an image, so the pending annotation
				// is cancelled instead of confirmed.
				if(image.getSrc() == null) {
					as.addImageEndCancel(image);
					return;
				}
				PointF at = shownCenter(view);
				// Worked example: a view 720 wide gives w = 360; an 800x600 image then gives h =
				// 360 * 600 / 800 = 270.
				float w = view.getWidth() / 2f, h = w * image.getSrc().getHeight() / image.getSrc().getWidth();
				// The box is given as a start and an end point, at the current zoom, centered on
				// the visible center.
				image.newDrawStart(at.x - w / 2, at.y - h / 2, view.getZoom());
				image.newDrawEnd(at.x + w / 2, at.y + h / 2, view.getZoom());
				as.addImageEndConfirm(image);
			}
		}), null);
	}

	public static ToolMenuCommand forAnnotationCreateImageDraw(PDFView view) { return plain("그리기"); }

	public static ToolMenuCommand forAnnotationCreateImageDrawSimple(PDFView view) { return plain("그리기"); }

	public static ToolMenuCommand forAnnotationCreateImageSpenDraw(PDFView view) { return plain("펜 그리기"); }

	/**
	 * 연 파일을 ACTION_SEND 로 보낸다 (스트림에서 연 문서는 보낼 파일이 없다)
	 */
	public static ToolMenuCommand forFileShare(final PDFView view) {
		return new ToolMenuCommand("공유", new Runnable() {
			@Override
			public void run() {
				String path = view.getPDF().getPath();
				// A document opened from a stream has no path, so there is nothing to share.
				if(path == null) return;
				Intent send = new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
				// FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the view's context is
				// not an Activity.
				view.getContext().startActivity(Intent.createChooser(send, "공유").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
		}, null);
	}

	public static ToolMenuCommand forSign(PDFView view) { return plain("서명"); }

	public static ToolMenuCommand forQuizGrade(PDFView view) { return quizGrade(view, null, null); }

	/**
	 * context 에 놓인 PDFView 의 채점: 틀린 답이 있으면 onIncorrectGrade 를 돌린다
	 */
	public static ToolMenuCommand forQuizGrade(Context context, Runnable onIncorrectGrade) { return quizGrade(null, context, onIncorrectGrade); }

	/**
	 * 지금 페이지의 퀴즈를 채점한다 (given 이 null 이면 context 에 놓인 PDFView 에서)
	 */
	private static ToolMenuCommand quizGrade(final PDFView given, final Context context, final Runnable onIncorrectGrade) {
		return new ToolMenuCommand("채점", new Runnable() {
			@Override
			public void run() {
				// The view is resolved on every tap, so it reflects whichever documents are active
				// at that moment.
				PDFView view = given != null ? given : viewIn(context);
				if(view == null) return;
				QuizService qs = view.getQuizService();
				qs.markGrade(view.getPage());
				// Without a callback, grading is marked but the results are not scanned.
				if(onIncorrectGrade == null) return;
				for(QuizGroup g : qs.lookupQuiz(view.getPage())) {
					for(int i = 0; i < g.getItemCount(); i++) {
						// The scan stops at the first WRONG item, so the callback runs at most
						// once per tap.
						if(g.getItem(i).getResult() == QuizItem.QuizResult.WRONG) {
							onIncorrectGrade.run();
							return;
						}
					}
				}
			}
		}, null);
	}

	/**
	 * context 에 놓인, 문서가 열린 PDFView (여럿이면 나중에 연 것, 없으면 null)
	 */
	private static PDFView viewIn(Context context) {
		PDFView found = null;
		// Locks the shared list itself, so iteration does not overlap other code that synchronizes
		// on the same list.
		synchronized(ReaderAppContext.getInstance().getActiveDocs()) {
			for(PDF pdf : ReaderAppContext.getInstance().getActiveDocs()) {
				// Each match overwrites found, so the last matching document in list order wins.
				if(pdf.getViewer() instanceof PDFView && ((PDFView) pdf.getViewer()).getContext() == context) found = (PDFView) pdf.getViewer();
			}
		}
		return found;
	}

	public static ToolMenuCommand forQuizDegrade(final PDFView view) {
		return new ToolMenuCommand("채점 취소", new Runnable() {
			@Override
			public void run() {
				// Clears the grading for the current page only.
				view.getQuizService().resetGrade(view.getPage());
			}
		}, null);
	}
}
