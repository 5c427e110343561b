/*
 * Loads jdbc.properties from the classpath root once, during class initialization, and exposes its
 * four connection entries through static getters; a getter returns null when its key is absent.
 */
package com.melnelor.bdf.common.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/*
 * 默认连接的配置
 * 读取classpath中的jdbc.properties: jdbc.driver, jdbc.url, jdbc.username, jdbc.password
 */
public class JdbcConfig {
	private static final Properties props = new Properties();
	
	static {
		try (InputStream in = JdbcConfig.class.getResourceAsStream("/jdbc.properties")) {
			props.load(in);
		} catch (IOException e) {
			// An IOException here aborts class initialization, so later uses of JdbcConfig fail
			// with NoClassDefFoundError.
			throw new ExceptionInInitializerError(e);
		}
	}
	
	public static String getDirver() {
		return props.getProperty("jdbc.driver");
	}
	
	public static String getUrl() {
		return props.getProperty("jdbc.url");
	}
	
	public static String getUserName() {
		return props.getProperty("jdbc.username");
	}
	
	public static String getPassword() {
		return props.getProperty("jdbc.password");
	}
}
