/*
 * Plays the story's map events end to end. Each test starts a game with play(), stands the hero
 * beside an event and presses Z, then follows the scenes, music and message lines that follow.
 * Money sits in variable 129 and starts at 1000. A purchase or a return to the map is only
 * finished once DataManager.slot.system.isBlocking clears, so most tests wait for it before they
 * end.
 */
package com.aldabex.party2017;

import com.badlogic.gdx.audio.Music;
import com.aldabex.gdxs.backends.DesktopMidiPlayer;
import com.aldabex.gdxs.backends.MidiMusic;

import org.junit.BeforeClass;
import org.junit.Test;

import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import static com.aldabex.party2017.GameDriver.var;
import static com.aldabex.party2017.GameDriver.hero;
import static com.aldabex.party2017.GameDriver.play;
import static com.aldabex.party2017.GameDriver.moveTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The story's events as the map runs them: shop, teacher, mini game, TV, ending, music (job 28 is SaveTest's). */
public class StoryScenesTest {
	@BeforeClass
	public static void start() throws Exception {
		GameDriver.start();
	}

	/** Z beside the event at (x, 40) of the current map. */
	private static void talk(int x) throws Exception {
		GameDriver.run(() -> {
			// The hero stands 4 units left of the event on the same row, scaled into world
			// coordinates by Object.scale; five frames then pass before Z is pressed.
			hero().x = (int) ((x - 4) * GameObjects.Object.scale);
			hero().y = (int) (40 * GameObjects.Object.scale);
		});
		GameDriver.frames(5);
		GameDriver.key(KeyEvent.VK_Z, 2);
	}

	/** Every line the message window shows until the event's script ends. */
	private static List<String> lines() throws Exception {
		List<String> seen = new ArrayList<String>();
		long end = System.currentTimeMillis() + 30000;
		do {
			String text = DataManager.slot.message.get_text();
			// A text is kept only when it differs from the last one kept, so a line that stays up
			// over many polls appears once.
			if (text != null && (seen.isEmpty() || !seen.get(seen.size() - 1).equals(text))) seen.add(text);
			assertTrue("timed out reading " + seen, System.currentTimeMillis() < end);
			Thread.sleep(10);
		} while (DataManager.slot.map.interpreter().running() || DataManager.slot.message.has_text());
		return seen;
	}

	@Test
	public void shopSellsItemsForMoney() throws Exception {
		play();
		talk(120);
		GameDriver.waitScene(SceneManager.Scene_Shop.class);
		assertEquals(1, DataManager.slot.system.shop.clerk_id);
		assertEquals(4, DataManager.slot.system.shop.list.size());
		int punch = hero().getParam("punch");
		// Bread (50) goes to the bag; the Book (300) is fixed: used at once
		GameDriver.button(197, 125);
		GameDriver.button(197, 57);
		// 1000 - 50 for the Bread - 300 for the Book = 650; the Book leaves only the Bread in the
		// bag and raises punch by 1 and kick experience to 10.
		assertEquals(650, var(129));
		assertEquals(1, hero().getItems().size());
		assertEquals("Bread", hero().getItems().get(0).name);
		assertEquals(punch + 1, hero().getParam("punch"));
		assertEquals(10, hero().getExp("kick"));
		GameDriver.button(24, 168);
		GameDriver.waitScene(SceneManager.Scene_Map.class);
		GameDriver.waitUntil("the script's end", () -> !DataManager.slot.system.isBlocking, 10);
	}

	@Test
	public void teacherSellsASkillThatReplacesItsType() throws Exception {
		play();
		assertEquals(31, hero().getSkills().get("special", 0));
		talk(160);
		GameDriver.waitScene(SceneManager.Scene_LearnSkill.class);
		// the second button: Ultimate, a "special" for 150
		GameDriver.button(240, 10);
		GameDriver.waitScene(SceneManager.Scene_Map.class);
		// 1000 - 150 = 850; special goes from 31 to 26, and with 2 skills in all, the new skill
		// took the old one's place.
		assertEquals(850, var(129));
		assertEquals(26, hero().getSkills().get("special", 0));
		assertEquals(2, hero().getSkills().size());
		GameDriver.waitUntil("the script's end", () -> !DataManager.slot.system.isBlocking, 10);
	}

	@Test
	public void tooLittleMoneyOrAFullBagBuysNothing() throws Exception {
		play();
		GameDriver.run(() -> {
			// Ten of item 1 fill the bag, so the first Bread cannot be bought.
			for (int i = 0; i < 10; i++) hero().gain_item(1);
		});
		talk(120);
		GameDriver.waitScene(SceneManager.Scene_Shop.class);
		GameDriver.button(197, 125);
		assertEquals(1000, var(129));
		assertEquals(10, hero().getItems().size());
		GameDriver.run(() -> {
			hero().lose_item(1);
			// With one slot free but only 30 money, less than the Bread's 50, the second try fails
			// on price alone.
			DataManager.slot.variables.set(129, 30);
		});
		GameDriver.button(197, 125);
		assertEquals(30, var(129));
		assertEquals(9, hero().getItems().size());
		GameDriver.button(24, 168);
		GameDriver.waitScene(SceneManager.Scene_Map.class);
		GameDriver.waitUntil("the script's end", () -> !DataManager.slot.system.isBlocking, 10);

		talk(160);
		GameDriver.waitScene(SceneManager.Scene_LearnSkill.class);
		GameDriver.button(240, 10);
		GameDriver.frames(30);
		assertTrue(SceneManager.scene() instanceof SceneManager.Scene_LearnSkill);
		// 30 is also below the teacher's 150, so the scene stays open and the skill is unchanged.
		assertEquals(30, var(129));
		assertEquals(31, hero().getSkills().get("special", 0));
		GameDriver.button(24, 168);
		GameDriver.waitScene(SceneManager.Scene_Map.class);
	}

	@Test
	public void scriptOpensAMiniGameThatReturnsToTheMap() throws Exception {
		play();
		talk(240);
		GameDriver.waitUntil("the choice", () -> DataManager.slot.message.has_choices(), 10);
		// Z confirms the shown choice, which opens the Flying mini game.
		GameDriver.key(KeyEvent.VK_Z, 2);
		GameDriver.waitScene(SceneManager.Scene_Flying.class);
		// give up: the game ends and pops back
		GameDriver.button(160, 170);
		GameDriver.waitScene(SceneManager.Scene_Map.class);
		// Leaving the mini game lands back on map 1, and the script must then run to its end.
		assertEquals(1, DataManager.slot.map.id());
		GameDriver.waitUntil("the script's end", () -> !DataManager.slot.system.isBlocking, 10);
		// the town's track plays again
		assertTrue(GameDriver.music("audio/musik/0010").isPlaying());
	}

	@Test
	public void tvShowsTheProgrammeAndNewsOfTheDateAndHour() throws Exception {
		play();
		// 2016-12-25 12:00
		GameDriver.run(() -> DataManager.slot.variables.set(130, 18 * 86400 + 12 * 3600));
		talk(280);
		// The TV script shows the programme, the news, the time and a line for the date, in that
		// order.
		List<String> seen = lines();
		assertEquals("Cartoon G", seen.get(0));
		assertEquals("Holiday noon", seen.get(1));
		assertTrue(seen.get(2), seen.get(2).startsWith("It is 12:"));
		assertEquals("Christmas is over.", seen.get(3));
	}

	@Test
	public void endingRollsTheCreditsThenTheLogo() throws Exception {
		play();
		moveTo(2, 116);
		talk(120);
		GameDriver.waitScene(SceneManager.Scene_Staff.class);
		assertTrue(GameDriver.music("audio/musik/0007").isPlaying());
		assertEquals(3, ((SceneManager.Scene_Staff) SceneManager.scene()).line_number);
		// about 1100 frames of credits
		GameDriver.waitUntil("the logo", () -> SceneManager.scene() instanceof SceneManager.Scene_Logo, 120);
	}

	@Test
	public void mapBgmAndScriptMusicPlayThroughMidi() throws Exception {
		play();
		Music town = GameDriver.music("audio/musik/0010");
		assertTrue(town.isPlaying());
		// The town track is a MidiMusic played by the desktop MIDI player.
		assertTrue(town instanceof MidiMusic && ((MidiMusic) town).player() instanceof DesktopMidiPlayer);
		moveTo(2, 196);
		// Moving to the other map stops the town track and starts 0011.
		assertFalse(town.isPlaying());
		assertTrue(GameDriver.music("audio/musik/0011").isPlaying());
		talk(200);
		Music me = null;
		// Up to 100 single frames are allowed for the script's 0007 piece to start.
		for (int i = 0; i < 100 && (me == null || !me.isPlaying()); i++) {
			GameDriver.frames(1);
			me = GameDriver.music("audio/musik/0007");
		}
		assertTrue(me.isPlaying());
		// The piece plays once; meanwhile 0011 is silent and the town track reports playing.
		assertFalse(me.isLooping());
		assertTrue(town.isPlaying());
		assertFalse(GameDriver.music("audio/musik/0011").isPlaying());
		assertTrue(lines().contains("You feel refreshed."));
	}
}
