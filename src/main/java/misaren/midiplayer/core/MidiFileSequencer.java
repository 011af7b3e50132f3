/*
 * Plays MIDI files. It loads a file, keeps the parsed MidiSequence as an untouched original and
 * plays copies through a freshly opened Java Sound sequencer whose transmitter feeds the current
 * receiver: the system default at first, later the device that DeviceList announces. Every
 * sequence change stops playback, builds a new sequencer, re-analyses the notes with MidiInfo,
 * restores the tick position held in myPos and publishes the new MidiContent. While playing, a 10
 * ms Swing timer polls the sequencer into myPos and reports tick, beat and bar changes to
 * observers. openFile must run first, because the editing and tempo methods read file, sequenceOrg
 * and seq.
 */
package misaren.midiplayer.core;

import misaren.midiAnalyser.MidiContent;
import misaren.midiAnalyser.MidiNote;
import misaren.midiAnalyser.MidiSequence;
import misaren.util.ObsMsg;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Observable;
import java.util.Observer;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaEventListener;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiFileFormat;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.midi.Transmitter;
import javax.swing.Timer;

public class MidiFileSequencer extends Observable implements Observer
    {

    /**
     * A new instance replaces this on every setSequencer call. It is null before the first file is
     * opened and after close.
     */
    Sequencer               seq;
    Transmitter             trans;
    /**
     * The destination of the sequencer's transmitter. It is kept across sequencer rebuilds and
     * replaced through setReceiver.
     */
    Receiver                rcvr;
    File                    file;
    MidiInfo                midiInfo;

    /**
     * The unchanged parse of the file. resetOrigSequence and setDisklavierMode both start from it.
     */
    MidiSequence                sequenceOrg;
    MidiFileFormat              fileFormat;

    /**
     * Its cTick carries the playing position across sequencer rebuilds.
     */
    MidiPosition myPos = new MidiPosition();

    /**
     * Created anew by each openFile call and set to null by close.
     */
    Timer                   timerTicks;

    PrintStream   myOut = System.out;
    PrintStream   myErr = System.err;
    
    public boolean                  isPlaying = false;
    /**
     * play, pause and stop do nothing while this is false.
     */
    public boolean                  isActive = false; // is a file open?

    
    /*****************/
    public MidiFileSequencer() 
        {
        isPlaying = false;
        isActive = false;

        try
            {
            // If this fails, rcvr stays null and the sequencer's transmitter has no destination.
            rcvr = MidiSystem.getReceiver(); // default MIDI receiver
            } catch (MidiUnavailableException ex)
            {
            myErr.println("MIDI receiver not available.");
            }
        myPos.reset();
        }
     
    public MidiPosition getPosition()
        {
        return myPos;
        }
    
    public Sequencer getSequencer()
        {
        return seq;
        }
    
  
    /**
     * Accepts a path String or a File. Any other type leaves file as it was.
     */
    public void openFile(Object input) 
        {
        // Closing first stops playback, drops the sequencer and discards the timer.
        if(isActive){
            close();
        }
        try
            {
            if(input instanceof String)
                file = new File((String)input);
            else if (input instanceof File)
                file = (File)input;
            
            fileFormat = MidiSystem.getMidiFileFormat(file);
            // The sequencer plays a copy of this, so the original survives later edits.
            sequenceOrg = new MidiSequence(MidiSystem.getSequence(file));
            // Must come before setSequence. close set the timer to null, and play would otherwise
            // start a null timer.
            initTimers();
            
            MidiSequence seq_copy = sequenceOrg.getCopy();
            
            // after setSequence, calculation of measure position will be correct
            myPos.reset();
            // isActive is still false here, so the stop call inside setSequence does nothing.
            setSequence(seq_copy,file.getName());
            
            printStatus("File \u00bb"+file.getName()+"\u00ab opened successfully." , false);
            isActive=true;
            
            setChanged();
            // Two messages follow: the full path, then the bare name.
            notifyObservers(new ObsMsg("File Opened", file.getAbsolutePath()));
            setChanged();
            notifyObservers(new ObsMsg("Filename", file.getName()));
            
            } catch (FileNotFoundException ex)
            {
            // This catch has to come before the IOException catch, because FileNotFoundException
            // is a subclass of it. On any error the previous file is already closed and isActive
            // stays false.
            printStatus("Error: File does not exist", true);
            } catch (IOException ex)
            {
            printStatus("Error reading file", true);
            } catch (InvalidMidiDataException ex)
            {
            printStatus("Error: Invalid MIDI data", true);
            }

        }

    /*****************
     *  sequencer management
     *****************/
    public void setSequencer()
        {
        if (seq != null && seq.isOpen())
            {
            seq.close();       
            }
        try
            {
            // false leaves the sequencer unconnected to the default device, so its events reach
            // only the receiver that setReceiver attaches.
            seq = MidiSystem.getSequencer(false); 
            seq.open();
            // Each new sequencer needs the listener again, because it is added per instance.
            addMetaListener();
            setReceiver(rcvr);
            } catch (MidiUnavailableException ex)
            {
            printStatus("Error: Not able to set sequencer or transmitter.", true);
            }
       
        }

    public void setReceiver(Receiver receiver) 
        {
        Receiver oldRcvr = rcvr;
        rcvr = receiver;
        try
            {
            // Takes a new transmitter from the current sequencer, so seq must already exist.
            trans = seq.getTransmitter();
            trans.setReceiver(rcvr);
            } catch (MidiUnavailableException ex)
            {
            printStatus("Error: Not able to set sequencer or transmitter.", true);
            }

        if (seq.isOpen() && seq.getSequence()!=null)
            {
            // Runs setSequence again, which itself calls setSequencer and then setReceiver; this
            // ends because that newly opened sequencer has no sequence yet. The song keeps its
            // name and position, and plays on if it was playing.
            boolean wasPlaying = isPlaying;
            // Saved before setSequence reads it. That call also clears isPlaying through stop,
            // which is why wasPlaying is kept first.
            myPos.cTick = seq.getTickPosition();
            setSequence(seq.getSequence(), midiInfo.content.filename);
            if (wasPlaying) play();
            }
        // A receiver that is replaced is closed once no sequencer sends to it any more.
        if (oldRcvr != null && oldRcvr != receiver) oldRcvr.close();
        }

    
    public void setSequence(Sequence sequence)
        {
        myPos.cTick = 0;
        // Starts at tick 0. The trailing asterisk in the label marks the sequence as changed from
        // the file.
        setSequence(sequence,file.getName()+"*");
        }
    
    /**
     * The order is stop, new sequencer, read the saved tick, load, analyse, then seek. stop
     * rewinds only the sequencer, not myPos.cTick, so the saved position survives.
     */
    private void setSequence(Sequence sequence,String desc)
        {
        stop();
        setSequencer();
        long cTick = myPos.cTick;
        // set new sequence
        try
            {
            // A rejected sequence is only printed. Analysis and seeking still go ahead with the
            // new, empty sequencer.
            seq.setSequence(sequence);
            }    
        catch (Exception e)
            {
            myErr.println(e.getMessage());
            }
                
        // Each load rebuilds the analysis, including chords and measures, from the new notes.
        midiInfo = new MidiInfo(new MidiContent(sequence,desc));
        midiInfo.setOutput(myOut);
        myPos.tpb = midiInfo.getTicksPerBeat();
        
        setTickPosition(cTick);
        setChanged();
        notifyObservers(new ObsMsg("MidiContent", midiInfo.content));
        }
    
           
    
    // copy original sequence into active sequence
    public void resetOrigSequence()
        {
        long cTick = myPos.cTick;
        // Passes the original itself rather than a copy, while keeping the current tick position.
        setSequence(sequenceOrg,file.getName());
        setTickPosition(cTick);
        }

    
    /***
     * shortens notes, separates overlapping notes of equal pitch
     * and moves all non-drum notes to channel 0
     */
    public void setDisklavierMode()
        {
        int dMSec= 30;  
        int minLenMSec = 80;  
        
        // Durations in ms are turned into ticks. For example, at 120 BPM (500000 µs per quarter),
        // a tempo factor of 1 and a resolution of 480, one tick lasts about 1.042 ms. That gives
        // dTick = round(28.8) = 29 and minLenTick = round(76.8) = 77.
        int dTick = Math.round(dMSec/getLengthOfaTick());  
        int minLenTick = Math.round(minLenMSec/getLengthOfaTick());  
        
        // The note objects in this array are changed in place below.
        MidiNote[] allNotes = midiInfo.content.getMidiNotes();
        
        for(int i=0;i<allNotes.length;i++)
            {
            MidiNote thisNote=allNotes[i];
            
            // 1. shorten every note by dTick, but keep a minimum length
            thisNote.duration = Math.max(minLenTick, thisNote.duration-dTick);
            
            // Channel 9 (drums) keeps its own channel.
            if(thisNote.channel!=9)
                thisNote.channel=0;
            
            // 2. now, check for overlapping notes of the same pitch
            for(int j=0;j<allNotes.length;j++)
                {
                MidiNote otherNote = allNotes[j];
                
                // pitch of both notes is equal
                if((i!=j) && (otherNote.pitch==thisNote.pitch))
                    {
                    // For example, with dTick 29: this note has start 0 and a duration already cut
                    // to 471, and the other note starts at 400 with duration 50. This note becomes
                    // 400-29 = 371 long. The other note ends at 450, which is before 471, so it
                    // grows to 71 and ends at 471.
                    long dStart = otherNote.start - thisNote.start;
                    long thisEnd = thisNote.start+thisNote.duration;

                    // start of next note is AFTER start of current note
                    if((dStart>0))
                        {
                        // start of next note will be before end of current note 
                        if((thisEnd > otherNote.start))
                            {
                            // cut this note before start of next note, increase length of next
                            thisNote.duration = Math.max(1,dStart-dTick);
                            // only increase length, never decrease!
                            if(otherNote.start + otherNote.duration < thisEnd)
                                otherNote.duration = Math.max(1,thisEnd-otherNote.start);
                            }
                        }
                    }
                }
            }
        
        // A fresh copy of the original receives the edited notes, so its other events stay as they
        // were in the file.
        MidiSequence newSeq = sequenceOrg.getCopy();
        newSeq.setNotes(allNotes);
        setSequence(newSeq,file.getName());
        }
    
    // tempo: absolute tempo in BPM
    // sets the tempo factor relative to the midi-file-tempo (1.0)
    public void setTempo(int tempo) 
        {
        float midiTempo = seq.getTempoInBPM();
        // For example, a file at 120 BPM with a requested tempo of 90 gives a factor of 0.75.
        float factor = tempo/midiTempo;
        seq.setTempoFactor(factor);

        setChanged();
        notifyObservers(new ObsMsg("Tempo factor change", factor));
        }
    
    // returns absolute tempo
    public float getTempo()
        {
        float midiTempo = seq.getTempoInBPM();
        float factor = seq.getTempoFactor();
        return midiTempo * factor;
        }
    
    // takes tempo factor into account
    // this is a float!! real length of a tick
    public float getLengthOfaTick()
        {
        // Gives milliseconds per tick: microseconds per quarter, scaled by the tempo factor,
        // divided by 1000 and by the file's resolution. It needs both seq and sequenceOrg.
        float microPerQuarter = seq.getTempoInMPQ()/seq.getTempoFactor();
        float ticksPerBeat = sequenceOrg.getResolution();
        return microPerQuarter/1000/ticksPerBeat;
        }
    
    public void setTickPosition(long tick)
        {
        // Does nothing when there is no sequencer, for example after close.
        if (seq==null) 
            return;
        
        seq.setTickPosition(tick);
                
        setChanged();
        // Observers get the same key that play sends.
        notifyObservers(new ObsMsg("Sequencer playing", null));
        }       
    
      
    /*****************
     *  relative position between beats and between measures
     *  in float [0;1]
     * @return 
     *****************/  
    public float getRelativeBeatPos() 
      {
      if(midiInfo!=null && midiInfo.content!=null)
        {
        MidiContent midi = midiInfo.content;
        
        int thisBeat = myPos.cBeat;
        long thisBeat_tick = midi.beatToTick(thisBeat);
        long nextBeat_tick = midi.beatToTick(thisBeat+1);
        
        // For example, with beat ticks 960 and 1440 and cTick 1200, the result is 240/480 = 0.5.
        // max keeps the result at 0 or above when cTick lies before the beat's start.
        return 1f* Math.max(0,myPos.cTick - thisBeat_tick) / (nextBeat_tick - thisBeat_tick);
        }
      else
        {
        return 0;
        }
      }
  

    public float getRelativeBarPos()
      {
      if(midiInfo!=null && midiInfo.content!=null)
        {
        MidiContent midi = midiInfo.content;
        
        int thisBar = myPos.cBar;
        long thisBar_tick = midi.measureAndBeatToTick(thisBar,0);
        long nextBar_tick = midi.measureAndBeatToTick(thisBar+1,0);
        
        return 1f* Math.max(0,myPos.cTick - thisBar_tick) / (nextBar_tick - thisBar_tick);
        }
      else
        {
        return 0;
        }
     }
    
    
    

    /*****************
     *  sequencer control
     *****************/
    public void play()    
        {
        if (isActive)
            {
            myOut.println("Playback started.");
            // The timer starts before the sequencer, but tickMonitor runs only while isPlaying is
            // true.
            startTimers();
            isPlaying = true;
            seq.start();
            
            setChanged();
            notifyObservers(new ObsMsg("Sequencer playing", null));
            }

        }

    public void pause() 
        {
        if(isActive)
            {
            // Unlike stop, the sequencer keeps its tick position.
            seq.stop();
            stopTimers();
            isPlaying = false;
            myOut.println("Playback paused.");
            setChanged();
            notifyObservers(new ObsMsg("Sequencer paused", null));
            }
        }
    
    public void stop()
        {
        if(isActive)
            {
            seq.stop();
            stopTimers();
            // Rewinds the sequencer only; myPos.cTick keeps its old value.
            seq.setTickPosition(0);
            isPlaying = false;
                         
            myOut.println("Playback stopped.");
            setChanged();
            notifyObservers(new ObsMsg("Sequencer stopped", null));
            }
        }
    
    
    /**
     * Reached from the meta listener. Observers get "Sequencer stopped" first, then "EndOfTrack".
     */
    private void endOfTrack()
        {
        stop();
        setChanged();
        notifyObservers(new ObsMsg("EndOfTrack", null));
        }
    
    
    
    public void close()
        {
        // seq is closed and set to null, and the timer is dropped. A later play needs a new
        // openFile.
        stop();
        seq.close();
        seq=null;
  
        isPlaying=false;
        isActive=false;
        resetTimers();
        
        setChanged();
        notifyObservers(new ObsMsg("File Closed", null));
        }

    /*****************
     *  output & feedback
     *****************/
    
  private void printStatus(String status, boolean error) 
      {
      if (error)
          {
          myErr.println(status);
          } else
          {
          myOut.println(status);
          }
      }
  
  // 47: end of track, 81: tempo change
  private void addMetaListener()
      {
      if(seq==null)
          return;
      
      // Sends a "TempoChange" message with the new BPM when a tempo event arrives, and ends
      // playback on an end-of-track event.
      seq.addMetaEventListener(new MetaEventListener()
          {    
          @Override
          public void meta(MetaMessage meta)
              {
              if (meta.getType()==47)
                  {    
                  endOfTrack();
                  }
              else if (meta.getType()==MidiContent.TEMPO_CHANGE)
                  {
                  setChanged();
                  notifyObservers(new ObsMsg("TempoChange",seq.getTempoInBPM()));
                  }
              }
          });
      }
  
  private void initTimers()
      {
      // Swing Timer events run on the AWT event thread, so tickMonitor and its notifications run
      // there.
      timerTicks = new Timer(10, new ActionListener()
          {
          @Override
          public void actionPerformed(ActionEvent e) 
              {
              if (isPlaying) 
                  {
                  tickMonitor();
                  }
              }
          });  
      }
  
  private void startTimers()
      {
      timerTicks.start();
      }
  
  private void stopTimers()
      {
      if(timerTicks!=null && timerTicks.isRunning())
          timerTicks.stop();
      }
  
  private void resetTimers()
      {
      timerTicks=null;
      }
  
  
  
  
      
  /** 
   * fired by the timer in order to show MIDI position (measures etc.)
   */
  public void tickMonitor()
      {              

      myPos.step();
      // The long division by 100000 truncates before the division by 10.0. For example, 12,345,678
      // µs gives 123, which becomes 12.3 s.
      myPos.secPos = (float)(seq.getMicrosecondPosition()/100000/10.);
      myPos.cTick = seq.getTickPosition();

      // Element [1] of this event is reported as "BarType" below.
      myPos.lastMeasureChange = midiInfo.content.getTimeChange().getCurrentEvent(myPos.cTick);
      myPos.setMeasPos(midiInfo.content.getTimeChange().tickToMeasurePos(myPos.cTick));
      
      
      // Bar and beat messages are sent only when MidiInfo found measures.
      if (midiInfo.haveMeasures)
          {
          // a Bar / Measure position change
          if (myPos.oBar != myPos.cBar)
              {
              // A bar change is reported instead of a beat change; a single poll never sends both.
              setChanged();
              notifyObservers(new ObsMsg("BarChange", myPos.cBar));
              }

          // current beat in measure changed
          else if (myPos.oBIM != myPos.cBIM)
              {
              setChanged();
              notifyObservers(new ObsMsg("BeatChange", 1 + myPos.cBIM)); // give beat in measure POSITION (not index)
              }
          setChanged();
          // Sent on every poll, even when nothing changed.
          notifyObservers(new ObsMsg("BarType", (int) myPos.lastMeasureChange[1]));
          }
      

      setChanged();
      // Sent on every poll while playing.
      notifyObservers(new ObsMsg("Tick", myPos.cTick));
      }
  
  @Override
  public void update(Observable o, Object arg)
      {
      if (arg instanceof ObsMsg)
            {
            ObsMsg myMsg = (ObsMsg) arg;

            String myKey = myMsg.key;
            Object myObj = myMsg.value;

            // Reacts only to DeviceList's "chosenOut changed" message. Any exception while taking
            // the new device's receiver and rewiring is printed instead of thrown.
            if (o instanceof DeviceList)
                {
                if (myKey.equals("chosenOut changed")) // new midi out
                    {
                    // sequencer.receiver = selected midiDevice.receiver
                    try
                        {
                        setReceiver(((MidiDevice) myObj).getReceiver());
                        } catch (Exception e)
                        {
                        printStatus(e.getMessage(), true);
                        }
                    }
                }
            }
      }



    }
