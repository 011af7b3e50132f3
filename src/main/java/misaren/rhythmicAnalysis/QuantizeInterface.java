package misaren.rhythmicAnalysis;

/**
 * Unified interface to enable access to MIDI-Exporters without knowing
 * the implementation (and the possible parameters!) of the quantization algorithm
 *
 */
public abstract class QuantizeInterface {
	/**
	 * Maps a tick from the unquantized timeline to its quantized position.
	 */
	public abstract long getNewTick(long oldtick);

	/**
	 * Array with tuples of (tick, tempo)
	 * Changes array is sorted by tick
	 * @return array with tuples (containg the respective resolution in index 1, 2, ...)
	 */
	public abstract long[][] getTempoChanges();
}
