/*
 * Walks JdbcExecuter through a table's life from a main method, with simpleQuery printing the rows
 * after each step. Its static connection fields and its row and print helpers are also reused by
 * JdbcExecuterTest through a static import, so changing their names or signatures affects the
 * tests.
 */
package com.melnelor.bdf.common.jdbc;

import java.util.Arrays;
import java.util.List;

/*
 * 示例：在jdbc.properties的数据库中建表，检查字段，增、改、删数据，每步之后打印表中的数据
 */
public class JdbcExecuterExample {
	/**
	 * Read once when the class initializes, which also triggers the one-time load of
	 * jdbc.properties.
	 */
	static String driver = JdbcConfig.getDirver(), url = JdbcConfig.getUrl(), username = JdbcConfig.getUserName(), password = JdbcConfig.getPassword();
	
	public static void main(String[] args) {
		JdbcExecuter.simpleUpdate("create table person (id int auto_increment primary key, name varchar(20) not null, age int)");
		JdbcExecuter.simpleCheck(driver, url, username, password, "person", "name,age");
		print("simpleCheck");
		
		JdbcExecuter.batchAdd(driver, url, username, password, "person", new String[] { "name", "age" },
				Arrays.asList(row("name", "张三", "age", "30"), row("name", "李四", "age", "25"), row("name", "王五", "age", "40")));
		print("batchAdd");
		JdbcExecuter.batchModify(driver, url, username, password, "person", new String[] { "age" }, new String[] { "name" },
				Arrays.asList(row("name", "李四", "age", "26")));
		print("batchModify");
		JdbcExecuter.batchDelete(driver, url, username, password, "person", new String[] { "name" },
				Arrays.asList(row("name", "王五")));
		print("batchDelete");
	}
	
	/**
	 * Arguments alternate key, value: row("name", "李四", "age", "26") gives {name=李四, age=26}; an
	 * odd count throws ArrayIndexOutOfBoundsException on the last key.
	 */
	static FieldMap row(String... keyValues) {
		FieldMap row = new FieldMap();
		for (int i = 0; i < keyValues.length; i += 2) {
			row.put(keyValues[i], keyValues[i + 1]);
		}
		return row;
	}
	
	static void print(String step) {
		List<FieldMap> rows = JdbcExecuter.simpleQuery(driver, url, username, password, "person", new String[] { "id", "name", "age" });
		System.out.println(step + " -> " + rows);
	}
}
