package udk.android.multiplay.nojoin;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * 연결 위로 오가는 명령의 39바이트 헤더: "NJ", 명령 코드 1바이트, 보낸 쪽 uid 32바이트(UTF-8),
 * 뒤따르는 내용의 길이 4바이트(big endian).
 */
class NojoinCommand {

	static final int HEADER_LENGTH = 39;

	private byte code;
	private String uid;
	private int payloadLength;

	NojoinCommand(byte code, String uid, int payloadLength) {
		this.code = code;
		this.uid = uid;
		this.payloadLength = payloadLength;
	}

	static NojoinCommand parse(byte[] header) throws NojoinUnvalidCommandException {
		if (header.length != HEADER_LENGTH || header[0] != 'N' || header[1] != 'J') {
			throw new NojoinUnvalidCommandException("not a command header");
		}
		ByteBuffer buffer = ByteBuffer.wrap(header, 2, HEADER_LENGTH - 2);
		byte code = buffer.get();
		byte[] uid = new byte[32];
		buffer.get(uid);
		return new NojoinCommand(code, new String(uid, StandardCharsets.UTF_8), buffer.getInt());
	}

	static byte[] toBytes(NojoinCommand command) {
		byte[] uid = command.uid.getBytes(StandardCharsets.UTF_8);
		return ByteBuffer.allocate(HEADER_LENGTH).put((byte) 'N').put((byte) 'J').put(command.code)
				.put(uid, 0, Math.min(uid.length, 32)).position(35).putInt(command.payloadLength).array();
	}

	byte getCode() {
		return code;
	}

	String getUid() {
		return uid;
	}

	int getPayloadLength() throws NojoinUnvalidCommandException {
		if (payloadLength < 0) throw new NojoinUnvalidCommandException("negative payload length " + payloadLength);
		return payloadLength;
	}
}
