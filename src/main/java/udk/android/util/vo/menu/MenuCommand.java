package udk.android.util.vo.menu;

/** 메뉴 한 항목: 제목과 누르면 실행할 일 */
public class MenuCommand {

	private String title;
	private Runnable action;

	public MenuCommand(String title, Runnable action) {
		this.title = title;
		this.action = action;
	}

	public String getTitle() {
		return title;
	}

	public Runnable getAction() {
		return action;
	}
}
