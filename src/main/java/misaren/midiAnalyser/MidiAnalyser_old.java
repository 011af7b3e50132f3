/*
 * Loads a MIDI file into a Sequence and a MidiContent, then returns note, instrument and
 * key-signature data as plain arrays whose times are converted from ticks to microseconds. A
 * separate editing path builds a new single-track sequence: editSequence must be called first,
 * then notes, tempo and key meta events are appended to that track, and exportMidiData writes it
 * out. The same object is passed to BeatDetector_old for rhythm analysis.
 */
package misaren.midiAnalyser;

import misaren.rhythmicAnalysis.BeatDetector_old;
import misaren.util.Tool;

import java.io.File;
import java.io.IOException;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

public class MidiAnalyser_old {
    public String filename;
    private Sequence originalSeq;
    private MidiContent myContent;
    private File myFile;
    private long[][] myTempoChanges;
    private Sequence editedSeq;
    private Track myTrack;
    private boolean editing;
    
    /**
     * Failures are logged and then rethrown, so a caller never receives a half-built analyser;
     * tempo changes are read once here and cached.
     */
    public MidiAnalyser_old(String file) throws InvalidMidiDataException, IOException {
        try {
            this.filename = file;
            this.myFile = new File(filename);
            this.originalSeq = MidiSystem.getSequence(myFile);
            this.myContent = new MidiContent(originalSeq, filename);
            this.myTempoChanges = myContent.getTempoChanges();
        } catch (InvalidMidiDataException ex) {
            System.err.println("Error: Invalid MidiData in file " + this.filename);
            throw ex;
        } catch (IOException ex) {
            System.err.println("I/O Error occured while trying to open " + this.filename);
            throw ex;
        }
        
    }
    
    public static void main(String[] args) throws InvalidMidiDataException, IOException {
        String filename = "W:/music/mond_1.mid";
        MidiAnalyser_old myAnalyser = new MidiAnalyser_old(filename);
        myAnalyser.myContent.printInfo(System.out);
        myAnalyser.myContent.printNotesInfo(System.out);
        
        myAnalyser.getBeatDetector().run();
        System.exit(0);
        
    }
    
    // Speichert aktive (true) oder inaktive Instrumente (false) der MIDI-Datei.
    // Erste Dimension: 128 MIDI-Instrumente, zweite Dimension: Frames.
    // Hier wird die Laenge in Frames angegeben, nicht in MIDI-Ticks
    public boolean[][] getInstrumentData(int nFrames) {
        // factor is microseconds per frame, dividing by nFrames-1 so the last frame falls on the
        // sequence end; e.g. a length of 1,000,000 with 11 frames gives 100,000, so a note from
        // 150,000 to 320,000 marks frames 1 through 3.
        boolean[][] export = new boolean[128][nFrames];
        double factor = (originalSeq.getMicrosecondLength() * 1.0 / (nFrames-1));
        MidiNote[] myNotes = myContent.getMidiNotes();
        MidiInstrChange myInstrChange = myContent.getInstrChange();
        for (int i = 0; i < myNotes.length; i++) {
            long thisTick = myNotes[i].start;
            int thisChan = myNotes[i].channel;
            // The instrument is looked up at the note's start tick on its channel, so a program
            // change during a held note does not affect it.
            int thisInstr = myInstrChange.getActualInstr(thisTick, thisChan);
            long startMicSec = myContent.tickToMicrosecond(myNotes[i].start);
            long endMicSec = myContent.tickToMicrosecond(myNotes[i].start + myNotes[i].duration);
            int startFrame = (int) Math.floor((startMicSec / factor));
            int endFrame = (int) Math.floor((endMicSec / factor));
            // The frame range includes both the start and end frame.
            for (int f = startFrame; f <= endFrame; f++) {
                export[thisInstr][f] = true;
            }
        }
        
        return export;
    }
    
    public long[][] getInstrChange() {
        long[][] export = myContent.getInstrChange().getAllEvents();
        // The time column is converted from ticks to microseconds, as in getKeySignatures.
        for (int i = 0; i < export.length; i++) {
            export[i][0] = myContent.tickToMicrosecond(export[i][0]);
        }
        return export;
    }
    
    public long[][] getMidiNotes() {
        MidiNote[] myNotes = myContent.getMidiNotes();
        // Columns per note: 0 start, 1 duration, 2 end (all in microseconds), 3 note-on velocity,
        // 4 channel, 5 pitch.
        long[][] export = new long[myNotes.length][6];
        for (int noteIdx = 0; noteIdx < myNotes.length; noteIdx++) {
            MidiNote myMidiNote = myNotes[noteIdx];
            export[noteIdx][0] = myContent.tickToMicrosecond(myMidiNote.start);
            export[noteIdx][2] = myContent.tickToMicrosecond(myMidiNote.start + myMidiNote.duration);
            // Duration is taken from the two converted times rather than the tick duration, so
            // tempo changes inside the note are reflected.
            export[noteIdx][1] = export[noteIdx][2] - export[noteIdx][0]; // Dauer
            export[noteIdx][3] = myMidiNote.velOn; // Lautstaerke
            export[noteIdx][4] = myMidiNote.channel; // Kanal
            export[noteIdx][5] = myMidiNote.pitch; // Pitch
        }
        return export;
    }
    
    public long[][] getTempoChanges() {
        // Unlike the other getters, times here are left as MidiContent returned them, and the
        // cached array itself is returned.
        return myTempoChanges;
    }
    
    public long[][] getKeySignatures() {
        MidiKeyChange keyChangeList = myContent.getKeyChange();
        long[][] export = keyChangeList.getAllEventsAsTable();
        for (int i = 0; i < export.length; i++) {
            // Ticks are overwritten in place with microseconds.
            export[i][0] = myContent.tickToMicrosecond(export[i][0]);
        }
        
        return export;
    }
    
    public MidiContent getMidiContent() {
        return myContent;
    }
    
    public void editSequence(int resolution) {
        try {
            // resolution is ticks per quarter note; on failure the method returns before touching
            // the track or the editing flag.
            this.editedSeq = new Sequence(Sequence.PPQ, resolution);
        } catch (InvalidMidiDataException imde) {
            System.err.println(imde.getMessage());
            return;
        }
        
       // Each call replaces the previous edited sequence and track.
       this.myTrack = editedSeq.createTrack();
        this.editing = true;
    }
    
    public void editSequence() {
        editSequence(960);
    }
    
    public void addNote(int channel, int pitch, int startVel, int endVel, long start, long duration) throws InvalidMidiDataException {
        // Ticks are in the edited sequence's resolution, not the original file's.
        long end = start + duration;
        addMidiEvent(start, ShortMessage.NOTE_ON, channel, pitch, startVel);
        addMidiEvent(end, ShortMessage.NOTE_OFF, channel, pitch, endVel);
    }
    
    public void addMidiEvent(long tick, int cmd, int ch, int val1, int val2) throws InvalidMidiDataException {
        // Without an open edit the event is dropped with a message instead of an exception.
        if (!editing) {
            System.err.println("Error: No sequence opened for editing. Call editSequence() first.");
            return;
        }
        
        ShortMessage myMidiMsg = new ShortMessage();
        myMidiMsg.setMessage(cmd, ch, val1, val2);
        myTrack.add(new MidiEvent(myMidiMsg, tick));
    }
    
    public void addMidiEvent(long tick, MidiMessage message) {
        // Relies on editSequence having created myTrack; there is no editing check here.
        myTrack.add(new MidiEvent(message, tick));
    }
    
    public void setTempoInBPM(long tick, int bpm) throws InvalidMidiDataException {
        // Berechne Zeit Mikrosekunden pro Viertelnote (MPQ) aus BPM
        int mpq = (60 * 1000 * 1000) / bpm;
        this.setTempoInMPQ(tick, mpq);
    }
    
    public void setTempoInMPQ(long tick, int mpq) throws InvalidMidiDataException {
        // Before editSequence the call does nothing.
        if (myTrack != null) {
            MetaMessage myMidiMsg = new MetaMessage();
            byte[] mpqByte = Tool.intToByteArray(mpq);
            // A tempo meta event carries three data bytes.
            myMidiMsg.setMessage(MidiContent.TEMPO_CHANGE, mpqByte, 3);
            this.addMidiEvent(tick, myMidiMsg);
        }
    }
    
    // Signatur: z.B. setKeySignature(0, 0, 0) fuer C-Dur
    
    public void setKeySignature(long tick, int vorz, int scale) throws InvalidMidiDataException {
        if (myTrack != null) {
            MetaMessage myMidiMsg = new MetaMessage();
            byte[] keyByte = new byte[2];
            // The first byte is the signed count of sharps (positive) or flats (negative), the
            // second 0 for major and 1 for minor, per the MIDI key signature event.
            keyByte[0] = (byte) vorz;
            keyByte[1] = (byte) scale;
            myMidiMsg.setMessage(MidiContent.KEY_SIG, keyByte, 2);
            this.addMidiEvent(tick, myMidiMsg);
        }
    }
    
    public final BeatDetector_old getBeatDetector() {
        // A new detector is built on every call.
        return new BeatDetector_old(this);
    }
    
    // Hilfsfunktion zum Exportieren. D.h. speichere bearbeitete Sequenz in einer MIDI-Datei.
    public void exportMidiData(String filename) {
        // Only an edited sequence can be exported; it is written as file type 0, matching its
        // single track.
        if (!editing) {
            System.err.println("Error: No edited sequence.");
            return;
        }
        
        File out = new File(filename);
        MidiFileWriter fw = new MidiFileWriter();
        try {
            fw.write(editedSeq, 0, out);
        } catch (IOException ex) {
            // Write errors are logged and not rethrown, so the caller cannot tell whether the file
            // was written.
            System.err.println("An error occured while exporting MIDI file.");
        }
    }
    
    
    public Sequence getOriginalSequence() {
        return originalSeq;
    }
    
    /**
     * Null until editSequence has succeeded.
     */
    public Sequence getEditedSequence() {
        return editedSeq;
    }
    
}
