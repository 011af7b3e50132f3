/*
 * Paints the playback bar: a progress fill and, while the sequencer is active, one short line per
 * note plus markers for time and key signature changes. Ticks map to pixels through koorFactor,
 * the drawable width (component width minus 4) divided by the tick length. It is recomputed on
 * every paint and whenever the length changes, and setXKoor applies it in reverse to turn a click
 * into a sequencer seek.
 */
package misaren.midiplayer.GUI;

import misaren.midiAnalyser.MidiKeyChange;
import misaren.midiAnalyser.MidiNote;
import misaren.midiAnalyser.MidiTimeChange;
import misaren.util.Tool;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.JPanel;

class StatusBar extends JPanel 
{
	/**
	 * Starts at 1 so koorFactor has a non-zero divisor before a file is loaded.
	 */
	long length=1;
	long position=0;
	/**
	 * Pixels per tick. Example: width 404 and length 800 give 400/800 = 0.5, so tick 300 is drawn
	 * at x 150.
	 */
	double koorFactor;
	long[][] measureChanges = new long[0][3];
	long[][] keyChanges = new long[0][2];
	/**
	 * Starts as one null slot; drawNotes skips arrays of fewer than two notes, so this placeholder
	 * is never drawn.
	 */
	MidiNote[] myNotes = new MidiNote[1];
	MidiPlaybackBar parent;
	Font timeSigFont = new Font ("Serif", Font.BOLD, 15);
	Font keySigFont = new Font ("SansSerif", Font.PLAIN, 10);
	
	StatusBar (MidiPlaybackBar bar)
	{
		parent = bar;
		setMaximum(1);
		this.setPreferredSize(new Dimension (450,44));
        this.addComponentListener(new ComponentListener()
        {
            public void componentResized(ComponentEvent e) {
            	repaint();
            }
            public void componentMoved(ComponentEvent e) {
            }
            public void componentShown(ComponentEvent e) {
            }
            public void componentHidden(ComponentEvent e) {
            }
        });
	}

	/**
	 * Paints the Bar 
	 */
	public void paintComponent(Graphics g)
	{
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
                				RenderingHints.VALUE_ANTIALIAS_ON);
		super.paintComponent(g2);
		// remove borders:
		koorFactor = (getWidth()-4) / (double) length;              
		drawPlaybackInfo(g2);
		
		// Notes and markers are drawn after the progress fill, so they sit on top of it.
		if (parent.mySequencer.isActive)
		{
			drawNotes (g2);
			drawMeasures(g2);
		}
	}

	/**
	 * Set the maximum tick length
	 * @param newLength
	 */
	final void setMaximum(long newLength)
	{
		length = newLength;
		koorFactor = (getWidth()-4) / (double) length;
	}

	public void setXKoor(int x)
	{  	
		// Inverse of the drawing scale: at 0.5 pixels per tick, x 150 gives tick 300, which is
		// stored and then sent to the sequencer.
		setValue(Math.round(x/koorFactor));
		parent.mySequencer.setTickPosition(position);
	}

	public void setValue(long value)
	{
		position = value;
		repaint();
	}

	public long getValue()
	{
		return position;
	}
	
	public void setMeasureChanges (MidiTimeChange list)
	{
		if (list!=null) measureChanges = list.getAllEvents();
	}

	public void setKeyChanges (MidiKeyChange list)
	{
		if (list!=null) keyChanges = list.getAllEventsAsTable();
	}

	public void setNotes (MidiNote[] newNotes)
	{
		myNotes = newNotes;
	}



	/**
	 * Draws the Playback-Line, the info and note bar
	 * @param g
	 */
	private void drawPlaybackInfo (Graphics2D g)
	{
		g.setColor(Color.WHITE);
		g.fill3DRect(0, 13, getWidth()-1, 3, false);
		g.setColor (new Color(0,163,255));
		// The fill is the position in pixels plus 1 wide, so position 0 still shows a one-pixel
		// sliver.
		g.fill3DRect(0, 1, (int)(Math.round(position * koorFactor))+1, 26, true);
		g.setColor (Color.BLACK);
		g.drawLine(0,0, 0, 26);
		// The right-hand limit line sits at width-4, the same width koorFactor uses, so the last
		// tick lands on it.
		g.drawLine(getWidth()-4, 0, getWidth()-4, 26);
		g.fillRect (getWidth()-2, 0, 2, 27);
	}

	/**
	 * Draws the measure-bar
	 * @param g
	 */
	private void drawMeasures(Graphics2D g)
	{
		// Each row holds a tick and two values drawn one above the other at that tick, like a
		// stacked time signature, in the black that drawNotes leaves set.
		for (int i=0; i< measureChanges.length; i++)
		{
			int x = (int)Math.round (koorFactor*measureChanges[i][0]);
			g.drawLine (x, 0, x, 26);
			g.setFont (timeSigFont);
			g.drawString(Long.toString(measureChanges[i][1]) , x+2 , 12);
			g.drawString(Long.toString(measureChanges[i][2]) , x+2 , 26);
		}
		for (int i=0; i< keyChanges.length; i++)
		{
			int x = (int)Math.round (koorFactor*keyChanges[i][0]);
			// Columns 1 and 2 of each key row are passed to Tool.getKeySig to produce the text
			// below the bar.
			int[] temp = new int[] {(int)keyChanges[i][1] , (int)keyChanges[i][2]};
			g.setFont (keySigFont);
			g.drawLine (x, 12, x, 30);
			g.drawString(Tool.getKeySig(temp[0], temp[1], true), x-1, 40);
		}
	}
	
	/**
	 * Draw the notes of the sequence
	 * @param g
	 */
	private void drawNotes(Graphics2D g)
	{
		if (myNotes.length >1 )
		{
			for (int i=0; i< myNotes.length; i++)
			{drawNote (g, myNotes[i]);}
		}
		g.setColor (Color.black);
	}
	
	/**
	 * Draw a single note
	 * @param g
	 * @param myNote
	 */
	private void drawNote(Graphics2D g, MidiNote myNote)
	{
		// Hue steps by 7/16 per channel, wrapped to 16 hues: channel 0 gives 10/16, channel 1
		// gives 17 mod 16 = 1, that is 1/16.
		float h = ((10+myNote.channel*7)%16)/16.0f;
		float s = 0.83f; float b = 0.7f;
		Color colChan = Color.getHSBColor(h, s, b );
		int blue = colChan.getBlue();
		int red = colChan.getRed();
		int green = colChan.getGreen();
		// Louder notes are more opaque: velocity 127 gives 128*1.5+63 = 255, velocity 0 gives
		// 64.5, rounded to 65.
		int alpha =  (int)Math.round((myNote.velOn+1)*1.5+63);
		g.setColor(new Color (red,green,blue,alpha));
		int x = (int)Math.round(koorFactor*myNote.start);
		// Higher pitches sit higher, by integer division by 3: pitch 60 gives y 12 and pitch 96
		// gives y 0.
		int y = Math.round ((96-myNote.pitch)/3);
		// Rounding up means any note with a positive duration is at least one pixel wide.
		int l = (int)Math.ceil(koorFactor*myNote.duration);
		g.fillRect(x, y, l, 1);
	}
}
