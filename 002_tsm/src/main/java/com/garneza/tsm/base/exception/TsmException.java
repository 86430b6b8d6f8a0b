/*
 * Checked exception for business-logic errors that carries an optional string code; the
 * constructors taking a cause copy that code when the cause is itself a TsmException.
 */
package com.garneza.tsm.base.exception;

/**
 * 业务逻辑异常 
 *
 */
public class TsmException extends Exception 
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * 异常码
	 */
	private String exceptionCode;
	
	public TsmException(String message, Throwable cause)
	{
		super(message, cause);
		// Only the direct cause is checked; a code held by a deeper cause in the chain is not
		// looked up.
		if (cause instanceof TsmException)
		{
			exceptionCode = ((TsmException)cause).exceptionCode;
		}
	}

	public TsmException(String message)
	{
		super(message);
	}

	public TsmException(Throwable cause)
	{
		super(cause);
		if (cause instanceof TsmException)
		{
			exceptionCode = ((TsmException)cause).exceptionCode;
		}
	}
	
	public String getExceptionCode() {
		return exceptionCode;
	}

	public void setExceptionCode(String exceptionCode) {
		this.exceptionCode = exceptionCode;
	}
}
