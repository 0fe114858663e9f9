package com.aldabex.party2017;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.utils.ObjectMap;
import com.aldabex.gdxs.Graphics;

import org.lwjgl.opengl.Display;

import java.awt.Robot;
import java.awt.event.InputEvent;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import static org.junit.Assert.assertTrue;

/**
 * Starts the game once per test JVM through Main, as a player would, and drives it under Xvfb:
 * code on the render thread, keys and clicks through the X server.
 */
final class GameDriver {
	private static Robot robot;

	private GameDriver() {}

	static synchronized void start() throws Exception {
		if (robot != null) return;
		Main.main(new String[0]);
		waitUntil("the first scene", () -> Gdx.graphics != null && SceneManager.scene() != null, 30);
		robot = new Robot();
		robot.setAutoDelay(0);
		// keys reach the window under the pointer
		robot.mouseMove(Display.getX() + 2, Display.getY() + 2);
		frames(5);
	}

	static <T> T call(Callable<T> code) throws Exception {
		FutureTask<T> task = new FutureTask<T>(code);
		Gdx.app.postRunnable(task);
		return task.get(30, TimeUnit.SECONDS);
	}

	static void run(Runnable code) throws Exception {
		call(() -> {
			code.run();
			return null;
		});
	}

	interface Steps {
		void run() throws Exception;
	}

	/** Runs the steps while the render thread notes the value once a frame; returns the values seen. */
	static <T> List<T> record(Supplier<T> value, Steps steps) throws Exception {
		List<T> seen = new ArrayList<T>();
		AtomicBoolean on = new AtomicBoolean(true);
		Gdx.app.postRunnable(new Runnable() {
			public void run() {
				if (!on.get()) return;
				seen.add(value.get());
				Gdx.app.postRunnable(this);
			}
		});
		try {
			steps.run();
		} finally {
			on.set(false);
		}
		return call(() -> new ArrayList<T>(seen));
	}

	static void frames(int n) throws Exception {
		long end = call(() -> Gdx.graphics.getFrameId()) + n;
		waitUntil(n + " frames", () -> Gdx.graphics.getFrameId() >= end, 30 + n / 30);
	}

	static void waitUntil(String what, BooleanSupplier condition, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	static void waitScene(Class<?> scene) throws Exception {
		waitUntil(scene.getSimpleName(), () -> scene.isInstance(SceneManager.scene()) && SceneManager.isCurrentSceneStarted()
				&& !SceneManager.isChanging(), 60);
	}

	/** Goes to a scene as the game does, and waits until it runs. */
	static void goTo(Class<?> scene) throws Exception {
		run(() -> SceneManager.go_to(scene));
		waitScene(scene);
		frames(2);
	}

	/** New game from the Title's first button, until the hero stands on the first map. */
	static void newGame() throws Exception {
		goTo(SceneManager.Scene_Title.class);
		click(160, 120);
		button(91, 66);
		waitScene(SceneManager.Scene_Map.class);
		waitUntil("the first map", () -> DataManager.slot.map.id() == 1 && !DataManager.slot.map.isLoading()
				&& DataManager.slot.map.get_player() != null, 30);
	}

	/** {@link #newGame()}, then until the Welcome event has run and the hero takes input again. */
	static void play() throws Exception {
		newGame();
		waitUntil("the welcome", () -> var(20) == 1 && !DataManager.slot.map.interpreter().running()
				&& !DataManager.slot.system.isBlocking, 30);
	}

	static long var(int id) {
		return DataManager.slot.variables.get(id);
	}

	static GameObjects.Player hero() {
		return DataManager.slot.players.get(0);
	}

	/** Puts the hero, standing and facing right, at map pixel (x, y). */
	static void place(int x, int y) throws Exception {
		run(() -> {
			hero().x = x * (int) GameObjects.Object.scale;
			hero().y = y * (int) GameObjects.Object.scale;
			hero().speed.setZero();
			hero().setRight(true);
		});
		frames(30);
	}

	/** Moves the hero to map pixel (x, 40) of a map, facing right, as the move built-in does. */
	static void moveTo(int id, int x) throws Exception {
		run(() -> DataManager.slot.map.reserve_transfer(id, x, 40, true));
		waitUntil("map " + id, () -> DataManager.slot.map.id() == id && !DataManager.slot.map.isLoading()
				&& !DataManager.slot.map.isTransferring() && DataManager.slot.map.get_player() != null
				&& SceneManager.scene() instanceof SceneManager.Scene_Map && SceneManager.isCurrentSceneStarted()
				&& !SceneManager.isChanging(), 30);
		frames(10);
	}

	/** Holds an AWT key for some frames. */
	static void key(int awtKey, int holdFrames) throws Exception {
		robot.keyPress(awtKey);
		frames(holdFrames);
		robot.keyRelease(awtKey);
		frames(2);
	}

	static void press(int awtKey) {
		robot.keyPress(awtKey);
	}

	static void release(int awtKey) {
		robot.keyRelease(awtKey);
	}

	/** Clicks the logical point (x, y) of the 320x180 screen, y up. */
	static void click(int x, int y) throws Exception {
		hold(x, y, 3);
	}

	/** Holds the mouse button down at the logical point (x, y) for some frames. */
	static void hold(int x, int y, int holdFrames) throws Exception {
		float zoom = Gdx.graphics.getWidth() / (float) Graphics.width();
		robot.mouseMove(Display.getX() + (int) ((x + 0.5f) * zoom), Display.getY() + (int) ((Graphics.height() - y - 0.5f) * zoom));
		frames(2);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		frames(holdFrames);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		frames(2);
	}

	/** Two clicks: the first selects an on-screen button, the second fires it. */
	static void button(int x, int y) throws Exception {
		click(x, y);
		click(x, y);
	}

	/** The track the game loaded for a music key, or null. */
	@SuppressWarnings("unchecked")
	static Music music(String key) throws Exception {
		Field cache = Cache.class.getDeclaredField("music_cache");
		cache.setAccessible(true);
		return ((ObjectMap<String, Music>) cache.get(null)).get(key);
	}
}
