/*
 * Unchecked counterpart of TsmException that carries a numeric code; no constructor sets the code,
 * so it stays 0 until setExceptionCode is called, and a cause never passes its code on.
 */
package com.garneza.tsm.base.exception;

/**
 * 业务逻辑异常 
 *
 */
public class TsmRuntimeException extends RuntimeException 
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * 异常码
	 */
	private long exceptionCode;

	
	public TsmRuntimeException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public TsmRuntimeException(String message)
	{
		super(message);
	}

	public TsmRuntimeException(Throwable cause)
	{
		super(cause);
	}
	
	public long getExceptionCode() {
		return exceptionCode;
	}

	public void setExceptionCode(long exceptionCode) {
		this.exceptionCode = exceptionCode;
	}
}
