package misaren.midiAnalyser;

import misaren.util.Tool;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * This is not a data container in the sense that the total data is contained. A lot of info (e.g. all SYSEX info)
 * is filtered out. It's small, compact and easy to use.
 *
 */
public class MidiContent
{
    public static final int NOTE_ON    = 0x90;
    public static final int NOTE_OFF   = 0x80;
    public static final int PROGRAM_CHANGE = 0xC0;


    public static final int KEY_SIG = 0x59;
    public static final int TIME_SIG = 0x58;
    public static final int TEMPO_CHANGE = 0x51;


    private MidiNote[] midiNotes;
    private MidiTimeChange timeChangeList;
    private MidiKeyChange keyChangeList;
    private MidiInstrChange instrChangeList;
    private Stack<long[]> tempoChangeList;


    private PrintStream output = System.out;

    private Sequence seq;

    private long maxTick;
    private int maxMeasure;
    private long[][] myTempoChanges;

    public String filename;


    /**
     * Constructor. Reads in a Midi file and initializes time info.
     *
     * @param filename Pathname to a Midi file
     */
    public MidiContent(String filename) throws InvalidMidiDataException, IOException
    {
        this(MidiSystem.getSequence(new File(filename)), filename);
    }


    public MidiContent(Sequence seq)
    {
        this(seq, "midi");
    }


    public MidiContent(Sequence seq, String filename)
    {
        super();
        this.seq = seq;
        this.filename = filename;

        // The order matters: time signatures and tempos must be gathered before measures are
        // computed. prepareTickToMicrosecond must run before setTimeData, which calls
        // tickToSeconds.
        this.extractContent();
        this.setMeasureData();
        this.prepareTickToMicrosecond();
        this.setTimeData();
    }


    public void setOutput(PrintStream out)
    {
        this.output = out;
    }


    public int getTicksPerBeat()
    {
        return this.seq.getResolution();
    }


    public long getMaxTick()
    {
        return this.maxTick;
    }


    public long[] getBeatPositions()
    {
        // Counts only complete beats below maxTick. Each value is i * resolution, so the result
        // ignores time signatures.
        long[] allBeats = new long[(int) (maxTick/this.seq.getResolution())];
        for (int i = 0; i < allBeats.length; i++)
        {
            allBeats[i] = i*this.seq.getResolution();
        }
        return allBeats;
    }


    public int getMaxMeasure()
    {
        return this.tickToMeasure(maxTick)[0];
    }


    public float getMaxSec()
    {
        return this.tickToSeconds(maxTick);
    }


    public long[][] getTempoChanges()
    {
        int numTempoChanges = this.tempoChangeList.size();
        long[][] tempoChange = new long[numTempoChanges][2];
        for (int i=0; i<numTempoChanges; i++)
        {
            tempoChange[i] = this.tempoChangeList.get(i);
        }

        return tempoChange;
    }


    public long[][] getTimeSignatures()
    {
        return this.timeChangeList.getAllEvents();
    }


    /**
     * Creates a sine-wave sonification of all notes in the file at a
     * sampling frequency of 22050 Hz.
     * @return  float[] audio content
     */
    public float[] getSonification()
    {
        return getSonification(22050);
    }


    public float[] getSonification(int fs)
    {
        // The buffer has one extra frame so that a note ending exactly at maxTick still fits.
        float[] f_audio = new float[secToFrame(this.getMaxSec(), fs)+1];
        double[][] noteData = this.getNotesSecMatrix();

        for (int n=0; n<noteData.length; n++)
        {
            //note_data: [ 0:pitch, 1:chan, 2:secOn, 3:secOff, 4:amp, 5:measOn, 6:measOff]
            double[] nd = noteData[n];
            int fstart = secToFrame(nd[2], fs);
            int fend   = secToFrame(nd[3], fs);

            int f;
            for (f=fstart; f<=fend; f++)
            {
                // Velocity scales the amplitude to 0..1, and a square-root envelope decays to zero
                // at the note-off frame; a note within one frame gets that single zero frame.
                f_audio[f] += (nd[4]/127. * Math.sin(2*Math.PI*pitchToHz((int)nd[0])/fs*(f-fstart)) * Math.sqrt(1.*(fend-f)/Math.max(1, fend-fstart)));
            }
        }

        return f_audio;
    }


    private int secToFrame(double sec, int fs)
    {
        return (int)Math.round(sec*fs);
    }
	

    private double pitchToHz(int pitch)
    {
        // Equal temperament with MIDI pitch 69 at 440 Hz. For example, pitch 60 gives about 261.63
        // Hz.
        return Math.pow(2.,(pitch-69)/12.)*440;
    }


    public MidiNote[] getMidiNotes()
    {
        return this.midiNotes;
    }


    /**
     * All notes that are completely inside the time range are returned
     * as an array.
     *
     * @param startTick  beginning of time range, inclusive
     * @param endTick    end of time range, inclusive
     * @return  all Notes in the range
     */
    public MidiNote[] getMidiNotes(long startTick, long endTick)
    {
        ArrayList<MidiNote> noteList = new ArrayList<MidiNote>();
        for (int i = 0; i < midiNotes.length; i++) {
            MidiNote midiNote = midiNotes[i];
            long noteStart = midiNote.start;
            long noteEnd = midiNote.start+midiNote.duration;
            // Both bounds are inclusive, and a note is returned only if it lies entirely inside
            // the range.
            if (noteStart >= startTick && noteEnd <= endTick) {
                noteList.add(midiNote);
            }
        }

        return noteList.toArray(new MidiNote[noteList.size()]);
    }


    public MidiTimeChange getTimeChange() {
        return this.timeChangeList;
    }

    public MidiKeyChange getKeyChange() {
        return this.keyChangeList;
    }

    public MidiInstrChange getInstrChange() {
        return this.instrChangeList;
    }



    public void printInfo(PrintStream out)
    {
        out.print( "#Tracks: " + seq.getTracks().length + ", " );
        out.print( "Length: " + seq.getMicrosecondLength()/1000000.0 +"sec \n" );

        for (int i=0; i<seq.getTracks().length; i++)
        {
            out.println("Track "+i+": "+"Size " + seq.getTracks()[i].size() + ", \t" + "#Ticks: " + seq.getTracks()[i].ticks());
        }
    }


    public void printTempoChangeList(PrintStream out)
    {
        out.println("== TEMPO CHANGES ==");
        for (int i=0; i<myTempoChanges.length; i++)
        {
            long[] tc = myTempoChanges[i];
            out.println(tc[0]+"(" + tc[2]/1000000.0f + "sec), MPQ: " + tc[1]);
        }
    }



    public void printTimeChangeList(PrintStream out)
    {
        timeChangeList.printInfo(out);
    }


    /**
     * Use this for exporting a complete matrix.
     *
     * @return     matrix
     */
    public double[][] getNotesSecMatrix()
    {
        double[][] matrix = new double[this.midiNotes.length][];
        //note_data: [ 0:pitch, 1:chan, 2:secOn, 3:secOff, 4:amp, 5:measOn, 6:measOff]

        for (int n=0; n<this.midiNotes.length; n++)
        {
            MidiNote note = this.midiNotes[n];
            float secStart = this.tickToSeconds(note.start);
            float secEnd   = this.tickToSeconds(note.start+note.duration);
            matrix[n] = new double[]{note.pitch, note.channel, secStart, secEnd, note.velOn, note.measStart+note.relStart, note.measEnd+note.relEnd};
        }
        return matrix;
    }


    public void printNotesInfo(PrintStream out)
    {
        out.println("List of notes:");
        out.println("==============");

        for (int i = 0; i < midiNotes.length ; i++) {
            out.println(i+". \t"+midiNotes[i]);
        }
    }


    /**
     * Returns the measure position of a tick; index 0 is the measure.
     */
    public int[] tickToMeasure(long tick)
    {
        return this.timeChangeList.tickToMeasurePos(tick);
    }

    public float tickToRelMeasure(long tick)
    {
        return this.timeChangeList.tickToRelMeasure(tick);
    }


    public long beatToTick(int beat) {
        return this.timeChangeList.beatToTick(beat);
    }

    public long measureAndBeatToTick(int measure, int beat) {
        long tick = this.timeChangeList.measureBeatToTick(measure, beat);
        // Requests past the end are clamped to maxTick.
        tick = Math.min(tick, this.getMaxTick());
        return tick;
    }


    private void extractContent()
    {
        Stack<MidiNote> myNotes = new Stack<MidiNote>();
        Stack<MidiNote> tempNotes = new Stack<MidiNote>();
	
        Track[] track = this.seq.getTracks();
        int tpb = this.seq.getResolution();

        long lastKeyEvent  = -1l;
        long lastTimeEvent = -1l;

        this.keyChangeList = new MidiKeyChange();
        this.timeChangeList = new MidiTimeChange(tpb);
        this.instrChangeList = new MidiInstrChange();

        this.tempoChangeList = new Stack<long[]>();

        keyChangeList.addKeyManually(0, 0, 0); // default values
        timeChangeList.addTimeManually(0, 4, 4, 0, 0);

        for(int i=0; i < track.length; i++) {
            for(int t=0; t < track[i].size(); t++) {
		
                MidiMessage midiMsg = track[i].get(t).getMessage();
                long tick = track[i].get(t).getTick();

                if (midiMsg instanceof ShortMessage) {
                    ShortMessage shortMsg = (ShortMessage) midiMsg;
                    
                    int ch = shortMsg.getChannel();
                    int co = shortMsg.getCommand();
                    int p = shortMsg.getData1();
                    int v = shortMsg.getData2();

                    // A NOTE_ON with velocity 0 counts as a note-off, so it is routed to the next
                    // branch.
                    if (co == NOTE_ON && v > 0) {
                        timeChangeList.tickToMeasurePos(tick);

                        tempNotes.add(new MidiNote(tick, i, ch, p, v));

                    } else if ( co == NOTE_OFF || (co == NOTE_ON && v == 0)) {

                        Iterator<MidiNote> it = tempNotes.iterator();
                        while (it.hasNext()) {
                            MidiNote midiNote = it.next();
                            // Note-offs match the first pending note for which setOff returns
                            // true, searched in order of note-on. Overlapping notes with the same
                            // pitch are therefore closed oldest first. Notes that never get a
                            // note-off stay in tempNotes and are dropped.
                            if (midiNote.setOff(tick, i, ch, p, v))
                            {
                                myNotes.add(midiNote);
                                // Removing from the stack while iterating is only allowed because
                                // of the break right after it; without the break the iterator
                                // would throw ConcurrentModificationException.
                                tempNotes.remove(midiNote);
                                break;
                            }
                        }

                    } else if (co == PROGRAM_CHANGE) {
                        instrChangeList.addInstrChange(tick, p, ch);
                    }

                } else if (midiMsg instanceof MetaMessage) {
                    
                    MetaMessage metaMsg = (MetaMessage) midiMsg;
                    int type = metaMsg.getType();
                    if (type == TIME_SIG) {
                        // Sometimes multiple Time Signatures are added at the same Position. Only add the last ones.
                        if (tick >= lastTimeEvent && tick < (lastTimeEvent+500)) {
                            timeChangeList.removeLastEntry();
                        }
                        timeChangeList.addMetaEvent(tick, metaMsg);
                        lastTimeEvent = tick;
                    }

                    if (type == KEY_SIG) {
                        // Sometimes multiple Key Signatures are added at the same Position. Only add the last ones.
                        if (tick >= lastKeyEvent && tick < (lastKeyEvent+500)) {
                            keyChangeList.removeLastEntry();
                        }
                        keyChangeList.addMetaEvent(tick, metaMsg);
                        lastKeyEvent = tick;
                    }

                    if (type == TEMPO_CHANGE) {
                        long tempoInMPQ = Tool.byteArrayToInt(metaMsg.getData());
                        long[] thisEvent = {tick, tempoInMPQ};
                        this.tempoChangeList.add(thisEvent);
                    }
                }

                // maxTick covers every event on every track, not just notes. This includes the
                // end-of-track meta events.
                if (tick > maxTick) {
                    maxTick = tick;
                }

            }
        }

        midiNotes = myNotes.toArray(new MidiNote[myNotes.size()]);
    }


    private void setMeasureData()
    {
        maxMeasure = 0;

        for (int i = 0; i < midiNotes.length ; i++)
        {
            long startTick = midiNotes[i].start;
            long endTick = midiNotes[i].start + midiNotes[i].duration;

            int[] measStart =   timeChangeList.tickToMeasurePos(startTick);
            int[] measEnd =     timeChangeList.tickToMeasurePos(endTick);
            float relStart =    timeChangeList.tickToRelMeasure(startTick);
            float relEnd =      timeChangeList.tickToRelMeasure(endTick);

            if (maxMeasure <= measEnd[0]) maxMeasure = measEnd[0];
            midiNotes[i].setMeasureInfo(measStart, measEnd, relStart, relEnd);
        }
    }


    private void setTimeData()
    {
        for (int i = 0; i < this.midiNotes.length ; i++)
        {
            float startSec = this.tickToSeconds(midiNotes[i].start);
            float endSec = this.tickToSeconds(midiNotes[i].start + midiNotes[i].duration);
            this.midiNotes[i].setSecInfo(startSec, endSec);
        }
    }


    /**
     * Returns tick number based on microseconds.
     * Uses the tempo of the preceding tempo event.
     */
    public long MicrosecondToTick(long ms)
    {
        int cand = 0;
        for (int i = 0; i < myTempoChanges.length; i++)
        {
            long thisMicroseconds = myTempoChanges[i][2];
            if (thisMicroseconds > myTempoChanges[cand][2] && thisMicroseconds <= ms) cand = i;
        }
        long[] myTC = myTempoChanges[cand];

        // Interpolates from the newest tempo event at or before ms, using that event's tempo. A
        // time before every event falls back to index 0 and gives a result below that event's
        // tick.
        return (myTC[0] + pureMicrosecondToTick(ms - myTC[2], myTC[1]));
    }


    /**
     * Returns tick number based on seconds.
     */
    public long secondToTicks(double second)
    {
        return this.MicrosecondToTick(Math.round(second*1000000.0));
    }


    /**
     * Returns microseconds based on tick number using the tempo of the
     * preceding tempo event.
     */
    public long tickToMicrosecond(long tick)
    {
        int cand = 0;
        for (int i = 0; i < myTempoChanges.length; i++)
        {
            long tcTick = myTempoChanges[i][0];
            // Picks the latest tempo event whose tick is at or before the given tick. The strict
            // '>' keeps the first of several events on the same tick.
            if (tick >= tcTick && tcTick > myTempoChanges[cand][0]) cand = i;
        }

        long[] myTC = myTempoChanges[cand];

        return (myTC[2] + pureTickToMicrosecond(tick - myTC[0], myTC[1]));
    }


    /**
     * Returns seconds based on tick number using the tempo of the
     * preceding tempo event.
     */
    public float tickToSeconds(long tick)
    {
        return this.tickToMicrosecond(tick)/1000000.0f;
    }


    /**
     * Get an easily readable list of time events.
     */
    private void prepareTickToMicrosecond()
    {
        // Assumes tempoChangeList is in tick order, which holds only for tempo events read from a
        // single track in order. Until the first tempo event, or in a file without one, the MIDI
        // default of 500000 MPQ (120 bpm) holds.
        if (tempoChangeList.isEmpty() || tempoChangeList.get(0)[0] > 0)
            tempoChangeList.add(0, new long[] {0, 500000});
        long[][] tempList = this.getTempoChanges();
        this.myTempoChanges = new long[tempList.length][3];

        long tpltc = 0;
        long mspltc = 0;
        long lastTempo = 500000;

        for (int i = 0; i < myTempoChanges.length; i++)
        {
            long thisTick = tempList[i][0];
            long thisTempo = tempList[i][1];
            // Each event's absolute time is the previous event's time plus the gap in ticks at the
            // previous tempo. Example at 480 tpb and 500000 MPQ: an event at tick 960 lands at
            // 1000000 microseconds.
            long thisMs = (mspltc + pureTickToMicrosecond(thisTick - tpltc, lastTempo));

            tpltc = thisTick;
            mspltc = thisMs;
            lastTempo = thisTempo;

             //event: [tick, Tempo (in MPQ), microseconds at the event]
            this.myTempoChanges[i][0] = thisTick;
            this.myTempoChanges[i][1] = thisTempo;
            this.myTempoChanges[i][2] = thisMs;
        }
    }


    /**
     * Helper function. Use tickToMicrosecond or tickToSeconds for exporting.
     */
    private long pureTickToMicrosecond(long tick, long mpq)
    {
        return Math.round(tick*this.computeTickSize(mpq));
    }


    /**
     * Helper function. Use MicrosecondToTick or secondToTicks for exporting.
     */
    private long pureMicrosecondToTick(long ms, long mpq)
    {
        return Math.round(ms / this.computeTickSize(mpq));
    }


    /**
     * Compute length of a tick in microseconds.
     */
    public double computeTickSize(long mpq)
    {
        if (mpq < 1) {
            System.err.println("Error: Cannot compute tick size for mpq=0.");
            // A zero or negative tempo would divide by zero in mpq_to_bpm. Returning 1 makes one
            // tick count as one microsecond instead of throwing.
            return 1;
        }

        // The tempo is kept as a fraction: 700000 MPQ gives 85.71 bpm.
        double bpm = 60000000.0 / mpq;
        float divisionType = this.seq.getDivisionType();
        int resolution = this.seq.getResolution();

        double framesPerSecond;
        if (divisionType == Sequence.PPQ) {
            // For PPQ, ticks per second = resolution * bpm/60. Example: 480 tpb at 120 bpm gives
            // 960 ticks/s, so each tick is about 1041.67 microseconds. For SMPTE, resolution is
            // ticks per frame and the tempo does not matter.
            framesPerSecond = bpm * 1.0 / 60;
        } else {
            if (divisionType == Sequence.SMPTE_24) {
                framesPerSecond = 24.0;
            } else if (divisionType == Sequence.SMPTE_25) {
                framesPerSecond = 25.0;
            } else if (divisionType == Sequence.SMPTE_30) {
                framesPerSecond = 30.0;
            } else framesPerSecond= 29.97;
        }
        double ticksPerSecond = resolution * framesPerSecond;
        double tickSize = 1000000.0 / ticksPerSecond;

        return tickSize;
    }


    public static int mpq_to_bpm(long mpq)
    {
        return (int) (60000000 / mpq);
    }


    /**
     * Convert from bpm to mpq.
     *
     * @param bpm beats per minute
     * @return microseconds per quarter note
     */
    public static long bpm_to_mpq(int bpm)
    {
        return (60000000/bpm);
    }


    public static long computeTempo(long ticks, long microseconds, int resolution)
    {
        // This inverts computeTickSize for PPQ. Example: 480 ticks spanning 500000 microseconds at
        // 480 tpb gives 500000 MPQ. ticks == 0 results in division by zero in the doubles.
        double tickSize = microseconds * 1.0 / ticks;
        double ticksPerSecond = 1000000.0 / tickSize;
        double framesPerSecond = ticksPerSecond / resolution;
        double bpm = framesPerSecond * 60;
        long mpq = Math.round( 60000000.0 / bpm );
        return mpq;
    }


    public long computeTempo(long ticks, long microseconds)
    {
        return computeTempo(ticks, microseconds, this.seq.getResolution());
    }


    public Sequence getSequence()
    {
        return this.seq;
    }


    /**
     * Export current notes to a file
     * @param filename String
     */
    public void export(String filename) throws IOException
    {
        this.export(filename, 0, this.maxTick);
    }


    public void export(String filename, long minTick, long maxTick) throws IOException
    {
        // A maxMeasure of 0 also happens when all notes really fall in measure 0, so the measure
        // data is then recomputed again.
        if (this.maxMeasure == 0) this.setMeasureData();

        FileWriter fw = new FileWriter(filename, false);
        StringBuilder strBuf = new StringBuilder("");

        for (int i=0; i<this.midiNotes.length; i++)
        {
            if ((this.midiNotes[i].start >= minTick) && ((this.midiNotes[i].start+this.midiNotes[i].duration) <= maxTick))
            {
                // One tab-separated line per note: pitch, start, duration, then measure, bim, beat
                // and relative position for both the start and the end.
                strBuf.append(midiNotes[i].pitch).append("\t").append(midiNotes[i].start).append("\t").append(midiNotes[i].duration).append("\t").append(midiNotes[i].measStart).append("\t").append(midiNotes[i].bimStart).append("\t").append(midiNotes[i].beatStart).append("\t").append(midiNotes[i].relStart).append("\t").append(midiNotes[i].measEnd).append("\t").append(midiNotes[i].bimEnd).append("\t").append(midiNotes[i].beatEnd).append("\t").append(midiNotes[i].relEnd).append("\n");
            }
        }
        try {
            fw.write(strBuf.toString());
        } finally {
            fw.close();
        }
    }
}
