/*
 * Checks saving and loading through the game's own scenes. Each test deletes the three slot files,
 * starts a new game past the welcome and places the hero on map 1. It then saves through the Save
 * event or DataManager.save_slot, changes state, and loads slot 0 from the Title or the pause
 * menu, or ends through goodgame back to the Title. Positions compare within S, one map pixel, and
 * music is checked through the Cache's loaded tracks.
 */
package com.aldabex.party2017;

import com.badlogic.gdx.Gdx;

import org.junit.BeforeClass;
import org.junit.Test;

import java.awt.event.KeyEvent;

import static com.aldabex.party2017.GameDriver.var;
import static com.aldabex.party2017.GameDriver.hero;
import static com.aldabex.party2017.GameDriver.moveTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Jobs 19, 20 and 28: save through the Save event, load from the Title and the pause menu, a fresh new game after goodgame. */
public class SaveTest {
	/**
	 * A float here, so positions compare with a tolerance of S, one map pixel.
	 */
	private static final float S = GameObjects.Object.scale;

	@BeforeClass
	public static void start() throws Exception {
		GameDriver.start();
	}

	private static boolean playing(String track) throws Exception {
		// A track that was never loaded is not in the cache, so null counts as not playing.
		return GameDriver.music("audio/musik/" + track) != null && GameDriver.music("audio/musik/" + track).isPlaying();
	}

	/** No slot files; a new game past the welcome, the hero at map px (x, 40) of map 1. */
	private static void freshGame(int x) throws Exception {
		// Deletes sav00.sav, sav01.sav and sav02.sav, so slot 0 holds only what the test saves.
		for (int i = 0; i < 3; i++) Gdx.files.local(String.format("sav%02d.sav", i)).delete();
		GameDriver.play();
		GameDriver.run(() -> {
			hero().x = (int) (x * S);
			hero().y = (int) (40 * S);
		});
	}

	/** Loads slot 0 in the File scene on screen and waits for the map it holds. */
	private static void loadSlot0() throws Exception {
		GameDriver.waitScene(SceneManager.Scene_File.class);
		// (160, 117) is slot 0's button; the same point saves in the save test.
		GameDriver.button(160, 117);
		GameDriver.waitScene(SceneManager.Scene_Map.class);
		GameDriver.waitUntil("map 1", () -> DataManager.slot.map.id() == 1 && !DataManager.slot.map.isLoading(), 30);
	}

	@Test
	public void saveWithAMessageAndABulletThenLoadFromTheTitle() throws Exception {
		freshGame(196);
		GameDriver.run(() -> {
			DataManager.slot.variables.set(30, 7);
			DataManager.slot.message.add_text("A line on screen while saving", 0, false);
			DataManager.slot.message.add_text("and a line queued", 0, false);
			// the GUN lying on the map fires a PISTOL bullet to the right
			GameObjects.Weapon gun = (GameObjects.Weapon) DataManager.slot.map.objects().stream().filter(o -> o instanceof GameObjects.Weapon).findFirst().get();
			gun.launch(hero().x, hero().y, hero().z, hero().team, true);
		});
		GameDriver.key(KeyEvent.VK_Z, 2);
		GameDriver.waitScene(SceneManager.Scene_File.class);
		SceneManager.Scene_File file = (SceneManager.Scene_File) SceneManager.scene();
		GameDriver.button(160, 117);
		// slots[0] is filled once the write has finished.
		GameDriver.waitUntil("the saved slot", () -> file.slots[0] != null, 10);
		DataManager.Slot saved = file.slots[0];
		assertNotNull(saved.date);
		// a plain line on screen, one queued, and the save script between save() and setblock(0)
		assertTrue(saved.message.get_text() != null && saved.message.has_text() && saved.system.isBlocking);
		assertTrue(saved.map.objects().stream().anyMatch(o -> o instanceof GameObjects.Bullet));
		float x = saved.players.get(0).x, y = saved.players.get(0).y;
		assertEquals(196 * S, x, S);
		long clock = saved.variables.get(130);

		// Back on the map, var 30 and the map are changed so the load must undo both.
		GameDriver.button(24, 168);
		GameDriver.waitScene(SceneManager.Scene_Map.class);
		GameDriver.run(() -> DataManager.slot.variables.set(30, 9));
		moveTo(2, 100);
		assertTrue(playing("0011"));

		GameDriver.goTo(SceneManager.Scene_Title.class);
		GameDriver.click(160, 120);
		// The Title's second button opens the File scene for loading; newGame uses the first, at
		// (91, 66).
		GameDriver.button(158, 66);
		assertTrue(playing("0005"));
		loadSlot0();
		assertEquals(x, hero().x, S);
		assertEquals(y, hero().y, S);
		assertEquals(7, var(30));
		// The clock resumes from the saved value and may only have run on a little, less than 600
		// seconds.
		assertTrue(var(130) > clock && var(130) < clock + 600);
		assertTrue(DataManager.slot.message.has_text());
		// the save script resumes after save(): setblock(0)
		GameDriver.waitUntil("the save script's end", () -> !DataManager.slot.system.isBlocking, 10);
		assertTrue(playing("0010"));
		assertFalse(playing("0005"));
		assertFalse(playing("0011"));
	}

	@Test
	public void loadFromThePauseMenu() throws Exception {
		freshGame(100);
		GameDriver.run(() -> {
			DataManager.slot.variables.set(30, 5);
			// Saved directly, without the event; var 30 is then set to 6, so only a real load
			// gives back 5.
			DataManager.save_slot(DataManager.slot, "sav00.sav");
			DataManager.slot.variables.set(30, 6);
		});
		moveTo(2, 100);
		assertTrue(playing("0011"));
		// Reset to 0, so the one Left below wraps to the load entry 2.
		GameDriver.run(() -> DataManager.slot.system.menu_index = 0);
		GameDriver.key(KeyEvent.VK_ENTER, 2);
		GameDriver.key(KeyEvent.VK_LEFT, 2);
		assertEquals(2, DataManager.slot.system.menu_index);
		GameDriver.key(KeyEvent.VK_Z, 2);
		loadSlot0();
		assertEquals(100 * S, hero().x, S);
		assertEquals(5, var(30));
		assertTrue(playing("0010"));
		assertFalse(playing("0011"));
	}

	@Test
	public void newGameAfterGoodgameStartsFresh() throws Exception {
		freshGame(100);
		GameDriver.run(() -> {
			DataManager.slot.variables.set(30, 1);
			DataManager.slot.variables.set(129, 5);
			DataManager.slot.variables.set(130, 500000);
		});
		// At field px 156 the Z talk runs the goodgame ending, which passes through the Logo to
		// the Title.
		moveTo(2, 156);
		GameDriver.key(KeyEvent.VK_Z, 2);
		GameDriver.waitScene(SceneManager.Scene_Logo.class);
		GameDriver.waitScene(SceneManager.Scene_Title.class);
		// the Title plays its own track alone
		assertTrue(playing("0005"));
		assertFalse(playing("0011"));
		GameDriver.click(160, 120);
		// Frames counted from just before New Game, so the new clock may be 36000 plus at most one
		// per elapsed frame.
		long f0 = GameDriver.call(() -> Gdx.graphics.getFrameId());
		GameDriver.button(91, 66);
		GameDriver.waitScene(SceneManager.Scene_Map.class);
		GameDriver.waitUntil("map 1", () -> DataManager.slot.map.id() == 1 && !DataManager.slot.map.isLoading(), 30);
		long elapsed = GameDriver.call(() -> Gdx.graphics.getFrameId()) - f0;
		assertEquals(0, var(30));
		// var 129 is back to its new-game value of 1000, not the 5 set above.
		assertEquals(1000, var(129));
		assertTrue(var(130) >= 36000 && var(130) <= 36000 + elapsed);
		assertEquals(40 * S, hero().x, S);
	}
}
