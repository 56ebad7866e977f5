/* Stand-in for the Samsung Chord SDK (com.samsung.chord, not served by any registry): called members only. This machine offers Chord no network interface, so it never starts and no peer is ever found. */
package com.samsung.chord;

/** ChordService 는 아무 알림도 받지 않는다. */
public interface IChordManagerListener {
}
