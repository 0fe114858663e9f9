/*
 * Per-frame hook; Input.update() calls it on each registered child.
 */
package com.aldabex.gdxs;

public interface Updatable {
	public void update();
}
