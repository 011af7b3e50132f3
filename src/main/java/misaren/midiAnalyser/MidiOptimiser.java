package misaren.midiAnalyser;

import misaren.features.Chroma;
import misaren.features.MidiOnsets;
import misaren.harmonicAnalysis.HarmonicAnalyser;
import misaren.rhythmicAnalysis.BeatSequence;
import misaren.rhythmicAnalysis.QuantizeInterface;
import misaren.util.Tool;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;

/**
 * Provides access to all required methods by the pipeline for the optimization
 * of MIDI files.
 * (1) Quantize onsets to BeatSequence grid, (2) quantize BeatSequence to MeasureSequence grid,
 * (3) Tempo propagation and (4) key detection.
 * 
 */
public class MidiOptimiser {
	/**
	 * CONSTANTS
	 */
	public static int FEATURE_RATE = 1000; 	// number of frames per sec. for all the feature computation
											// (which take place before the actual beat tracking).

	/**
	 * INSTANCE VARIABLES
	 */
	public MidiContent midiContent;			// more or less all MIDI data (involves also MIDI-Info)
	public MidiOnsets onsetCurve;			// weighted onset detection curve
	public BeatSequence  beatSequence;        // data about beats and measures, tempi etc.
	public HarmonicAnalyser harmonicAnalyser; // data about harmonic content
	public MidiEditor midiEditor; 			// access to the edited MIDI content
	public boolean quantize = false;		// if true, quantize all MIDI events after time grid
											// is rebuilt.
	public boolean useHarmony = false; 		// if true, add an additional harmonic novelty curve

	public boolean tempoViaDP = false;		// passed on to BeatSequence.TEMPO_VIA_DP
	public PrintStream errStream = System.err;	// standard stream for error messages
	public PrintStream debugStream = System.out;// standard stream for debug messages
	
	/**
	 * PRIVATE INSTANCE VARIABLES
	 */
	private int beatInTicks = MidiEditor.STD_RESOLUTION;
	private double[] noveltyCurve = null;
	private double[] harmonyCurve = null;
	
	/**
	 * CONSTRUCTOR
	 * @param filename
	 */
	public MidiOptimiser(String filename) throws InvalidMidiDataException, IOException {
		// Defaults: duration weight 20, velocity weight 50, pitch weight 0, no duration cut, DTW_W
		// 1 and the "sum" onset method.
		this(filename, 20, 50, 0, 0, 1, "sum");
	}
	public MidiOptimiser(String filename, int wDuration, int wVelocity, int wPitch, float cutDuration, float DTW_W, String onsetMethod) throws InvalidMidiDataException, IOException {
		
		// If the file cannot be read or parsed, the error is printed and passed on to the caller.
		try {
			File myFile = new File(filename);
			Sequence originalSeq = MidiSystem.getSequence( myFile );
			
			midiContent = new MidiContent(originalSeq, filename);
			onsetCurve = new MidiOnsets(midiContent, FEATURE_RATE, onsetMethod);

			onsetCurve.computeWeightedOnsets(wDuration, wVelocity, cutDuration);
			
			// The beat tracker works on the normalized curve, not on the raw weighted onsets.
			noveltyCurve = MidiOnsets.normalizeOnsetCurve(onsetCurve.getOnsetCurve());
			beatSequence = new BeatSequence(noveltyCurve, FEATURE_RATE, DTW_W);
			midiEditor = new MidiEditor(originalSeq);
			
		} catch (InvalidMidiDataException ex) {
			errStream.println("Error: Invalid MidiData in file " + filename + ": " + ex.getMessage()); 
			throw ex;
		}
		catch (IOException ex) {
			errStream.println("I/O Error occured while trying to open " + filename + ": " + ex.getMessage());
			throw ex;
		}
	}

	/**
	 * QuantizeInterface for the minimal task: Map notes to beats only.
	 * Returns always Midi ticks corresponding to current BPM tempo.
	 */
	QuantizeInterface qi = new QuantizeInterface() {
		@Override
		public long getNewTick(long oldTick) {
			// Estimate index in onset curve
			float oldSecond = midiContent.tickToSeconds(oldTick);
			// Seconds to feature frames at FEATURE_RATE; at 1000 frames per second, 2.5 s becomes
			// frame 2500.
			int oldFrame = Math.round(onsetCurve.getFeatureRate() * oldSecond);
			
			// Use grid positions from BeatSequence 
			double beatIdx = beatSequence.getBeatIndex(oldFrame);
			
			// A fractional beat index scales to ticks; with 480 ticks per beat, index 3.25 gives
			// tick 1560.
			long newTick = Math.round(beatIdx * beatInTicks);
			
			return newTick;
		}
		@Override
		public long[][] getTempoChanges() {
			
			// Retrieve all beat candidates from BeatSequence.
			double[][] bc =  beatSequence.getBeatCandidates(true);
			
			// Insert first tempo as main tempo.
			long mainTempo = beatSequence.getMainTempoInMPQ();
			// One row per beat candidate: row 0 is the main tempo at tick 0, and each later row is
			// the tempo of the gap between two neighbouring candidates. If there are no
			// candidates, the write to row 0 throws.
			long[][] allTempi = new long[bc.length][2];
			allTempi[0][0] = 0; allTempi[0][1] = mainTempo;
			
			long beatLength;
			for (int c=0; c < bc.length-1; c++) {
				
				double posFramesThis = bc[c][0];
				double posFramesNext = bc[c+1][0];

				// Make seconds of position...
				double posSecThis = posFramesThis * 1. / onsetCurve.getFeatureRate();
				double posSecNext = posFramesNext * 1. / onsetCurve.getFeatureRate();
				
				// ...to get a beat length in microseconds (realtime).
				beatLength = Math.round( (posSecNext-posSecThis) * 1000 * 1000);

				// Set time of tempo event to corresponding tick in new setting.
				allTempi[c+1][0] = c*beatInTicks + 1;

				// Set tempo from beatInTicks and beatLength
				allTempi[c+1][1] = Math.max(1, MidiContent.computeTempo(beatInTicks, beatLength, MidiEditor.STD_RESOLUTION));
			}
			
			return allTempi;
		}
	};
	
	/**
	 * Only quantize notes to grid provided by beat tracker. Also quantize any
	 * other messages.
	 */
	public void quantizeToBeatsOnly() {
		// The flag must be copied before run(), which reads it.
		beatSequence.TEMPO_VIA_DP = tempoViaDP;
		beatSequence.run(true);
		// The resolution must be read after run(), because qi scales beat indices by beatInTicks.
		beatInTicks = beatSequence.getResolution();
		midiEditor.mapToGrid(qi);
		if (quantize) midiEditor.quantize(beatSequence);
		setTimeSig();
		// Rebuilt from the edited sequence, so later harmonic analysis and saveFile() use the new
		// timing and filename.
		midiContent = new MidiContent(midiEditor.getEditedSequence(), midiContent.filename);
	}

	/**
	 * Quantize notes to grid provided by beat tracker. Generate measure sequence and
	 * quantize notes according to that too.
	 */
	public void optimizeRhythm() {
		
		// The harmony curve is computed only on request; otherwise harmonyCurve stays null and is
		// passed to run() as null.
		if (useHarmony)
			computeHarmonyCurve();

		beatSequence.TEMPO_VIA_DP = tempoViaDP;
		beatSequence.run(false, harmonyCurve);
		beatInTicks = beatSequence.getResolution();
		midiEditor.mapToGrid(qi);
		if (quantize) midiEditor.quantize(beatSequence);
		setTimeSig();
		midiContent = new MidiContent(midiEditor.getEditedSequence(), midiContent.filename);
	}

	/**
	 * Quantize notes with an already known grid.
	 */
	public void optimizePresetRhythm(int mainTempo, int timeSig) {
		
		beatSequence.runPreset(mainTempo, timeSig);
		beatInTicks = beatSequence.getResolution();
		midiEditor.mapToGrid(qi);
		if (quantize) midiEditor.quantize(beatSequence);
		setTimeSig();
		midiContent = new MidiContent(midiEditor.getEditedSequence(), midiContent.filename);
	}

	/**
	 * Infer the most likely key given all notes and set a KeySigEvent accordingly.
	 */
	public void optimizeHarmonics() {
		
		// When no rhythm step has run, key signatures go into the original sequence.
		if (!midiEditor.isEdited()) {
			midiEditor.useOriginalSequence();
		}

		harmonicAnalyser = new HarmonicAnalyser(midiContent);
		harmonicAnalyser.setNotes(midiContent.getMidiNotes());
		// Existing key changes are passed in as input for the estimate.
		MidiKeyChange keyChangeList = harmonicAnalyser.estimateKeySig(midiContent.getKeyChange());
		
		long[][] keyChangeTable = keyChangeList.getAllEventsAsTable();
		for (int i = 0; i < keyChangeTable.length; i++) {
			long[] kc = keyChangeTable[i];
			try {
				midiEditor.setKeySignature(kc[0], (int)kc[1], (int)kc[2]);
			} catch (InvalidMidiDataException imde) {
				errStream.println(imde.getMessage());
			}
		}
	
	}
	
	public String saveFile() {
		return saveFile("edited");
	}
	public String saveFile(String suffix) {
		return saveFile(suffix, true);
	}
	public String saveFile(String filename, boolean suffix) {
		
		String fullname;
		if (suffix) {
			fullname = midiContent.filename;
		
			// "song.mid" with suffix "edited" becomes "song_edited.mid".
			fullname = removeFiletype(fullname) + "_" + filename + ".mid";
		}
		else {
			fullname = filename;
		}
		midiEditor.exportMidiData(fullname);
		return fullname;
	}
	public static String removeFiletype(String filestring) {
	    int i = filestring.lastIndexOf('.');
	    // i > 0 leaves names that begin with a dot, such as ".mid", unchanged; a dot inside a
	    // directory part is also treated as the extension.
	    if (i > 0 && i < filestring.length())
	        filestring = filestring.substring(0,i);
	    return filestring;
	}
	private void setTimeSig() {
		int timeSig[] = beatSequence.getPredictedTimeSignature();
		try {
			// The time signature event is always placed at tick 0, so it applies to the whole
			// piece.
			midiEditor.setTimeSignature(0, timeSig[0], timeSig[1]);
		} catch (InvalidMidiDataException imde) {
			errStream.println("Cannot set TimeSignatureEvent: " + imde.getMessage());
		}
	}
	
	/**
	 * Calculate a novelty curve using chroma filter bank
	 */
	private void computeHarmonyCurve() {
		Chroma chromaRepr = new Chroma(midiContent, FEATURE_RATE);
		double[][] f_chromaDiff = chromaRepr.applyDiff();

		// Accumulate and normalize
		harmonyCurve = Tool.sum(f_chromaDiff, 1);
		harmonyCurve = Tool.abs(harmonyCurve);
		// Scaled so the curve's peak is 0.5; an all-zero difference makes the divisor zero.
		harmonyCurve = Tool.scalarMultVector(harmonyCurve, .5/Tool.max(harmonyCurve));
	}

	public static void main(String[] args) throws InvalidMidiDataException, IOException {
		String[] filenames;
		if (args.length > 0) {
			filenames = args;
		}
		else {
			String folder = "L:\\work\\jdoe\\Sammlung_Diss\\__papers-svn\\_2014_MeasureEstimationMIDI_XXX\\experiments\\sMidi\\Beethoven_Fugues\\" ;
			filenames = new String[] {
					"bwv888.mid"
					};
		}
		
		for (String filename_mid : filenames) {
			System.out.print("Optimize " + filename_mid + "... ");

			// Each file is processed twice with fresh objects, because the first pass replaces
			// midiContent and edits the sequence.
			MidiOptimiser myOptimizer = new MidiOptimiser(filename_mid, 20, 50, 0, 5, 3, "sum");
			
			myOptimizer.optimizeRhythm();
			myOptimizer.optimizeHarmonics();
			myOptimizer.saveFile();

			myOptimizer = new MidiOptimiser(filename_mid);

			myOptimizer.quantizeToBeatsOnly();
			myOptimizer.optimizeHarmonics();
			myOptimizer.saveFile("beats");
			System.out.println("done.");
		}

		
	}
	
	public static void distortMidiFile(String filename, int numDistort, float maxDistort) {
		// Only the constructor's side effects matter; the instance itself is discarded.
		new DistortMidi(filename, numDistort, maxDistort);
	}
}
