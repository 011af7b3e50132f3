/*
 * Tests the rhythm analysis and the features it uses. Most tests write a generated piece to a
 * temporary folder and run MidiOptimiser on it, then read the beat sequence or the saved file. The
 * tests of the older beat sequence replace its beat candidates with hand-made rows before
 * computing a shiftgram or solving stress-shift regions, so their expected frames follow directly
 * from those rows. Further tests cover the old local rhythm estimate, the tempogram's time axis,
 * the cosine norm and chroma normalization over silent frames.
 */
package misaren.rhythmicAnalysis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import misaren.TestPieces;
import misaren.features.Chroma;
import misaren.features.DistanceMatrix;
import misaren.features.MidiOnsets;
import misaren.midiAnalyser.MidiContent;
import misaren.midiAnalyser.MidiEditor;
import misaren.midiAnalyser.MidiOptimiser;

import java.util.Arrays;

import javax.sound.midi.Sequence;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Rules of the rhythm analysis and its features: salience, shiftgram, shift regions, tempogram
 * axis, norms and windows.
 */
public class RhythmRulesTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void smoothedSalienceSumsTheFractionalEnergiesOfOnePhase() throws Exception {
		MidiOptimiser optimiser = new MidiOptimiser(TestPieces.write(dir.newFile("waltz.mid"), 120, 3, 24).getPath());
		optimiser.optimizeRhythm();
		float[] salience = optimiser.beatSequence.getSalienceCurve();
		// Around the middle index n, every third value from n-30 to n+30 is summed, 21 values in
		// all, and the smoothed curve at n must equal that sum.
		int n = salience.length / 2;
		float sum = 0;
		for (int k = n - 30; k <= n + 30; k += 3)
			sum += salience[k];
		assertEquals(sum, optimiser.beatSequence.getSmoothSalienceCurve()[n], 1e-3);
	}

	/** The old beat sequence of a waltz, with its beat candidates replaced by the given rows. */
	BeatSequence_old oldSequence(double[][] beats) throws Exception {
		// The beat candidates derived from the piece's onsets are overwritten by the given rows.
		BeatSequence_old sequence = new BeatSequence_old(new MidiOnsets(new MidiContent(TestPieces.write(dir.newFile("old.mid"), 120, 3, 24).getPath())));
		sequence.setBeatCandidates(beats);
		return sequence;
	}

	/** Ten beats 100 frames apart: frame, plp score, energy, penalty, ..., acf score. */
	static double[][] tenBeats(double energy) {
		double[][] beats = new double[10][8];
		for (int i = 0; i < 10; i++)
			beats[i] = new double[] {100 * i, 1, energy, 0, 0, 0, 0, 0};
		return beats;
	}

	@Test
	public void oldShiftgramKeepsEnergiesBelowOne() throws Exception {
		// With every energy at 0.5, every shiftgram value must still come out positive.
		float[][] shiftgram = oldSequence(tenBeats(0.5)).computeShiftgram(8, 4);
		for (float[] row : shiftgram)
			for (float value : row)
				assertTrue(value > 0);
	}

	@Test
	public void oldShiftRegionsFollowTheBeatsAnEarlierRegionRemoved() throws Exception {
		double[][] beats = tenBeats(1);
		beats[2][1] = 0.1; // the weakest beat of the first region
		BeatSequence_old sequence = oldSequence(beats);
		sequence.computeShiftgram(2, 4);
		// Regions give beat indices of the original list: removing row 2 from the first region
		// shifts the later rows, yet the result must lose frame 700, the original row 7, and not
		// frame 800.
		sequence.setStressShiftRegions(new int[][] {{1, 3, 1}, {7, 7, 1}});
		sequence.solveStressShiftRegions();

		double[] frames = Arrays.stream(sequence.getBeatCandidates()).mapToDouble(b -> b[0]).toArray();
		assertArrayEquals(new double[] {0, 100, 300, 400, 500, 600, 800, 900}, frames, 0);
	}

	@Test
	public void shortPieceGetsAMeasureOfFourBeats() throws Exception {
		MidiOptimiser optimiser = new MidiOptimiser(TestPieces.write(dir.newFile("short.mid"), 120, 4, 6).getPath());
		optimiser.optimizeRhythm();
		// The predicted measure has four beats, and the saved file must still hold 48 notes.
		assertEquals(4, optimiser.beatSequence.getPredictedTimeSignature()[0]);
		assertEquals(48, new MidiContent(optimiser.saveFile()).getMidiNotes().length);
	}

	@Test
	public void oldLocalRhythmAtAVeryShortLagMarksEveryFrame() {
		float[] autocorr = new float[10];
		// The autocorrelation peaks at lag 2, which estimateLocalTempo(0) must return.
		autocorr[2] = 1;
		LocalRhythm_old rhythm = new LocalRhythm_old(new double[20], autocorr, 0, 20);
		assertEquals(2, rhythm.estimateLocalTempo(0));
		rhythm.setLocalRhythm();
		assertEquals(0.75, rhythm.getLocalRhythm()[1], 1e-6);
	}

	@Test
	public void tempogramHasATimeForEveryWindow() {
		Tempogram tempogram = new Tempogram(new double[1000], 100);
		// The number of frame times in T must match the number of columns of xr.
		assertEquals(tempogram.xr[0].length, tempogram.T.length);
	}

	@Test
	public void cosineDistanceAndNormalizedSilence() throws Exception {
		// Worked example: the dot product is 3*4 + 4*3 = 24 and the two lengths are 5 and 5, so
		// the cosine distance is 1 - 24/25 = 0.04.
		assertEquals(1 - 24.0 / 25, DistanceMatrix.computeNorm(new double[] {3, 4}, new double[] {4, 3}, DistanceMatrix.COSINE), 1e-9);

		// A bar of rest between two chords leaves silent chroma frames.
		MidiEditor editor = new MidiEditor(new Sequence(Sequence.PPQ, 480));
		editor.setTempoInMPQ(0, 500000);
		editor.addNote(0, 62, 80, 0, 0, 1900);
		// The second chord starts well after the first ends, so the frames in between have
		// all-zero chroma; normalizing them must not divide zero by zero into NaN.
		editor.addNote(0, 66, 80, 0, 3840, 1900);
		Chroma chroma = new Chroma(new MidiContent(editor.getEditedSequence()), 10);
		chroma.normalizeFeatures(DistanceMatrix.EUCLIDEAN);
		for (double[] frame : chroma.getValues())
			for (double value : frame)
				assertFalse(Double.isNaN(value));
	}
}
