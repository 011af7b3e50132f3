package misaren.midiAnalyser;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.Track;

/**
 * General interface for algorithms processing MIDI data.<br>
 * {@link #edit} gets called for every MidiEvent and can run any task and
 * move/copy/delete/add notes.<br>
 * The other method, {@link #manipulateCounter} edits the main loop variable 'i' of
 * the main sequence-looping algorithm.
 */
public interface SequenceInterface {
	
	/**
	 * Edits the <b>track</b>, which is the current track in the loop
	 * and handles the given event.<br>
	 */
	public void edit(Track track, MidiEvent event);
	
	/**
	 * Manipulates the loop index of the track loop in an algorithm.<br>
	 * e.g. if one or two tracks get deleted, or tracks swap.<br>
	 * Enter the index value, and return the new one.
	 */
	public int manipulateCounter(int i);
	
}
