/*
 * Lazily loads game assets and memoizes them in static maps keyed by path or name: plain and
 * palette-recoloured bitmaps, fonts, voice sounds, music and compiled scripts. Each asset is built
 * on first request, and later calls return the same instance. Nothing here evicts or disposes an
 * entry. Bitmaps, fonts and scripts are read through GdxExt.MixFile, while sounds and music come
 * from internal files.
 */
package com.aldabex.party2017;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.utils.ObjectMap;
import com.aldabex.gdxs.Bitmap;
import com.aldabex.gdxs.Font;
import com.aldabex.gdxs.GdxExt;
import com.aldabex.gdxs.backends.MidiMusic;
import com.aldabex.utils.script.Hamann;

import java.util.List;

public final class Cache {

	private Cache() {
	}

	/**
	 * Returns the plain bitmap when palid is 0 or negative; otherwise the result is cached per
	 * path and palid. Example: with palid 3, each colour found in row 0 of the palette at column x
	 * is replaced by the colour at (x, 3).
	 */
	public static Bitmap bitmap(final String path, final String palpath, final int palid) {
		// The source is loaded even when palid is at most 0, because that case returns it
		// directly.
		Bitmap src = bitmap(path);
		if (palid <= 0) {
			return src;
		}
		Bitmap palette = bitmap(palpath);
		if (colored_bitmap_cache.get(path) == null) {
			colored_bitmap_cache.put(path, new ObjectMap<Integer, Bitmap>());
		}
		if (colored_bitmap_cache.get(path).get(palid) == null) {
			// Recolouring works on a copy, so the cached plain bitmap for the same path stays
			// unchanged.
			Bitmap bitmap = new Bitmap(src.getWidth(), src.getHeight());
			bitmap.blt(src, 0.0F, 0.0F);
			// row 0 of the palette holds the source colours, row palid the replacements
			for (int x = 0; x < palette.getWidth(); x++) {
				bitmap.replace_color(palette.get_pixel(x, 0.0F), palette.get_pixel(x, palid));
			}
			bitmap.compact();
			// Nearest filtering keeps pixel edges sharp when the bitmap is scaled.
			bitmap.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
			colored_bitmap_cache.get(path).put(palid, bitmap);
		}
		return colored_bitmap_cache.get(path).get(palid);
	}

	public static Bitmap bitmap(final String path) {
		if (bitmap_cache.get(path) == null) {
			String ext = ".png";
			// An extension is added unless the path already ends in .png or .jpg: "img/a" reads
			// "img/a.png", "img/a.jpg" is read as is, and "img/a.gif" becomes "img/a.gif.png". The
			// cache key is the path as passed, so "img/a" and "img/a.png" are cached twice.
			if (path.endsWith(".png") || path.endsWith(".jpg")) {
				ext = "";
			}
			Bitmap bitmap = new Bitmap(GdxExt.MixFile.readBytes(path + ext));
			bitmap.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
			bitmap_cache.put(path, bitmap);
		}
		return bitmap_cache.get(path);
	}

	public static Font font(final String path) {
		if (font_cache.get(path) == null) {
			// The Font constructor takes file handles, so both parts are first extracted to
			// temporary files. They are deleted only after the Font has been built, and any
			// failure while deleting is ignored.
			FileHandle fntfile = GdxExt.MixFile.readAndCreateTempFile(path + ".fnt");
			FileHandle pngfile = GdxExt.MixFile.readAndCreateTempFile(path + ".png");
			Font font = new Font(fntfile, pngfile, false);
			try {
				fntfile.delete();
				pngfile.delete();
				if (fntfile.parent().isDirectory()) {
					fntfile.parent().delete();
				}
			} catch (Exception e) {
			}
			font_cache.put(path, font);
		}
		return font_cache.get(path);
	}

	/**
	 * A null key returns null without playing anything. Otherwise key + ".ogg" is loaded on first
	 * use, and every call starts playback at the base volume.
	 */
	public static Sound play_stimme(final String key) {
		if (key == null) {
			return null;
		}
		if (stimme_cache.get(key) == null) {
			Sound stimme = Gdx.audio.newSound(Gdx.files.internal(key + ".ogg"));
			stimme_cache.put(key, stimme);
		}
		Sound stimme = stimme_cache.get(key);
		// a sound that cannot start (every voice busy) is skipped
		stimme.play(base_sound_volume);
		return stimme;
	}

	public static void stop_stimme() {
		// Stops every playing instance of each cached sound, not only the most recent one.
		for (Sound sound : stimme_cache.values().toArray()) {
			sound.stop();
		}
	}

	public static Music play_music(final String key) {
		return play_music(key, true);
	}

	/**
	 * On first use, the formats are tried in the order of _music_formats, and the first existing
	 * file wins. A key with both a .mid and an .ogg file therefore plays the MIDI version, which
	 * needs MidiMusic.player to be set.
	 */
	public static Music play_music(final String key, final boolean repeat) {
		Music music = null;
		if (music_cache.get(key) == null) {
			FileHandle file = null;
			for (String format : _music_formats) {
				file = Gdx.files.internal(key + '.' + format);
				if (!file.exists()) {
					continue;
				}
				if (format.equals("mid")) {
					music = new MidiMusic(file);
				} else {
					music = Gdx.audio.newMusic(file);
				}
				break;
			}
			// Volume is set only once, when the music is created.
			music.setVolume(base_music_volume);
			music_cache.put(key, music);
		}
		music = music_cache.get(key);
		// Looping is set on every call, even when the music is already playing, so the repeat flag
		// of the latest call wins.
		music.setLooping(repeat);
		// Music that is already playing is not restarted from the beginning.
		if (music.isPlaying()) {
			return music;
		}
		music.play();
		return music;
	}

	public static void stop_music() {
		for (Music music : music_cache.values().toArray()) {
			music.stop();
		}
	}

	/**
	 * Each script file is read and compiled once; later calls return the same list.
	 */
	public static List<Hamann.HamannScript.Line> script(final String filename) {
		List<Hamann.HamannScript.Line> result = script_cache.get(filename);
		if (result == null) {
			script_cache.put(filename, Hamann.HamannScript.compile(GdxExt.MixFile.readString(filename)));
			return script_cache.get(filename);
		}
		return result;
	}

	private static ObjectMap<String, Sound> stimme_cache = new ObjectMap<String, Sound>();
	private static ObjectMap<String, Music> music_cache = new ObjectMap<String, Music>();
	private static ObjectMap<String, Bitmap> bitmap_cache = new ObjectMap<String, Bitmap>();
	private static ObjectMap<String, ObjectMap<Integer, Bitmap>> colored_bitmap_cache = new ObjectMap<String, ObjectMap<Integer, Bitmap>>();
	private static ObjectMap<String, Font> font_cache = new ObjectMap<String, Font>();
	private static ObjectMap<String, List<Hamann.HamannScript.Line>> script_cache = new ObjectMap<String, List<Hamann.HamannScript.Line>>();

	/**
	 * The order here sets the format priority in play_music.
	 */
	private static final String[] _music_formats = { "mid", "ogg" };

	private static final float base_music_volume = 0.7f;

	private static final float base_sound_volume = 1.0f;
}
