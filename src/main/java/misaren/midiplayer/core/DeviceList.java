/*
 * Finds every MIDI device that Java Sound reports and sorts them into output devices (those that
 * accept receivers) and input devices (those that offer transmitters). It picks a default output,
 * preferring a device named as the Microsoft MIDI mapper and otherwise taking the last output
 * found, and opens it. Changing the output closes the old device, opens the new one and notifies
 * observers with an ObsMsg. MidiFileSequencer uses that message to rewire its receiver. Opened
 * inputs are wrapped in MidiInputPortListener objects and tracked until closed, while the audio
 * and video choices are only stored.
 */
package misaren.midiplayer.core;

import misaren.util.ObsMsg;

import java.io.PrintStream;
import java.util.Observable;
import java.util.Stack;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.sampled.Mixer;

public class DeviceList extends Observable
{

  /**
   * Replaced by each refresh with the current device descriptions from MidiSystem.
   */
  MidiDevice.Info        deviceInfo[];
  Stack<MidiDevice>             listMidiOut      = new Stack<MidiDevice>();
  Stack<MidiDevice>             listMidiIn       = new Stack<MidiDevice>();
  /**
   * closeInputDevice searches this stack to find the listener that belongs to a device.
   */
  Stack<MidiInputPortListener> usedMidiIn       = new Stack<MidiInputPortListener>();        // a list of all open MIDI input devices

  /**
   * Null until refresh picks a device, and after that the device that setOutputDevice last
   * assigned.
   */
  public MidiDevice                       chosenOut        = null;
  public Mixer.Info audioIn          = null;
  public int                              videoIn          = 0;

  PrintStream            myErr            = System.err;
 
 
  public DeviceList()
      {
        // Get all available devices (input and output)
      refresh();
      }

  public final void refresh() // list all available MIDI devices
      {
      deviceInfo = MidiSystem.getMidiDeviceInfo();
      int nr = deviceInfo.length;
      MidiDevice[] device;
      device = new MidiDevice[nr];
      for (int i = 0; i < deviceInfo.length; i++)
          {
          try
            {
            device[i] = MidiSystem.getMidiDevice(deviceInfo[i]);

            // Java Sound returns -1 for an unlimited count, so the test also accepts devices with
            // unlimited receivers. A device can land in both lists.
            if (device[i].getMaxReceivers() != 0) // devices without receivers (input only) return 0
                {
                listMidiOut.push(device[i]);
                }
            if (device[i].getMaxTransmitters() != 0) // devices without transmitters (output only) return 0
                {
                listMidiIn.push(device[i]);
                }
            // set this device as standard out
            if (device[i].getDeviceInfo().getName().equalsIgnoreCase("Microsoft Midi-Mapper") || device[i].getDeviceInfo().getName().equalsIgnoreCase("Microsoft MIDI Mapper"))
                {
                // The name match ignores case and accepts two spellings. If several devices match,
                // the last one in MidiSystem order wins.
                chosenOut = device[i];
                }

            } catch (MidiUnavailableException ex)
            {
            // Only this device is skipped, and the loop goes on with the next one.
            myErr.println("A Midi device is not available.");
            }
        }

      if (chosenOut == null)
          {
          // peek gives the output pushed last, which is the last output in MidiSystem order. It
          // needs at least one output device, since peek on an empty Stack throws
          // EmptyStackException.
          chosenOut = listMidiOut.peek();
          }
      try
        {
        chosenOut.open();
        } catch (MidiUnavailableException ex)
        {
        myErr.println("Could not open preselected MIDI output device.");
        }
      }

  
  /**
   * Returns the live stack rather than a copy, so a caller that changes it changes this list.
   */
  public Stack getAllOutputs()
      {
      return listMidiOut;
      }

  public Stack getAllInputs()
      {
      return listMidiIn;
      }

  public final void setOutputDevice(MidiDevice outputMidiDevice)
      {
      // Observers get "chosenOut closed" while the old device is still open.
      if (chosenOut != null && chosenOut.isOpen())
        {
        setChanged();
        notifyObservers("chosenOut closed");
        chosenOut.close();
        }
      try
        {
        chosenOut = outputMidiDevice;

        chosenOut.open();
        setChanged();
        notifyObservers(new ObsMsg("chosenOut changed", chosenOut));
        } catch (MidiUnavailableException ex)
        {
        myErr.println("Device not ready.");
        // A failed open is reported and the program keeps running; observers never get the
        // "chosenOut changed" message.
        }
      }
  
 

  public final MidiDevice getOutputDevice()
      {
      return chosenOut;
      }


  /**
   * Each call makes a new listener, even for a device that is already open, and adds it to
   * usedMidiIn.
   */
  public MidiInputPortListener openInputDevice(MidiDevice device)
      {
      MidiInputPortListener myMidiInput = new MidiInputPortListener(device);
      usedMidiIn.push(myMidiInput);
      return myMidiInput;
      }
  
  public MidiInputPortListener closeInputDevice(MidiDevice device)
      {
      MidiInputPortListener currentInputPort;
      // Matches by reference. Only the first listener found for the device is removed and closed.
      for (int i = 0; i < usedMidiIn.size(); i++)
          {
          currentInputPort = usedMidiIn.get(i);
          if (device == currentInputPort.inputDevice)
              {
              usedMidiIn.remove(currentInputPort);
              currentInputPort.close();
              return currentInputPort;
              }
          }
      // Returns null when the device was not opened through openInputDevice.
      myErr.println("Could not close this MIDI IN port.");
      return null;
      }


  /**
   * Only stored here.
   */
  void setAudioDevice(Mixer.Info device)
      {
      audioIn = device;
      }

  void setVideoDevice(int deviceNum)
      {
      videoIn = deviceNum;
      }
  
  
  
}
