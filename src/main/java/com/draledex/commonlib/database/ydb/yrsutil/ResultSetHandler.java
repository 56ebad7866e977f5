package com.draledex.commonlib.database.ydb.yrsutil;

import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.ConvertUtils;

/**
 * ResultSet 을 bean, Map, 배열, 값으로 바꾼다.
 * bean: 컬럼 라벨('_' 를 뺀 것)과 이름이 같은 setter 에 (대소문자 무시) 값을 넣는다.
 * 배열과 단일 값은 첫 컬럼, bean 과 Map 은 첫 row 를 쓰고 row 가 없으면 null.
 */
public class ResultSetHandler {
	private static ResultSetHandler ms_instance = new ResultSetHandler();

	public static ResultSetHandler getInstance() {
		return ms_instance;
	}

	public List rsToBeanList(ResultSet rs, Class c) throws Exception {
		List list = new ArrayList();
		while (rs.next()) {
			list.add(toBean(rs, c));
		}
		return list;
	}

	public Object rsToBean(ResultSet rs, Class c) throws Exception {
		return rs.next() ? toBean(rs, c) : null;
	}

	public List rsToStringMapList(ResultSet rs) throws Exception {
		List list = new ArrayList();
		while (rs.next()) {
			list.add(toStringMap(rs));
		}
		return list;
	}

	public Map rsToStringMap(ResultSet rs) throws Exception {
		return rs.next() ? toStringMap(rs) : null;
	}

	public String[] rsToStringArray(ResultSet rs) throws Exception {
		List list = new ArrayList();
		while (rs.next()) {
			list.add(rs.getString(1));
		}
		return (String[]) list.toArray(new String[list.size()]);
	}

	public String rsToString(ResultSet rs) throws Exception {
		return rs.next() ? rs.getString(1) : null;
	}

	public Integer[] rsToIntegerArray(ResultSet rs) throws Exception {
		List list = new ArrayList();
		while (rs.next()) {
			list.add(toInteger(rs));
		}
		return (Integer[]) list.toArray(new Integer[list.size()]);
	}

	public Integer rsToInteger(ResultSet rs) throws Exception {
		return rs.next() ? toInteger(rs) : null;
	}

	private Integer toInteger(ResultSet rs) throws Exception {
		int value = rs.getInt(1);
		return rs.wasNull() ? null : new Integer(value);
	}

	private Map toStringMap(ResultSet rs) throws Exception {
		ResultSetMetaData meta = rs.getMetaData();
		Map map = new LinkedHashMap();
		for (int i = 1; i <= meta.getColumnCount(); i++) {
			map.put(meta.getColumnLabel(i), rs.getString(i));
		}
		return map;
	}

	private Object toBean(ResultSet rs, Class c) throws Exception {
		Map setters = new HashMap();
		Method[] methods = c.getMethods();
		for (int i = 0; i < methods.length; i++) {
			if (methods[i].getName().startsWith("set") && methods[i].getParameterTypes().length == 1) {
				setters.put(methods[i].getName().substring(3).toLowerCase(), methods[i]);
			}
		}
		Object bean = c.newInstance();
		ResultSetMetaData meta = rs.getMetaData();
		for (int i = 1; i <= meta.getColumnCount(); i++) {
			Method setter = (Method) setters.get(meta.getColumnLabel(i).replaceAll("_", "").toLowerCase());
			String value = rs.getString(i);
			if (setter != null && value != null) {
				setter.invoke(bean, new Object[] {ConvertUtils.convert(value, setter.getParameterTypes()[0])});
			}
		}
		return bean;
	}
}
