/*
 * Drives one shared AnalyserGUI window through its action commands and menu items as a user would.
 * Each test checks the console pane text, the title, the plots or the sequence handed to the
 * player. The window is built once on the Swing event thread and disposed after all tests. Before
 * each test the waltz piece is opened again through the private openMidi method, so every test
 * starts from a freshly opened file. fire runs a background thread that records and hides every
 * modal dialog, because the command would otherwise block until a user closed it.
 */
package misaren.midiAnalyser.GUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import misaren.TestPieces;
import misaren.midiplayer.GUI.MidiFilePlayerTest;

import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * One test per window job, fired as the buttons and menu items fire them.
 */
public class AnalyserGUITest {

	/**
	 * A class rule gives one folder for all tests, since the waltz file and the window outlive
	 * single tests.
	 */
	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();
	static File waltz;
	static AnalyserGUI gui;

	@BeforeClass
	public static void openWindow() throws Exception {
		waltz = TestPieces.write(dir.newFile("waltz.mid"), 120, 3, 24);
		// Swing components are created on the event thread; invokeAndWait returns only once gui is
		// set.
		SwingUtilities.invokeAndWait(() -> gui = new AnalyserGUI());
	}

	@AfterClass
	public static void closeWindow() throws Exception {
		SwingUtilities.invokeAndWait(gui::dispose);
	}

	@Before
	public void openWaltz() throws Exception {
		open(waltz);
	}

	/** Opens a file as the file dialog of "Open MIDI" hands it on. */
	static void open(File file) throws Exception {
		FileDialog fd = new FileDialog(gui);
		// The directory ends in a separator, as one chosen in a real file dialog does.
		fd.setDirectory(file.getParent() + File.separator);
		fd.setFile(file.getName());
		// openMidi is private, so it is reached by reflection, and the dialog itself is never
		// shown.
		Method openMidi = AnalyserGUI.class.getDeclaredMethod("openMidi", FileDialog.class);
		openMidi.setAccessible(true);
		SwingUtilities.invokeAndWait(() -> {
			try {
				openMidi.invoke(gui, fd);
			} catch (ReflectiveOperationException ex) {
				// A Runnable cannot throw the checked reflection failure; invokeAndWait reports
				// the wrapped exception to the caller.
				throw new RuntimeException(ex);
			}
		});
	}

	/**
	 * Fires a command on the event thread; every modal dialog it opens is closed as a user
	 * confirming what was preset would close it. Returns the dialogs' titles.
	 */
	static List<String> fire(String command) throws Exception {
		List<String> titles = new ArrayList<>();
		Thread closer = new Thread(() -> {
			while (!Thread.interrupted()) {
				for (Window w : Window.getWindows()) {
					// Each dialog title is recorded once, in the order the dialogs appear.
					if (w instanceof Dialog && w.isShowing() && !titles.contains(((Dialog) w).getTitle())) {
						titles.add(((Dialog) w).getTitle());
						// A chosen directory comes back from a file dialog ending in a separator.
						if (w instanceof FileDialog)
							((FileDialog) w).setDirectory(new File(((FileDialog) w).getDirectory()) + File.separator);
						// Hiding a modal dialog on the event thread makes its show call return, so
						// the blocked command can continue.
						SwingUtilities.invokeLater(() -> w.setVisible(false));
					}
				}
				try {
					// Polls every 50 ms until interrupted.
					Thread.sleep(50);
				} catch (InterruptedException ex) {
					return;
				}
			}
		});
		closer.start();
		// Blocks until the command has finished, including any dialogs it showed and the closer
		// hid.
		SwingUtilities.invokeAndWait(() -> gui.actionPerformed(new ActionEvent(gui, ActionEvent.ACTION_PERFORMED, command)));
		// Stopped and joined only after the command returns, so titles is complete when it is
		// returned.
		closer.interrupt();
		closer.join();
		return titles;
	}

	static int clicks() {
		int clicks = 0;
		// Counts channel-9 short messages in the sequence the player holds. The waltz uses channel
		// 0 only, so any count above zero means click events were added.
		for (Track track : MidiFilePlayerTest.playing(gui.player).getTracks()) {
			for (int i = 0; i < track.size(); i++) {
				MidiEvent e = track.get(i);
				if (e.getMessage() instanceof ShortMessage && ((ShortMessage) e.getMessage()).getChannel() == 9)
					clicks++;
			}
		}
		return clicks;
	}

	@Test
	public void openLoadsMidiAndRefusesOtherFiles() throws Exception {
		assertEquals("waltz.mid - MIDI Optimizer", gui.getTitle());
		assertTrue(gui.pane.getText().contains("File waltz.mid opened successfully."));
		// A freshly opened file has no clicks yet.
		assertEquals(0, clicks());

		File text = dir.newFile("notes.mid");
		// A .mid name with text content shows that the content, not the extension, decides.
		Files.write(text.toPath(), "no MIDI".getBytes());
		open(text);
		assertTrue(gui.pane.getText().contains("File does not contain valid MIDI data. Aborted."));
		assertNull(gui.actualMIDI);
	}

	@Test
	public void measuresShowsResultsFiguresAndPlaysEditedMidiWithClicks() throws Exception {
		fire("OptAll");
		String console = gui.pane.getText();
		assertTrue(console.contains("Detected main tempo: 120 BPM"));
		assertTrue(console.contains("Detected Time Signature: 3/4"));
		assertTrue(console.contains("Pulses added: "));
		assertEquals(4, gui.plotsPanel.getComponentCount());
		// The asterisk in the title appears once the opened file has been optimised.
		assertEquals("waltz.mid* - MIDI Optimizer", gui.getTitle());
		assertTrue(clicks() > 0);
	}

	@Test
	public void beatsOnlyShowsResultsAndPlaysEditedMidi() throws Exception {
		fire("OptPLP");
		assertTrue(gui.pane.getText().contains("Optimize tempo and beats (PLP only)... done.\nDetected main tempo: 120 BPM"));
		assertEquals(4, gui.plotsPanel.getComponentCount());
		assertTrue(clicks() > 0);
	}

	@Test
	public void harmonicsOnlyPlaysEditedMidi() throws Exception {
		fire("OptHarmonics");
		assertTrue(gui.pane.getText().contains("Optimize harmonics... done."));
		assertEquals("waltz.mid* - MIDI Optimizer", gui.getTitle());
	}

	@Test
	public void cancelGivesThePlayerTheOpenedFileBack() throws Exception {
		fire("OptAll");
		fire("Cancel");
		assertNull(gui.optimiser);
		assertEquals(0, clicks());
	}

	@Test
	public void saveWritesOptimisedFileOrShowsError() throws Exception {
		// With nothing optimised yet, the only dialog is one titled Error, and no save dialog
		// appears.
		assertEquals(List.of("Error"), fire("Save MIDI"));

		fire("OptAll");
		// After optimising, the save dialog is accepted with its preset directory and name, which
		// writes waltz_opt.mid beside the input.
		assertEquals(List.of("Save MIDI file"), fire("Save MIDI"));
		File saved = new File(dir.getRoot(), "waltz_opt.mid");
		assertTrue(saved.length() > 0);
		assertTrue(gui.pane.getText().contains("File saved to " + saved.getPath() + "."));
	}

	@Test
	public void exportWritesText() throws Exception {
		fire("Export Text");
		// Export writes the text dump beside the input as waltz.txt.
		assertTrue(new String(Files.readAllBytes(new File(dir.getRoot(), "waltz.txt").toPath())).contains("NOTE_ON"));
		assertTrue(gui.pane.getText().contains("MIDI exported to "));
	}

	@Test
	public void closeEmptiesTheWindow() throws Exception {
		fire("Close MIDI");
		assertEquals("MIDI Optimizer", gui.getTitle());
		// Closing also clears the console.
		assertEquals("", gui.pane.getText());
		assertNull(gui.actualMIDI);
	}

	@Test
	public void everyMidiOutDeviceCanBeChosen() throws Exception {
		// Menu index 1 must be the MIDI out menu.
		JMenu menu = gui.getJMenuBar().getMenu(1);
		assertEquals("MIDI out", menu.getText());
		assertTrue(menu.getItemCount() > 0);
		for (int i = 0; i < menu.getItemCount(); i++) {
			JMenuItem item = menu.getItem(i);
			// Clicking on the event thread selects each device in turn; the player must then
			// report that device's name.
			SwingUtilities.invokeAndWait(item::doClick);
			assertEquals(item.getText(), gui.player.getDeviceList().getOutputDevice().getDeviceInfo().getName());
		}
		fire("OptAll");
		// Optimising with the last chosen device must not report it as not ready.
		assertFalse(gui.pane.getText().contains("Device not ready."));
	}
}
