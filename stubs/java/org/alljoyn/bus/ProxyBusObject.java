/* Stand-in for the AllJoyn SDK (org.alljoyn.bus, not served by any registry): called members only. There is no AllJoyn router on this machine, so nothing connects and no peer is ever found. */
package org.alljoyn.bus;

public class ProxyBusObject {

	/** 원격 객체에 닿을 길이 없어 null. */
	public <T> T getInterface(Class<T> busInterface) {
		return null;
	}
}
