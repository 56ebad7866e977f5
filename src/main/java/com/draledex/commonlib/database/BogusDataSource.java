/*
 * Pooled data source that wraps each connection in DebugConnection when debug logging is enabled
 * for this class at the moment of the call, so statements and commits can be timed and logged.
 * Otherwise it returns the pooled connection unwrapped.
 */
package com.draledex.commonlib.database;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BogusDataSource extends BasicDataSource {
	private static Log log = LogFactory.getLog(BogusDataSource.class);

	public BogusDataSource() {
		super();
	}

	public Connection getConnection() throws SQLException {
		Connection conn = super.getConnection();

		if (log.isDebugEnabled()) {
			conn = new DebugConnection(conn);
		}

		return conn;
	}

	public Connection getConnection(String username, String password) throws SQLException {
		Connection conn = super.getConnection(username, password);

		if (log.isDebugEnabled()) {
			conn = new DebugConnection(conn);
		}

		return conn;
	}
}
