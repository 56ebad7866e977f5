package udk.android.multiplay;

public interface MPListener {

	void onConnected(String myNode);

	void onDisconnected();

	void onUserJoined(String user);

	void onUserLeft(String user);

	/** 다른 기기의 요청에 돌려줄 응답 */
	byte[] onDataRequested(String from, byte[] msg);
}
