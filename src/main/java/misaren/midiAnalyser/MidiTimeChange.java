package misaren.midiAnalyser;

import java.io.PrintStream;
import java.util.Stack;

import javax.sound.midi.MetaMessage;

/**
 * Ordered list of time signature changes; lookups assume entries were added in ascending tick
 * order, with their measure and beat already counted.
 */
public class MidiTimeChange {
	
	/**
	 * Ticks per quarter note, the sequence resolution; all tick and beat conversions divide or
	 * multiply by it.
	 */
	float ticksPerBeat;
	Stack<SingleMTC> list;
	
	/**
	  * Constructor, needs resolution of sequence
	  * at construction.
	  */
    public MidiTimeChange(float tpb) {
    	ticksPerBeat = tpb;
    	list = new Stack<SingleMTC>();
    }
    
    /**
     * Adds a Time Signature MIDI message to the internal list
     * @param tick given tick of the time signature message
     * @param mMsg MetaMessage
     * @return true if MetaMessage is a Time Signature message
     */
	public boolean addMetaEvent(long tick, MetaMessage mMsg) {
		int type = mMsg.getType();
		byte[] data = mMsg.getData();
		// 0x58 is the standard MIDI time signature meta type; data[1] is the power of two of the
		// denominator, so 3 gives 8.
		if (type == MidiContent.TIME_SIG) {
			int timeSigNum = data[0];
			int timeSigDen = (int)Math.pow(2, data[1]);
			int timeSigMet = data[2];
			int timeSigN32 = data[3];
			// Measure and beat at this tick come from the changes already stored, so events must
			// arrive in tick order for the counts to carry over.
			int[] measInfo = tickToMeasurePos(tick);
			SingleMTC newChange = new SingleMTC(tick, timeSigNum, timeSigDen, measInfo[0], measInfo[3]);
			list.add(newChange);
			return true;
		}
		return false;
	}
	
	
	/**
	 * Returns the last time signature change at or before the tick,
	 * or a 4/4 default if no change exists.
	 */
	private long[] getLastMeasureChange(long tick) {
		// Default when nothing is stored: tick 0, 4/4, measure 1, beat 0.
		long[] LMCh = new long[]{ 0, 4, 4, 1, 0 };
		if (list.size() > 0) {
			LMCh = getCurrentEvent(tick);
		}
		return LMCh;
	}
    
	/**
	  * Returns Measure info.
	  * @param tick given tick!
	  * @return int[] = { measure number , beat in measure, n64 in measure, beat number starting with 0 }
	  */
	public int[] tickToMeasurePos(long tick) {
		long[] LMCh = getLastMeasureChange(tick); // { tick, num, denum, measure, beat }
		long tickILM = tick - LMCh[0];
		if (tickILM < 0) System.err.println("Tick is before last measure position!");
		// Position in 64th notes since the last change: a quarter note is 16 of them, so with 480
		// ticks per beat, 960 ticks gives 32.
		int n64ILM = Math.round((float)tickILM/ticksPerBeat*16f);
		// 64ths per bar are 64*num/den; in 3/4 a bar is 48, so 100 64ths give 2 whole bars.
		int barsILM = (int) Math.floor((double)n64ILM/64d * LMCh[2]/LMCh[1]);
		int measure = (int)LMCh[3] + barsILM;
		// Remainder within the current bar; the floor keeps odd meters like 5/8 (40 64ths) whole.
		int n64InMeas = (int) (n64ILM % Math.floor(64d*LMCh[1]/LMCh[2]));
		int beatInMeas = (int) Math.floor((double)n64InMeas/64d * LMCh[2]);
		// Beats per bar here count the numerator, so in 6/8 a bar adds 6 beats.
		int totalBeat = (int) (LMCh[4] + barsILM*LMCh[1] + beatInMeas);

		return new int[]{ measure , beatInMeas , n64InMeas , totalBeat };
	}
 
	/**
	  * Works similar to #tickToMeasurePos,
	  * but returns float n.n value.
	  * @param tick given tick!
	  * @return full measure number minus measure of the last tick change
	  */
	public float tickToRelMeasure(long tick) {
		long[] LMCh = getLastMeasureChange(tick); // { tick, num, denum, measure, beat }
		int[] measPos = tickToMeasurePos(tick);
		// Clamped to 0 since the found change can lie after the tick when the list is unordered or
		// the tick precedes every change.
		long tickInLM = Math.max(0, tick - LMCh[0]); // can be in front of the measure change
		// Bar length in ticks: 4 quarters times num/den, e.g. 480 per beat in 3/4 gives 1440.
		long lengthOfLM = Math.round(ticksPerBeat*4f * LMCh[1]/LMCh[2]);
		// Fractional bar position since the change, shifted by that change's measure and reduced
		// by the whole measure number, leaving the part within the measure.
		return ((float)1 * tickInLM)/lengthOfLM + LMCh[3] - measPos[0];
	}
	
	/**
	 * Returns the tick of the start of the measure/beat combination.
	 */
	public long measureBeatToTick(int measure, int beat) {
		beat = measureToBeat(measure) + beat;
        return beatToTick(beat);
	}

	/**
	 * Returns the corresponding beat-index of the first beat in a measure.
	 */
	public int measureToBeat (int measure) {
		int cBeats = 0;
        // Walks changes in order and stops at the first that starts after the measure; the last
        // earlier change extrapolates by its numerator, 0 before any change.
        for (int i=0; i<list.size(); i++) {
        	SingleMTC temp = list.get(i);
        	if (temp.measure > measure) return cBeats;
        	cBeats = temp.beat + (measure-temp.measure) * temp.num;
        }
        return cBeats;
	}
	
	/**
	 * Returns the corresponding tick of a beat-index.<br>
	 * Index starts with 0.
	 */
	public long beatToTick (int beat) {
		long cTick = 0;
        // Like measureToBeat; a beat is one note of the denominator, so an eighth in 6/8.
        for (int i=0; i<list.size(); i++) {
        	SingleMTC temp = list.get(i);
        	if (temp.beat > beat) return cTick;
        	cTick = temp.tick + Math.round(ticksPerBeat * 4 / temp.denom * (beat-temp.beat));
        }
        return cTick;
	}
	
	/**
	 * Manually adds one entry.
	 */
	public void addTimeManually(long tick, int num, int den, int meas, int beat) {
		SingleMTC newChange = new SingleMTC(tick, num, den, meas, beat);
		list.add(newChange);
	}
	
	/**
	 * Returns a long[] containing tick, numerator, denominator, measure no, beat no (absolute, started counting at 0)
	 */
	public long[] getCurrentEvent(long currentTick) {
		if (list.isEmpty()) return new long[]{ 0, 4, 4, 1, 0 };
		// must search last to first, because stack appends things at the end
		SingleMTC temp = list.peek();
		// Newest first, so the latest change at or before the tick wins.
		for (int i = list.size()-1; i >=0; i--) {	// search downwards
		   temp = list.get(i);
		   if (temp.tick <= currentTick) return temp.getInfo();
        }
		// if the list is in correct order, it never will reach this...
		return temp.getInfo();
	}
	
	/**
	 * Returns a long[][] containing tick, numerator, denominator, measure no for each entry
	 */
	public long[][] getAllEvents() {
		// Beat number is left out; only four fields per entry.
		long[][] allEvents = new long[list.size()][4];
		for (int i=0; i<list.size(); i++) {
        	SingleMTC temp = list.get(i);
        	allEvents[i][0] = temp.tick;
        	allEvents[i][1] = temp.num;
        	allEvents[i][2] = temp.denom;
        	allEvents[i][3] = temp.measure;
        }
		return allEvents;
	}

	/**
	 * Prints all time signature events to the given stream.
	 */
	public void printInfo(PrintStream output) {
		if (list.isEmpty()) return;
		output.println("Time Signature events in MIDI file:");
		output.printf("%8s%18s%18s%n", "#tick", "time signature", "measure nr.");
		for (int i=0; i<list.size(); i++) {
        	SingleMTC temp = list.get(i);
        	output.printf("%8s%18s%18s%n", temp.tick+"", temp.num+"/"+temp.denom, temp.measure+"");
        }
	}
	
	/**
	 * Removes the last entry of the stack, if existing
	 */
	public void removeLastEntry() {
		int idx = list.size()-1;
		if (idx >= 0) list.removeElementAt(idx);
	}
  
  
}
