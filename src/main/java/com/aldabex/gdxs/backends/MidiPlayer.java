/*
 * Playback operations that MidiMusic forwards Music calls to; MidiMusic calls open with the file
 * on each new instance before any other method.
 */
package com.aldabex.gdxs.backends;

import com.badlogic.gdx.files.FileHandle;

public interface MidiPlayer {
	public void open(FileHandle file);

	public boolean isLooping();

	public void setLooping(boolean looping);

	public void play();

	public void pause();

	public void stop();

	public void release();

	public boolean isPlaying();

	public void setVolume(float volume);

	public float getVolume();
}
