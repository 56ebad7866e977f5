/*
 * Declares device-to-device messaging within one session: connect by session id, send a request to
 * a user and get byte replies, report events to an MPListener, then dispose.
 */
package udk.android.multiplay;

import java.io.IOException;

/** 같은 세션에 들어온 기기들 사이의 요청/응답 통신 */
public interface MPService {

	void dispose();

	boolean isAvailConnection(String userId);

	boolean isConnected();

	boolean requestConnect(String sessionId);

	byte[] requestDataToUser(String userId, byte[] msg) throws IOException;

	void requestDisconnect();

	void setListener(MPListener listener);
}
