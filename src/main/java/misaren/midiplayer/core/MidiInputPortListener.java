/*
 * Connects one MIDI input device to the system's default receiver, so its incoming events are
 * forwarded there once the constructor succeeds. The constructor opens the device, obtains the
 * default receiver and then wires the device's transmitter to it; close() shuts both down again.
 */
package misaren.midiplayer.core;

import java.io.PrintStream;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.Transmitter;

/**
 * Receives MIDI events, coming from a MIDI in port.
 */
public class MidiInputPortListener {
    MidiDevice inputDevice;
    String name;
    Transmitter trans;
    Receiver rcvr;

    PrintStream myOut = System.out;
    PrintStream myErr = System.err;

    public MidiInputPortListener(MidiDevice input) {
        inputDevice = input;
        MidiDevice.Info info = inputDevice.getDeviceInfo();
        name = info.getName();

        try {
            inputDevice.open();
            rcvr = MidiSystem.getReceiver(); // default MIDI receiver
            trans = inputDevice.getTransmitter();
            trans.setReceiver(rcvr);
            myOut.println("MIDI Input »"+name+"« activated.");
        } catch (MidiUnavailableException ex) {
            myErr.println("Could not activate MIDI Input »"+name+"«");
        }
    }

    /**
     * Close the associated MIDI device.
     */
    public void close() {
        myOut.println("MIDI Input »"+name+"« closed.");
        inputDevice.close();
        // rcvr stays null when the constructor's try block failed before obtaining it, hence the
        // check; the device itself is closed in either case.
        if (rcvr != null) rcvr.close();
    }
}
