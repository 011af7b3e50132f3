/*
 * Estimates a key for each span between the key-change ticks in an a-priori MidiKeyChange, and
 * names one chord per measure. setNotes must be called first, because getNotes, estimateKeySig and
 * getChords all read myNotes. For each span, getNotes builds a 12-bin duration chroma and
 * computeProbabilities turns it into 24 major and minor scores. The private estimateKeySig takes
 * the best score and writes it into the shared myKey, which is then added to the result at the
 * span's start tick. getChords builds a 128-pitch histogram for each measure and passes it to
 * Pitch2Chord.
 */
package misaren.harmonicAnalysis;

import misaren.midiAnalyser.MidiContent;
import misaren.midiAnalyser.MidiKeyChange;
import misaren.midiAnalyser.MidiNote;
import misaren.util.IntArray;
import misaren.util.Tool;

import java.io.PrintStream;

public class RangeAnalyser {
	// ...................
	// class member variables
	private PrintStream msgOut = System.out;
	private PrintStream infoOut = System.out;
	private MidiContent myMidiFile;
	private MidiNote[] myNotes;
	private Chord[] myChords; 
	private IntArray[] myChordData;
	private int[] notes;
	
	public int maxMeas = 0;
	private Chord myKey = new Chord();
	private boolean exportData = false;

        private boolean quiet = true;

	static float[] weightsDur = {2.5f, -1, 1.5f, -1.5f, 2, 2, 0, 2.5f, -2, 2, -0.5f, 1.5f};
	static float[] weightsMoll = {3, -0.5f, 1.5f, 1.5f, -2, 2, -1, 3.0f, 1.5f, -0.5f, 0.5f, 1};
	
	// ..................
	
	public RangeAnalyser(MidiContent file) {
            this(file, false);
        }

        public RangeAnalyser(MidiContent file, boolean export){
		myMidiFile = file;
		exportData = export;
		
		maxMeas = file.getMaxMeasure();
		// A negative measure count is clamped to zero, so the arrays built from maxMeas+1 always
		// have at least one entry.
		if (maxMeas < 0) maxMeas = 0;

                
	}
        	
	public MidiKeyChange estimateKeySig(MidiKeyChange aPriori) {
            long[][] events = aPriori.getAllEventsAsTable();

            MidiKeyChange revised = new MidiKeyChange();

            // With no key events, the whole piece is treated as a single span starting at tick 0.
            if (events.length == 0) {
                // there is no a priori information available!
                events = new long[1][3];
                events[0][0] = 0;
            }

            float[] robust = new float[events.length];

            long ending;
            for (int i = 0; i<events.length; i++) {
                // Each span runs up to the next event's tick, and the last span runs to the end of
                // the piece.
                if (i == events.length-1) {
                    ending = myMidiFile.getMaxTick();
                } else {
                    ending = events[i+1][0];
                }

                robust[i] = estimateKeySig(events[i][0], ending);
                revised.addKeyManually(events[i][0], myKey);
            }

            return revised;
	}
		
	// return value = robustness
	private float estimateKeySig(long minTick, long maxTick) {
            float[] keyProb =  computeProbabilities(getNotes(minTick, maxTick));
            int idx = Tool.getIndexOfMax(keyProb);
            int sf = Tool.pitch2SF(idx);
            // Indices 0 to 11 hold the major scores and 12 to 23 the minor scores, so the index
            // alone gives the mode.
            int scale = (idx < 12 ? 0 : -1);

            // Compute robustness
            float[] keyProb2 = new float[keyProb.length];
            System.arraycopy(keyProb, 0, keyProb2, 0, keyProb.length);
            // The winning score is masked out so that the next argmax finds the runner-up. For
            // example, 0.9 against 0.6 gives a robustness of 0.3.
            keyProb2[idx] = Float.NEGATIVE_INFINITY;
            int idx2nd = Tool.getIndexOfMax(keyProb2);
            float robust = keyProb[idx] - keyProb[idx2nd];

            myKey.setKeySig(sf, scale);

            return robust;
	}

	private float[] computeProbabilities(int[] values) {
            // compute weighted sum of note values 
            IntArray pitchVal = new IntArray(values);

            float[] keyProb = new float[24];

            for (int i = 0; i < values.length; i++) {
                // Each score is the weighted sum for root offset i divided by the total duration,
                // so the scores do not depend on the span length.
                keyProb[i]    = pitchVal.weightedSum(weightsDur, i) / pitchVal.getSum();
                keyProb[i+12] = pitchVal.weightedSum(weightsMoll, i) / pitchVal.getSum();
                if (!quiet) {
                    infoOut.println(Tool.getKeyName(i, false, false) + " major: \t"+ keyProb[i]);
                    infoOut.println(Tool.getKeyName(i, false, true) + " minor: \t"+ keyProb[i+12]);
                }
            }

            return keyProb;
	}
        	
	public void printInfo(long min, long max) {
            String out = new String();

            msgOut.println("RangeAnalyser: Note durations (tick " + min + "-" + max + "): ");
            for (int i = 0; i < 12; i++) {
                out += Tool.getKeyName(i, false, true) + ":\t" + getNotes(min, max)[i] + "\n";
            }
            infoOut.println(out);
	}
        
	/* --------------------------------------
	 * Subroutines
	 *---------------------------------------*/
	
	public void setNotes(MidiNote[] notes) {
	    myNotes = notes;
	}
	
	public int[] getNotes(long start, long end) {
	    if (myNotes == null) {
		System.err.println("Range Analyser - Error: No MIDI notes set!");
		return null;
	    } else {
		// Each call replaces the notes field with a fresh 12-bin array, so an array returned
		// earlier is not overwritten.
		notes = Tool.newEmpty(12);
	    }
		
	    for (int i = 0; i < myNotes.length; i++) {
		MidiNote myNote = myNotes[i];
		long myStart = myNote.start;
		long myEnd   = myNote.start + myNote.duration;

		// include only those notes that occur between start and end
		if ((myStart >= start) && (myEnd <= end)) {
		    notes[myNote.pitch % 12] += myNote.duration;			
		}
	    }
	    
	    return notes;
	}
	
	public Chord[] getChords() {
	    Pitch2Chord myChordAnalyser = new Pitch2Chord();
	    int score = 0;
		
	    myChordData = new IntArray[maxMeas+1];

	    for (int m = 0; m < maxMeas+1; m++) {
		myChordData[m]= new IntArray(128);
	    }
		
	    for (int i = 0; i < myNotes.length; i++) {
		// duration
		score = Math.max(1, Math.min(64, myNotes[i].n64End - myNotes[i].n64Start));
		// The same weight is added to every measure the note touches, from measStart to measEnd,
		// so measEnd must not exceed maxMeas.
		for (int j = 0; j < myNotes[i].measEnd - myNotes[i].measStart + 1; j++) {
		    myChordData[j+myNotes[i].measStart].addToElement(myNotes[i].pitch, score);
		}
	    }

	    myChords = new Chord[maxMeas+1];
	
	    for(int i = 0; i < maxMeas+1; i++) {
		// One Pitch2Chord is reused for every measure, and each call returns a new Chord.
		myChords[i] = myChordAnalyser.getChord(myChordData[i]);
	    }

	    return myChords;
	}
}
