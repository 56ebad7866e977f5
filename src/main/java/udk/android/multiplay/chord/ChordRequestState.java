/*
 * Tracks at most one pending request: registRequest records the target and clears any old
 * response, setResponse stores the reply, isResponsed tells a waiter it arrived, and clear empties
 * the slot.
 */
package udk.android.multiplay.chord;

/** 한 번에 하나만 오가는 요청과 그 응답. 모니터로도 쓰인다. */
class ChordRequestState {

	private String requestTo;
	private byte[] response;

	boolean isEmpty() {
		return requestTo == null;
	}

	String getRequestTo() {
		return requestTo;
	}

	void registRequest(String to, byte[] msg) {
		this.requestTo = to;
		this.response = null;
	}

	void setResponse(byte[] response) {
		this.response = response;
	}

	boolean isResponsed() {
		return response != null;
	}

	byte[] getResponse() {
		return response;
	}

	void clear() {
		requestTo = null;
		response = null;
	}
}
