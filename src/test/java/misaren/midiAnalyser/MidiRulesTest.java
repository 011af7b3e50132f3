package misaren.midiAnalyser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import misaren.TestPieces;

import java.io.File;

import javax.sound.midi.Sequence;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Rules the jobs rest on: tempo bytes and the names of keys and notes.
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
		assertTrue(tempi.length > 90);
		for (long[] tempo : tempi)
			assertEquals(mainTempo, MidiContent.mpq_to_bpm(tempo[1]), 3);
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
		assertEquals("F# minor", keys.getActualKey(250));
		assertEquals("G minor", keys.getActualKey(300));
		// An empty list gives the marker vorz 8, which names no key.
		assertEquals("no key", new MidiKeyChange().getActualKey(0));

		assertTrue(new MidiNote(0, 0, 0, 61, 100).toString().startsWith("Note: C#4,"));
		assertTrue(new MidiNote(0, 0, 0, 21, 100).toString().startsWith("Note: A0,"));
	}
}
