package misaren.midiAnalyser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import misaren.TestPieces;
import misaren.harmonicAnalysis.HarmonicAnalyser;

import java.io.File;
import java.util.Arrays;

import javax.sound.midi.Sequence;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Rules the jobs rest on: tempo folding, stress shifts, key estimation, tempo bytes, and the
 * names of keys and notes.
 */
public class MidiRulesTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void slowPieceKeepsEveryTempoEventAtTheMainTempo() throws Exception {
		File piece = TestPieces.write(dir.newFile("slow.mid"), 60, 4, 24);
		MidiOptimiser optimiser = new MidiOptimiser(piece.getPath());
		optimiser.optimizePresetRhythm(60, 4);
		String saved = optimiser.saveFile();

		int mainTempo = optimiser.beatSequence.getMainTempo();
		long[][] tempi = new MidiContent(saved).getTempoChanges();
		// Without this check an empty tempo list would pass the loop below unseen.
		assertTrue(tempi.length > 90);
		// Each tempo event may differ from the main tempo by at most 3 BPM.
		for (long[] tempo : tempi)
			assertEquals(mainTempo, MidiContent.mpq_to_bpm(tempo[1]), 3);
	}

	int[] addedAndRemovedPulses(int extraBeats) throws Exception {
		File piece = TestPieces.write(dir.newFile("shift" + extraBeats + ".mid"), 120, 3, 32, extraBeats);
		MidiOptimiser optimiser = new MidiOptimiser(piece.getPath());
		optimiser.optimizeRhythm();
		// Only the first two counts are compared: index 0 holds added pulses, index 1 removed
		// ones, as the test below reads them.
		return Arrays.copyOf(optimiser.beatSequence.getCorrectionNums(), 2);
	}

	@Test
	public void aBeatTooManyIsRemovedAndABeatTooFewIsAdded() throws Exception {
		// One extra beat a bar gives one removed pulse; one beat too few gives one added pulse.
		assertArrayEquals(new int[] {0, 1}, addedAndRemovedPulses(1));
		assertArrayEquals(new int[] {1, 0}, addedAndRemovedPulses(-1));
	}

	/** Eight bars of whole-note chords, repeating the first four, and the file's key events. */
	static long[][] estimatedKeys(int[][] chords, long... keyTicks) throws Exception {
		MidiEditor editor = new MidiEditor(new Sequence(Sequence.PPQ, 480));
		editor.setTempoInMPQ(0, 500000);
		// Every given tick gets a key event of two sharps and mode 0, that is D major; with no
		// ticks the file carries no key.
		for (long tick : keyTicks)
			editor.setKeySignature(tick, 2, 0);
		for (int bar = 0; bar < 8; bar++)
			for (int pitch : chords[bar % 4])
				editor.addNote(0, pitch, 80, 0, bar * 1920L, 1900);
		MidiContent content = new MidiContent(editor.getEditedSequence());
		HarmonicAnalyser analyser = new HarmonicAnalyser(content);
		analyser.setNotes(content.getMidiNotes());
		return analyser.estimateKeySig(content.getKeyChange()).getAllEventsAsTable();
	}

	static long[] estimatedKey(int[][] chords) throws Exception {
		long[][] keys = estimatedKeys(chords);
		// Row 0 is the first key event; columns 1 and 2 hold its accidentals and mode, where −1 is
		// minor as the estimation writes it.
		return new long[] {keys[0][1], keys[0][2]};
	}

	@Test
	public void keyEstimationGivesAccidentalsOfMajorAndMinorKeys() throws Exception {
		// D G A D (D major): two sharps; Dm Gm A Dm (D minor): one flat
		assertArrayEquals(new long[] {2, 0}, estimatedKey(new int[][] {{62, 66, 69}, {55, 59, 62}, {57, 61, 64}, {62, 66, 69}}));
		// D minor comes back as one flat with mode −1, not as the MIDI file's mode 1.
		assertArrayEquals(new long[] {-1, -1}, estimatedKey(new int[][] {{62, 65, 69}, {55, 58, 62}, {57, 61, 64}, {62, 65, 69}}));
	}

	@Test
	public void keyChangeOfTheFileInBar4KeepsEverySegmentInItsKey() throws Exception {
		// D G A D (D major) with the file's key event in bar 4
		for (long[] key : estimatedKeys(new int[][] {{62, 66, 69}, {55, 59, 62}, {57, 61, 64}, {62, 66, 69}}, 4 * 1920L))
			assertEquals(2, key[1]);
	}

	@Test
	public void secondsAndBarsFollowTheDefaultTempoAndTheDenominator() throws Exception {
		MidiEditor editor = new MidiEditor(new Sequence(Sequence.PPQ, 480)); // edits at 960 ticks a quarter
		editor.addNote(0, 60, 80, 0, 1920, 960);
		editor.addNote(0, 62, 80, 0, 5760, 960);
		// No tempo event: 120 BPM.
		assertEquals(1.0, new MidiContent(editor.getEditedSequence()).getMidiNotes()[0].secStart, 1e-6);

		// 120 BPM up to the first tempo event at tick 1920, then 700000 MPQ (85.71 BPM).
		editor.setTempoInMPQ(1920, 700000);
		editor.setTimeSignature(0, 6, 8);
		MidiContent content = new MidiContent(editor.getEditedSequence());
		// 1920 ticks at 120 BPM take 1.0 s, then 960 ticks at 0.7 s a quarter take 0.7 s, so 1.7
		// s.
		assertEquals(1.7, content.tickToSeconds(2880), 1e-6);
		// A bar of 6/8 is six eighths long.
		assertEquals(2880, content.measureAndBeatToTick(2, 0) - content.measureAndBeatToTick(1, 0));
	}

	@Test
	public void channelWithoutProgramChangePlaysInstrumentZero() {
		MidiInstrChange instruments = new MidiInstrChange();
		instruments.addInstrChange(0, 40, 0);
		instruments.addInstrChange(960, 20, 1);
		assertEquals(40, instruments.getActualInstr(100, 0));
		// Channel 1 changes instrument only at tick 960, so at tick 100 it still plays instrument
		// 0.
		assertEquals(0, instruments.getActualInstr(100, 1));
	}

	@Test
	public void tempoSetByEditorReadsBackUnchanged() throws Exception {
		MidiEditor editor = new MidiEditor(new Sequence(Sequence.PPQ, 480));
		editor.setTempoInMPQ(0, 500000);
		// 6 BPM: the high byte 0x98 has its top bit set and must read back unsigned.
		editor.setTempoInMPQ(960, 10000000);

		long[][] tempi = new MidiContent(editor.getEditedSequence()).getTempoChanges();
		assertArrayEquals(new long[] {0, 500000}, tempi[0]);
		assertArrayEquals(new long[] {960, 10000000}, tempi[1]);
	}

	@Test
	public void keyAndNoteNames() {
		MidiKeyChange keys = new MidiKeyChange();
		keys.addKeyManually(0, 2, 0);
		keys.addKeyManually(100, -3, 0);
		keys.addKeyManually(200, 3, 1);		// minor as a MIDI file writes it
		keys.addKeyManually(300, -2, -1);	// minor as the key estimation writes it
		assertEquals("D major", keys.getActualKey(50));
		assertEquals("Eb major", keys.getActualKey(150));
		// Three sharps in minor name F# minor.
		assertEquals("F# minor", keys.getActualKey(250));
		// A key event applies from its own tick on.
		assertEquals("G minor", keys.getActualKey(300));
		// An empty list gives the marker vorz 8, which names no key.
		assertEquals("no key", new MidiKeyChange().getActualKey(0));

		// MIDI pitch 60 is C4, so 61 is C#4 and 21 is A0.
		assertTrue(new MidiNote(0, 0, 0, 61, 100).toString().startsWith("Note: C#4,"));
		assertTrue(new MidiNote(0, 0, 0, 21, 100).toString().startsWith("Note: A0,"));
	}
}
