/*
 * Checks the map scene by driving one shared running game through GameDriver: setup and state
 * reads run on the render thread, while movement, talking and doors use real key presses. Every
 * test except the welcome one starts with play(), which returns to the Title and begins a new game
 * that waits for the Welcome event; the welcome test uses newGame() so it can watch that event
 * run. Positions are stored in map pixels times S, so the tests write them as pixel counts times
 * S. The helpers read the current message, find an event by its position, and read the spriteset's
 * loading overlay by reflection.
 */
package com.aldabex.party2017;

import org.junit.BeforeClass;
import org.junit.Test;

import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.util.List;

import static com.aldabex.party2017.GameDriver.var;
import static com.aldabex.party2017.GameDriver.hero;
import static com.aldabex.party2017.GameDriver.play;
import static com.aldabex.party2017.GameDriver.place;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** New game, walking on the height map, talking, autorun / parallel / switch events and map changes, as Scene_Map runs them. */
public class MapTest {
	/**
	 * The object scale as an int; map pixel 40 is stored as 40 * S, as the position asserts show.
	 */
	private static final int S = (int) GameObjects.Object.scale;

	@BeforeClass
	public static void start() throws Exception {
		GameDriver.start();
	}

	private static String text() {
		return DataManager.slot.message.get_text();
	}

	/** The event at map pixel (x, y) of the current map. */
	private static GameObjects.Event event(int x, int y) throws Exception {
		// Runs on the render thread so the event list is not walked while a frame changes it;
		// returns the first event whose stored position equals the scaled pixel exactly, or null.
		return GameDriver.call(() -> {
			for (GameObjects.Event e : DataManager.slot.map.get_events())
				if (e.x == x * S && e.y == y * S) return e;
			return null;
		});
	}

	/**
	 * This is sampled during scene changes, so any failure counts as not loading, for example a
	 * current scene that is not a Scene_Map, or a spriteset that is not set yet.
	 */
	private static boolean nowLoading() {
		try {
			Field f = SceneManager.Scene_Map.class.getDeclaredField("spriteset");
			f.setAccessible(true);
			Spriteset.Map set = (Spriteset.Map) f.get(SceneManager.scene());
			// Requiring the scene to be started keeps an overlay on a scene that has not started
			// yet from counting.
			return set.loading.visible && SceneManager.isCurrentSceneStarted();
		} catch (Exception e) {
			return false;
		}
	}

	@Test
	public void newGameBootsOntoTownWithTheHero() throws Exception {
		// Samples the overlay once a frame through the whole boot; the three extra frames leave
		// room for a sample after it hides.
		List<Boolean> loading = GameDriver.record(MapTest::nowLoading, () -> {
			GameDriver.newGame();
			GameDriver.frames(3);
		});
		// "Now Loading" shows until the map's sprites are built
		assertTrue(loading.contains(true));
		// The last sample must be false, so the overlay was gone by the end.
		assertFalse(loading.get(loading.size() - 1));
		GameDriver.run(() -> {
			// boot.hm: the clock set to 10:00, then move(1, 40, 40, 1)
			assertTrue(var(130) >= 36000 && DataManager.slot.system.getHour() == 10);
			assertEquals(40 * S, hero().x);
			assertEquals(40 * S, hero().y);
			assertTrue(hero().getRight());
			assertEquals(1, var(128));
		});
		assertTrue(GameDriver.music("audio/musik/0010").isPlaying());
		GameDriver.waitUntil("the map name", () -> "***** Town *****".equals(text()), 10);
	}

	@Test
	public void heroWalksRunsJumpsOntoTheBlockAndTheViewScrolls() throws Exception {
		play();
		place(200, 90);
		// At map x 200 the view has not scrolled yet, so the later display_x() > 0 shows the walk
		// scrolled it.
		assertEquals(0, (int) GameDriver.call(() -> DataManager.slot.map.display_x()));
		// A plain 40-frame hold must show action 1 and never the run action 8.
		List<Integer> acts = GameDriver.record(() -> hero().action().action_id, () -> GameDriver.key(KeyEvent.VK_RIGHT, 40));
		assertTrue(acts.contains(1) && !acts.contains(8));
		assertTrue(GameDriver.call(() -> hero().x > 220 * S && hero().getRight() && DataManager.slot.map.display_x() > 0));

		// a double tap runs
		acts = GameDriver.record(() -> hero().action().action_id, () -> {
			GameDriver.key(KeyEvent.VK_RIGHT, 2);
			GameDriver.key(KeyEvent.VK_RIGHT, 20);
		});
		assertTrue(acts.contains(8));
		// each double tap gets the whole window: 12 frames between taps, then 18
		place(200, 90);
		GameDriver.key(KeyEvent.VK_RIGHT, 2);
		// The first tap's 2 held frames and 2 release frames plus these 8 make the 12-frame gap;
		// the second pair below uses 2 + 2 + 14 = 18.
		GameDriver.frames(8);
		GameDriver.key(KeyEvent.VK_RIGHT, 20);
		GameDriver.frames(30);
		acts = GameDriver.record(() -> hero().action().action_id, () -> {
			GameDriver.key(KeyEvent.VK_RIGHT, 2);
			GameDriver.frames(14);
			GameDriver.key(KeyEvent.VK_RIGHT, 20);
		});
		assertTrue(acts.contains(8));

		// the raised block (map px x 440-480, y 80-104, 16 px high) stops a walk
		place(425, 90);
		GameDriver.key(KeyEvent.VK_RIGHT, 30);
		// The walk must end short of the block edge at 440 while the hero stays on the ground (z
		// 0).
		assertTrue(GameDriver.call(() -> hero().x < 440 * S && hero().x > 430 * S && hero().z == 0));
		// A jumps; steering right in the air lands on top of it
		List<int[]> zs = GameDriver.record(() -> new int[] { hero().z, hero().air() ? 1 : 0 }, () -> {
			GameDriver.key(KeyEvent.VK_A, 2);
			GameDriver.key(KeyEvent.VK_RIGHT, 40);
		});
		// An airborne sample higher than the block, then a grounded one at exactly 16 * S, means
		// he landed on its top.
		assertTrue(zs.stream().anyMatch(z -> z[0] > 16 * S && z[1] == 1));
		assertTrue(zs.stream().anyMatch(z -> z[0] == 16 * S && z[1] == 0));

		// the hero turns to face his way
		GameDriver.frames(30);
		GameDriver.key(KeyEvent.VK_LEFT, 6);
		assertFalse(GameDriver.call(() -> hero().getRight()));
	}

	@Test
	public void talkEventAsksAndTheChoiceSetsAVariable() throws Exception {
		play();
		place(84, 40);
		GameDriver.key(KeyEvent.VK_Z, 2);
		GameDriver.waitUntil("the greeting", () -> "Hello, traveller.".equals(text()), 10);
		assertTrue(DataManager.slot.system.isBlocking);
		GameDriver.waitUntil("the choice", () -> DataManager.slot.message.has_choices(), 10);
		assertArrayEquals(new String[] { "Yes", "No" }, DataManager.slot.message.get_choices());
		GameDriver.key(KeyEvent.VK_RIGHT, 2);
		// Right moves the choice from 0 to 1, the "No" entry, which must store 2 in var 30.
		assertEquals(1, DataManager.slot.message.choice_index);
		GameDriver.key(KeyEvent.VK_Z, 2);
		GameDriver.waitUntil("the answer", () -> var(30) != 0, 10);
		assertEquals(2, var(30));
		GameDriver.waitUntil("the reply", () -> "Maybe later.".equals(text()), 10);
		GameDriver.waitUntil("the end of the talk", () -> !DataManager.slot.system.isBlocking, 10);
	}

	@Test
	public void welcomeRunsOnceClockCountsAndTheGuardWakesWithItsSwitch() throws Exception {
		GameDriver.newGame();
		// Both events are fetched before the welcome finishes, so the later checks see erasure and
		// conditions on these same objects.
		GameObjects.Event welcome = event(40, 100), guard = event(360, 40);
		GameDriver.waitUntil("the welcome line", () -> "Welcome to the town!".equals(text()), 10);
		// the Guard's switch (var 20) is still 0
		assertEquals(0, var(20));
		assertFalse(guard.conditions_met());
		GameDriver.waitUntil("the welcome", () -> var(20) == 1 && !DataManager.slot.system.isBlocking, 10);
		GameDriver.frames(2);
		assertTrue(welcome.isErased() && !welcome.conditions_met() && guard.conditions_met());

		long clock = var(21);
		GameDriver.frames(130);
		assertTrue(var(21) >= clock + 2);

		place(364, 40);
		GameDriver.key(KeyEvent.VK_Z, 2);
		GameDriver.waitUntil("the guard", () -> "The gate is open now.".equals(text()), 10);
	}

	/**
	 * Waits until the map id matches, loading is done, the player exists and the scene change is
	 * over.
	 */
	private static void arrive(int map) throws Exception {
		GameDriver.waitUntil("map " + map, () -> DataManager.slot.map.id() == map && !DataManager.slot.map.isLoading()
				&& DataManager.slot.map.get_player() != null && !SceneManager.isChanging() && SceneManager.isCurrentSceneStarted(), 30);
	}

	@Test
	public void doorLeadsToTheFieldAndBackLeadsHome() throws Exception {
		play();
		place(596, 40);
		// Kept so the door can be shown to replace the Scene_Map with a new instance.
		Object town = SceneManager.scene();
		GameDriver.key(KeyEvent.VK_Z, 2);
		arrive(2);
		assertNotSame(town, SceneManager.scene());
		GameDriver.run(() -> {
			assertEquals(40 * S, hero().x);
			assertEquals(40 * S, hero().y);
			assertTrue(hero().getRight());
		});
		assertTrue(GameDriver.music("audio/musik/0011").isPlaying());

		place(84, 40);
		GameDriver.key(KeyEvent.VK_Z, 2);
		arrive(1);
		GameDriver.run(() -> {
			// Coming back through the field's door puts the hero at town px 560, facing left.
			assertEquals(560 * S, hero().x);
			assertFalse(hero().getRight());
		});
	}

	@Test
	public void touchNeedsReachTheSameZAndAnActiveEventAndErasedStaysGone() throws Exception {
		play();
		// 20 px off: Z punches
		place(100, 40);
		GameDriver.key(KeyEvent.VK_Z, 2);
		GameDriver.frames(20);
		// A null text means no message was started.
		assertEquals(null, text());
		// in the air beside it: Z is an air punch
		place(84, 40);
		GameDriver.key(KeyEvent.VK_A, 2);
		List<Integer> acts = GameDriver.record(() -> hero().action().action_id, () -> GameDriver.key(KeyEvent.VK_Z, 2));
		assertTrue(acts.contains(6));
		GameDriver.frames(40);
		assertEquals(null, text());
		// Nothing is blocking either, so no event script began.
		assertFalse(DataManager.slot.system.isBlocking);

		// switch var 20 back to 0: the Guard sleeps, and the erased Welcome does not come back
		GameDriver.run(() -> DataManager.slot.variables.set(20, 0));
		place(364, 40);
		GameDriver.key(KeyEvent.VK_Z, 2);
		GameDriver.frames(40);
		// No guard line, and var 30 is still 0, so the talk event's choice never ran again.
		assertEquals(null, text());
		assertEquals(0, var(20));
		assertEquals(0, var(30));
	}
}
