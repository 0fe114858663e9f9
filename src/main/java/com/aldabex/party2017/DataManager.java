/*
 * Holds the game's static database and the current save slot, and loads, creates, saves and
 * restores them. init reads the TV schedules from CSV, the database tables from JSON and the
 * image, bullet and weapon registries from INI into the Data statics, then creates a fresh Slot.
 * new_game reads Data.system, so load_database must have run first. save_slot and load_slot move a
 * Slot to and from a local file with Java serialization, and load_slot_in_game installs a loaded
 * slot and rebinds its player references. get_tvText picks a schedule line from the slot's in-game
 * date and hour.
 */
package com.aldabex.party2017;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Json;
import com.aldabex.gdxs.Bitmap;
import com.aldabex.gdxs.GdxExt;
import com.aldabex.gdxs.Table;
import com.aldabex.utils.Csvpak;
import com.aldabex.utils.Inipak;
import com.aldabex.utils.Utils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class DataManager {

	private DataManager() {
	}

	public static String get_tvText(String channel) {
		GameObjects.System system = slot.system;
		Date now = system.date();
		int y = system.getYear();
		int m = system.getMonth();
		int d = system.getDay();
		int h = system.getHour();
		String result = null;
		// An unknown channel returns null. In both schedules, column 0 holds the date, row 0 is
		// never read, and rows are scanned from the bottom up, so the lowest qualifying row wins.
		switch (channel) {
		case "news":
			// From 21 to 23 o'clock, the lowest row dated on today's year, month and day supplies
			// column 4. If there is none, the hourly columns below are tried.
			if (h >= 21 && h <= 23) {
				for (int i = tv_news.getHeight() - 1; i >= 1; i--) {
					Date date = Utils.string2date(tv_news.get(0, i));
					int[] ymd = Utils.date2ymd(date);
					if ((y == ymd[0] && m == ymd[1] && d == ymd[2])) {
						result = tv_news.get(4, i);
						return result;
					}
				}
			}
			// The lowest row dated strictly before now supplies column 1 for 6–7 h, column 2 for
			// 12–13 h and column 3 for 19–20 h. Example: at h = 13, column 2 of that row is
			// returned. At any other hour, id stays -1 for every row, so the loop ends and null is
			// returned.
			for (int i = tv_news.getHeight() - 1; i >= 1; i--) {
				Date date = Utils.string2date(tv_news.get(0, i));
				if (date.compareTo(now) < 0) {
					int id = -1;
					if (h >= 6 && h < 8) {
						id = 1;
					} else if (h >= 12 && h < 14) {
						id = 2;
					} else if (h >= 19 && h < 21) {
						id = 3;
					}
					if (id > 0) {
						result = tv_news.get(id, i);
						return result;
					}
				}
			}
			break;
		case "acgs":
			// For acgs, column 1 covers 10–12 h, column 2 covers 14–16 h, and column 3 covers
			// 20–23 h and 0–2 h. Example: at h = 1, the last branch picks column 3. Hours 3–9, 13
			// and 17–19 return null.
			for (int i = tv_acgs.getHeight() - 1; i >= 1; i--) {
				Date date = Utils.string2date(tv_acgs.get(0, i));
				if (date.compareTo(now) < 0) {
					int id = -1;
					if (h >= 10 && h < 13) {
						id = 1;
					} else if (h >= 14 && h < 17) {
						id = 2;
					} else if (h < 20 && h >= 3) {
						// nothing airs during the remaining daytime hours
					} else {
						id = 3;
					}
					if (id > 0) {
						result = tv_acgs.get(id, i);
						return result;
					}
				}
			}
			break;
		}
		return result;
	}

	public static void init() {
		load_database();
		create_objects();
	}

	/**
	 * Music is stopped and the previous slot discarded before the new slot is seeded with the
	 * starting player id and money. In debug mode, the map is set up from the default map id;
	 * otherwise, it boots through the boot script.
	 */
	public static void new_game() {
		Cache.stop_music();
		create_objects();
		slot.variables.set(GameObjects.Variables.player_id, Data.system.default_player_id);
		slot.variables.set(GameObjects.Variables.money_id, Data.system.default_money);
		if (GdxExt.debug) {
			slot.map.setup(Data.system.default_map_id);
		} else {
			slot.map.boot_by_script();
		}
	}

	public static void create_objects() {
		slot = new Slot();
	}

	public static void load_database() {
		/* CSV */
		tv_news = Csvpak.compile(GdxExt.MixFile.readString("data/csv/news.csv"));
		tv_acgs = Csvpak.compile(GdxExt.MixFile.readString("data/csv/acgs.csv"));
		/* JSON */
		Json json = new Json();
		Data.system = json.fromJson(Data.System.class, GdxExt.MixFile.readString("data/system.json"));
		Data.players = json.fromJson(ArrayList.class, Data.Player.class, GdxExt.MixFile.readString("data/players.json"));
		Data.actions = json.fromJson(ArrayList.class, Data.Action.class, GdxExt.MixFile.readString("data/actions.json"));
		Data.models = json.fromJson(ArrayList.class, Data.Model.class, GdxExt.MixFile.readString("data/models.json"));
		Data.states = json.fromJson(ArrayList.class, Data.State.class, GdxExt.MixFile.readString("data/states.json"));
		Data.items = json.fromJson(ArrayList.class, Data.Item.class, GdxExt.MixFile.readString("data/items.json"));
		Data.skills = json.fromJson(ArrayList.class, Data.Skill.class, GdxExt.MixFile.readString("data/skills.json"));
		Data.troops = json.fromJson(ArrayList.class, Data.Troop.class, GdxExt.MixFile.readString("data/troops.json"));
		/* REGISTRIES */
		Data.images = new HashMap<>();
		Inipak imagespak = Inipak.compile(GdxExt.MixFile.readString("data/regs/images.ini"));
		Iterator<String> pakiter = imagespak.getSections().iterator();
		while (pakiter.hasNext()) {
			String key = pakiter.next();
			Data.Image image = new Data.Image();
			String[] r = imagespak.get(key, "rect", "0,0,0,0").trim().split(",");
			image.filename = imagespak.get(key, "src").trim();
			image.rect = new com.aldabex.gdxs.Rect(Utils.getNumberi(r[0]), Utils.getNumberi(r[1]), Utils.getNumberi(r[2]), Utils.getNumberi(r[3]));
			image.maxframe = Utils.getNumberi(imagespak.get(key, "frame", "0"));
			image.xframes = Utils.getNumberi(imagespak.get(key, "x", "1"));
			image.yframes = Utils.getNumberi(imagespak.get(key, "y", "1"));
			// The shadow flag depends only on whether the lookup yields a value, not on what the
			// value is.
			image.shadow = (imagespak.get(key, "shadow", null) != null);
			Data.images.put(key, image);
		}
		Data.bullets = new HashMap<>();
		Inipak bulletspak = Inipak.compile(GdxExt.MixFile.readString("data/regs/bullets.ini"));
		pakiter = bulletspak.getSections().iterator();
		while (pakiter.hasNext()) {
			String key = pakiter.next();
			Data.Bullet bullet = new Data.Bullet();
			bullet.image = bulletspak.get(key, "image", null);
			bullet.hitimage = bulletspak.get(key, "hitimage", null);
			bullet.damage = Utils.getNumberi(bulletspak.get(key, "damage", "0"));
			bullet.flytype = Utils.getNumberi(bulletspak.get(key, "flytype", "0"));
			// The damage parsed just above is passed in, so it must be assigned first. The action
			// ids default to 16, 17 and 18.
			bullet.damagetype = new GameObjects.Player.DamageType(bulletspak.get(key, "report", null), bullet.damage, Utils.getNumberi(bulletspak.get(key, "action", "16")),
					Utils.getNumberi(bulletspak.get(key, "airaction", "17")), Utils.getNumberi(bulletspak.get(key, "flyaction", "18")));
			bullet.speed = Utils.getNumberi(bulletspak.get(key, "speed", "1"));
			bullet.life = Utils.getNumberi(bulletspak.get(key, "life", "60"));
			String[] r = bulletspak.get(key, "rect", "0,0,0,0").trim().split(",");
			bullet.rect = new com.aldabex.gdxs.Rect(Utils.getNumberi(r[0]), Utils.getNumberi(r[1]), Utils.getNumberi(r[2]), Utils.getNumberi(r[3]));
			Data.bullets.put(key, bullet);
		}
		Data.weapons = new HashMap<>();
		Inipak weaponspak = Inipak.compile(GdxExt.MixFile.readString("data/regs/weapons.ini"));
		pakiter = weaponspak.getSections().iterator();
		while (pakiter.hasNext()) {
			String key = pakiter.next();
			Data.Weapon weapon = new Data.Weapon();
			weapon.name = weaponspak.get(key, "name", null);
			weapon.image = weaponspak.get(key, "image", null);
			weapon.bullet = weaponspak.get(key, "bullet", null);
			weapon.sound = weaponspak.get(key, "sound", null);
			weapon.ammo = Utils.getNumberi(weaponspak.get(key, "ammo", "-1"));
			weapon.groundsound = weaponspak.get(key, "groundsound", null);
			weapon.burst = Utils.getNumberi(weaponspak.get(key, "burst", "1"));
			weapon.type = Utils.getNumberi(weaponspak.get(key, "type", "0"));
			weapon.rof = Utils.getNumberi(weaponspak.get(key, "rof", "32"));
			String[] r = weaponspak.get(key, "rect", "0,0,0,0").trim().split(",");
			weapon.rect = new com.aldabex.gdxs.Rect(Utils.getNumberi(r[0]), Utils.getNumberi(r[1]), Utils.getNumberi(r[2]), Utils.getNumberi(r[3]));
			Data.weapons.put(key, weapon);
		}
	}

	/**
	 * Returns null when the file does not exist (silently) or when reading or class resolution
	 * fails (stack trace printed), so callers must handle null.
	 */
	public static Slot load_slot(String filename) {
		FileHandle file = Gdx.files.local(filename);
		try (ObjectInputStream is = new ObjectInputStream(new FileInputStream(file.file()))) {
			return (Slot) is.readObject();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The static slot is assigned first because rebind_players reads its lists from the static
	 * slot but its players from s.
	 */
	public static void load_slot_in_game(Slot s) {
		slot = s;
		rebind_players(s);
	}

	// Rebinds map objects and troop members to the player instances held by the slot
	public static void rebind_players(Slot s) {
		// Each Player among the map objects is replaced in place by the player that s.players
		// returns for its player_id. Objects that are not players keep their position.
		List<GameObjects.Object> objects = slot.map.objects();
		int object_count = objects.size();
		for (int i = 0; i < object_count; i++) {
			GameObjects.Object object = objects.get(i);
			if (object instanceof GameObjects.Player) {
				GameObjects.Player ply = (GameObjects.Player) object;
				objects.set(i, s.players.get(ply.player_id()));
			}
		}
		List<GameObjects.Player> troop_members = slot.troop.members();
		int member_count = troop_members.size();
		// Troop members are replaced the same way, matched by player_id.
		for (int i = 0; i < member_count; i++) {
			GameObjects.Player ply = troop_members.get(i);
			troop_members.set(i, s.players.get(ply.player_id()));
		}
		// All cached music is stopped before re_bgm runs on the slot's system, which pairs with
		// the save_bgm call in save_slot.
		Cache.stop_music();
		s.system.re_bgm();
	}

	public static void save_slot(Slot slot, String filename) {
		// The date stamp and save_bgm run before writing, so both are part of the serialized
		// graph. Write errors are printed and not reported to the caller.
		slot.date = new Date();
		slot.system.save_bgm();
		FileHandle file = Gdx.files.local(filename);
		try (ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(file.file()))) {
			os.writeObject(slot);
			os.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A tile map whose size in tiles comes from its bitmap. Example: a 320×240 bitmap with
	 * tilesize 8 gives width 40 and height 30, and integer division drops partial tiles.
	 */
	static class Map implements Serializable {
		private static final long serialVersionUID = 1L;
		public String name;
		public Table<Integer> data;
		public String bitmap;
		public int tilesize = 8;

		public Map() {
			// The no-argument constructor gives an empty name, an empty bitmap path and a 0×0
			// table.
			this(new String(), new Table<>(0, 0), new String());
		}

		public Map(String name, Table<Integer> data, String bitmap) {
			this.name = name;
			this.data = data;
			this.bitmap = bitmap;
		}

		public Bitmap bitmap() {
			// Goes through Cache, so repeated calls from width and height reuse one loaded bitmap.
			return Cache.bitmap(bitmap);
		}

		public int width() {
			return bitmap().getWidth() / tilesize;
		}

		public int height() {
			return bitmap().getHeight() / tilesize;
		}

	}

	/**
	 * Static holder for the database loaded by load_database; fields stay null until then.
	 */
	static class Data {
		private Data() {
		}

		static class System {
			int default_player_id;
			int default_money;
			int default_map_id;
			String boot_scriptfile;
			String cycle_scriptfile;
		}

		static class Player {
			String name;
			int strength;
			int punch;
			int kick;
			int fthrow;
			int speed;
			int power;
			int aim;
			int defense;
			int model_id;
			int think = 60;
			ArrayList<Integer> skills;
		}

		static class Action {
			int max_frame;
			ArrayList<ActionEvent> events;

			static class ActionEvent {
				int frame_id;
				int face_state;
				int head_state;
				int body_state;
				int add_combo;
				int remove_combo;
				Rect body_rect;
				Rect atk_rect;

				/**
				 * The no-argument constructor lets libGDX Json create the rects nested in action
				 * events.
				 */
				static class Rect extends com.aldabex.gdxs.Rect {
					private static final long serialVersionUID = 1L;

					public Rect() {
						super(0, 0, 0, 0);
					}
				}
			}
		}

		static class Model {
			int face;
			int head;
			int body;
			int palette_id;
		}

		static class State {
			String name;
			String effect_name;
			ArrayList<Integer> plus;
		}

		static class Item {
			String name;
			String des;
			int value;
			int icon;
			int rehp;
			float rehpr;
			int rest;
			float restr;
			int state;

			boolean minus;
			String note;
		}

		static class Skill {
			String name;
			String type;
			int action;
		}

		static class Troop {
			ArrayList<Integer> players;
			ArrayList<String> weapons;
			int cycle = 2;
			String codefile;
		}

		/**
		 * maxframe comes from the frame key, and xframes and yframes come from the x and y keys,
		 * defaulting to 0, 1 and 1.
		 */
		static class Image implements Serializable {
			private static final long serialVersionUID = 1L;
			String filename;
			com.aldabex.gdxs.Rect rect;
			int xframes;
			int yframes;
			int maxframe;
			boolean shadow;
		}

		static class Bullet implements Serializable {
			String image;
			String hitimage;
			int speed;
			public com.aldabex.gdxs.Rect rect;
			int life;
			int flytype;
			GameObjects.Player.DamageType damagetype;
			int damage;
		}

		static class Weapon {
			String name;
			String image;
			String bullet;
			String sound;
			int burst;
			int ammo;
			int rof;
			int type;
			public com.aldabex.gdxs.Rect rect;
			public String groundsound;
		}

		static System system;
		static ArrayList<Data.Player> players;
		static ArrayList<Data.Action> actions;
		static ArrayList<Data.Model> models;
		static ArrayList<Data.State> states;
		static ArrayList<Data.Item> items;
		static ArrayList<Data.Skill> skills;
		static ArrayList<Data.Troop> troops;
		static HashMap<String, Data.Image> images;
		static HashMap<String, Data.Bullet> bullets;
		static HashMap<String, Data.Weapon> weapons;
	}

	/**
	 * The whole game state is written as one object graph by save_slot.
	 */
	static class Slot implements Serializable {
		private static final long serialVersionUID = 1L;
		Date date;
		transient GameObjects.Temp temp = new GameObjects.Temp();
		GameObjects.System system = new GameObjects.System();
		GameObjects.Message message = new GameObjects.Message();
		GameObjects.Switches switches = new GameObjects.Switches();
		GameObjects.Variables variables = new GameObjects.Variables();
		GameObjects.Players players = new GameObjects.Players();
		GameObjects.Troop troop = new GameObjects.Troop();
		GameObjects.Map map = new GameObjects.Map();

		/**
		 * Deserialization does not run field initialisers, and defaultReadObject leaves the
		 * transient temp null, so it is rebuilt here.
		 */
		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			in.defaultReadObject();
			temp = new GameObjects.Temp();
		}

	}

	/**
	 * The current game state; create_objects and load_slot_in_game replace it.
	 */
	public static Slot slot;

	/**
	 * Filled by load_database and read by get_tvText.
	 */
	static Csvpak tv_news;
	static Csvpak tv_acgs;
}
