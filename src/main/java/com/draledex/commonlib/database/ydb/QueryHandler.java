package com.draledex.commonlib.database.ydb;

import com.draledex.commonlib.database.ydb.yrsutil.ResultSetHandler;
import com.draledex.commonlib.util.CloseUtil;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

/**
 * 파라미터가 있는 단순 쿼리수행 후 결과를 반환하는 클래스
 * 
 * 데이터를 가져오는 Utility 클래스
 * 특징:
 *  (1) 넘겨받은 DB connection 으로 쿼리를 수행한다.
 *  (2) ResultSetHandler 를 통해 쿼리수행 결과를 bean 객체로 매핑한다
 * 
 */
public final class QueryHandler{
	
	/** saves the query for debugging and executes it */
	public static final int TYPE_DEBUGABLE_EXECUTE = 1;
	
	/** logs the query and executes it */
	public static final int TYPE_DO_LOG_AND_EXECUTE = 2;
	
	/** logs the query but does not execute it */	
	public static final int TYPE_DO_LOG_AND_NO_EXECUTE = 3;
	
	/** not allow debug */
	public static final int TYPE_NO_DEBUG = 0;
	
	//////////////////////////////////////////////////////////////////////////////
		
	private static ResultSetHandler ms_rsHandler = ResultSetHandler.getInstance();

	/**
	 * 0 keeps no query state. 1 saves the last query for getQueryString. 2 also logs it before
	 * executing. 3 logs it and skips execution.
	 */
	private int m_handlerType;
	private QueryLogger m_queryLogger;
	
	// 실행되는 쿼리와 파라미터들
	private String m_sql;
	/**
	 * These hold only the most recent query of this instance. A handler shared between callers
	 * reports whichever query ran last.
	 */
	private Object[] m_arrParam;

	
	/** 
	 * 생성자.
	 * handlerType : NO_DEBUG
	 */
	public QueryHandler(){
		
		m_handlerType = TYPE_NO_DEBUG;
	}
	
	/**
	 * 생성자.
	 * handlerType - TYPE_DEBUGABLE_EXECUTE, TYPE_DO_LOG_AND_EXECUTE, TYPE_DO_LOG_AND_NO_EXECUTE
	 */	
	public QueryHandler(int handlerType){

		m_handlerType = handlerType;
	}

	/**
	 * 생성자.
	 * output type : QueryLogger
	 */	
	public QueryHandler(QueryLogger queryLogger){

		// Passing a logger implies type 2, so each query is logged and still executed.
		m_handlerType = TYPE_DO_LOG_AND_EXECUTE;		
		m_queryLogger = queryLogger;
	}

	/////////////////////////////////////////////////////////////////////////
	// excute update
	
	/**
	 * 파라미터 없는 쿼리: insert,update,delete 할때는 아래와 같이 쿼리수행결과를 int값으로 반환한다.
	 */
	public int executeUpdate(Connection conn, final String sql) throws SQLException{

		int ret;
		Statement stmt = null;
		
		// Saving has to happen before the type test, because the logging done there reads the
		// saved query and parameters.
		saveQueryState(sql, null);

		// 출력만을 할 경우
		if( testHandlerTypeAndProcessDebug() ) return -1;

		// In TYPE_DO_LOG_AND_NO_EXECUTE mode the method has already returned -1 without using the
		// connection.
		try {
			stmt = conn.createStatement();
			ret = stmt.executeUpdate(sql);
		} finally {
			// Only the statement is closed. conn stays open for the caller's further work or
			// transaction.
			CloseUtil.close(stmt);
		}
		return ret;
	}

	/**
	 * 파라미터 있는 쿼리: insert,update,delete 할때는 아래와 같이 쿼리수행결과를 int값으로 반환한다.
	 * 이 때 쿼리에서 "?" 로 변경되어야 하는 부분은 파라미터로 대치되어 쿼리가 실행된다.
	 */
	public int executeUpdate(Connection conn, final String sql, Object[] arrParam) throws SQLException{

		int ret;
		PreparedStatement pstmt = null;
		saveQueryState(sql, arrParam);
		
		// 출력만을 할 경우
		if( testHandlerTypeAndProcessDebug() ) return -1;
		
		try {
		    // 쿼리생성 
			pstmt = conn.prepareStatement( sql );
			// 파라미터 삽입
			setObjectArrayToPreparedStatement(pstmt, arrParam);
			
			// 쿼리실행
			ret = pstmt.executeUpdate();
		} finally {
			CloseUtil.close(pstmt);
		}
		
		return ret;
	}

	////////////////////////////////////////////////////////////////////////
	// Query to List
	
	/** 
	 * select 쿼리의 경우, 아래의 함수를 이용하여 쿼리의 결과인 rs 를 List로 변환하여 반환한다.
	 * 즉, result set의 각 row 를 bean 객체로 만들고, 그 bean을 리스트에 달아주면된다.
	 * 파라미터가 없다.
	 */
	public List executeToBeanList(Connection conn, final String sql, Class c) throws Exception{
		
		List ret;
		ResultSet rs = null;
		saveQueryState(sql, null);

		// 출력만을 할 경우
		if( testHandlerTypeAndProcessDebug() ) return null;

		// In TYPE_DO_LOG_AND_NO_EXECUTE mode every query method returns null before any statement
		// is created.
		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			ret = ms_rsHandler.rsToBeanList(rs, c);
		} finally {
			// Only the result set and statement are closed. conn stays open and belongs to the
			// caller.
			CloseUtil.close(new Object[]{rs, stmt});
		}
		return ret;
	}

	/**
	 * 쿼리의 파라미터 치환되면서 실행되는 것.
	 */
	public List executeToBeanList(Connection conn, final String sql, Object[] arrParam, Class c) throws Exception{
		
		List ret = null;
		ResultSet rs = null;
		saveQueryState(sql, arrParam);

		// 출력만을 할 경우
		if( testHandlerTypeAndProcessDebug() ) return null;

		PreparedStatement pstmt = null;
		try {
		    // 쿼리생성 
			pstmt = conn.prepareStatement( sql );
			// 파라미터 삽입
			setObjectArrayToPreparedStatement(pstmt, arrParam);
			// 쿼리실행
			rs = pstmt.executeQuery();
			
			// 변환
			ret = ms_rsHandler.rsToBeanList(rs, c);
		} finally {
			CloseUtil.close(new Object[]{rs, pstmt});
		}
		return ret;
	}

	/** 
	 * select 쿼리의 경우, 아래의 함수를 이용하여 쿼리의 결과인 rs 를 Bean 객체로 만들어서 반환한다.
	 * 즉, result set의 row 를 bean 객체화 시킨다.
	 * 파라미터가 없다.
	 */
	public Object executeToBean(Connection conn, final String sql, Class c) throws Exception{
		
		Object ret;
		ResultSet rs = null;
		saveQueryState(sql, null);

		// 출력만을 할 경우
		if( testHandlerTypeAndProcessDebug() ) return null;
		
		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			
			// 변환
			ret = ms_rsHandler.rsToBean(rs, c);
		} finally {
			CloseUtil.close(new Object[]{rs, stmt});
		}
		
		return ret;
	}

	/**
	 * 쿼리의 파라미터 치환되면서 실행되는 것.
	 */
	public Object executeToBean(Connection conn, final String sql, Object[] arrParam, Class c) throws Exception{
		
		Object ret = null;
		ResultSet rs = null;
		saveQueryState(sql, arrParam);

		// 출력만을 할 경우
		if( testHandlerTypeAndProcessDebug() ) return null;

		PreparedStatement pstmt = null;
		try {
		    // 쿼리생성 
			pstmt = conn.prepareStatement( sql );
			// 파라미터 삽입
			setObjectArrayToPreparedStatement(pstmt, arrParam);
			// 쿼리실행
			rs = pstmt.executeQuery();
			
			// 변환
			ret = ms_rsHandler.rsToBean(rs, c);
		} finally {
			CloseUtil.close(new Object[]{rs, pstmt});
		}
		return ret;
	}
	
	////////////////////////////////////////////////////////////////////////////////////
	// Query to Map

	/** 
	 * select 쿼리의 경우, 아래의 함수를 이용하여 쿼리의 결과인 rs 를 MapList로 변환하여 반환한다.
	 * 즉, result set의 각 row 를 Map 객체로 만들고, 그 Map을 리스트에 달아주면된다.
	 * 파라미터가 없다.
	 */
	public List executeToMapList(Connection conn, final String sql) throws Exception{
		
		List ret;
		ResultSet rs = null;
		saveQueryState(sql, null);

		// 출력만을 할 경우
		if( testHandlerTypeAndProcessDebug() ) return null;

		Statement stmt = null;
		try {
			stmt = conn.createStatement();		
			rs = stmt.executeQuery(sql);
			ret = ms_rsHandler.rsToStringMapList(rs);
		} finally {			
			CloseUtil.close(new Object[]{rs, stmt});
		}
		
		return ret;
	}

	/**
	 * 쿼리의 파라미터 치환되면서 실행되는 것.
	 */
	public List executeToMapList(Connection conn, final String sql, Object[] arrParam) throws Exception{
		
		List ret = null;
		ResultSet rs = null;
		saveQueryState(sql, arrParam);

		// 출력만을 할 경우
		if( testHandlerTypeAndProcessDebug() ) return null;

		PreparedStatement pstmt = null;
		
		try {
		    // 쿼리생성 
			pstmt = conn.prepareStatement( sql );
			// 파라미터 삽입
			setObjectArrayToPreparedStatement(pstmt, arrParam);
			// 쿼리실행
			rs = pstmt.executeQuery();
			
			// 변환
			ret = ms_rsHandler.rsToStringMapList(rs);
		} finally {
			CloseUtil.close(new Object[]{rs, pstmt});
		}
		return ret;
	}

	//////////////////////////////////////////////////////////////////////////////////////////

	/** 
	 * select 쿼리의 경우, 아래의 함수를 이용하여 쿼리의 결과인 rs 를 Map 객체로 만들어서 반환한다.
	 * 파라미터가 없다.
	 */
	public Map executeToMap(Connection conn, final String sql) throws Exception{
		
		Map ret;
		ResultSet rs = null;
		saveQueryState(sql, null);

		// 출력만을 할 경우
		if( testHandlerTypeAndProcessDebug() ) return null;

		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			
			// 변환
			ret = ms_rsHandler.rsToStringMap(rs);
		} finally {
			CloseUtil.close(new Object[]{rs, stmt});
		}
		
		return ret;
	}

	/**
	 * 쿼리의 파라미터 치환되면서 실행되는 것.
	 */
	public Map executeToMap(Connection conn, final String sql, Object[] arrParam) throws Exception {
		
		Map ret = null;
		ResultSet rs = null;
		saveQueryState(sql, arrParam);

		// 출력만을 할 경우
		if( testHandlerTypeAndProcessDebug() ) return null;

		PreparedStatement pstmt = null;
		try{
		    // 쿼리생성 
			pstmt = conn.prepareStatement( sql );
			// 파라미터 삽입
			setObjectArrayToPreparedStatement(pstmt, arrParam);
			// 쿼리실행
			rs = pstmt.executeQuery();
			
			// 변환
			ret = ms_rsHandler.rsToStringMap(rs);
		} finally {
			CloseUtil.close(new Object[]{rs, pstmt});
		}
		return ret;
	}
	
	///////////////////////////////////////////////////////////////////////////////////////
	// Query to StringArray

	/** 
	 * select 쿼리의 경우, 아래의 함수를 이용하여 쿼리의 결과인 rs 를 String Array 객체로 만들어서 반환한다.
	 * 파라미터가 없다.
	 */
	public String[] executeToStringArray(Connection conn, final String sql) throws Exception{
		
		String[] ret;
		ResultSet rs = null;
		saveQueryState(sql, null);

		// 출력만을 할 경우
		if( testHandlerTypeAndProcessDebug() ) return null;

		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			
			// 변환 
			ret = ms_rsHandler.rsToStringArray(rs);
		} finally {
			CloseUtil.close(new Object[]{rs, stmt});
		}
		
		return ret;
	}

	/**
	 * 쿼리의 파라미터 치환되면서 실행되는 것.
	 */
	public String[] executeToStringArray(Connection conn, final String sql, Object[] arrParam) throws Exception{
		
		String[] ret = null;	
		ResultSet rs = null;
		saveQueryState(sql, arrParam);

		// 출력만을 할 경우
		if( testHandlerTypeAndProcessDebug() ) return null;

		PreparedStatement pstmt = null;
		try {
		    // 쿼리생성 
			pstmt = conn.prepareStatement( sql );
			// 파라미터 삽입
			setObjectArrayToPreparedStatement(pstmt, arrParam);
			// 쿼리실행
			rs = pstmt.executeQuery();
			
			// 변환
			ret = ms_rsHandler.rsToStringArray(rs);
		} finally {
			CloseUtil.close(new Object[]{rs, pstmt});
		}
		
		return ret;
	}

	//////////////////////////////////////////////////////////////////////////////////////
	// Query to String

	/**
	 * return String from the ResultSet of the query
	 * 파라미터가 없다.
	 */
	public String executeToString(Connection conn, final String sql) throws Exception{
		
		String ret;
		ResultSet rs = null;
		saveQueryState(sql, null);

		// 출력만을 할 경우
		if( testHandlerTypeAndProcessDebug() ) return null;

		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			
			// 변환 
			ret = ms_rsHandler.rsToString(rs);
		} finally {
			CloseUtil.close(new Object[]{rs, stmt});
		}
		
		return ret;
	}

	/**
	 * return String from the ResultSet of the query with parameters
	 */	
	public String executeToString(Connection conn, final String sql, Object[] arrParam) throws Exception{
		
		String ret = null;	
		ResultSet rs = null;
		saveQueryState(sql, arrParam);

		// 출력만을 할 경우
		if( testHandlerTypeAndProcessDebug() ) return null;

		PreparedStatement pstmt = null;
		try {
		    // 쿼리생성 
			pstmt = conn.prepareStatement( sql );
			// 파라미터 삽입
			setObjectArrayToPreparedStatement(pstmt, arrParam);
			// 쿼리실행
			rs = pstmt.executeQuery();
			
			// 변환
			ret = ms_rsHandler.rsToString(rs);
		} finally {
			CloseUtil.close(new Object[]{rs, pstmt});
		}
		
		return ret;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////
	// Query to Integer Array
	
	/**
	 * return Integer array from the ResultSet of the query
	 * 파라미터가 없다.
	 */
	public Integer[] executeToIntegerArray(Connection conn, final String sql) throws Exception{
		
		Integer[] ret;
		ResultSet rs = null;
		saveQueryState(sql, null);

		// 출력만을 할 경우
		if( testHandlerTypeAndProcessDebug() ) return null;

		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			
			// 변환 
			ret = ms_rsHandler.rsToIntegerArray(rs);
		} finally {
			CloseUtil.close(new Object[]{rs, stmt});
		}
		
		return ret;
	}

	/**
	 * return Integer array from the ResultSet of the query with parameters
	 */		
	public Integer[] executeToIntegerArray(Connection conn, final String sql, Object[] arrParam) throws Exception{
		
		Integer[] ret = null;	
		ResultSet rs = null;
		saveQueryState(sql, arrParam);

		// 출력만을 할 경우
		if( testHandlerTypeAndProcessDebug() ) return null;

		PreparedStatement pstmt = null;
		try {
		    // 쿼리생성 
			pstmt = conn.prepareStatement( sql );
			// 파라미터 삽입
			setObjectArrayToPreparedStatement(pstmt, arrParam);
			// 쿼리실행
			rs = pstmt.executeQuery();
			
			// 변환
			ret = ms_rsHandler.rsToIntegerArray(rs);
		} finally {
			CloseUtil.close(new Object[]{rs, pstmt});
		}
		
		return ret;
	}

	//////////////////////////////////////////////////////////////////////////////////////
	// Query to Integer

	/**
	 * return Integer from the ResultSet of the query
	 * 파라미터가 없다.
	 */
	public Integer executeToInteger(Connection conn, final String sql) throws Exception{
		
		Integer ret;
		ResultSet rs = null;
		saveQueryState(sql, null);

		// 출력만을 할 경우
		if( testHandlerTypeAndProcessDebug() ) return null;

		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			
			// 변환 
			ret = ms_rsHandler.rsToInteger(rs);
		} finally {
			CloseUtil.close(new Object[]{rs,stmt});
		}
		
		return ret;
	}

	/**
	 * return Integer from the ResultSet of the query with parameters
	 */		
	public Integer executeToInteger(Connection conn, final String sql, Object[] arrParam) throws Exception{
		
		Integer ret = null;	
		ResultSet rs = null;
		saveQueryState(sql, arrParam);

		// 출력만을 할 경우
		if( testHandlerTypeAndProcessDebug() ) return null;

		PreparedStatement pstmt = null;
		
		try {
		    // 쿼리생성 
			pstmt = conn.prepareStatement( sql );
			// 파라미터 삽입
			setObjectArrayToPreparedStatement(pstmt, arrParam);
			// 쿼리실행
			rs = pstmt.executeQuery();
			
			// 변환
			ret = ms_rsHandler.rsToInteger(rs);
		} finally {
			CloseUtil.close(new Object[]{rs, pstmt});
		}
		
		return ret;
	}
	
	/////////////////////////////////////////////////////////////////////////////
	// util
	
	/**
	 * 쿼리와 파라미터를 출력한다.
	 */
	public void logQueryString(){

		// With a QueryLogger the text goes to its debug log. Otherwise it goes to standard output.
		if (m_queryLogger != null){
			m_queryLogger.logDebugQuery(getQueryString());
		} else {
			System.out.println("## SQL CALL : " + getQueryString());
		}

	}

	/** 
	 * 쿼리와 파라미터를 출력한다.
	 */	
	public void printQueryString() {
		printQueryString(System.out);
	}
	public void printQueryString(PrintStream out) {
		out.println(getQueryString());
	}

	/** 
	 * 쿼리와 파라미터를 string 으로 반환한다.
	 */		
	public String getQueryString() {
		// Returns an empty string when no SQL was saved, which is always the case under
		// TYPE_NO_DEBUG.
		if (m_sql == null || m_sql.length() < 1) return "";
		
		StringBuffer buff = new StringBuffer();
		int iPos2;
		int iPos = 0;
		int nParamIdx = 0;
		
		// "?" 자리에 파라미터 값을 차례로 넣는다
		while(m_arrParam != null && (iPos2 = m_sql.indexOf("?", iPos)) > -1){
			buff.append(m_sql.substring(iPos, iPos2));
			Object val = m_arrParam[nParamIdx++];
			String strSqlParam = "null";
			if (val != null) {				
				strSqlParam = val.toString();
				if (val instanceof String) strSqlParam = "'" + strSqlParam + "'";
			}
			buff.append(strSqlParam);
			
			iPos = iPos2+1;
		}
		
		buff.append(m_sql.substring(iPos));
		
		return buff.toString();
	}
	
	// 파라미터 저장
	private void saveQueryState(String sql, Object[] arrParam){
		
		// TYPE_NO_DEBUG (0) or a negative type saves nothing, so getQueryString then shows an
		// earlier query or an empty string.
		if (m_handlerType > 0) {
			m_sql = sql;
			m_arrParam = arrParam;
		}
	}

	// 실행 타입을 여기서 지역적으로 처리 (디버그버젼은 실행취소)
	// 로그타입과 디버깅테스트타입
	private boolean testHandlerTypeAndProcessDebug(){
		
		// Types 2 and 3 log the query. Any value above 3 also logs and then executes, because only
		// type 3 returns true below.
		if (m_handlerType > TYPE_DEBUGABLE_EXECUTE){
			logQueryString();
		}
		
		if (m_handlerType == TYPE_DO_LOG_AND_NO_EXECUTE){
			return true;
		} else {
			return false;
		}
	}
	
	// 파라미터를 순서대로 PreparedStatement 에 설정한다 (null 은 VARCHAR 형식의 NULL)
	private void setObjectArrayToPreparedStatement(PreparedStatement pstmt, Object[] params) throws SQLException{
		
		// params must not be null, and an empty array binds nothing. JDBC parameter indexes start
		// at 1, hence i+1.
		for (int i=0; i<params.length; i++){
			if (params[i] == null){
				// setNull needs a SQL type, so every null is bound as VARCHAR whatever the column
				// type is.
				pstmt.setNull(i+1, java.sql.Types.VARCHAR);
			} else {
				pstmt.setObject( i +1, params[i]);
			}
		}
	}
}
