package udk.android.reader.pdf;

/**
 * 페이지 텍스트 안의 위치 (줄 번호, 페이지 안의 단어 번호)
 */
public class CaretPosition {
	public int lineIndex;
	public int wordIndex;

	public CaretPosition(int lineIndex, int wordIndex) {
		this.lineIndex = lineIndex;
		this.wordIndex = wordIndex;
	}
}
