/*
 * Client side of the same link. The constructor opens a socket to the server and writes the client
 * uid bytes and then the build time. If that handshake fails, it closes the socket and rethrows.
 * sendCommand writes each command header and then its optional content, serialized on the socket.
 * The server uid and build time passed in are only stored, to identify the connection to callers.
 * disposeEnd closes the socket at most once and notifies the listener.
 */
package udk.android.multiplay.nojoin;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import com.draledex.commonlib.util.AssignChecker;
import udk.android.util.LogUtil;

public class NojoinConnectionToServer {

	public interface ConnectionStateListener {
		public void onClose(NojoinConnectionToServer conn);
	}

	private String uid;
	private long buildTime;
	private ConnectionStateListener listener;
	private Socket socket;
	private InetAddress address;
	private int port;
	private DataOutputStream output;
	private boolean disposed;

	NojoinConnectionToServer(String serverUid, long serverBuildtime,
			InetAddress address, int port, String clientUid,
			long clientBuildTime, ConnectionStateListener listener)
			throws Exception {
		this.uid = serverUid;
		this.buildTime = serverBuildtime;
		this.listener = listener;
		this.address = address;
		this.port = port;
		this.socket = new Socket(address, port);
		try {
			this.output = new DataOutputStream(this.socket.getOutputStream());

			// NojoinConnectionFromClient reads a fixed 32-byte uid followed by an 8-byte long.
			// clientUid must therefore encode to exactly 32 UTF-8 bytes, or every later header is
			// misaligned.
			this.output.write(clientUid.getBytes("UTF-8"));
			this.output.flush();
			this.output.writeLong(clientBuildTime);
			this.output.flush();
		} catch (Exception e) {
			try {
				this.socket.close();
			} catch (Exception ignore) {
				LogUtil.e(ignore);
			}

			throw e;
		}
	}

	private void writeBytes(byte[] bytes) throws IOException {
		this.output.write(bytes);
		this.output.flush();
	}

	final void sendCommand(NojoinCommand command, byte[] content)
			throws IOException {
		// Locking on the socket keeps one command's header and content contiguous when several
		// threads send at once.
		synchronized (this.socket) {
			try {
				writeBytes(NojoinCommand.toBytes(command));

				if (AssignChecker.isAssigned(content)) {
					writeBytes(content);
				}
			} catch (Exception e) {
				LogUtil.e(e);

				// Any failure, including one from NojoinCommand.toBytes, reaches the caller as an
				// IOException after being logged.
				throw new IOException(e);
			}
		}
	}

	public void disposeEnd() {
		// The disposed flag ensures the socket close and onClose happen only once.
		if (this.disposed) {
			return;
		}

		this.disposed = true;

		try {
			this.socket.close();
		} catch (Exception ignore) {
			LogUtil.e(ignore);
		}

		this.listener.onClose(this);
	}

	public InetAddress getAddress() {
		return this.address;
	}

	public long getBuildTime() {
		return this.buildTime;
	}

	public String getUid() {
		return this.uid;
	}

	public boolean isAvailConnection() {
		return !this.disposed && !this.socket.isClosed() && this.socket.isBound();
	}
}
