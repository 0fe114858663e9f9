/*
 * Adapts a MIDI player to the libGDX Music interface. The static prototype player must be assigned
 * before any MidiMusic is constructed. Each constructor makes a new instance of the prototype's
 * class, opens the file on it and stores it in a static table keyed by the music object. Playback,
 * looping and volume calls look that instance up and forward to it, and dispose releases it and
 * removes the entry.
 */
package com.aldabex.gdxs.backends;

import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.files.FileHandle;

import java.util.HashMap;

public class MidiMusic implements Music {

	public MidiMusic(FileHandle file) {
		if (player == null) {
			throw new Error("MidiPlayer Not Found.");
		}
		_file = file;
		MidiPlayer instance = null;
		try {
			// each music gets its own instance of the registered player type
			instance = player.getClass().newInstance();
			instance.open(_file);
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		player_table.put(this, instance);
	}

	public MidiPlayer player() {
		return player_table.get(this);
	}

	@Override
	public void play() {
		player().play();
	}

	@Override
	public void pause() {
		player().pause();
	}

	@Override
	public void stop() {
		player().stop();
	}

	@Override
	public boolean isPlaying() {
		return player().isPlaying();
	}

	@Override
	public void setLooping(boolean isLooping) {
		player().setLooping(isLooping);
	}

	@Override
	public boolean isLooping() {
		return player().isLooping();
	}

	@Override
	public void setVolume(float volume) {
		player().setVolume(volume);
	}

	@Override
	public float getVolume() {
		return 1F;
	}

	@Override
	public void setPan(float pan, float volume) {
	}

	@Override
	public void setPosition(float position) {
	}

	@Override
	public float getPosition() {
		return 0F;
	}

	@Override
	public void dispose() {
		player().release();
		player_table.remove(this);
	}

	@Override
	public void setOnCompletionListener(OnCompletionListener listener) {
	}

	/**
	 * Only the class of this object is used; newInstance needs that class to have an accessible
	 * no-argument constructor.
	 */
	public static MidiPlayer player;
	private static HashMap<MidiMusic, MidiPlayer> player_table = new HashMap<MidiMusic, MidiPlayer>();
	private FileHandle _file;
}
