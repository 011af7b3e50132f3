package misaren.midiAnalyser.GUI;

import java.awt.Dimension;
import java.awt.LayoutManager;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * Class for a title-labelled panel used in the GUI.
 */
class GroupPanel extends JPanel {
	
	/**
	 * Creates a new Panel with the given title.
	 */
	public GroupPanel(LayoutManager layout, String strTitle, int width) {
		// Width is set by the caller; height is fixed at 377 to match the console and plots panes.
		super(layout);
		Border loweredetched;
		loweredetched = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);
		TitledBorder title = BorderFactory.createTitledBorder(loweredetched, strTitle);
		// Titles sit on the right edge of the etched border.
		title.setTitleJustification(TitledBorder.RIGHT);
		this.setBorder(title);
		this.setPreferredSize(new Dimension(width,377));
	}
	
}
