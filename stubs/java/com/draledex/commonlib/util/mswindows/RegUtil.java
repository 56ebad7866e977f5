package com.draledex.commonlib.util.mswindows;

import java.util.HashMap;
import java.util.Map;
import java.util.prefs.Preferences;

/**
 * Stand-in for the Windows registry access that RegUtilEx calls (RegOpenKey, RegQueryValueEx,
 * RegSetValueEx, RegDeleteValue, RegCreateKeyEx, RegCloseKey). Keys are java.util.prefs nodes under
 * the user root: HKEY_CURRENT_USER/... and HKEY_LOCAL_MACHINE/..., with '\' in sub paths read as
 * '/'. Values are byte arrays. Status 0 is success, 2 a missing key or value.
 */
public class RegUtil {
	public static final int ERROR_SUCCESS = 0;
	public static final int ERROR_FILE_NOT_FOUND = 2;

	private static final Map handles = new HashMap();
	private static int nextHandle = 1;

	private static String path(int rootKey, String subKey) {
		String root = rootKey == RegUtilEx.ROOTKEY_LOCAL_MACHINE ? "HKEY_LOCAL_MACHINE" : "HKEY_CURRENT_USER";
		String sub = subKey.replace('\\', '/');
		return sub.length() == 0 ? root : root + "/" + sub;
	}

	/**
	 * @return {handle, status}; the handle is valid only when status is 0
	 */
	public static synchronized int[] RegOpenKey(int rootKey, String subKey, int securityMask) throws Exception {
		Preferences root = Preferences.userRoot();
		String path = path(rootKey, subKey);
		if (!root.nodeExists(path)) {
			return new int[] {0, ERROR_FILE_NOT_FOUND};
		}
		int handle = nextHandle++;
		handles.put(new Integer(handle), root.node(path));
		return new int[] {handle, ERROR_SUCCESS};
	}

	public static synchronized int RegCloseKey(int handle) {
		return handles.remove(new Integer(handle)) == null ? ERROR_FILE_NOT_FOUND : ERROR_SUCCESS;
	}

	/**
	 * @return the value's bytes, or null when there is no such value
	 */
	public static synchronized byte[] RegQueryValueEx(int handle, String valueName) {
		return node(handle).getByteArray(valueName, null);
	}

	public static synchronized int RegSetValueEx(int handle, String valueName, byte[] value) throws Exception {
		Preferences node = node(handle);
		node.putByteArray(valueName, value);
		node.flush();
		return ERROR_SUCCESS;
	}

	public static synchronized int RegDeleteValue(int handle, String valueName) throws Exception {
		Preferences node = node(handle);
		if (node.get(valueName, null) == null) {
			return ERROR_FILE_NOT_FOUND;
		}
		node.remove(valueName);
		node.flush();
		return ERROR_SUCCESS;
	}

	public static synchronized int RegCreateKeyEx(int rootKey, String subKey) throws Exception {
		Preferences.userRoot().node(path(rootKey, subKey)).flush();
		return ERROR_SUCCESS;
	}

	private static Preferences node(int handle) {
		Preferences node = (Preferences) handles.get(new Integer(handle));
		if (node == null) {
			throw new IllegalArgumentException("invalid key handle " + handle);
		}
		return node;
	}
}
