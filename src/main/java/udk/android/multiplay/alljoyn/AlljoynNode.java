/*
 * Holds, for one peer device in a session, its user name, its session id and the CommInterface
 * used to talk to it; the user name has no getter.
 */
package udk.android.multiplay.alljoyn;

/** 세션에 합류한 상대 기기 */
class AlljoynNode {

	private String user;
	private int sessionId;
	private CommInterface commInterface;

	AlljoynNode(String user, int sessionId, CommInterface commInterface) {
		this.user = user;
		this.sessionId = sessionId;
		this.commInterface = commInterface;
	}

	int getSessionId() {
		return sessionId;
	}

	CommInterface getCommInterface() {
		return commInterface;
	}
}
