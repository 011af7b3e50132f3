/*
 * Builds a pitch-class-by-frame profile: each note off channel 9 adds its note-on velocity to bin
 * pitch mod 12 in every feature frame it covers.
 */
package misaren.features;

import misaren.midiAnalyser.MidiContent;
import misaren.midiAnalyser.MidiNote;

/**
 * Pitch feature folded to the 12 pitch classes (C=0 .. B=11).
 */
public class Chroma extends FeatureSequence
{
    public Chroma(MidiContent myContent, int featureRate)
    {
        super(12, myContent.getMaxSec(),featureRate);
        MidiNote[] myNotes = myContent.getMidiNotes();
        for (int i = 0; i < myNotes.length; i++)
        {
            if (myNotes[i].channel != 9)
            {
                long tickStart = myNotes[i].start;
                long tickEnd   = myNotes[i].start + myNotes[i].duration;
                int  featStart = Math.round(myContent.tickToSeconds(tickStart) * featureRate);
                int  featEnd   = Math.round(myContent.tickToSeconds(tickEnd) * featureRate);
                final int bin  = myNotes[i].pitch % 12;
                // featEnd+1 counts the end frame too, clamped to rawData; at rate 10, a note from
                // 0.5 s to 0.72 s fills frames 5, 6 and 7.
                for (int f = featStart; f < Math.min(featEnd+1,rawData.length); f++)
                    rawData[f][bin] += myNotes[i].velOn;
            }
        }
    }
}
