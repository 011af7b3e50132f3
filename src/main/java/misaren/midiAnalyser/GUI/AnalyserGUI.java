/*
 * Swing window that loads a MIDI file, runs MidiOptimiser with settings read from the slider
 * readout labels and checkboxes, and shows the results. Open MIDI checks the file and hands it to
 * the player. Each optimise button builds a fresh optimiser in startOptimiser, runs its steps,
 * prints rhythm info, draws figures, and then calls updateMIDI. updateMIDI writes a temp file and
 * gives the player the sonified edited sequence. The fields actualMIDI, tempMIDI and optimiser are
 * shared state: closing, cancelling, reopening and each new run delete the current temp file. A
 * read-only text pane acts as the console, fed by a black stream and a red stream.
 */
package misaren.midiAnalyser.GUI;

import misaren.midiAnalyser.MidiOptimiser;
import misaren.midiAnalyser.MidiPlainText;
import misaren.midiplayer.GUI.MidiDeviceMenu;
import misaren.midiplayer.GUI.MidiFilePlayer;
import misaren.rhythmicAnalysis.BeatSequence;
import misaren.util.ColOutputStream;
import misaren.util.Figure;
import misaren.util.Tool;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;

import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

/**
 * Main program, GUI for Rhythm/Harmony Optimiser.
 * 
 * GUI class as the first class that accesses almost every other
 * class and part of the project.
 */

public class AnalyserGUI extends JFrame implements ActionListener {
	
	/**
	 * Used as the bare window title, and as the suffix after the file name, with a "*" added once
	 * an edited version exists.
	 */
	final static String PROGRAM_NAME = "MIDI Optimizer";
	
	/**
	 * The loaded source file; it is null when nothing is open or the chosen file failed
	 * validation, and the optimiser reads it by path.
	 */
	File actualMIDI;
	/**
	 * The last optimised output, written beside the source file; each run, close, cancel or reopen
	 * deletes it first, so at most one is kept per session.
	 */
	File tempMIDI;
	/**
	 * It is null until startOptimiser succeeds and becomes null again on Cancel or close; Save
	 * MIDI refuses to run while it is null.
	 */
	MidiOptimiser optimiser;
	MidiFilePlayer player = new MidiFilePlayer();
	
	// console
	JTextPane pane = new JTextPane();
	/**
	 * Both streams write into the same pane, so normal and error lines appear interleaved in call
	 * order, distinguished only by colour.
	 */
	PrintStream str_normal = new PrintStream(new ColOutputStream(pane, Color.BLACK));
	PrintStream str_error = new PrintStream(new ColOutputStream(pane, Color.RED));
	
	/**
	 * Readout labels for the sliders; startOptimiser and createPlots parse their text with
	 * Integer.parseInt, so each must hold a plain integer when a button is pressed.
	 */
	JLabel infoWinPLP = new JLabel();
	JLabel infoStepPLP = new JLabel();
	JLabel infoWVel = new JLabel();
	JLabel infoWLen = new JLabel();
	JCheckBox checkQuantise;
	JCheckBox checkHarmony;
	JCheckBox checkTempoDP;
	JPanel plotsPanel;
	
	public static void main(String[] argv) { new AnalyserGUI(); }
	 
	/**
	 * initLayout must run before addMidiDeviceMenu, because the latter appends to the menu bar
	 * that initLayout installs; getJMenuBar would otherwise be null.
	 */
	public AnalyserGUI() {
		initLayout();
		setIcon();
		addMidiDeviceMenu();
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		pack();
		setVisible(true);
	}
	
	private void setIcon() {
		// The resource is resolved relative to this class's package; if it is missing the frame
		// keeps its default icon.
		URL myurl = this.getClass().getResource("notes.png");
		if (myurl != null) {
			Image im = Toolkit.getDefaultToolkit().getImage(myurl);
		    setIconImage(im);
		}
	}
		
	private void initLayout() {
		setTitle(PROGRAM_NAME);
		this.setLayout(new BorderLayout(10,10));
		
		JPanel infoPanel = new JPanel(new GridBagLayout());
		JPanel butPanel = new JPanel(new FlowLayout(FlowLayout.CENTER,10,10));
		add(infoPanel, BorderLayout.CENTER);
		add(butPanel, BorderLayout.SOUTH);
		add(player, BorderLayout.NORTH);
		// The first column gets weightx 0 and the later two get 1, so the parameter panel keeps
		// its width while the status and figure panels share any extra width; weighty 1 with fill
		// BOTH lets all three stretch vertically.
		GridBagConstraints g = new GridBagConstraints(0,0,1,1,0,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(10,10,10,10),10,10);
		
		// Panels
		final GroupPanel paramPanel = new GroupPanel(new GridLayout(5,1,10,10), "Parameter",200);
		final GroupPanel statusPanel = new GroupPanel(new GridLayout(1,1), "Status",350);
		plotsPanel = new GroupPanel(new FlowLayout(),"Figures",377);
		infoPanel.add(paramPanel, g);
		g.weightx = 1;
		g.gridx++;
		infoPanel.add(statusPanel, g);
		g.gridx++;
		infoPanel.add(plotsPanel, g);

		// Status Panel
		JScrollPane scrollPane = new JScrollPane(
				pane, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		statusPanel.add(scrollPane);
		pane.setPreferredSize(new Dimension(377,377));
		pane.setEditable(false);

		// Parameter Panel Components
		JPanel checkboxPanel = new JPanel(new GridLayout(2,1,5,5));
		checkHarmony = new JCheckBox("Use harmony for downbeats");
		checkQuantise = new JCheckBox("Quantize");
		checkboxPanel.add(checkQuantise);
		checkTempoDP = new JCheckBox("DP for tempo");
		checkboxPanel.add(checkTempoDP);
		
		// The label passed to each slider is the same field that startOptimiser later parses for
		// that parameter.
		paramPanel.add(new SlideParameter("Tempo winsize (sec)", 2,101, 5, infoWinPLP));
		paramPanel.add(new SlideParameter("Tempo stepsize (sec/10)", 1,21,2, infoStepPLP));
		paramPanel.add(new SlideParameter("Weight duration", 1, 101, 20, infoWLen));
		paramPanel.add(new SlideParameter("Weight velocity", 1, 101, 50, infoWVel));
		paramPanel.add(checkboxPanel);
		
		plotsPanel.setPreferredSize(new Dimension(377,377));
		// Leaves the figure area empty until a rhythm run calls createPlots.
		setPlotsPanel(null);
		
		// Menubar
		JMenuBar menuBar = new JMenuBar();

		// Each action command must match a string tested in actionPerformed. Export uses "Export
		// Text", which differs from its menu label.
		JMenuItem fileOpen = new JMenuItem("Open MIDI");
		fileOpen.setActionCommand("Open MIDI");
		fileOpen.addActionListener(this);
		JMenuItem fileSave = new JMenuItem("Save MIDI");
		fileSave.setActionCommand("Save MIDI");
		fileSave.addActionListener(this);
		JMenuItem fileClose = new JMenuItem("Close MIDI");
		fileClose.setActionCommand("Close MIDI");
		fileClose.addActionListener(this);
		JMenuItem fileExport = new JMenuItem("Export MIDI as text");
		fileExport.setActionCommand("Export Text");
		fileExport.addActionListener(this);
		JMenuItem fileQuit = new JMenuItem("Exit");
		fileQuit.setActionCommand("Exit");
		fileQuit.addActionListener(this);
		JMenu fileMenu = new JMenu("File");
		fileMenu.add(fileOpen);
		fileMenu.add(fileSave);
		fileMenu.add(fileExport);
		fileMenu.add(fileClose);
		fileMenu.addSeparator();
		fileMenu.add(fileQuit);
		
		menuBar.add(fileMenu);
		this.setJMenuBar(menuBar);

		JLabel butImage = new JLabel(Tool.getIcon(this, "metronome"));
		butImage.setText("Optimize: ");
		butPanel.add(butImage);
		
		JButton butAll = new JButton("Measures");
		butAll.setActionCommand("OptAll");
		butAll.addActionListener(this);
		butPanel.add(butAll);
		
		JButton butPlp = new JButton("Beats only");
		butPlp.setActionCommand("OptPLP");
		butPlp.addActionListener(this);
		butPanel.add(butPlp);

		JButton butHarm = new JButton("Harmonics only");
		butHarm.setActionCommand("OptHarmonics");
		butHarm.addActionListener(this);
		butPanel.add(butHarm);
		
		JButton butCancel = new JButton("Cancel");
		butCancel.setActionCommand("Cancel");
		butCancel.addActionListener(this);
		butPanel.add(butCancel);
	}
	
	private void addMidiDeviceMenu() {
		JMenuBar menuBar = getJMenuBar();
		// Lists the player's output devices under a separate menu.
		menuBar.add(new MidiDeviceMenu(player.getDeviceList(), "MIDI out"));
	}
	
	private void setPlotsPanel(Figure[] figures) {
		// Old figures are always removed first. A null array just repaints the empty panel;
		// otherwise each figure gets one row, for example four rows for createPlots, and validate
		// lays out the new children.
		plotsPanel.removeAll();
		if (figures == null) {
			repaint();
			return;
		}
		plotsPanel.setLayout(new GridLayout(figures.length,1,10,10));
		for (int i=0; i<figures.length; i++) {
			figures[i].setAxisXY();
			plotsPanel.add(figures[i]);
		}
		validate();
		repaint();
	}
	
	/**
	 * Checks the selected file for valid MIDI data and loads it into the player.
	 */
	private void openMidi(FileDialog fd) {
		// Closing first discards the previous temp file, optimiser, console text and figures
		// before the new path is set.
		closeMidi();
		actualMIDI = new File( fd.getDirectory() + fd.getFile() );
		// test if valid midi sequence
		try {
			// The sequence is parsed only to validate the file and is then discarded; the player
			// loads the file itself in resetPlayer. On failure actualMIDI is null, so the player
			// is cleared.
			MidiSystem.getSequence(actualMIDI);
			setTitle(fd.getFile() + " - " + PROGRAM_NAME);
			str_normal.println("File " + fd.getFile() + " opened successfully.");
		} catch (Exception e) {
			str_error.println("File does not contain valid MIDI data. Aborted.");
			actualMIDI = null;
		}
		resetPlayer();
	}
	
	private void closeMidi() {
		if (tempMIDI != null) {
			tempMIDI.delete();
			tempMIDI = null;
		}
		optimiser = null;
		actualMIDI = null;
		this.setTitle(PROGRAM_NAME);
		pane.setText("");
		setPlotsPanel(null);
		player.setFile(null);
	}
	
	private void updateMIDI() {
		if (optimiser == null || optimiser.midiEditor == null) tempMIDI = null;
		// Save file in temp folder
		try {
			// Deleting the previous run's output before creating a new one keeps a single temp
			// file per source.
			if (tempMIDI != null) tempMIDI.delete(); // the previous run's file
			// The source name is the prefix and nanoTime the suffix, in the source's folder.
			// createTempFile rejects prefixes shorter than three characters, and the catch below
			// prints that error.
			tempMIDI = File.createTempFile(actualMIDI.getName(), Long.toString(System.nanoTime()), actualMIDI.getParentFile());
			// Also covers a temp file that close never reached before the JVM exits.
			tempMIDI.deleteOnExit();
			optimiser.saveFile(tempMIDI.getCanonicalPath(), false);
			this.setTitle(actualMIDI.getName() + "* - " + PROGRAM_NAME);
			// The player receives the sonified sequence from the editor, not the temp file written
			// above.
			updatePlayer();
		} catch (Exception ex) {
			str_error.println(ex.getMessage());
		}
	}
	
	/**
	 * Resets the player's midi sequence to the optimised data
	 */
	private void updatePlayer() {
		if (optimiser == null || optimiser.midiEditor == null) return;
		// The predicted numerator, e.g. 3 for 3/4, sets how many beats sonifyBeats groups per
		// measure.
		int measureLen = optimiser.beatSequence.getPredictedTimeSignature()[0];
		Sequence editedSeq = optimiser.midiEditor.sonifyBeats(measureLen);
		player.setSequence(editedSeq);
	}
	
	/**
	 * Resets the player to the loaded MIDI file.
	 */
	private void resetPlayer() {
		// Drops the edited output so the player goes back to the unedited source, or is cleared
		// when actualMIDI is null.
		if (tempMIDI != null) tempMIDI.delete();
		tempMIDI = null;
		player.setFile(actualMIDI);
	}
	
	private void createPlots() {
		if (optimiser == null) {
			System.err.println("Optimiser is null.");
			return;
		}
		double[][] tempogram = optimiser.beatSequence.tempo_fine[0].getAbsValues();
		// The tempogram is transposed before column-wise normalisation so each column scales to
		// its own maximum.
		tempogram = Tool.normalizeMatrixColumnwise( Tool.transpose(tempogram) );
		float[][] acfgram = optimiser.beatSequence.getAcfgram();
		acfgram = Tool.submatrix( acfgram , 0 , Integer.MAX_VALUE , 3 , 12);
		acfgram = Tool.normalizeMatrixColumnwise(acfgram);
		
		Figure[] fig = new Figure[4];
		
		/* General Idea for coloring:
		 * Lights/Colored fields stand for values = 0 or maxima.
		 * Black fields are values around the middle, i.e. 0.5.
		 */
		fig[0] = new Figure(tempogram, "gray");
		fig[1] = new Figure(acfgram, "gray");
		fig[2] = new Figure( optimiser.beatSequence.getStressgram(), "gray");
		fig[3] = new Figure( optimiser.beatSequence.getEditedStressgram(), "gray");
		
		// A larger tempo window gives less brightening, e.g. a winsize of 5 gives 1 - 5/100 =
		// 0.95.
		final float scaleTempogram = 1f-Integer.parseInt( infoWinPLP.getText() )*1f/100;
		
		fig[0].flipColors(true);
		fig[0].setBrighten(scaleTempogram);
		fig[1].flipColors(true);
		fig[1].setBrighten(0.7);
		fig[2].flipColors(true);
		fig[2].setBrighten(0.4);
		fig[3].flipColors(true);
		fig[3].setBrighten(0.4);
		
		// add curves/info
		fig[0].setPath( optimiser.beatSequence.getTempoCurve() );
		fig[2].setPath( optimiser.beatSequence.getWP() );
		
		setPlotsPanel(fig);
	}
	
	private void showRhythmicInfo() {
		if (optimiser == null) {
			System.err.println("Optimiser is null.");
			return;
		}
		int tempo = optimiser.beatSequence.getMainTempo();
		int[] ts = optimiser.beatSequence.getPredictedTimeSignature();
		// The indices are read as pulses added, pulses removed and upbeat pulses, in that order.
		int[] corr = optimiser.beatSequence.getCorrectionNums();
		str_normal.println("Detected main tempo: " + tempo + " BPM");
		str_normal.println("Detected Time Signature: " + ts[0] + "/" + ts[1]);
		str_normal.println("Post-processing correction statistics: ");
		str_normal.println("Pulses added: " + corr[0] + ", removed: " + corr[1] + ", Upbeat pulses: " + corr[2]);
	}

	
	private void startOptimiser() {
		final int plpWin,plpStep,wVel,wLen,wPitch;
		plpWin = Integer.parseInt(infoWinPLP.getText());
		plpStep = Integer.parseInt(infoStepPLP.getText());
		wLen = Integer.parseInt(infoWLen.getText());
		wVel = Integer.parseInt(infoWVel.getText());
		// The pitch weight is fixed at 0, so the printed weights list a leading 1 and then
		// duration and velocity.
		wPitch = 0;
		str_normal.println("===================================");
		// The step slider is in tenths of a second, so the rate is 10/plpStep Hz; a step of 2
		// prints 5.0Hz.
		str_normal.println("Parameters: w=(1, "+wLen+", "+wVel+")"+
				" ; "+"PLP "+plpWin+"sec @ "+10f/plpStep+"Hz");
		// If the file cannot be read, the previous optimiser is dropped, so callers do not run it.
		optimiser = null;
		if (actualMIDI == null || !actualMIDI.canRead()) {
			str_error.println("An error occured while trying to get the file content.");
			return;
		} else {
			try {
				optimiser = new MidiOptimiser(actualMIDI.getAbsolutePath(),
						wLen,wVel,wPitch,3f,1f,"sum");
			} catch (Exception ex) {
				str_error.println("An error occured while trying to get the file content.");
				return;
			}
			// This is a static field, so the rate stays in effect for every BeatSequence until the
			// next run sets it again.
			BeatSequence.STEPSIZE_HZ = 10f/plpStep;
	        optimiser.beatSequence.plpWinsize = new double[]{plpWin};
	        optimiser.useHarmony = checkHarmony.isSelected();
	        optimiser.quantize = checkQuantise.isSelected();
	        optimiser.tempoViaDP = checkTempoDP.isSelected();
	        // Redirects the optimiser's and beat sequence's output into the console pane.
	        optimiser.debugStream = str_normal;
	        optimiser.errStream = str_error;
	        optimiser.beatSequence.streamOut = str_normal;
	        optimiser.beatSequence.streamError = str_error;
			str_normal.println("New instance of MidiOptimiser created.");
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// Dispatch is by action command string; an unknown command falls through and does nothing.
		String command = e.getActionCommand();
		if (command.equals("OptAll")) {
			// Every optimise button rebuilds the optimiser from the source file, so runs never
			// build on an earlier edit. A failed build leaves it null and the steps are skipped.
			startOptimiser();
			if (optimiser != null) {
				str_normal.print("Optimize rhythm... ");
				optimiser.optimizeRhythm();
				str_normal.print("done.\n");
				str_normal.print("Optimize harmonics... ");
				optimiser.optimizeHarmonics();
				str_normal.print("done.\n");
				showRhythmicInfo();
				createPlots();
				updateMIDI();
			}
		} else if (command.equals("OptPLP")) {
			startOptimiser();
			if (optimiser != null) {
				str_normal.print("Optimize tempo and beats (PLP only)... ");
				optimiser.quantizeToBeatsOnly();
				str_normal.print("done.\n");
				showRhythmicInfo();
				createPlots();
				updateMIDI();
			}
		} else if (command.equals("OptHarmonics")) {
			startOptimiser();
			if (optimiser != null) {
				// This path prints no rhythm info and draws no figures, so those from an earlier
				// run stay on screen.
				str_normal.print("Optimize harmonics... ");
				optimiser.optimizeHarmonics();
				str_normal.print("done.\n");
				updateMIDI();
			}
		} else if (command.equals("Cancel")) {
			// Cancel discards the result; after it, Save reports that no edited file exists.
			optimiser = null;
			resetPlayer();
		}
		//  FILE MENU /////////////////////////////////
		else if (command.equals("Open MIDI")) {
			FileDialog fd = new FileDialog(this, "Open MIDI file", FileDialog.LOAD);
			fd.setMultipleMode(false);
			fd.setVisible(true);
			// Opens only when a file was chosen and it exists.
			if (fd.getFile() != null && fd.getFiles()[0].exists()) openMidi(fd);
		} else if (command.equals("Save MIDI")) {
			if (optimiser == null) {
				JOptionPane.showMessageDialog(new JFrame(), "No edited MIDI file existing.", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			// The suggested name is the source name passed through removeFiletype, plus
			// "_opt.mid", placed in the source folder. The optimiser writes the file again rather
			// than copying the temp file.
			String shortName = MidiOptimiser.removeFiletype(actualMIDI.getName());
			FileDialog fd = new FileDialog(this, "Save MIDI file", FileDialog.SAVE);
			fd.setDirectory(actualMIDI.getParent());
			fd.setFile(shortName+"_opt.mid");
			fd.setVisible(true);
			if (fd.getFile() != null) {
				String saveFile = fd.getDirectory() + fd.getFile();
				optimiser.saveFile(saveFile, false);
				str_normal.println("File saved to "+saveFile+".");
			}
		} else if (command.equals("Export Text")) {
			File myFile;
			// Export prefers the edited temp file, falls back to the source, and silently does
			// nothing when neither exists.
			if (tempMIDI != null) {
				myFile = tempMIDI;
			} else if (actualMIDI != null) {
				myFile = actualMIDI;
			} else {
				return;
			}
			try {
				MidiPlainText plainMIDI = new MidiPlainText(myFile.getCanonicalPath());
				// This is a reference comparison. Edited output is exported under the source's
				// base name plus "-opt.mid" instead of the random temp name.
				if (myFile == actualMIDI) {
					plainMIDI.saveFile();
				} else {
					String pureName = MidiOptimiser.removeFiletype(actualMIDI.getName());
					plainMIDI.saveFile(pureName+"-opt.mid");
				}
				str_normal.println("MIDI exported to "+plainMIDI.getFilename()+".");
			} catch (Exception ex) {
				str_error.println(ex.getMessage());
			}
		} else if (command.equals("Close MIDI")) {
			closeMidi();
		} else if (command.equals("Exit")) {
			// closeMidi runs before exit so the temp file is deleted right away.
			closeMidi();
			System.exit(0);
		}
	}

}
