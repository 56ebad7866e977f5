package udk.android.reader.pdf;

/**
 * 텍스트 검색 이벤트
 */
public class TextSearchEvent {
	public int page;
	public int searchedCountTotal;
}
