/*
 * Analyses one MidiContent. It caches its notes, records for each of the 16 channels whether it is
 * used and its lowest and highest pitch, and runs RangeAnalyser to get one chord per measure.
 * haveMeasures is true only when the analyser reports at least one measure, and the chords are
 * then printed. MidiFileSequencer builds a new instance for each loaded sequence and uses
 * haveMeasures to decide whether to send bar and beat messages.
 */
package misaren.midiplayer.core;

import misaren.harmonicAnalysis.Chord;
import misaren.harmonicAnalysis.RangeAnalyser;
import misaren.midiAnalyser.MidiContent;
import misaren.midiAnalyser.MidiNote;
import misaren.util.Tool;

import java.io.PrintStream;

public class MidiInfo {

  /*****************
   *  variables
   *****************/
  public MidiContent                    content;
  private MidiNote [] allMyNotes;

  
  private boolean [] channelUsed = new boolean [16];
  /**
   * getAmbitus uses this to choose flat spellings for note names.
   */
  private boolean typeSF = true;          // false: # true: b

  /**
   * Start values of 0 and 128 let the first note on a channel replace both bounds. An unused
   * channel keeps them.
   */
  private int [] highestPitch= new int [16];
  private int [] lowestPitch= new int [16];

  private int ticksPerBeat;

  public Chord [] myChord;
  public boolean haveMeasures;

  private PrintStream myOut = System.out;
  private PrintStream myErr = System.err;
  
  /*****************
   *  methods
   *****************/

  public MidiInfo(MidiContent file)
    {
    content = file;

    allMyNotes = content.getMidiNotes();
    
    // sets highest, lowest, used channels
    setAmbitus();
    
    RangeAnalyser myRangeAnalyser = new RangeAnalyser(content);
    myRangeAnalyser.setNotes(allMyNotes);
    
    // Without measures, myChord stays null.
    if (myRangeAnalyser.maxMeas > 0)
        {
        haveMeasures = true;
        
        myChord = myRangeAnalyser.getChords();

        // This runs in the constructor, before setOutput can be called, so it prints to
        // System.out.
        myOut.println("RangeAnalyser: Pure chords in measures");
        for (int i = 0; i < myChord.length; i++)
          {
          myOut.print(i + ": " + myChord[i].base + myChord[i].exponent + myChord[i].bass + "\t");
          }
        myOut.print("\n");

        } else
        {
        haveMeasures = false;
        }
     
    
    }

 
  private void setAmbitus()
      {
      for (int ch = 0; ch < 16; ch++)
            {
            highestPitch[ch] = 0;
            lowestPitch[ch] = 128;
            }

        for (int n = 0; n < allMyNotes.length; n++)
            {
            // The channel is used as an array index and must be 0 to 15.
            int channel = allMyNotes[n].channel;
            int pitch = allMyNotes[n].pitch;
            if (pitch > highestPitch[channel])
                {
                highestPitch[channel] = pitch;
                }
            if (pitch < lowestPitch[channel])
                {
                lowestPitch[channel] = pitch;
                }
            channelUsed[channel] = true;
            }      
      }
  
  public String getAmbitus(int channel)
      {
      String out = "("+Tool.getKeyName(lowestPitch[channel],true,typeSF)+"-"+Tool.getKeyName(highestPitch[channel],true,typeSF)+")";
      return out;
      }
  
  public float getTicksPerBeat()
  {
    return ticksPerBeat;
  }

  public boolean isUsed(int channel)
  {
    return channelUsed[channel];
  }

  /**
   * Clears the ranges and flags without scanning the notes again.
   */
  public final void reset()
  {
    for (int i = 0; i < 16; i++)
    {
      channelUsed[i] = false;
      highestPitch[i] = 0;
      lowestPitch[i] = 127;
    }
  }

  public MidiNote [] getNotes()
      {
      // Returns the cached array itself, so changes to its notes show here.
      return allMyNotes;
      }
  
  public void setOutput(PrintStream output)
      {
      myOut = output; 
      // Passes the stream on to the content as well.
      content.setOutput(output);
      }
  
}
