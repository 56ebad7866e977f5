/* Stand-in for the AllJoyn SDK (org.alljoyn.bus, not served by any registry): called members only. There is no AllJoyn router on this machine, so nothing connects and no peer is ever found. */
package org.alljoyn.bus;

public class SessionOpts {

	public static final byte TRAFFIC_MESSAGES = 0x01;
	public static final byte PROXIMITY_ANY = (byte) 0xFF;

	public byte traffic = TRAFFIC_MESSAGES;
	public boolean isMultipoint;
	public byte proximity = PROXIMITY_ANY;
	public short transports;
}
