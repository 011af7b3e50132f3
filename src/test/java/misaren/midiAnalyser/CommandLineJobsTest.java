package misaren.midiAnalyser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import misaren.TestPieces;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.stream.IntStream;

import javax.sound.midi.MidiSystem;
import javax.sound.midi.ShortMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * One test per command-line program, through the calls its main makes.
 */
public class CommandLineJobsTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/** Sorted pitches of all note-ons; read raw, as a file without tempo event has no MidiContent. */
	static int[] pitches(File file) throws Exception {
		return Arrays.stream(MidiSystem.getSequence(file).getTracks())
				.flatMap(t -> IntStream.range(0, t.size()).mapToObj(i -> t.get(i).getMessage()))
				.filter(m -> m instanceof ShortMessage && ((ShortMessage) m).getCommand() == ShortMessage.NOTE_ON && ((ShortMessage) m).getData2() > 0)
				.mapToInt(m -> ((ShortMessage) m).getData1()).sorted().toArray();
	}

	@Test
	public void optimiserWritesEditedAndBeatsFilesWithMeasuresKeyAndAllNotes() throws Exception {
		File waltz = TestPieces.write(dir.newFile("waltz.mid"), 120, 3, 24);
		MidiOptimiser.main(new String[] {waltz.getPath()});

		File edited = new File(dir.getRoot(), "waltz_edited.mid");
		assertTrue(new File(dir.getRoot(), "waltz_beats.mid").exists());
		MidiContent content = new MidiContent(edited.getPath());
		long[] timeSig = content.getTimeSignatures()[0];
		assertEquals("3/4", timeSig[1] + "/" + timeSig[2]);
		assertTrue(Arrays.stream(content.getKeyChange().getAllEventsAsTable()).anyMatch(k -> k[1] == 1 && k[2] == 0));
		assertArrayEquals(pitches(waltz), pitches(edited));
	}

	@Test
	public void distortMidiWritesFourStepTempoPattern() throws Exception {
		File piece = TestPieces.write(dir.newFile("piece.mid"), 120, 3, 32);
		DistortMidi.main(new String[] {piece.getPath()});

		long[][] tempi = new MidiContent(new File(dir.getRoot(), "piece_3_distort.mid").getPath()).getTempoChanges();
		assertEquals(4, tempi.length);
		long[] expected = {500000, 625000, 500000, 375000};
		for (int i = 0; i < 4; i++)
			assertEquals(expected[i], tempi[i][1]);
	}

	@Test
	public void plainTextShowsHeaderTempoAndNotes() throws Exception {
		File piece = TestPieces.write(dir.newFile("bwv888.mid"), 120, 3, 24);
		new MidiPlainText(piece.getPath()).saveFile();

		String text = new String(Files.readAllBytes(new File(dir.getRoot(), "bwv888.txt").toPath()));
		assertTrue(text.contains("\"MThd\""));
		assertTrue(text.contains("SET_TEMPO length 3, data=500000"));
		assertTrue(text.contains("NOTE_ON (43,100)"));
	}

	@Test
	public void oldBeatDetectorWritesQuantizedNotesAtTheDetectedTempo() throws Exception {
		File piece = TestPieces.write(dir.newFile("mond_1.mid"), 100, 3, 24);
		new MidiAnalyser_old(piece.getPath()).getBeatDetector().run();

		File quantized = new File(dir.getRoot(), "mond_1_quant.mid");
		assertArrayEquals(pitches(piece), pitches(quantized));
		for (long[] tempo : new MidiContent(quantized.getPath()).getTempoChanges())
			assertEquals(100, MidiContent.mpq_to_bpm(tempo[1]));
	}
}
