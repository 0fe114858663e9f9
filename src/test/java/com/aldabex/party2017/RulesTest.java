/*
 * Checks helper classes and audio as the game uses them; most checks run on the render thread
 * through GameDriver.run, so GL and audio objects are made and freed there. The punch test reuses
 * the third party member as a target and removes it again each round, and the TV text test sets
 * the clock var 130 in seconds to pick CSV rows.
 */
package com.aldabex.party2017;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.graphics.Color;
import com.aldabex.gdxs.Bitmap;
import com.aldabex.gdxs.backends.MidiMusic;
import com.aldabex.utils.Csvpak;
import com.aldabex.utils.Utils;

import org.junit.BeforeClass;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Rect, Utils, Csvpak, Bitmap, the MIDI player and voices as the game uses them. */
public class RulesTest {
	@BeforeClass
	public static void start() throws Exception {
		GameDriver.start();
	}

	@Test
	public void aPunchHitsOnlyTheSideTheHeroFaces() throws Exception {
		GameDriver.newGame();
		for (boolean facing : new boolean[] { true, false }) {
			// Player 2 becomes a target on team 32 with full HP, 8 px to the hero's right at the
			// same y and z, and forced action 4 makes the hero punch; its HP is returned for
			// comparison.
			int[] hp = GameDriver.call(() -> {
				GameObjects.Player hero = DataManager.slot.players.get(0);
				GameObjects.Player thug = DataManager.slot.players.get(2);
				thug.team = 32;
				thug.recover_all();
				thug.x = hero.x + 8 * (int) GameObjects.Object.scale;
				thug.y = hero.y;
				thug.z = hero.z;
				DataManager.slot.map.add_object(thug);
				hero.setRight(facing);
				hero.setForceAction(4);
				return new int[] { thug.getHp() };
			});
			GameDriver.frames(20);
			GameDriver.run(() -> {
				GameObjects.Player thug = DataManager.slot.players.get(2);
				// The target is always on the right, so it must lose HP only in the round where
				// the hero faces right.
				assertEquals(facing, thug.getHp() < hp[0]);
				// Removed so the next round can add it again.
				DataManager.slot.map.delete_object(thug);
			});
		}
	}

	@Test
	public void numbersKeepTheirSignAndCsvDatesPickTheRow() throws Exception {
		assertEquals(-1, Utils.getNumberi("-1"));
		assertEquals(12, Utils.getNumberi("\\V[12]"));
		GameDriver.goTo(SceneManager.Scene_Title.class);
		GameDriver.run(() -> {
			// Fresh slot objects, so the clock can be set from the Title without a running map.
			DataManager.create_objects();
			// 2016-12-25 22:00: the late news of that very day
			DataManager.slot.variables.set(130, (18 * 24 + 22) * 3600);
			assertEquals("Holiday ends", DataManager.get_tvText("news"));
			// 2016-12-12 11:00: the newest earlier row's day show
			DataManager.slot.variables.set(130, (5 * 24 + 11) * 3600);
			assertEquals("Cartoon D", DataManager.get_tvText("acgs"));
		});
		// a quoted field keeps the comma when another mark separates the fields
		Csvpak tabs = Csvpak.compile("\"a,b\"\t\"c\"", "\t");
		assertEquals("a,b", tabs.get(0, 0));
		assertEquals("c", tabs.get(1, 0));
	}

	@Test
	public void bitmapCopiesReadFileImagesAndClipToTheTarget() throws Exception {
		GameDriver.run(() -> {
			Bitmap target = new Bitmap(16, 16);
			Bitmap file = new Bitmap(Gdx.files.internal("grafik/0000.png"));
			target.blt(file, 0, 0, 4, 4, 0, 0, 4, 4);
			assertEquals(file.get_pixel(0, 0), target.get_pixel(0, 0));
			// a 4x4 source drawn at (10, 10) lands whole inside the 16x16 target
			Bitmap small = new Bitmap(4, 4);
			small.fill_rect(0, 0, 4, 4, Color.RED);
			// A 4x4 source at (10, 10) covers pixels 10 to 13, so (13, 13) is its last pixel and
			// still inside the 16x16 target.
			target.draw_on(small, 10, 10, 0, 0, 4, 4);
			assertEquals(Color.rgba8888(Color.RED), target.get_pixel(13, 13));
			target.dispose();
			file.dispose();
			small.dispose();
		});
	}

	@Test
	public void midiMusicPlaysUntilStopped() throws Exception {
		GameDriver.run(() -> {
			MidiMusic music = new MidiMusic(Gdx.files.internal("audio/musik/0008.mid"));
			music.setLooping(true);
			music.play();
			assertTrue(music.isPlaying());
			music.stop();
			assertFalse(music.isPlaying());
			music.dispose();
		});
	}

	@Test
	public void aVoiceIsSkippedWhenEveryVoiceIsBusy() throws Exception {
		GameDriver.goTo(SceneManager.Scene_Title.class);
		List<Music> tracks = new ArrayList<Music>();
		try {
			GameDriver.run(() -> {
				// streamed tracks keep their voices, so these take every one there is
				for (int i = 0; i < 40; i++) {
					Music track = Gdx.audio.newMusic(Gdx.files.internal("audio/stimme/Atk00.ogg"));
					track.setLooping(true);
					track.play();
					tracks.add(track);
				}
				// The last track not playing shows every voice is taken; play_stimme must then
				// return without throwing.
				assertFalse(tracks.get(tracks.size() - 1).isPlaying());
				Cache.play_stimme("audio/stimme/Hit02");
			});
		} finally {
			// Disposed in finally, on the render thread, so the voices are freed for later tests
			// even when an assert fails.
			GameDriver.run(() -> tracks.forEach(Music::dispose));
		}
	}
}
