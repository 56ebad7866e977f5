/*
 * Integration tests that run the library's database helpers against live PostgreSQL and MariaDB
 * servers. They cover a connection factory, a data source that wraps connections for query
 * logging, SQL paging, count and filter builders, a script tokenizer, insert, update and select
 * builders, and a query handler that maps rows to beans, maps and arrays. Each test opens its own
 * connection through pg() or maria() and drops and recreates the table it uses, so tests share no
 * rows. Table names must stay distinct because the servers are shared. The logging test changes
 * the root log4j logger's level and appenders and restores both in finally.
 */
package com.draledex.commonlib;

import static org.junit.Assert.*;

import com.draledex.commonlib.database.BogusDataSource;
import com.draledex.commonlib.database.DebugConnection;
import com.draledex.commonlib.database.SQLTokenizer;
import com.draledex.commonlib.database.SQLUtil;
import com.draledex.commonlib.database.SimpleConnectionUtil;
import com.draledex.commonlib.database.ydb.QueryHandler;
import com.draledex.commonlib.database.ydb.QueryLogger;
import com.draledex.commonlib.util.SQLHelper;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.*;
import java.util.*;
import org.apache.log4j.*;
import org.junit.Test;

/** PostgreSQL and MariaDB started by .ci/databases: database, user and password "commonlib". */
public class DatabaseTest {
	/**
	 * Opens a plain JDBC connection through DriverManager, so the PostgreSQL driver must be on the
	 * test classpath; every caller closes it with try-with-resources.
	 */
	static Connection pg() throws SQLException {
		return DriverManager.getConnection("jdbc:postgresql://localhost/commonlib", "commonlib", "commonlib");
	}

	/**
	 * Goes through the library's connection factory rather than DriverManager, so each MariaDB
	 * test also exercises that factory.
	 */
	static Connection maria() throws Exception {
		return SimpleConnectionUtil.getInstance().getMySQLConnection("localhost", "commonlib", "commonlib", "commonlib");
	}

	/**
	 * Runs the statements in order on one Statement and closes it afterwards; the first failure
	 * throws and skips the rest, so a failing drop stops the whole setup.
	 */
	static void run(Connection c, String... sql) throws SQLException {
		try (Statement s = c.createStatement()) {
			for (String q : sql) s.execute(q);
		}
	}

	/**
	 * Bean target for executeToBeanList and executeToBean; only setters are public, and the
	 * assertions read the private fields, which the enclosing test class may access.
	 */
	public static class Book {
		private int bookId; private String title;
		public void setBookId(int v) { bookId = v; }
		public void setTitle(String v) { title = v; }
	}

	@Test
	public void dataSourceLogsTimedQueriesOnlyInDebug() throws Exception {
		// The layout prints the bare message, so the regex below sees the logged SQL text exactly
		// as the wrapper wrote it.
		StringWriter log = new StringWriter();
		Logger root = Logger.getRootLogger();
		WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), log);
		root.addAppender(appender);
		BogusDataSource ds = new BogusDataSource();
		ds.setDriverClassName("org.postgresql.Driver");
		ds.setUrl("jdbc:postgresql://localhost/commonlib");
		ds.setUsername("commonlib");
		ds.setPassword("commonlib");
		// Saved so that finally can put the global level back, since every other test in the JVM
		// logs through the same root logger.
		Level level = root.getLevel();
		try {
			root.setLevel(Level.INFO);
			try (Connection c = ds.getConnection()) {
				// At INFO the data source is expected to hand out the driver's connection
				// unwrapped.
				assertFalse(c instanceof DebugConnection);
			}
			root.setLevel(Level.DEBUG);
			try (Connection c = ds.getConnection()) {
				// At DEBUG the same data source wraps the connection, and the wrapper must still
				// pass through prepareStatement, the parameter setters, executeQuery and
				// prepareCall.
				assertTrue(c instanceof DebugConnection);
				PreparedStatement ps = c.prepareStatement("select concat(?, 'x'), ?");
				ps.setString(1, "a");
				ps.setInt(2, 7);
				ResultSet rs = ps.executeQuery();
				assertTrue(rs.next());
				assertEquals("ax", rs.getString(1));
				assertNotNull(c.prepareCall("select 1", ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY));
				// After close the wrapper must behave as the driver does: executing again has to
				// throw SQLException.
				ps.close();
				try {
					ps.executeQuery();
					fail("closed statement ran");
				} catch (SQLException expected) {
				}
			}
			// The logged line shows the SQL with its parameters written in, the string 'a' quoted
			// and the int 7 bare, after a [Q] tag and before the elapsed milliseconds; (?s) lets
			// .* span the other log lines.
			assertTrue(log.toString(), log.toString().matches("(?s).*\\[Q\\] select concat\\('a', 'x'\\), 7\\(\\d+ ms elapsed\\.\\).*"));
		} finally {
			root.removeAppender(appender);
			root.setLevel(level);
			ds.close();
		}
	}

	@Test
	public void sqlHelpersPageCountAndFilterOnMariaDB() throws Exception {
		try (Connection c = maria()) {
			// Five rows with ids 1 to 5, names n1 to n5 and one registration day each, so paging,
			// counting and date filters have known answers.
			run(c, "drop table if exists helper_t", "create table helper_t (id int, name varchar(20), reg datetime)");
			for (int i = 1; i <= 5; i++) run(c, "insert into helper_t values (" + i + ", 'n" + i + "', '2024-03-0" + i + " 10:00:00')");
			String sql = "select id /*[id]*/ from helper_t where 1=1";
			// util.SQLHelper: @RNUM paging with the total count column (dialect from db.properties)
			try (ResultSet rs = c.createStatement().executeQuery(SQLHelper.makePagingQuery(sql + " order by id", 2, 2))) {
				assertTrue(rs.next());
				// Page 2 with size 2 covers rows 3 and 4, while the total column still reports all
				// 5 rows.
				assertEquals(3, rs.getInt("id"));
				assertEquals(5, rs.getInt(SQLHelper.TOTAL_RECORD_COUNT_COLUMN));
				assertTrue(rs.next());
				assertEquals(4, rs.getInt("id"));
				assertFalse(rs.next());
			}
			// With the list-everything page size the helper returns the query unchanged, without
			// any paging wrapper.
			assertEquals(sql + " order by id", SQLHelper.makePagingQuery(sql + " order by id", 1, SQLHelper.TOTAL_GET_LIST_PAGE_SIZE));
			assertEquals(5, SQLHelper.getTotalRowCount(c, sql));
			// Both helper classes must give the same count for the same unpaged query.
			assertEquals(5, com.draledex.commonlib.database.SQLHelper.getTotalRowCount(c, sql));
			// database.SQLHelper: plain limit paging
			try (ResultSet rs = c.createStatement().executeQuery(com.draledex.commonlib.database.SQLHelper.makePagingQuery(sql + " order by id", 3, 2))) {
				assertTrue(rs.next());
				// Page 3 with size 2 holds only the fifth row, so exactly one row comes back.
				assertEquals(5, rs.getInt(1));
				assertFalse(rs.next());
			}
			// Both getOneRowQuery variants, asked for 2 rows, must return the first two ids in
			// order.
			for (String first : new String[] {SQLHelper.getOneRowQuery(sql + " order by id", 2), com.draledex.commonlib.database.SQLHelper.getOneRowQuery(sql + " order by id", 2)}) {
				try (ResultSet rs = c.createStatement().executeQuery(first)) {
					assertTrue(rs.next());
					assertEquals(1, rs.getInt(1));
					assertTrue(rs.next());
					assertEquals(2, rs.getInt(1));
					assertFalse(rs.next());
				}
			}
			// The IN clause must quote each value so the apostrophe in n'2 cannot break the SQL.
			// Only id 3 passes: id 1 has a listed name but a day before the range, and id 2's name
			// n2 is not listed. Id 3 lies on the last day at 10:00, so the end day must count in
			// full.
			String where = sql + SQLHelper.getInClause("name", new String[] {"n1", "n'2", "n3"}) + SQLHelper.getDateClause("reg", "20240302", "20240303");
			try (ResultSet rs = c.createStatement().executeQuery(where)) {
				assertTrue(rs.next());
				assertEquals(3, rs.getInt(1));
				assertFalse(rs.next());
			}
			// Moving row 2 to midnight of the start day checks that a one-day range, with start
			// equal to end, includes its very first instant.
			run(c, "update helper_t set reg = '2024-03-02 00:00:00' where id = 2");
			try (ResultSet rs = c.createStatement().executeQuery(sql + SQLHelper.getDateClause("reg", "20240302", "20240302"))) {
				assertTrue(rs.next());
				assertEquals(2, rs.getInt(1));
				assertFalse(rs.next());
			}
			try {
				// A date with dashes is refused; the clause accepts only eight-digit yyyyMMdd
				// strings.
				SQLHelper.getDateClause("reg", "2024-03-02", "20240303");
				fail("accepted a date that is not yyyyMMdd");
			} catch (Exception expected) {
			}
		}
	}

	@Test
	public void databaseSqlHelperRestrictsRowsAndListsAllOnMariaDB() throws Exception {
		try (Connection c = maria()) {
			run(c, "drop table if exists restrict_t", "create table restrict_t (id int)", "insert into restrict_t values (1), (2), (3), (4), (5)");
			String sql = "select id from restrict_t where 1=1";
			// setRestrictCount(2) keeps the first 2 rows (MySQL driver in db.properties)
			try (ResultSet rs = c.createStatement().executeQuery(sql + " order by id" + com.draledex.commonlib.database.SQLHelper.setRestrictCount(2))) {
				assertTrue(rs.next());
				assertEquals(1, rs.getInt(1));
				assertTrue(rs.next());
				assertEquals(2, rs.getInt(1));
				assertFalse(rs.next());
			}
			// page size -1 asks for the whole list
			try (ResultSet rs = c.createStatement().executeQuery(com.draledex.commonlib.database.SQLHelper.makePagingQuery(sql, 1, com.draledex.commonlib.database.SQLHelper.TOTAL_GET_LIST_PAGE_SIZE))) {
				int n = 0;
				while (rs.next()) n++;
				assertEquals(5, n);
			}
			// The between clause includes both ends: ids 2, 3 and 4 give 3 rows.
			try (ResultSet rs = c.createStatement().executeQuery(sql + com.draledex.commonlib.database.SQLHelper.getBetweenClause("id", "2", "4"))) {
				int n = 0;
				while (rs.next()) n++;
				assertEquals(3, n);
			}
		}
	}

	@Test
	public void loggingQueryHandlerRunsAQueryWithoutParametersHoldingAQuestionMark() throws Exception {
		try (Connection c = pg()) {
			List<String> logged = new ArrayList<>();
			// The cast selects the QueryLogger constructor for the method reference, so every
			// executed query is handed to logged::add.
			QueryHandler logging = new QueryHandler((QueryLogger) logged::add);
			// The ? sits inside a string literal and no parameters are given, so the handler must
			// not treat it as a placeholder; the logged text has to be the query unchanged.
			assertEquals("a?b", logging.executeToString(c, "select 'a?b'"));
			assertEquals(Arrays.asList("select 'a?b'"), logged);
		}
	}

	@Test
	public void sqlUtilAndTokenizerRunOnPostgreSQL() throws Exception {
		try (Connection c = pg()) {
			// Three statements are split on semicolons, and the last holds a semicolon inside a
			// quoted value; splitting only outside quotes gives exactly 3 queries.
			SQLTokenizer t = new SQLTokenizer(new StringReader("drop table if exists util_t;\ncreate table util_t (id int, name varchar(20), reg timestamp);\n"
					+ "insert into util_t values (9, 'a;b', now());"));
			List<String> queries = new ArrayList<>();
			while (t.hasMoreQuery()) queries.add(t.nextQuery());
			assertEquals(3, queries.size());
			assertTrue(queries.get(2), queries.get(2).contains("'a;b'"));
			for (String q : queries) run(c, q);

			// Raw Hashtable rows map column names to values; Integer, String and java.util.Date
			// are the value types used here.
			Hashtable row = new Hashtable();
			row.put("id", 1);
			// The builder has to escape the apostrophe in it's, or the generated insert would not
			// parse.
			row.put("name", "it's");
			row.put("reg", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-03-05 09:07:02"));
			run(c, SQLUtil.makeInsertSQL("util_t", row));
			Hashtable set = new Hashtable();
			set.put("name", "new");
			Hashtable key = new Hashtable();
			key.put("id", 1);
			// makeUpdateSQL takes the key columns first and then the columns to set.
			run(c, SQLUtil.makeUpdateSQL("util_t", key, set));
			// The select uses every entry of row as a condition, so name is changed to match what
			// the update stored.
			row.put("name", "new");
			try (ResultSet rs = c.createStatement().executeQuery(SQLUtil.makeSelectSQL("util_t", row))) {
				assertTrue(rs.next());
				assertEquals("new", rs.getString("name"));
				// the Oracle form to_date(.., 'YYYY-MM-DD HH24:MI:SS') gives PostgreSQL a date: the time of day is dropped
				assertEquals("2024-03-05 00:00:00.0", rs.getTimestamp("reg").toString());
				assertFalse(rs.next());
			}
			Hashtable blank = new Hashtable();
			blank.put("name", "");
			// The only row has name new, so finding it means the builder leaves out a column whose
			// value is empty rather than matching on it.
			try (ResultSet rs = c.createStatement().executeQuery(SQLUtil.makeSelectSQL("util_t", blank))) {
				assertTrue(rs.next());
			}
			// A Long id makes the builder throw, so numeric columns must be passed as Integer.
			row.put("id", 1L);
			try {
				SQLUtil.makeSelectSQL("util_t", row);
				fail("Long accepted");
			} catch (Exception expected) {
			}
		}
	}

	@Test
	public void queryHandlerMapsResultsAndHonoursDryRun() throws Exception {
		try (Connection c = pg()) {
			run(c, "drop table if exists book_t", "create table book_t (book_id int, title varchar(20))");
			QueryHandler q = new QueryHandler();
			// Parameters bind by position from the Object array; the Korean title checks that the
			// text survives the round trip.
			assertEquals(1, q.executeUpdate(c, "insert into book_t values (?, ?)", new Object[] {1, "하나"}));
			assertEquals(1, q.executeUpdate(c, "insert into book_t values (2, 'two')"));
			// Rows come back in the order by sequence, so index 0 is book 1 and index 1 is book 2.
			List books = q.executeToBeanList(c, "select * from book_t order by book_id", Book.class);
			assertEquals(2, books.size());
			assertEquals(2, ((Book) books.get(1)).bookId);
			assertEquals("하나", ((Book) books.get(0)).title);
			// executeToMap keys the single row by column label.
			assertEquals("two", ((Map) q.executeToMap(c, "select title from book_t where book_id = ?", new Object[] {2})).get("title"));
			assertArrayEquals(new Integer[] {1, 2}, q.executeToIntegerArray(c, "select book_id from book_t order by 1"));
			assertEquals(Integer.valueOf(2), q.executeToInteger(c, "select count(*) from book_t"));
			// When no row matches, the result is null rather than an exception.
			assertNull(q.executeToBean(c, "select * from book_t where book_id = 3", Book.class));

			List<String> logged = new ArrayList<>();
			QueryHandler logging = new QueryHandler((QueryLogger) logged::add);
			assertEquals("two", logging.executeToString(c, "select title from book_t where book_id = ?", new Object[] {2}));
			// The logger receives the SQL with the bound parameter written in, not the ? form.
			assertEquals(Arrays.asList("select title from book_t where book_id = 2"), logged);
			// In dry-run mode the handler logs the statement, skips running it and returns -1; the
			// count of 2 that follows confirms the delete never ran.
			QueryHandler dry = new QueryHandler(QueryHandler.TYPE_DO_LOG_AND_NO_EXECUTE);
			assertEquals(-1, dry.executeUpdate(c, "delete from book_t"));
			assertEquals(Integer.valueOf(2), q.executeToInteger(c, "select count(*) from book_t"));
		}
	}

	@Test
	public void simpleConnectionUtilOpensMariaDBAndNeedsOracleDriver() throws Exception {
		// The result set closes first and then the connection, in reverse order of opening.
		try (Connection c = maria(); ResultSet rs = c.createStatement().executeQuery("select database()")) {
			assertTrue(rs.next());
			assertEquals("commonlib", rs.getString(1));
		}
		try {
			// This fails before any connection attempt: with no Oracle driver class on the
			// classpath, ClassNotFoundException reaches the caller.
			SimpleConnectionUtil.getInstance().getOracleConnection("localhost", "ORCL", "u", "p");
			fail("no Oracle driver here");
		} catch (ClassNotFoundException expected) {
		}
	}
}
