package com.draledex.commonlib.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Each get...Connection call opens a new connection. The caller owns it and must release it, for
 * example through close(...).
 */
public class SimpleConnectionUtil {

	private static SimpleConnectionUtil sc = null;

	/**
	 * One flag per database kind, so each driver class is loaded at most once through these
	 * methods.
	 */
	private static boolean s_isFirstMSSQLRequest = true;
	private static boolean s_isFirstMySQLRequest = true;
	private static boolean s_isFirstOracleRequest = true;

	public static SimpleConnectionUtil getInstance() throws Exception {

		if (sc == null) {
			sc = new SimpleConnectionUtil();
		}

		return sc;

	}
	
	private SimpleConnectionUtil() throws Exception {
		
	}

	/**
	 * Loads the driver on the first request and opens a new connection
	 * @param ip db server ip address
	 * @param sid oracle sid
	 * @param user oracle user
	 * @param pw oracle pw
	 * @return Connection
	 * @throws Exception
	 */
	public Connection getOracleConnection(String ip, String sid, String user, String pw) throws Exception {

		if (s_isFirstOracleRequest) {
			// Loading the class registers the driver with DriverManager. The flag is cleared only
			// after this succeeds, so a failed load is tried again on the next call.
			Class.forName("oracle.jdbc.driver.OracleDriver").newInstance();
			s_isFirstOracleRequest = false;
		}

		StringBuffer strUrl = new StringBuffer();
		// Port 1521 is fixed. For example, ip "dbhost" and sid "ORCL" give
		// jdbc:oracle:thin:@dbhost:1521:ORCL.
		strUrl.append("jdbc:oracle:thin:@");
		strUrl.append(ip);
		strUrl.append(":1521:");
		strUrl.append(sid);
		
		return DriverManager.getConnection(strUrl.toString(), user, pw);
	}

	/**
	 * Takes a full JDBC URL, so host, port and options all come from the caller.
	 */
	public Connection getOracleConnection(String url, String user, String pw) throws Exception {

		if (s_isFirstOracleRequest) {
			Class.forName("oracle.jdbc.driver.OracleDriver").newInstance();
			s_isFirstOracleRequest = false;
		}

		return DriverManager.getConnection(url, user, pw);
	}

	/**
	 * Loads the driver on the first request and opens a new connection
	 *
	 * @param ip db server ip address
	 * @param database db name
	 * @param user mysql user
	 * @param pw mysql pw
	 * @return Connection
	 * @throws Exception
	 */
	public Connection getMySQLConnection(String ip, String database, String user,
			String pw) throws Exception {

		if (s_isFirstMySQLRequest) {
			Class.forName("org.gjt.mm.mysql.Driver").newInstance();
			s_isFirstMySQLRequest = false;
		}

		StringBuffer strUrl = new StringBuffer();
		strUrl.append("jdbc:mysql://");
		strUrl.append(ip);
		strUrl.append(":3306/");
		strUrl.append(database);
		// Opens with Unicode enabled and EUC-KR as the character encoding.
		strUrl.append("?useUnicode=true&characterEncoding=euckr");

		return DriverManager.getConnection(strUrl.toString(), user, pw);
	}

	public Connection getMySQLConnection(String url, String user, String pw) throws Exception {

		if (s_isFirstMySQLRequest) {
			Class.forName("org.gjt.mm.mysql.Driver").newInstance();
			s_isFirstMySQLRequest = false;
		}

		return DriverManager.getConnection(url, user, pw);
	}

	/**
	 * Loads the driver on the first request and opens a new connection
	 * @param ip db server ip address
	 * @param database db name
	 * @param user MSSQL user
	 * @param pw MSSQL pw
	 * @return Connection
	 * @throws Exception
	 */
	public Connection getMSSQLConnection(String ip, String database, String user,
			String pw) throws Exception {

		if (s_isFirstMSSQLRequest) {
			Class.forName("com.microsoft.jdbc.sqlserver.SQLServerDriver").newInstance();
			s_isFirstMSSQLRequest = false;
		}

		StringBuffer strUrl = new StringBuffer();
		strUrl.append("jdbc:Microsoft:sqlserver://");
		strUrl.append(ip);
		// Port 1433 is fixed. SelectMethod=cursor is passed in the URL along with the database
		// name.
		strUrl.append(":1433;SelectMethod=cursor;databasename=");
		strUrl.append(database);

		return DriverManager.getConnection(strUrl.toString(), user, pw);
	}

	public Connection getMSSQLConnection(String url, String user, String pw) throws Exception {

		if (s_isFirstMSSQLRequest) {
			Class.forName("com.microsoft.jdbc.sqlserver.SQLServerDriver").newInstance();
			s_isFirstMSSQLRequest = false;
		}

		return DriverManager.getConnection(url, user, pw);
	}

	/**
	 * Closes db resources
	 * @param stmt Statement db resource
	 * @param conn Connection db resource
	 */
	public void close(Statement stmt, Connection conn){
		close(stmt);
		close(conn);
	}
	
	/**
	 * Closes db resources
	 * @param rs ResultSet db resource
	 * @param stmt Statement db resource
	 * @param conn Connection db resource
	 */
	public void close(ResultSet rs, Statement stmt, Connection conn){
		// Closes the result set first, then the statement, then the connection. Each close is
		// null-checked and its SQLException only printed, so one failure does not stop the rest.
		close(rs);
		close(stmt);
		close(conn);
	}
	
	/**
	 * Closes db resources
	 * @param rs ResultSet db resource
	 * @param stmt Statement db resource
	 */
	public void close(ResultSet rs, Statement stmt){
		close(rs);
		close(stmt);
	}
	
	/**
	 * Close db resources
	 * @param conn
	 */
	public void close(Connection conn) {
		if (conn != null) {
			try {conn.close();} catch (SQLException e) {e.printStackTrace();}
		}
	}

	/**
	 * Close db resources
	 * @param stmt
	 */
	public void close(Statement stmt) {
		if (stmt != null) {
			try {stmt.close();} catch (SQLException e) {e.printStackTrace();}
		}
	}

	/**
	 * Close db resources
	 * @param rs
	 */
	public void close(ResultSet rs) {
		if (rs != null) {
			try {rs.close();} catch (SQLException e) {e.printStackTrace();}
		}
	}
}
