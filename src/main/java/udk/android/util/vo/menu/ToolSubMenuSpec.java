package udk.android.util.vo.menu;

import java.util.List;

/** 도구막대의 하위 메뉴: 구별용 tag 와 그 명령들 */
public class ToolSubMenuSpec {

	private String tag;
	private List<ToolMenuCommand> commands;

	public ToolSubMenuSpec(String tag, List<ToolMenuCommand> commands) {
		this.tag = tag;
		this.commands = commands;
	}

	public String getTag() {
		return tag;
	}

	public List<ToolMenuCommand> getCommands() {
		return commands;
	}
}
