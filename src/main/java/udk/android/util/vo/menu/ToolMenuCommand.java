package udk.android.util.vo.menu;

/** 도구막대의 명령. 하위 메뉴를 가질 수 있다. */
public class ToolMenuCommand extends MenuCommand {

	private ToolSubMenuSpec submenus;

	public ToolMenuCommand(String title, Runnable action, ToolSubMenuSpec submenus) {
		super(title, action);
		this.submenus = submenus;
	}

	public ToolSubMenuSpec getSubmenus() {
		return submenus;
	}
}
