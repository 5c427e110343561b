/*
 * String array helper that removes duplicates by passing them through an insertion-ordered set.
 */
package com.melnelor.bdf.util.base;

import java.util.Arrays;
import java.util.LinkedHashSet;

public class ArrayUtil {
	//去重：返回新数组，保留首次出现的顺序，原数组不变
	public static String[] distinct(String[] array) {
		return new LinkedHashSet<String>(Arrays.asList(array)).toArray(new String[0]);
	}
}
