package com.draledex.commonlib.database;

import java.util.ArrayList;

/**
 * Parameter values by JDBC index: set() past the end pads with nulls, get() past the end gives
 * null.
 */
class Parameters extends ArrayList {
	private static final long serialVersionUID = 1L;

	public Object set(int index, Object value) {
		while (size() <= index) {
			add(null);
		}
		return super.set(index, value);
	}

	public Object get(int index) {
		return index < size() ? super.get(index) : null;
	}
}
