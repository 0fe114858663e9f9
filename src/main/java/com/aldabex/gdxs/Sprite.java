/*
 * Base for everything drawn by Graphics: each constructor adds the instance to
 * Graphics.get_sprites(), dispose() removes it along with any particle effect, and is_disposed()
 * checks that membership. compareTo orders sprites by z, then by y. BitmapSprite draws a source
 * rectangle of a bitmap with zoom, mirroring and rotation.
 */
package com.aldabex.gdxs;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.Disposable;

public abstract class Sprite implements Disposable, Comparable<Sprite> {
	
	public int x;
	public int y;
	public int z;
	public float zoom_x = 1f;
	public float zoom_y = 1f;
	public boolean visible = true;	
	public boolean mirror = false;
	public int opacity = 255;
	public int angle_x = 0;
	public int angle_y = 0;
	public float angle;
	
	private ParticleEffect _effect;
	
	public ParticleEffect effect() {
		return _effect;
	}
	
	/**
	 * Pixmap.setFilter is static, so this changes filtering for every later Pixmap draw, not just
	 * this effect.
	 */
	public void create_effect() {
		_effect = new ParticleEffect();
		Pixmap.setFilter(Pixmap.Filter.NearestNeighbour);
	}
	
	public Sprite() {
		Graphics.get_sprites().add(this);
	}

	public void dispose() {		
		Graphics.get_sprites().remove(this);
		
		if (_effect != null)
			_effect.dispose();
	}
	
	public boolean is_disposed() {
		return Graphics.get_sprites().indexOf(this) < 0;
	}
	
	/**
	 * Lower z sorts first; on equal z the higher y sorts first, so y 20 comes before y 10 because
	 * 10 - 20 is negative.
	 */
	public int compareTo(Sprite other) {
		if (this.z == other.z)		
			return other.y - this.y;
		else
			return this.z - other.z;
	}
	
	public abstract void render(GdxExt.ExtBatch batch);
	
	public static class BitmapSprite extends Sprite {
		
		public boolean draggable = false;
		
		private Rectangle src_rect;
		protected Bitmap bitmap;
		
		public BitmapSprite() { }
		
		public BitmapSprite(Bitmap b) { this(); setBitmap(b); }
		
		public void setBitmap(Bitmap b) {
			bitmap = b;
			if (bitmap == null) {
				src_rect = null;
				return;
			}
			src_rect = new Rectangle(0, 0, b.getWidth(), b.getHeight());
		}
		
		public Bitmap getBitmap() { return bitmap; }
		
		public Rectangle getSrcRect() {
			return src_rect;
		}
		
		/**
		 * setBitmap overwrites this with the full bitmap, so call setSrcRect afterwards.
		 */
		public void setSrcRect(Rectangle rect) {
			src_rect = rect;
		}
		
		public void update_drag() {
			Rectangle rect = getSrcRect();
			
			if (rect == null || !this.draggable)
				return;
		}
		
		/**
		 * Rotation applies only at zoom 1; otherwise angle is ignored. The pivot is half of
		 * angle_x and angle_y, so 32 gives 16, not half the bitmap.
		 */
		public void render(GdxExt.ExtBatch batch) {
			if (bitmap == null) return;
			
			float base_x = this.x;
			float base_y = this.y;
			float base_w = src_rect.width * zoom_x;
			float base_h = src_rect.height * zoom_y;

			if (angle != 0 && zoom_x == 1 && zoom_y == 1) {
				int origin_x = angle_x / 2;
				int origin_y = angle_y / 2;

				batch.draw(bitmap, base_x, base_y, origin_x, origin_y,
						base_w, base_h,
						zoom_x, zoom_y,
						angle,
						(int)src_rect.x, (int)src_rect.y,
						(int)src_rect.width, (int)src_rect.height,
						mirror, false);
			} else {							
				batch.draw(bitmap, base_x, base_y, base_w, base_h, (int)src_rect.x, (int)src_rect.y, (int)src_rect.width, (int)src_rect.height, mirror, false);
			}
		}
	}
}
