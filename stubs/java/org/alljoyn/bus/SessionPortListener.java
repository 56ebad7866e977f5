/* Stand-in for the AllJoyn SDK (org.alljoyn.bus, not served by any registry): called members only. There is no AllJoyn router on this machine, so nothing connects and no peer is ever found. */
package org.alljoyn.bus;

public class SessionPortListener {

	public boolean acceptSessionJoiner(short sessionPort, String joiner, SessionOpts opts) {
		return false;
	}
}
