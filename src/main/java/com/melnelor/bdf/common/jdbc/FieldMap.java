/*
 * One row as a column-name-to-string-value map that keeps insertion order.
 */
package com.melnelor.bdf.common.jdbc;

import java.util.LinkedHashMap;

/*
 * 一行数据：字段名 -> 字段值
 * 保持字段的顺序
 */
public class FieldMap extends LinkedHashMap<String, String> {
	private static final long serialVersionUID = 1L;
}
