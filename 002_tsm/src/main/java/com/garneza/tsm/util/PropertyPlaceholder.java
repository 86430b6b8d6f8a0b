package com.garneza.tsm.util;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Replaces "${key}" placeholders in text with values from a Properties.
 */
public abstract class PropertyPlaceholder {

	public static final String PLACEHOLDER_PREFIX = "${";
	public static final String PLACEHOLDER_SUFFIX = "}";

	/**
	 * Replaces each "${key}" whose key the properties hold with its value. A value may itself
	 * hold placeholders, which are resolved in turn; a key that refers back to itself is left
	 * unresolved. Placeholders with unknown keys, and an unclosed "${", stay as written. For
	 * example, with host=10.0.0.1 and url=tcp://${host}, "${url}:${port}" gives
	 * "tcp://10.0.0.1:${port}".
	 * 
	 * @param text the text, or null
	 * @param properties the values, or null for none
	 * @return the resolved text, null for null text
	 */
	public static String resolvePlaceholders(String text, Properties properties) {
		if (text == null || properties == null || properties.isEmpty()) {
			return text;
		}
		return resolve(text, properties, new HashSet<String>());
	}

	private static String resolve(String text, Properties properties, Set<String> resolving) {
		StringBuilder sb = new StringBuilder(text.length());
		int start = 0;
		while (true) {
			int begin = text.indexOf(PLACEHOLDER_PREFIX, start);
			if (begin == -1) {
				break;
			}
			int end = text.indexOf(PLACEHOLDER_SUFFIX, begin + PLACEHOLDER_PREFIX.length());
			if (end == -1) {
				break;
			}
			String key = text.substring(begin + PLACEHOLDER_PREFIX.length(), end);
			String value = properties.getProperty(key);
			sb.append(text, start, begin);
			if (value != null && resolving.add(key)) {
				sb.append(resolve(value, properties, resolving));
				resolving.remove(key);
			} else {
				sb.append(text, begin, end + PLACEHOLDER_SUFFIX.length());
			}
			start = end + PLACEHOLDER_SUFFIX.length();
		}
		sb.append(text, start, text.length());
		return sb.toString();
	}
}
