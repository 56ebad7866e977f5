package udk.android.util.http;

import java.nio.ByteBuffer;

/**
 * HttpConnection 대신 바이트 구간을 가져다주는 처리기. open 은 전체 길이(구간 요청 불가면 음수, 실패는 0),
 * 구간 open 은 가져온 길이를 돌려주고, readFromOpened 는 가져온 바이트를 차례로 내준다.
 */
public interface ByteServingProcessor {

	void close();

	long open(String url);

	long open(String url, int startOffset, int endOffset);

	int readFromOpened(ByteBuffer byteBuffer, int length);

	int readFromOpened(byte[] buffer);
}
