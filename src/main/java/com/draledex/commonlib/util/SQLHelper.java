/*
 * Builds SQL text fragments and dialect-specific paging wrappers, and closes JDBC resources. A
 * static initializer picks the dialect once, from the DB_DRIVER key of the "db" resource bundle.
 * The clause builders return strings that start with AND, for appending to an existing WHERE
 * clause, and return null when their inputs are unassigned. The makePagingQuery variants wrap a
 * caller's SELECT so that each row also carries TOTALRECORDCOUNT. Some MSSQL wrappers repeat the
 * original query text, so callers copy their bind values with getParamListForPagingQuery or
 * setObjectForPagingQuery to keep parameter positions aligned.
 */
package com.draledex.commonlib.util;

import com.draledex.commonlib.database.LoggableStatement;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ResourceBundle;

public class SQLHelper {
	
	/**
	 * Dialect codes stored in s_curDBType. Oracle is code 1 and is also the fallback branch in
	 * every switch below.
	 */
	private static final short DB_TYPE_MSSQL = 2;
	private static final short DB_TYPE_MYSQL = 3;
	private static final short DB_TYPE_ORACLE = 1;
	public static final String TOTAL_RECORD_COUNT_COLUMN = "TOTALRECORDCOUNT";
	/**
	 * Passing this as pageSize makes the Oracle and MySQL paging builders return the SQL
	 * unchanged, so the full list is fetched.
	 */
	public static final int TOTAL_GET_LIST_PAGE_SIZE = -1;
	
	/**
	 * Starts as the Oracle function; the static block replaces it for MSSQL and MySQL drivers, and
	 * getCurrentDateFunction() returns it.
	 */
	public static String DATE_METHOD = "SYSDATE";

	/**
	 * Starts at the Oracle code. Only the static block changes it, so a driver name not starting
	 * with com.microsoft or com.mysql keeps Oracle syntax everywhere.
	 */
	private static short s_curDBType = 1;
	static {
		// Any exception reading the bundle or key is swallowed, leaving the Oracle defaults in
		// both s_curDBType and DATE_METHOD.
		try {
			String driverName = ResourceBundle.getBundle("db").getString("DB_DRIVER");
			if(driverName.startsWith("com.microsoft")) {
				SQLHelper.s_curDBType = DB_TYPE_MSSQL;
				DATE_METHOD = "GETDATE()";
			} else if(driverName.startsWith("com.mysql")) {
				SQLHelper.s_curDBType = DB_TYPE_MYSQL;
				DATE_METHOD = "NOW()";
			}
		} catch(Exception e) {
		}
	}

	/**
     * 전체 쿼리문의 Parameter List를 배열로 받아서 콘솔에 출력한다. 
     * 
     * @param   sql			  원본 쿼리문
     * @param   paramList     원본 쿼리문 Parameter List Array
     */
	public static void printSql(String sql, Object[] paramList) {
		
		System.out.println(getQueryString(sql, paramList));
	}
	
	/**
     * 전체 쿼리문의 Parameter List를 배열로 받아서 실행시켜야될 쿼리 문자열을 돌려준다. (디버깅 등에 사용) 
     * 
     * @param   sql			  원본 쿼리문
     * @param   paramList     원본 쿼리문 Parameter List Array
     * @return				  파라미터가 채워진 쿼리 문자열
     */
	public static String getQueryString(String sql, Object[] paramList) {
		
		// A null or empty query yields "" without touching paramList.
		if(sql == null || sql.length() < 1) return "";
		StringBuffer result = new StringBuffer();
		int loc = 0;
		int searchPos = 0;
		int i = 0;
		
		while(true) {
			// Each ? found consumes the next element of paramList in order, and the text between
			// placeholders is copied verbatim. paramList therefore needs at least as many entries
			// as there are ? characters, including any inside literals or comments.
			loc = sql.indexOf("?", searchPos);
			if(loc > -1) {
				result.append(sql.substring(searchPos, loc));
				searchPos = loc+1;
			} else {
				result.append(sql.substring(searchPos));
				break;
			}
			// Null elements print as the bare word null. String values are wrapped in single
			// quotes without escaping, and other objects use toString(). For example, "a=? and
			// b=?" with {"x", 5} gives "a='x' and b=5".
			String tmpParam = "null";
			if(paramList[i] != null) {
				tmpParam = paramList[i].toString();
				if(paramList[i] instanceof String) tmpParam =  new StringBuffer().append("'").append(tmpParam).append("'").toString();
			}
			result.append(tmpParam);
			i++;
		}
		
		return result.toString();
	}
	
	/**
	 * ORDER BY 절의 SQL문을 생성해 돌려준다.
	 * 
	 * @param orderColumn	쿼리 ORDER BY 절 컬럼명
	 * @param orderType		쿼리 ORDER BY 절 정렬 방식
	 * @return				ORDER BY 절의 SQL문
	 */
	public static String getOrderClause(String orderColumn, String orderType) throws Exception {
		
		// Returns null unless both parts are assigned, so callers must handle null before
		// concatenating. Both values are appended as given.
		if( !StringUtil.isAssigned(orderColumn) || !StringUtil.isAssigned(orderType) ) return null;
		
		StringBuffer result = new StringBuffer();
		result.append(" ORDER BY ").append(orderColumn).append(" ").append(orderType);
		
		return result.toString();
	}
	
	/**
	 * SearchClause를 생성해 돌려준다.
	 * 
	 * @param searchColumn	쿼리 검색 대상 컬럼명
	 * @param searchValue	검색 값
	 * @return				SearchClause
	 */
	public static String getSearchClause(String searchColumn, String searchValue) throws Exception {
		
		// The value goes through escapeLiteral and is wrapped in % wildcards, which gives a
		// substring match; the column name is appended as given. For example, O'Neil on Oracle
		// gives " AND NAME LIKE '%O''Neil%' ".
		if( !StringUtil.isAssigned(searchColumn) || !StringUtil.isAssigned(searchValue) ) return null;
		
		StringBuffer result = new StringBuffer();
		result.append(" AND ").append(searchColumn).append(" LIKE '%").append(escapeLiteral(searchValue)).append("%' ");
		
		return result.toString();
	}
	
	/**
	 * From To 사이값으로 검색하는 Clause를 생성해 돌려준다.
	 * 
	 * @param searchColumn	쿼리 검색 대상 컬럼명
	 * @param fromValue		From
	 * @param toValue		To
	 * @return				Between Clause
	 */
	public static String getBetweenClause(String searchColumn, String fromValue, String toValue) throws Exception {
		
		// Only the two bounds are checked here. Both are escaped and compared as quoted string
		// literals, and BETWEEN includes both ends.
		if( !StringUtil.isAssigned(fromValue) || !StringUtil.isAssigned(toValue) ) return null;
		
		StringBuffer result = new StringBuffer();
		result.append(" AND ").append(searchColumn).append(" BETWEEN '").append(escapeLiteral(fromValue)).append("' AND '").append(escapeLiteral(toValue)).append("'");
		
		return result.toString();
	}
	
	// CLOB컬럼 검색
	public static String getLongDataSearchClause(String searchColumn, String searchValue) throws Exception {
		
		// Builds a CONTAINS predicate with the escaped value wrapped in %, keeping rows where
		// CONTAINS returns more than zero.
		if( !StringUtil.isAssigned(searchColumn) || !StringUtil.isAssigned(searchValue) ) return null;
		
		StringBuffer result = new StringBuffer();
		result.append(" AND CONTAINS(").append(searchColumn).append(", '%").append(escapeLiteral(searchValue)).append("%') > 0");
		
		return result.toString();
	}
	
	/**
	 * 쿼리문의 IN 절을 생성해 돌려준다.
	 * 
	 * @param searchColumn	쿼리 검색 대상 컬럼명
	 * @param searchValue	검색 값들
	 * @return				IN 절
	 */
	public static String getInClause(String searchColumn, String[] searchValue) {
		
		// Each element is escaped, single-quoted and comma-separated. For example, {"A","B"} on
		// column C gives " AND C IN (  'A'  ,  'B'  ) ".
		if( AssignChecker.isEmpty(searchColumn) || AssignChecker.isEmpty(searchValue) ) return null;
		
		StringBuffer result = new StringBuffer();
		result.append( new StringBuffer().append(" AND ").append(searchColumn).append(" IN ( ") );
		
		for(int i = 0; i < searchValue.length; i++) {
			result.append( new StringBuffer().append(" '").append(escapeLiteral(searchValue[i])).append("' ") );
			if(i < searchValue.length-1) result.append(" , ");
		}
		result.append( new StringBuffer().append(" ) ") );
		
		return result.toString();
	}
	
	/**
	 * 쿼리문의 IN 절을 생성해 돌려준다.
	 * 
	 * @param searchColumn	쿼리 검색 대상 컬럼명
	 * @param searchValue	검색 값들
	 * @return				IN 절
	 */
	public static String getInClause(String searchColumn, int[] searchValue) {
		
		// Numeric variant: the values are appended without quotes or escaping, and a null or empty
		// array returns null.
		if( AssignChecker.isEmpty(searchColumn) || searchValue == null || searchValue.length < 1 ) return null;
		
		StringBuffer result = new StringBuffer();
		result.append( new StringBuffer().append(" AND ").append(searchColumn).append(" IN ( ") );
		
		for(int i = 0; i < searchValue.length; i++) {
			result.append( new StringBuffer().append(" ").append(searchValue[i]).append(" ") );
			if(i < searchValue.length-1) result.append(" , ");
		}
		result.append( new StringBuffer().append(" ) ") );
		
		return result.toString();
	}
	
	
	/**
	 * Paging을 위한 가공을 거친 쿼리문을 돌려준다.
	 * 모든 쿼리에 Paging 기능을 부여하고자 할 때 사용한다.
	 * 
	 * @param sql				쿼리문
	 * @param currentPage		현재 페이지
	 * @param pageSize			페이지 당 레코드 수
	 * @return					처리가 끝난 쿼리문
	 */
	public static String makePagingQuery(String sql, int currentPage, int pageSize) {
		String pagingQuery = null;
		
		// Chooses the wrapper from the dialect detected at class load; any code other than MSSQL
		// or MySQL gets the Oracle form.
		switch(s_curDBType) {
			case DB_TYPE_MSSQL :
				pagingQuery = makePagingQueryForMSSQL(sql, currentPage, pageSize);
				break;
				
			case DB_TYPE_MYSQL :
				pagingQuery = makePagingQueryForMYSQL(sql, currentPage, pageSize);
				break;
	
			default :
				pagingQuery = makePagingQueryForOracle(sql, currentPage, pageSize);
				break;
		}
		
		return pagingQuery;
	}

	/**
	 * Paging을 위한 가공을 거친 쿼리문을 돌려준다.
	 * 
	 * @param sql				쿼리문
	 * @param currentPage		현재 페이지
	 * @param pageSize			페이지 당 레코드 수
	 * @return					처리가 끝난 쿼리문
	 */
	public static String makePagingQuery2(String sql, int currentPage, int pageSize) {
		String pagingQuery = null;
		// Only MSSQL uses the single-SELECT NOT IN variant; every other dialect gets the same
		// result as makePagingQuery.
		if(s_curDBType == DB_TYPE_MSSQL)	pagingQuery = makePagingQueryForMSSQL2(sql, currentPage, pageSize);
		else								pagingQuery = makePagingQuery(sql, currentPage, pageSize);
		return pagingQuery;
	}

	/**
	 * Paging을 위한 가공을 거친 쿼리문을 돌려준다.
	 * 
	 * @param sql				쿼리문
	 * @param currentPage		현재 페이지
	 * @param pageSize			페이지 당 레코드 수
	 * @return					처리가 끝난 쿼리문
	 */
	public static String makePagingQuery3(String sql, int currentPage, int pageSize) {
		String pagingQuery = null;
		// Only MSSQL uses the ROW_NUMBER variant; every other dialect gets the same result as
		// makePagingQuery.
		if(s_curDBType == DB_TYPE_MSSQL)	pagingQuery = makePagingQueryForMSSQL3(sql, currentPage, pageSize);
		else								pagingQuery = makePagingQuery(sql, currentPage, pageSize);
		return pagingQuery;
	}
	
	// Paging을 위한 쿼리문 가공
	private static String makePagingQueryForMSSQL3(String sql, int currentPage, int pageSize) {
		
		// MSSQL은 RowNum을 따로 제공하지 않기 때문에 ROW_NUMBER()를 써야함. 쿼리에 어떤 필드를 사용해 순번을 정할지 알려야 함
		StringBuffer resultBuffer = new StringBuffer();
		// The wrapped copies come from an uppercased copy of the query. The ordering column comes
		// from StringUtil.getCutLastString(sql, "ORDER BY ", ""); if that is empty, it comes from
		// the text between the first [ and the first ].
		String _sql = sql.toUpperCase();
		String uniqField = StringUtil.getCutLastString(sql,"ORDER BY ","");
		uniqField = StringUtil.isEmpty(uniqField) ?  sql.substring( sql.indexOf("[") + 1, sql.indexOf("]") ) : uniqField;
		String statment = "";
		
		// Window bounds: page 3 with 10 rows per page gives rown1 = 30 and rown2 = 21, so rows 21
		// to 30 are kept.
		int rown1 = currentPage * pageSize;
		int rown2 = rown1 - pageSize + 1;
		// TOP 100 percent on the first SELECT lets SQL Server accept an ORDER BY inside the
		// derived table.
		String subQr =_sql.replaceFirst("SELECT", "SELECT TOP 100 percent ");
		
		// The query text appears twice: once for the count and once for numbering. The output
		// rownum counts down: with 45 rows in total, rown 21 gets rownum 25.
		statment = " SELECT TOP 100 percent *, (A.TOTALRECORDCOUNT - A.rown)+1 AS rownum FROM ( "
				    +" select A.*, (select count(*) from ( "+subQr+" ) LISTTOTAL) AS TOTALRECORDCOUNT from "
				    +new StringBuffer(" ( select ROW_NUMBER() OVER(ORDER BY ").append(uniqField).append(") AS rown, ").toString()
				    +new StringBuffer(" A.* FROM ( ").append(subQr).append(") A ").toString()
				    +new StringBuffer(" ) A where rown between ").append(rown2).append(" and ").append(rown1).append(" ").toString()	
				    +" ) A order by A.rown ";
	
		return resultBuffer.append(statment).toString();
	}

	// Paging을 위한 쿼리문 가공
	private static String makePagingQueryForOracle(String sql, int currentPage, int pageSize) {
		
		// S and E wrap an expression as to_char(rownum+R-1) for the TOTALRECORDCOUNT column.
		String S ="to_char(";
		String E = "+R-1) as ";
		if (pageSize != TOTAL_GET_LIST_PAGE_SIZE){
			int rown1 = currentPage * pageSize;		
			StringBuffer result = new StringBuffer();
			// The innermost query numbers rows R = 1..N in the original order and sorts them R
			// descending. The middle query's rownum follows that order, so the row with R = k gets
			// rownum N-k+1, and rownum+R-1 equals N on every row. For example, with N = 45, the
			// row R = 45 gets 1+45-1 and the row R = 1 gets 45+1-1, both 45. The outer filter
			// keeps rows R from rown1-pageSize+1 to rown1, for example 11 to 20 for page 2 of size
			// 10.
			result.append( new StringBuffer().append(" ) a order by R desc ) a order by R) where R between to_number( ").append(rown1-pageSize+1).append(" ) and to_number( ").append(rown1).append(" ) ") );
			StringBuffer Q1 = new StringBuffer().append(" select * from (");
			StringBuffer Q2 = new StringBuffer().append(" select a.*, ").append(S+"rownum"+E+TOTAL_RECORD_COUNT_COLUMN).append(" from ( select a.*, rownum R from ( ");
			return  Q1.append(Q2).append(sql).append(result).toString();	
		}else{
			return sql;
		}	
	}
	
	
	// Paging을 위한 쿼리문 가공
	private static String makePagingQueryForMSSQL(String sql, int currentPage, int pageSize) {
		// Lowercase "select " is normalised first so that every "SELECT " occurrence, including
		// those in subqueries, gets TOP 100 percent.
		sql = sql.replaceAll("select ", "SELECT ").replaceAll("SELECT ", "SELECT TOP 100 percent ");
		String uniqField = "";		
		try {
			uniqField = sql.substring( sql.indexOf("[") + 1, sql.indexOf("]") );
			if( uniqField.indexOf(".") > -1 ) uniqField = uniqField.substring(uniqField.indexOf(".") + 1);
		} catch(IndexOutOfBoundsException e) {
			throw new RuntimeException("/*[uniqField]*/\uac00 \ucffc\ub9ac\uc5d0 \ud3ec\ud568\ub418\uc5b4 \uc788\uc5b4\uc57c \ud569\ub2c8\ub2e4.");
		}
				
		StringBuffer result=new StringBuffer();		
		// The page is taken with NOT IN: the first pageSize rows whose key is not among the first
		// (currentPage-1)*pageSize keys. Page 3 of size 10 excludes TOP 20, and page 1 excludes
		// TOP 0, which is nothing. The query text appears three times, which is why MSSQL bind
		// values are tripled.
		result.append(new StringBuffer().append("SELECT TOP ").append(pageSize).append(" ").toString());
		result.append(new StringBuffer().append("( SELECT COUNT(*) FROM ( ").append(sql).append(" ) LISTTOTAL ) ").append(TOTAL_RECORD_COUNT_COLUMN).append(", ").toString()); 
		result.append("LISTING2.* FROM ( ").append(sql).append(") LISTING2 ");
		result.append(new StringBuffer().append("WHERE LISTING2.").append(uniqField).append(" NOT IN ( ").toString());
		result.append(new StringBuffer().append("SELECT TOP ").append((currentPage-1)*pageSize).append(" ").toString());
		result.append(new StringBuffer().append("LISTING1.").append(uniqField).append(" FROM ( ").toString());
		result.append(sql).append(") LISTING1 ").append(") ");
		
		return result.toString();
	}
	
	
	
	// Paging을 위한 쿼리문 가공
	private static String makePagingQueryForMSSQL2(String sql, int currentPage, int pageSize) {		
		// Accepts only a single-SELECT statement, and its output replaces the original SELECT
		// keyword with a new head. The key column comes from the first [...] in the uppercased
		// text and is used unqualified.
		if(AssignChecker.isEmpty(sql))	throw new RuntimeException("SQL\ubb38\uc774 \uc62c\ubc14\ub974\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4");
		
		String ucaseSql = sql.toUpperCase();
		String uniqField = "";		
		try {
			uniqField = ucaseSql.substring( ucaseSql.indexOf("[") + 1, ucaseSql.indexOf("]") );
		} catch(IndexOutOfBoundsException e) {
			throw new RuntimeException("/*[uniqField]*/\uac00 \ucffc\ub9ac\uc5d0 \ud3ec\ud568\ub418\uc5b4 \uc788\uc5b4\uc57c \ud569\ub2c8\ub2e4.");
		}
		int searchPos = ucaseSql.indexOf("SELECT");
		if(searchPos < 0)		throw new RuntimeException("SELECT\ubb38\uc774 \uc544\ub2d9\ub2c8\ub2e4");		
		
		// Six is the length of "SELECT". head covers everything up to and including the first
		// SELECT, and is dropped from ucaseSql on the next line.
		searchPos = searchPos + 6;
		StringBuffer head = new StringBuffer().append(ucaseSql.substring(0, searchPos));
		ucaseSql = ucaseSql.substring( head.length() );
		// A second SELECT anywhere after the first one, such as a subquery, is rejected.
		if(ucaseSql.indexOf("SELECT") > -1)		throw new RuntimeException("\uc11c\ube0c\ucffc\ub9ac\ub294 \uc9c0\uc6d0\ud558\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4");
		
		StringBuffer tail = new StringBuffer();
		// tail keeps the ORDER BY clause, if present, and ucaseSql keeps the rest.
		searchPos = ucaseSql.indexOf("ORDER BY");
		if(searchPos < 0)	tail.append("");
		else {
			tail.append(" ").append(ucaseSql.substring(searchPos));
			ucaseSql = ucaseSql.substring(0, searchPos);
		}
		// body runs from the first FROM to the end of the statement. Without a FROM, indexOf
		// returns -1 and substring throws StringIndexOutOfBoundsException.
		StringBuffer body = new StringBuffer().append( ucaseSql.substring(ucaseSql.indexOf("FROM")) );
		
		String additionalSql = " AND ";
		// Chooses WHERE or AND, so the NOT IN condition joins the statement's own filter.
		if(ucaseSql.indexOf("WHERE") < 0)		additionalSql = " WHERE ";
		
		// tail is emitted twice below, once inside the NOT IN subquery and once at the end, so a ?
		// in it would be bound at two positions.
		if(tail.indexOf("?") > -1) throw new RuntimeException("ORDER BY \uc808\uc5d0\ub294 \ud30c\ub77c\ubbf8\ud130\ub97c \ub123\uc744 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4");
		
		StringBuffer result = new StringBuffer();
		result.append(new StringBuffer().append("SELECT TOP ").append(pageSize).append(" ").toString());
		result.append(new StringBuffer().append("( SELECT COUNT(*) ").append(body).append(" ) ").append(TOTAL_RECORD_COUNT_COLUMN).append(", ").toString());
		result.append(ucaseSql);
		result.append(new StringBuffer().append(additionalSql).append(" ").append(uniqField).append(" NOT IN ( ").toString());
		result.append(new StringBuffer().append("SELECT TOP ").append((currentPage-1)*pageSize).append(" ").toString());
		result.append(new StringBuffer().append(uniqField).append(" ").append(body).append(tail.toString()).toString()).append(") ");
		result.append(tail.toString());
		
		return result.toString();
	}
	
		
	// Paging을 위한 쿼리문 가공	
	public static String makePagingQueryForMYSQL(String sql, int currentPage, int pageSize) {
		// @RNUM 변수로 행 번호를 매긴다
		int startCount = (currentPage-1)*pageSize;

		if (pageSize != TOTAL_GET_LIST_PAGE_SIZE){
			
			// The user variable @RNUM numbers the rows; the derived table (SELECT @RNUM:=0) R
			// resets it to zero for each execution. The count subquery repeats the original query
			// text.
			StringBuffer Q1 = new StringBuffer().append(" SELECT (@RNUM:=@RNUM+1) AS r, ");		
			Q1.append(" (select count(*) from (").append(sql).append(") total) as ").append(TOTAL_RECORD_COUNT_COLUMN).append(",a.* ");
			Q1.append("FROM (SELECT @RNUM:=0) R,( ");
			StringBuffer Q2 = new StringBuffer().append(" ) a order by R limit ").append(new Integer(startCount).toString()).append(",").append(new Integer(pageSize).toString());
			return  Q1.append(sql).append(Q2).toString();		
		}else{
			return sql;
		}
	}
	
	// limit count 
	public static String setRestrictCount(int rownCount){
		// Reads the driver name from the bundle on every call rather than using s_curDBType, so a
		// missing bundle or key throws here instead of being swallowed. The Oracle form is a WHERE
		// predicate, while the other two are clauses appended to the statement.
		if(ResourceBundle.getBundle("db").getString("DB_DRIVER").startsWith("com.microsoft")){
			return " OFFSET 0 ROWS FETCH NEXT " +rownCount + " ROWS ONLY";
		}else{
			if(ResourceBundle.getBundle("db").getString("DB_DRIVER").startsWith("com.mysql")){
				return " limit " +rownCount;				
			}
		}	
		return " ROWNUM <= " +rownCount;
	}
	
	// 쿼리에 /*[컬럼]*/ 으로 지정된 컬럼 기준으로 전체 건수를 조회한다.
	public static int getTotalRowCount(Connection con, String sql) {
		ResultSet rs = null;
		LoggableStatement pstmt = null;
		int totalCnt = 0;
		try {
			// The key column comes from the first [...] in the query, with any qualifier before a
			// dot dropped. COUNT(column) skips rows where that column is null. Any failure,
			// including missing brackets, is printed and rethrown as a RuntimeException; the
			// statement and result set are closed in the finally block.
			String uniqField = sql.substring( sql.indexOf("[") + 1, sql.indexOf("]") );
			if( uniqField.indexOf(".") > -1 ) uniqField = uniqField.substring(uniqField.indexOf(".") + 1);
			String countSql = new StringBuffer().append("select count(a.").append(uniqField).append(") as tol from (").append(sql).append(") a").toString();
			pstmt = new LoggableStatement(con, countSql);
			System.out.println(new StringBuffer().append("============= getTotalRowCount execute sql :\n ").append(pstmt.getQueryString()).toString());
			rs = pstmt.executeQuery();
			if(rs.next()) totalCnt = rs.getInt("tol");
		} catch(Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			close(pstmt, rs);
		}
		return totalCnt;
	}
	
	public static void setObjectForPagingQuery(PreparedStatement pstmt, int parameterIndex, Object obj, int pageSize) throws SQLException {
		
		// For MSSQL, the value is first bound three times, pageSize positions apart; the pageSize
		// argument acts as the number of parameters in one copy of the query. For example, index 2
		// with stride 4 binds 2, 6 and 10. The call after the switch then binds the starting index
		// again, which is the only binding for other dialects.
		switch(s_curDBType) {
			case DB_TYPE_MSSQL :
				setObjectForPagingQueryForMSSQL(pstmt, parameterIndex, obj, pageSize); 
				break;
			default :
				break;
		}
		setObjectForPagingQueryForOracle(pstmt, parameterIndex, obj, pageSize);
	}
	
	private static void setObjectForPagingQueryForOracle(PreparedStatement pstmt, int parameterIndex, Object obj, int pageSize) throws SQLException {
		
		pstmt.setObject(parameterIndex, obj);
	}
	
	private static void setObjectForPagingQueryForMSSQL(PreparedStatement pstmt, int parameterIndex, Object obj, int pageSize) throws SQLException {
		
		for(int i=0; i < 3; i++) {
			pstmt.setObject(parameterIndex, obj);
			parameterIndex = parameterIndex + pageSize;
		}
	}
	
	public static Object[] getParamListForPagingQuery(Object[] paramList) {
		Object[] result = null;
		switch(s_curDBType) {
			case DB_TYPE_MSSQL :
				// MSSQL gets three back-to-back copies, matching the three query copies in
				// makePagingQueryForMSSQL: {a,b} becomes {a,b,a,b,a,b}. Other dialects get the
				// same array back.
				result = new Object[paramList.length*3];
				for(int i = 0; i < 3; i++) {
					System.arraycopy(paramList, 0, result, paramList.length * i, paramList.length);
				}
				paramList = result;
				break;
			default :
				break;
		}
		return paramList;
	}
	
	public static Object[] getParamListForPagingQuery(Object[] paramList, int recordCnt) {
		Object[] result = null;
		switch(s_curDBType) {
			case DB_TYPE_MSSQL :
				// Same as above, but with recordCnt copies instead of three.
				result = new Object[paramList.length*recordCnt];
                for(int i = 0; i < recordCnt; i++) {
                        System.arraycopy(paramList, 0, result, paramList.length * i, paramList.length);
                }
                paramList = result;
                break;
			default :
				break;
		}
		return paramList;
	}
	
	public static int getTotalParameterCntInOriginalSQL(String sql) {
		// SQL문에 포함된 ? 파라미터의 개수를 센다
		int cnt = 0;
		// Starting at -1 makes the first search begin at position 0; each later search begins one
		// past the previous hit. Every ? character counts, so "a=? and b='?'" gives 2.
		int index = -1;
		
		while(true) {
			index = index+1;
			index = sql.indexOf("?", index);
			if(-1 == index) break;
			else cnt++;
		}
		return cnt;
	}
	
	public static String getCurrentDateFunction(){
		return DATE_METHOD;
	}

	// 문자열 리터럴 안에 들어갈 값의 따옴표(MySQL은 역슬래시 포함)를 이스케이프한다
	private static String escapeLiteral(String value) {
		// Null passes through. Single quotes are doubled for every dialect, and on MySQL
		// backslashes are also doubled: It's becomes It''s, and a\b becomes a\\b.
		if(value == null) return null;
		String escaped = value;
		if(s_curDBType == DB_TYPE_MYSQL) escaped = escaped.replace("\\", "\\\\");
		return escaped.replace("'", "''");
	}

	/**
	 * Same mapping as the static block, but taken from the given driver name and independent of
	 * the detected dialect.
	 */
	public static String getCurrentDateFunction(String driverName){
		String result = "";
		
		if(driverName.startsWith("com.microsoft")){
			result = "GETDATE()";
		}else{
			if(driverName.startsWith("com.mysql")){
				result = "NOW()";				
			}else{
			result = "SYSDATE";
			}
		}
		return result;
	}

	public static String getConcatOperator() {
		// String concatenation is + on MSSQL and || on the other dialects.
		return s_curDBType==DB_TYPE_MSSQL?" + ":" || ";
	}
	
	public static String getNullCheckMethod() {
		return s_curDBType==DB_TYPE_MSSQL?"ISNULL":"NVL";
	}
	
	public static String getSubstringMethod(String targetStr, int startPos, int substrLen) {
		// getSubstringMethod("NAME", 1, 3) gives "SUBSTR( NAME , 1 , 3 )", or "SUBSTRING( NAME , 1
		// , 3 )" on MSSQL.
		return s_curDBType!=DB_TYPE_MSSQL?new StringBuffer().append("SUBSTR( ").append(targetStr).append(" , ").append(startPos).append(" , ").append(substrLen).append(" )").toString():new StringBuffer().append("SUBSTRING( ").append(targetStr).append(" , ").append(startPos).append(" , ").append(substrLen).append(" )").toString();
	}

	public static String getDateClause(String searchColumn, String fromDate, String toDate) throws Exception{
		StringBuffer sb = new StringBuffer();
		// Both dates must pass RegexUtil.testEquals against eight digits, or an Exception with a
		// fixed message is thrown. Each branch builds a half-open range, from fromDate inclusive
		// to one day after toDate exclusive, so the whole end day is covered and equal dates
		// select exactly one day.
		if (RegexUtil.testEquals(fromDate, "[0-9]{8}") && RegexUtil.testEquals(toDate, "[0-9]{8}")){
			switch(s_curDBType) {
				case DB_TYPE_MSSQL :
					sb.append(" AND ").append(searchColumn).append(" >= '").append(fromDate).append("' AND ").append(searchColumn).append(" < dateadd( dd, 1, '").append(toDate).append("' ) ");
					break;
				case DB_TYPE_MYSQL :
					sb.append(" AND ").append(searchColumn).append(" >= '").append(fromDate).append("' AND ").append(searchColumn).append(" < date_add( '").append(toDate).append("', interval +1 day ) ");
					break;		
				default :
					sb.append(" AND ").append(searchColumn).append(" >= TO_DATE( '").append(fromDate).append("', 'yyyymmdd' ) AND ").append(searchColumn).append(" < TO_DATE( '").append(toDate).append("', 'yyyymmdd' ) + 1 ");
					break;
			}
		} else {
			throw new Exception("\uc2dc\uc791\uc77c\uacfc \uc885\ub8cc\uc77c\uc740 YYYYMMDD \ud615\uc2dd\uc73c\ub85c \uc785\ub825\ud574\uc8fc\uc138\uc694");
		}
		return sb.toString();
	}
	
	/**
	 * Shared counter state, read and written only inside the synchronized getSequance.
	 */
	private static long prevTime = 0;
	private static int subSeq = 0;
	public synchronized static String getSequance( int reqCharLng ) {
		// The result is the current milliseconds followed by a three-digit counter. The counter
		// increases for calls in the same millisecond and returns to 000 when the millisecond
		// changes. It is then left-padded with zeros to reqCharLng: a 13-digit time plus 000 is 16
		// characters, so a request for 20 adds four zeros. More than 999 calls in one millisecond
		// make the counter wider than three digits.
		long curTime = System.currentTimeMillis();
		if(curTime == prevTime)	subSeq++;
		else								subSeq = 0;
		
		prevTime = curTime;
		String sSubSeq = new StringBuffer().append(subSeq).toString();
		while(sSubSeq.length() < 3)		sSubSeq = new StringBuffer().append("0").append(sSubSeq).toString();
		
		String result = new StringBuffer().append(curTime).append(sSubSeq).toString();
		while( result.length() < reqCharLng ) result = new StringBuffer().append("0").append(result).toString();
		
		return result;
	}


	/**
	 * Each close and rollback helper ignores null arguments and discards any SQLException.
	 */
	public static void close(Connection con){
		if (con != null){
	 		try{
	    			con.close();
	    		}catch(SQLException e){}
		}
	}
	
	public static void rollback(Connection con){
		if (con != null){
	 		try{
	    			con.rollback();
	    		}catch(SQLException e){}
		}
	}

	public static void close(PreparedStatement pstmt, ResultSet rs) {
		 // One try covers both steps, so an exception from the statement close skips the
		 // result-set close and is discarded.
		 try{
			 if (pstmt != null) pstmt.close();
			 if (rs != null) rs.close();
		 }catch(SQLException ex){}
	}
	
	public static void close(PreparedStatement pstmt){
		if (pstmt != null){
	 		try{
	 			pstmt.close();
	    		}catch(SQLException e){}
		}
	}
	
	public static void close(Statement stmt){
		if (stmt != null){
	 		try{
	 			stmt.close();
	    		}catch(SQLException e){}
		}
	}
	
	public static void close(Connection con, PreparedStatement pstmt, ResultSet rs){
		// The connection is closed first, then the statement and the result set, all inside one
		// try.
		try{
			if (con != null) con.close();
			if (pstmt != null) pstmt.close();
			if (rs != null) rs.close();
		}catch(SQLException ex){}		
	}
	
	public static void close(Connection con, PreparedStatement pstmt){
		try{
			if (con != null) con.close();
			if (pstmt != null) pstmt.close();
		}catch(SQLException ex){}		
	}
	
	// 쿼리문이 조회되는 row 수가 1이면서 select값이 페이지네이션 미사용할 경우
	public static String getOneRowQuery(String sql, int recordIdx){
		// recordIdx caps the row count. MSSQL uppercases the text and rewrites SELECT as SELECT
		// TOP n through StringUtil.ReplaceString, MySQL appends a LIMIT, and Oracle wraps the
		// query in a ROWNUM filter.
		switch(s_curDBType) {
			case DB_TYPE_MSSQL :
				sql = StringUtil.ReplaceString(sql.toUpperCase(), "SELECT", "SELECT TOP ".concat(String.valueOf(recordIdx)));
				break;
			case DB_TYPE_MYSQL :
				sql = sql.concat(" limit ").concat(String.valueOf(recordIdx));
				break;		
			default :
				sql = new StringBuffer().append("SELECT A.* FROM (").append(sql).append(") A WHERE ROWNUM <= ").append(recordIdx).toString();
				break;
		}
		return sql;
	}
	
	public static void main(String args[]) throws Exception {
		// Prints a sample date-range clause built with the dialect detected at class load.
		System.out.println( SQLHelper.getDateClause("REG_DATE", "20071002", "20071101") );
	}
}
