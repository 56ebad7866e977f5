/*
 * Shared helpers for comparators whose direction is chosen once: asc holds 1 or -1 and sets the
 * sign of each result. With ignoreEmpty set, empty strings and zero numbers sort after real values
 * in both directions.
 */
package com.mileno.B2BLib.ebook0010.model;

import android.text.TextUtils;

import java.nio.charset.Charset;

public class BaseComparator {
	protected int asc;

	public BaseComparator(boolean asc) {
		this.asc = asc ? 1 : -1;
	}

	protected final int compareString(String s1, String s2, boolean ignoreEmpty) {
		return compareString(s1, s2, ignoreEmpty, asc == 1);
	}

	protected final int compareString(String s1, String s2, boolean ignoreEmpty, boolean asc) {
		if (ignoreEmpty && TextUtils.isEmpty(s1))
			s1 = null;
		if (ignoreEmpty && TextUtils.isEmpty(s2))
			s2 = null;
		// Without ignoreEmpty a null comes first when ascending and last when descending; with it,
		// a missing value always goes last.
		if (s1 == null && s2 != null)
			return ignoreEmpty ? 1 : (asc ? -1 : 1);
		if (s2 == null && s1 != null)
			return ignoreEmpty ? -1 : (asc ? 1 : -1);
		if (s1 == null && s2 == null)
			return 0;
		return (asc ? 1 : -1)
				* new String(Charset.forName("UTF-8").encode(s1).array()).compareToIgnoreCase(new String(Charset
						.forName("UTF-8").encode(s2).array()));
	}

	/**
	 * Example with ignoreEmpty: 0 against 5 gives 1, so the zero sorts after 5 even when
	 * descending.
	 */
	protected final int compareInt(int i1, int i2, boolean ignoreEmpty) {
		if (ignoreEmpty && i1 == 0 && i2 > 0)
			return 1;
		if (ignoreEmpty && i1 > 0 && i2 == 0)
			return -1;
		return asc * (i1 - i2);
	}

	protected final int compareLong(long l1, long l2, boolean ignoreEmpty) {
		return compareLong(l1, l2, ignoreEmpty, asc == 1);
	}

	/**
	 * Uses comparisons instead of a difference, so the result is always -1, 0 or 1.
	 */
	protected final int compareLong(long l1, long l2, boolean ignoreEmpty, boolean asc) {
		if (ignoreEmpty && l1 == 0 && l2 > 0)
			return 1;
		if (ignoreEmpty && l1 > 0 && l2 == 0)
			return -1;
		if (l1 == l2)
			return 0;
		else if (l1 < l2)
			return asc ? -1 : 1;
		else
			return asc ? 1 : -1;
	}
}
