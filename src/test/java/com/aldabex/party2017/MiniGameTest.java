package com.aldabex.party2017;

import org.junit.BeforeClass;
import org.junit.Test;

import static com.aldabex.party2017.GameDriver.var;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The four mini games, opened from the mini game menu and played by clicks; lives in var 72, score in var 73. */
public class MiniGameTest {
	@BeforeClass
	public static void start() throws Exception {
		GameDriver.start();
	}

	/** Opens the game of menu row i by its button. */
	@SuppressWarnings("unchecked")
	private static <T> T open(int i, Class<T> game) throws Exception {
		GameDriver.goTo(SceneManager.Scene_MiniGame.class);
		GameDriver.button(160, 51 + 20 * i);
		GameDriver.waitScene(game);
		return (T) SceneManager.scene();
	}

	private static void deadline(long end, String what) {
		assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
	}

	/** The 放弃 button sets lives to 0; the game then shows the score and goes back to the menu. */
	private static void giveUpAndReturn() throws Exception {
		GameDriver.button(160, 170);
		assertEquals(0, var(72));
		long score = var(73);
		GameDriver.frames(60);
		assertTrue(SceneManager.scene() instanceof SceneManager.Scene_MiniGameBase);
		GameDriver.waitScene(SceneManager.Scene_MiniGame.class);
		assertEquals(score, var(73));
	}

	@Test
	public void shooterHitsAnEnemyWhereTheClickAims() throws Exception {
		SceneManager.Scene_Flying s = open(0, SceneManager.Scene_Flying.class);
		assertTrue(GameDriver.music("audio/musik/0008").isPlaying());
		assertEquals(5, var(72));
		long end = System.currentTimeMillis() + 60000;
		while (var(73) == 0) {
			deadline(end, "a hit");
			// aim where a steady enemy will be when a bullet from (48, 90) at 6 px a frame gets there
			int[] aim = GameDriver.call(() -> {
				for (SceneManager.Scene_Flying.FlyingObj o : s.objs) {
					if (!(o instanceof SceneManager.Scene_Flying.Enemy) || o.x < 100) continue;
					SceneManager.Scene_Flying.Enemy e = (SceneManager.Scene_Flying.Enemy) o;
					if (e.type != 0) continue;
					float fx = e.fx, fy = e.fy;
					for (int t = 1; t < 120; t++) {
						fx -= e.speed;
						fy += (90 - fy) / ((fx + 16) / e.speed);
						if (t > 3 && Math.hypot(fx + 6 - 48, fy + 6 - 90) <= 6 * (t - 3)) return new int[]{(int) fx + 6, (int) fy + 6};
					}
				}
				return null;
			});
			if (aim == null) GameDriver.frames(5); else GameDriver.click(aim[0], aim[1]);
		}
		assertTrue(var(72) > 0);
		giveUpAndReturn();
	}

	@Test
	public void penaltyKickScoresOrCostsALifeByTheKeepersSide() throws Exception {
		SceneManager.Scene_PKick s = open(1, SceneManager.Scene_PKick.class);
		assertEquals(5, var(72));
		GameDriver.click(108, 100);
		assertEquals(5, s.direction);
		GameDriver.button(84, 42);
		GameDriver.waitUntil("the pause after the kick", () -> s.step == 2, 20);
		// a touch on another target while the keeper stands there changes nothing
		int other = s.keeper_direction == 5 ? 0 : s.keeper_direction;
		GameDriver.click(60 + other % 3 * 24, 76 + other / 3 * 24);
		assertEquals(5, s.direction);
		GameDriver.waitUntil("the kick's outcome", () -> var(72) + var(73) != 5, 20);
		GameDriver.frames(2);
		boolean saved = s.keeper_direction == 5;
		assertEquals(saved ? 4 : 5, var(72));
		assertEquals(saved ? 0 : 1, var(73));
		assertEquals(0, s.step);
		giveUpAndReturn();
	}

	@Test
	public void runnerJumpsAStoneOnAClickAndLosesLivesToTheRest() throws Exception {
		SceneManager.Scene_Jumping s = open(2, SceneManager.Scene_Jumping.class);
		assertTrue(GameDriver.music("audio/musik/0008").isPlaying());
		assertEquals(3, var(72));
		long end = System.currentTimeMillis() + 30000;
		SceneManager.Scene_Jumping.Stone next = null;
		while (next == null) {
			deadline(end, "a stone near the runner");
			next = GameDriver.call(() -> s.stones.stream().filter(t -> t.x > 120 && t.x <= 136).findFirst().orElse(null));
		}
		GameDriver.click(200, 100);
		assertTrue(s.runner.h > 0);
		SceneManager.Scene_Jumping.Stone jumped = next;
		GameDriver.waitUntil("the stone behind the runner", () -> jumped.x < 64, 10);
		assertEquals(3, var(72));
		assertTrue(var(73) > 160);
		// no more clicks: the stones take the lives and the game ends by itself
		GameDriver.waitUntil("lives gone", () -> var(72) == 0, 60);
		GameDriver.waitScene(SceneManager.Scene_MiniGame.class);
		assertTrue(var(73) > 160);
	}

	@Test
	public void catcherFollowsTheHeldMouseAndCatchesUntilMissesEndIt() throws Exception {
		SceneManager.Scene_Catching s = open(3, SceneManager.Scene_Catching.class);
		assertTrue(GameDriver.music("audio/musik/0008").isPlaying());
		assertEquals(3, var(72));
		long end = System.currentTimeMillis() + 60000;
		while (var(73) == 0) {
			deadline(end, "a catch");
			// hold the mouse over the lowest drop, so the catcher moves under it
			Integer x = GameDriver.call(() -> s.drops.isEmpty() ? null : s.drops.get(0).x + 6);
			if (x == null) GameDriver.frames(4); else GameDriver.hold(x, 120, 8);
		}
		long score = var(73);
		// no more input: the drops fall past and the misses end the game
		GameDriver.waitUntil("lives gone", () -> var(72) == 0, 60);
		GameDriver.waitScene(SceneManager.Scene_MiniGame.class);
		assertTrue(var(73) >= score);
	}
}
