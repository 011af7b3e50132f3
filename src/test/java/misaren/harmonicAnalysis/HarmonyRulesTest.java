package misaren.harmonicAnalysis;

import static org.junit.Assert.assertEquals;

import misaren.midiAnalyser.MidiContent;
import misaren.midiAnalyser.MidiEditor;
import misaren.util.Tool;

import javax.sound.midi.Sequence;

import org.junit.Test;

/**
 * Which notes the chroma of a range counts, in the harmonic and the range analyser.
 */
public class HarmonyRulesTest {

	/** A D major chord of whole notes at tick 0, then a long F# from bar 2 to bar 5. */
	static MidiContent chordAndHeldNote() throws Exception {
		MidiEditor editor = new MidiEditor(new Sequence(Sequence.PPQ, 480));
		// 500000 microseconds per quarter at 480 ticks per quarter: 1920 ticks are four quarters,
		// two seconds.
		editor.setTempoInMPQ(0, 500000);
		for (int pitch : new int[] {62, 66, 69})
			editor.addNote(0, pitch, 80, 0, 0, 1920);
		// 54 is F#3, pitch class 6.
		editor.addNote(0, 54, 80, 0, 3840, 5760);
		return new MidiContent(editor.getEditedSequence());
	}

	@Test
	public void harmonicChromaCountsHeldNotesAndNotesStartingTogether() throws Exception {
		MidiContent content = chordAndHeldNote();
		HarmonicAnalyser analyser = new HarmonicAnalyser(content);
		// Index 2 of the analysis is D, the chord's root; in the chroma, index 6 is F#.
		analyser.setNotes(content.getMidiNotes());
		// Bar 3 lies inside the held F#.
		assertEquals(1920, analyser.getChroma(5760, 7680)[6]);
		// The chord alone, whose notes all start at tick 0: D major.
		assertEquals(2, Tool.getIndexOfMax(analyser.analysePart(0, 1920)));
	}

	@Test
	public void rangeChromaCountsNotesOnTheRangeBorders() throws Exception {
		MidiContent content = chordAndHeldNote();
		RangeAnalyser analyser = new RangeAnalyser(content);
		analyser.setNotes(content.getMidiNotes());
		analyser.printInfo(0, 1920);
		// Pitch classes 2, 6 and 9 are D, F# and A, the chord's notes.
		int[] chroma = analyser.getNotes(0, 1920);
		assertEquals(1920, chroma[2]);
		assertEquals(1920, chroma[6]);
		assertEquals(1920, chroma[9]);
	}
}
