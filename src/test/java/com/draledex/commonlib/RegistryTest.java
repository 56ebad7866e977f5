/*
 * Exercises the start-program and registry value helpers. It registers a program path with a
 * charset, reads it back, overwrites it and removes it. It also reads and writes values under the
 * current-user and local-machine roots.
 */
package com.draledex.commonlib;

import static org.junit.Assert.*;

import com.draledex.commonlib.util.mswindows.RegUtilEx;
import com.draledex.commonlib.util.mswindows.StartProgramManager;
import org.junit.Test;

/** Through the RegUtil stand-in (java.util.prefs). */
public class RegistryTest {
	@Test
	public void startProgramIsRegisteredReadAndRemoved() throws Exception {
		StartProgramManager.regist("뷰어", "C:\\뷰어\\viewer.exe", "EUC-KR");
		assertEquals("C:\\뷰어\\viewer.exe", StartProgramManager.getRegistedPath("뷰어", "EUC-KR"));
		// Registering the same name again replaces the stored path.
		StartProgramManager.regist("뷰어", "D:\\v.exe", "EUC-KR");
		assertEquals("D:\\v.exe", StartProgramManager.getRegistedPath("뷰어", "EUC-KR"));
		StartProgramManager.unregist("뷰어");
		assertNull(StartProgramManager.getRegistedPath("뷰어", "EUC-KR"));
		try {
			// Removing a value that is gone must throw, not pass silently.
			StartProgramManager.unregist("뷰어");
			fail("removed a value that is not there");
		} catch (Exception expected) {
		}
	}

	@Test
	public void missingKeysReadAsNullAndCannotBeRemovedFrom() throws Exception {
		// An unknown key reads as null.
		assertNull(RegUtilEx.getValue(RegUtilEx.ROOTKEY_CURRENT_USER, "Software/DRALEDEX/none", "x", "UTF-8"));
		try {
			RegUtilEx.removeValue(RegUtilEx.ROOTKEY_CURRENT_USER, "Software/DRALEDEX/none", "x");
			fail("opened a missing key");
		} catch (Exception expected) {
		}
		// The path is written with a leading slash and forward slashes but read back with
		// backslashes, so all three forms must reach the same key.
		RegUtilEx.setValue(RegUtilEx.ROOTKEY_CURRENT_USER, "/Software/DRALEDEX/a", "b", "bb", "UTF-8");
		assertEquals("bb", RegUtilEx.getValue(RegUtilEx.ROOTKEY_CURRENT_USER, "Software\\DRALEDEX\\a", "b", "UTF-8"));
		// The same path under the local-machine root is a separate tree and stays empty.
		assertNull(RegUtilEx.getValue(RegUtilEx.ROOTKEY_LOCAL_MACHINE, "Software/DRALEDEX/a", "b", "UTF-8"));
	}
}
