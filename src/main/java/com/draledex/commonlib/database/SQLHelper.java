/*
 * Builds SQL text for Oracle, SQL Server, MySQL, H2 and Informix, and provides a few JDBC close
 * and rollback helpers. The dialect is chosen once from the DB_DRIVER entry of the "db" resource
 * bundle. The static initializer sets the shared s_curDBType and DATE_METHOD, and the paging,
 * escaping and function-name builders read s_curDBType each time they are called, so reassigning
 * it changes all later output. SQL Server paging embeds the caller's query three times, so callers
 * pair makePagingQuery with getParamListForPagingQuery or setObjectForPagingQuery to repeat bound
 * values in the same layout. The builders return SQL fragments as plain strings, and the caller
 * concatenates them into a full statement.
 */
package com.draledex.commonlib.database;

import com.draledex.commonlib.util.AssignChecker;
import com.draledex.commonlib.util.RegexUtil;
import com.draledex.commonlib.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ResourceBundle;

public class SQLHelper {
    /**
     * These short codes identify the dialect held in s_curDBType; builders compare against them,
     * and makePagingQuery and getOneRowQuery treat any value they do not list as Oracle.
     */
    public final static short DB_TYPE_ORACLE = 1;
    public final static short DB_TYPE_MSSQL = 2;
    public final static short DB_TYPE_MYSQL = 3;
    public final static short DB_TYPE_H2 = 4 ;
    public final static short DB_TYPE_INFORMIX = 5;

    //페이지링 쿼리의 전체 카운트 컬럼명
    public static final String TOTAL_RECORD_COUNT_COLUMN = "TOTALRECORDCOUNT";
    /**
     * Holds the last millisecond seen by getSequance, while subSeq counts values already issued
     * within that millisecond; both are touched only inside that synchronized method.
     */
    private static long prevTime = 0;
    private static int subSeq = 0;

    /**
     * Only makePagingQueryForOracle and makePagingQueryForMYSQL test for this value and return the
     * query unchanged; the SQL Server builders do not.
     */
    public final static int TOTAL_GET_LIST_PAGE_SIZE = -1;  //페이징 쿼리에서 전체 리스트를 반환받기 위해서 설정하는 페이지 사이즈

    /**
     * The static initializer replaces this per driver, and getCurrentDateFunction() reads it back.
     */
    public static String DATE_METHOD = "SYSDATE";           //DB의 현재 시간을 가져오는 함수

    /**
     * Stays DB_TYPE_ORACLE when the bundle or key is missing or the driver name matches none of
     * the prefixes below; the field is public and non-final, so a later assignment redirects every
     * builder that switches on it.
     */
    public static short s_curDBType = DB_TYPE_ORACLE;       //대표적인 DB 종류의 상수값


    static {
        // Any exception here, such as a missing "db" bundle or DB_DRIVER key, is swallowed,
        // leaving the Oracle defaults of s_curDBType and DATE_METHOD in place.
        try {
            String driver = ResourceBundle.getBundle("db").getString("DB_DRIVER");

            // The driver class name is matched by prefix and the first match wins; for example a
            // driver starting with "com.mysql" yields DB_TYPE_MYSQL and NOW().
            if (driver.startsWith("com.microsoft")) {
                s_curDBType = DB_TYPE_MSSQL;
                DATE_METHOD = "GETDATE()";
            }
            else if (driver.startsWith("com.mysql")) {
                s_curDBType = DB_TYPE_MYSQL;
                DATE_METHOD = "NOW()";
            }else if (driver.startsWith("org.h2")) {
            	// H2 DB
            	s_curDBType = DB_TYPE_H2;
            	DATE_METHOD = "CURRENT_TIMESTAMP()";
            }else if (driver.startsWith("com.informix")) {
            	s_curDBType = DB_TYPE_INFORMIX;
            	DATE_METHOD = "CURRENT";
            }
        }
        catch(Exception ex) {
            // DB_DRIVER를 찾을 수 없으면 ORACLE로 세팅
        }
    }


    /******************************************************************************
     DESCRIPTION : PreparedStatement에 설정하기 위해 준비한 SQL문자열과 param값을 바탕으로
     실제 실행될 쿼리를 가져와서 실행될 쿼리를 콘솔에 출력한다
     ******************************************************************************/
    public static void printSql(String queryString, Object[] params) {
        // The text goes to standard out, not to a logger.
        System.out.println(getQueryString(queryString, params));
    }


    /******************************************************************************
     DESCRIPTION : PreparedStatement에 설정하기 위해 준비한 SQL문자열과 param값을 바탕으로
     실제 실행될 쿼리를 가져와서 그 값을 반환한다.
     ******************************************************************************/
    public static String getQueryString(String queryString, Object[] params) {

        // A null or empty query yields an empty string without touching params.
        if(queryString != null && queryString.length() >= 1) {
            StringBuffer sql = new StringBuffer();
            int search = 0;
            int nextSearch = 0;
            int paramIdx = 0;
            Object o = null;

            // Each '?' is replaced in order by the next element of params, counting any '?' inside
            // string literals, so params needs at least that many elements or the array access
            // throws ArrayIndexOutOfBoundsException. Example: "where a = ? and b = ?" with {"x",
            // 3} gives "where a = 'x' and b = 3".
            while( (nextSearch = queryString.indexOf("?", search)) > -1) {
                sql.append(queryString.substring(search, nextSearch));
                // Elements beyond the last '?' are ignored.
                o = params[paramIdx++];
                String param = "null";

                if(o != null) {
                    param = o.toString();

                    // Only String values get single quotes; numbers and other objects are written
                    // unquoted with toString(), and a null element becomes the bare word null.
                    if(o instanceof java.lang.String) {
                        param = new StringBuffer("'").append(param).append("'").toString();
                    }
                }

                sql.append(param);
                search = nextSearch + 1;
            }

            // Appends the text after the last '?', or the whole query when it has none.
            sql.append(queryString.substring(search));

            return sql.toString();
        }

        return "";
    }


    /******************************************************************************
     DESCRIPTION : SQL문에 넣을 ORDER BY 절을 생성해서 반환한다
     ******************************************************************************/
    public static String getOrderClause(String orderFieldId, String orderFieldSeq) throws Exception {

        // The column and the direction are appended as given; if either is not assigned the method
        // returns null, which StringBuffer.append would write as the text "null", so callers test
        // for it.
        if(StringUtil.isAssigned(orderFieldId)&& StringUtil.isAssigned(orderFieldSeq)) {
            StringBuffer sb = new StringBuffer();

            sb.append(" ORDER BY ")
            .append(orderFieldId)
            .append(" ")
            .append(orderFieldSeq);

            return sb.toString();
        }

        return null;
    }


    /******************************************************************************
     DESCRIPTION : SQL문에 넣을 LIKE검색 Clause를 생성해서 반환한다.
     ******************************************************************************/
    public static String getSearchClause(String fieldId, String orderFieldId) throws Exception {

        // orderFieldId here is the text searched for; it is wrapped in % on both sides and passed
        // through escapeLiteral, while fieldId is inserted as is. Example: ("NAME", "O'K") gives "
        // AND NAME LIKE '%O''K%' ".
        if(StringUtil.isAssigned(fieldId) && StringUtil.isAssigned(orderFieldId)) {
            StringBuffer sb = new StringBuffer();

            sb.append(" AND ")
            .append(fieldId)
            .append(" LIKE '%")
            .append(escapeLiteral(orderFieldId))
            .append("%' ");

            return sb.toString();
        }

        return null;
    }


    /******************************************************************************
     DESCRIPTION : SQL 문자열 리터럴 안에 들어갈 값의 따옴표를 이스케이프한다
     ******************************************************************************/
    private static String escapeLiteral(String value) {
        // Null passes through, and a StringBuffer append then writes it as the text null.
        if(value == null) {
            return null;
        }

        String escaped = value;

        // MySQL treats a backslash as an escape character inside string literals, so each one is
        // doubled to keep it literal; the other dialects leave backslashes alone.
        if(s_curDBType == DB_TYPE_MYSQL) {
            escaped = escaped.replace("\\", "\\\\");
        }

        // Doubling each single quote keeps the value inside the surrounding quotes, so "it's"
        // becomes "it''s".
        return escaped.replace("'", "''");
    }


    /******************************************************************************
     DESCRIPTION : 해당컬럼 사이에 시작과 끝값을 넣어서 쿼리문을 생성해서 가져온다
     ******************************************************************************/
    public static String getBetweenClause(String fieldId, String startValue, String endValue) throws Exception {

        // Only the two bound values are checked, and fieldId is used even if empty; example
        // ("CODE", "A", "C") gives " AND CODE BETWEEN 'A' AND 'C'".
        if(StringUtil.isAssigned(startValue) && StringUtil.isAssigned(endValue)) {
            StringBuffer sbuf = new StringBuffer();
            sbuf.append(" AND ")
            .append(fieldId)
            .append(" BETWEEN '")
            .append(escapeLiteral(startValue))
            .append("' AND '")
            .append(escapeLiteral(endValue))
            .append("'");

            return sbuf.toString();
        }

        return null;
    }


    /******************************************************************************
     DESCRIPTION : 인덱스화되지 않은 컬럼에 대해서 CONTAINS를 사용한 검색 쿼리 Clause를 생성해온다
     ******************************************************************************/
    public static String getLongDataSearchClause(String fieldId, String orderFieldId) throws Exception {

        // Same null and escaping rules as getSearchClause; the value, wrapped in %, becomes the
        // second argument of CONTAINS, and rows match where CONTAINS returns more than zero.
        if(StringUtil.isAssigned(fieldId) && StringUtil.isAssigned(orderFieldId)) {
            StringBuffer sb = new StringBuffer();

            sb.append(" AND CONTAINS(")
            .append(fieldId)
            .append(", '%")
            .append(escapeLiteral(orderFieldId))
            .append("%') > 0");

            return sb.toString();
        }

        return null;
    }


    /******************************************************************************
     DESCRIPTION : IN 연산자를 과 사용자가 넣은 배열의 각각의 원소값을 기반으로 쿼리Clause를 생성해서 반환한다.
     ******************************************************************************/
    public static String getInClause(String compareField, String[] values) {

        // A null or empty field name or array, as judged by AssignChecker.isEmpty, yields null
        // instead of an empty IN list.
        if(AssignChecker.isEmpty(compareField) || AssignChecker.isEmpty(values)) {
            return null;
        }

        StringBuffer buf = new StringBuffer();
        // Example: ("A.CODE", {"x", "y"}) builds " AND A.CODE IN (  'x'  ,  'y'  ) ".
        buf.append(new StringBuffer(" AND ").append(compareField).append(" IN ( ").toString());

        for(int i=0; i<values.length; i++) {
            // Every element is escaped and quoted; a null element comes back from escapeLiteral as
            // null and is written as the quoted text 'null'.
            buf.append(new StringBuffer(" '").append(escapeLiteral(values[i])).append("' ").toString());

            //마지막 원소가 아니면 ,를 붙인다
            if(i < values.length-1) {
                buf.append(" , ");
            }
        }

        buf.append(" ) ");

        return buf.toString();
    }


    /******************************************************************************
     DESCRIPTION : IN 연산자를 과 사용자가 넣은 배열의 각각의 원소값을 기반으로 쿼리Clause를 생성해서 반환한다.
     ******************************************************************************/
    public static String getInClause(String compareField, int[] values) {

        // Same contract as the String version, but emptiness is checked directly because the array
        // is primitive.
        if(AssignChecker.isEmpty(compareField) || values == null || values.length < 1 ) {
            return null;
        }

        StringBuffer buf = new StringBuffer();
        buf.append(new StringBuffer(" AND ").append(compareField).append(" IN ( ").toString());

        for(int i=0; i<values.length; i++) {
            // Integers are written unquoted, so field ID with {1, 2} gives " AND ID IN (  1  ,  2
            // ) ".
            buf.append(new StringBuffer(" ").append(values[i]).append(" ").toString());

            //마지막 원소가 아니면 ,를 붙인다
            if(i < values.length-1) {
                buf.append(" , ");
            }
        }

        buf.append(" ) ");

        return buf.toString();
    }


    /******************************************************************************
     DESCRIPTION : select문으로 만들어진 쿼리의 SelectQuery문자열과 페이지번호, 페이지 사이즈를 입력받아서
     해당 DBMS의 페이지링 쿼리로 변환된 쿼리를 반환한다.
     ******************************************************************************/
    public static String makePagingQuery(String sql, int pageNo, int pageSize) {
        // Picks the builder for s_curDBType; H2 shares the MySQL LIMIT form, and Informix, like
        // any unlisted value, falls through to the Oracle form.
        switch(s_curDBType) {
        case DB_TYPE_MSSQL:     //msssql
            return makePagingQueryForMSSQL(sql, pageNo, pageSize);
        case DB_TYPE_MYSQL:     //mysql
            return makePagingQueryForMYSQL(sql, pageNo, pageSize);
        case DB_TYPE_H2:     //h2-DB
            return makePagingQueryForMYSQL(sql, pageNo, pageSize);

        case DB_TYPE_ORACLE:    //oracle
        default:                //oracle
            return makePagingQueryForOracle(sql, pageNo, pageSize);
        }
    }


    /******************************************************************************
     DESCRIPTION : for MSSQL2000 페이징 쿼리
     ******************************************************************************/
    public static String makePagingQuery2(String sql, int pageNo, int pageSize) {
        // Other databases fall back to makePagingQuery, so only SQL Server output differs from it.
        return (s_curDBType == DB_TYPE_MSSQL)?
                makePagingQueryForMSSQL2(sql, pageNo, pageSize):
                    makePagingQuery(sql, pageNo, pageSize);
    }

    
    /******************************************************************************
     DESCRIPTION : for MSSQL2005 페이징 쿼리
     ******************************************************************************/
    public static String makePagingQuery3(String sql, int pageNo, int pageSize) {
        // Same fallback as makePagingQuery2, using the ROW_NUMBER() form for SQL Server.
        return (s_curDBType == DB_TYPE_MSSQL)?
                makePagingQueryForMSSQL3(sql, pageNo, pageSize):
                    makePagingQuery(sql, pageNo, pageSize);
    }


    /******************************************************************************
     DESCRIPTION : for MSSQL2005 페이징 쿼리 (ROW_NUMBER() 사용)
     ******************************************************************************/
    private static String makePagingQueryForMSSQL3(String sql, int pageNo, int pageSize) {
        StringBuffer sql2 = new StringBuffer();

        //리스트 쿼리
        int startRownum = 0;
        int endRownum = 0;
        String listQuery = "";
        // The ROW_NUMBER() ordering comes from the query's own ORDER BY text when
        // StringUtil.getCutLastString finds one; uniqField is taken before the query is
        // uppercased, so it keeps its original case.
        String orderByStr = StringUtil.getCutLastString(sql, "ORDER BY ", "");  //정렬구문을 가져온다
        String uniqField = "";

        //정렬구문이 없으면 /*[uniqField]*/의 필드를, 있으면 정렬구문을 ROW_NUMBER()의 정렬 기준으로 사용한다
        if(StringUtil.isEmpty(orderByStr)) {
            // Without an ORDER BY, the query must carry a field name between '[' and ']'; the
            // first such pair is used, and a missing bracket makes substring throw.
            uniqField = sql.substring(sql.indexOf("[") + 1, sql.indexOf("]"));
        }
        else {
            uniqField = orderByStr;
        }

        // Page numbers start at 1, so pageNo 3 with pageSize 10 keeps rows 21 through 30.
        startRownum = (pageNo * pageSize) - pageSize + 1;
        endRownum   = ( pageNo * pageSize );

        // Uppercasing lets the following replaceFirst match a lower-case select as well.
        sql = sql.toUpperCase();

        //TOP 100 PERCENT를 붙여줘야지 쿼리 결과가 정렬이 된다.
        String listQueryFix = sql.replaceFirst("SELECT", "SELECT TOP 100 percent ");

        // listQuery and listQueryFix hold the same text; the query is embedded twice, once for the
        // total count and once for the numbered rows.
        listQuery     = listQueryFix;

        // rownum counts down from the total: with 25 rows in all, the row with rown 21 gets 25 -
        // 21 + 1 = 5. The outer ORDER BY A.rown returns the page in ROW_NUMBER() order.
        sql2.append(" SELECT TOP 100 percent *, (A.TOTALRECORDCOUNT - A.rown)+1 AS rownum")
        .append(" FROM ( ")
        .append(" select A.*, (select count(*) from ( ")
        .append(listQueryFix)
        .append(" ) LISTTOTAL) AS TOTALRECORDCOUNT from ")
        //================================================================
        .append( new StringBuffer( " ( select ROW_NUMBER() OVER(ORDER BY ")
                .append(uniqField).append(") AS rown, ").toString())
                .append(new StringBuffer(" A.* FROM ( ").append(listQuery).append(") A ").toString())
                .append(new StringBuffer(" ) A ")
                        .append("where rown between ").append(startRownum).append(" and ").append(endRownum).append(" ").toString())
                        //================================================================
                        .append(" ) A order by A.rown ");

        return sql2.toString();
    }


    /******************************************************************************
     DESCRIPTION : for Oracle 페이징 쿼리
     ******************************************************************************/
    private static String makePagingQueryForOracle(String sql, int pageNo, int pageSize) {
        // With page size -1 the query comes back untouched, so it gets no TOTALRECORDCOUNT column.
        if(pageSize == TOTAL_GET_LIST_PAGE_SIZE) {  //전체 사이즈로 조회를 할 경우 페이징 쿼리로 만들필요없음
            return sql;
        }

        // nEnd is the last row of the page, so pageNo 3 and pageSize 10 select R from 21 to 30.
        int nEnd = pageNo * pageSize;

        StringBuffer sb = new StringBuffer();
        // The middle level numbers rows as R, sorts them by R descending and takes ROWNUM again,
        // so ROWNUM + R - 1 equals the row total on every row. With 25 rows, R 25 gets ROWNUM 1
        // and R 24 gets ROWNUM 2, and both give 25. The outermost filter then keeps the requested
        // R range.
        sb.append(" select * from ( ")
        .append("select a.*, to_char(rownum+R-1) as TOTALRECORDCOUNT from ")
        .append("( select a.*, rownum R from ( ")
        .append(sql)
        .append(" ) a order by R desc ) a order by R) where R between to_number( ")
        .append(nEnd - pageSize + 1)
        .append(" ) and to_number( ")
        .append(nEnd)
        .append(" ) ");
        return sb.toString();
    }


    /******************************************************************************
     DESCRIPTION : for MSSQL2000 페이징 쿼리 (NOT IN 방식)
     ******************************************************************************/
    private static String makePagingQueryForMSSQL(String sql, int pageNo, int pageSize) {
        // Lower-case "select " is normalised first so the next replaceAll adds TOP 100 percent to
        // every SELECT, any subquery included.
        sql = sql.replaceAll("select ", "SELECT ");
        sql = sql.replaceAll("SELECT ", "SELECT TOP 100 percent ");

        String uniqField = "";

        try {
            uniqField = sql.substring(sql.indexOf("[") + 1, sql.indexOf("]"));

            if(uniqField.indexOf(".") > -1) {
                uniqField = uniqField.substring(uniqField.indexOf(".") + 1);
            }
        }
        catch(IndexOutOfBoundsException ibe) {
            // indexOf returns -1 for a missing bracket, which makes substring throw; that is
            // turned here into a RuntimeException.
            throw new RuntimeException("/*[uniqField]*/가 쿼리에 포함되어 있어야 합니다.");
        }

        StringBuffer sql2 = new StringBuffer();
        // The query text is embedded three times, for the count, the page rows and the excluded
        // rows, so its parameters must be bound three times; getParamListForPagingQuery builds
        // that list.
        sql2.append(new StringBuffer("SELECT TOP ").append(pageSize).append(" ").toString());
        sql2.append(new StringBuffer("( SELECT COUNT(*) FROM ( ")
        .append(sql)
        .append(" ) LISTTOTAL ) " )
        .append(TOTAL_RECORD_COUNT_COLUMN)
        .append(", ").toString());
        sql2.append("LISTING2.* FROM ( ");
        sql2.append(sql)
        .append(") LISTING2 ");
        sql2.append(new StringBuffer("WHERE LISTING2.").append(uniqField).append(" NOT IN ( " ).toString());
        // The NOT IN subquery lists the first (pageNo - 1) * pageSize ids and TOP pageSize takes
        // the following ones. pageNo 3 with pageSize 10 excludes 20 ids, and page 1 gives TOP 0,
        // which excludes none.
        sql2.append(new StringBuffer("SELECT TOP ").append((pageNo - 1) * pageSize).append(" ").toString());
        sql2.append(new StringBuffer("LISTING1.").append(uniqField).append(" FROM ( ").toString());
        sql2.append(sql);
        sql2.append(") LISTING1 ");
        sql2.append(") ");

        return sql2.toString();
    }


    /******************************************************************************
     DESCRIPTION : for MSSQL2000 페이징 쿼리
     ******************************************************************************/
    private static String makePagingQueryForMSSQL2(String sql, int pageNo, int pageSize) {
        // A null or empty query is rejected; the rest of the method works on the uppercased text,
        // so uniqField and all keyword searches are uppercase.
        if(AssignChecker.isEmpty(sql)) {
            throw new RuntimeException("SQL문이 올바르지 않습니다");
        }
        else {
            sql = sql.toUpperCase();
        }

        String uniqField = "";

        //uniqField 구하기
        try {
            // Same '[' and ']' rule as makePagingQueryForMSSQL, but here the table prefix is kept.
            uniqField = sql.substring(sql.indexOf("[") + 1, sql.indexOf("]"));
        }
        catch(IndexOutOfBoundsException ibe) {
            throw new RuntimeException("/*[uniqField]*/가 쿼리에 포함되어 있어야 합니다.");
        }

        //select문, from문 선언부분 자르기
        int indexFromFront = 0;     //첫번째 select문의 위치를 구한다
        // indexFromFront ends just past the first SELECT keyword, six characters after its start.
        if( (indexFromFront = sql.indexOf("SELECT")) < 0) {
            throw new RuntimeException("SELECT문이 아닙니다");
        }
        else {
            indexFromFront += 6;
        }

        // front1 is everything through the first SELECT, so front starts with the column list.
        String front1 = sql.substring(0, indexFromFront);
        String front = sql.substring(front1.length());

        // A second SELECT anywhere after the first, even inside a comment or literal, is rejected
        // because the method splits on single keyword positions.
        if(front.indexOf("SELECT") > -1){
            throw new RuntimeException("서브쿼리는 지원하지 않습니다");
        }

        //order절 자르기
        int orderIndex = front.indexOf("ORDER BY");
        String orderPart = "";

        if(orderIndex < 0) {
            orderPart = "";
        }
        else {
            // The ORDER BY tail is cut off front and kept with a leading space, since it is
            // appended both inside the NOT IN subquery and at the end.
            orderPart = " " + front.substring(orderIndex);
            front = front.substring(0,  orderIndex);
        }

        //from절 자르기
        String conditions;
        // conditions is the FROM clause plus any WHERE, reused for the count and the excluded-id
        // subquery; a query without FROM makes substring(-1) throw
        // StringIndexOutOfBoundsException, which is not caught here.
        int fromIndex = front.indexOf("FROM");
        conditions = front.substring(fromIndex);

        //조건절 자르기
        int whereIndex = front.indexOf("WHERE");
        String whereCondition;
        // The NOT IN filter joins with WHERE when front has none and with AND when it has one; a
        // WHERE anywhere in front counts.
        if(whereIndex < 0) {
            whereCondition = " WHERE ";
        }
        else {
            whereCondition = " AND ";
        }

        //order by 절은 두 번 들어가므로 파라미터가 있으면 허용하지 않는다
        if(orderPart.indexOf("?") > -1) {
            throw new RuntimeException("ORDER BY 절에는 파라미터를 넣을 수 없습니다");
        }

        //결과 만들기
        StringBuffer sql2 = new StringBuffer();
        sql2.append(new StringBuffer("SELECT TOP ").append(pageSize).append(" ").toString())
        .append( new StringBuffer("( SELECT COUNT(*) ")
                .append(conditions).append(" ) ")
                .append(TOTAL_RECORD_COUNT_COLUMN)
                .append(", ").toString() );

        sql2.append(front);
        sql2.append( new StringBuffer(whereCondition).append( " ")
                .append(uniqField)                          //uniqField
                .append(" NOT IN ( ").toString())

                .append(new StringBuffer("SELECT TOP ").append((pageNo - 1) * pageSize).append(" ").toString()) ; //페이지사이즈

        // The FROM and WHERE text now appears three times in order: the count, the page rows and
        // the excluded ids, which matches the tripled parameter list.
        sql2.append(new StringBuffer(uniqField).append(" ").append(conditions).append(orderPart).toString());
        sql2.append(") ") ;
        // The final ORDER BY repeats the query's own ordering for the returned page.
        sql2.append(orderPart);
        return sql2.toString();
    }


    /******************************************************************************
     DESCRIPTION : for MySql 페이징 쿼리
     ******************************************************************************/
    public static String makePagingQueryForMYSQL(String sql, int pageNo, int pageSize) {
        // Page size -1 returns the query unchanged.
        if(pageSize == TOTAL_GET_LIST_PAGE_SIZE) {  //전체 사이즈로 조회를 할 경우 페이징 쿼리로 만들필요없음
            return sql;
        }

        // Appends MySQL's "limit offset,count": pageNo 3 with pageSize 10 gives " limit 20,10",
        // and pageNo 1 gives offset 0; String.valueOf turns a null query into the text "null".
        return new StringBuffer(String.valueOf(sql)).append(" limit ")
        .append((new Integer((pageNo-1) * pageSize)).toString())
        .append(",")
        .append((new Integer(pageSize)).toString())
        .toString();
    }


    /******************************************************************************
     DESCRIPTION : 데이터 반환건 수를 DATABASE 종류별로
     STRING으로 반환하여 준다.
     INPUT : 	int iRestrictCount : 제한할 반환 건수
     OUTPUT : 	String sRestrictCountString : 제한 건수
     ******************************************************************************/
    public static String setRestrictCount(int iRestrictCount) {
        String sRestrictCountString = "";
        // Reads DB_DRIVER on every call instead of using s_curDBType, so a missing bundle or key
        // throws MissingResourceException here, unlike the static initializer.
        String dbDriver = ResourceBundle.getBundle("db").getString("DB_DRIVER");

        if (dbDriver.startsWith("com.microsoft")) {
            // SQL Server takes the limit after an ORDER BY
            sRestrictCountString = " OFFSET 0 ROWS FETCH NEXT " + iRestrictCount + " ROWS ONLY";
        }
        else if (dbDriver.startsWith("com.mysql")) {
            sRestrictCountString = " limit " + iRestrictCount;
        }else {
            // Every driver other than SQL Server and MySQL, H2 and Informix included, gets a
            // ROWNUM condition that the caller must place inside a WHERE clause; the SQL Server
            // form follows an ORDER BY and the MySQL form ends the statement.
            sRestrictCountString = " ROWNUM <= " + iRestrictCount;
        }

        return sRestrictCountString;
    }


    /******************************************************************************
     DESCRIPTION : 해당 쿼리가 반환한 전체 행개수를 구해서 반환한다
     ******************************************************************************/
    public static int getTotalRowCount(Connection con, String query) {
        ResultSet rs = null;
        LoggableStatement stmt = null;

        int totalRowCount = 0;

        try {
            // The count uses the '[' and ']' field with any table prefix removed and counts
            // non-null values of that column in the wrapped query; a missing bracket makes
            // substring throw, and the catch below rewraps it.
            String uniqField = query.substring(query.indexOf("[") + 1, query.indexOf("]"));
            if(uniqField.indexOf(".") > -1) {
                uniqField = uniqField.substring(uniqField.indexOf(".") + 1);
            }

            StringBuffer sql = new StringBuffer()
            .append("select count(a.")
            .append(uniqField)
            .append(") as tol from (")
            .append(query)
            .append(") a");

            stmt = new LoggableStatement(con, sql.toString()) ;

            System.out.println(new StringBuffer("============= getTotalRowCount execute sql :\n ").append(stmt.getQueryString()).toString());

            // No parameters are bound before executing.
            rs = stmt.executeQuery();

            // An empty result leaves the count at 0.
            if(rs.next()) {
                totalRowCount = rs.getInt("tol");
            }
        }
        catch(Exception e) {
            // Any failure is printed and rethrown unchecked after the finally block closes the
            // statement and result set; the connection stays open and belongs to the caller.
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        finally {
            // Resolves to close(PreparedStatement, ResultSet), so LoggableStatement is a
            // PreparedStatement.
            close(stmt, rs);
        }

        return totalRowCount;
    }


    /******************************************************************************
     DESCRIPTION : 만들어진 GetList쿼리의 파라미터 정보를 설정해준다
     ******************************************************************************/
    public static void setObjectForPagingQuery(PreparedStatement stmt, int start, Object param, int totalGroupCnt) throws SQLException {
        // On SQL Server the value is written at three slots spaced by totalGroupCnt; in every case
        // it is then also written at start, which on SQL Server sets the first slot again with the
        // same value.
        if(s_curDBType == DB_TYPE_MSSQL) {
            setObjectForPagingQueryForMSSQL(stmt, start, param, totalGroupCnt);
        }
        
        setObjectForPagingQueryForOracle(stmt, start, param, totalGroupCnt);
    }


    /******************************************************************************
     DESCRIPTION : 만들어진 GetList쿼리의 파라미터 정보를 설정해준다
     ******************************************************************************/
    private static void setObjectForPagingQueryForOracle(PreparedStatement stmt, int start, Object param, int totalGroupCnt) throws SQLException {
        // start is the 1-based JDBC parameter index.
        stmt.setObject(start, param);
    }


    /******************************************************************************
     DESCRIPTION : 만들어진 GetList쿼리의 파라미터 정보를 설정해준다.
     ServerSideSQL:2000의 페이지링 쿼리의 경우 ?값이 중복 사용되기 때문에
     2000일때는 메소드를 따로 만들어 줬다.
     ******************************************************************************/
    private static void setObjectForPagingQueryForMSSQL(PreparedStatement stmt, int start, Object param, int totalGroupCnt) throws SQLException {
        // Example: start 2 and totalGroupCnt 5 set indexes 2, 7 and 12, matching a query whose
        // original text, holding totalGroupCnt '?' markers, appears three times.
        for(int i = 0; i < 3; i++) {
            stmt.setObject(start, param);
            start = start + totalGroupCnt;
        }
    }


    // MSSQL에서는 SQL에 파라미터 값이 3배로 반복되므로 동일한 파라미터 값을 3배로 증가시킨 Object[]을 생성하여 넘겨준다
    public static Object[] getParamListForPagingQuery(Object[] paramArray) {
        // On other databases the same array instance is returned unchanged.
        if(s_curDBType == DB_TYPE_MSSQL) {
            Object[] newArray = new Object[paramArray.length*3];

            for(int i=0; i<3; i++) {
                // Copies the whole array end to end three times, so {a, b} becomes {a, b, a, b, a,
                // b}, matching the three copies of the query in the SQL Server paging output; a
                // null array throws NullPointerException on SQL Server only.
                System.arraycopy(paramArray, 0, newArray, paramArray.length*i, paramArray.length);
            }

            paramArray = newArray;
        }

        return paramArray;
    }


    /**
     * Same as the single-argument form but repeats the values count times. On SQL Server, count 0
     * gives an empty array and a negative count makes the allocation throw
     * NegativeArraySizeException.
     */
    public static Object[] getParamListForPagingQuery(Object[] paramArray, int count) {
        if(s_curDBType == DB_TYPE_MSSQL) {
            Object[] newArray = new Object[paramArray.length*count];

            for(int i=0; i<count; i++) {
                System.arraycopy(paramArray, 0, newArray, paramArray.length*i, paramArray.length);
            }

            paramArray = newArray;
        }

        return paramArray;
    }


    /******************************************************************************
     DESCRIPTION : 원본SQL문에 포함된 파라미터 개수를 반환한다.
     INPUT       : srcSQL - 원본SQL문
     OUTPUT      : totCount - SQL문에 포함된 파라미터 개수
     ******************************************************************************/
    public static int getTotalParameterCntInOriginalSQL(String srcSQL){
        int index = -1;
        int totCount = 0;

        // Counts every '?' character, including any inside literals or comments, so "a = ? and b =
        // ?" gives 2; a null srcSQL throws NullPointerException.
        while (-1 != (index = srcSQL.indexOf("?", index+1))){
            totCount++;
        }

        return totCount;
    }


    /******************************************************************************
     DESCRIPTION : 각 DBMS별로 틀린 함수명을 매핑해놓고
     현재 DBMS에 따라서 현재의 DATE값을 반환하는 함수를 반환한다.
     ******************************************************************************/
    public static String getCurrentDateFunction() {
        // Returns the value set by the static initializer, so it reflects the configured driver.
        return DATE_METHOD;
    }


    /******************************************************************************
     DESCRIPTION : 넘어온 driver의 값을 기반으로 DATETIME관련 함수 문자열을 반환
     ******************************************************************************/
    public static String getCurrentDateFunction(String driver) {
        // Matches the same prefixes as the static initializer, and unknown drivers get SYSDATE; a
        // null driver throws NullPointerException.
        if (driver.startsWith("com.microsoft")) {
            return "GETDATE()";
        }else if (driver.startsWith("com.mysql")) {
            return "NOW()";
        }else if (driver.startsWith("org.h2")) {
            // For H2 this overload returns CURRENT_DATE(), while the static initializer stores
            // CURRENT_TIMESTAMP() in DATE_METHOD, so the two overloads give different text for H2.
            return "CURRENT_DATE()";
        }else if (driver.startsWith("com.informix")) {
            return "CURRENT";
        }

        return "SYSDATE";
    }


    /******************************************************************************
     DESCRIPTION : 각 DBMS별로 문자열을 concat하는 명령어
     ******************************************************************************/
    public static String getConcatOperator() {
        // Only SQL Server uses +; every other type, MySQL included, gets ||.
        if(s_curDBType == DB_TYPE_MSSQL ) {
            return " + ";
        }
        else {
            return " || ";
        }
    }


    /******************************************************************************
     DESCRIPTION : NULL체크 함수 반환
     ******************************************************************************/
    public static String getNullCheckMethod() {
        // Only SQL Server gets ISNULL; all other types get NVL.
        if(s_curDBType == DB_TYPE_MSSQL) {
            return "ISNULL";
        }
        else {
            return "NVL";
        }
    }


    /******************************************************************************
     DESCRIPTION : 문자열에서 지정된 문자열을 가져오기 위한 substring메소드 반환
     ******************************************************************************/
    public static String getSubstringMethod(String str, int startIdx, int endIdx) {
        // str and both numbers are written into the call as given, so str must already be a column
        // or a quoted literal; endIdx becomes the third argument, which SUBSTR and SUBSTRING read
        // as a length.
        if(s_curDBType != DB_TYPE_MSSQL) {
            return new StringBuffer("SUBSTR( ")
            .append(str)
            .append(" , ")
            .append(startIdx)
            .append(" , ")
            .append(endIdx)
            .append(" )")
            .toString();
        }
        else {
            return new StringBuffer("SUBSTRING( ")
            .append(str)
            .append(" , ")
            .append(startIdx)
            .append(" , ")
            .append(endIdx)
            .append(" )")
            .toString();
        }
    }


    /******************************************************************************
     DESCRIPTION : 날짜형식을 기반으로 between Clause문장을 생성해서 반환한다.
     Oracle의 경우와 MS-SQL의 경우는 그 값이 다르므로
     매번 SQL 매퍼로 일일이 연결을 시켜주는것보다는
     아래의 메소드를 호출하예만 프로그램 단에서 날짜형식을 사용할 수 있다.
     ------------------------------------------------------------------------------
     SAMPLE
     // 날짜값 AND 지정 (query에 speical comment를 추가함)
     AND    A.IN_DATE BETWEEN  TO_DATE('$fromDate$', 'yyyymmdd')   ------------------> Oracle
     AND          DATEADD(DD, 1, '$toDate$')                         ------------------> MSSQL
     ******************************************************************************/
    public static String getDateClause(String fieldId, String startDate, String endDate) throws Exception {
        // Both dates must consist of exactly eight digits, as tested by RegexUtil.testEquals
        // against [0-9]{8}, before any SQL is built; otherwise a checked Exception is thrown.
        if( !(RegexUtil.testEquals(startDate, "[0-9]{8}")
                && RegexUtil.testEquals(endDate, "[0-9]{8}")
        )
        ) {
            throw new Exception("시작일과 종료일은 YYYYMMDD 형식으로 입력해주세요");
        }

        StringBuffer rtnVal = new StringBuffer();

        // Every type other than SQL Server, MySQL and H2 included, gets the TO_DATE form; the
        // upper bound is the end day plus one compared with <, so the whole end day is included
        // whatever its time part.
        if(s_curDBType != DB_TYPE_MSSQL) {  //오라클이라면
            rtnVal.append(" AND ")
            .append(fieldId)
            .append(" >= TO_DATE( ")
            .append("'").append(startDate).append("'")
            .append(", 'yyyymmdd' ) AND ")
            .append(fieldId)
            .append(" < TO_DATE( ")
            .append("'").append(endDate).append("'")
            .append(", 'yyyymmdd' ) + 1 ");
        }
        else {      //Server Side SQL : 2000
            // SQL Server compares against the digit strings directly and uses dateadd to reach the
            // day after the end date, again as an exclusive bound.
            rtnVal.append(" AND ")
            .append(fieldId)
            .append(" >= ")
            .append("'").append(startDate).append("'")
            .append(" AND ")
            .append(fieldId)
            .append(" < ")
            .append("dateadd( dd, 1, '").append(endDate).append("' ) ");
        }

        return rtnVal.toString();
    }


    /******************************************************************************
     DESCRIPTION : 각종 시퀀스를 만들기 위해서 쓰이는 시퀀스 만들기
     ******************************************************************************/
    public synchronized static String getSequance(int intervalSize) {
        // synchronized on the class so prevTime and subSeq are read and updated together across
        // threads.
        long loopSeq = 0;

        long currentTime = System.currentTimeMillis();

        // Calls within the same millisecond get 1, 2, 3 and so on; a new millisecond resets the
        // counter to 0.
        if(currentTime == prevTime) {
            loopSeq = ++subSeq;
        }
        else {
            loopSeq = subSeq = 0;
        }

        prevTime = currentTime;

        String tailStr = new StringBuffer().append(loopSeq).toString();

        // The counter is left-padded to three digits, so 7 becomes 007; values above 999 take more
        // digits and lengthen the result.
        while(tailStr.length()  < 3) {
            tailStr = new StringBuffer().append("0").append(tailStr).toString();
        }

        String headStr = new StringBuffer().append(currentTime).toString() + tailStr;

        // Pads with leading zeros up to intervalSize but never cuts: a 13-digit millisecond value
        // plus three counter digits makes 16 characters, so intervalSize 20 adds four zeros and
        // any value up to 16 adds none.
        while(headStr.length() < intervalSize) {
            headStr = new StringBuffer().append("0").append(headStr).toString();
        }

        return headStr;
    }


    /******************************************************************************
     DESCRIPTION : Connection객체 Close
     ******************************************************************************/
    public static void close(Connection con) {
        // A null connection is ignored, and a close failure is swallowed.
        if(con != null) {
            try {
                con.close();
            }
            catch (SQLException sqlex) {}
        }
    }


    /******************************************************************************
     DESCRIPTION : Connection객체 RollBack
     ******************************************************************************/
    public static void rollback(Connection con) {
        // A null connection is ignored, and any SQLException from rollback is swallowed.
        if(con != null) {
            try {
                con.rollback();
            }
            catch (SQLException sqlex) {}
        }
    }


    /******************************************************************************
     DESCRIPTION : PreparedStatement객체와 ResultSet객체 Close
     ******************************************************************************/
    public static void close(PreparedStatement pstmt, ResultSet rs) {
        // The statement is closed before the result set; an exception from the first close skips
        // the second.
        try {
            if(pstmt!=null)  pstmt.close();
            if(rs!=null)   rs.close();
        }
        catch (SQLException sqle) {}
    }

    /******************************************************************************
     DESCRIPTION : PreparedStatement객체 Close
     ******************************************************************************/
    public static void close(PreparedStatement pstmt){
        if(pstmt!=null) {
            try {
                pstmt.close();
            }
            catch (SQLException sqle) {}
        }
    }


    /******************************************************************************
     DESCRIPTION : Statement객체 Close
     ******************************************************************************/
    public static void close(Statement stmt){
        if(stmt!=null) {
            try {
                stmt.close();
            }
            catch (SQLException sqle) {}
        }
    }


    /******************************************************************************
     DESCRIPTION : Connection객체, PreparedStatement객체 ResultSet객체를 같이 Close
     ******************************************************************************/
    public static void close(Connection con, PreparedStatement pstmt, ResultSet rs){
        // Closes in the order connection, statement, result set, and the first SQLException ends
        // the sequence.
        try {
            if(con!=null)   con.close();
            if(pstmt!=null)  pstmt.close();
            if(rs!=null)   rs.close();
        }
        catch (SQLException sqle) {}
    }


    /******************************************************************************
     DESCRIPTION : Connection객체와 PreparedStatement을 같이 Close
     ******************************************************************************/
    public static void close(Connection con, PreparedStatement pstmt){
        // Same order and failure rule as the three-argument form.
        try {
            if(con!=null)   con.close();
            if(pstmt!=null)  pstmt.close();
        }
        catch (SQLException sqle) {}
    }


    /******************************************************************************
     DESCRIPTION : SQL문에서 1개의 행만 가져오기 위해서 각 DB 종류에 따라서
     반환받을 행의 개수만 붙여서 반환한다.
     SQL : SQL문
     rowCount : 반환받을 행의 개수(1개이면 1)
     ******************************************************************************/
    public static String getOneRowQuery(String SQL, int rowCount) {
        // rowCount sets how many rows the query may return.
        String retQuery = "";

        switch(SQLHelper.s_curDBType) {
        case SQLHelper.DB_TYPE_MSSQL:
            // SQL Server uppercases the whole statement and replaces SELECT with SELECT TOP
            // rowCount through StringUtil.ReplaceString.
            retQuery = (StringUtil.ReplaceString(SQL.toUpperCase(), "SELECT", new StringBuffer("SELECT TOP ").append(rowCount).toString()));
            break;
        case SQLHelper.DB_TYPE_MYSQL:
            // MySQL gets " limit rowCount" at the end, while H2 and Informix reach the default
            // branch.
            retQuery = new StringBuffer(String.valueOf(SQL)).append(" limit ").append(rowCount).toString();
            break;
        default:  //DB_TYPE_ORACLE
            // Oracle and every other type wrap the query and filter on ROWNUM, so rowCount 1 gives
            // "SELECT A.* FROM (...) A WHERE ROWNUM <= 1".
            retQuery = new StringBuffer("SELECT A.* FROM (").append(SQL).append(") A WHERE ROWNUM <= ").append(rowCount).toString();
            break;
        }

        return retQuery;
    }


    /**
     * Prints the clause getDateClause builds for REG_DATE from two eight-digit sample dates, using
     * the database type set when the class loaded.
     */
    public static void main(String[] args) throws Exception {
        System.out.println(SQLHelper.getDateClause("REG_DATE", "20071002", "20071101"));
    }
}
