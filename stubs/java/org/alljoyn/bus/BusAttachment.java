/* Stand-in for the AllJoyn SDK (org.alljoyn.bus, not served by any registry): called members only. There is no AllJoyn router on this machine, so nothing connects and no peer is ever found. */
package org.alljoyn.bus;

public class BusAttachment {

	public enum RemoteMessage { Receive }

	public BusAttachment(String applicationName, RemoteMessage policy) {
	}

	public void registerBusListener(BusListener listener) {
	}

	public Status registerBusObject(BusObject busObject, String objectPath) {
		return Status.OK;
	}

	public void unregisterBusObject(BusObject busObject) {
	}

	/** 라우터가 없어 연결되지 않는다. */
	public Status connect() {
		return Status.BUS_NOT_CONNECTED;
	}

	public void disconnect() {
	}

	public void release() {
	}

	public Status bindSessionPort(Mutable.ShortValue sessionPort, SessionOpts opts, SessionPortListener listener) {
		return Status.BUS_NOT_CONNECTED;
	}

	public Status requestName(String name, int flags) {
		return Status.BUS_NOT_CONNECTED;
	}

	public Status releaseName(String name) {
		return Status.BUS_NOT_CONNECTED;
	}

	public Status advertiseName(String name, short transports) {
		return Status.BUS_NOT_CONNECTED;
	}

	public Status findAdvertisedName(String namePrefix) {
		return Status.BUS_NOT_CONNECTED;
	}

	public Status joinSession(String sessionHost, short sessionPort, SessionOpts opts, SessionListener listener, OnJoinSessionListener onJoinSession, Object context) {
		return Status.BUS_NOT_CONNECTED;
	}

	public Status leaveSession(int sessionId) {
		return Status.BUS_NOT_CONNECTED;
	}

	public ProxyBusObject getProxyBusObject(String busName, String objectPath, int sessionId, Class<?>[] busInterfaces) {
		return new ProxyBusObject();
	}
}
