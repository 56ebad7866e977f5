/*
 * Sorts the list in place, then deletes neighbours whose String.valueOf forms match, keeping the
 * later one; for example, [b, a, b] becomes [a, b].
 */
package com.draledex.commonlib.util;

import java.util.Collections;
import java.util.List;

public class ListUtil {
	public static List removeDuplcated(List list) {
		Collections.sort(list);
		for (int i = 0; i < list.size() - 1; i++) {
			String item = String.valueOf(list.get(i));
			String nextItem = String.valueOf(list.get(i + 1));
			if (nextItem.equals(item)) {
				list.remove(i);
				i--;
			}
		}
		return list;
	}

	public static void main(String[] args) {
	}
}
