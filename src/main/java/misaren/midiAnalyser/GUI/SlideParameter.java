/*
 * Builds a labelled horizontal scroll bar whose current value is echoed as text in a label the
 * caller supplies. The constructor lays out the title, the bar and the label on a grid, and the
 * panel listens to its own bar so that every adjustment rewrites the label.
 */
package misaren.midiAnalyser.GUI;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;

/**
 * GUI Element for basic analyser settings
 *
 */
class SlideParameter extends JPanel implements AdjustmentListener
{
	/**
	 * Owned by the caller, who passes it in and can read the chosen value from its text; this
	 * panel only writes to it.
	 */
	JLabel infoField;
	
	public SlideParameter(String title, int minVal, int maxVal,
			              int stdVal, JLabel infoField)
	{
		this.infoField = infoField;
		setInfos(title, minVal, maxVal, stdVal);
	}
	
	private void setInfos(String title, int minVal, int maxVal, int stdVal)
	{
		// Design
		JLabel labelTitle = new JLabel (title);
		JScrollBar scrollBar = new JScrollBar(JScrollBar.HORIZONTAL, stdVal, 1,  minVal, maxVal);
		scrollBar.addAdjustmentListener(this);
		// Seeds the label with the start value, because no adjustment event fires until the user
		// moves the bar.
		infoField.setText (""+stdVal);
		infoField.setPreferredSize(new Dimension(25,20));
		this.setLayout (new GridBagLayout());
		GridBagConstraints g = new GridBagConstraints();
		g.insets = new Insets (5,5,5,5);
		g.fill = GridBagConstraints.HORIZONTAL;
		g.anchor = GridBagConstraints.CENTER;
		g.gridx = 0;	g.gridy = 0;
		this.add (labelTitle, g);
		g.gridx = 0;	g.gridy = 1;
		// The bar takes all spare width (weight 1), while the value label to its right keeps its
		// fixed 25-pixel preferred width.
		g.weightx = 1;
		this.add (scrollBar, g);
		g.gridx = 1;	g.gridy = 1;
		g.weightx = 0;
		this.add (infoField, g);}

	public void adjustmentValueChanged(AdjustmentEvent e)
	{
		infoField.setText ("" + e.getValue());}

}
