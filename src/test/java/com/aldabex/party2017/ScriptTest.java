/*
 * Runs Hamann scripts through the game's Interpreter, Message.dealtext and Event conditions, and
 * checks the results in the save slot's variables. Each test body runs inside GameDriver.run after
 * DataManager.create_objects, so any variable not yet set reads 0. An Interpreter takes its source
 * in setup and then advances one step per update, and wait(n) spreads a script over several
 * updates.
 */
package com.aldabex.party2017;

import com.aldabex.utils.script.Hamann;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import static com.aldabex.party2017.GameDriver.var;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Hamann scripts as the game's interpreter and events run them, with the game's own built-ins. */
public class ScriptTest {
	@BeforeClass
	public static void start() throws Exception {
		GameDriver.start();
		// a fresh slot while no map scene draws the old one
		GameDriver.goTo(SceneManager.Scene_Title.class);
	}

	@Test
	public void ifElseOnGetvarThenWait() throws Exception {
		GameDriver.run(() -> {
			DataManager.create_objects();
			GameObjects.Interpreter interpreter = new GameObjects.Interpreter();
			// getvar(2) is still 0, so the inner else sets variable 3 to 1, and the outer else,
			// which would set 2, never runs.
			interpreter.setup("setvar(1, 5)\nif getvar(1) == 5\n  if getvar(2) > 0\n    setvar(3, 9)\n  else\n    setvar(3, 1)\n  end\nelse\n  setvar(3, 2)\nend\nwait(2)\nsetvar(4, 1)", 0);
			// The first update runs up to wait(2); the second is still waiting; only the third
			// sets variable 4 and ends the script.
			interpreter.update();
			assertEquals(1, var(3));
			assertEquals(0, var(4));
			interpreter.update();
			assertEquals(0, var(4));
			interpreter.update();
			assertEquals(1, var(4));
			assertFalse(interpreter.running());
		});
	}

	@Test
	public void builtInsAfterACommonEventActOnTheCaller() throws Exception {
		GameDriver.run(() -> {
			DataManager.create_objects();
			GameObjects.Interpreter interpreter = new GameObjects.Interpreter();
			// clock.hm: setvar(21, getvar(21) + 1), then wait(60)
			interpreter.setup("common(\"data/map/0001/clock.hm\")\nwait(5)\nsetvar(4, 1)", 0);
			int updates = 0;
			// The cap of 100 updates stops a script that never sets variable 4 from hanging the
			// test.
			while (var(4) == 0 && updates < 100) {
				interpreter.update();
				updates++;
			}
			assertEquals(1, var(21));
			assertEquals(1, var(4));
			// the child's 60 frames, then the caller's own 5
			assertTrue(updates > 65);
		});
	}

	@Test
	public void textExpandsVariablesAndFoldsADoubleBackslash() throws Exception {
		GameDriver.run(() -> {
			DataManager.create_objects();
			DataManager.slot.variables.set(8, 5);
			// Unescaped, the input reads \V[8] \o/ a\\b: \V[8] becomes 5, \o is left as written,
			// and the doubled backslash folds to one.
			assertEquals("5 \\o/ a\\b", GameObjects.Message.dealtext("\\V[8] \\o/ a\\\\b"));
		});
	}

	@Test
	public void eventConditionThroughRunline() throws Exception {
		GameDriver.run(() -> {
			DataManager.create_objects();
			// A variable at 0 counts as false, so !getvar(12) holds until variable 12 is set to 1.
			GameObjects.Event event = new GameObjects.Event(0, "getvar(11) >= 4 && !getvar(12)", null, 0);
			assertFalse(event.conditions_met());
			DataManager.slot.variables.set(11, 4);
			event.checking_con();
			assertTrue(event.conditions_met());
			DataManager.slot.variables.set(12, 1);
			event.checking_con();
			assertFalse(event.conditions_met());
		});
	}

	@Test
	public void parseErrorIsLoggedAndTheScriptDropped() throws Exception {
		GameDriver.run(() -> {
			DataManager.create_objects();
			GameObjects.Interpreter interpreter = new GameObjects.Interpreter();
			// The second line leaves setvar( open: variable 5 is still set, but the interpreter
			// then stops, and setvar(7, 1) never runs even on a later update.
			interpreter.setup("setvar(5, 1)\nsetvar(6, \nsetvar(7, 1)", 0);
			interpreter.update();
			assertEquals(1, var(5));
			assertFalse(interpreter.running());
			interpreter.update();
			assertEquals(0, var(7));
		});
	}

	@Test
	public void savedScriptStillSteps() throws Exception {
		GameDriver.run(() -> {
			try {
				DataManager.create_objects();
				GameObjects.Interpreter interpreter = new GameObjects.Interpreter();
				interpreter.setup("setvar(8, 1)\ntext(\"\\V[8]\")\nsetvar(9, getvar(8) + 1)", 0);
				interpreter.update();
				assertEquals(1, var(8));
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				// The interpreter is saved after one update; the loaded copy must still reach
				// setvar(9, getvar(8) + 1), giving 1 + 1 = 2.
				new ObjectOutputStream(bytes).writeObject(interpreter);
				// loading installs the game's built-ins again
				Hamann.HamannScript.setEnvironment(new Hamann.BasicEnv());
				GameObjects.Interpreter loaded = (GameObjects.Interpreter) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
				loaded.update();
				assertEquals(2, var(9));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}
}
