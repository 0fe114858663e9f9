package com.aldabex.gdxs;

import java.io.Serializable;

/**
 * An integer rectangle: x,y is the corner with the smaller coordinates, width and height grow from it.
 */
public class Rect implements Serializable {
	private static final long serialVersionUID = 1L;

	public int x, y, width, height;

	public Rect() {
		this(0, 0, 0, 0);
	}

	public Rect(int x, int y, int width, int height) {
		set(x, y, width, height);
	}

	public Rect(Rect rect) {
		set(rect);
	}

	public void set(Rect rect) {
		set(rect.x, rect.y, rect.width, rect.height);
	}

	public void set(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public void zoom(float value) {
		x = (int) (x * value);
		y = (int) (y * value);
		width = (int) (width * value);
		height = (int) (height * value);
	}

	/**
	 * A new rect mirrored about x = 0, e.g. (-10,8,6,4) gives (4,8,6,4).
	 */
	public Rect mirror() {
		return new Rect(-(x + width), y, width, height);
	}

	public boolean intersect(Rect other) {
		return x < other.x + other.width && other.x < x + width && y < other.y + other.height && other.y < y + height;
	}

	public boolean intersect(int px, int py) {
		return px >= x && px < x + width && py >= y && py < y + height;
	}

	public boolean isPoint() {
		return width == 0 && height == 0;
	}
}
