package misaren.midiAnalyser;

import java.io.File;
import java.io.IOException;

import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;

/**
 * Writes a sequence to a standard MIDI file through the JDK's MidiSystem.
 */
public class MidiFileWriter {
	
	/**
	 * Returns the bytes written; a fileType the JDK cannot write throws IllegalArgumentException.
	 */
	public int write(Sequence seq, int fileType, File out) throws IOException {
		return MidiSystem.write(seq, fileType, out);
	}
}
