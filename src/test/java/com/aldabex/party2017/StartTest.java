/*
 * Drives the running game through GameDriver: from the logo to the title, through the title's
 * buttons into the mini game menu and the file screen and back, and through the F2 and F3 keys.
 * One game instance is shared by every test, so each test either goes to a scene first or undoes
 * what it changes.
 */
package com.aldabex.party2017;

import com.badlogic.gdx.Gdx;
import com.aldabex.gdxs.GdxExt;
import com.aldabex.gdxs.Input;

import org.junit.BeforeClass;
import org.junit.Test;

import java.awt.event.KeyEvent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Start, Logo, Title and its buttons, window size and debug overlay. */
public class StartTest {
	@BeforeClass
	public static void start() throws Exception {
		GameDriver.start();
	}

	@Test
	public void logoLeadsToTheTitleWithItsMusic() throws Exception {
		// The input setup must have registered both named buttons.
		assertTrue(Input.getButton("pad") != null && Input.getButton("START") != null);
		GameDriver.goTo(SceneManager.Scene_Logo.class);
		GameDriver.waitScene(SceneManager.Scene_Title.class);
		assertTrue(GameDriver.music("audio/musik/0005").isPlaying());
	}

	@Test
	public void titleButtonsOpenTheMiniGameMenuAndTheFileScreen() throws Exception {
		GameDriver.goTo(SceneManager.Scene_Title.class);
		// the first touch shows the buttons
		GameDriver.click(160, 120);
		GameDriver.button(225, 66);
		GameDriver.waitScene(SceneManager.Scene_MiniGame.class);
		assertTrue(GameDriver.music("audio/musik/0003").isPlaying());
		GameDriver.button(24, 168);
		GameDriver.waitScene(SceneManager.Scene_Title.class);

		GameDriver.click(160, 120);
		GameDriver.button(158, 66);
		GameDriver.waitScene(SceneManager.Scene_File.class);
		// an empty slot does nothing
		GameDriver.button(160, 117);
		// Thirty frames give any scene change time to start; the file scene must still be showing,
		// with no change pending.
		GameDriver.frames(30);
		assertTrue(SceneManager.scene() instanceof SceneManager.Scene_File);
		assertFalse(SceneManager.isChanging());
		GameDriver.button(24, 168);
		GameDriver.waitScene(SceneManager.Scene_Title.class);
	}

	@Test
	public void f2ZoomsTheWindowAndF3ShowsTheOverlay() throws Exception {
		GameDriver.key(KeyEvent.VK_F2, 2);
		GameDriver.frames(10);
		assertEquals(960, Gdx.graphics.getWidth());
		assertEquals(540, Gdx.graphics.getHeight());
		// A second F2 returns the window to its 320-wide size.
		GameDriver.key(KeyEvent.VK_F2, 2);
		GameDriver.frames(10);
		assertEquals(320, Gdx.graphics.getWidth());

		boolean debug = GdxExt.debug;
		GameDriver.key(KeyEvent.VK_F3, 2);
		assertEquals(!debug, GdxExt.debug);
		// The second F3 restores the debug flag the test found.
		GameDriver.key(KeyEvent.VK_F3, 2);
		assertEquals(debug, GdxExt.debug);
	}
}
