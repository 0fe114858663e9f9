/*
 * Adds a lookup with a fallback: the stored value when the key is present, otherwise defaultValue.
 */
package com.aldabex.utils;

import java.util.HashMap;

/**
 * キーをオブジェクト化し、値をintに限定したHashMap
 * 
 * @param <K>
 */
public class ObjectIntMap<K> extends HashMap<K, Integer> {
	private static final long serialVersionUID = -4664444797627547017L;

	public int get(K key, int defaultValue) {
		return this.containsKey(key) ? this.get(key) : defaultValue;
	}
}
