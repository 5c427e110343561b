/*
 * Date helper returning the current time as a new Date.
 */
package com.melnelor.bdf.util.base;

import java.util.Date;

public class DateUtil {
	//当前时间
	public static Date now() {
		return new Date();
	}
}
