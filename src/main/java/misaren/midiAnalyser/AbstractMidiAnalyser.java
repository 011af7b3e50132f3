package misaren.midiAnalyser;

import java.io.PrintStream;

public abstract class AbstractMidiAnalyser {
    
    public PrintStream msgOut = System.out;
    public PrintStream infoOut = System.out;
    public PrintStream errOut = System.err;
    protected MidiNote[] editNotes;
    protected MidiContent myContent;
    
    /**
     * Creates a new analyser object
     * @param myContent  A MidiContent object that defines which part of the MIDI file will be analysed
     */
    public AbstractMidiAnalyser(MidiContent myContent) {
        // The content is kept for later range queries; editNotes holds the full note list taken
        // once here.
        this.myContent = myContent;
        editNotes = myContent.getMidiNotes();
    }
    
    /**
     * Analyses only the notes returned for the tick range [startTick, endTick] by the content
     * object.
     */
    public float[] analysePart(long startTick, long endTick) {
        MidiNote[] myNote = myContent.getMidiNotes(startTick, endTick);
        
        return analyseFunction(myNote);
    }
    
    public float[] analyseMidi() {
        return analysePart(0, myContent.getMaxTick());
    }
    
    /**
     * Runs a windowed analysis with a window size and hop size specified in ticks
     * @param wsTick    The window size of the sliding windows specified in ticks
     * @param hsTick    The hop size of the sliding windows specified in ticks
     * @return          A vector-valued function of analysis vectors, one per window
     */
    public float[][] analyseMidi(long wsTick, long hsTick) {
        return analyseMidi(wsTick, hsTick, false);
    }
    
    /**
     * Runs a windowed analysis with a window size and hop size specified in Seconds
     * @param wsSec     The window size of the sliding windows specified in Seconds
     * @param hsSec     The hop size of the sliding windows specified in Seconds
     * @return          A vector-valued function of analysis vectors, one per window
     */
    public float[][] analyseMidi(double wsSec, double hsSec) {
        return analyseMidi(wsSec, hsSec, true);
    }

    private float[][] analyseMidi(double winsize, double hopsize, boolean secs) {
        // One window is centred on every multiple of hopsize from zero up to the total length, so
        // the count is length / hopsize + 1, truncated; e.g. 10.5 s with a 2 s hop gives 6 windows
        // centred at 0, 2, ..., 10.
        int totalWindows = (int) ((secs ? myContent.getMaxSec() : myContent.getMaxTick()) / hopsize + 1.0);
        float[][] val = new float[totalWindows][];
        double totalLength;
        if (secs) {
            totalLength = myContent.getMaxSec();
        } else {
            totalLength = myContent.getMaxTick();
        }
        for (int t = 0; t < totalWindows; t++) {
            // Create frames centered around the current time. Frames at
            // the beginning or end are truncated.
            double cTime = t * hopsize;
            // Windows are clamped to [0, totalLength], so the first and last windows are shorter
            // than winsize.
            double sTime = Math.max(0.0, cTime - winsize / 2.0);
            double eTime = Math.min(totalLength, cTime + winsize / 2.0);
            if (secs) {
                // Seconds are converted to microseconds before mapping to ticks, so tempo changes
                // are taken into account; e.g. 1.25 s becomes 1250000 us.
                long startMicroseconds = Math.round(sTime * 1000000.0);
                long endMicroseconds = Math.round(eTime * 1000000.0);

                long startTick = myContent.MicrosecondToTick(startMicroseconds);
                long endTick = myContent.MicrosecondToTick(endMicroseconds);
                val[t] = analysePart(startTick, endTick);
            } else {
                // In tick mode the bounds are rounded straight to ticks with no tempo conversion.
                val[t] = analysePart(Math.round(sTime), Math.round(eTime));
            }
        }
        return val;
    }
    
    public void printInfo() {
        printInfo(0, myContent.getMaxTick());
    }
    
    public abstract float[] analyseFunction(MidiNote[] notes);
    
    public abstract void printInfo(long startTick, long endTick);
    
}
