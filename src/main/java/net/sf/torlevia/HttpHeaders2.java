package net.sf.torlevia;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An ordered list of header keys and values. A response keeps its status line at index 0 under a
 * null key, as HttpURLConnection does.
 */
public class HttpHeaders2 {

	private final List<String> keys = new ArrayList<String>();
	private final List<String> values = new ArrayList<String>();

	/**
	 * Replaces the value of the last header with this key (case-insensitive), or adds it.
	 */
	public void setHeader(String key, String value) {
		int index = lastIndexOf(key);
		if (index == -1) {
			addHeader(key, value);
		} else {
			values.set(index, value);
		}
	}

	public void addHeader(String key, String value) {
		keys.add(key);
		values.add(value);
	}

	public String getKey(int index) {
		return index >= 0 && index < keys.size() ? keys.get(index) : null;
	}

	public String getValue(int index) {
		return index >= 0 && index < values.size() ? values.get(index) : null;
	}

	/**
	 * The value of the last header with this key (case-insensitive), or null.
	 */
	public String findValue(String key) {
		int index = lastIndexOf(key);
		return index == -1 ? null : values.get(index);
	}

	/**
	 * The headers grouped by key in first-seen order, each key's values in the order added.
	 */
	public Map<String, List<String>> getHeaderFields() {
		Map<String, List<String>> fields = new LinkedHashMap<String, List<String>>();
		for (int i = 0; i < keys.size(); i++) {
			fields.computeIfAbsent(keys.get(i), k -> new ArrayList<String>()).add(values.get(i));
		}
		return fields;
	}

	private int lastIndexOf(String key) {
		for (int i = keys.size() - 1; i >= 0; i--) {
			if (key == null ? keys.get(i) == null : key.equalsIgnoreCase(keys.get(i))) {
				return i;
			}
		}
		return -1;
	}
}
