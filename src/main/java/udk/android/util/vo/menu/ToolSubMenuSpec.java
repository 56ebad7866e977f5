package udk.android.util.vo.menu;

/** 도구막대의 하위 메뉴. tag 로 지금 열린 하위 메뉴를 알아본다. */
public class ToolSubMenuSpec {

	private String tag;

	public ToolSubMenuSpec(String tag) {
		this.tag = tag;
	}

	public String getTag() {
		return tag;
	}
}
