package com.garneza.tsm.comm;

import com.garneza.tsm.base.exception.TsmException;

/**
 * Checked failure of the messaging layer. Derives from TsmException, as
 * RuntimeCommunicationException derives from TsmRuntimeException.
 */
public class CommunicationException extends TsmException
{
	private static final long serialVersionUID = 1L;

	public CommunicationException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public CommunicationException(String message)
	{
		super(message);
	}

	public CommunicationException(Throwable cause)
	{
		super(cause);
	}
}
