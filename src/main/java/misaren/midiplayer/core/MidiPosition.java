package misaren.midiplayer.core;

/**
 * Provide information about the current position in the MIDI sequence during the Midi Playback.
 */
public final class MidiPosition {
    public int oBar, cBar;
    public int oBIM, cBIM;
    public int oBeat, cBeat;
    public long cTick;
    public float secPos;
    public float tpb;
    /**
     * Holds the array passed to setMeasPos as is; index 2 is never read here.
     */
    public int[] cMeasPos;
    public long[] lastMeasureChange;

    /**
     * Creates a new MIDI position.
     */
    public MidiPosition() {
        reset();
    }

    /**
     * Reset the position.
     */
    public void reset() {
        oBar = 0;
        cBar = 0;
        oBIM = 0;
        cBIM = 0;
        oBeat = 0;
        cBeat = 0;
        cTick = 0;
        secPos = 0f;
        // Resets the ticks per beat to 960 and leaves cMeasPos and lastMeasureChange untouched.
        tpb = 960f;
    }

    /**
     * Set the position as an integer array.
     * @param measurePosition
     */
    public void setMeasPos(int[] measurePosition) {
        cMeasPos = measurePosition;
        cBar = cMeasPos[0];
        cBIM = cMeasPos[1];
        cBeat = cMeasPos[3];
    }

    /**
     * Prepare to advance by one position.
     */
    public void step() {
        oBar = cBar;
        oBIM = cBIM;
        oBeat = cBeat;
    }
}
