/*
 * Builds a menu of MIDI devices taken from a DeviceList, either as exclusive radio items that
 * choose one output or as checkboxes that open and close inputs. The type string picks the branch.
 * Each device is popped off the supplied stack into its own menu item, and that item's listener
 * calls back into the DeviceList when the user changes it.
 */
package misaren.midiplayer.GUI;

import misaren.midiplayer.core.DeviceList;
import misaren.midiplayer.core.MidiInputPortListener;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Stack;

import javax.sound.midi.MidiDevice;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * Menu for the available MIDI devices
 * 
 */
public class MidiDeviceMenu extends JMenu
{
	ButtonGroup group = new ButtonGroup();
	/**
	 * Holds the stack the DeviceList returned; by the end of construction the set methods have
	 * popped it empty.
	 */
	Stack myMidiDevices;
	/**
	 * Listeners returned when inputs are opened from this menu, pushed when a box is checked and
	 * removed when it is unchecked.
	 */
	Stack myOpenInputPorts = new Stack();
	DeviceList deviceList;

    /**
     * Fills a menu with available MIDI devices.
     * @param devices list of all available MIDI devices
     * @param type "out" or "in" device type
     */
	public MidiDeviceMenu (DeviceList devices, String type)
	{
		super (type);
		deviceList = devices;
		// "out" is tested first, so a type containing both words builds an output menu; one
		// containing neither leaves the menu empty and myMidiDevices null.
		if (type.contains("out"))
		{
			myMidiDevices = deviceList.getAllOutputs();
			setOutput(myMidiDevices);
		}
		else if (type.contains("in"))
		{
			myMidiDevices = deviceList.getAllInputs();
			setInput(myMidiDevices);
		}
	}
	
	private void setOutput (Stack midiDevices)
	{
		boolean deviceSelected;
		MidiDevice currentDevice;
		// Items are added in pop order, so the device pushed last is listed first.
		while (midiDevices.size() > 0)
		{
			currentDevice = (MidiDevice) midiDevices.pop();
			// Identity comparison: only the very object stored as chosenOut starts selected.
			if (currentDevice == deviceList.chosenOut)
			{ deviceSelected = true; }
			else {deviceSelected = false;}
			addMidiOutputDevice (currentDevice, deviceSelected);
		}
	}
	
	private void addMidiOutputDevice (final MidiDevice device, boolean selected)
	{
		final JRadioButtonMenuItem rbMenuItem = new JRadioButtonMenuItem(device.getDeviceInfo().getName(), selected);
		rbMenuItem.addActionListener (
			new ActionListener()
			{			  
				public void actionPerformed (ActionEvent ev)
				{
					if (rbMenuItem.isSelected())
					{
						deviceList.setOutputDevice(device);
					}
				}				  
			});
		// The shared ButtonGroup makes the output items exclusive, so choosing one deselects the
		// previous output item.
		group.add(rbMenuItem);
		add(rbMenuItem);
	}

	private void setInput (Stack midiDevices)
	{
		boolean deviceActive;
		while (midiDevices.size() > 0)
		{
			MidiDevice currentDevice = (MidiDevice) midiDevices.pop();
			// A box starts ticked when its device is already open, so inputs opened elsewhere show
			// as active.
			if (currentDevice.isOpen())
			{ deviceActive = true; }
			else {deviceActive = false;}
			addMidiInputDevice(currentDevice, deviceActive);
		}
	}

	private void addMidiInputDevice (final MidiDevice device, boolean active)
	{
		MidiDevice.Info info = device.getDeviceInfo();
		final JCheckBoxMenuItem cbMenuItem = new JCheckBoxMenuItem(
			info.getName(),
			active );
		// The listener is attached after the item is built with its initial state, so that state
		// does not open or close anything; any later change, by the user or by setSelected, does.
		cbMenuItem.addItemListener (new ItemListener()
		{
			public void itemStateChanged (ItemEvent ev)
			{
				if (cbMenuItem.isSelected())
				{
					MidiInputPortListener newListener = deviceList.openInputDevice (device);
					myOpenInputPorts.push(newListener);
				}
				else
				{
					MidiInputPortListener oldListener = deviceList.closeInputDevice (device);
					// Removal uses the listener returned by closeInputDevice, so equality with a
					// pushed entry decides what leaves the stack.
					myOpenInputPorts.remove(oldListener);
				}   						
			}});

		add (cbMenuItem);
	}
}
