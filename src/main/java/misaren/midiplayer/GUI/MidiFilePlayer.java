/*
 * Assembles a small MIDI file player panel: one sequencer shared by a playback bar and a play/stop
 * button panel, plus a device list that notifies the sequencer as an observer. Callers load
 * content through setFile or setSequence and reach the devices through getDeviceList. main shows
 * the panel in a frame and opens a file directly.
 */
package misaren.midiplayer.GUI;

import misaren.midiplayer.core.DeviceList;
import misaren.midiplayer.core.MidiFileSequencer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;

import javax.sound.midi.Sequence;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class MidiFilePlayer extends JPanel
{
	/**
	 * Declared first because field initialisers run in order, and both GUI fields below register
	 * with this sequencer as observers.
	 */
	MidiFileSequencer fileSeq = new MidiFileSequencer();
	MidiFileSequencerGUI fileSeqGUI = new MidiFileSequencerGUI (fileSeq);
	MidiPlaybackBar playbackBar = new MidiPlaybackBar (fileSeq);
	DeviceList midiDevices = new DeviceList();

	public MidiFilePlayer ()
	{
		// Registers the sequencer so that device changes in the list reach it.
		midiDevices.addObserver (fileSeq);
		initLayout();
	}
	
	private void initLayout ()
	{
		setLayout (new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.NORTH;
		c.insets = new Insets (5,10,0,10);
		c.weighty = 0;
		c.gridheight = 1;
		
		c.gridy = 0;		
		c.weightx = 1;
		c.gridwidth = 1;
		c.gridx = 0;		this.add (playbackBar, c);
		// The playback bar takes all extra width; the buttons keep their natural width on the
		// right.
		c.gridx++;			c.weightx = 0;	this.add (fileSeqGUI, c);
	}
	
	public void setFile (File file)
	{
		// An open file is closed before the next one is opened; a null file only closes the
		// current one.
		if (fileSeq.isActive) { fileSeq.close(); }
		if (file != null)
		{ fileSeq.openFile (file); }
	}
	
	public void setSequence (Sequence newSequence)
	{
		fileSeq.setSequence (newSequence);
	}
	
	public DeviceList getDeviceList()
	{
		return midiDevices;
	}
	
	public static void main (String[] argv)
	{
		MidiFilePlayer myPlayer = new MidiFilePlayer();
		JFrame test = new JFrame("Test");
		test.add(myPlayer);
		test.pack();
		test.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		test.setVisible(true);
		myPlayer.fileSeq.openFile("bwv888.mid");
	}
	
}
