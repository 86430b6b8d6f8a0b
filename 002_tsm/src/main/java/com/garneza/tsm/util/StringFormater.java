package com.garneza.tsm.util;

/**
 * Fills "{}" placeholders of a message pattern with arguments, in order.
 * <p>
 * For example, format("Load '{}' failed at {}!", "a.xml", 3) gives "Load 'a.xml' failed at 3!".
 * An argument is written as String.valueOf(argument), so null gives "null". Placeholders left
 * over when the arguments run out stay as "{}", and arguments left over are ignored.
 */
public abstract class StringFormater {

	public static final String PLACEHOLDER = "{}";

	public static String format(String pattern, Object... args) {
		if (pattern == null) {
			return null;
		}
		if (args == null || args.length == 0) {
			return pattern;
		}
		StringBuilder sb = new StringBuilder(pattern.length() + 16 * args.length);
		int start = 0;
		for (int i = 0; i < args.length; i++) {
			int pos = pattern.indexOf(PLACEHOLDER, start);
			if (pos == -1) {
				break;
			}
			sb.append(pattern, start, pos);
			sb.append(String.valueOf(args[i]));
			start = pos + PLACEHOLDER.length();
		}
		sb.append(pattern, start, pattern.length());
		return sb.toString();
	}
}
