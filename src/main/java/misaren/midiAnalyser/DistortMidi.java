package misaren.midiAnalyser;

import java.io.File;
import java.io.IOException;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;

public class DistortMidi {
    public MidiEditor editor;      // reference to used editor
    public MidiContent content_old, // MidiContent of original sequence (before editing)
            content_new;           // MidiContent of edited sequence
    
    /**
     * Distorts the tempo of a midi file given through its filename (depending on second parameter)
     * @param filename      Full path of the MIDI file to be distorted
     * @param secDistort    Shortest length in seconds after which local distortion is applied (must be < length of song)
     * @param maxDistort    The highest maximum value of distortion in positive direction. (-maxDistort will applied
     * 						locally as well)
     */
    public DistortMidi(String filename, int secDistort, double maxDistort) {
    	this(filename, secDistort, (float) maxDistort, 1f);
    }
    
    /**
     * Distorts the tempo of a midi file given through its filename (depending on second parameter)
     * @param filename      Full path of the MIDI file to be distorted
     * @param secDistort    Shortest length in seconds after which local distortion is applied (must be < length of song)
     * @param maxDistort    The highest maximum value of distortion in positive direction. (-maxDistort will applied
     * 						locally as well)
     */    
    public DistortMidi(String filename, int secDistort, float maxDistort) {
    	this(filename, secDistort, maxDistort, 1f);
    }
    
    public DistortMidi(String filename, int secDistort, float maxDistort, float downbeat) {
    	Sequence originalSeq = null;
            try {
                File myFile = new File(filename);
                originalSeq = MidiSystem.getSequence(myFile);
                content_old = new MidiContent(originalSeq);
                editor = new MidiEditor(originalSeq, content_old.getTicksPerBeat());
            } catch (InvalidMidiDataException ex) {
                System.err.println("Error: Invalid MidiData in file " + filename);
                // Loading errors end the process, since everything below needs content_old and
                // editor.
                System.exit(1);
            } catch (IOException ex) {
                System.err.println("I/O Error occured while trying to open " + filename);
                System.exit(1);
            }
            long[][] tempo = content_old.getTempoChanges();
            float maxSec = content_old.getMaxSec();
            long maxTick = content_old.getMaxTick();
            // Converts the distortion period from seconds to ticks as a uniform average over the
            // whole piece, ignoring local tempo; e.g. 10 s in a 100 s piece of 48000 ticks gives
            // 4800 ticks. If secDistort is zero, or so small that this rounds to zero, the loop
            // below divides by zero.
            long tickDistort = Math.round(secDistort * maxTick / maxSec);
            // The first tempo entry's value is taken as the base tempo that all distorted tempi
            // are scaled from.
            int mainTempo = (int)tempo[0][1];
            editor.useOriginalSequence();
            Sequence editSeq = editor.getEditedSequence();
            // remove all existing tempo change meta events
            MidiSequence.removeAllMidiEvents(editSeq, MidiContent.TEMPO_CHANGE);
            // The tempo cycles in a four-step pattern per period: base, base*(1+maxDistort), base,
            // base*(1-maxDistort). Any remainder shorter than one period past the last whole
            // period keeps the last tempo set.
            for (int t = 0; t < content_old.getMaxTick()/tickDistort; t++) {
                long tick = Math.round(tickDistort*t);
                int newTempo;
                int tc = t %4;
                if (tc==1) {
                	newTempo = (int)((1f+maxDistort)*mainTempo);
                } else if (tc == 3) {
                	newTempo = (int)((1f-maxDistort)*mainTempo);
                } else {
                	newTempo = mainTempo;
                }
                
                editor.addTempoChange(tick, newTempo);
            }
            content_new = new MidiContent(editor.getEditedSequence());
            content_new.printTempoChangeList(System.out);
            // The output name inserts ten times maxDistort, rounded; e.g. song.mid with 0.25
            // becomes song_3_distort.mid.
            editor.exportMidiData(filename.replace(".mid","_") + Math.round(maxDistort*10f) + "_distort.mid");
            
    }
    
    public static void main(String[] args) {
        String filename;
        if (args.length == 0) {
        	filename = "freude-simple-acc.mid";
        } else {
            filename = args[0];
        }
        new DistortMidi(filename, 10, 0.25f);
    }
    /**
     * Returns a random float value
     * @param min   The lower bound of the value
     * @param max   The upper bound of the value
     * @return      A random float between min and max
     */
    public static float randomFloat(float min, float max) {
        double diff = (max-min)*Math.random();
        
        return (float) (min+diff);
    }
}
