/* Stand-in for the AllJoyn SDK (org.alljoyn.bus, not served by any registry): called members only. There is no AllJoyn router on this machine, so nothing connects and no peer is ever found. */
package org.alljoyn.bus.alljoyn;

import android.content.Context;

public class DaemonInit {

	/** AllJoyn 라우터(데몬)를 준비할 수 없다. */
	public static boolean PrepareDaemon(Context context) {
		return false;
	}
}
