/*
 * Runs each command-line job on a small MIDI file in a temporary folder, then reads back the files
 * the job writes beside its input and checks them. Most inputs come from TestPieces, so tempo,
 * metre, key and notes are known in advance. One input is built by hand to hold unusual events.
 * Output files are found by the input's base name plus a suffix.
 */
package misaren.midiAnalyser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import misaren.TestPieces;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.stream.IntStream;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.SysexMessage;
import javax.sound.midi.Track;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * One test per command-line program, through the calls its main makes.
 */
public class CommandLineJobsTest {

	/**
	 * A fresh folder for each test, deleted afterwards, so output files named after the input
	 * never clash between tests.
	 */
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/** Sorted pitches of all note-ons; read raw, as a file without tempo event has no MidiContent. */
	static int[] pitches(File file) throws Exception {
		// Flattens the events of every track into one stream. A NOTE_ON with velocity 0 is left
		// out because it acts as a note-off, so each sounding note counts once and the sorted
		// arrays compare as multisets.
		return Arrays.stream(MidiSystem.getSequence(file).getTracks())
				.flatMap(t -> IntStream.range(0, t.size()).mapToObj(i -> t.get(i).getMessage()))
				.filter(m -> m instanceof ShortMessage && ((ShortMessage) m).getCommand() == ShortMessage.NOTE_ON && ((ShortMessage) m).getData2() > 0)
				.mapToInt(m -> ((ShortMessage) m).getData1()).sorted().toArray();
	}

	@Test
	public void optimiserWritesEditedAndBeatsFilesWithMeasuresKeyAndAllNotes() throws Exception {
		// 24 bars of 3/4 at 120 BPM; the job should recover this metre and the key signature
		// TestPieces writes.
		File waltz = TestPieces.write(dir.newFile("waltz.mid"), 120, 3, 24);
		MidiOptimiser.main(new String[] {waltz.getPath()});

		File edited = new File(dir.getRoot(), "waltz_edited.mid");
		assertTrue(new File(dir.getRoot(), "waltz_beats.mid").exists());
		MidiContent content = new MidiContent(edited.getPath());
		long[] timeSig = content.getTimeSignatures()[0];
		assertEquals("3/4", timeSig[1] + "/" + timeSig[2]);
		// Rows whose [1] is 1 and [2] is 0 match the one-sharp, major key signature TestPieces
		// stores.
		assertTrue(Arrays.stream(content.getKeyChange().getAllEventsAsTable()).anyMatch(k -> k[1] == 1 && k[2] == 0));
		// Editing may move notes in time but must neither drop nor add any pitch.
		assertArrayEquals(pitches(waltz), pitches(edited));
	}

	@Test
	public void optimiserRefusesAMissingFile() {
		// The failure must come as an IOException from the constructor when the path does not
		// exist.
		assertThrows(IOException.class, () -> new MidiOptimiser(new File(dir.getRoot(), "missing.mid").getPath()));
	}

	@Test
	public void distortMidiWritesFourStepTempoPattern() throws Exception {
		File piece = TestPieces.write(dir.newFile("piece.mid"), 120, 3, 32);
		DistortMidi.main(new String[] {piece.getPath()});

		// At 120 BPM a quarter lasts 500000 µs. The expected values are that tempo, 25% slower
		// (625000), that tempo again, then 25% faster (375000).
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
		// 60000000 / 120 = 500000 µs per quarter, held in the event's three data bytes.
		assertTrue(text.contains("SET_TEMPO length 3, data=500000"));
		// 43 is the G2 bass of the first bar, written with velocity 100.
		assertTrue(text.contains("NOTE_ON (43,100)"));
	}

	@Test
	public void plainTextFollowsLongTextsSysexPitchBendAndRunningStatus() throws Exception {
		Sequence seq = new Sequence(Sequence.PPQ, 480);
		Track track = seq.createTrack();
		byte[] text = new byte[200];
		Arrays.fill(text, (byte) 'a');
		// A length over 127 needs a two-byte variable-length quantity in the file.
		track.add(new MidiEvent(new MetaMessage(1, text, 200), 0));
		track.add(new MidiEvent(new ShortMessage(ShortMessage.PROGRAM_CHANGE, 0, 5, 0), 0));
		track.add(new MidiEvent(new ShortMessage(ShortMessage.PROGRAM_CHANGE, 0, 7, 0), 10)); // running status
		track.add(new MidiEvent(new ShortMessage(ShortMessage.PITCH_BEND, 0, 0, 80), 20));
		track.add(new MidiEvent(new ShortMessage(ShortMessage.CHANNEL_PRESSURE, 0, 64, 0), 30));
		// Six bytes from F0 to F7; the dump reports the five bytes after F0.
		track.add(new MidiEvent(new SysexMessage(new byte[] {(byte) 0xF0, 0x7E, 0x7F, 0x09, 0x01, (byte) 0xF7}, 6), 40));
		// A note one quarter later checks that reading carries on correctly after all the unusual
		// events.
		track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 100), 480));
		File file = dir.newFile("events.mid");
		MidiSystem.write(seq, 0, file);
		new MidiPlainText(file.getPath()).saveFile();

		String plain = new String(Files.readAllBytes(new File(dir.getRoot(), "events.txt").toPath()));
		assertTrue(plain.contains("TEXT length 200, data=\"aaaa"));
		// Each dump line begins with its raw hex bytes. Delta 10 shows as 0a, and 07 follows with
		// no status byte, as running status omits it.
		assertTrue(plain.contains("PROGRAM_CHANGE (5)\n0a                    dt=10\n07                    PROGRAM_CHANGE (7)\n"));
		assertTrue(plain.contains("PITCH_BEND (0,80)"));
		assertTrue(plain.contains("CHANNEL_PRESSURE (64)"));
		assertTrue(plain.contains("SYSEX length 5"));
		assertTrue(plain.contains("NOTE_ON (60,100)"));
	}

	@Test
	public void oldBeatDetectorWritesQuantizedNotesAtTheDetectedTempo() throws Exception {
		File piece = TestPieces.write(dir.newFile("mond_1.mid"), 100, 3, 24);
		// At 100 BPM each quarter lasts 600000 µs.
		new MidiAnalyser_old(piece.getPath()).getBeatDetector().run();

		File quantized = new File(dir.getRoot(), "mond_1_quant.mid");
		assertArrayEquals(pitches(piece), pitches(quantized));
		// Every tempo event in the quantized file must read as 100 BPM.
		for (long[] tempo : new MidiContent(quantized.getPath()).getTempoChanges())
			assertEquals(100, MidiContent.mpq_to_bpm(tempo[1]));
	}

	@Test
	public void oldBeatDetectorKeepsTempoAndInstrumentChangesInPlace() throws Exception {
		File piece = TestPieces.write(dir.newFile("mond_1.mid"), 100, 3, 24);
		Sequence seq = MidiSystem.getSequence(piece);
		// Program change 40 at the start of bar 12: 12 bars × 3 beats × 480 ticks = 17280.
		seq.getTracks()[0].add(new MidiEvent(new ShortMessage(ShortMessage.PROGRAM_CHANGE, 0, 40, 0), 12 * 3 * TestPieces.RESOLUTION));
		MidiSystem.write(seq, 0, piece);
		MidiAnalyser_old analyser = new MidiAnalyser_old(piece.getPath());
		// Before detection there is one tempo row: tick 0 and 600000 µs per quarter, which is 100
		// BPM.
		assertArrayEquals(new long[] {0, 600000}, analyser.getTempoChanges()[0]);
		analyser.getBeatDetector().run();

		// Bar 12 of 3/4 starts 36 quarters of 960 ticks into the quantized file.
		long[] change = new MidiContent(new File(dir.getRoot(), "mond_1_quant.mid").getPath()).getInstrChange().getAllEvents()[0];
		assertEquals(40, change[1]);
		// A tolerance of 480 ticks, half a quantized quarter, lets the change sit near the bar
		// start rather than exactly on it.
		assertEquals(36 * 960, change[0], 480);
	}

	@Test
	public void oldBeatDetectorQuantizesOneBar() throws Exception {
		// A single bar is the smallest piece; quantizing must still keep every pitch.
		File piece = TestPieces.write(dir.newFile("bar.mid"), 120, 3, 1);
		new MidiAnalyser_old(piece.getPath()).getBeatDetector().run();
		assertArrayEquals(pitches(piece), pitches(new File(dir.getRoot(), "bar_quant.mid")));
	}
}
