/*
 * TsmRuntimeException subtype whose three constructors forward a message, a cause or both
 * unchanged to the parent constructor.
 */
package com.garneza.tsm.comm;

import com.garneza.tsm.base.exception.TsmRuntimeException;

public class RuntimeCommunicationException extends TsmRuntimeException
{
	private static final long serialVersionUID = 1L;
	public RuntimeCommunicationException(String message)
	{
		super(message);
	}
	public RuntimeCommunicationException(String message, Throwable cause)
	{
		super(message, cause);
	}
	public RuntimeCommunicationException(Throwable cause)
	{
		super(cause);
	}	
}
