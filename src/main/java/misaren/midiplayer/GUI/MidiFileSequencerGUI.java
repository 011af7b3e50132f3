/*
 * Pairs a play/pause toggle and a stop button with a file sequencer, and observes that sequencer
 * to keep the toggle in step. Clicks read the sequencer's isActive and isPlaying flags to choose
 * between playing, pausing and resetting. Messages from the sequencer about closing, end of track,
 * pausing or stopping deselect the toggle and restore its play icon.
 */
package misaren.midiplayer.GUI;

import misaren.midiplayer.core.MidiFileSequencer;
import misaren.util.ObsMsg;
import misaren.util.Tool;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * GUI to control the file sequencer.
 * 
 */
public class MidiFileSequencerGUI extends JPanel implements Observer
{
	JToggleButton buttonPlay = new JToggleButton("Play");
	JButton buttonStop = new JButton ("Stop");
	
	MidiFileSequencer fileSequencer;
	
	public MidiFileSequencerGUI (MidiFileSequencer fileSequencer)
	{
		this.fileSequencer = fileSequencer;
		// Registering here means the panel hears sequencer messages from construction on.
		fileSequencer.addObserver(this);
		
		initLayout();
		initListeners();
	}
	
	private void initLayout()
	{
		this.setLayout(new GridLayout(1,2,5,0));
		this.add (buttonPlay);
		this.add (buttonStop);
		Tool.setIcon (this, buttonPlay, "player-play");
		Tool.setIcon (this, buttonStop, "player-stop");
		
	}
	
	private void initListeners()
	{
		buttonPlay.addActionListener(new ActionListener()
	    {
	    	public void actionPerformed(ActionEvent evt)
	    	{  		
	    		// Swing has already flipped the toggle's selection when this runs, so with no
	    		// active sequencer the selection is undone and the button stays unpressed.
	    		if (fileSequencer.isActive)
	    		{
	    			// isPlaying picks the action: a playing sequencer is paused, otherwise
	    			// playback starts and the icon switches to pause.
	    			if (!fileSequencer.isPlaying)
	    			{
	    				fileSequencer.play();
	    				Tool.setIcon(this, buttonPlay, "player-pause");
	    			}
	    			else
	    			{
	    				fileSequencer.pause();
	    				Tool.setIcon(this, buttonPlay, "player-play");
	    			}
	    		}
	    		else
	    		{
	    			buttonPlay.setSelected(false);
	    			Tool.setIcon(this, buttonPlay, "player-play");
	    		}
	    	}
	    });
	    	
	    	buttonStop.addActionListener(new ActionListener()
	    	{
	    		public void actionPerformed(ActionEvent evt)
	    		{
	    			stop();
	    			Tool.setIcon(this, buttonPlay, "player-play");
	    		}
	    	});
	}


	
	/**
	 * Only an active sequencer is stopped, but the button is reset either way, so a stop with
	 * nothing loaded only resets the button.
	 */
	private void stop()
	{
		if (fileSequencer.isActive)
		{
			fileSequencer.stop();
		}
		resetPlayButton();
	}
	
	private void resetPlayButton()
	{
		buttonPlay.setSelected(false);
		Tool.setIcon(this, buttonPlay, "player-play");
	}

	public void update (Observable o, Object arg)
	{
		// Messages that are not ObsMsg are ignored.
		if (!(arg instanceof ObsMsg)) {return;}
		ObsMsg myMsg = (ObsMsg)arg;
		
		if (o instanceof MidiFileSequencer)
		{
			// File closing and end of track both go through stop, so the sequencer is stopped as
			// well as the button reset.
			if (myMsg.key.equals("File Closed") || myMsg.key.equals("EndOfTrack"))
			{
				stop();
			}
			else if (myMsg.key.equals("Sequencer paused"))
			{	
				resetPlayButton();
			}
			else if (myMsg.key.equals("Sequencer stopped"))
			{
				resetPlayButton();
			}
		}
	}

}
