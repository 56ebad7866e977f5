/*
 * Declares the AllJoyn bus interface that peers call: request sends a node name and bytes and
 * returns bytes.
 */
package udk.android.multiplay.alljoyn;

import org.alljoyn.bus.BusException;
import org.alljoyn.bus.annotation.BusInterface;
import org.alljoyn.bus.annotation.BusMethod;

@BusInterface(name = "udk.comm.CommInterface")
public interface CommInterface {

	@BusMethod
	public byte[] request(String node, byte[] msg) throws BusException;
}
