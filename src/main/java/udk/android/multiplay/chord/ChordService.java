/*
 * Implements MPService on the Chord library, acting as the channel listener of a ChordManager
 * whose events arrive on either the main looper or a private HandlerThread. Requests go out
 * through sendData as payload type "p.c.req", and replies come back as "p.c.res".
 * requestDataToUser and onDataReceived meet on the shared requestState monitor, which holds one
 * outstanding request at a time. Data that is not an awaited reply is answered through the
 * listener on a new thread, and node join and leave events are forwarded the same way.
 * File-transfer callbacks do nothing.
 */
package udk.android.multiplay.chord;

import android.content.Context;
import android.os.HandlerThread;

import com.samsung.chord.ChordManager;
import com.samsung.chord.IChordChannel;
import com.samsung.chord.IChordChannelListener;
import com.samsung.chord.IChordManagerListener;

import java.io.File;
import java.io.IOException;
import java.util.List;

import udk.android.multiplay.MPListener;
import udk.android.multiplay.MPService;
import com.draledex.commonlib.util.AssignChecker;
import udk.android.util.LogUtil;
import udk.android.util.ThreadUtil;

public class ChordService implements IChordChannelListener, MPService {

	private ChordManager chordManager;

	private String channelName;
	private IChordChannel channel;
	
	/**
	 * Single slot for the outstanding request, and also the monitor that the requester and the
	 * receiver synchronize and wait on.
	 */
	private ChordRequestState requestState;
	
	private HandlerThread handlerThread;

	/**
	 * Package-visible; the restart path in initialize reads it through the captured service
	 * reference.
	 */
	MPListener listener;

	public ChordService(Context context, File tempDir, boolean singleThread) {
		initialize(context, tempDir, singleThread);
	}

	/**
	 * Also runs again from the event thread's restart path, and it rebuilds each field it owns:
	 * the manager, the optional thread and requestState.
	 */
	private void initialize(final Context context, final File tempDir, final boolean singleThread) {

		chordManager = ChordManager.getInstance(context);

		if (!tempDir.exists())
			tempDir.mkdirs();
		
		chordManager.setTempDirectory(tempDir.getAbsolutePath());

		if (singleThread) {

			// With singleThread set, Chord events, and so the starting point of each listener
			// dispatch, run on the app's main looper.
			chordManager.setHandleEventLooper(context.getMainLooper());

		} else {

			final ChordService service = this;
			// The event thread's run is wrapped so that an exception escaping the looper is logged
			// and the service restarts. channel is cleared, the manager is stopped, dispose closes
			// it and quits this looper, and initialize then builds a new manager and thread with
			// the original arguments.
			handlerThread = new HandlerThread("ChordThread") {
				@Override
				public final void run() {
					
					try {
						super.run();
						
					} catch (Throwable th) {
						
						// restart the manager after the event thread died
						LogUtil.e(th);
						if (service.listener != null) {
							new Thread() {
								public void run() {
								};
							}.start();
						}
						
						service.channel = null;
						service.chordManager.stop();
						service.dispose();
						service.initialize(context, tempDir, singleThread);
					}
				}
			};
			handlerThread.start();

			chordManager.setHandleEventLooper(handlerThread.getLooper());
		}

		// Each initialize creates a new request slot.
		requestState = new ChordRequestState();
	}
	
	/**
	 * Closes the manager and quits the event looper. Both fields are set to null, so a second call
	 * does nothing.
	 */
	@Override
	public void dispose() {
		
		if (chordManager != null) {

			chordManager.close();
			chordManager = null;
		}

		if (handlerThread != null) {

			handlerThread.getLooper().quit();
			handlerThread = null;
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		
		dispose();
		super.finalize();
	};
	
	@Override
	public boolean isAvailConnection(String userId) {
		// A peer is usable while a channel is joined and that channel's joined node list contains
		// it.
		return (isConnected() && channel.getJoinedNodeList().contains(userId));
	}

	@Override
	public boolean isConnected() {
		// A null manager, as after dispose, counts as disconnected; otherwise the joined channel
		// list must be assigned according to AssignChecker.
		return (chordManager == null) ? false : AssignChecker.isAssigned(chordManager.getJoinedChannelList());
	}

	@Override
	public void onDataReceived(final String node, String channelName, String payloadType, final byte[][] payload) {

		// Drops data whose sender equals channelName, and data that arrives on a channel other
		// than the current one.
		if (node.equals(this.channelName)) return;
		if (!channelName.equals(channel.getName())) return;

		boolean isProcessed = false;

		synchronized (requestState) {
			// An awaited reply has payload type "p.c.res", a pending request, and comes from the
			// node the request went to. The first payload part is stored, and notify wakes
			// requestDataToUser, which waits on the same monitor.
			if ("p.c.res".equals(payloadType) && !requestState.isEmpty() && node.equals(requestState.getRequestTo())) {
				requestState.setResponse(payload[0]);
				requestState.notify();
				isProcessed = true;
			}
		}
		
		// Anything else is treated as a request. The listener's answer is computed off the event
		// thread and sent back to the sender as "p.c.res".
		if (!isProcessed && listener != null) {

			final ChordService service = this;
			new Thread() {
				public void run() {

					byte[] rtn = service.listener.onDataRequested(node, payload[0]);
					// Retries the send once a second until it succeeds, the sender is no longer
					// available, or the thread is interrupted.
					while (true) {
						
						if (channel.sendData(node, "p.c.res", new byte[][] { rtn }))
							break;
						if (!isAvailConnection(node))
							break;
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							break;
						}
					}
				};
			}.start();
		}
	}

	@Override
	public void onFileChunkReceived(String fromNode, String fromChannel, String fileName, String hash, String fileType, String exchangeId, long fileSize, long offset) {
	}

	@Override
	public void onFileChunkSent(String toNode, String toChannel, String fileName, String hash, String fileType, String exchangeId, long fileSize, long offset, long chunkSize) {
	}

	@Override
	public void onFileFailed(String node, String channel, String fileName, String hash, String exchangeId, int reason) {
	}

	@Override
	public void onFileReceived(String fromNode, String fromChannel, String fileName, String hash, String fileType, String exchangeId, long fileSize, String tmpFilePath) {
	}

	@Override
	public void onFileSent(String toNode, String toChannel, String fileName, String hash, String fileType, String exchangeId) {
	}

	@Override
	public void onFileWillReceive(String fromNode, String fromChannel, String fileName, String hash, String fileType, String exchangeId, long fileSize) {
	}

	@Override
	public void onMultiFilesChunkReceived(String fromNode, String fromChannel, String fileName, String taskId, int index, String fileType, long fileSize, long offset) {
	}

	@Override
	public void onMultiFilesChunkSent(String toNode, String toChannel, String fileName, String taskId, int index, String fileType, long fileSize, long offset, long chunkSize) {
	}

	@Override
	public void onMultiFilesFailed(String node, String channel, String fileName, String taskId, int index, int reason) {
	}

	@Override
	@SuppressWarnings("ucd")
	public void onMultiFilesFinished(String node, String channel, String taskId, int reason) {
	}

	@Override
	public void onMultiFilesReceived(String fromNode, String fromChannel, String fileName, String taskId, int index, String fileType, long fileSize, String tmpFilePath) {
	}

	@Override
	public void onMultiFilesSent(String toNode, String toChannel, String fileName, String taskId, int index, String fileType) {
	}

	@Override
	public void onMultiFilesWillReceive(String fromNode, String fromChannel, String fileName, String taskId, int totalCount, String fileType, long fileSize) {
	}

	/**
	 * Join and leave events reach the listener on new threads, so the Chord event looper is not
	 * blocked.
	 */
	@Override
	public void onNodeJoined(final String node, String channel) {
	
		if (listener != null) {
			new Thread() {
				public void run() {
					listener.onUserJoined(node);
				};
			}.start();
		}
	}

	@Override
	public void onNodeLeft(final String node, String channel) {
	
		if (listener != null) {
			new Thread() {
				public void run() {
					listener.onUserLeft(node);
				};
			}.start();
		}
	}

	/**
	 * Tries each available interface type in list order and stops at the first start call that
	 * returns 0. For example, with types [a, b] where start(a) returns nonzero and start(b)
	 * returns 0, it returns true after b. An empty list returns false.
	 */
	@Override
	public boolean requestConnect(String sessionId) {
		
		List<Integer> list = chordManager.getAvailableInterfaceTypes();
		if (AssignChecker.isEmpty(list)) return false;
			
		for (Integer type : list) {
			
			if (chordManager.start(type, new IChordManagerListener() {
			}) == 0) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * The requestState monitor serializes this method. It waits while another request is pending,
	 * sends "p.c.req", then waits until onDataReceived stores the reply. A wait round in which the
	 * peer becomes unavailable ends with an IOException, and a failed sendData returns null.
	 */
	@Override
	public byte[] requestDataToUser(String userId, byte[] msg) throws IOException {

		synchronized (requestState) {
			
			while (!requestState.isEmpty()) {

				// Notifying before waiting wakes other threads parked on the monitor, such as a
				// requester that still holds the slot, before this thread waits again.
				requestState.notify();
				ThreadUtil.waitQuietly(requestState, 1000);

				if (!isAvailConnection(userId))
					throw new IOException("invalid connection");
			}

			if (channel.sendData(userId, "p.c.req", new byte[][] { msg })) {
				
				// Registering after sendData is still in time, because onDataReceived needs this
				// monitor to store a reply and cannot take it until the wait below releases it.
				requestState.registRequest(userId, msg);
				while (!requestState.isResponsed()) {

					requestState.notify();
					ThreadUtil.waitQuietly(requestState, 1000);

					if (!isAvailConnection(userId)) {
						throw new IOException("invaild connection");
					}
				}

				byte[] rtn = requestState.getResponse();
				// Clearing the slot and notifying lets the next waiting requester go ahead.
				requestState.clear();
				requestState.notify();

				return rtn;
			}
			return null;
		}
	}

	/**
	 * Leaves the current channel if there is one, then stops the manager.
	 */
	@Override
	public void requestDisconnect() {
		
		if (channel != null) {
			chordManager.leaveChannel(channel.getName());
		}

		chordManager.stop();
	}
	
	@Override
	public void setListener(MPListener listener) {
		this.listener = listener;
	}
}
