/*
 * CommunicationException subtype whose constructors only forward message and cause, letting
 * handlers catch this case apart from other communication failures.
 */
package com.garneza.tsm.comm;

public class CommunicationExpirationException extends CommunicationException
{
	private static final long serialVersionUID = 1L;

	public CommunicationExpirationException(String message,
			Throwable cause)
	{
		super(message, cause);
	}

	public CommunicationExpirationException(String message)
	{
		super(message);
	}

	public CommunicationExpirationException(Throwable cause)
	{
		super(cause);
	}
}
