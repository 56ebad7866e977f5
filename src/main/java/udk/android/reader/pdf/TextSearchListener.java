package udk.android.reader.pdf;

/**
 * 텍스트 검색 리스너 (검색 쓰레드에서 호출된다)
 */
public interface TextSearchListener {
	void onTextSearchStarted(TextSearchEvent event);
	void onTextSearchedInPage(TextSearchEvent event);
	void onTextSearchFinished(TextSearchEvent event);
	void onTextSearchDisposed(TextSearchEvent event);
}
