package udk.android.reader.pdf.annotation;

/**
 * 글 필드의 서식 (/AA /F 의 AFNumber_Format 등): 음수를 빨간 글로 쓰는가
 */
public class TextFormatter {

	private final boolean redText;

	public TextFormatter(boolean redText) {
		this.redText = redText;
	}

	public boolean useRedText() { return redText; }
}
