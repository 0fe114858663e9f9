package com.aldabex.party2017;

import org.junit.BeforeClass;
import org.junit.Test;

import java.awt.event.KeyEvent;

import static com.aldabex.party2017.GameDriver.hero;
import static com.aldabex.party2017.GameDriver.play;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The lock-turn button L (key D) and throwing a held weapon with B (key X). */
public class ControlTest {
	@BeforeClass
	public static void start() throws Exception {
		GameDriver.start();
	}

	/** A new game, past the welcome line, with the hero facing right at (100, 40). */
	private static void newGameHeroRight() throws Exception {
		play();
		GameDriver.run(() -> {
			hero().x = 100 * (int) GameObjects.Object.scale;
			hero().setRight(true);
		});
	}

	@Test
	public void holdingLKeepsTheFacingWhileWalking() throws Exception {
		newGameHeroRight();
		for (boolean lock : new boolean[] { true, false }) {
			int x = GameDriver.call(() -> {
				hero().setRight(true);
				return hero().x;
			});
			if (lock) GameDriver.press(KeyEvent.VK_D);
			GameDriver.key(KeyEvent.VK_LEFT, 20);
			GameDriver.release(KeyEvent.VK_D);
			// past the pad's double-tap window, so the next walk is no run
			GameDriver.frames(30);
			assertTrue(GameDriver.call(() -> hero().x) < x);
			assertEquals(lock, GameDriver.call(() -> hero().getRight()));
		}
	}

	@Test
	public void kickThrowsTheWeaponInHandAhead() throws Exception {
		newGameHeroRight();
		GameObjects.Weapon gun = GameDriver.call(() -> hero().weapon = new GameObjects.Weapon("GUN"));
		GameDriver.key(KeyEvent.VK_X, 2);
		GameDriver.frames(60);
		GameDriver.run(() -> {
			assertNull(hero().weapon);
			assertTrue(DataManager.slot.map.get_akindof_objects(GameObjects.Weapon.class).contains(gun));
			// a plain drop lands 160 units ahead and stays there
			assertTrue(gun.x - hero().x > 2 * 160);
		});
	}
}
