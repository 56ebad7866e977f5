/*
 * Holds the file dialog's Korean labels and messages as public static, non-final fields. An app
 * can assign replacements, such as translations, and later reads see the new text.
 */
package udk.android.widget;

/** 파일 대화상자의 글. 앱이 바꿔 쓸 수 있다. */
public class FileDialogMessage {

	public static String INPUT_NEW_NAME = "새 이름을 입력하세요";
	public static String PROCESS_SUCCESS = "처리되었습니다";
	public static String PROCESS_FAILURE = "처리하지 못했습니다";
	public static String WOULD_YOU_DELETE_THIS = "삭제하시겠습니까?";
	public static String CONFIRM = "확인";
	public static String CANCEL = "취소";
	public static String PREVPATH = "..";
	public static String FOLDER_MANAGER = "폴더 관리";
	public static String NEW_FOLDER = "새 폴더";
	public static String RENAME = "이름 바꾸기";
	public static String DELETE = "삭제";
}
