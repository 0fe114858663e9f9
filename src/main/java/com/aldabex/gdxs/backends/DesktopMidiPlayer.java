/*
 * Loads a MIDI file into a sequencer, connects the sequencer to a synthesizer when one can be
 * opened, and passes play, pause, stop and loop requests on to the sequencer. open must run first,
 * because play, pause, stop, setLooping, isPlaying and release all use the sequencer it creates.
 */
package com.aldabex.gdxs.backends;

import com.badlogic.gdx.files.FileHandle;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequencer;
import javax.sound.midi.Synthesizer;

/**
 * Plays a Standard MIDI File with javax.sound.midi. Where no synthesizer can be opened (no sound
 * device), the sequencer still runs unconnected, so the music plays silently.
 */
public class DesktopMidiPlayer implements MidiPlayer {
	private Sequencer sequencer;
	private Synthesizer synthesizer;
	private boolean looping = false;
	private float volume = 1.0f;

	@Override
	public void open(FileHandle file) {
		try {
			// Passing false gives a sequencer that is not linked to the default synthesizer, so
			// the second block below either links it or leaves it without output.
			sequencer = MidiSystem.getSequencer(false);
			sequencer.open();
			InputStream in = new BufferedInputStream(file.read());
			try {
				sequencer.setSequence(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		// A failure here is caught without a message because the sequence is already loaded; only
		// the link to a receiver is missing.
		try {
			synthesizer = MidiSystem.getSynthesizer();
			synthesizer.open();
			sequencer.getTransmitter().setReceiver(synthesizer.getReceiver());
		} catch (Exception e) {
			if (synthesizer != null) synthesizer.close();
			synthesizer = null;
		}
	}

	@Override
	public boolean isLooping() {
		return looping;
	}

	@Override
	public void setLooping(boolean looping) {
		this.looping = looping;
		// LOOP_CONTINUOUSLY repeats the track without end, and 0 plays it once.
		sequencer.setLoopCount(looping ? Sequencer.LOOP_CONTINUOUSLY : 0);
	}

	@Override
	public void play() {
		// a finished track starts again from the beginning
		if (sequencer.getTickPosition() >= sequencer.getTickLength()) sequencer.setTickPosition(0);
		sequencer.start();
	}

	@Override
	public void pause() {
		sequencer.stop();
	}

	@Override
	public void stop() {
		sequencer.stop();
		// Rewinding to tick 0 is the only difference from pause, so the next play starts from the
		// beginning.
		sequencer.setTickPosition(0);
	}

	@Override
	public void release() {
		sequencer.close();
		if (synthesizer != null) synthesizer.close();
	}

	@Override
	public boolean isPlaying() {
		return sequencer.isRunning();
	}

	@Override
	public void setVolume(float volume) {
		this.volume = volume;
		if (synthesizer == null) return;
		for (MidiChannel channel : synthesizer.getChannels()) {
			// Controller 7 is MIDI channel volume. For example, volume 0.5 sends (int) 63.5 = 63
			// to every channel; the value is stored even when there is no synthesizer, so
			// getVolume still reports it.
			if (channel != null) channel.controlChange(7, (int) (volume * 127));
		}
	}

	@Override
	public float getVolume() {
		return volume;
	}
}
