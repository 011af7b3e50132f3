/*
 * Tests the player core's channel redirection, MIDI input wiring and choice of output device. A
 * Recorder subclass of MidiEventReceiver writes one text line per note or all-notes-off call, so a
 * test can send short messages and read back what reached which output channel. The redirect test
 * is order-dependent: each redirect changes how later messages are mapped. The output test hands
 * DeviceList a dynamic proxy device whose open always fails, and expects the device to be kept as
 * the current output anyway.
 */
package misaren.midiplayer.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.ShortMessage;

import org.junit.Test;

/**
 * Channel redirection, MIDI input and the choice of output device.
 */
public class PlayerCoreTest {

	/** Records what the receiver hands on, one line per call. */
	static class Recorder extends MidiEventReceiver {
		/**
		 * Calls are appended in order, so the tests read the last entry to see what the most
		 * recent message produced.
		 */
		List<String> sent = new ArrayList<>();
		public void NoteOn(int channel, int pitch, int velocity) { sent.add("on " + channel + " " + pitch); }
		public void NoteOff(int channel, int pitch, int velocity) { sent.add("off " + channel + " " + pitch); }
		public void ProgramChange(int channel, int instrument, boolean notify) {}
		public void AllNotesOff(int channel) { sent.add("all off " + channel); }
		public void generalControlChange(int channel, int controller, int value) {}
		public void close() {}
	}

	static void send(Recorder receiver, int command, int channel, int data1, int data2) throws Exception {
		// A timestamp of -1 is the javax.sound.midi value for a message with no time attached.
		receiver.send(new ShortMessage(command, channel, data1, data2), -1);
	}

	@Test
	public void redirectsSilenceTheOutputChannelTheyLeave() throws Exception {
		Recorder receiver = new Recorder();
		// Input 0 sounds a note on output 5; the list is then cleared so that the check after the
		// next redirect sees only what that redirect itself sent.
		receiver.setRedirect(0, 5);
		send(receiver, ShortMessage.NOTE_ON, 0, 60, 100);
		receiver.sent.clear();
		receiver.setRedirect(0, 7);
		assertTrue(receiver.sent.contains("all off 5"));

		// Input 1 on output 5 releases the same pitch: nothing of input 0 holds it any more.
		receiver.setRedirect(1, 5);
		send(receiver, ShortMessage.NOTE_ON, 1, 60, 100);
		send(receiver, ShortMessage.NOTE_OFF, 1, 60, 0);
		assertEquals("off 5 60", receiver.sent.get(receiver.sent.size() - 1));

		// All Notes Off on input 0 reaches its output 7.
		send(receiver, ShortMessage.CONTROL_CHANGE, 0, 123, 0);
		// Controller 123 is a control change, yet it arrives as an AllNotesOff call on channel 7,
		// the output that input 0 was moved to.
		assertEquals("all off 7", receiver.sent.get(receiver.sent.size() - 1));
	}

	@Test
	public void inputPortHandsItsEventsOn() throws Exception {
		// getSequencer(false) gives a sequencer not linked to the default synthesizer; the
		// listener must still offer a receiver on its transmitter, and close releases it.
		MidiInputPortListener listener = new MidiInputPortListener(MidiSystem.getSequencer(false));
		assertNotNull(listener.trans.getReceiver());
		listener.close();
	}

	@Test
	public void outputDeviceThatCannotOpenLeavesTheProgramRunning() {
		// The proxy implements MidiDevice: open throws MidiUnavailableException, methods returning
		// boolean answer false, and all others return null.
		MidiDevice busy = (MidiDevice) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {MidiDevice.class}, (proxy, method, args) -> {
			if (method.getName().equals("open"))
				throw new MidiUnavailableException("busy");
			return method.getReturnType() == boolean.class ? false : null;
		});
		DeviceList devices = new DeviceList();
		devices.setOutputDevice(busy);
		assertSame(busy, devices.getOutputDevice());
	}
}
