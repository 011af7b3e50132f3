/*
 * Shows playback progress on a StatusBar and turns clicks on it into seeks. It observes the file
 * sequencer: "Tick" messages move the position, an opened file or new content sets the bar's
 * length and seek listener, content also supplies the notes and the time and key changes drawn on
 * the bar, and closing resets the bar. It also looks up the time signature at the current position
 * and can write it to a label.
 */
package misaren.midiplayer.GUI;

import misaren.midiAnalyser.MidiContent;
import misaren.midiAnalyser.MidiKeyChange;
import misaren.midiAnalyser.MidiTimeChange;
import misaren.midiplayer.core.MidiFileSequencer;
import misaren.util.ObsMsg;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Observable;
import java.util.Observer;

import javax.sound.midi.Sequencer;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Playback bar
 * 
 */
public class MidiPlaybackBar extends JPanel implements Observer
{
	MidiFileSequencer mySequencer;
	/**
	 * Created with this panel as parent so the bar can reach the sequencer when seeking.
	 */
	StatusBar bar;
	/**
	 * Optional; updateLabel does nothing until setLabelTimeSig supplies a label.
	 */
	JLabel labelTimeSig = null;
	MidiTimeChange timeChangeList;
	MidiKeyChange keyChangeList;
	MouseListener seekListener;
	
	boolean isActive = false;	// wahr wenn Reader vorhanden?!
	
	public MidiPlaybackBar (MidiFileSequencer mySeq)
	{
		this.mySequencer = mySeq;
		mySequencer.addObserver(this);
		bar = new StatusBar(this);
		initLayout();
	}
		
	public void setReader (Sequencer seq)
	{			
		isActive = true;
		// The bar's length is the sequence length in ticks, which scales tick positions to pixels.
		bar.setMaximum(mySequencer.getSequencer().getTickLength());
		// "File Opened" and "MidiContent" both call this, so the previous seek listener is
		// replaced rather than kept beside the new one.
		bar.removeMouseListener(seekListener);
		seekListener =
			new MouseListener()
			{
				boolean pressed = false;
				public void mouseClicked(MouseEvent e)
				{
					// Clicks after "File Closed" are ignored because that message clears isActive.
					if (isActive)
					{
						int koor = e.getX();
						// setXKoor converts the pixel to a tick and moves the sequencer there;
						// tickMonitor is called after that move.
						bar.setXKoor (koor);
						mySequencer.tickMonitor();
					}
				}
				public void mousePressed (MouseEvent e) { pressed = true; }
				public void mouseReleased (MouseEvent e) 
				{
					// A release seeks only after a press on the bar, so dragging and letting go
					// seeks to the release point.
					if (pressed) {mouseClicked(e);}
					pressed = false;
				}
				public void mouseEntered (MouseEvent e) {}
				public void mouseExited (MouseEvent e)	{}
				
			};
		bar.addMouseListener(seekListener);
	}

	public void reset()
	{
		// A length of 1 keeps the bar's scale factor finite while no file is loaded.
		bar.setMaximum(1);
	}
	
	public void setMidiContent (MidiContent midiContent)
	{
		// Kept so that getTimeSig can look up the signature at the bar's position.
		this.timeChangeList = midiContent.getTimeChange();
		this.keyChangeList = midiContent.getKeyChange();
		bar.setNotes(midiContent.getMidiNotes());
		bar.setMeasureChanges(timeChangeList);
		bar.setKeyChanges(keyChangeList);
		bar.validate();
		bar.repaint();
	}
	
	public void setLabelTimeSig (JLabel field)
	{
		labelTimeSig = field;
	}

	public void setPosition (long tick)
	{
		bar.setValue(tick);
	}
	

	public long[] getTimeSig()
	{
		// Looks up the time change in force at the bar's current tick, not the sequencer's.
		return timeChangeList.getCurrentEvent (bar.getValue());
	}
	
	public int[] getMeasureInfo (long currentTick)
	{
		int[] info = new int[3];
		timeChangeList.getCurrentEvent (currentTick);
		return info;
	}
	
	public void updateLabel()
	{
		if (labelTimeSig != null)
		{
			long[] labelling = getTimeSig();
			// Elements 1 and 2 of the event are joined with a slash, for example "3/4".
			labelTimeSig.setText (labelling[1] + "/" + labelling[2]);
		}
	}

	private void initLayout()
	{
		this.setLayout(new GridBagLayout());
		
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.weighty=1;	c.weightx=1;
		bar.setMinimumSize (new Dimension(300,42));
		this.add(bar,c);
	}

	public void update(Observable o, Object arg)
	{
		if (!(arg instanceof ObsMsg)) {return;}
		ObsMsg myMsg = (ObsMsg)arg;
		
		if (o instanceof MidiFileSequencer)
		{
			if (myMsg.key.equals("Tick"))
			{	setPosition ((Long)myMsg.value); }
			else if (myMsg.key.equals("File Opened"))
			{	this.setReader(mySequencer.getSequencer());	}
			else if (myMsg.key.equals("File Closed"))
			{	reset(); isActive = false;	}
			else if (myMsg.key.equals("Sequencer stopped"))
			{	setPosition (0);	}
			else if (myMsg.key.equals("MidiContent"))
			{
				// Content re-reads the tick length and rebuilds the seek listener before the notes
				// and signature changes are handed to the bar.
				this.setReader(mySequencer.getSequencer());
				this.setMidiContent((MidiContent)myMsg.value);
			}
			
		}
	}

}
