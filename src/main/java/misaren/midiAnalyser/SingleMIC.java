package misaren.midiAnalyser;

import misaren.util.Tool;

/**
 * One single of Program Change information.
 */
class SingleMIC {
	public long tick;
	public int instr;
	/**
	 * MIDI channel of the program change.
	 */
	public int chan;
	
	public SingleMIC(long tick, int instr, int chan) {
		this.tick = tick;
		this.instr = instr;
		this.chan = chan;
	}
	
	/**
	 * @return the name of the standard instrument associated with program change's data
	 */
	public String getInstrumentName() {
		// Name lookup by the program number.
		return Tool.getGMidiName(instr);
	}
	
	/**
	 * Returns long[3] = {tick, instr, chan}
	 */
	public long[] getInfo() {
		// Values widen to long so the array matches the other getInfo layouts.
		long[] info = { tick , instr , chan };
		return info;
	}
}
