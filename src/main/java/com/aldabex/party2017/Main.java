/*
 * Desktop launcher: opens a 320x180 window capped at 60 FPS in foreground and background, installs
 * the desktop MIDI player, and starts Game.
 */
package com.aldabex.party2017;

import com.badlogic.gdx.backends.lwjgl.LwjglApplication;
import com.badlogic.gdx.backends.lwjgl.LwjglApplicationConfiguration;
import com.aldabex.gdxs.backends.DesktopMidiPlayer;
import com.aldabex.gdxs.backends.MidiMusic;

public class Main {
	public static void main(String args[]) {
		
		// Scales the 320x180 base size; at 1.0 the window matches the logical screen, which is the
		// size Game's F2 key treats as native.
		float zoom = 1.0F;
		LwjglApplicationConfiguration cfg = new LwjglApplicationConfiguration();
		cfg.title = "Lanza's new year party 2017";
		cfg.width = (int) (320.0F * zoom) ;
		cfg.height = (int) (180.0F * zoom);
		cfg.allowSoftwareMode = true;
		cfg.backgroundFPS = 60;
		cfg.foregroundFPS = 60;

		// The MIDI player is set before the application is built, so it is already in place when
		// Game.create runs.
		MidiMusic.player = new DesktopMidiPlayer();
		new LwjglApplication(new com.aldabex.party2017.Game(), cfg);
	}
}
