/*
 * Keeps every UI text as a public static, non-final String with Korean defaults. An app can assign
 * new text before a message is shown; the change applies process-wide, and screens that already
 * display a text do not update.
 */
package udk.android.reader.res;

/** 라이브러리 화면의 글. 앱이 바꿔 쓸 수 있다. */
public class Message {

	public static String CONFIRM = "확인";
	public static String CANCEL = "취소";
	public static String YES = "예";
	public static String NO = "아니오";
	public static String DELETE = "삭제";
	public static String REPLY = "답글";
	public static String INPUT_REPLY = "답글 입력";
	public static String PLEASE_INPUT_CONTENTS = "내용을 입력하세요";
	public static String PROCESSING = "처리 중…";
	public static String AUTHOR = "작성자";
	public static String NONE = "(없음)";
	public static String PREVIEW = "미리보기";
	public static String SAVE_AS_FILE = "파일로 저장";
	public static String SAVED = "저장됨";
	public static String FAILED_TO_SAVE = "저장 실패";
	public static String ERROR_NO_PERMISSION = "첨부 파일을 꺼낼 권한이 없습니다";
	public static String OPEN_THE_ATTACHED_FILE_ONLY_IF_YOU_ARE_SURE_IT_IS_SAFE = "안전하다고 확신하는 첨부 파일만 여세요";
	public static String WOULDYOU_DELETE_THIS_ANNOTATION = "이 주석을 삭제하시겠습니까?";
	public static String WOULDYOU_DELETE_THIS_FILE = "이 파일을 삭제하시겠습니까?";
}
