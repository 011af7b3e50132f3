package misaren;

import java.io.File;
import java.io.IOException;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Writes small test pieces: one tempo event, a time signature, a key signature, and per bar a
 * long loud bass note with a melody note on the downbeat and short soft two-note chords on the
 * other beats, over a I-IV-V-I progression in G major whose first bar is accented.
 */
public class TestPieces {

	public static final int RESOLUTION = 480;
	static final int[] ROOTS = {43, 48, 50, 43}; // G2, C3, D3, G2
	static final int[] MELODY = {71, 72, 74, 67}; // B4, C5, D5, G4

	public static File write(File file, int bpm, int beatsPerBar, int bars) throws InvalidMidiDataException, IOException {
		return write(file, bpm, beatsPerBar, bars, 0);
	}

	/** The middle bar gets extraBeats more beats, or fewer where negative. */
	public static File write(File file, int bpm, int beatsPerBar, int bars, int extraBeats) throws InvalidMidiDataException, IOException {
		Sequence seq = new Sequence(Sequence.PPQ, RESOLUTION);
		Track track = seq.createTrack();
		// Microseconds per quarter note, truncated: 120 BPM gives 500000.
		int mpq = 60000000 / bpm;
		meta(track, 0x51, new byte[] {(byte) (mpq >> 16), (byte) (mpq >> 8), (byte) mpq});
		// Numerator, denominator as a power of two (2 = quarter), 24 MIDI clocks per click, 8
		// thirty-seconds per quarter.
		meta(track, 0x58, new byte[] {(byte) beatsPerBar, 2, 24, 8});
		// One sharp, mode 0 = major.
		meta(track, 0x59, new byte[] {1, 0}); // G major
		long tick = 0;
		for (int bar = 0; bar < bars; bar++) {
			int root = ROOTS[bar % 4];
			// bars / 2 picks the middle bar, e.g. bar 12 of 24.
			int beats = bar == bars / 2 ? beatsPerBar + extraBeats : beatsPerBar;
			// Ends 10 ticks early so the note is off before the next bar's bass note starts.
			note(track, root, 100, tick, beats * RESOLUTION - 10);
			note(track, MELODY[bar % 4], bar % 4 == 0 ? 127 : 70, tick, RESOLUTION);
			for (int beat = 1; beat < beats; beat++) {
				// +16 and +19 are the third and fifth an octave up, e.g. 59 and 62 over G2.
				note(track, root + 16, 50, tick + beat * RESOLUTION, RESOLUTION / 4);
				note(track, root + 19, 50, tick + beat * RESOLUTION, RESOLUTION / 4);
			}
			tick += beats * RESOLUTION;
		}
		// Type 0: a single track.
		MidiSystem.write(seq, 0, file);
		return file;
	}

	static void note(Track track, int pitch, int velocity, long tick, long duration) throws InvalidMidiDataException {
		track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, pitch, velocity), tick));
		track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, pitch, 0), tick + duration));
	}

	static void meta(Track track, int type, byte[] data) throws InvalidMidiDataException {
		track.add(new MidiEvent(new MetaMessage(type, data, data.length), 0));
	}
}
