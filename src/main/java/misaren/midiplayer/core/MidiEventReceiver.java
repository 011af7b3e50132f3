package misaren.midiplayer.core;

import misaren.util.IntArray;
import misaren.util.ObsMsg;

import java.util.Observable;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.SysexMessage;

/**
 * Maps 16 input channels onto output channels, counts which input channels hold each output note,
 * and hands the result to the abstract NoteOn/NoteOff/ProgramChange methods.
 */
public abstract class MidiEventReceiver extends Observable implements Receiver
    {

    /*****************
     *  variables
     *****************/
    IntArray played[][] = new IntArray[16][128]; // [OutCh.][pitch] = InCh played
    int channel[] = new int[16];     // [Input.Ch.] = output channel
    int instrument[] = new int[16];  // [Ch.] = current program
    boolean locked[] = new boolean[16]; // if channel is locked for program changes 
    boolean relativeOnly = false;

    /*****************
     *  methods
     *****************/

    public MidiEventReceiver() 
        {
        this(false);
        }
    
    // oneOctave: remove octave information of notes, all notes are then in one octave
    public MidiEventReceiver(boolean oneOctave)
        {
        relativeOnly = oneOctave;
        resetOriginal();
        unlockAll();
        }

    @Override
    public void send(MidiMessage midiMsg, long lTimeStamp)
        {
        if (midiMsg instanceof ShortMessage)
            {
            splitMessages((ShortMessage) midiMsg);
            } else if (midiMsg instanceof SysexMessage)
            {
            splitMessages((SysexMessage) midiMsg);
            } else if (midiMsg instanceof MetaMessage)
            {
            splitMessages((MetaMessage) midiMsg);
            }
        }

    
    public void splitMessages(ShortMessage message)
        {
        int command = message.getCommand();
        int ch = message.getChannel();
        int value1 = message.getData1();
        int value2 = message.getData2();
        switch (command)
            {
            case ShortMessage.NOTE_ON:
                // By MIDI convention a note-on with velocity 0 is a note-off.
                if (value2 > 0)
                    {
                    preNoteOn(ch, value1, value2);
                    } else
                    {
                    preNoteOff(ch, value1, value2);
                    }
                break;
            case ShortMessage.NOTE_OFF:
                preNoteOff(ch, value1, value2);
                break;
            case ShortMessage.CONTROL_CHANGE:
                // Controller 123 is All Notes Off; it also clears the note counters of the output
                // channel this input channel plays on.
                if (value1 == 123)
                    {
                    preAllNotesOff(channel[ch]);
                    } else
                    {
                    generalControlChange(ch, value1, value2);
                    }
                break;
            case ShortMessage.PROGRAM_CHANGE:
                // Locked channels drop program changes here, before any counter or observer sees
                // them.
                if (!locked[ch])
                    {
                    preProgramChange(ch, value1);
                    }
                break;
            }
        }

    protected void splitMessages(SysexMessage message)
        {
        }

    protected void splitMessages(MetaMessage message)
        {
        }

    
    /**
     * Sends All Notes Off, sustain 0 and reset controllers on all 16 channels, straight to the
     * subclass and without touching the played counters.
     */
    public final void panic()
        {
        for (int i = 0; i < 16; i++)
            {
            AllNotesOff(i);
            generalControlChange(i, 64, 0);   // Sustain
            generalControlChange(i, 121, 0);  // Reset all controllers
            }
        }

    
    /*****************
     *  redefine the following abstract methods in subclasses !!!
     *****************/
    public abstract void NoteOn(int channel, int pitch, int velocity);
    public abstract void NoteOff(int channel, int pitch, int velocity);
    public abstract void ProgramChange(int channel, int instrument, boolean notify);
    public abstract void AllNotesOff(int channel);
    
    public abstract void generalControlChange(int channel, int controller, int value);
    

    /*****************
     *  control functions
     *****************/
    private void preNoteOn(int ch, int pitch, int vel)
        {
        if (relativeOnly)
            {
            // With oneOctave, pitch 64 becomes 4, so all notes fold into 0 to 11.
            pitch %= 12;
            }

        int newCh = channel[ch];

        // Channel 9 holds drums; drum notes are not counted, so each note-off passes straight
        // through.
        if (newCh != 9)    // all drums notes on ONE channel
            {
            // Two input channels redirected to the same output channel and pitch raise separate
            // counters.
            played[newCh][pitch].incrementElement(ch);
            }

        NoteOn(newCh, pitch, vel);
        }

    private void preNoteOff(int ch, int pitch, int vel)
        {
        if (relativeOnly)
            {
            pitch %= 12;
            }

        int newCh = channel[ch];

        if (newCh != 9)
            {
            // The counter for this input channel is reset to 0, not decremented, so repeated
            // note-ons from one channel are released by one note-off.
            played[newCh][pitch].setElement(ch, 0);
            // NoteOff goes out only once no input channel still holds this output pitch.
            if (played[newCh][pitch].getSum() == 0)
                {
                NoteOff(newCh, pitch, vel);
                }
            } else // all drums notes ON ONE channel
            {
            NoteOff(newCh, pitch, vel);
            }
        }

    private void preAllNotesOff(int ch)
        {
        // set all notes played in this channel to 0 (off)
        for (int p = 0; p < 128; p++)
            {
            // set ALL incoming channels OFF
            played[ch][p].setAllElements(0);
            }
        AllNotesOff(ch);
        }

    /**
     * The instrument is stored and sent under the input channel number, not the redirected one.
     */
    private void preProgramChange(int ch, int instr)
        {
        // this function is only called if no channel lock is en force
        if (!locked[ch])
            {
            instrument[ch] = instr;
            ProgramChange(ch, instr, false);
            setChanged();
            int[] values =
                {
                ch, instr
                };
            notifyObservers(new ObsMsg("Program change", values));
            }
        }

    /*****************
     *  lock functions
     *****************/
    public void setLocked(int ch)
        {
        if (ch >= 0 && ch < 16)
            {
            locked[ch] = true;
            setChanged();
            notifyObservers(new ObsMsg("Channel locked", ch));
            }
        }

    public void setUnlocked(int ch)
        {
        if (ch >= 0 && ch < 16)
            {
            locked[ch] = false;
            setChanged();
            notifyObservers(new ObsMsg("Channel unlocked", ch));
            }
        }

    public final void unlockAll()
        {
        for (int i = 0; i < 16; i++)
            {
            setUnlocked(i);
            }
        }
    
    
    /*****************
     *  Channel REDIRECTION FUNCTIONS 
     *****************/
    public void ChannelNotesOff(int ch)
        {
        // turn off all notes which are currently playing at the outgoing channel
        for (int p = 0; p < 128; p++)
            {
            played[ch][p].setAllElements(0);
            NoteOff(ch, p, 0);
            }
        }

    public void setRedirect(int chOrg, int chTarget)
        {
        if (chOrg >= 0 && chOrg < 16 && chTarget >= 0 && chTarget < 16) // input channel >=0 && <16
            {
            // The old and the new output channel are silenced and their counters cleared before
            // the mapping changes, so no note is left hanging on the old output.
            preAllNotesOff(channel[chOrg]);
            preAllNotesOff(chTarget);
            channel[chOrg] = chTarget;

            setChanged();
            
            int[] chInfo =
                {
                chOrg, chTarget
                };
            notifyObservers(new ObsMsg("Channel redirected", chInfo));
            }
        }

    
    
    public void restoreRedirects()
        {
        for (int ch = 0; ch < 16; ch++)
            {
            channel[ch] = ch;
            }

        setChanged();
        notifyObservers(new ObsMsg("Channels restored", null));
        }
    
    public int getRedirect(int chOrg)
        {
        // Not range-checked; channels outside 0 to 15 throw ArrayIndexOutOfBoundsException.
        return channel[chOrg];
        }

    public int getInstrument(int ch)
        {
        return instrument[ch];
        }

    
    // if 16 values are given, all channels can be redirected
    // at once.
    public void setAllChannels(int[] collapse) // chMap[original] = mapped
        {
        // Arrays of any other length are ignored without notice.
        if (collapse.length == 16)
            {
            for (int ch = 0; ch < 16; ch++)
                {
                setRedirect(ch, (collapse[ch]));
                }
            }
        }
    /*****************
     *  initialize, reset
     *****************/
    final void resetOriginal()
        {
        int ch, p;
        for (ch = 0; ch < 16; ch++)
            {
            for (p = 0; p < 128; p++)
                {
                played[ch][p] = new IntArray(16);

                }
            // Called once per channel inside the loop, so observers get 16 "Channels restored"
            // messages.
            restoreRedirects();
            instrument[ch] = 0;
            }
        }

    
    
    }
