package udk.android.reader.view.pdf;

/**
 * 화면 이동이 끝났다: Am1 정렬 이동, Am2 관성 이동
 */
public class AnimationEvent {
	public enum Type { Am1, Am2 }

	public Type type;
}
