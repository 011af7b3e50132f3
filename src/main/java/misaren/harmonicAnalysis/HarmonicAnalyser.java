package misaren.harmonicAnalysis;

import misaren.features.Window;
import misaren.midiAnalyser.AbstractMidiAnalyser;
import misaren.midiAnalyser.MidiContent;
import misaren.midiAnalyser.MidiKeyChange;
import misaren.midiAnalyser.MidiNote;
import misaren.util.IntArray;
import misaren.util.Tool;

import java.util.ArrayList;

public class HarmonicAnalyser extends AbstractMidiAnalyser {
    
    public static final int MIN_NUM_MEASURES = 21;
    
    private MidiNote[] myNotes;
    private Chord[] myChords;
    private IntArray[] myChordData;
    public float[][] chordProbabilities;
    private int[] notes;
    private int ticksPerBeat;
    
    public int maxMeas = 0;
    private Chord myKey = new Chord();
    private boolean exportData = false;
    private boolean quiet = true;

    static float[] weightsDur  = {2.5f, -1, 1.5f, -1.5f, 2, 2, 0, 2.5f, -2, 2, -0.5f, 1.5f};
    static float[] weightsMoll = {3, -0.5f, 1.5f, 1.5f, -2, 2, -1, 3.0f, 1.5f, -0.5f, 0.5f, 1};

    /***********************
     * Constructors
     ***********************/

    public HarmonicAnalyser(MidiContent content) {
	super(content);
        maxMeas = content.getMaxMeasure();
        if (maxMeas < 0) {
            maxMeas  = 0;
        }
        ticksPerBeat = content.getTicksPerBeat();
    }

    // keyBoundaries = times of highest priority in probabilities
    public MidiKeyChange estimateKeySig(MidiKeyChange aPriori) {
        long tickStart = 0;
        MidiKeyChange revised = new MidiKeyChange();
        
        // With no full measure there is one probability row and no key change is returned, so
        // callers get null instead of a MidiKeyChange.
        if (maxMeas < 1) {
            // Special case: Piece has less than 1 measure -> compute probabilities over the whole piece only
            chordProbabilities = new float[1][24];
            int [] chroma = getChroma(0, myContent.getMaxTick());
            chordProbabilities[0] = computeProbabilities(chroma);
            
            return null;
        } 
        
        // One row per measure 0..maxMeas inclusive, each holding 12 major then 12 minor key
        // scores.
        chordProbabilities = new float[maxMeas+1][24];
        for (int m = 0; m<=maxMeas; m++) {
            // Each measure ends where the next one starts, so consecutive windows share edges and
            // leave no gaps.
            long tickEnd = myContent.measureAndBeatToTick(m+1, 0);
            int [] chroma = getChroma(tickStart, tickEnd);
            chordProbabilities[m] = computeProbabilities(chroma);
            tickStart = tickEnd;
        }
        
        // TODO Variable Kernelbreite verwenden ...
        chordProbabilities = Tool.conv2(chordProbabilities, Window.gauss(MIN_NUM_MEASURES, 1.0), 2);  
        
        
        // Refine estimation by the following heuristic approach
        // 1. split score into parts where the most-propable chord changes
        ArrayList<Long> boundaries = aPriori.getAllEventTicks();
        
        // Tick 0 is not deduplicated, so it can appear twice; the one-beat minimum below drops
        // duplicates.
        boundaries.add(0L);
        
        // A new boundary is added only where the smoothed best key changes from the previous
        // measure, not on every measure.
        int cIdx = Tool.getIndexOfMax(chordProbabilities[0]);
        for (int m = 1; m<=maxMeas; m++) {
            if (Tool.getIndexOfMax(chordProbabilities[m]) != cIdx) {
                cIdx = Tool.getIndexOfMax(chordProbabilities[m]);
                boundaries.add(myContent.measureAndBeatToTick(m, 0));
            }
        }
        
        // Segment ends come from the next entry, so the boundaries are sorted by tick.
        java.util.Collections.sort(boundaries);
        Long [] bounds = boundaries.toArray(new Long[boundaries.size()]);
        
        long [][] events = new long[bounds.length][3];
        
        for (int i=0; i<events.length; i++) {
            events[i][0] = bounds[i];
        }
        
        
        // 2. estimate key signature for each of the parts
        long ending;
        for (int i = 0; i<events.length; i++) {
            if (i == events.length-1) {
                ending = myContent.getMaxTick();
            } else {
                ending = events[i+1][0];
            }
            
            // Heuristic: parts must be at least one beat long
            if (Math.abs(ending - events[i][0]) >= ticksPerBeat) {
                estimateKeySig(events[i][0], ending);
                // myKey is the same Chord object for every segment, reset on each estimate.
                revised.addKeyManually(events[i][0], myKey);
            }
        }
        
        return revised;        
    }

    public MidiKeyChange estimateKeySig_old(MidiKeyChange aPriori) {
	long[][] events = aPriori.getAllEventsAsTable();
        
	MidiKeyChange revised = new MidiKeyChange();
	
	if (events.length == 0) {
	    // there is no a priori information available!
	    events = new long[1][3];
	    events[0][0] = 0;
	}
		
	long ending;
	for (int i = 0; i<events.length; i++) {
	    if (i == events.length-1) {
		ending = myContent.getMaxTick();
	    } else {
		ending = events[i+1][0];
	    }
	    
	    // ending is computed but never used here, and myKey is added without a new estimate.
	    revised.addKeyManually(events[i][0], myKey);
	}
	
	return revised;
    }



    private float estimateKeySig(long minTick, long maxTick) {
	float[] keyProb =  computeProbabilities(getChroma(minTick, maxTick));
        int idx = Tool.getIndexOfMax(keyProb);
        int sf = Tool.pitch2SF(idx);
        // Indices 0-11 are major keys and 12-23 minor keys, matching the layout of
        // computeProbabilities.
        int scale = (idx < 12 ? 0 : -1);
        
        // Compute robustness: The 2nd-most propable key signature is evaluated
        float[] keyProb2 = new float[keyProb.length];
        System.arraycopy(keyProb, 0, keyProb2, 0, keyProb.length);
        // The winner is taken out so the second-best index is found without sorting.
        keyProb2[idx] = Float.NEGATIVE_INFINITY;
        int idx2nd = Tool.getIndexOfMax(keyProb2);        
        // Robustness is the margin over the runner-up; 0 means a tie.
        float robust = keyProb[idx] - keyProb[idx2nd];

        myKey.setKeySig(sf, scale);
	        
	return robust;
    }
    
    private float[] computeProbabilities(int[] values) {
	// compute weighted sum of note values 
	IntArray pitchVal = new IntArray(values);

	float[] keyProb = new float[24];

        // eps keeps an empty chroma (sum 0) from dividing by zero and giving 0/0 = NaN.
        float eps = 0.000001f;
                
	// Assumes values has 12 entries; i+12 fills the minor half of the 24 slots.
	for (int i = 0; i < values.length; i++) {
	    // weightedSum is called with each tonic offset i, so the 12-step profile is scored for
	    // every root.
	    keyProb[i]    = pitchVal.weightedSum(weightsDur, i) / (pitchVal.getSum() + eps);
	    keyProb[i+12] = pitchVal.weightedSum(weightsMoll, i) / (pitchVal.getSum() + eps);
	    if (!quiet) {
                infoOut.println(Tool.getKeyName(i, false, false) + " major: \t"+ keyProb[i]);
                infoOut.println(Tool.getKeyName(i, false, true) + " minor: \t"+ keyProb[i+12]);
            }
	}

	return keyProb;
    }
        
    @Override
    public void printInfo(long min, long max) {
	String out = new String();

	msgOut.println("RangeAnalyser: Note durations (tick " + min + "-" + max + "): ");
	for (int i = 0; i < 12; i++) {
	    // The whole chroma is recomputed for each of the 12 lines.
	    out += Tool.getKeyName(i, false, true) + ":\t" + getChroma(min, max)[i] + "\n";
	}
	infoOut.println(out);
    }
        
    public void setNotes(MidiNote[] notes) {
	myNotes = notes;
    }
    
    // returns a chroma vector for given sample no.s start, end
    public int[] getChroma(long start, long end) {
	if (myNotes == null) {
	    System.err.println("HarmonicAnalyser - Error: No MIDI notes set!");
	    return null;
	} else {
	    // Each call replaces the shared notes field, so earlier returned arrays are not reused.
	    notes = Tool.newEmpty(12);
	}
		
	for (int i = 0; i < myNotes.length; i++) {
	    MidiNote myNote = myNotes[i];
	    long myEnd = myNote.start + myNote.duration;
	    
	    // include only those notes that occur between start and end

            int score;  // weight with which the current note contributes to the chord detection
	    // A note counts if it starts in [start,end), ends in (start,end] or spans the whole
	    // interval.
	    if ((myNote.start >= start) && (myNote.start < end)) {
                // note starts during the analysed time interval
                score = (int) Math.min(end-myNote.start, myNote.duration);
            } else if ((myEnd > start) && (myEnd <= end)) {
                // note ends during time interval
                score = (int) Math.min(myEnd - start, myNote.duration);
            } else if ((myNote.start < start) && (myEnd > end)) {
                // note is held through the whole time interval
                score = (int) (end - start);
            } else {
                // note not integrated
                score = 0;
            }
	    
	    // Pitches fold into pitch classes, so MIDI 60 and 72 share bin 0.
	    notes[myNotes[i].pitch % 12] += score;
	}
	
	return notes;
    }
    
    public int[] getChroma() {
        long endTick = 0;
        for (int i = 0; i < myNotes.length; i++) {
            endTick = Math.max(endTick, myNotes[i].start+myNotes[i].duration);
        }
        
        return this.getChroma(0,endTick);
    }
    
    public Chord[] getChords() {
	Pitch2Chord myChordAnalyser = new Pitch2Chord();
	int score = 0;
		
	// Each measure gets a 128-slot MIDI pitch histogram.
	myChordData = new IntArray[maxMeas+1];

	for (int m = 0; m < maxMeas+1; m++) {
	    myChordData[m]= new IntArray(128);
	}
		
	for (int i = 0; i < myNotes.length; i++) {
	    // Weight is the length in 64th notes, clamped to 1..64 so very short notes still count and
	    // long ones count as at most one whole note.
	    score = Math.max(1, Math.min(64, 
                    myNotes[i].n64End - myNotes[i].n64Start));
	    // A note adds its full weight to every measure it touches, from measStart to measEnd
	    // inclusive.
	    for (int j = 0; j < myNotes[i].measEnd - myNotes[i].measStart + 1; j++) {
		myChordData[j+myNotes[i].measStart].addToElement(myNotes[i].pitch, score);
	    }
	}
	
	myChords = new Chord[maxMeas+1];
	
	for(int i = 0; i < maxMeas+1; i++) {
	    myChords[i] = myChordAnalyser.getChord(myChordData[i]);
	}

	return myChords;
    }
    
    public void printMeasureChords() {
        Chord[] allChords = getChords();
        msgOut.println("HarmonicAnalyser - measure keys:");
        for (int i = 0; i < allChords.length; i++) {
            msgOut.print((i+1) + ". " + allChords[i].print() + "; ");
            // Breaks the line after every fourth measure.
            if (i%4 == 3) msgOut.println(""); 
        }
        msgOut.println("");


    }

    /**
     * Implements the abstract method for analysing the input notes. The method computes the 
     * chroma vector of the notes' time range and returns the resulting key probabilities. 
     * 
     * @param myNotes Array of midi notes to be analysed
     * @return Probabilities of the 12 major and 12 minor keys. 
     */
   @Override
    public float[] analyseFunction(MidiNote[] myNotes) {

        // min starts at the last tick so any note start lowers it, and max is raised to the
        // latest note end. With no notes, min > max and the window is empty.
        long min = myContent.getMaxTick();
        long max = 0;
        
        for(int i = 0; i < myNotes.length; i++) {
            long start = myNotes[i].start;
            if (start < min) {
                min = start;
            }
            if (start + myNotes[i].duration > max) {
                max = start + myNotes[i].duration;
            }
        }
        
        return computeProbabilities(this.getChroma(min, max));
    }

    
}
