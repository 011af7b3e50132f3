/*
 * Quantizes the notes of a MIDI piece to a tempo map estimated from the notes themselves, then
 * writes the result as a new MIDI file. run() sets the window size and calls init, setOnsetPos,
 * setLocalTempi and writeNewMidi in that order, each filling fields the next one reads. Note times
 * arrive in microseconds and become a millisecond onset-strength timeline, which is cut into
 * half-overlapping windows, each a LocalRhythm_old with its own tempo and tatum. For each
 * timestamp, quantization picks the window with the strongest tatum value there and lets it
 * convert milliseconds to ticks; the shared analyser serves as both source and output sequence.
 */
package misaren.rhythmicAnalysis;

import misaren.midiAnalyser.MidiAnalyser_old;
import misaren.midiAnalyser.MidiContent;
import misaren.util.Tool;

import java.io.PrintStream;

import javax.sound.midi.InvalidMidiDataException;

public class BeatDetector_old {

    private MidiAnalyser_old myMidiAnalyser;
    private double[][] midi_data;
    private long[][] midi_notes;
    private double[] midi_time, start, duration, noteEnd, velocity;
    public LocalRhythm_old[] midiWindows;
    /**
     * Tempo bounds in BPM; setLocalTempi turns them into beat periods in milliseconds that bound
     * the autocorrelation lags.
     */
    private int slowestTempo = 30, fastestTempo = 500;
    private int winsize, hopsize, totallength;
    /**
     * Ticks per quarter note for the rewritten sequence, passed to editSequence before any events
     * are added.
     */
    private int resolution = 960;
    PrintStream status = System.out;

    //*********** Constructor ***********\\
    public BeatDetector_old(MidiAnalyser_old midiAnalyser) {
        myMidiAnalyser = midiAnalyser;
    }

    //*********** Methods ***********\\
    public void run() {
        run(4096);
    }

    public void run(int winsize) {
        this.winsize = winsize;
        // Windows overlap by half; getLocalPulse relies on this hop to find the windows covering a
        // timestamp.
        hopsize = winsize/2;

        init();
        setOnsetPos();
        setLocalTempi();

        try {
            String filename = myMidiAnalyser.filename;
            // Inserts _quant before the extension, so song.mid is written as song_quant.mid.
            String pureName = filename.substring(0, filename.lastIndexOf("."));
            String fileEnd = filename.substring(filename.lastIndexOf("."));

            writeNewMidi(pureName+"_quant"+fileEnd);
        } catch (InvalidMidiDataException ex) {
            System.err.println(ex.getMessage());
        }
        status.println("Exit program.");
    }

    private void init() {
        status.print("BeatDetector: Initialize... ");
        midi_notes = myMidiAnalyser.getMidiNotes();
        // Columns 0 to 3 of each note row are start, duration, end and velocity; the raw long rows
        // are kept because writeNewMidi reads them again.
        midi_data = Tool.long2double(midi_notes);
        start = Tool.get2ndDim(midi_data, 0);
        duration = Tool.get2ndDim(midi_data, 1);
        noteEnd = Tool.get2ndDim(midi_data, 2);
        velocity = Tool.get2ndDim(midi_data, 3);
        
        status.println("done.");
    }

    private void setOnsetPos() {
        status.print("BeatDetector: Getting Onset positions... ");
        double mean_duration = Tool.mean(duration);
        double max_duration = Tool.max(duration);
        
        // Timeline bins are milliseconds, since note times are divided by 1000; the extra bin
        // leaves room for a note ending at the maximum.
        totallength = (int)Math.ceil(Tool.max(noteEnd)/1000)+1;
        midi_time = new double[totallength];
        
        for (int i=0; i<start.length; i++) {
            int idx = (int)Math.round(start[i] / 1000);
            // Each onset scores up to 0.75 from velocity plus a duration term capped at 1.25 times
            // the mean duration, so a few very long notes cannot dominate; simultaneous onsets add
            // up in one bin.
            double myScore = 0.75*velocity[i]/127 + Math.min(mean_duration * 1.25, duration[i]) / max_duration;
            midi_time[idx] += myScore;
        }
        midi_time = meanFilt(midi_time, 2);
        status.println("done.");
    }

    /**
     * Smooths the input in place with a weighted mean filter and scales it to a maximum of 10.
     * @param input
     * @param filterwidth
     * @return
     */
    private double[] meanFilt(double[] input, int filterwidth) {
        int il = input.length;
        double[] filter = new double[il];
        
        // A bin only takes neighbours j < min(filterwidth, i, il-1-i), so the two bins at each end
        // get no filter term. With filterwidth 2, [0,0,0,4,0,0,0] becomes [0,0,2,4,2,0,0] and
        // then, scaled to a maximum of 10, [0,0,5,10,5,0,0].
        for (int i = 0; i<il; i++)
            for (int j=1; j<Math.min(filterwidth, Math.min(i-0,il-1-i)); j++)
                filter[i] += 1./(j+1) * (input[i+j] + input[i-j]);
        
        // filter was computed entirely from the unmodified input, so adding it only now keeps
        // earlier sums from feeding into later ones.
        for (int mt = 0; mt<il; mt++)
            input[mt] += filter[mt];
        
        double maxValue = Tool.max(input);
        for (int i = 0; i<input.length; i++)
            input[i] = input[i]/maxValue*10;
        
        return input;
    }

    public double[] getTimeline() {
        return midi_time;
    }
    
    private void setLocalTempi() {
        status.print("BeatDetector: Estimating Tempo... \n ");
        int ratio_bpm_ppq = 60000;
        int currentTempo = 0;
        // 60000 ms per minute divided by BPM gives the beat period: 500 BPM gives 120 ms and 30
        // BPM gives 2000 ms, the lag range searched.
        int fastestTempoPPQ = Math.round(ratio_bpm_ppq * 1f/fastestTempo);
        int slowestTempoPPQ = Math.round(ratio_bpm_ppq * 1f/slowestTempo);
        
        // For example, totallength 10000, winsize 4096 and hopsize 2048 give ceil(7952/2048) = 4
        // windows; a piece shorter than winsize - hopsize gets one window.
        int nWindow = Math.max(1, (int)Math.ceil(1.*(totallength - winsize + hopsize)/hopsize));
        int nFeatures = (int)Math.ceil(1.*ratio_bpm_ppq/slowestTempo);
        float[] autocorr = new float[nFeatures];
        midiWindows = new LocalRhythm_old[nWindow];
        
        for (int frame=0; frame<nWindow; frame++) {
            // Both bounds are clamped to the last bin, so trailing windows shrink instead of
            // reading past the timeline.
            int startFrame = Math.min(frame*hopsize,midi_time.length-1);
            int endFrame = Math.min(startFrame+winsize,midi_time.length-1);
            double[] myRange = new double[endFrame-startFrame];
            System.arraycopy(midi_time, startFrame, myRange, 0, endFrame-startFrame);
            autocorr = Tool.autocorrelation(myRange, fastestTempoPPQ, slowestTempoPPQ);
            
            // get Tempo and Tatum information for the current LocalRhythm object
            midiWindows[frame] = new LocalRhythm_old(myRange, autocorr, startFrame, endFrame);
            // The previous window's tempo is passed in (0 for the first window) and the result is
            // carried forward to the next one.
            currentTempo = midiWindows[frame].estimateLocalTempo(currentTempo);
            midiWindows[frame].estimateLocalTatum();
            midiWindows[frame].setLocalRhythm();
            
            // connect LocalRhythm objects
            if (frame>0)
                midiWindows[frame].connect(midiWindows[frame-1]);
            
            status.println(midiWindows[frame]);
        }
        status.println(" done.");
    }

    public int[][] getLocalTempi() {
        // Each row holds a window's tempo, start and end.
        int[][] output = new int[midiWindows.length][3];
        for (int i=0; i<output.length; i++) {
            output[i][0] = midiWindows[i].tempo;
            output[i][1] = midiWindows[i].start;
            output[i][2] = midiWindows[i].end;
        }
        return output;
    }
    
    public float[][] getTempoEstimations() {
        float[][] output = new float[midiWindows.length][midiWindows[0].autocorr.length];
        for (int i=0; i<output.length; i++) {
            output[i] = Tool.newEmptyFloat(midiWindows[0].autocorr.length);
            System.arraycopy(midiWindows[i].autocorr, 0, output[i], 0, midiWindows[i].autocorr.length);
        }
        return output;
    }

    //*********** quantHelper ***********\\
    /**
     * Get the corresponding LocalRhythm window for a specific time (ms)
     * @param timestamp in milliseconds
     * @return index of the window
     */
    private int getLocalPulse(long timestamp) {
        // quick-select potential windows
        int firstLocal = Math.max(0,  (int)Math.ceil((timestamp-winsize)/hopsize));
        // Windows whose span could contain the timestamp lie between these indices; with winsize
        // 4096 and hopsize 2048, 5000 ms gives windows 0 to 2.
        int lastLocal = Math.min(midiWindows.length-1,  (int)Math.floor(timestamp/hopsize));
        
        // Past the last window, the range collapses to that window alone.
        if (firstLocal > lastLocal)
            firstLocal = lastLocal;

        float[] score = Tool.newEmptyFloat(lastLocal - firstLocal + 1);
        // select window
        for (int i=firstLocal; i<=lastLocal; i++) {
            LocalRhythm_old myWin = midiWindows[i];
            
            long startPos = myWin.getStartTime();
            int actPos = (int)(timestamp - startPos);

            // A window not covering the timestamp scores 0, so it cannot beat a covering window
            // with a positive tatum value.
            if (actPos >= 0 && actPos < myWin.getLocalTatum().length)
                score[i-firstLocal] = myWin.getLocalTatum()[actPos];
            else
                score[i-firstLocal] = 0;
        }

        int maxScoreIdx = Tool.getIndexOfMax(score);
         
        return maxScoreIdx + firstLocal;
    }

    private long quant_µsToTick(long µs) {
        // Timestamps reach here in microseconds and are reduced to the millisecond timeline before
        // a window is chosen.
        long ms = µs / 1000;
        int myWin = getLocalPulse(ms);
        return midiWindows[myWin].quantizeTick(ms);
    }

    private long[] quantizeNoteToTick(long noteStart, long noteEnd) {
        return new long[] {
            quant_µsToTick(noteStart),
            quant_µsToTick(noteEnd) };
    }
        
    public void writeNewMidi(String filename) throws InvalidMidiDataException {
        // The sequence is re-edited at the new resolution before key signatures and program
        // changes are read and before any events are added.
        myMidiAnalyser.editSequence(resolution);
        long[][] keySigs = myMidiAnalyser.getKeySignatures();
        long[][] myInst = myMidiAnalyser.getInstrChange();
        status.print("BeatDetector: Quantize MidiEvents... ");
        long[] startTick = new long[midi_notes.length];
        long[] endTick = new long[midi_notes.length];
        int firstNoteIdx = 0;
        
        for (int i = 0; i < midi_notes.length; i++) {
            long[] temp = quantizeNoteToTick(
                    midi_notes[i][0],
                    midi_notes[i][2]);
            startTick[i] = temp[0];
            endTick[i] = temp[1];
            // note preparation
            if (startTick[i] < startTick[firstNoteIdx])
                firstNoteIdx = i;
        }
        // The earliest quantized onset becomes tick 0; every note, key signature, program change
        // and tempo event is shifted back by it and clamped at 0.
        long tickBias = startTick[firstNoteIdx];
        // start writing
        for (int i = 0; i < midi_notes.length; i++) {
            long temp[] = midi_notes[i];
            long newStartTick = Math.max(0, startTick[i] - tickBias);
            // At least one tick, so notes whose start and end quantize to the same tick still
            // sound.
            long  durationTicks = Math.max(1, endTick[i] - startTick[i]);
            myMidiAnalyser.addNote((int) temp[4], (int) temp[5], (int) temp[3], 0x5C, newStartTick, durationTicks);
        }

        // copy KeySigs
        long newTick;
        for (int i=0; i<keySigs.length; i++) {
            newTick = Math.max(quant_µsToTick(keySigs[i][0])-tickBias,0);
            myMidiAnalyser.setKeySignature(newTick, (int)keySigs[i][1], (int)keySigs[i][2]);
        }
        
        for (int i=0; i<myInst.length; i++) {
            newTick = Math.max(quant_µsToTick(myInst[i][0])-tickBias,0);
            myMidiAnalyser.addMidiEvent(newTick, MidiContent.PROGRAM_CHANGE, (int)myInst[i][2], (int)myInst[i][1], 0);
        }

        // set new tempo
        int thisTempo;
        long thisPos;
        // Window tempos are beat periods in ms, so 500 is 120 BPM and 60000 / thisTempo converts
        // back with truncation, e.g. 700 to 85; starting at 500 means a first window at 500 adds
        // no tempo event.
        int oldTempo = 500;
        for (int i=0; i<midiWindows.length; i++) {
            thisTempo = midiWindows[i].tempo;
            thisPos = midiWindows[i].gitTick;
            
            // A tempo event is written only where the tempo differs from the previous window,
            // placed at that window's gitTick minus the bias.
            if (thisTempo != oldTempo) {
                long tick = Math.max(0, thisPos-tickBias);
                myMidiAnalyser.setTempoInBPM(tick, 60000 / thisTempo);
            }
            oldTempo = thisTempo;
        }
        status.println("done.");

        status.print("Exporting MIDI data to " + filename + "... ");
        myMidiAnalyser.exportMidiData(filename);
        status.println("done.");
    }
}
