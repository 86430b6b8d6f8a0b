package com.garneza.tsm.util.localstore;

import com.garneza.tsm.base.exception.TsmException;

/**
 * 本地信息存储异常
 */
public class LocalStoreException extends TsmException {

	private static final long serialVersionUID = 1L;
	
	/**
	 * 构造函数
	 * @param message
	 * @param cause
	 */
	public LocalStoreException(String message, Throwable cause) {
		// Callers may inspect getCause(); loadOffsetNote checks it for FileNotFoundException.
		super(message, cause);
	}
	/**
	 * 构造函数
	 * @param message
	 */
	public LocalStoreException(String message) {
		super(message);
	}
	/**
	 * 构造函数
	 * @param cause
	 */
	public LocalStoreException(Throwable cause) {
		super(cause);
	}
}
