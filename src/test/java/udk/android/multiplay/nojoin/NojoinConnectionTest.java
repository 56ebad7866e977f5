/*
 * Tests the socket protocol between NojoinConnectionToServer and NojoinConnectionFromClient on an
 * ephemeral loopback port. accept wraps the accepted socket with a listener that stores each
 * payload by command code and counts down frames, and counts down closed on close. The first test
 * drives a real client through handshake, two commands and disposal; the second writes raw bytes:
 * a handshake, junk, and framed commands. frames must be set before accept, since the reader
 * thread may count it down at once.
 */
package udk.android.multiplay.nojoin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Handshake and framing between NojoinConnectionToServer and NojoinConnectionFromClient on a loopback socket. */
@RunWith(RobolectricTestRunner.class)
public class NojoinConnectionTest {

	/**
	 * 32 characters; the raw test writes it as the handshake's first bytes.
	 */
	private static final String UID = "0123456789abcdef0123456789abcdef";

	/**
	 * Written on the connection's reader thread and read on the test thread; a null payload is
	 * stored as an empty array.
	 */
	private final Map<Byte, byte[]> received = new ConcurrentHashMap<Byte, byte[]>();
	private CountDownLatch frames;
	private final CountDownLatch closed = new CountDownLatch(1);

	private NojoinConnectionFromClient accept(ServerSocket server) throws Exception {
		NojoinConnectionFromClient conn = new NojoinConnectionFromClient(server.accept(), new NojoinConnectionFromClient.ConnectionStateListener() {
			public void onClose(NojoinConnectionFromClient c) {
				closed.countDown();
			}

			public void onReceive(NojoinCommand command, byte[] content) {
				received.put(command.getCode(), content == null ? new byte[0] : content);
				frames.countDown();
			}
		});
		conn.start();
		return conn;
	}

	@Test
	public void commandsAndPayloadsArriveAfterTheHandshake() throws Exception {
		// Port 0 picks a free port; a backlog of 1 is enough for the single client.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			frames = new CountDownLatch(2);
			NojoinConnectionToServer client = new NojoinConnectionToServer("server", 1L, server.getInetAddress(), server.getLocalPort(), UID, 42L,
					new NojoinConnectionToServer.ConnectionStateListener() {
						public void onClose(NojoinConnectionToServer conn) {
						}
					});
			// server.accept() blocks until the client created above has connected.
			NojoinConnectionFromClient conn = accept(server);
			assertEquals(UID, conn.getUid());
			// The uid and build time sent by the client arrive through the handshake.
			assertEquals(42L, conn.getBuildTime());

			client.sendCommand(new NojoinCommand((byte) 7, UID, 5), "hello".getBytes("UTF-8"));
			// A zero-length command with a null body must still arrive, as an empty payload.
			client.sendCommand(new NojoinCommand((byte) 8, UID, 0), null);
			// The await's result is ignored; a missing frame fails the assertions below instead.
			frames.await(5, TimeUnit.SECONDS);
			assertArrayEquals("hello".getBytes("UTF-8"), received.get((byte) 7));
			assertArrayEquals(new byte[0], received.get((byte) 8));

			// Disposing the client must make the server side call onClose within 5 s.
			client.disposeEnd();
			closed.await(5, TimeUnit.SECONDS);
			assertEquals(0, closed.getCount());
		}
	}

	@Test
	public void badHeadersAreSkippedAndReadingGoesOn() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				Socket raw = new Socket(server.getInetAddress(), server.getLocalPort())) {
			frames = new CountDownLatch(1);
			DataOutputStream out = new DataOutputStream(raw.getOutputStream());
			// The handshake is written before accept, so it waits in the socket until the reader
			// starts.
			out.write(UID.getBytes("UTF-8"));
			out.writeLong(5L);
			accept(server);
			// 39 bytes of 'x' that form no valid header.
			byte[] garbage = new byte[39];
			Arrays.fill(garbage, (byte) 'x');
			out.write(garbage);
			// A command with a negative length, then a valid one with a 3-byte payload.
			out.write(NojoinCommand.toBytes(new NojoinCommand((byte) 1, UID, -4)));
			out.write(NojoinCommand.toBytes(new NojoinCommand((byte) 2, UID, 3)));
			out.write(new byte[] { 9, 8, 7 });
			out.flush();
			frames.await(5, TimeUnit.SECONDS);
			assertArrayEquals(new byte[] { 9, 8, 7 }, received.get((byte) 2));
			// Only code 2 is delivered; the negative-length command is skipped and reading goes
			// on.
			assertNull(received.get((byte) 1));
		}
	}
}
