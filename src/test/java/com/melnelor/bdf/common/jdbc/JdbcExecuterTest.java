/*
 * JUnit 5 tests that pin JdbcExecuter's observable behavior: column checks and their messages,
 * driver loading, plain and prepared batches, the exact text of generated SQL, insert, update and
 * delete batches, single updates, queries and resource closing. Connection settings and the row
 * helper come from JdbcExecuterExample, and query wraps simpleQuery with them. Results are
 * compared as FieldMap.toString() text, so both column order and string values matter.
 */
package com.melnelor.bdf.common.jdbc;

import static com.melnelor.bdf.common.jdbc.JdbcExecuterExample.*;
import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.melnelor.bdf.base.common.exception.BusinessException;

/*
 * 在jdbc.properties的H2内存库上测试JdbcExecuter，每个测试用自己的表
 */
public class JdbcExecuterTest {
	static List<FieldMap> query(String tableName, String... columnNames) {
		return JdbcExecuter.simpleQuery(driver, url, username, password, tableName, columnNames);
	}
	
	@Test
	public void checkRequiredColumns() {
		JdbcExecuter.simpleUpdate("create table t_check (id int auto_increment primary key, name varchar(20) not null, age int, note varchar(20))");
		// Of the given columns only name is returned as required, since it is declared not null
		// and age is not.
		assertArrayEquals(new String[] { "name" },
				JdbcExecuter.checkRequiredColumns(driver, url, username, password, "t_check", new String[] { "name", "age" }));
		// Passes although id, a primary key, is left out; simpleCheck takes one comma-separated
		// string.
		JdbcExecuter.simpleCheck(driver, url, username, password, "t_check", "name,note");
		
		BusinessException unknown = assertThrows(BusinessException.class,
				() -> JdbcExecuter.checkRequiredColumns(driver, url, username, password, "t_check", new String[] { "name", "bogus" }));
		// A column absent from the table is reported before any not-null check.
		assertEquals("[t_check]表中不存在字段[bogus]", unknown.getMessage());
		BusinessException missing = assertThrows(BusinessException.class,
				() -> JdbcExecuter.simpleCheck(driver, url, username, password, "t_check", "age,note"));
		// The message shows the split list as [age, note], then the not-null column it lacks.
		assertEquals("字段列表[age, note]中缺少[t_check]表中不可为null的字段[name]", missing.getMessage());
	}
	
	@Test
	public void getConnectionWithUnknownDriver() {
		BusinessException e = assertThrows(BusinessException.class,
				() -> JdbcExecuter.getConnection("org.example.NoDriver", url, username, password));
		// An unloadable driver class surfaces as BusinessException naming that class, not as a
		// ClassNotFoundException.
		assertEquals("jdbc驱动类不存在：org.example.NoDriver", e.getMessage());
	}
	
	@Test
	public void batchUpdateStatements() {
		JdbcExecuter.batchUpdate(Arrays.asList("create table t_batch (id int, name varchar(20))",
				"insert into t_batch values (1, 'a')", "insert into t_batch values (2, 'b')"));
		// The create statement runs before the inserts, so list order is execution order.
		assertEquals("[{id=1, name=a}, {id=2, name=b}]", query("t_batch", "id", "name").toString());
		// A null connection is expected to be reported as BusinessException.
		assertThrows(BusinessException.class, () -> JdbcExecuter.batchUpdate((Connection) null, Arrays.asList("select 1")));
	}
	
	@Test
	public void batchUpdatePrepared() {
		JdbcExecuter.simpleUpdate("create table t_prepared (a varchar(20), b varchar(20))");
		// Values are bound in the order of the column-name array, matching the placeholders: for
		// row {a=1, b=2} the first ? gets b's 2 and the second gets a's 1.
		JdbcExecuter.batchUpdate(driver, url, username, password, "insert into t_prepared (b, a) values (?, ?)",
				new String[] { "b", "a" }, Arrays.asList(row("a", "1", "b", "2"), row("a", "3", "b", "4")));
		assertEquals("[{a=1, b=2}, {a=3, b=4}]", query("t_prepared", "a", "b").toString());
	}
	
	@Test
	public void genSql() {
		String[] columns = { "a", "b" };
		assertEquals("insert into t ( a, b ) values ( ?, ? )", JdbcExecuter.genInsertSql("t", columns));
		// These strings are matched exactly, including the " , " separator and trailing spaces, so
		// any whitespace change breaks the test.
		assertEquals("update t set a = ? , b = ?  where c = ? and d = ? ", JdbcExecuter.genModifySql("t", columns, new String[] { "c", "d" }));
		// The where clause starts with 1=1 so that each key column can append " and col = ? "
		// uniformly.
		assertEquals("delete from t where 1=1 and a = ?  and b = ? ", JdbcExecuter.genDeleteSql("t", columns));
		assertEquals("select a, b from t", JdbcExecuter.genQuerySql("t", columns));
	}
	
	@Test
	public void batchAdd() {
		JdbcExecuter.simpleUpdate("create table t_add (id int auto_increment primary key, name varchar(20) not null, code varchar(20))");
		// name is listed twice; the insert still succeeds and the caller's array stays unchanged.
		String[] columns = { "name", "name", "code" };
		int count = JdbcExecuter.batchAdd(driver, url, username, password, "t_add", columns,
				Arrays.asList(row("name", "a", "code", "@sql(upper('xy'))"), row("name", "b", "code", "ignored")));
		// Returns the number of rows inserted.
		assertEquals(2, count);
		assertArrayEquals(new String[] { "name", "name", "code" }, columns);
		assertEquals("[{name=a, code=XY}, {name=b, code=XY}]", query("t_add", "name", "code").toString());
		// A null value stores SQL NULL, and an @sql value from the earlier call does not carry
		// into this one.
		JdbcExecuter.batchAdd(driver, url, username, password, "t_add", columns, Arrays.asList(row("name", "c", "code", null)));
		assertEquals("{name=c, code=null}", query("t_add", "name", "code").get(2).toString());
	}
	
	@Test
	public void batchModify() {
		JdbcExecuter.simpleUpdate("create table t_modify (name varchar(20), age int, city varchar(20))");
		JdbcExecuter.simpleUpdate("insert into t_modify values ('a', 1, 'x'), ('b', 2, 'y')");
		// Only the set column age and the key column name are used; the row's city value is
		// ignored.
		JdbcExecuter.batchModify(driver, url, username, password, "t_modify", new String[] { "age" }, new String[] { "name" },
				Arrays.asList(row("name", "b", "age", "20", "city", "z")));
		// Row b gets age 20 while its city stays y, and row a is untouched.
		assertEquals("[{name=a, age=1, city=x}, {name=b, age=20, city=y}]", query("t_modify", "name", "age", "city").toString());
	}
	
	@Test
	public void batchDelete() {
		JdbcExecuter.simpleUpdate("create table t_delete (name varchar(20), age int)");
		JdbcExecuter.simpleUpdate("insert into t_delete values ('a', 1), ('b', 1), ('c', 2)");
		// Both key columns must match: (a, 1) deletes a, while (c, 1) matches nothing, so (c, 2)
		// remains.
		JdbcExecuter.batchDelete(driver, url, username, password, "t_delete", new String[] { "name", "age" },
				Arrays.asList(row("name", "a", "age", "1"), row("name", "c", "age", "1")));
		assertEquals("[{name=b, age=1}, {name=c, age=2}]", query("t_delete", "name", "age").toString());
	}
	
	@Test
	public void simpleUpdate() {
		JdbcExecuter.simpleUpdate("create table t_update (name varchar(20))");
		JdbcExecuter.simpleUpdate("insert into t_update values ('a')");
		assertEquals("[{name=a}]", query("t_update", "name").toString());
		BusinessException e = assertThrows(BusinessException.class, () -> JdbcExecuter.simpleUpdate("update t_none set x = 1"));
		// The failure message starts with the method name and the SQL in brackets, followed by the
		// driver's detail.
		assertTrue(e.getMessage().startsWith("simpleUpdate执行[update t_none set x = 1]时出错："), e.getMessage());
	}
	
	@Test
	public void simpleQuery() {
		JdbcExecuter.simpleUpdate("create table t_query (Id int, Note varchar(20))");
		JdbcExecuter.simpleUpdate("insert into t_query values (5, null)");
		// The table declares Id and Note in mixed case, but they are queried in lower case.
		List<FieldMap> rows = query("t_query", "id", "note");
		assertEquals(1, rows.size());
		// Result keys follow the requested names and order, not the table's declared spelling.
		assertEquals(Arrays.asList("id", "note"), Arrays.asList(rows.get(0).keySet().toArray()));
		// An int column comes back as its string form, and SQL NULL as Java null.
		assertEquals("5", rows.get(0).get("id"));
		assertNull(rows.get(0).get("note"));
	}
	
	@Test
	public void finallyConnection() throws Exception {
		Connection connection = JdbcExecuter.getConnection(driver, url, username, password);
		Statement statement = connection.createStatement();
		ResultSet rs = statement.executeQuery("select 1");
		// A null statement is tolerated; only the result set is closed, and the statement stays
		// open.
		JdbcExecuter.finallyStatement(null, rs);
		assertTrue(rs.isClosed());
		assertFalse(statement.isClosed());
		// Closes the statement and then the connection; the null result set is skipped.
		JdbcExecuter.finallyConnection(connection, statement, null);
		assertTrue(statement.isClosed());
		assertTrue(connection.isClosed());
		// All-null arguments must not throw.
		JdbcExecuter.finallyConnection(null, null, null);
	}
}
