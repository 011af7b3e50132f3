/*
 * Drives a MidiFilePlayer through Swing from JUnit. The player is built on the event dispatch
 * thread, given a generated piece in a temporary file, and started by clicking its play button. A
 * shared helper then polls the playback bar until it leaves zero, so each test begins with the
 * sequencer running. The tests check that stop puts both the bar and the sequencer tick back to
 * zero, and that choosing the current output device again keeps playback going from at least the
 * earlier tick.
 */
package misaren.midiplayer.GUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import misaren.TestPieces;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.sound.midi.Sequence;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MidiFilePlayerTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/** The sequence the player's sequencer holds. */
	public static Sequence playing(MidiFilePlayer player) {
		return player.fileSeq.getSequencer().getSequence();
	}

	/**
	 * Runs the call on the event dispatch thread and blocks until it finishes; task.get() returns
	 * its result or rethrows its failure wrapped in an ExecutionException.
	 */
	static <T> T onEdt(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<>(call);
		SwingUtilities.invokeAndWait(task);
		return task.get();
	}

	/** A player that plays a piece, once its bar has moved. */
	MidiFilePlayer playing() throws Exception {
		MidiFilePlayer player = onEdt(MidiFilePlayer::new);
		player.setFile(TestPieces.write(dir.newFile("piece.mid"), 120, 3, 24));

		// The click runs on the event dispatch thread; the loop below polls the bar at most 50
		// times, 100 ms apart, about five seconds, and stops as soon as the bar shows a nonzero
		// value.
		SwingUtilities.invokeAndWait(player.fileSeqGUI.buttonPlay::doClick);
		long position = 0;
		for (int i = 0; i < 50 && position == 0; i++) {
			Thread.sleep(100);
			position = onEdt(player.playbackBar.bar::getValue);
		}
		assertTrue(player.fileSeq.isPlaying);
		assertTrue(position > 0);
		return player;
	}

	@Test
	public void playMovesTheBarAndStopSetsItBack() throws Exception {
		MidiFilePlayer player = playing();

		SwingUtilities.invokeAndWait(player.fileSeqGUI.buttonStop::doClick);
		assertFalse(player.fileSeq.isPlaying);
		// The cast selects the long overload of assertEquals, so the value is compared as a number
		// rather than as a boxed object.
		assertEquals(0L, (long) onEdt(player.playbackBar.bar::getValue));
		assertEquals(0L, player.fileSeq.getSequencer().getTickPosition());
	}

	@Test
	public void anotherOutputDevicePlaysOnFromThePosition() throws Exception {
		MidiFilePlayer player = playing();
		long position = player.fileSeq.getSequencer().getTickPosition();
		SwingUtilities.invokeAndWait(() -> player.getDeviceList().setOutputDevice(player.getDeviceList().getOutputDevice()));
		assertTrue(player.fileSeq.isPlaying);
		assertTrue(player.fileSeq.getSequencer().getTickPosition() >= position);
		// Stops playback so the sequencer does not keep running after the test.
		SwingUtilities.invokeAndWait(player.fileSeqGUI.buttonStop::doClick);
	}
}
