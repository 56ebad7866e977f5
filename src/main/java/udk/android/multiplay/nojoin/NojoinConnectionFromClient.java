/*
 * Server-side reader for one accepted client socket. The constructor first reads a handshake: a
 * 32-byte UTF-8 uid, then an 8-byte build time. run then loops, reading fixed 39-byte headers,
 * parsing each into a NojoinCommand and reading its payload, and hands each command and payload to
 * listener.onReceive on a new thread. Any I/O failure ends the loop and calls disposeEnd, which
 * closes the socket and reports onClose.
 */
package udk.android.multiplay.nojoin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;

import udk.android.util.LogUtil;
import udk.android.util.StateObject;

final class NojoinConnectionFromClient extends Thread {

	public interface ConnectionStateListener {
		public void onClose(NojoinConnectionFromClient conn);

		public void onReceive(NojoinCommand command, byte[] content);
	}

	private boolean closed;
	private Socket socket;
	private DataInputStream input;
	private ConnectionStateListener listener;
	private String uid;
	private long buildTime;

	public NojoinConnectionFromClient(Socket socket, ConnectionStateListener listener) throws Exception {
		this.socket = socket;
		this.listener = listener;
		this.input = new DataInputStream(socket.getInputStream());

		// The handshake must match the sender byte for byte. readFully blocks until all 32 uid
		// bytes and then the 8-byte long arrive, or throws EOFException if the stream ends first.
		byte[] uidBuf = new byte[32];
		this.input.readFully(uidBuf);
		this.uid = new String(uidBuf, "UTF-8");
		this.buildTime = this.input.readLong();

		DebugLog.log("클라이언트 빌드타임 : " + this.buildTime);
	}

	public final boolean isAvailable() {
		return !this.closed && !this.socket.isClosed() && this.socket.isBound();
	}

	/**
	 * Reads exactly length payload bytes in chunks of at most 8192. For example, length 20000
	 * takes at least three reads of up to 8192, 8192 and 3616 bytes. A stream that ends early
	 * throws EOFException.
	 */
	private byte[] readContent(int length) throws IOException {
		byte[] chunk = new byte[Math.min(length, 8192)];
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
		int remaining = length;

		while (remaining > 0) {
			int read = this.input.read(chunk, 0, Math.min(chunk.length, remaining));

			if (read < 0) {
				throw new EOFException();
			}

			out.write(chunk, 0, read);
			remaining -= read;
		}

		return out.toByteArray();
	}

	public final String getUid() {
		return this.uid;
	}

	public final long getBuildTime() {
		return this.buildTime;
	}

	public final void disposeEnd() {
		// The closed flag turns repeat calls into no-ops, so onClose reaches the listener at most
		// once per connection.
		if (this.closed) {
			return;
		}

		this.closed = true;

		try {
			this.socket.close();
		} catch (Exception ignore) {
			LogUtil.e(ignore);
		}

		this.listener.onClose(this);
	}

	@Override
	public final void run() {
		try {
			byte[] readBuf = new byte[39];

			while (!this.closed) {
				final StateObject<NojoinCommand> command = new StateObject<NojoinCommand>(null);
				byte[] contentBuf = null;

				try {
					// The 39 header bytes are consumed even when parsing fails. A bad header then
					// leaves command null and the loop moves on to the next 39 bytes.
					this.input.readFully(readBuf);

					command.value = NojoinCommand.parse(readBuf);
				} catch (NojoinUnvalidCommandException e) {
					LogUtil.e("메시지 헤더 처리중 오류", e);
				}

				if (command.value != null) {
					try {
						final int contentLength = command.value.getPayloadLength();

						// When the payload length is zero or negative, nothing is read and the
						// listener receives null content.
						if (contentLength > 0) {
							contentBuf = readContent(contentLength);
						}

						final byte[] finalContentBuf = contentBuf;

						// Each message is delivered on its own thread, so a slow listener does not
						// block reading. Separate messages may therefore reach onReceive in a
						// different order than they arrived.
						new Thread() {
							public void run() {
								NojoinConnectionFromClient.this.listener.onReceive(command.value, finalContentBuf);
							}
						}.start();
					} catch (NojoinUnvalidCommandException e) {
						LogUtil.e("메시지 컨텐츠 처리중 오류", e);
					}
				}
			}
		} catch (Exception e) {
			// EOF or a socket closed elsewhere lands here, which ends the read loop for good.
			LogUtil.e(e);
			disposeEnd();
		}
	}
}
