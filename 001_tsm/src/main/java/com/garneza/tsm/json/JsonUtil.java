package com.garneza.tsm.json;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Finds values in parsed JSON by a path of member names separated by '/', e.g. "data" or
 * "head/src/ip"; a leading '/' is allowed. On an array a step is a 0-based index, so "data/0/proto"
 * is the proto member of the first element of data. As in a JSON pointer, "~1" in a step stands
 * for '/' and "~0" for '~'. An empty path, or "/", is the object itself.
 */
public abstract class JsonUtil {

	private static final String SEPARATOR = "/";

	/**
	 * The value at the path in root, as fastjson parsed it (a JSONArray for the records of a
	 * JsonConfig). Null when root is null or a step is missing.
	 */
	public static Object parse(JSONObject root, String path) {
		return select(root, path);
	}

	/**
	 * The value of a column at xpath in one record. An object or array value is returned as its
	 * JSON text, so it can be stored in a column; other values as fastjson parsed them. Null when
	 * a step is missing.
	 */
	public static Object parseCol(JSONObject json, String xpath) {
		Object value = select(json, xpath);
		if (value instanceof JSONObject || value instanceof JSONArray) {
			return ((JSON) value).toJSONString();
		}
		return value;
	}

	private static Object select(Object node, String path) {
		if (path == null) {
			return null;
		}
		String rest = path.startsWith(SEPARATOR) ? path.substring(1) : path;
		if (rest.isEmpty()) {
			return node;
		}
		for (String step : rest.split(SEPARATOR, -1)) {
			if (node == null) {
				return null;
			}
			String name = step.replace("~1", "/").replace("~0", "~");
			if (node instanceof JSONObject) {
				node = ((JSONObject) node).get(name);
			} else if (node instanceof JSONArray) {
				node = element((JSONArray) node, name);
			} else {
				// a step below a plain value
				return null;
			}
		}
		return node;
	}

	private static Object element(JSONArray array, String index) {
		if (index.isEmpty()) {
			return null;
		}
		for (int i = 0; i < index.length(); i++) {
			if (!Character.isDigit(index.charAt(i))) {
				return null;
			}
		}
		try {
			int i = Integer.parseInt(index);
			return i < array.size() ? array.get(i) : null;
		} catch (NumberFormatException e) {
			// more digits than an int holds: past any array's end
			return null;
		}
	}
}
