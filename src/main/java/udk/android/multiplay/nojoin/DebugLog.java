/*
 * Sends debug messages to LogUtil.d with a "[nojoin] " prefix, so this package's log lines can be
 * told apart.
 */
package udk.android.multiplay.nojoin;

import udk.android.util.LogUtil;

class DebugLog {

	static void log(String message) {
		LogUtil.d("[nojoin] " + message);
	}
}
