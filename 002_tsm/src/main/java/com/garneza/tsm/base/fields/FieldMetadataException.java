/*
 * Checked exception for field metadata errors; each constructor delegates to TsmException, which
 * copies the code from a TsmException cause.
 */
package com.garneza.tsm.base.fields;

import com.garneza.tsm.base.exception.TsmException;

public class FieldMetadataException extends TsmException 
{
	private static final long serialVersionUID = 1L;

	public FieldMetadataException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public FieldMetadataException(String message)
	{
		super(message);
	}

	public FieldMetadataException(Throwable cause)
	{
		super(cause);
	}
}
