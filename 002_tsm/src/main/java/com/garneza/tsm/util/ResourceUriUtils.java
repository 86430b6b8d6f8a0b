/*
 * Builds, checks and splits slash-separated resource URIs. Every URI built here starts with '/',
 * which validateUri also requires of its input. split, getParentUri and getName accept an optional
 * trailing slash.
 */
package com.garneza.tsm.util;

import java.util.List;

import org.apache.commons.lang.Validate;

public abstract class ResourceUriUtils {

	public final static char URI_SEPARATOR = '/';
	public final static String URI_SEPARATOR_STR = "/";

	/**
	 * Joins the two parts with exactly one separator, adding a leading slash if parentUri lacks
	 * one. For example, ("a", "/b") gives "/a/b" and (null, "b") gives "/b". Only one leading
	 * slash is removed from relativeUri.
	 */
	public static String make(String parentUri, String relativeUri) {
		Validate.notEmpty(relativeUri, "relativeUri is empty!");

		if (relativeUri.charAt(0) == URI_SEPARATOR) {
			relativeUri = relativeUri.substring(1);
		}

		StringBuffer sb = new StringBuffer();
		if (!(parentUri == null || parentUri.length() == 0)) {
			if (parentUri.charAt(0) != URI_SEPARATOR) {
				sb.append(URI_SEPARATOR);
			}

			sb.append(parentUri);

			if (parentUri.charAt(parentUri.length() - 1) != URI_SEPARATOR) {
				sb.append(URI_SEPARATOR);
			}

			sb.append(relativeUri);
		} else {
			sb.append(URI_SEPARATOR).append(relativeUri);
		}

		return sb.toString();
	}

	/**
	 * Puts '/' before every segment, so {"a","b"} gives "/a/b" and an empty array gives "/".
	 * Segments are not checked for slashes or emptiness.
	 */
	public static String make(String[] segments) {		
		Validate.notNull(segments,"segments is null!");
		
		if(segments.length == 0){
			return ResourceUriUtils.URI_SEPARATOR_STR;
		}

		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < segments.length; i++) {
			sb.append(URI_SEPARATOR);
			sb.append(segments[i]);
		}

		return sb.toString();
	}

	public static String make(List<String> segments) {		
		Validate.notNull(segments,"segments is null!");	
		
		if(segments.size() == 0){
			return ResourceUriUtils.URI_SEPARATOR_STR;
		}

		StringBuffer sb = new StringBuffer();

		for (String segment : segments) {
			sb.append(URI_SEPARATOR);
			sb.append(segment);
		}

		return sb.toString();
	}

	public static void validateUri(String uri) {
		Validate.notEmpty(uri, "uri is empty!");

		if (uri.charAt(0) != URI_SEPARATOR) {
			throw new IllegalArgumentException("Uri must be start with '"
					+ URI_SEPARATOR + "'!");
		}
	}

	public static String[] split(String uri) {
		validateUri(uri);

		if (uri.length() == 1) {
			return new String[0];
		}

		// Drops the leading slash and one trailing slash before splitting. So "/a/b/" gives
		// {"a","b"}, "/a//b" throws because of its empty segment, and "/" gives an empty array.
		if (uri.charAt(uri.length() - 1) == URI_SEPARATOR) {
			uri = uri.substring(1, uri.length() - 1);
		} else {
			uri = uri.substring(1);
		}

		String[] segments = uri.split(URI_SEPARATOR_STR);

		for (int i = 0; i < segments.length; i++) {
			if (segments[i].length() == 0) {
				throw new IllegalArgumentException(StringFormater.format(
						"Invalid uri '{}'!", uri));
			}
		}

		return segments;
	}

	/**
	 * For "/a/b" and "/a/b/" this returns "/a/", keeping the trailing slash.
	 */
	public static String getParentUri(String uri) {
		validateUri(uri);

		int idx = 0;

		// A trailing slash is skipped in the search. For "/a" the result is "/"; for "/" itself
		// nothing is found and the result is an empty string.
		if (uri.charAt(uri.length() - 1) == URI_SEPARATOR) {
			idx = uri.lastIndexOf(URI_SEPARATOR, uri.length() - 2);
		} else {
			idx = uri.lastIndexOf(URI_SEPARATOR);
		}

		return uri.substring(0, idx + 1);
	}

	/**
	 * For "/a/b" and "/a/b/" this returns "b".
	 */
	public static String getName(String uri) {
		validateUri(uri);

		int idx = 0;

		if (uri.charAt(uri.length() - 1) == URI_SEPARATOR) {
			uri = uri.substring(0, uri.length() - 1);
		}
		idx = uri.lastIndexOf(URI_SEPARATOR);

		return uri.substring(idx + 1);
	}

}
