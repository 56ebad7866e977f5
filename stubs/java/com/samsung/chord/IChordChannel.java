/* Stand-in for the Samsung Chord SDK (com.samsung.chord, not served by any registry): called members only. This machine offers Chord no network interface, so it never starts and no peer is ever found. */
package com.samsung.chord;

import java.util.List;

public interface IChordChannel {

	String getName();

	List<String> getJoinedNodeList();

	boolean sendData(String toNode, String payloadType, byte[][] payload);
}
