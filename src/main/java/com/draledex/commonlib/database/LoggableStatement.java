package com.draledex.commonlib.database;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A prepared statement on any connection that can give its SQL with the bound values filled in
 * (getQueryString).
 */
public class LoggableStatement extends DebugPreparedStatement {
	public LoggableStatement(Connection conn, String sql) throws SQLException {
		super(new DebugConnection(conn), sql);
	}
}
