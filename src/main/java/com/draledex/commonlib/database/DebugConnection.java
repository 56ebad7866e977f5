/*
 * Wraps a JDBC connection so that statements made through createStatement() and
 * createStatement(type, concurrency) come back as DebugStatement. Those made through
 * prepareStatement(sql) and prepareStatement(sql, type, concurrency) come back as
 * DebugPreparedStatement. These wrappers receive this object and reach the raw connection through
 * getConnection. The other statement overloads, and every prepareCall, return the driver's object
 * directly. commit is timed and logged at debug level, and lease records a timestamp that
 * getLastUse exposes. The remaining methods delegate to the wrapped connection, except the type
 * map, which is not passed through.
 */
package com.draledex.commonlib.database;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLClientInfoException;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import org.apache.log4j.Logger;

public class DebugConnection implements Connection {
	private static Logger _logger = Logger.getLogger(DebugConnection.class);
	/**
	 * Shared by all instances: each construction takes the current value as _id and then
	 * increments it, so ids run 0, 1, 2 in creation order.
	 */
	private static long _instanceCount = 0;
	protected long _id = _instanceCount++;

	private Connection _conn;
	/**
	 * Milliseconds of the last lease call; it stays 0 until lease is first called.
	 */
	private long _timestamp;

	public DebugConnection(Connection conn) {
		_conn = conn;
		_timestamp = 0;
	}

	public void lease() throws SQLException {
		_timestamp = System.currentTimeMillis();
	}

	/**
	 * Empty hook that close runs after closing the wrapped connection; a subclass can override it
	 * to react to the close.
	 */
	protected void expireLease() {
	}

	/**
	 * Returns false when the wrapped connection reports itself closed or when isClosed itself
	 * throws; otherwise true.
	 */
	public boolean validate() {
		try {
			if (_conn.isClosed())
				return false;
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	public long getLastUse() {
		return _timestamp;
	}

	public void close() throws SQLException {
		// If the underlying close throws, expireLease is never reached.
		_conn.close();
		expireLease();
	}

	/**
	 * Gives the statement wrappers the raw connection, on which they create the driver statements
	 * they delegate to.
	 */
	protected Connection getConnection() {
		return _conn;
	}

	public PreparedStatement prepareStatement(String sql) throws SQLException {
		// The returned wrapper records each bound value and logs the SQL with those values filled
		// in.
		return new DebugPreparedStatement(this, sql);
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		return new DebugPreparedStatement(this, sql, resultSetType, resultSetConcurrency);
	}

	public CallableStatement prepareCall(String sql) throws SQLException {
		// Callable statements come back unwrapped, so their executions are not logged.
		return _conn.prepareCall(sql);
	}

	public Statement createStatement() throws SQLException {
		return new DebugStatement(this);
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		return new DebugStatement(this, resultSetType, resultSetConcurrency);
	}

	public String nativeSQL(String sql) throws SQLException {
		return _conn.nativeSQL(sql);
	}

	public void setAutoCommit(boolean autoCommit) throws SQLException {
		_conn.setAutoCommit(autoCommit);
	}

	public boolean getAutoCommit() throws SQLException {
		return _conn.getAutoCommit();
	}

	public void commit() throws SQLException {
		long start = System.currentTimeMillis();
		// The log line is written in finally, so a failed commit is still logged, as in "[Q]
		// commit(12 ms elapsed.)", with the time until the failure.
		try {
			_conn.commit();
		} finally {
			if (_logger.isDebugEnabled()) {
				StringBuffer sb = new StringBuffer();
				sb.append("[Q] ");
				sb.append("commit");
				sb.append('(').append(String.valueOf(System.currentTimeMillis() - start)).append(" ms elapsed.)");
				_logger.debug(sb.toString());
			}
		}
	}

	public void rollback() throws SQLException {
		// Unlike commit, rollback is neither timed nor logged.
		_conn.rollback();
	}

	public boolean isClosed() throws SQLException {
		return _conn.isClosed();
	}

	public DatabaseMetaData getMetaData() throws SQLException {
		return _conn.getMetaData();
	}

	public void setReadOnly(boolean readOnly) throws SQLException {
		_conn.setReadOnly(readOnly);
	}

	public boolean isReadOnly() throws SQLException {
		return _conn.isReadOnly();
	}

	public void setCatalog(String catalog) throws SQLException {
		_conn.setCatalog(catalog);
	}

	public String getCatalog() throws SQLException {
		return _conn.getCatalog();
	}

	public void setTransactionIsolation(int level) throws SQLException {
		_conn.setTransactionIsolation(level);
	}

	public int getTransactionIsolation() throws SQLException {
		return _conn.getTransactionIsolation();
	}

	public SQLWarning getWarnings() throws SQLException {
		return _conn.getWarnings();
	}

	public void clearWarnings() throws SQLException {
		_conn.clearWarnings();
	}

	public void setHoldability(int arg0) throws SQLException {
		_conn.setHoldability(arg0);
	}

	public int getHoldability() throws SQLException {
		return _conn.getHoldability();
	}

	public Savepoint setSavepoint() throws SQLException {
		return _conn.setSavepoint();
	}

	public Savepoint setSavepoint(String arg0) throws SQLException {
		return _conn.setSavepoint(arg0);
	}

	public void rollback(Savepoint arg0) throws SQLException {
		_conn.rollback(arg0);
	}

	public void releaseSavepoint(Savepoint arg0) throws SQLException {
		_conn.releaseSavepoint(arg0);
	}

	/**
	 * This overload returns the driver statement itself, so statements made through it are neither
	 * timed nor logged.
	 */
	public Statement createStatement(int arg0, int arg1, int arg2) throws SQLException {
		return _conn.createStatement(arg0, arg1, arg2);
	}

	public PreparedStatement prepareStatement(String arg0, int arg1, int arg2, int arg3) throws SQLException {
		return _conn.prepareStatement(arg0, arg1, arg2, arg3);
	}

	public CallableStatement prepareCall(String arg0, int arg1, int arg2, int arg3) throws SQLException {
		return _conn.prepareCall(arg0, arg1, arg2, arg3);
	}

	public PreparedStatement prepareStatement(String arg0, int arg1) throws SQLException {
		return _conn.prepareStatement(arg0, arg1);
	}

	public PreparedStatement prepareStatement(String arg0, int[] arg1) throws SQLException {
		return _conn.prepareStatement(arg0, arg1);
	}

	public PreparedStatement prepareStatement(String arg0, String[] arg1) throws SQLException {
		return _conn.prepareStatement(arg0, arg1);
	}

	@Override
	public CallableStatement prepareCall(String arg0, int arg1, int arg2) throws SQLException {
		return _conn.prepareCall(arg0, arg1, arg2);
	}

	/**
	 * The type map is not passed through: getTypeMap returns null and setTypeMap ignores its
	 * argument.
	 */
	@Override
	public Map getTypeMap() {
		return null;
	}

	@Override
	public void setTypeMap(Map arg0) throws SQLException {
	}

	public Clob createClob() throws SQLException {
		return _conn.createClob();
	}

	public Blob createBlob() throws SQLException {
		return _conn.createBlob();
	}

	public NClob createNClob() throws SQLException {
		return _conn.createNClob();
	}

	public SQLXML createSQLXML() throws SQLException {
		return _conn.createSQLXML();
	}

	public boolean isValid(int timeout) throws SQLException {
		return _conn.isValid(timeout);
	}

	public void setClientInfo(String name, String value) throws SQLClientInfoException {
		_conn.setClientInfo(name, value);
	}

	public void setClientInfo(Properties properties) throws SQLClientInfoException {
		_conn.setClientInfo(properties);
	}

	public String getClientInfo(String name) throws SQLException {
		return _conn.getClientInfo(name);
	}

	public Properties getClientInfo() throws SQLException {
		return _conn.getClientInfo();
	}

	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		return _conn.createArrayOf(typeName, elements);
	}

	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		return _conn.createStruct(typeName, attributes);
	}

	public void setSchema(String schema) throws SQLException {
		_conn.setSchema(schema);
	}

	public String getSchema() throws SQLException {
		return _conn.getSchema();
	}

	public void abort(Executor executor) throws SQLException {
		_conn.abort(executor);
	}

	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
		_conn.setNetworkTimeout(executor, milliseconds);
	}

	public int getNetworkTimeout() throws SQLException {
		return _conn.getNetworkTimeout();
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		// A request for an interface this wrapper implements, such as Connection, returns the
		// wrapper itself; any other interface is resolved by the wrapped connection.
		return iface.isInstance(this) ? iface.cast(this) : _conn.unwrap(iface);
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this) || _conn.isWrapperFor(iface);
	}
}
