/*
 * Builds a window from two sprites made in the constructor: a frame sprite that draws the skin,
 * and an anonymous content sprite that calls the abstract render with the padded origin. Both read
 * position, size and z from the window at draw time, so changing these fields needs no resync.
 * dispose and setVisible act on both sprites.
 */
package com.aldabex.gdxs;

import com.badlogic.gdx.graphics.Color;

public abstract class Window {
	public int x, y, z;
	public int width;
	public int height;
	public int padding = 8;
	public Bitmap windowskin;
	private Sprite[] sprs;
	public float alpha = 1.0f;
	
	public Window(int vx, int vy, int w, int h) {
		sprs = new Sprite[]{
			new FrameSprite(this),// 窗口景框
			new Sprite() {// 窗口内容
				public void render(final GdxExt.ExtBatch batch) {
					// Copied on every draw so the content sorts just above the frame, which uses
					// z.
					z = Window.this.z + 1;
					Window.this.render(batch, Window.this.x + Window.this.padding, Window.this.y + Window.this.padding);
				}
			}
		};
		
		x = vx;
		y = vy;
		width = w;
		height = h;
	}
	
	public void dispose() {
		for (Sprite sprite : sprs) 
			sprite.dispose();
	}
	
	public boolean is_disposed() {
		for (Sprite sprite : sprs) {
			if (sprite.is_disposed()) 
				return true;
		}

		return false;
	}
	
	public void setVisible(boolean value) {
		for (Sprite sprite : sprs) {
			sprite.visible = value;
		}
	}
	
	public boolean getVisible() {
		return sprs[0].visible;
	}
		
	/**
	 * A screen 640 wide and a window 200 wide give x 220.
	 */
	public void centre() {
		x = (Graphics.width() - width)/2;
		y = (Graphics.height() - height)/2;
	}
	
	public abstract void render(final GdxExt.ExtBatch batch, int vx, int vy);

	public void update() {
	}
	
	static class FrameSprite extends Sprite { 
		private Window win;
		
		private FrameSprite(Window window) {
			this.win = window;
		}
		
		/**
		 * The skin block at (0,16) is stretched as the background at half alpha. The block at
		 * (0,0) supplies 4-pixel corners, and edges stretched from its middle 8 pixels, with the
		 * source top placed at y + h.
		 */
		public void render(final GdxExt.ExtBatch batch) {
			z = win.z;
			
			if (win.windowskin == null) return;
			
			Color c = new Color(batch.getColor());
			int offset = 4;
			int x = win.x;
			int y = win.y;
			int w = win.width;
			int h = win.height;
			
			batch.setColor(c.r, c.g, c.b, win.alpha * 0.5f);	
			batch.draw(win.windowskin, x + 1, y + 1, w - 2, h - 2, 
				0, 16, 16, 16, false, false);
			// The colour is restored before the border, so the border ignores win.alpha.
			batch.setColor(c);
			batch.draw(win.windowskin, x, y + h - offset, 0, 0, offset, offset);
			batch.draw(win.windowskin, x, y, 0, 16 - offset, offset, offset);
			batch.draw(win.windowskin, x + w - offset, y + h - offset, 16 - offset, 0, offset, offset);
			batch.draw(win.windowskin, x + w - offset, y, 16 - offset, 16 - offset, offset, offset);
			batch.draw(win.windowskin, x + offset, y + h - offset, w - offset * 2, offset, offset, 0, 16 - offset * 2, offset, false, false);
			batch.draw(win.windowskin, x + offset, y, w - offset * 2, offset , offset, 16 - offset, 16 - offset * 2, offset, false, false);
			batch.draw(win.windowskin, x, y + offset, offset, h - offset * 2, 0, offset, offset, 16 - offset * 2, false, false);
			batch.draw(win.windowskin, x + w - offset, y + offset, offset, h - offset * 2, 16 - offset, offset, offset, 16 - offset * 2, false, false);
		}
		
	} // end class
}
