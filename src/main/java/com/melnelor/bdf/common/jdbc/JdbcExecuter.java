/*
 * Static JDBC helpers that open connections through DriverManager, check a column list against a
 * table's metadata, build parameterized insert, update, delete and select strings, and run them as
 * batches with row values bound as strings. The batch and query methods that take driver, url and
 * credentials open their own connection with getConnection, build their SQL with the gen methods,
 * and bind each FieldMap row in the order of the column arrays. Those methods release their
 * resources through finallyConnection or try-with-resources, while the overloads that take a
 * Connection leave it open for the caller. An SQLException is rethrown as BusinessException, so
 * callers only see that one exception type.
 */
package com.melnelor.bdf.common.jdbc;

import com.melnelor.bdf.base.common.exception.BusinessException;
import com.melnelor.bdf.util.base.ArrayUtil;
import com.melnelor.bdf.util.base.DateUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JdbcExecuter {
	protected static final Logger logger = LoggerFactory.getLogger(JdbcExecuter.class);
	
	/**
	 * Splits on commas only and does not trim, so names must be written lowercase with no spaces,
	 * as in "id,name". The not-null column names returned by checkRequiredColumns are discarded
	 * here.
	 */
	public static void simpleCheck(String driver, String url, String username, String password,
			String tableName, String columnNames) {
		String[] columns = columnNames.split(",");
		checkRequiredColumns(driver, url, username, password, tableName, columns);
	}
	
	/*
	 * 检查表中包含指定的字段，且所有不可为null的字段都出现在字段列表中
	 * 不可为null的字段指nullable==0 && autoIncrement==NO
	 * return: 不可为null的所有字段名
	 */
	public static String[] checkRequiredColumns(String driver, String url, String username, String password,
			String tableName, String[] columnNames) {
		Long s = DateUtil.now().getTime();	//开始时间戳
		
		List<String> notNullColumnNames = new ArrayList<String>();	//不可为null的所有字段名
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			conn = getConnection(driver, url, username, password);
			stmt = conn.createStatement();
			rs = stmt.executeQuery("select * from " + tableName + " where 0=1");	//不返回数据，但返回结构信息
			ResultSetMetaData rsmd = rs.getMetaData();
			
			// 检查字段列表是否属于表,不属于则报错
			StringBuffer sb = new StringBuffer();	//存放着字段列表中非法的字段名
			for (String columnName : columnNames) {
				int i = 1;
				// When no column matches, the loop exits with i equal to columnCount + 1, and the
				// check below treats that as not found.
				for (; i <= rsmd.getColumnCount() && !columnName.equals(rsmd.getColumnName(i).toLowerCase()); i++);	//getColumnName的索引从1开始
				if (i > rsmd.getColumnCount()) {
					sb.append(columnName).append(", ");
				}
			}
			if (sb.length() > 0) {
				// Removes the trailing ", " left by the last append, so the message reads "a, b".
				sb.delete(sb.length() - 2, sb.length());
				// Unknown columns are reported before the not-null check runs, so one call never
				// reports both problems.
				throw new BusinessException("[{0}]表中不存在字段[{1}]", tableName, sb);
			}
			
			// 检查所有不可为null的字段是否都出现在字段列表中,否则报错
			sb.delete(0, sb.length());	//清空sb
			for (int i = 1; i <= rsmd.getColumnCount(); i++) {
				// 表中的自增字段不可为null,但无需要求必须在字段列表中
				// 表中的非自增字段nullable==0 && autoIncrement==NO不可为null,必须在字段列表中
				if (rsmd.isNullable(i) == ResultSetMetaData.columnNoNulls && !rsmd.isAutoIncrement(i)) {
					String columnName = rsmd.getColumnName(i).toLowerCase();
					notNullColumnNames.add(columnName);
					int j = 0;
					for (;j < columnNames.length && !columnNames[j].equals(columnName); j++);
					if (j >= columnNames.length) {
						sb.append(columnName).append(", ");
					}
				}
			}
			if (sb.length() > 0) {
				sb.delete(sb.length() - 2, sb.length());
				throw new BusinessException("字段列表[{0}]中缺少[{1}]表中不可为null的字段[{2}]", String.join(", ", columnNames), tableName, sb);
			}
		} catch (SQLException e) {
			throw new BusinessException("数据库检查出错："+e.getMessage(), e);
		} finally {
			// Runs on success and on both thrown exceptions, so the connection is closed either
			// way. Elapsed time is milliseconds divided by 1000, logged as seconds.
			finallyConnection(conn, stmt, rs);
			logger.info("simpleCheck() columnCount={}, time={}", columnNames.length, (DateUtil.now().getTime()-s)/1000f);
		}
		return notNullColumnNames.toArray(new String[0]);
	}
	
	//获取连接
	public static Connection getConnection(String driver, String url, String username, String password) {
		Connection connection = null;
		try{
			Class.forName(driver);
			connection = DriverManager.getConnection(url, username, password);
		}catch(ClassNotFoundException e){
			throw new BusinessException("jdbc驱动类不存在：{0}", driver);
		}catch(SQLException e){
			throw new BusinessException("连接数据库[{0}]时出错：{1}", url, e.getMessage());
		}
		return connection;
	}
	
	//默认连接：基于配置
	public static void batchUpdate(List<String> sqls) {
		batchUpdate(JdbcConfig.getDirver(), JdbcConfig.getUrl(), JdbcConfig.getUserName(), JdbcConfig.getPassword(), sqls);
	}
	
	//复用连接
	public static void batchUpdate(Connection connection, List<String> sqls) {
		Long s = DateUtil.now().getTime();	//开始时间戳
		if (connection == null) {
			throw new BusinessException("batchUpdate执行时出错：connection==null");
		}
		
		// Try-with-resources closes only the statement. The connection belongs to the caller.
		try (Statement statement = connection.createStatement()) {
			int isolation = connection.getTransactionIsolation();	//原本的隔离级别
			connection.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
			
			for (String sql : sqls) {
				statement.addBatch(sql);	//将本条SQL添加预加载数据库需要执行的命令清单
			}
			statement.executeBatch();
			
			connection.setTransactionIsolation(isolation);	//恢复
		}catch(SQLException e){
			throw new BusinessException("batchUpdate执行出错："+e.getMessage(), e);
		}
		logger.debug("batchUpdate() count={}, time={}", sqls.size(), (DateUtil.now().getTime()-s)/1000f);
	}
	
	public static void batchUpdate(String driver, String url, String username, String password, List<String> sqls) {
		// The connection is closed when this block exits. An SQLException thrown while closing is
		// caught below.
		try (Connection connection = getConnection(driver, url, username, password)) {
			batchUpdate(connection, sqls);
		}catch(SQLException e){
			throw new BusinessException("batchUpdate执行出错："+e.getMessage(), e);
		}
	}
	
	/**
	 * The sql must contain exactly columnNames.length placeholders in the same order as the array.
	 * Row values are bound as strings at positions 1 to n.
	 */
	public static void batchUpdate(String driver, String url, String username, String password, String sql, String[] columnNames, List<FieldMap> dataList) {
		Long s = DateUtil.now().getTime();	//开始时间戳
		
		Connection connection = null;
		PreparedStatement pstmt = null;
		try{
			connection = getConnection(driver, url, username, password);
			connection.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
			pstmt = connection.prepareStatement(sql);
			for(FieldMap row: dataList){	//建立了跟数据库的连接，所以要先添加再一起来
				for(int i = 0; i < columnNames.length; i++){
					pstmt.setString(i+1, row.get(columnNames[i]));
				}
				pstmt.addBatch();
			}
			// The whole list is sent in one executeBatch call after every row has been added.
			pstmt.executeBatch();
		}catch(SQLException e){
			throw new BusinessException("batchUpdate执行出错："+e.getMessage(), e);
	    }finally{
	    	finallyConnection(connection, pstmt, null);
			logger.info("batchUpdate() count={}, time={}", dataList.size(), (DateUtil.now().getTime()-s)/1000f);
	    }
	}
	
 	/**
 	 * 生成更新的sql
 	 * @param tableName
 	 * @param syncColumnNames 要更新的字段名
 	 * @param matchColumnNames 作为匹配条件的字段名
 	 * @return
 	 */
 	public static String genModifySql(String tableName, String[] syncColumnNames, String[] matchColumnNames){
 		StringBuffer sb = new StringBuffer("update ").append(tableName).append(" set ");
 		for(String columnName: syncColumnNames){
 			sb.append(columnName).append(" = ? , ");
 		}
 		sb.delete(sb.length()-2, sb.length());	//去除最后的 , 
 		sb.append(" where ");
 		for(String columnName: matchColumnNames){
 			sb.append(columnName).append(" = ? and ");
 		}
 		sb.delete(sb.length()-4, sb.length());	//去除最后的 and
 		System.out.println(sb);
 		return sb.toString();
 	}
 	
 	/**
 	 * 生成查询的sql
 	 * @param tableName
 	 * @param columnNames 要查询的字段名
 	 * @return
 	 */
 	public static String genQuerySql(String tableName, String[] columnNames){
 		StringBuffer sb = new StringBuffer("select ");
 		for(String column: columnNames){
 			sb.append(column).append(", ");
 		}
 		sb.delete(sb.length()-2, sb.length());	//去除最后的 , 
 		sb.append(" from ").append(tableName);
 		
 		System.out.println(sb);
 		return sb.toString();
 	}
	
	/**
	 * 生成删除的sql
	 * @param tableName
	 * @param matchColumnNames 用来匹配的字段名
	 * @return
	 */
	public static String genDeleteSql(String tableName, String[] matchColumnNames) {
		StringBuffer sb = new StringBuffer("delete from ").append(tableName).append(" where 1=1");
		for (String columnName : matchColumnNames) {
			sb.append(" and ").append(columnName).append(" = ? ");
		}
		System.out.println(sb);
		return sb.toString();
	}
	
	/**
	 * 生成插入的sql
	 * @param tableName
	 * @param columnNames 待插入的字段名，须对应FieldMap.keys()
	 * @return
	 */
	public static String genInsertSql(String tableName, String[] columnNames) {
		StringBuffer sb = new StringBuffer("insert into ").append(tableName).append(" ( ");
		for (String columnName: columnNames) {
			sb.append(columnName).append(", ");
		}
		sb.delete(sb.length()-2, sb.length()).append(" ) values ( ");
		for (int i = 0; i < columnNames.length; i++) {
			sb.append("?, ");
		}
		sb.delete(sb.length()-2, sb.length()).append(" )");
		System.out.println(sb);
		return sb.toString();
	}
	
	/**
	 * 批量删除数据库中的数据
	 * @param driver
	 * @param url
	 * @param username
	 * @param password
	 * @param tableName
	 * @param matchColumnNames 用来匹配的字段名，须是dataList中FieldMap.keys()的子集
	 * @param dataList 需要从数据库中被删除行对应的数据
	 * @return
	 */
	public static int batchDelete(String driver, String url, String username, String password,
			String tableName, String[] matchColumnNames, List<FieldMap> dataList) {
		Long s = DateUtil.now().getTime();	//开始时间戳
		
		// Duplicates are removed before the SQL is built, so the placeholder count and the binding
		// loop use the same array.
		matchColumnNames = ArrayUtil.distinct(matchColumnNames);	//字段去重
		
		Connection connection = null;
		PreparedStatement pstmt = null;
		String sql = genDeleteSql(tableName, matchColumnNames);
		try {
			connection = getConnection(driver, url, username, password);
			pstmt = connection.prepareStatement(sql);
			for (FieldMap row : dataList) {	//建立了跟数据库的连接，所以要先添加再一起来
				for (int i = 0; i < matchColumnNames.length; i++) {
					pstmt.setString(i + 1, row.get(matchColumnNames[i]));
				}
				pstmt.addBatch();
			}
			pstmt.executeBatch();
			// Returns the number of rows submitted, not the update counts from executeBatch.
			return dataList.size();
		}catch(SQLException e){
			throw new BusinessException("batchDelete执行[{0}]时出错：{1}", sql, e.getMessage());
	    }finally{
	    	finallyConnection(connection, pstmt, null);
			logger.info("batchDelete() count={}, time={}", dataList.size(), (DateUtil.now().getTime()-s)/1000f);
	    }
	}
	
	/**
	 * 批量更新数据库中的数据
	 * @param driver
	 * @param url
	 * @param username
	 * @param password
	 * @param tableName
	 * @param modifyColumnNames 需要修改的字段名，须是dataList中FieldMap.keys()的子集
	 * @param matchColumnNames 用来匹配的字段名，须是dataList中FieldMap.keys()的子集
	 * @param dataList 包含modifyColumnNames, matchColumnNames字段的数据
	 * @return
	 */
	public static int batchModify(String driver, String url, String username, String password, String tableName,
			String[] modifyColumnNames, String[] matchColumnNames, List<FieldMap> dataList) {
		Long s = DateUtil.now().getTime();	//开始时间戳
		
		Connection connection = null;
		PreparedStatement pstmt = null;
		modifyColumnNames = ArrayUtil.distinct(modifyColumnNames);	//字段去重
		matchColumnNames = ArrayUtil.distinct(matchColumnNames);
		String sql = genModifySql(tableName, modifyColumnNames, matchColumnNames);
		try {
			connection = getConnection(driver, url, username, password);
			pstmt = connection.prepareStatement(sql);
			for (FieldMap row : dataList) {	//建立了跟数据库的连接，所以要先添加再一起来
				for (int i = 0; i < modifyColumnNames.length; i++) {
					pstmt.setString(i + 1, row.get(modifyColumnNames[i]));
				}
				for (int i = 0; i < matchColumnNames.length; i++) {
					// Example: with two modify columns, match column 0 binds at position 3.
					pstmt.setString(modifyColumnNames.length + i + 1, row.get(matchColumnNames[i]));
				}
				pstmt.addBatch();
			}
			pstmt.executeBatch();
			return dataList.size();
		}catch(SQLException e){
			throw new BusinessException("batchModify执行[{0}]时出错：{1}", sql, e.getMessage());
	    }finally{
	    	finallyConnection(connection, pstmt, null);
			logger.info("batchModify() count={}, time={}", dataList.size(), (DateUtil.now().getTime()-s)/1000f);
	    }
	}
	
	/**
	 * 批量插入
	 * @param driver
	 * @param url
	 * @param username
	 * @param password
	 * @param tableName
	 * @param columnNames 待插入的字段名，须对应FieldMap.keys()
	 * @param dataList 包含columnNames字段的数据
	 * @return
	 */
	public static int batchAdd(String driver, String url, String username, String password, String tableName,
			String[] columnNames, List<FieldMap> dataList) {
		Long s = DateUtil.now().getTime();	//开始时间戳
		
		columnNames = ArrayUtil.distinct(columnNames);	//字段去重
		
		Connection connection = null;
		PreparedStatement pstmt = null;
		String sql = genInsertSql(tableName, columnNames);
		int index = 0;	//从哪个索引位置开始检索?
		if (dataList.size() > 0) {	//尝试置换@sql()
			FieldMap row = dataList.get(0);
			for (int i = 0; i < columnNames.length; i++) {
				// Each search starts just past the previous placeholder, or past the previous
				// splice point. Spliced text must therefore contain no "?", or it would be taken
				// as the next placeholder.
				index = sql.indexOf("?", index + 1);	//获取占位符的索引位置
				String value = Objects.toString(row.get(columnNames[i]), "");	//null值不含@sql()，照常绑定
				int sqlFunctionStart = value.indexOf("@sql(");
				int sqlFunctionEnd = value.lastIndexOf(")");
				if (sqlFunctionStart >= 0 && sqlFunctionEnd > 0) {	//对于@sql()直接拼接
					// The offset 5 is the length of "@sql(". Example: columns {id, created} where
					// the first row has created = "@sql(now())" gives "insert into t ( id, created
					// ) values ( ?, now() )".
					sql = sql.substring(0, index) + value.substring(sqlFunctionStart + 5, sqlFunctionEnd) + sql.substring(index + 1);
					// Setting the entry to null tells the binding loop to skip this column.
					columnNames[i] = null;
				}
			}
		}
		try {
			connection = getConnection(driver, url, username, password);
			pstmt = connection.prepareStatement(sql);
			for (FieldMap row : dataList) {	//建立了跟数据库的连接，所以要先添加再一起来
				// j counts only the columns that are still bound, so placeholders renumber after a
				// splice. Example: for {id, created, name} with created spliced, id binds at 1 and
				// name at 2.
				int j = 0;
				for (int i = 0; i < columnNames.length; i++) {
					if (columnNames[i] != null) {
						pstmt.setString(++j, row.get(columnNames[i]));
					}
				}
				pstmt.addBatch();
			}
			pstmt.executeBatch();
			return dataList.size();
		}catch(SQLException e){
			throw new BusinessException("batchAdd执行[{0}]时出错：{1}", sql, e.getMessage());
	    }finally{
	    	finallyConnection(connection, pstmt, null);
			logger.info("batchAdd() count={}, time={}", dataList.size(), (DateUtil.now().getTime()-s)/1000f);
	    }
	}
	
	//默认连接：基于配置
	public static void simpleUpdate(String sql) {
		// Takes the connection settings from JdbcConfig and runs one statement on a connection
		// opened and closed for this call.
		simpleUpdate(JdbcConfig.getDirver(), JdbcConfig.getUrl(), JdbcConfig.getUserName(), JdbcConfig.getPassword(), sql);
	}
	
	public static void simpleUpdate(String driver, String url, String username, String password, String sql) {
		try (Connection connection = getConnection(driver, url, username, password)) {
			simpleUpdate(connection, sql);
		}catch(SQLException e){
			throw new BusinessException("simpleUpdate执行[{0}]时出错：{1}", sql, e.getMessage());
		}
	}
	
	//复用连接
	public static void simpleUpdate(Connection connection, String sql) {
		if (connection == null) {
			throw new BusinessException("simpleUpdate执行[{0}]时出错：connection==null", sql);
		}
		try (Statement statement = connection.createStatement()) {
			statement.executeUpdate(sql);	//执行本条SQL
		}catch(SQLException e){
			throw new BusinessException("simpleUpdate执行[{0}]时出错：{1}", sql, e.getMessage());
		}
	}
	
	/**
	 * 从数据库获取数据
	 * @param driver
	 * @param url
	 * @param username
	 * @param password
	 * @param tableName
	 * @param columnNames 表中要查询的字段名，包含dataList中FieldMap.keys()
	 * @return
	 */
	public static List<FieldMap> simpleQuery(String driver, String url, String username, String password,
			String tableName, String[] columnNames) {
		Long s = DateUtil.now().getTime();	//开始时间戳
		Connection connection = null;
		Statement stmt = null;
		ResultSet rs = null;
		String sql = genQuerySql(tableName, columnNames);
		try {
			connection = getConnection(driver, url, username, password);
			stmt = connection.createStatement();
			rs = stmt.executeQuery(sql);
			ResultSetMetaData rsmd = rs.getMetaData();
			int columnCount = rsmd.getColumnCount();
			List<FieldMap> result = new ArrayList<FieldMap>();
			while (rs.next()) {
				FieldMap row = new FieldMap();
				for(int i=1; i <= columnCount; i++){
					row.put(rsmd.getColumnName(i).toLowerCase(),rs.getString(i));
				}
				result.add(row);
			}
			return result;
		}catch(SQLException e){
			throw new BusinessException("simpleUpdate执行[{0}]时出错：{1}", sql, e.getMessage());
		}finally{
			finallyConnection(connection, stmt, rs);
			logger.info("simpleQuery() {}", (DateUtil.now().getTime()-s)/1000f);
		}
	}
	
	//关闭连接相关
	public static void finallyConnection(Connection connection, Statement statement, ResultSet rs){
		finallyStatement(statement, rs);
		if(connection!=null){
			try{
				connection.close();
			}catch(SQLException e){
				e.printStackTrace();
			}
		}
	}
	public static void finallyStatement(Statement statement, ResultSet rs){
		if(rs!=null){
			try{
				rs.close();
			}catch(SQLException e){
				e.printStackTrace();
			}
		}
		if(statement!=null){
			try{
				statement.close();
			}catch(SQLException e){
				e.printStackTrace();
			}
		}
	}
}
