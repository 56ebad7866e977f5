/*
 * Builds SELECT, UPDATE and INSERT statement text from a table name and a Hashtable that maps
 * column names to values. Each method walks the table's keys and uses a first-item flag to decide
 * where separators go. Values are written as literals by type: String quoted with embedded single
 * quotes doubled, Integer and Double via toString, and Date as a to_date call; any other type
 * throws. No state is shared between calls, and each call returns the text of a fresh
 * StringBuffer.
 */
package com.draledex.commonlib.database;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class SQLUtil {

	/**
	 * SQL 스트링을 반환한다.
	 * 
	 * @param tableName 테이블명
	 * @param args Columns, datas
	 * @return SQL 스트링
	 * @throws Exception
	 */
	public static String makeSelectSQL(String tableName, Hashtable args) throws Exception {

		StringBuffer sql = new StringBuffer();

		try {
			sql.append("SELECT ");

			boolean firstFlag = true;

			// First pass lists every key as a selected column, whatever its value, so even columns
			// with empty-string values are still selected.
			Enumeration enum1 = args.keys();

			while (enum1.hasMoreElements()) {

				if (firstFlag == true) {
					firstFlag = false;
				} else {
					sql.append(",");
				}

				sql.append(enum1.nextElement());
			}

			sql.append(" FROM ");
			sql.append(tableName);
			firstFlag = true;
			// Second pass over the same keys turns values into equality conditions joined with
			// AND.
			Enumeration e2 = args.keys();

			while (e2.hasMoreElements()) {

				String key = (String) e2.nextElement();
				Object o = args.get(key);

				// 빈 문자열 값은 조건에서 제외한다
				if (o instanceof String && ((String) o).length() < 1) {
					continue;
				}

				// WHERE is written only when the first kept condition appears, so {A="", B=1}
				// gives "SELECT A,B FROM T WHERE B=1" (key order as the Hashtable enumerates it),
				// and a table whose values are all empty strings gives no WHERE at all.
				if (firstFlag == true) {
					firstFlag = false;
					sql.append(" WHERE ");
				} else {
					sql.append(" AND ");
				}

				sql.append(key);
				sql.append("=");

				if (o instanceof String) {
					sql.append("'");
					// Doubling single quotes keeps the literal closed, e.g. it's becomes 'it''s'.
					sql.append(((String) o).replace("'", "''"));
					sql.append("'");
				} else if (o instanceof Integer) {
					sql.append(o);
				} else if (o instanceof Double) {
					sql.append(o);
				} else if (o instanceof Date) {
					// The Calendar uses the default time zone, and MONTH is zero-based, hence the
					// +1; fields are not zero-padded, so month index 2 and minute 7 are written as
					// "3" and "7".
					Calendar calendar = Calendar.getInstance();
					calendar.setTime((Date) o);
					sql.append("to_date( '");
					sql.append(calendar.get(Calendar.YEAR));
					sql.append("-");
					sql.append(calendar.get(Calendar.MONTH) + 1);
					sql.append("-");
					sql.append(calendar.get(Calendar.DATE));
					sql.append(" ");
					sql.append(calendar.get(Calendar.HOUR_OF_DAY));
					sql.append(":");
					sql.append(calendar.get(Calendar.MINUTE));
					sql.append(":");
					sql.append(calendar.get(Calendar.SECOND));
					sql.append("', 'YYYY-MM-DD HH24:MI:SS' )");
				} else {
					// Types such as Long, Float or Boolean end up here and abort the whole
					// statement.
					throw new Exception("지원하지 않는 데이타 형식입니다");
				}
			}

		} catch (Exception e) {
			throw e;
		}

		return sql.toString();
	}

	/**
	 * SQL 스트링을 반환한다.
	 * 
	 * @param tableName 테이블명
	 * @param args1 WHERE 조건 컬럼과 값
	 * @param args2 SET 컬럼과 값
	 * @return SQL 스트링
	 * @throws Exception
	 */
	public static String makeUpdateSQL(String tableName, Hashtable args1, Hashtable args2) throws Exception {

		StringBuffer sql = new StringBuffer();

		try {
			sql.append("UPDATE ");
			sql.append(tableName);
			sql.append(" SET ");

			boolean firstFlag = true;

			// Each args2 entry becomes column=literal, separated by commas; unlike the select
			// builder, empty strings are kept and written as ''.
			Enumeration enum1 = args2.keys();

			while (enum1.hasMoreElements()) {

				if (firstFlag == true) {
					firstFlag = false;
				} else {
					sql.append(",");
				}

				String key = (String) enum1.nextElement();
				Object o = args2.get(key);

				sql.append(key);
				sql.append("=");

				if (o instanceof String) {
					sql.append("'");
					sql.append(((String) o).replace("'", "''"));
					sql.append("'");
				} else if (o instanceof Integer) {
					sql.append(o);
				} else if (o instanceof Double) {
					sql.append(o);
				} else if (o instanceof Date) {
					Calendar calendar = Calendar.getInstance();
					calendar.setTime((Date) o);
					sql.append("to_date( '");
					sql.append(calendar.get(Calendar.YEAR));
					sql.append("-");
					sql.append(calendar.get(Calendar.MONTH) + 1);
					sql.append("-");
					sql.append(calendar.get(Calendar.DATE));
					sql.append(" ");
					sql.append(calendar.get(Calendar.HOUR_OF_DAY));
					sql.append(":");
					sql.append(calendar.get(Calendar.MINUTE));
					sql.append(":");
					sql.append(calendar.get(Calendar.SECOND));
					sql.append("', 'YYYY-MM-DD HH24:MI:SS' )");
				} else {
					throw new Exception("지원하지 않는 데이타 형식입니다");
				}
			}

			// WHERE is appended without checking args1, and each args1 entry follows as an AND
			// condition, encoded by the same type rules as the SET values.
			sql.append(" WHERE ");

			firstFlag = true;

			Enumeration enum2 = args1.keys();

			while (enum2.hasMoreElements()) {

				if (firstFlag == true) {
					firstFlag = false;
				} else {
					sql.append(" AND ");
				}

				String key = (String) enum2.nextElement();
				Object o = args1.get(key);

				sql.append(key);
				sql.append("=");

				if (o instanceof String) {
					sql.append("'");
					sql.append(((String) o).replace("'", "''"));
					sql.append("'");
				} else if (o instanceof Integer) {
					sql.append(o);
				} else if (o instanceof Double) {
					sql.append(o);
				} else if (o instanceof Date) {
					Calendar calendar = Calendar.getInstance();
					calendar.setTime((Date) o);
					sql.append("to_date( '");
					sql.append(calendar.get(Calendar.YEAR));
					sql.append("-");
					sql.append(calendar.get(Calendar.MONTH) + 1);
					sql.append("-");
					sql.append(calendar.get(Calendar.DATE));
					sql.append(" ");
					sql.append(calendar.get(Calendar.HOUR_OF_DAY));
					sql.append(":");
					sql.append(calendar.get(Calendar.MINUTE));
					sql.append(":");
					sql.append(calendar.get(Calendar.SECOND));
					sql.append("', 'YYYY-MM-DD HH24:MI:SS' )");
				} else {
					throw new Exception("지원하지 않는 데이타 형식입니다");
				}

			}

		} catch (Exception e) {
			throw e;
		}

		return sql.toString();
	}

	/**
	 * SQL 스트링을 반환한다.
	 * 
	 * @param tableName 테이블명
	 * @param args 컬럼과 값
	 * @return SQL 스트링
	 * @throws Exception
	 */
	public static String makeInsertSQL(String tableName, Hashtable args) throws Exception {

		StringBuffer sql = new StringBuffer();

		try {
			sql.append("INSERT INTO ");
			sql.append(tableName);
			sql.append("(");

			boolean firstFlag = true;

			// Column names go into the parenthesised list in key enumeration order.
			Enumeration enum1 = args.keys();

			while (enum1.hasMoreElements()) {

				if (firstFlag == true) {
					firstFlag = false;
				} else {
					sql.append(",");
				}

				sql.append(enum1.nextElement());
			}

			sql.append(") VALUES(");
			firstFlag = true;
			// A second enumeration over the same unchanged table returns the keys in the same
			// order, which keeps the nth value aligned with the nth column; changing the table
			// between the two passes would break that pairing.
			Enumeration enum2 = args.keys();

			while (enum2.hasMoreElements()) {

				if (firstFlag == true) {
					firstFlag = false;
				} else {
					sql.append(",");
				}

				// The value is looked up by the key rather than enumerated with elements(), so it
				// is tied to its column by key.
				Object o = args.get(enum2.nextElement());

				if (o instanceof String) {
					sql.append("'");
					sql.append(((String) o).replace("'", "''"));
					sql.append("'");
				} else if (o instanceof Integer) {
					sql.append(o);
				} else if (o instanceof Double) {
					sql.append(o);
				} else if (o instanceof Date) {
					Calendar calendar = Calendar.getInstance();
					calendar.setTime((Date) o);
					sql.append("to_date( '");
					sql.append(calendar.get(Calendar.YEAR));
					sql.append("-");
					sql.append(calendar.get(Calendar.MONTH) + 1);
					sql.append("-");
					sql.append(calendar.get(Calendar.DATE));
					sql.append(" ");
					sql.append(calendar.get(Calendar.HOUR_OF_DAY));
					sql.append(":");
					sql.append(calendar.get(Calendar.MINUTE));
					sql.append(":");
					sql.append(calendar.get(Calendar.SECOND));
					sql.append("', 'YYYY-MM-DD HH24:MI:SS' )");
				} else {
					throw new Exception("지원하지 않는 데이타 형식입니다");
				}
			}

			// Closes the VALUES list; with an empty table the result is "INSERT INTO T()
			// VALUES()".
			sql.append(")");

		} catch (Exception e) {
			throw e;
		}

		return sql.toString();
	}

}
