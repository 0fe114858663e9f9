/*
 * A fixed-size grid kept in one row-major array. Reads and writes outside the grid are refused
 * rather than thrown.
 */
package com.aldabex.utils;

import java.io.Serializable;

public class Table<T> implements Serializable {
	private static final long serialVersionUID = -7853365868772009482L;

	private Object[] _data;
	private int _width;
	private int _height;

	public Table() {
		this(0, 0);
	}

	public Table(int width, int height) {
		// Both sizes are raised to at least 1, so the no-argument constructor makes a 1 by 1
		// table.
		width = Math.max(width, 1);
		height = Math.max(height, 1);
		_data = new Object[width * height];
		_width = width;
		_height = height;
	}

	public boolean isValid(int x, int y) {
		return x >= 0 && y >= 0 && x < this.getWidth() && y < this.getHeight();
	}

	public int getWidth() {
		return _width;
	}

	public int getHeight() {
		return _height;
	}

	public boolean set(int x, int y, T value) {
		if (isValid(x, y)) {
			// Cells are stored row-major: with width 3, cell (1,2) is at index 2*3+1=7.
			_data[y * getWidth() + x] = value;
			return true;
		}
		else {
			// Writes outside the grid change nothing and return false.
			return false;
		}
	}

	public T get(int x, int y) {
		return get(x, y, null);
	}

	@SuppressWarnings("unchecked")
	public T get(int x, int y, T defaultvalue) {
		if (isValid(x, y)) {
			try {
				return (T) _data[y * getWidth() + x];
			}
			catch (ClassCastException c) {
				return null;
			}
		}
		else {
			// Reads outside the grid return the default, and get(x, y) passes null for it.
			return defaultvalue;
		}
	}

	public String getDisplayString() {
		String result = new String();

		for (int y = 0; y < getHeight(); ++y) {
			for (int x = 0; x < getWidth(); ++x) {
				// Empty cells print as "[null]".
				result += "[" + this.get(x, y) + "]";
			}
			result += "\n";
		}
		return result;
	}
}
