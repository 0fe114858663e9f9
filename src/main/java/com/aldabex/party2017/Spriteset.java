/*
 * Draws the map screen: day/night tint colours for the sky and map, sprites that follow game
 * objects (players, events, weapons, bullets) with ground shadows, and a Map container holding a
 * loading screen, a scrolling background, one sprite per game object and a HUD board. Map.update
 * is called each frame. Once the game map reports loaded, it posts create() to the libgdx
 * application thread and shows the loading sprite until that finishes. After that it scrolls the
 * background and keeps the object-sprite table matched to the game map's object list. Sprite
 * positions turn object screen coordinates into view coordinates by adding the map_viewport offset
 * and subtracting the map's display offset.
 */
package com.aldabex.party2017;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.ObjectMap;
import com.aldabex.gdxs.Bitmap;
import com.aldabex.gdxs.Font;
import com.aldabex.gdxs.GdxExt;
import com.aldabex.gdxs.Graphics;
import com.aldabex.gdxs.Rect;
import com.aldabex.gdxs.Sprite;
import com.aldabex.utils.Utils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Spriteset {
	/**
	 * Takes 0-255 channel values and divides each by 255 for libgdx's float components, so 128
	 * becomes about 0.502.
	 */
	static class Color8 extends Color {
		public Color8() {
			super();
		}

		/**
		 * @param r
		 *            The red component, 0 - 255
		 * @param g
		 *            The green component, 0 - 255
		 * @param b
		 *            The blue component, 0 - 255
		 * @param a
		 *            The alpha component, 0 - 255
		 */
		public Color8(int r, int g, int b, int a) {
			super(r / 255f, g / 255f, b / 255f, a / 255f);
		}

	}

	/**
	 * Keyframe colours for sky_color, which blends linearly between two neighbouring keyframes
	 * depending on the hour.
	 */
	final static Color midnight = new Color8(0, 0, 0, 255);
	final static Color risingsun = new Color8(0, 64, 128, 255);
	final static Color morning = new Color8(48, 128, 160, 255);
	final static Color day = new Color8(0, 128, 224, 255);
	final static Color noon = new Color8(64, 128, 255, 255);
	final static Color settingsun = new Color8(160, 64, 0, 255);
	final static Color settingsun2 = new Color8(255, 64, 0, 255);
	final static Color evening = new Color8(96, 24, 0, 255);

	/**
	 * Darkness factor from the game clock, with the day as half a sine period: 0:00 gives
	 * sin(0)=0, so 1; 12:00 gives sin(π/2)=1, so 0; 18:00 gives about 0.293.
	 */
	public static float map_gray() {
		final int h = DataManager.slot.system.getHour(), m = DataManager.slot.system.getMinute();
		return 1 - (float) Math.sin((h + m / 60f) / 24f * Math.PI);
	}

	/**
	 * Rooms are never tinted. Outdoors the grey level is 1-(gray*0.4+0.3), which runs from 0.3 at
	 * midnight to 0.7 at noon; alpha stays 1 from WHITE.
	 */
	public static Color map_color() {
		final Color color = new Color(Color.WHITE);
		if (DataManager.slot.map.isAroom) {
			return color;
		}
		float brightness = 1f - (map_gray() * 0.4f + 0.3f);
		color.b = color.g = color.r = brightness;
		return color;
	}

	/**
	 * m is minutes since midnight. Each branch picks two keyframes, per (minutes into the segment)
	 * and max (segment length), then interpolates. Example 8:30: m=510, per=30, max=120, a quarter
	 * of the way from morning to day, so red is about 0.188*0.75≈0.141. Before 6:00, per=max=1
	 * yields plain midnight. Alpha is always 1.
	 */
	public static Color sky_color() {
		Date date = DataManager.slot.system.date();

		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		final int h = cal.get(Calendar.HOUR_OF_DAY), m = cal.get(Calendar.MINUTE) + h * 60;

		int per = 0;
		float max = 0;
		Color c1 = null, c2 = null;
		if (h < 6) {
			c1 = c2 = midnight;
			per = 1;
			max = 1;
		} else if (h < 7) { // 日出 6-7 midnight -> risingsun
			c1 = midnight;
			c2 = risingsun;
			per = m - 360;
			max = 60;
		} else if (h < 8) { // 日出 7-8 risingsun -> morning
			c1 = risingsun;
			c2 = morning;
			per = m - 420;
			max = 60;
		} else if (h < 10) { // 朝晨 8-10 morning -> day
			c1 = morning;
			c2 = day;
			per = m - 480;
			max = 120;
		} else if (h < 13) { // 上午 10-13 day -> noon
			c1 = day;
			c2 = noon;
			per = m - 600;
			max = 180;
		} else if (h < 16) { // 下午 13-16 noon -> day
			c1 = noon;
			c2 = day;
			per = m - 780;
			max = 180;
		} else if (h < 17) { // 晚霞 16-17 day -> settingsun
			c1 = day;
			c2 = settingsun;
			per = m - 960;
			max = 60;
		} else if (h < 18) { // 日落 17-18 settingsun -> settingsun2
			c1 = settingsun;
			c2 = settingsun2;
			per = m - 1020;
			max = 60;
		} else if (h < 20) { // 黄昏 18-20 settingsun2 -> evening
			c1 = settingsun2;
			c2 = evening;
			per = m - 1080;
			max = 120;
		} else { // 夜晚 20-24 evening -> midnight
			c1 = evening;
			c2 = midnight;
			per = m - 1200;
			max = 240;
		}

		// per is an int but max is a float, so per/max is a fractional blend factor rather than an
		// integer division.
		return new Color(c1.r + (c2.r - c1.r) * per / max, c1.g + (c2.g - c1.g) * per / max,
				c1.b + (c2.b - c1.b) * per / max, 1);
	}

	// sprite
	static class BitmapSprite extends Sprite.BitmapSprite {
		public void load_image(DataManager.Data.Image image) {
			load_image(image, 0);
		}

		/**
		 * The image rect is split into xframes by yframes cells, indexed row by row. Example:
		 * width 96, xframes 3, frame 4 gives cell width 32, column 4%3=1 (x offset 32), row 4/3=1
		 * (y offset one cell height). Integer division drops any leftover pixels.
		 */
		public void load_image(DataManager.Data.Image image, int frame) {
			this.setBitmap(Cache.bitmap(image.filename));
			this.setSrcRect(
					new Rectangle(image.rect.x + image.rect.width / image.xframes * (frame % image.xframes),
							image.rect.y + image.rect.height / image.yframes * (frame / image.xframes),
							image.rect.width / image.xframes, image.rect.height / image.yframes));
		}

		public void draw_image(GdxExt.ExtBatch batch, DataManager.Data.Image image, float ox, float oy, int frame) {
			draw_image(batch, image, ox, oy, frame, false, false, 0);
		}

		/**
		 * Draws one cell straight from the cached sheet without changing the sprite's own bitmap.
		 * The origin is the cell centre, so angle rotates about the middle of the frame; scale is
		 * fixed at 1.
		 */
		public void draw_image(GdxExt.ExtBatch batch, DataManager.Data.Image image, float ox, float oy, int frame,
				boolean flipX, boolean flipY, float angle) {
			final int w = image.rect.width / image.xframes, h = image.rect.height / image.yframes;
			batch.draw(Cache.bitmap(image.filename), ox, oy, w / 2, h / 2,
					image.rect.width / image.xframes, image.rect.height / image.yframes, 1, 1,
					angle, image.rect.x + w * (frame % image.xframes),
					image.rect.y + h * (frame / image.xframes), w, h, flipX, flipY);
		}

	}

	/**
	 * Base sprite for a game object, paired with a separate shadow sprite that update positions
	 * together with it.
	 */
	static class Object extends BitmapSprite {
		public Object(GameObjects.Object obj) {
			// object is assigned before create_shadow because every shadow's render code reads it.
			this.object = obj;
			this.create_shadow();
		}

		/**
		 * The shadow is a 3px bar 2px narrower than the body plus a 1px full-width bar, centred in
		 * a 32px cell. Example: body width/scale = 20 gives an 18px bar at x+7 and a 20px bar at
		 * x+6.
		 */
		public void create_shadow() {
			_shadowSprite = new Sprite() {
				public void render(GdxExt.ExtBatch batch) {
					int w = (int) (object.body_rect().width / GameObjects.Object.scale);
					final int c = 32, h = 1;
					w -= h * 2;
					batch.fill_rect(this.x + (c - w) / 2, this.y - 1, w, 3, Color.BLACK);
					w += h * 2;
					batch.fill_rect(this.x + (c - w) / 2, this.y, w, 1, Color.BLACK);
				}
			};
		}

		/**
		 * Rounds object screen coordinates into view space. The shadow sits one z below the sprite
		 * and takes its y from the object's shadow y, not its screen y. Sprites are hidden while
		 * the map is loading.
		 */
		public void update() {
			final GameObjects.Map game_map = DataManager.slot.map;
			final Rect map_viewport = Map.map_viewport;

			this.mirror = object.getRight();
			this.x = Math.round(object.screen_x()) + map_viewport.x - game_map.display_x();
			this.y = Math.round(object.screen_y()) + map_viewport.y - game_map.display_y();
			this.z = Math.round(object.screen_z());
			this._shadowSprite.z = this.z - 1;
			this._shadowSprite.x = this.x;
			this._shadowSprite.y = (int) object.screen_shadow_y() + map_viewport.y
					- game_map.display_y();
			this.visible = !DataManager.slot.map.isLoading();
		}

		protected Sprite _shadowSprite;

		@Override
		public void dispose() {
			super.dispose();
			_shadowSprite.dispose();
		}

		/**
		 * Between object sprites, the one whose game object has the larger y sorts first (other.y
		 * - this.y); other sprite kinds use the base ordering.
		 */
		@Override
		public int compareTo(Sprite arg) {
			if (arg instanceof Object) {
				Object obj = (Object) arg;
				return obj.object.y - this.object.y;
			}
			return super.compareTo(arg);
		}

		public GameObjects.Object object;

	}

	/**
	 * Adds an animated image, drawn over the base render, to the object sprite.
	 */
	static class Event extends Object {
		public Event(GameObjects.Event obj) {
			super(obj);
		}

		public GameObjects.Event event() {
			return (GameObjects.Event) this.object;
		}

		@Override
		public void update() {
			super.update();
			final GameObjects.Event evt = event();
			// Events never show a ground shadow, and they are visible only while their conditions
			// hold.
			this._shadowSprite.visible = false;
			this.visible = evt.conditions_met() && !DataManager.slot.map.isLoading();

			DataManager.Data.Image image = evt.image;
			if (image != null) {
				// The frame advances once per update and maxframe is inclusive: with maxframe 3
				// the sequence is 0,1,2,3,0.
				this.image_frame++;
				if (this.image_frame > image.maxframe) {
					this.image_frame = 0;
				}
			}
		}

		@Override
		public void render(GdxExt.ExtBatch batch) {
			super.render(batch);

			final GameObjects.Event evt = event();
			DataManager.Data.Image image = evt.image;
			if (image == null) {
				return;
			}
			final Rect map_viewport = Map.map_viewport;
			final GameObjects.Map game_map = DataManager.slot.map;
			this.draw_image(batch, image,
					evt.screen_x() + map_viewport.x - game_map.display_x(),
					evt.screen_y() + map_viewport.y - game_map.display_y(), this.image_frame,
					evt.getRight(), false, 0);
		}

		private int image_frame;

		@Override
		public void draw_image(GdxExt.ExtBatch batch, DataManager.Data.Image image, float ox, float oy, int frame,
				boolean flipX, boolean flipY, float angle) {
			// Images flagged shadow take the day/night tint. The colour goes back to white
			// afterwards so later draws are not tinted.
			if (image.shadow) {
				batch.setColor(Spriteset.map_color());
				super.draw_image(batch, image, ox, oy, frame, flipX, flipY, angle);
				batch.setColor(Color.WHITE);
			} else {
				super.draw_image(batch, image, ox, oy, frame, flipX, flipY, angle);
			}
		}

	}

	/**
	 * Builds its 32x32 bitmap from body and face sheet cells chosen by the current action and
	 * model.
	 */
	static class Player extends Object {
		/**
		 * Starts false so the first update_bitmap always draws the bitmap.
		 */
		boolean _bitmap_updated_sign = false;

		public Player(GameObjects.Player ply) {
			super(ply);
			this.setBitmap(new Bitmap(32, 32));
		}

		public GameObjects.Player player() {
			return (GameObjects.Player) this.object;
		}

		@Override
		public void update() {
			super.update();
			update_bitmap();
		}

		public void update_bitmap() {
			final Bitmap bmp = this.getBitmap();
			final GameObjects.Player player = player();
			final GameObjects.Player.Action action = player.action();
			if (player == null || action == null) {
				return;
			}
			// Redraws only the first time or when the action asks for it; clearing need_refresh
			// makes later updates skip the work.
			if (!_bitmap_updated_sign || action.need_refresh) { // 重绘BMP
				action.need_refresh = false;
				_bitmap_updated_sign = true;
				final DataManager.Data.Model model = player.model();
				bmp.clear();
				// From the front, the body is blitted first and the face drawn over it; otherwise
				// the face goes first and the body is composited on top. Body cells are 32px
				// (column body_state, row model.body, recoloured by palette_id); face cells are
				// 16px.
				if (action.face_front) { // 正面是先绘制身子再画脸
					bmp.blt(Cache.bitmap("grafik/body", "grafik/body_pal", model.palette_id), 0, 0,
							32, 32, action.body_state * 32, model.body * 32, 32, 32);
					bmp.draw_on(Cache.bitmap("grafik/face"), action.face_x, action.face_y,
							action.face_state * 16, model.face * 16, 16, 16);
				} else { // 侧面、背面是先画脸后画身子
					bmp.blt(Cache.bitmap("grafik/face"), action.face_x, action.face_y, 16, 16,
							action.face_state * 16, model.face * 16, 16, 16);
					bmp.draw_on(Cache.bitmap("grafik/body", "grafik/body_pal", model.palette_id), 0,
							0, action.body_state * 32, model.body * 32, 32, 32);
				}
				final GameObjects.Map game_map = DataManager.slot.map;
				// Only for the first player, and only when no event script is running: if any
				// visible trigger-0 event is touchable, a 16x8 marker goes in the bitmap's
				// top-right corner. break stops after the first match, so there is at most one
				// marker.
				if (!game_map.interpreter().running() && player == DataManager.slot.players.get(0)) {
					final List<GameObjects.Event> events = game_map.get_events();
					for (GameObjects.Event event : events) {
						if (event.conditions_met() && event.trigger() == 0
								&& player.canTouchEvent(event)) {
							bmp.draw_on(Cache.bitmap("grafik/pattern"), bmp.getWidth() - 16, 0, 0,
									40, 16, 8);
							break;
						}
					}
				}
			}
		}

		/**
		 * Alpha 0.2 fades the player while immune_frame is positive.
		 */
		static Color immune_color = new Color(1, 1, 1, 0.2f);

		@Override
		public void render(GdxExt.ExtBatch batch) {
			final GameObjects.Player player = player();
			if (player.immune_frame > 0) {
				batch.setColor(immune_color);
				super.render(batch);
				batch.setColor(Color.WHITE);
			} else {
				super.render(batch);
			}
			final float scale = GameObjects.Object.scale;
			final GameObjects.Map game_map = DataManager.slot.map;
			// The held weapon is centred on the bitmap, moved 14px toward the facing side, flipped
			// vertically, and rotated 20 degrees with the same sign as the facing.
			if (player.weapon != null && player.action().weapon_display) {
				final int w = this.bitmap.getWidth();
				final int mirrorsign = player.getRight() ? 1 : -1;
				DataManager.Data.Image image = DataManager.Data.images.get(player.weapon.weapon().image);
				this.draw_image(batch, image, this.x + (w / 2) - image.rect.width / 2 + mirrorsign * 14,
						this.y + 10, 0, !player.getRight(), true, 20 * mirrorsign);
			}
			// Only players on a different team from player 0 get an HP bar: a 12x3 black back and
			// a red fill of up to 10px. Example: hp 50 of maxhp 100 gives 5px.
			if (DataManager.slot.players.get(0).team != player.team) {
				batch.fill_rect(this.x + 32 / 2 - 3 * 2, this.y + 32 - 4, 12, 1 + 1 + 1, Color.BLACK);
				batch.fill_rect(this.x + 32 / 2 - 5, this.y + 32 - 5 + 2,
						10 * ((float) player.getHp() / player.getParam("maxhp")), 1, Color.RED);
			}
			// Debug outlines of the body (cyan) and attack (red) rects, divided by scale to turn
			// world units into pixels.
			if (GdxExt.debug) {
				Rect r = object.fixed_body_rect();
				final Rect map_viewport = Map.map_viewport;
				batch.draw_rect(r.x / scale + map_viewport.x - game_map.display_x(),
						r.y / scale + map_viewport.y - game_map.display_y(), r.width / scale,
						r.height / scale, Color.CYAN);
				r = player().fixed_atk_rect();
				batch.draw_rect(r.x / scale + map_viewport.x - game_map.display_x(),
						r.y / scale + map_viewport.y - game_map.display_y(), r.width / scale,
						r.height / scale, Color.RED);
			}
		}

		/**
		 * The player made its own 32x32 bitmap in the constructor, so it disposes of it here.
		 */
		@Override
		public void dispose() {
			super.dispose();
			this.bitmap.dispose();
		}

	}

	/**
	 * Copies its image rect into a private bitmap and rotates it about the centre to match the
	 * weapon's angle.
	 */
	static public class Weapon extends Object {
		public Weapon(GameObjects.Weapon obj) {
			super(obj);
			load_bitmap(obj.weapon());
		}

		@Override
		public void create_shadow() {
			_shadowSprite = new Sprite() {
				public void render(GdxExt.ExtBatch batch) {
					// The shadow is at least 8px wide. c, the body rect width divided by 20, is
					// the width the bars are centred within.
					int w = (int) Math.max(8, (object.body_rect().width / GameObjects.Object.scale));
					final int c = weapon().body_rect().width / 20, h = 1;
					w -= h * 2;
					batch.fill_rect(this.x + (c - w) / 2, this.y - 1, w, 3, Color.BLACK);
					w += h * 2;
					batch.fill_rect(this.x + (c - w) / 2, this.y, w, 1, Color.BLACK);
				}
			};
		}

		public void load_bitmap(DataManager.Data.Weapon weapon) {
			DataManager.Data.Image image = DataManager.Data.images.get(weapon.image);
			// With no image, no bitmap is set, which is why dispose checks for null.
			if (image == null) {
				return;
			}
			final Bitmap bitmap = new Bitmap(image.rect);
			bitmap.blt(Cache.bitmap(image.filename), 0, 0, image.rect.width, image.rect.height,
					image.rect.x, image.rect.y, image.rect.width, image.rect.height);
			// The pivot is the image centre, so the angle set in update spins the weapon in place.
			this.angle_x = image.rect.width / 2;
			this.angle_y = image.rect.height / 2;
			this.setBitmap(bitmap);
		}

		public GameObjects.Weapon weapon() {
			return (GameObjects.Weapon) this.object;
		}

		@Override
		public void update() {
			super.update();
			this.angle = weapon().angle;
		}

		@Override
		public void dispose() {
			super.dispose();
			if (this.bitmap != null) {
				this.bitmap.dispose();
			}
		}

	}

	/**
	 * Works like Weapon, but its image comes from the bullet data.
	 */
	static public class Bullet extends Object {
		public Bullet(GameObjects.Bullet obj) {
			super(obj);
			load_bitmap(obj.bullet);
		}

		@Override
		public void create_shadow() {
			this._shadowSprite = new Sprite() {
				public void render(GdxExt.ExtBatch batch) {
					DataManager.Data.Image image = DataManager.Data.images
							.get(bullet().bullet.image);
					// No shadow for a bullet with no image or a zero-size image rect.
					if (image == null || image.rect.isPoint()) {
						return;
					}
					// The shadow is at least 6px wide, centred on body width/20.
					int w = (int) Math.max(6, (object.body_rect().width / GameObjects.Object.scale));
					int c = bullet().body_rect().width;
					c /= 20;
					final int h = 1;
					w -= h * 2;
					batch.fill_rect(this.x + (c - w) / 2, this.y - 1, w, 3, Color.BLACK);
					w += h * 2;
					batch.fill_rect(this.x + (c - w) / 2, this.y, w, 1, Color.BLACK);
				}

			};
		}

		public GameObjects.Bullet bullet() {
			return (GameObjects.Bullet) this.object;
		}

		public void load_bitmap(DataManager.Data.Bullet bullet) {
			DataManager.Data.Image image = DataManager.Data.images.get(bullet.image);
			if (image == null) {
				return;
			}
			final Bitmap bitmap = new Bitmap(image.rect);
			bitmap.blt(Cache.bitmap(image.filename), 0, 0, image.rect.width, image.rect.height,
					image.rect.x, image.rect.y, image.rect.width, image.rect.height);
			this.angle_x = image.rect.width / 2;
			this.angle_y = image.rect.height / 2;
			this.setBitmap(bitmap);
		}

		@Override
		public void update() {
			super.update();
			this.angle = this.bullet().angle;
		}

		@Override
		public void dispose() {
			super.dispose();
			if (this.bitmap != null) {
				this.bitmap.dispose();
			}
		}

		@Override
		public void render(GdxExt.ExtBatch batch) {
			super.render(batch);
			if (GdxExt.debug) {
				final float scale = GameObjects.Object.scale;
				final GameObjects.Map game_map = DataManager.slot.map;
				Rect r = bullet().fixed_body_rect();
				final Rect map_viewport = Map.map_viewport;
				batch.draw_rect(r.x / scale + map_viewport.x - game_map.display_x(),
						r.y / scale + map_viewport.y - game_map.display_y(), r.width / scale,
						r.height / scale, Color.RED);
			}
		}

	}

	/**
	 * Holds the map screen's sprites and runs loading, creation, per-frame syncing and disposal.
	 */
	static public class Map {
		public boolean isCreated() {
			return this._isCreated;
		}

		Sprite loading, map;
		ObjectMap<GameObjects.Object, Spriteset.Object> objects;
		Sprite board;
		/**
		 * Slide offset of the bottom panel, kept between -Graphics.width() and 0.
		 */
		private int lower_counter;
		private boolean _isCreated = false, _isCreating = false;

		/**
		 * create_map must run before create_board, because the board's z is taken from map.z.
		 */
		public void create() {
			this.create_map();
			this.create_objects();
			this.create_board();
			_isCreated = true;
		}

		/**
		 * Leaves a 34px band at the top and 22px at the bottom (height minus 56) for the board.
		 * The values are read once, when the class initialises.
		 */
		static Rect map_viewport = new Rect(0, 34, Graphics.width(), Graphics.height() - 56);

		public void create_map() {
			// Draws the sky scaled to screen height and tinted by sky_color, then the map bitmap
			// tinted by map_color at the viewport offset. The sky moves 1px left per render and
			// jumps back after 128*zoom pixels.
			this.map = new Sprite() {
				private Bitmap sky_bitmap = Cache.bitmap("grafik/map/0016B");
				private int sky_frame;
				private float sky_zoom = (float) Graphics.height() / sky_bitmap.getHeight();

				@Override
				public void render(GdxExt.ExtBatch batch) {
					final GameObjects.Map map = DataManager.slot.map;
					batch.setColor(sky_color());
					batch.draw(sky_bitmap, sky_frame, 0, sky_bitmap.getWidth() * sky_zoom,
							sky_bitmap.getHeight() * sky_zoom);
					batch.setColor(map_color());
					batch.draw(map.map().bitmap(), this.x + map_viewport.x, this.y + map_viewport.y);
					batch.setColor(Color.WHITE);
					sky_frame--;
					if (sky_frame < -128 * sky_zoom) {
						sky_frame = 0;
					}
					// Debug overlay: FPS and player position/state text in black, skipped when
					// there is no player.
					if (GdxExt.debug) {
						GameObjects.Player player = map.get_player();
						if (player == null) {
							return;
						}
						batch.font.setColor(Color.BLACK);
						String s = "FPS: " + Graphics.getFps() + "\nX: " + player.x + "\nY: " + player.y + "\nZ: "
								+ player.z + "\nAir: " + player.air() + "\nPlayer Name: " + player.name;
						batch.draw_text(s, 0, Graphics.height() - 64);
						batch.font.reset();
					}
				}
			};
		}

		public void create_objects() {
			this.objects = new ObjectMap<GameObjects.Object, Spriteset.Object>();
		}

		public void create_board() {
			this.board = new Sprite() {
				{
					// Keeps the board 48 z above the map.
					this.z = map.z + 48;
				}

				@Override
				public void render(GdxExt.ExtBatch batch) {
					// Black bars fill the areas outside the viewport: the top band gets the
					// message/menu panel and the bottom band gets the status HUD.
					final int h = map_viewport.height + map_viewport.y;
					batch.fill_rect(0, 0, Graphics.width(), map_viewport.y, Color.BLACK);
					batch.fill_rect(0, h, Graphics.width(), Graphics.height() - h, Color.BLACK);
					this.render_above(batch, 0, h);
					this.render_lower(batch, 0, 0);
				}

				public void render_above(GdxExt.ExtBatch batch, int x, int y) {
					final GameObjects.Player player = DataManager.slot.players.get(0);
					batch.font = Cache.font("font/font_001");
					if (player != null) {
						batch.font.setColor(Color.WHITE);
						batch.font.setScale(1f, 1f);
						batch.draw_text(player.name, x + 4, y + 4 + batch.font.getLineHeight());
						// One 3x8 pip per 8 HP, rounded up and capped at 16; hp 50 gives
						// ceil(6.25)=7 pips 4px apart. The stamina bar is st/128*64 px, capped at
						// 64, so st 64 gives 32px.
						final int line = (int) Math.min(Math.ceil(player.getHp() / 8.0), 16);
						for (int i = 0; i < line; ++i) {
							batch.draw(Cache.bitmap("grafik/0042"), x + 48 + i * 4, y + 9, 3, 8, 0,
									192, 3, 8, false, false);
						}
						batch.draw(Cache.bitmap("grafik/0042"), x + 48, y + 5,
								Math.min(player.getSt() / 128f * 64f, 64), 3, 0, 200, 8, 3, false,
								false);
					}
					batch.font = Cache.font("font/font_000");
					batch.draw_text("DATE " + DataManager.slot.system.datestring() + " "
							+ DataManager.slot.system.timestring(), x + 128, y + 20);
					// Shows NONE when there is no player or weapon; the ammo count appears only
					// when it is above 0.
					batch.draw_text("[WEAPON " + (player == null || player.weapon == null ? "NONE"
							: player.weapon.weapon().name + (player.weapon.ammo > 0 ? " AMMO:" + player.weapon.ammo : ""))
							+ ']',
							x + 128, y + 10);

					batch.draw_text("MONEY " + DataManager.slot.variables.get(GameObjects.Variables.money_id), x + 222, y + 20);

					batch.font.reset();
				}

				// Only on Scene_Map. Mode 0 adds 8 per render until the counter reaches 0, sliding
				// the message panel back and the menu out to the right. Mode 1 subtracts 8 until
				// it reaches -width, sliding the menu in. With width 320 a full slide takes 40
				// renders. Other modes draw nothing.
				public void render_lower(GdxExt.ExtBatch batch, int x, int y) {
					SceneManager.Scene_Base scene = SceneManager.scene();
					if (!(scene instanceof SceneManager.Scene_Map)) {
						return;
					}
					final SceneManager.Scene_Map sm = (SceneManager.Scene_Map) scene;
					switch (sm.mode) {
					case 0: {
						lower_main(batch, x + lower_counter, y);
						if (lower_counter < 0) {
							lower_menu(batch, x + Graphics.width() + lower_counter, y);
						}
						lower_counter += 8;
						if (lower_counter > 0) {
							lower_counter = 0;
						}
						break;
					}
					case 1: {
						lower_menu(batch, x + Graphics.width() + lower_counter, y);
						if (lower_counter > -Graphics.width()) {
							lower_main(batch, x + lower_counter, y);
						}
						lower_counter -= 8;
						if (lower_counter < -Graphics.width()) {
							lower_counter = -Graphics.width();
						}
						break;
					}
					}
				}

				// The title is centred. Items sit in equal columns of w/list.length, and the
				// animated marker marks menu_index's column. With an empty list only the title is
				// drawn.
				public void lower_menu(GdxExt.ExtBatch batch, int x, int y) {
					final DataManager.Slot slot = DataManager.slot;
					batch.font = GameObjects.Message.get_font();
					int offy = -4;
					batch.draw_text("-- PAUSE MENU --", x + 16, batch.font.getLineHeight() * 3 + offy,
							Graphics.width() - 32, 1, false);
					String[] list = GameObjects.System.menulist;
					if (list == null || list.length == 0) {
						batch.font.reset();
						return;
					}
					int w = Graphics.width() - 32;
					for (int i = 0; i < list.length; ++i) {
						batch.draw_text(list[i], x + 8 + 16 + i * (w / list.length),
								batch.font.getLineHeight() * 2 + offy, w / list.length, -1, false);
					}
					batch.draw_polygon(x + 16 + (slot.system.menu_index) * (w / list.length),
							(int) (batch.font.getLineHeight() * 2 + offy * 2), 4, 6, Graphics.frame_count(), 1,
							Color.WHITE);
					batch.font.reset();
				}

				// Shows the message up to the current text index, so it appears character by
				// character. Choices use the same column layout as the menu, with the marker at
				// choice_index.
				public void lower_main(GdxExt.ExtBatch batch, int x, int y) {
					final DataManager.Slot slot = DataManager.slot;
					batch.font = GameObjects.Message.get_font();
					String text = slot.message.get_text();
					if (text != null) {
						String sub = text.substring(0, slot.message.get_text_index());
						int offy = -4;
						batch.draw_text(sub, x + 16, batch.font.getLineHeight() * 3 + offy, Graphics.width() - 32,
								slot.message.align() == 1 ? 1 : -1, false);
						String[] list = slot.message.get_choices();
						if (list != null) {
							int w = Graphics.width() - 32;
							for (int i = 0; i < list.length; ++i) {
								batch.draw_text(list[i], x + 8 + 16 + i * (w / list.length),
										batch.font.getLineHeight() * 2 + offy, w / list.length, -1, false);
							}
							batch.draw_polygon(x + 16 + (slot.message.choice_index) * (w / list.length),
									(int) (batch.font.getLineHeight() * 2 + offy * 2), 4, 6, Graphics.frame_count(),
									1, Color.WHITE);

						}
					}
					batch.font.reset();
				}
			};
		}

		/**
		 * _isCreating makes sure create is posted only once. The early return keeps update_map and
		 * update_objects from running before create has built map and objects.
		 */
		public void update() {
			final boolean isLoading = DataManager.slot.map.isLoading();
			if (DataManager.slot.map.isLoaded() && !isCreated() && !_isCreating) {
				_isCreating = true;
				Gdx.app.postRunnable(new Runnable() {
					@Override
					public void run() {
						create();
					}
				});
			}
			loading.visible = isLoading || !isCreated();
			if (loading.visible) {
				return;
			}
			this.update_map();
			this.update_objects();
		}

		public void update_map() {
			final GameObjects.Map game_map = DataManager.slot.map;
			this.map.x = -game_map.display_x();
			this.map.y = -game_map.display_y();
		}

		/**
		 * First pass: make a sprite for each new object, taking the first type match in the order
		 * Player, Event, Weapon, Bullet, then plain. Second pass runs over an array snapshot, so
		 * removing entries during the loop is fine. Sprites whose object is still listed are
		 * updated; the rest are disposed and their map entries found by value and removed.
		 */
		public void update_objects() {
			final GameObjects.Map game_map = DataManager.slot.map;
			List<GameObjects.Object> objs = game_map.objects();
			for (GameObjects.Object obj : objs) {
				if (this.objects.get(obj) == null) {
					if (GdxExt.is_a(obj, GameObjects.Player.class)) {
						final Spriteset.Player player = new Spriteset.Player((GameObjects.Player) obj);
						this.objects.put(obj, player);
					} else if (GdxExt.is_a(obj, GameObjects.Event.class)) {
						final Spriteset.Event event = new Spriteset.Event((GameObjects.Event) obj);
						this.objects.put(obj, event);
					} else if (GdxExt.is_a(obj, GameObjects.Weapon.class)) {
						final Spriteset.Weapon weapon = new Spriteset.Weapon((GameObjects.Weapon) obj);
						this.objects.put(obj, weapon);
					} else if (GdxExt.is_a(obj, GameObjects.Bullet.class)) {
						final Spriteset.Bullet bullet = new Spriteset.Bullet((GameObjects.Bullet) obj);
						this.objects.put(obj, bullet);
					} else {
						final Spriteset.Object object = new Spriteset.Object(obj);
						this.objects.put(obj, object);
					}
				}
			}
			for (Spriteset.Object object : this.objects.values().toArray()) {
				if (objs.contains(object.object)) {
					object.update();
				} else {
					object.dispose();
					ObjectMap.Keys<GameObjects.Object> it = this.objects.keys();
					while (it.hasNext()) {
						GameObjects.Object next = it.next();
						if (this.objects.get(next) == object) {
							this.objects.remove(next);
						}
					}

				}
			}
		}

		/**
		 * Each field may still be null if dispose runs before create.
		 */
		public void dispose() {
			if (this.loading != null) {
				this.loading.dispose();
			}
			if (this.map != null) {
				this.map.dispose();
			}
			if (this.objects != null) {
				for (Spriteset.Object obj : this.objects.values().toArray()) {
					obj.dispose();
				}
			}
			if (this.board != null) {
				this.board.dispose();
			}
		}

		{
			// Made at construction so update can toggle it before create runs. Its very high z and
			// full-screen black fill cover the scene. Text alpha pulses 0.7±0.3 with cosine, and
			// the dot argument cycles 0,1,2 every 12 frames.
			this.loading = new Sprite() {
				{
					this.z = 16384;
				}

				Font _font = Cache.font("font/font_000");

				@Override
				public void render(GdxExt.ExtBatch batch) {
					batch.fill_rect(0, 0, Graphics.width(), Graphics.height(), Color.BLACK);
					batch.font = this._font;
					batch.font.setColor(new Color(1, 1, 1, (float) (0.7f + Math.cos(Graphics.frame_count() / 8f) * 0.3f)));
					batch.font.setScale(2, 2);
					batch.draw_text("Now Loading" + Utils.autoadd(".", (int) (Graphics.frame_count() / 12L % 3L)), Graphics.width() - 16*9, 16*2);
					batch.font.reset();
				}

			};
		}

	}

}
