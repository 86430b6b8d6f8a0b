package com.garneza.tsm.base.xml;

import com.garneza.tsm.base.exception.TsmException;

/**
 * Reading or writing an object as XML failed: the XML could not be parsed or written, or its
 * content did not fit the object.
 */
public class XmlAccessException extends TsmException {
	private static final long serialVersionUID = 1L;

	public XmlAccessException(String message, Throwable cause) {
		super(message, cause);
	}

	public XmlAccessException(String message) {
		super(message);
	}

	public XmlAccessException(Throwable cause) {
		super(cause);
	}
}
