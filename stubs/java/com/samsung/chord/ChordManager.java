/* Stand-in for the Samsung Chord SDK (com.samsung.chord, not served by any registry): called members only. This machine offers Chord no network interface, so it never starts and no peer is ever found. */
package com.samsung.chord;

import android.content.Context;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class ChordManager {

	public static final int ERROR_START_FAIL = 1004;

	public static ChordManager getInstance(Context context) {
		return new ChordManager();
	}

	public void setTempDirectory(String path) {
	}

	public void setHandleEventLooper(Looper looper) {
	}

	public List<Integer> getAvailableInterfaceTypes() {
		return new ArrayList<Integer>();
	}

	/** 0 이면 시작됨. 쓸 수 있는 인터페이스가 없어 늘 실패한다. */
	public int start(int interfaceType, IChordManagerListener listener) {
		return ERROR_START_FAIL;
	}

	public List<IChordChannel> getJoinedChannelList() {
		return new ArrayList<IChordChannel>();
	}

	public void leaveChannel(String channelName) {
	}

	public void stop() {
	}

	public void close() {
	}
}
