/*
 * Static input hub for touches, keys and on-screen controls. initialize() must run before anything
 * else; update() then runs once per frame, turning active pointers into world coordinates,
 * updating registered Updatable children and ageing any pending double press. PixelButton and
 * PixelPad register themselves by key in a shared map, where trigger, pressed, double_press and
 * the knob readers find them. Button hit tests check touch points against the opaque pixels of
 * each bitmap.
 */
package com.aldabex.gdxs;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.ObjectMap;

import java.util.ArrayList;

public final class Input {
	private Input() {}
	
	/**
	 * Fills the touchpoint slots, which are null until then, so calling update() before this
	 * throws.
	 */
	public static void initialize() {		
		for (int i = 0; i < touchpoint.length; i++) 			
			touchpoint[i] = new Vector3();
		
		Gdx.input.setInputProcessor(Graphics.Stage());
		gestureDetector = new GestureDetector(null);
	}
	
	private static GestureDetector gestureDetector;
	public static GestureDetector gestureDetector() {
		return gestureDetector;
	}
	
	/**
	 * Idle pointers are reset to (0,0,0), so a zero vector can't tell an untouched pointer from a
	 * touch at the world origin.
	 */
	public static void update() {
		for (int i = 0; i < touchpoint.length; i++) {
			if (Gdx.input.isTouched(i)) {
				Vector3 ps = new Vector3(Gdx.input.getX(i), Gdx.input.getY(i), 0);
				Graphics.unproject(ps);
				touchpoint[i].set(ps);
			} else {
				touchpoint[i].set(0, 0, 0);
			}			
		}
		
		// Children run after the touch points refresh so they see this frame's positions; a
		// PixelButton only counts frames once it has been added to childs().
		for (Updatable child : childs)
			child.update();
		
		// wait_key_count starts at -1 and is clamped to 0 here. It counts only while a first press
		// is pending, and past 24 frames the pending key is dropped. Each first press starts the
		// count again at 0.
		if (wait_key_count < 0) wait_key_count = 0;
		if (wait_key != null) wait_key_count++;
		
		/*
		 * 双击,连续动作可用上面的计数法 
		 * 
		 * 这里的双击为待机类动作
		 */
		
		if (wait_key_count > 24) {
			wait_key = null;
			wait_key_count = 0;
		}
	}
	
	public static boolean is_touched() {
		return Gdx.input.isTouched();
	}
	
	public static boolean just_touched() {
		return Gdx.input.justTouched();
	}
	
	public static boolean just_trigger() {
		return Gdx.input.isKeyJustPressed(Keys.ANY_KEY);
	}
	
	/**
	 * Pointer ids 0 to 2; touch_point with any other id throws ArrayIndexOutOfBoundsException.
	 */
	private static final int max_point = 3;
	private static Vector3[] touchpoint = new Vector3[max_point];
	
	public static Vector3 touch_point(int id) { 
		return touchpoint[id];
	}
	
	public static Vector3[] touch_points() {
		return touchpoint;
	}
	
	public static Vector3 first_touch_point() {
		return touch_point(0);
	}
	
	private static ArrayList<Updatable> childs = new ArrayList<Updatable>();
	
	public static ArrayList<Updatable> childs() {
		return childs;
	}
	
	public static abstract class InputBox implements com.badlogic.gdx.Input.TextInputListener {
	}
	
	public static void requestInputText(String title, String text, String hint, InputBox inputbox) {
		Gdx.input.getTextInput(inputbox, title, text, hint);
	}
	
		
	/**
	 * On-screen button also bound to the key code in mapping. Construction registers it under key,
	 * so a later button with the same key replaces it in lookups.
	 */
	public static class PixelButton extends Sprite implements Updatable {		
		private String key;
		public int mapping;
		public Bitmap bitmap;
		public String display_name;
		public int count;
		
		public PixelButton(String key, int mapping, Bitmap bitmap) {
			this.key = key;
			this.display_name = key;
			this.mapping = mapping;
			this.bitmap = bitmap;			
			this.z = 255;
			buttons.put(key, this);
		}
		
		public PixelButton(String key, int mapping, Bitmap bitmap, int x, int y) {
			this(key, mapping, bitmap);
			this.x = x;
			this.y = y;
		}
		
		public PixelButton(String key, String dname, int mapping, Bitmap bitmap, int x, int y) {
			this(key, mapping, bitmap, x, y);
			this.display_name = dname;
		}
	
		public String getKey() {
			return key;
		}
		
		/**
		 * Hidden buttons keep their last count. Held for 14 frames, count runs 1 to 12 and then
		 * stays at 12, so trigger() holds only in the first frame.
		 */
		public void update() {
			if (this.visible == false) return;
				
			if (press()) count++; else count = 0;
			opacity = press()? 64 : 160;
			count = Math.min(count, 12);
		}
				
		/**
		 * Alpha comes from opacity over 255, so 160 gives about 0.63; the original tint is
		 * restored afterwards.
		 */
		public void render(GdxExt.ExtBatch batch) {
			Color c = batch.getColor().cpy();
			Color base = batch.getColor();
			base.a = (float)this.opacity / 255;
			
			batch.setColor(base);
			
			batch.draw(bitmap, x, y);
			
			if (this.display_name != null) 
				batch.draw_text(this.display_name, x, y + bitmap.getHeight()/2, bitmap.getWidth(), Align.center, false);
			
			batch.setColor(c);
			batch.font.reset();
		}
		
		public boolean trigger() {
			return press() && this.count == 1;
		}
		
		/**
		 * True when the mapped key is down or a tracked pointer lands on a non-transparent bitmap
		 * pixel, with (x, y) as the bitmap's origin; the first hitting pointer goes into _handler.
		 * Visibility isn't checked.
		 */
		public boolean press() {
			boolean key_pressed = Gdx.input.isKeyPressed(this.mapping);
			boolean touch = false;
			int i;
			
			for (i = 0; i < touchpoint.length; i++) {
				if (Gdx.input.isTouched(i)) {
					Vector3 p = Input.touch_point(i).cpy();
					p.add(-x, -y, 0);
					
					Color c = new Color(bitmap.get_pixel(p.x, p.y));
					
					if (c.a != 0) {
						touch = true;
						_handler = i;
						break;
					}
				}
			}
			
			return key_pressed || touch;
		}

		protected int _handler; // first handler
	}
	
	/**
	 * Joystick registered as "pad", the key the static knob readers look up. Its (x, y) is the
	 * centre, not the corner, and _handler -1 means no pointer owns the knob.
	 */
	public static class PixelPad extends PixelButton {
		public PixelPad(Bitmap backbitmap, Bitmap knob, int x, int y) {
			super("pad", 16384, backbitmap);
			this.x = x;
			this.y = y;
			this._knob = knob;
			this._handler = -1;
		}
		
		public int getRadius() {
			return bitmap.getWidth() / 2;
		}
		
		/**
		 * Ranges from -1 to 1: a knob offset of 16 over radius 32 gives 0.5.
		 */
		public float percentKnobX() {
			return (float)this._knobx / getRadius();
		}
		
		public float percentKnobY() {
			return (float)this._knoby / getRadius();
		}
		
		/**
		 * A pointer that grabbed the pad keeps steering while it stays down, even outside the
		 * bitmap. Within the 4-pixel dead zone the knob keeps its last position. limit() clamps
		 * length but keeps direction: a touch 60 px right of centre with radius 32 gives (32, 0),
		 * which percentKnobX reports as 1.
		 */
		@Override
		public void update() {
			if (press()) count++; else count = 0;
			
			if (_handler >= 0 && Gdx.input.isTouched(_handler)) {
				Vector2 knobvec = new Vector2(Input.touch_point(_handler).x - x, Input.touch_point(_handler).y - y);
				
				if (knobvec.len() < _deadzone)
					return;
				
				knobvec.limit(getRadius());
				_knobx = (int)knobvec.x;
				_knoby = (int)knobvec.y;
				
			} else if (Gdx.input.isKeyPressed(Keys.ANY_KEY)) {
				_knobx = 0;
				_knoby = 0;
				
				int r = getRadius();
				if (Gdx.input.isKeyPressed(Keys.UP)) _knoby = r;// 这么看来knoby是向上的
				if (Gdx.input.isKeyPressed(Keys.DOWN)) _knoby = -r;
				if (Gdx.input.isKeyPressed(Keys.LEFT)) _knobx = -r;
				if (Gdx.input.isKeyPressed(Keys.RIGHT)) _knobx = r;
			} else {
				_knobx = 0;
				_knoby = 0;		
				_handler = -1;
			}
		}
		
		@Override
		public boolean press() {
			boolean arrow_pressed = Gdx.input.isKeyPressed(Keys.UP) 
					|| Gdx.input.isKeyPressed(Keys.DOWN)
					|| Gdx.input.isKeyPressed(Keys.LEFT)
					|| Gdx.input.isKeyPressed(Keys.RIGHT);
			Gdx.input.isKeyPressed(this.mapping);
			boolean touch = false;
			int i;
			
			for (i = 0; i < touchpoint.length; i++) {
				if (Gdx.input.isTouched(i)) {
					Vector3 p = Input.touch_point(i).cpy();
					p.add(-x + bitmap.getWidth()/2, -y + bitmap.getHeight()/2, 0);
					
					Color c = new Color(bitmap.get_pixel(p.x, p.y));
					
					if (c.a != 0) {
						touch = true;
						_handler = i;
						break;
					}
				}
			}
			
			return arrow_pressed || touch;
		}
		
		@Override		
		public void render(GdxExt.ExtBatch batch) {
			batch.draw(bitmap, x - bitmap.getWidth()/2, y - bitmap.getHeight()/2);
			
			batch.draw(_knob, x + this._knobx - this._knob.getWidth()/2, y/*center*/ + this._knoby - this._knob.getHeight()/2); 
			
			batch.font.reset();
		}
		
		private int _knobx = 0, _knoby = 0;
		private int _deadzone = 4;
		private Bitmap _knob;
		
	}
	
	public static float percentKnobX() {
		PixelButton pb = buttons.get("pad");
		
		if (pb != null && GdxExt.is_a(pb, PixelPad.class))
			return ((PixelPad)pb).percentKnobX();
		else
			return 0;
	}
	
	public static float percentKnobY() {
		PixelButton pb = buttons.get("pad");
		
		if (pb != null && GdxExt.is_a(pb, PixelPad.class))
			return ((PixelPad)pb).percentKnobY();
		else
			return 0;
	}
	
	public static float KnobLength() {
		return Vector2.len(percentKnobX(), percentKnobY());
	}
	
	/**
	 * Scaling the larger component to 100 cancels out in the ratio: x 0.5 and y 0.25 give zoom
	 * 200, values 100 and 50, and slope 0.5.
	 */
	public static float fullyKnobSlope() {
		PixelButton pb = buttons.get("pad");
		
		if (pb != null && GdxExt.is_a(pb, PixelPad.class)) {
			PixelPad pp = ((PixelPad)pb);
			
			float x = pp.percentKnobX();
			float y = pp.percentKnobY();
			
			float zoom = 1.0f;
			
			if (x > y) 
				zoom = 100f / x;
			else
				zoom = 100f / y;
					
			x *= zoom;
			y *= zoom;
					
			return y / x;// tga
		} else { 
			return 0;
		}
	}
	
	/**
	 * Affects every registered button, not only the pad.
	 */
	public static void setPadActive(boolean value) {
		for (PixelButton pb : buttons.values().toArray()) {
			pb.visible = value;
		}
	}

		
	private static ObjectMap<String, PixelButton> buttons = new ObjectMap<String, PixelButton>(); 
	
	public static PixelButton getButton(String key) {
		return buttons.get(key);
	}
	
	public static boolean trigger(String key) {
		PixelButton pb = buttons.get(key);
		
		if (pb == null) return false;
		
		return pb.trigger();
	}
	
	public static boolean pressed(String key) {
		PixelButton pb = buttons.get(key);
		
		if (pb == null) return false;
		
		return pb.press();
	}
	
	private static String wait_key = null;
	private static int wait_key_count = -1;
	
	/**
	 * The first trigger stores the key and returns false; a second trigger before update() times
	 * it out returns true. Keys are compared with !=, by reference, so pass the same String object
	 * each time.
	 */
	public static boolean double_press(String key) {
		if (trigger(key)) {
			if (wait_key != key) {
				wait_key = key;
				wait_key_count = 0;
				return false;
			} else {
				wait_key = null;
				return true;
			}
		}
		
		return false;
	}
	
}
