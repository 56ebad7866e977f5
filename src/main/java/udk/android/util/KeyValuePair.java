/*
 * A mutable key/value pair with AbstractMap.SimpleEntry's equals, hashCode and setValue.
 */
package udk.android.util;

import java.util.AbstractMap;

public class KeyValuePair<K, V> extends AbstractMap.SimpleEntry<K, V> {

	private static final long serialVersionUID = 1L;

	public KeyValuePair(K key, V value) {
		super(key, value);
	}
}
