package com.garneza.tsm.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Splits strings at a separator character, leaving separators inside enclosures alone.
 */
public abstract class StringSpliter {

	/**
	 * Splits at each separator that lies outside every enclosure. Segments keep their enclosure
	 * characters, so "{a=1},{b={x},{y}}" split at ',' with '{' and '}' gives "{a=1}" and
	 * "{b={x},{y}}". When the open and close characters differ the enclosures nest; when they are
	 * the same (for example '"'), each one toggles between inside and outside. Empty segments are
	 * dropped, so null, "" and "a,,b" give no segment, none and "a", "b" respectively.
	 * 
	 * @param data the string to split
	 * @param separator the separator character
	 * @param open the character opening an enclosure
	 * @param close the character closing an enclosure
	 * @return the segments in their order in data
	 */
	public static Collection<String> enclosureSplit(String data, char separator, char open, char close) {
		List<String> segments = new ArrayList<String>();
		if (data == null) {
			return segments;
		}
		int depth = 0;
		int start = 0;
		for (int i = 0; i < data.length(); i++) {
			char c = data.charAt(i);
			if (open == close) {
				if (c == open) {
					depth = depth == 0 ? 1 : 0;
					continue;
				}
			}
			else if (c == open) {
				depth++;
				continue;
			}
			else if (c == close) {
				// An unbalanced close does not take the depth below zero.
				if (depth > 0) {
					depth--;
				}
				continue;
			}
			if (c == separator && depth == 0) {
				addSegment(segments, data.substring(start, i));
				start = i + 1;
			}
		}
		addSegment(segments, data.substring(start));
		return segments;
	}

	private static void addSegment(List<String> segments, String segment) {
		if (segment.length() > 0) {
			segments.add(segment);
		}
	}
}
