/*
 * Stand-in for the Titanium host framework (no registry serves it): only the members that this
 * project calls, doing the host's part for them. Not Titanium's own code.
 */
package org.appcelerator.titanium.util;

import java.util.HashMap;

/** Converts the values a script passes to Java types. */
public class TiConvert {
	public static float toFloat(Object value) {
		if (value instanceof Number) {
			return ((Number) value).floatValue();
		}
		return value == null ? 0f : Float.parseFloat(value.toString());
	}

	public static float toFloat(HashMap<String, Object> map, String key) {
		return toFloat(map.get(key));
	}

	public static int toInt(Object value) {
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		if (value instanceof Boolean) {
			return ((Boolean) value) ? 1 : 0;
		}
		return value == null ? 0 : (int) Double.parseDouble(value.toString());
	}

	public static int toInt(HashMap<String, Object> map, String key) {
		return toInt(map.get(key));
	}

	public static String toString(Object value) {
		return value == null ? null : value.toString();
	}

	public static String toString(HashMap<String, Object> map, String key) {
		return toString(map.get(key));
	}

	public static String[] toStringArray(Object[] values) {
		if (values == null) {
			return null;
		}
		String[] result = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = toString(values[i]);
		}
		return result;
	}
}
