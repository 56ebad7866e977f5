package com.draledex.commonlib.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * 값이 할당되었는지(비어있지 않은지) 검사한다.
 * 문자열은 공백만 있으면 비어있는 것으로 보고, 문자열 배열은 원소 하나라도 비어있으면 비어있는 것으로 본다.
 */
public class AssignChecker {

	public static boolean isAssigned(String value) {
		return value != null && value.trim().length() > 0;
	}

	public static boolean isAssigned(String[] values) {
		return !isEmpty(values);
	}

	public static boolean isAssigned(Object value) {
		if (value == null) return false;
		if (value instanceof String) return isAssigned((String) value);
		if (value instanceof CharSequence) return ((CharSequence) value).length() > 0;
		if (value instanceof Collection) return !((Collection) value).isEmpty();
		if (value instanceof Map) return !((Map) value).isEmpty();
		if (value.getClass().isArray()) return Array.getLength(value) > 0;
		return true;
	}

	public static boolean isEmpty(String value) {
		return !isAssigned(value);
	}

	public static boolean isEmpty(String[] values) {
		if (values == null || values.length < 1) return true;
		for (int i = 0; i < values.length; i++) {
			if (isEmpty(values[i])) return true;
		}
		return false;
	}

	public static boolean isEmpty(Object value) {
		return !isAssigned(value);
	}

	public static boolean in(int value, int[] values) {
		if (values == null) return false;
		for (int i = 0; i < values.length; i++) {
			if (values[i] == value) return true;
		}
		return false;
	}

	public static boolean in(Object value, Object[] values) {
		if (values == null) return false;
		for (int i = 0; i < values.length; i++) {
			if (value == null ? values[i] == null : value.equals(values[i])) return true;
		}
		return false;
	}

	public static boolean inSilently(String value, String[] values) {
		return inSilently(value, values, false);
	}

	/** null 이 섞여 있어도 예외 없이 value 가 values 중에 있는지 본다. */
	public static boolean inSilently(String value, String[] values, boolean ignoreCase) {
		if (value == null || values == null) return false;
		for (int i = 0; i < values.length; i++) {
			if (values[i] == null) continue;
			if (ignoreCase ? value.equalsIgnoreCase(values[i]) : value.equals(values[i])) return true;
		}
		return false;
	}
}
