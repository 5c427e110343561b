/*
 * Unchecked exception whose message is either filled from a MessageFormat pattern and arguments,
 * or kept as given alongside a cause.
 */
package com.melnelor.bdf.base.common.exception;

import java.text.MessageFormat;

/*
 * 业务异常
 * message中的{0}、{1}...依次由args填充
 */
public class BusinessException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	
	public BusinessException(String message, Object... args) {
		super(MessageFormat.format(message, args));
	}
	
	public BusinessException(String message, Throwable cause) {
		super(message, cause);
	}
}
