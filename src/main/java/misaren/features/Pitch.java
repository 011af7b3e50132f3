/*
 * Builds a 128-bin piano roll: for each note not on channel 9, it adds the note-on velocity to the
 * note's pitch bin in every frame from start through end, cut off at the last frame, so
 * overlapping notes of one pitch add up.
 */
package misaren.features;

import misaren.midiAnalyser.MidiContent;
import misaren.midiAnalyser.MidiNote;

public class Pitch extends FeatureSequence
{
    public Pitch(MidiContent myContent, int featureRate)
    {
        super(128, myContent.getMaxSec(),featureRate);
        MidiNote[] myNotes = myContent.getMidiNotes();
        for (int i = 0; i < myNotes.length; i++)
        {
            if (myNotes[i].channel != 9)
            {
                long tickStart = myNotes[i].start;
                long tickEnd   = myNotes[i].start + myNotes[i].duration;
                int  featStart = Math.round(myContent.tickToSeconds(tickStart) * featureRate);
                int  featEnd   = Math.round(myContent.tickToSeconds(tickEnd) * featureRate);
                final int bin  = myNotes[i].pitch;
                // Example: at 100 frames per second a note from 1.00 to 1.50 s fills frames 100 to
                // 150, which is 51 frames.
                for (int f = featStart; f < Math.min(featEnd+1,rawData.length); f++)
                    rawData[f][bin] += myNotes[i].velOn;
            }
        }
    }
}
