/*
 * Parses INI-style text into sections holding keys, where each key may have several values. read
 * walks the lines, opens a section on each bracketed header and files each key=value line under
 * the most recent header through addKeyValue. Values for a section that was never added are
 * dropped. The lookup methods return null or a caller-given default when a section or key is
 * missing.
 */
package com.aldabex.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Inipak {

	/**
	 * Section name to key to values, with values kept in the order they were read.
	 */
	private Map<String, Map<String, List<String>>> _map = null;

	public Inipak() {
		_map = new HashMap<String, Map<String, List<String>>>();
	}

	/**
	 * Returns the stored inner map itself rather than a copy, or null for an unknown section.
	 */
	public Map<String, List<String>> getSection(String section) {
		if (!_map.containsKey(section)) {
			return null;
		}
		return _map.get(section);
	}

	public Set<String> getSections() {
		return _map.keySet();
	}

	public void addSection(String section) {
		if ((_map.get(section)) == null) {
			Map<String, List<String>> childMap = new HashMap<String, List<String>>();
			_map.put(section, childMap);
		}
	}

	public void addKeyValue(String section, String key, String val) {

		// Pairs read before any header arrive with a null section and are discarded here.
		if ((_map.get(section)) == null) {
			return;
		}

		Map<String, List<String>> childMap = _map.get(section);
		// The first value creates the list and repeats append to it, so a=1 then a=2 gives [1, 2].
		if (!childMap.containsKey(key)) {

			List<String> list = new ArrayList<String>();

			list.add(val);
			childMap.put(key, list);
		}
		else {
			(childMap.get(key)).add(val);
		}
	}

	public Map<String, List<String>> get(String section) {
		return _map.containsKey(section) ? _map.get(section) : null;
	}

	public List<String> getList(String section, String key) {
		if (_map.containsKey(section)) {
			return get(section).containsKey(key) ? get(section).get(key) : null;
		}
		return null;
	}

	public String get(String section, String key) {
		return get(section, key, null);
	}

	public String get(String section, String key, String defaultValue) {
		if (_map.containsKey(section)) {
			// Only the first value of a key is returned.
			return get(section).containsKey(key) ? get(section).get(key).get(0) : defaultValue;
		}
		return defaultValue;
	}

	public static Inipak compile(String content) {
		Inipak result = new Inipak();
		read(result, content);
		return result;
	}

	@Override
	public String toString() {

		String result = new String();
		// Sections and keys appear in HashMap iteration order, not in file order.
		Iterator<String> keys = _map.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			result += "[" + key + "]\n"; //$NON-NLS-1$ //$NON-NLS-2$

			Iterator<String> iter = _map.get(key).keySet().iterator();
			while (iter.hasNext()) {
				String childKey = iter.next();
				result += "\t-> " + childKey + " : " + _map.get(key).get(childKey) + "\n"; //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return result;
	}

	private static void read(Inipak inipak, String content) {

		BufferedReader reader = new BufferedReader(new StringReader(content));
		String line = null;

		String currentSection = null;
		try {
			while ((line = reader.readLine()) != null) {
				line = line.trim();

				// Tested after trimming, so indented # lines are comments too.
				if (line.matches("^\\#.*$")) {
					continue;
				}
				else if ((line).matches("^\\[\\S+\\]$")) {
					// A header needs non-whitespace between the brackets, so "[my sec]" is not a
					// header and, having no '=', is ignored.
					String section = line.replaceFirst("^\\[(\\S+)\\]$", "$1");

					inipak.addSection(section);
					currentSection = section;
				}
				else if (line.matches(".*=.*$")) {
					// Splits at the first '=': "path = a=b" gives key "path" and value "a=b".
					int i = line.indexOf("=");
					String key = (line.substring(0, i)).trim();
					String value = (line.substring(i + 1)).trim();

					inipak.addKeyValue(currentSection, key, value);
				}
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
}
