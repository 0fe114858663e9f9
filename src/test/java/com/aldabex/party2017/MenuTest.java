/*
 * Checks the map's pause menu through real key presses and clicks, reading the private windows of
 * Scene_Map by reflection. Each test opens the menu from a new game past the welcome. As the tests
 * use it, mode is 0 on the map, 1 in the menu, 2 in the status window and 3 in the items window.
 */
package com.aldabex.party2017;

import com.aldabex.gdxs.Window;

import org.junit.BeforeClass;
import org.junit.Test;

import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.util.List;

import static com.aldabex.party2017.GameDriver.hero;
import static com.aldabex.party2017.GameDriver.play;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The pause menu on the map (Enter) and its items, status and load entries. */
public class MenuTest {
	@BeforeClass
	public static void start() throws Exception {
		GameDriver.start();
	}

	/**
	 * Callers use it only while a Scene_Map is current; any other scene makes the cast throw.
	 */
	private static SceneManager.Scene_Map map() {
		return (SceneManager.Scene_Map) SceneManager.scene();
	}

	private static Object field(Object owner, String name) throws Exception {
		// getDeclaredField on the runtime class finds only fields declared there, not inherited
		// ones.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** A new game, once the welcome event has run, then Enter. */
	private static void openMenu() throws Exception {
		play();
		GameDriver.key(KeyEvent.VK_ENTER, 2);
		assertEquals(1, map().mode);
	}

	/** X slides the window out, back to the menu; Enter closes it. */
	private static void closeWindow() throws Exception {
		GameDriver.key(KeyEvent.VK_X, 2);
		// The window slides out over several frames, so this waits for mode 1 instead of asserting
		// at once.
		GameDriver.waitUntil("the menu", () -> map().mode == 1, 10);
		GameDriver.key(KeyEvent.VK_ENTER, 2);
		assertEquals(0, map().mode);
	}

	@Test
	public void enterOpensThePauseMenuAndZPicksLoad() throws Exception {
		openMenu();
		GameDriver.key(KeyEvent.VK_RIGHT, 2);
		assertEquals(1, DataManager.slot.system.menu_index);
		GameDriver.key(KeyEvent.VK_LEFT, 2);
		GameDriver.key(KeyEvent.VK_LEFT, 2);
		// Left twice from 1 ends at 2, so the steps are 1, 0, then a wrap to 2, the load entry; Z
		// there opens Scene_File with saving off.
		assertEquals(2, DataManager.slot.system.menu_index);
		GameDriver.key(KeyEvent.VK_Z, 2);
		GameDriver.waitScene(SceneManager.Scene_File.class);
		assertFalse(DataManager.slot.system.saving);
		// The button at (24, 168) leaves the File scene for the map.
		GameDriver.button(24, 168);
		GameDriver.waitScene(SceneManager.Scene_Map.class);
		GameDriver.key(KeyEvent.VK_ENTER, 2);
		assertEquals(1, map().mode);
		GameDriver.key(KeyEvent.VK_ENTER, 2);
		assertEquals(0, map().mode);
	}

	@Test
	public void itemsShowOnTheFirstClickAndAreUsedOnTheSecond() throws Exception {
		openMenu();
		GameDriver.run(() -> {
			hero().gain_item(0);
			hero().gain_item(1);
			hero().gain_item(2);
			hero().setHp(50);
			hero().setSt(50);
		});
		// Read before the Book is used, so the +1 can be checked against it.
		int punch = hero().getParam("punch");
		GameDriver.key(KeyEvent.VK_Z, 2);
		assertEquals(3, map().mode);
		GameDriver.frames(20);
		Object window = field(map(), "items_window");
		// Bread: shown, then HP +30
		GameDriver.click(92, 96);
		// The first click only selects: _cItem holds Bread while HP is still 50.
		assertEquals("Bread", ((DataManager.Data.Item) field(window, "_cItem")).name);
		assertEquals(50, hero().getHp());
		GameDriver.click(92, 96);
		assertEquals(80, hero().getHp());
		List<DataManager.Data.Item> items = hero().getItems();
		// A used item leaves the list, so 3 becomes 2 and the Drink moves to the first button,
		// where the same point now hits it.
		assertEquals(2, items.size());
		assertNull(field(window, "_cItem"));
		// the Drink, now first: ST +30
		GameDriver.button(92, 96);
		assertEquals(80, hero().getSt());
		// then the Book: its note gives punch +1 and kick exp 10
		GameDriver.button(92, 96);
		assertEquals(punch + 1, hero().getParam("punch"));
		assertEquals(10, hero().getExp("kick"));
		assertTrue(hero().getItems().isEmpty());
		// a button still shown when the window closes goes with it
		GameDriver.run(() -> {
			hero().gain_item(0);
			((Windows.Items) window).refresh();
		});
		// Taken before closing, because closing disposes it along with the window.
		Window bread = (Window) ((List<?>) field(window, "_buttons")).get(0);
		closeWindow();
		assertTrue(bread.is_disposed());
	}

	@Test
	public void statusShowsTheSkillsWithTheirKeys() throws Exception {
		openMenu();
		GameDriver.key(KeyEvent.VK_RIGHT, 2);
		GameDriver.key(KeyEvent.VK_Z, 2);
		assertEquals(2, map().mode);
		GameDriver.frames(20);
		Object window = field(map(), "status_window");
		assertEquals(2, ((List<?>) field(window, "_skills")).size());
		DataManager.Data.Skill first = DataManager.Data.skills.get(hero().getSkillIds().get(0));
		GameDriver.button(218, 116);
		// The hint is the skill name in brackets followed by a key label, chosen by whether the
		// skill's type is "special".
		assertEquals("[" + first.name + "] " + ("special".equals(first.type) ? "Y键" : "跳+Y键"), field(window, "_hint"));
		closeWindow();
	}
}
