package com.aldabex.party2017;

import org.junit.BeforeClass;
import org.junit.Test;

import java.awt.event.KeyEvent;
import java.util.List;

import static com.aldabex.party2017.GameDriver.var;
import static com.aldabex.party2017.GameDriver.hero;
import static com.aldabex.party2017.GameDriver.play;
import static com.aldabex.party2017.GameDriver.place;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Fights on the Town map as Scene_Map runs them: blows, the gun, troops from the Arena, and the hero's KO. */
public class BattleTest {
	private static final int S = (int) GameObjects.Object.scale;

	@BeforeClass
	public static void start() throws Exception {
		GameDriver.start();
	}

	private static GameObjects.Player player(int id) {
		return DataManager.slot.players.get(id);
	}

	private static boolean onMap(GameObjects.Object o) {
		return DataManager.slot.map.objects().contains(o);
	}

	/** Player id, dx px right of the hero, on the team; his AI only follows (no attacks). */
	private static GameObjects.Player foe(int id, int dx, int team) throws Exception {
		return GameDriver.call(() -> {
			GameObjects.Player p = player(id);
			p.x = hero().x + dx * S;
			p.y = hero().y;
			p.z = 0;
			p.speed.setZero();
			p.team = team;
			DataManager.slot.map.add_object(p);
			p.setAI(new GameObjects.Player.AI(p));
			p.getAI().change_behavior(new GameObjects.Player.AI.Follow(p));
			return p;
		});
	}

	/** p's action id each frame while the steps run. */
	private static List<Integer> acts(GameObjects.Player p, GameDriver.Steps steps) throws Exception {
		return GameDriver.record(() -> p.action().action_id, steps);
	}

	private static void z(int frames) throws Exception {
		GameDriver.key(KeyEvent.VK_Z, 2);
		GameDriver.frames(frames);
	}

	@Test
	public void punchComboKickAndSpecialHitStaggerKnockDownAndKo() throws Exception {
		play();
		place(200, 64);
		GameObjects.Player thug = foe(2, 10, 32);
		// Z, then Z inside the combo window: punch 4 goes on into punch 32; the thug flinches (16)
		List<Integer> mine = acts(hero(), () -> {
			List<Integer> his = acts(thug, () -> {
				z(6);
				z(40);
			});
			assertTrue(his.contains(16));
		});
		assertTrue(mine.contains(4) && mine.contains(32));
		assertTrue(thug.getHp() < 60 && thug.getSt() < 60);

		// X kicks (5)
		int hp = ready(thug);
		assertTrue(acts(hero(), () -> GameDriver.key(KeyEvent.VK_X, 40)).contains(5));
		assertTrue(thug.getHp() < hp);

		// S: the special (31) shoots a mana ball
		hp = ready(thug);
		assertTrue(acts(hero(), () -> GameDriver.key(KeyEvent.VK_S, 60)).contains(31));
		assertTrue(thug.getHp() < hp);

		// healed but low on stamina, a hit staggers (19); a hit in the stagger knocks him down (18, then 20)
		ready(thug);
		GameDriver.run(() -> {
			thug.recover_all();
			thug.setSt(10);
		});
		List<Integer> his = acts(thug, () -> {
			z(30);
			z(60);
		});
		assertTrue(his.contains(19) && his.contains(18) && his.contains(20));
		assertTrue(thug.getHp() > 0);

		// up again and at 1 HP: knocked down he dies (21) and leaves the map
		GameDriver.waitUntil("the thug up", () -> thug.action().action_id == 0 && thug.immune_frame == 0, 10);
		ready(thug);
		GameDriver.run(() -> {
			thug.setHp(1);
			thug.setSt(10);
		});
		z(30);
		z(10);
		GameDriver.waitUntil("the thug KO", () -> thug.action().action_id == 21, 10);
		GameDriver.waitUntil("the thug gone", () -> !onMap(thug), 10);
	}

	/** Stands the thug 10 px right of the hero again; returns his HP. */
	private static int ready(GameObjects.Player thug) throws Exception {
		return GameDriver.call(() -> {
			hero().setRight(true);
			thug.x = hero().x + 10 * S;
			thug.y = hero().y;
			thug.speed.setZero();
			return thug.getHp();
		});
	}

	@Test
	public void gunIsPickedUpFiredAtAFoeAndDropped() throws Exception {
		play();
		place(390, 40);
		GameObjects.Weapon gun = GameDriver.call(() -> DataManager.slot.map.<GameObjects.Weapon>get_akindof_objects(GameObjects.Weapon.class).get(0));
		assertTrue(acts(hero(), () -> GameDriver.key(KeyEvent.VK_Z, 30)).contains(28));
		assertSame(gun, hero().weapon);
		assertFalse(onMap(gun));

		GameObjects.Player thug = foe(2, 60, 32);
		List<Integer> shots = GameDriver.record(() -> DataManager.slot.map.objects().stream()
				.filter(o -> o instanceof GameObjects.Bullet).mapToInt(o -> o.x).findAny().orElse(-1), () -> z(40));
		// the bullet flies ahead, then hits and is gone
		assertTrue(shots.stream().filter(x -> x > 0).distinct().count() > 2);
		assertTrue(thug.getHp() < 60);
		assertEquals(-1, (int) shots.get(shots.size() - 1));
		assertEquals(11, gun.ammo);

		// S drops it on the ground ahead
		GameDriver.key(KeyEvent.VK_S, 40);
		assertNull(hero().weapon);
		assertTrue(onMap(gun) && gun.x > hero().x);
	}

	/** Z beside the Arena, then the answer at index i. */
	private static void arena(int i) throws Exception {
		place(324, 40);
		GameDriver.key(KeyEvent.VK_Z, 2);
		GameDriver.waitUntil("the arena's question", () -> DataManager.slot.message.has_choices(), 10);
		for (int k = 0; k < i; k++)
			GameDriver.key(KeyEvent.VK_RIGHT, 2);
		GameDriver.key(KeyEvent.VK_Z, 2);
		GameDriver.frames(2);
	}

	private static boolean atCamp(GameObjects.Player p) {
		return onMap(p) && p.team == 32 && Math.abs(p.x - 560 * S) < 30 * S && Math.abs(p.y - 60 * S) < 10 * S;
	}

	@Test
	public void arenaTroopsComeInWavesAtTheCampAndFightBack() throws Exception {
		play();
		// Troop: settroop(1), Thug and Jumper, one at a time
		arena(0);
		GameObjects.Player first = GameDriver.call(() -> DataManager.slot.troop.all_members().get(0));
		GameObjects.Player second = GameDriver.call(() -> DataManager.slot.troop.all_members().get(1));
		GameDriver.waitUntil("the first wave", () -> atCamp(first), 10);
		assertFalse(onMap(second));
		// near him, the AI attacks the hero
		place(540, 60);
		GameDriver.waitUntil("a blow to the hero", () -> hero().getHp() < 100, 30);
		// and the hero's blows, from beside him, hurt him
		for (int k = 0; k < 30 && first.getHp() == 60; k++) {
			GameDriver.run(() -> {
				hero().x = first.x - 10 * S;
				hero().y = first.y;
				hero().setRight(true);
			});
			z(14);
		}
		assertTrue(first.getHp() < 60);
		// once he is beaten the next one comes
		GameDriver.run(() -> first.kill());
		GameDriver.waitUntil("the second wave", () -> atCamp(second), 10);
		GameDriver.run(() -> second.kill());

		// Waves: story stage 4, settroopR() draws troop 6 (Thug)
		GameDriver.run(() -> hero().recover_all());
		arena(1);
		assertEquals(4, var(11));
		GameDriver.waitUntil("the random troop", () -> atCamp(player(2)), 10);
		GameDriver.run(() -> player(2).kill());

		// Boss: addboss(6)
		arena(2);
		GameDriver.waitUntil("the boss", () -> atCamp(player(6)) && player(6).getHp() == 200, 10);
	}

	@Test
	public void heroKoRunsTheDeathScript() throws Exception {
		play();
		// the gun, picked up and dropped, lies on the map after the hero
		place(390, 40);
		GameDriver.key(KeyEvent.VK_Z, 30);
		GameDriver.key(KeyEvent.VK_S, 40);
		// the Arena's troop sends a fighter, who fights the hero
		arena(0);
		GameObjects.Player fighter = GameDriver.call(() -> DataManager.slot.troop.all_members().get(0));
		GameDriver.waitUntil("the fighter", () -> atCamp(fighter), 10);
		place(540, 60);
		// winded, one blow staggers him and the next knocks him out
		GameDriver.run(() -> hero().setHp(1));
		for (int k = 0; k < 3600 && hero().action().action_id != 21; k++)
			GameDriver.run(() -> hero().setSt(0));
		GameDriver.waitUntil("the hero's KO", () -> hero().action().action_id == 21, 1);
		GameDriver.waitUntil("the death script", () -> "You were knocked out.".equals(DataManager.slot.message.get_text()), 10);
		assertFalse(onMap(hero()));
		GameDriver.waitUntil("the hero back", () -> onMap(hero()) && !DataManager.slot.system.isBlocking, 10);
		int hp = GameDriver.call(() -> hero().getHp());
		assertTrue(hp > 1);
		// the fighter, still on the map, finds him again and fights on
		GameDriver.waitUntil("a blow to the hero back", () -> hero().getHp() < hp, 30);
	}

	@Test
	public void blowsHurtOnlyTheOtherTeam() throws Exception {
		play();
		place(200, 64);
		GameObjects.Player mate = foe(3, 10, 0), thug = foe(2, 10, 32);
		z(40);
		assertEquals(60, mate.getHp());
		assertTrue(thug.getHp() < 60);
	}
}
