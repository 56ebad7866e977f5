/*
 * Wraps a driver PreparedStatement so each execution can be logged with its bound values written
 * into the SQL. Every setter first records its value in params under the 1-based JDBC index, then
 * forwards the call to the wrapped statement that DebugStatement holds. execute, executeQuery and
 * executeUpdate each check that the statement is open and time the driver call. They then log
 * getQueryString at debug level and clear the record in a finally block. So the record only
 * reflects values set since the last execution or clearParameters, while the driver statement
 * keeps its own bindings.
 */
package com.draledex.commonlib.database;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLXML;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;

public class DebugPreparedStatement extends DebugStatement implements
		PreparedStatement {
	/**
	 * Recorded values keyed by parameter index, starting at 1. It is declared as ArrayList but the
	 * constructor creates a Parameters instance, whose set and get the setters and getQueryString
	 * call.
	 */
	ArrayList params = null;

	public DebugPreparedStatement(DebugConnection conn,
			PreparedStatement stmt, String query) throws SQLException {
		// super receives the driver statement that does the real work; the query text is stored so
		// getQueryString can rebuild it later.
		super(conn, stmt);
		this.setQuery(query);
		this.params = new Parameters();
	}

	public DebugPreparedStatement(DebugConnection conn, String query)
			throws SQLException {
		// The driver statement is prepared on the raw connection rather than on the
		// DebugConnection wrapper, so the wrapper's own prepareStatement is not entered again.
		this(conn, conn.getConnection().prepareStatement(query), query);
	}

	public DebugPreparedStatement(DebugConnection conn, String query,
			int resultSetType, int resultSetConcurrency) throws SQLException {
		this(conn, conn.getConnection().prepareStatement(query, resultSetType,
				resultSetConcurrency), query);
	}

	public synchronized ResultSet executeQuery() throws SQLException {
		this.checkOpen();
		// Elapsed time is wall-clock milliseconds from just before the driver call. The finally
		// block logs whether the call returns or throws, e.g. "[Q] SELECT * FROM t WHERE id = 5(3
		// ms elapsed.)".
		long start = System.currentTimeMillis();
		try {
			// The cast relies on DebugStatement holding the PreparedStatement that the
			// constructors passed to super.
			return ((PreparedStatement) this._stmt).executeQuery();
		} finally {
			if (_logger.isDebugEnabled()) {
				StringBuffer sb = new StringBuffer();
				sb.append("[Q] ");
				sb.append(this.getQueryString());
				sb.append('(').append(
						String.valueOf(System.currentTimeMillis() - start))
						.append(" ms elapsed.)");
				_logger.debug(sb.toString());
			}
			// Clearing here empties the record even when the call failed, so values must be set
			// again to appear in the next log line.
			params.clear();
		}
	}

	public synchronized int executeUpdate() throws SQLException {
		this.checkOpen();
		long start = System.currentTimeMillis();
		try {
			// The driver's update count is returned unchanged.
			return ((PreparedStatement) this._stmt).executeUpdate();
		} finally {
			if (_logger.isDebugEnabled()) {
				StringBuffer sb = new StringBuffer();
				sb.append("[Q] ");
				sb.append(this.getQueryString());
				sb.append('(').append(
						String.valueOf(System.currentTimeMillis() - start))
						.append(" ms elapsed.)");
				_logger.debug(sb.toString());
			}
			// Same order as executeQuery: the driver call, then the debug log with values filled
			// in, then the record is emptied.
			params.clear();
		}
	}

	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		// NULL is stored as the String "NULL", which getQueryString wraps in quotes. The log
		// therefore shows 'NULL', while a null entry shows NULL without quotes.
		params.set(parameterIndex, "NULL");
		((PreparedStatement) this._stmt).setNull(parameterIndex, sqlType);
	}

	public void setBoolean(int parameterIndex, boolean x) throws SQLException {
		// Primitives are boxed, so the log shows their toString form, such as true or 42, without
		// quotes.
		params.set(parameterIndex, new Boolean(x));
		((PreparedStatement) this._stmt).setBoolean(parameterIndex, x);
	}

	public void setByte(int parameterIndex, byte x) throws SQLException {
		params.set(parameterIndex, new Byte(x));
		((PreparedStatement) this._stmt).setByte(parameterIndex, x);
	}

	public void setShort(int parameterIndex, short x) throws SQLException {
		params.set(parameterIndex, new Short(x));
		((PreparedStatement) this._stmt).setShort(parameterIndex, x);
	}

	public void setInt(int parameterIndex, int x) throws SQLException {
		params.set(parameterIndex, new Integer(x));
		((PreparedStatement) this._stmt).setInt(parameterIndex, x);
	}

	public void setLong(int parameterIndex, long x) throws SQLException {
		params.set(parameterIndex, new Long(x));
		((PreparedStatement) this._stmt).setLong(parameterIndex, x);
	}

	public void setFloat(int parameterIndex, float x) throws SQLException {
		params.set(parameterIndex, new Float(x));
		((PreparedStatement) this._stmt).setFloat(parameterIndex, x);
	}

	public void setDouble(int parameterIndex, double x) throws SQLException {
		params.set(parameterIndex, new Double(x));
		((PreparedStatement) this._stmt).setDouble(parameterIndex, x);
	}

	public void setBigDecimal(int parameterIndex, BigDecimal x)
			throws SQLException {
		params.set(parameterIndex, x);
		((PreparedStatement) this._stmt).setBigDecimal(parameterIndex, x);
	}

	public void setString(int parameterIndex, String x) throws SQLException {
		// The value is recorded before the call is forwarded, so if the driver rejects it the
		// record still holds it.
		params.set(parameterIndex, x);
		((PreparedStatement) this._stmt).setString(parameterIndex, x);
	}

	public void setBytes(int parameterIndex, byte[] x) throws SQLException {
		// The array itself is recorded, so its log text is the array's default toString, not its
		// contents.
		params.set(parameterIndex, x);
		((PreparedStatement) this._stmt).setBytes(parameterIndex, x);
	}

	public void setDate(int parameterIndex, java.sql.Date x)
			throws SQLException {
		params.set(parameterIndex, x);
		((PreparedStatement) this._stmt).setDate(parameterIndex, x);
	}

	public void setTime(int parameterIndex, java.sql.Time x)
			throws SQLException {
		params.set(parameterIndex, x);
		((PreparedStatement) this._stmt).setTime(parameterIndex, x);
	}

	public void setTimestamp(int parameterIndex, java.sql.Timestamp x)
			throws SQLException {
		params.set(parameterIndex, x);
		((PreparedStatement) this._stmt).setTimestamp(parameterIndex, x);
	}

	public void setAsciiStream(int parameterIndex, java.io.InputStream x,
			int length) throws SQLException {
		// Streams and readers are recorded as objects and logged through toString. Nothing here
		// reads them, so the driver still receives the stream unread.
		params.set(parameterIndex, x);
		((PreparedStatement) this._stmt).setAsciiStream(parameterIndex, x,
				length);
	}

	public void setUnicodeStream(int parameterIndex, java.io.InputStream x,
			int length) throws SQLException {
		params.set(parameterIndex, x);
		((PreparedStatement) this._stmt).setUnicodeStream(parameterIndex, x,
				length);
	}

	public void setBinaryStream(int parameterIndex, java.io.InputStream x,
			int length) throws SQLException {
		params.set(parameterIndex, x);
		((PreparedStatement) this._stmt).setBinaryStream(parameterIndex, x,
				length);
	}

	/**
	 * The driver's parameters are cleared before the record, so if the driver call throws, the
	 * record is left unchanged.
	 */
	public void clearParameters() throws SQLException {
		((PreparedStatement) this._stmt).clearParameters();
		params.clear();
	}

	public void setObject(int parameterIndex, Object x, int targetSqlType,
			int scale) throws SQLException {
		params.set(parameterIndex, x);
		((PreparedStatement) this._stmt).setObject(parameterIndex, x,
				targetSqlType, scale);
	}

	public void setObject(int parameterIndex, Object x, int targetSqlType)
			throws SQLException {
		params.set(parameterIndex, x);
		((PreparedStatement) this._stmt).setObject(parameterIndex, x,
				targetSqlType);
	}

	public void setObject(int parameterIndex, Object x) throws SQLException {
		params.set(parameterIndex, x);
		((PreparedStatement) this._stmt).setObject(parameterIndex, x);
	}

	public boolean execute() throws SQLException {
		this.checkOpen();
		long start = System.currentTimeMillis();
		try {
			// Same timing, logging and clearing as executeQuery.
			return ((PreparedStatement) this._stmt).execute();
		} finally {
			if (_logger.isDebugEnabled()) {
				StringBuffer sb = new StringBuffer();
				sb.append("[Q] ");
				sb.append(this.getQueryString());
				sb.append('(').append(
						String.valueOf(System.currentTimeMillis() - start))
						.append(" ms elapsed.)");
				_logger.debug(sb.toString());
			}
			params.clear();
		}
	}

	/**
	 * addBatch neither logs nor clears the record, so each batch row's setters overwrite the
	 * previous row's entries index by index. The record keeps the latest value per index until the
	 * next execute or clearParameters.
	 */
	public void addBatch() throws SQLException {
		((PreparedStatement) this._stmt).addBatch();
	}

	public void setCharacterStream(int parameterIndex, Reader reader, int length)
			throws SQLException {
		params.set(parameterIndex, reader);
		((PreparedStatement) this._stmt).setCharacterStream(parameterIndex,
				reader, length);
	}

	public void setRef(int parameterIndex, Ref x) throws SQLException {
		params.set(parameterIndex, x);
		((PreparedStatement) this._stmt).setRef(parameterIndex, x);
	}

	public void setBlob(int parameterIndex, Blob x) throws SQLException {
		params.set(parameterIndex, x);
		((PreparedStatement) this._stmt).setBlob(parameterIndex, x);
	}

	public void setClob(int parameterIndex, Clob x) throws SQLException {
		params.set(parameterIndex, x);
		((PreparedStatement) this._stmt).setClob(parameterIndex, x);
	}

	public void setArray(int parameterIndex, Array x) throws SQLException {
		params.set(parameterIndex, x);
		((PreparedStatement) this._stmt).setArray(parameterIndex, x);
	}

	/**
	 * Metadata calls go straight to the driver and are not logged.
	 */
	public ResultSetMetaData getMetaData() throws SQLException {
		return ((PreparedStatement) this._stmt).getMetaData();
	}

	public void setDate(int parameterIndex, java.sql.Date x, Calendar cal)
			throws SQLException {
		params.set(parameterIndex, x);
		((PreparedStatement) this._stmt).setDate(parameterIndex, x, cal);
	}

	public void setTime(int parameterIndex, java.sql.Time x, Calendar cal)
			throws SQLException {
		params.set(parameterIndex, x);
		((PreparedStatement) this._stmt).setTime(parameterIndex, x, cal);
	}

	public void setTimestamp(int parameterIndex, java.sql.Timestamp x,
			Calendar cal) throws SQLException {
		params.set(parameterIndex, x);
		((PreparedStatement) this._stmt).setTimestamp(parameterIndex, x, cal);
	}

	public void setNull(int paramIndex, int sqlType, String typeName)
			throws SQLException {
		// As with the two-argument setNull, the log shows 'NULL' in quotes.
		params.set(paramIndex, "NULL");
		((PreparedStatement) this._stmt).setNull(paramIndex, sqlType, typeName);
	}

	public String getQueryString() {
		// Rebuilds the SQL by replacing each '?' in turn with the value recorded for index 1, 2
		// and so on. A null prints NULL, a String is wrapped in single quotes without escaping any
		// embedded quote, and anything else uses toString. Example: "WHERE a = ? AND b = ?" after
		// setString(1, "x") and setInt(2, 5) gives "WHERE a = 'x' AND b = 5".
		StringBuffer sb = new StringBuffer();
		String query = this.getQuery();
		int index = 1;

		for (int i = 0; i < query.length(); i++) {
			char c = query.charAt(i);
			// Every '?' character counts as a placeholder, even one inside a quoted literal or a
			// comment, and that shifts the values used for the rest of the query.
			if (c == '?') {
				Object param = params.get(index++);
				if (param == null) {
					sb.append("NULL");
				} else if (param instanceof String) {
					sb.append('\'').append(param).append('\'');
				} else {
					sb.append(param.toString());
				}
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public void setURL(int parameterIndex, URL x) throws SQLException {
		// URLs are logged through toString, without quotes.
		params.set(parameterIndex, x);
		((PreparedStatement) this._stmt).setURL(parameterIndex, x);
	}

	public ParameterMetaData getParameterMetaData() throws SQLException {
		return ((PreparedStatement) this._stmt).getParameterMetaData();
	}

	public void setRowId(int parameterIndex, RowId x) throws SQLException {
		params.set(parameterIndex, x);
		((PreparedStatement) this._stmt).setRowId(parameterIndex, x);
	}

	public void setNString(int parameterIndex, String value) throws SQLException {
		params.set(parameterIndex, value);
		((PreparedStatement) this._stmt).setNString(parameterIndex, value);
	}

	public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
		params.set(parameterIndex, value);
		((PreparedStatement) this._stmt).setNCharacterStream(parameterIndex, value, length);
	}

	public void setNClob(int parameterIndex, NClob value) throws SQLException {
		params.set(parameterIndex, value);
		((PreparedStatement) this._stmt).setNClob(parameterIndex, value);
	}

	public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
		params.set(parameterIndex, reader);
		((PreparedStatement) this._stmt).setClob(parameterIndex, reader, length);
	}

	public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
		params.set(parameterIndex, inputStream);
		((PreparedStatement) this._stmt).setBlob(parameterIndex, inputStream, length);
	}

	public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
		params.set(parameterIndex, reader);
		((PreparedStatement) this._stmt).setNClob(parameterIndex, reader, length);
	}

	public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
		// SQLXML values are recorded as objects; the log shows their toString text.
		params.set(parameterIndex, xmlObject);
		((PreparedStatement) this._stmt).setSQLXML(parameterIndex, xmlObject);
	}

	public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
		params.set(parameterIndex, x);
		((PreparedStatement) this._stmt).setAsciiStream(parameterIndex, x, length);
	}

	public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
		params.set(parameterIndex, x);
		((PreparedStatement) this._stmt).setBinaryStream(parameterIndex, x, length);
	}

	public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
		params.set(parameterIndex, reader);
		((PreparedStatement) this._stmt).setCharacterStream(parameterIndex, reader, length);
	}

	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
		params.set(parameterIndex, x);
		((PreparedStatement) this._stmt).setAsciiStream(parameterIndex, x);
	}

	public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
		params.set(parameterIndex, x);
		((PreparedStatement) this._stmt).setBinaryStream(parameterIndex, x);
	}

	public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
		params.set(parameterIndex, reader);
		((PreparedStatement) this._stmt).setCharacterStream(parameterIndex, reader);
	}

	public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
		params.set(parameterIndex, value);
		((PreparedStatement) this._stmt).setNCharacterStream(parameterIndex, value);
	}

	public void setClob(int parameterIndex, Reader reader) throws SQLException {
		params.set(parameterIndex, reader);
		((PreparedStatement) this._stmt).setClob(parameterIndex, reader);
	}

	public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
		params.set(parameterIndex, inputStream);
		((PreparedStatement) this._stmt).setBlob(parameterIndex, inputStream);
	}

	public void setNClob(int parameterIndex, Reader reader) throws SQLException {
		params.set(parameterIndex, reader);
		((PreparedStatement) this._stmt).setNClob(parameterIndex, reader);
	}
}
