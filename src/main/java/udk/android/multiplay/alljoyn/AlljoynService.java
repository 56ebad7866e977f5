/*
 * Implements MPService over AllJoyn. Peers that pass the same session id meet on a channel name
 * derived from it, join each other's sessions and exchange byte requests. All bus work runs on a
 * single BusHandler thread. requestConnect, requestDisconnect and requestDataToUser post a message
 * carrying a Returnable and block until the handler marks it done. The BusListener fills the
 * shared joined map and the connected flag, which the public methods read. Connect, disconnect,
 * join and leave events reach the listener on freshly started threads.
 */
package udk.android.multiplay.alljoyn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.alljoyn.bus.BusAttachment;
import org.alljoyn.bus.BusException;
import org.alljoyn.bus.BusListener;
import org.alljoyn.bus.BusObject;
import org.alljoyn.bus.Mutable;
import org.alljoyn.bus.OnJoinSessionListener;
import org.alljoyn.bus.ProxyBusObject;
import org.alljoyn.bus.SessionListener;
import org.alljoyn.bus.SessionOpts;
import org.alljoyn.bus.SessionPortListener;
import org.alljoyn.bus.Status;
import org.alljoyn.bus.alljoyn.DaemonInit;
import org.alljoyn.bus.annotation.BusMethod;

import udk.android.multiplay.MPListener;
import udk.android.multiplay.MPService;
import udk.android.util.LogUtil;
import com.draledex.commonlib.util.RandomUtil;
import udk.android.util.ThreadUtil;
import com.draledex.commonlib.enc.HexStringUtil;

@SuppressWarnings("ucd")
public class AlljoynService implements MPService {

	/**
	 * Runs every bus operation on the looper it is given. It owns the bus attachment, which
	 * connect creates and which abortConnect or disconnect releases.
	 */
	class BusHandler extends Handler {

		private static final String COMM_APP_NAME = "udk.comm";
		private static final String COMM_SERVICE_PATH = "/CommService";
		private static final String COMM_SERVICE_NAME = COMM_APP_NAME + ".CommService";
		/**
		 * Session port that is bound locally and used when joining peers; acceptSessionJoiner
		 * accepts joiners only on this port.
		 */
		private static final short COMM_PORT = 42;
		public static final int MSG_CONNECT = 1;
		public static final int MSG_DISCONNECT = 2;
		public static final int MSG_REQUEST = 3;
		
		private BusAttachment bus;

		public BusHandler(Looper looper) {
			super(looper);
		}

		/**
		 * Builds a fresh bus attachment and announces this node. It returns true once discovery
		 * has started, but connected turns true only later, when the listener sees this node's own
		 * advertised name. Each failing step goes through abortConnect, which tears the attachment
		 * down and returns false.
		 */
		private boolean connect(String sessionId) {
			
			if (isConnected())
				return false;

			// Resets the identity and the peer map so that names from an earlier session cannot
			// match discovery callbacks.
			nodeName = null;
			channelName = null;
			synchronized (joined) {
				joined.clear();
			}
			
			if (!DaemonInit.PrepareDaemon(context.getApplicationContext()))
				return false;

			bus = new BusAttachment(COMM_APP_NAME, BusAttachment.RemoteMessage.Receive);
			bus.registerBusListener(new BusListener() {
				// Advertised names have the form channelName + "." + nodeName, so stripping the
				// prefix yields the peer's node name; for example channelName + ".abc123" gives
				// user "abc123".
				public void foundAdvertisedName(final String name, short transport, final String namePrefix) {
				
					if (!namePrefix.equals(channelName)) return;
					final String user = name.replace(channelName + ".", "");

					// Seeing its own name shows the advertisement is live, and that is what marks
					// the service connected; other names seen before that point are not joined.
					if (user.equals(nodeName)) {
						
						if (!isConnected()) {
							
							connected = true;
							if (listener != null) {

								new Thread() {
									public void run() {
										listener.onConnected(nodeName);
									};
								}.start();
							}
						}
					} else if (isConnected()) {

						synchronized (joined) {

							// Only peers not yet in joined get a joinSession call, using the
							// transport their name was found on.
							if (!joined.containsKey(user)) {

								SessionOpts opts = new SessionOpts();
								opts.transports = transport;

								bus.joinSession(name, COMM_PORT, opts, new SessionListener() {
									@Override
									public void sessionLost(int sessionId, int reason) {
									}
								}, new OnJoinSessionListener() {
									@Override
									public void onJoinSession(Status status, int sessionId, SessionOpts opts, Object context) {

										// On success, a proxy for the peer's CommService is stored
										// under the peer's name, and request later looks it up
										// there; any other status adds nothing.
										if (status == Status.OK) {

											ProxyBusObject proxy = bus.getProxyBusObject(name, COMM_SERVICE_PATH, sessionId, new Class[] { CommInterface.class });
											CommInterface iface = proxy.getInterface(CommInterface.class);
											
											AlljoynNode node = new AlljoynNode(user, sessionId, iface);
											synchronized (joined) {
												joined.put(user, node);
											}

											if (listener != null) {

												new Thread() {
													public void run() {
														listener.onUserJoined(user);
													};
												}.start();
											}
										}
									}
								}, new Object());
							}
						}
					}
				}
				
				@Override
				public void lostAdvertisedName(final String name, short transport, String namePrefix) {
				
					// onUserLeft fires only for peers that were in joined, so losing a name whose
					// join never completed stays silent.
					if (!namePrefix.equals(channelName)) return;
					final String user = name.replace(channelName + ".", "");

					boolean removed = false;
					synchronized (joined) {
						removed = joined.remove(user) != null;
					}

					if (removed) {

						if (listener != null) {

							new Thread() {
								public void run() {
									listener.onUserLeft(user);
								};
							}.start();
						}
					}
				}
			});
			
			// The local CommService is registered before bus.connect, so peers that join can call
			// it at COMM_SERVICE_PATH.
			Status status = bus.registerBusObject(commService, COMM_SERVICE_PATH);
			if (status != Status.OK)
				return abortConnect();

			status = bus.connect();
			if (status != Status.OK)
				return abortConnect();
			
			// Point-to-point message sessions with any proximity, on the transports masked below,
			// bound to COMM_PORT.
			Mutable.ShortValue contactPort = new Mutable.ShortValue(COMM_PORT);
			SessionOpts sessionOpts = new SessionOpts();
			sessionOpts.traffic = SessionOpts.TRAFFIC_MESSAGES;
	        sessionOpts.isMultipoint = false;
	        sessionOpts.proximity = SessionOpts.PROXIMITY_ANY;
	        // every transport bit except 0x0080
	        sessionOpts.transports = (short) -129;
			
			status = bus.bindSessionPort(contactPort, sessionOpts, new SessionPortListener() {
				@Override
				public boolean acceptSessionJoiner(short sessionPort, String joiner, SessionOpts opts) {
					
					if (sessionPort == COMM_PORT) {
						return true;
					} else {
						return false;
					}
				}
			});
			if (status != Status.OK)
				return abortConnect();

			// A new node name is made on every connect, from RandomUtil's three-character string
			// followed by the hash code of a random UUID.
			nodeName = RandomUtil.getRandomAlphabetString(3) + UUID.randomUUID().toString().hashCode();

			// Both names are set before requestName, advertiseName and findAdvertisedName, because
			// the bus listener compares each callback's prefix with channelName. Devices that hash
			// the same session id share this channel name.
			try {
				channelName = COMM_SERVICE_NAME + ".c" + HexStringUtil.hashWithMD5(sessionId, "UTF-8").toLowerCase();
			} catch (Exception ex) {
				LogUtil.e(ex);
				return abortConnect();
			}

			String advertisedName = channelName + "." + nodeName;
			
			// replace an existing owner, do not queue
			status = bus.requestName(advertisedName, 6);
			if (status != Status.OK)
				return abortConnect();
			
			// Advertised with the same transport mask as the session options.
			status = bus.advertiseName(advertisedName, (short) -129);
			if (status != Status.OK) {
				// requestName already obtained this name, so it is released here before the bus is
				// torn down.
				bus.releaseName(advertisedName);
				return abortConnect();
			}

			// Discovery on the channel prefix reports both the peers and this node's own name to
			// the listener above.
			status = bus.findAdvertisedName(channelName);
			if (status != Status.OK)
				return abortConnect();
			
			return true;
		}
		
		/**
		 * Undoes the registration, the connection and the attachment together, and returns false
		 * so each failure path in connect can end with return abortConnect().
		 */
		private boolean abortConnect() {
			bus.unregisterBusObject(commService);
			bus.disconnect();
			bus.release();
			return false;
		}
		
		/**
		 * Does nothing unless connected. Otherwise it leaves each joined peer session under the
		 * map lock, empties the map, releases the bus, clears connected and reports
		 * onDisconnected.
		 */
		private void disconnect() {
			
			if (!isConnected())
				return;
			
			synchronized (joined) {
				
				for (String id : joined.keySet()) {
					bus.leaveSession(joined.get(id).getSessionId());
				}
				joined.clear();
			}

			bus.unregisterBusObject(commService);
			bus.disconnect();
			bus.release();
			connected = false;

			if (listener != null) {

				new Thread() {
					public void run() {
						listener.onDisconnected();
					};
				}.start();
			}
		}
		
		/**
		 * Looks up the peer proxy stored by the join callback and calls its request method
		 * synchronously, passing this node's name as the sender. An unknown user throws, and
		 * handleMessage hands that back through Returnable.error.
		 */
		private byte[] request(String userId, byte[] msg) throws Exception {
			
			AlljoynNode node;
			synchronized (joined) {

				node = joined.get(userId);
			}

			if (node == null)
				throw new Exception("invalid connection");

			CommInterface iface = node.getCommInterface();
			return iface.request(getUserId(), msg);
		}
		
		/**
		 * Each branch stores its result in the Returnable, sets done and notifies under the
		 * Returnable's monitor, which wakes the caller blocked in the matching public method.
		 * Failures in a request are captured rather than thrown, so the handler thread keeps
		 * running.
		 */
		public void handleMessage(Message msg) {

			if (msg.what == MSG_CONNECT) {
				
				Returnable r = (Returnable) msg.obj;
				r.rtn = connect((String) r.param);
				r.done = true;
				
				synchronized (r) {
					r.notify();
				}

			} else if (msg.what == MSG_DISCONNECT) {
				
				Returnable r = (Returnable) msg.obj;
				disconnect();
				r.done = true;
				
				synchronized (r) {
					r.notify();
				}

			} else if (msg.what == MSG_REQUEST) {
				
				Returnable r = (Returnable) msg.obj;
				
				// The param layout matches requestDataToUser: index 0 holds the user id and index
				// 1 the payload.
				String userId = (String) ((Object[]) r.param)[0];
				byte[] data = (byte[]) ((Object[]) r.param)[1];
				try {
					r.rtn = request(userId, data);
				} catch (Throwable th) {
					r.error = th;
				}
				r.done = true;
				
				synchronized (r) {
					r.notify();
				}
			}
		}
	}
	
	static {
		// Loads the native AllJoyn Java binding once, when the class is initialized, before any
		// bus attachment is created.
		System.loadLibrary("alljoyn_java");
	}

	/**
	 * Bus object exported at COMM_SERVICE_PATH. Incoming peer requests go straight to the
	 * listener's onDataRequested, without a new thread, and a null reply is returned when no
	 * listener is set.
	 */
	class CommService implements BusObject, CommInterface {
	
		@BusMethod
		public byte[] request(String from, byte[] msg) throws BusException {

			return (listener != null) ? listener.onDataRequested(from, msg) : null;
		}
	}
	
	private Context context;
	private MPListener listener;

	/**
	 * Maps a peer's node name to its joined session and proxy. Every access synchronizes on the
	 * map itself, because bus callbacks and callers use it from different threads.
	 */
	private Map<String, AlljoynNode> joined;
	/**
	 * Set by foundAdvertisedName when this node's own name is seen, and cleared by disconnect.
	 */
	private boolean connected;
	private String nodeName;
	private String channelName;
	
	private Handler busHandler;
	private CommService commService;
	
	/**
	 * Starts a dedicated HandlerThread whose looper backs the BusHandler.
	 */
	public AlljoynService(Context context) {
		
		HandlerThread ht = new HandlerThread("AlljoynBusHandlerThread");
		ht.start();

		busHandler = new BusHandler(ht.getLooper());
		commService = new CommService();

		this.context = context;
		this.joined = new HashMap<String, AlljoynNode>();
		this.connected = false;
	}

	/**
	 * Disconnects first, then quits the handler looper and drops the handler; after that,
	 * requestDisconnect returns immediately.
	 */
	public void dispose() {
		
		requestDisconnect();

		if (busHandler != null) {
			
			busHandler.getLooper().quit();
			busHandler = null;
		}
	}
	
	protected void finalize() throws Throwable {
		
		dispose();
		super.finalize();
	};

	/**
	 * This node's advertised node name; null until a connect has set it.
	 */
	public String getUserId() {
		return nodeName;
	}
	
	/**
	 * True only while connected and after a successful session join with that peer.
	 */
	public boolean isAvailConnection(String userId) {
		synchronized (joined) {
			return (isConnected() && joined.get(userId) != null);
		}
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	@Override
	public boolean requestConnect(String sessionId) {
	
		NetworkInfo wifi = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (!wifi.isConnected()) return false;
		
		Returnable r = new Returnable();
		r.param = sessionId;

		Message msg = busHandler.obtainMessage(BusHandler.MSG_CONNECT, r);
		if (!busHandler.sendMessage(msg))
			return false;
		
		synchronized (r) {
			
			// The loop rechecks done after each waitQuietly return rather than relying on a single
			// notify.
			while (!r.done) {
				ThreadUtil.waitQuietly(r, 1000);
			}
		}
		
		return (Boolean) r.rtn;
	}

	@Override
	public byte[] requestDataToUser(String userId, byte[] msg) throws IOException {
		
		Returnable r = new Returnable();
		r.param = new Object[] { userId, msg };

		Message mes = busHandler.obtainMessage(BusHandler.MSG_REQUEST, r);
		if (!busHandler.sendMessage(mes))
			return null;
		
		synchronized (r) {
			
			while (!r.done) {
				ThreadUtil.waitQuietly(r, 1000);
			}
		}
		
		if (r.error != null) throw new IOException(((Throwable) r.error));
		return (byte[]) r.rtn;
	}

	@Override
	public void requestDisconnect() {
		
		if (busHandler == null)
			return;

		Returnable r = new Returnable();

		Message msg = busHandler.obtainMessage(BusHandler.MSG_DISCONNECT, r);
		if (!busHandler.sendMessage(msg))
			return;
		
		synchronized (r) {
			
			while (!r.done) {
				ThreadUtil.waitQuietly(r, 1000);
			}
		}
	}

	@Override
	public void setListener(MPListener listener) {
		this.listener = listener;
	}
}
