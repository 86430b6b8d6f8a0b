/*
 * Helpers for inspecting throwables: one searches a cause chain for a type, the other renders a
 * stack trace to a String.
 */
package com.garneza.tsm.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import org.apache.commons.lang.Validate;

public abstract class ExceptionUtils {

	public static boolean causeBy(Throwable throwable,
			Class<? extends Throwable> cause) {
		Validate.notNull(throwable);
		Validate.notNull(cause);

		// Only the causes are tested, never the throwable passed in, and the walk stops at a
		// throwable that is its own cause. Example: an IOException wrapped in a RuntimeException,
		// searched for IOException, gives true.
		while (throwable.getCause() != null) {
			if (throwable.getCause() == throwable) {
				return false;
			} else {
				if (cause.isAssignableFrom(throwable.getCause().getClass()))
					return true;
				else
					throwable = throwable.getCause();
			}
		}

		return false;
	}

	public static String stackTrace2String(Throwable throwable) {
		OutputStream os = new ByteArrayOutputStream();
		try {
			throwable.printStackTrace(new PrintStream(os));
			return os.toString();
		} finally {
			try {
				os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
