package misaren.midiAnalyser;

import java.io.PrintStream;
import java.util.Stack;

/**
 * Keeps program changes in the order they were added; lookups search from the newest entry back.
 */
public class MidiInstrChange {

	private Stack<SingleMIC> list;
	
	public MidiInstrChange() {
		clearList();
	}
	
	//
	// Add a new MidiInstrChange manually to the list
	//
	public void addInstrManually(long tick, int instr, int channel) {
		SingleMIC newChange = new SingleMIC(tick, instr, channel);
		list.add(newChange);
	}
	
	//
	// Add a new MidiInstrChange from a MIDI file to the list
	//
	public void addInstrChange(long tick, int instr, int chan) {
		SingleMIC newChange = new SingleMIC(tick, instr, chan);
		list.add(newChange);
	}
	
	//
	// Get the actual instrument at a given tick and channel, regarding the last instrument change entry
	//
	public int getActualInstr(long currentTick, int chan) {
		long[] temp = getCurrentEvent(currentTick, chan);
		return (int)temp[1];
	}
	
	
	/**
	 * Returns {tick, instrument, channel}. Without a change at or before the tick on that channel,
	 * the result is instrument 0 at tick 0.
	 */
	public long[] getCurrentEvent(long currentTick, int chan) {
		long[] emptyEvent = {0, 0, chan };
		if (list != null && list.size() > 0) {
			for (int i = list.size()-1; i >= 0; i--) {
				SingleMIC temp = list.get(i);
				if (temp.tick <= currentTick && temp.chan == chan)
					return temp.getInfo();
			}
		}
		// Empty list, or no earlier instrument change event on this channel: the default
		// instrument 0 holds
		return emptyEvent;
	}
	
	//
	// Get all MidiInstrChange events
	//
	public long[][] getAllEvents() {
		// Rows have four slots but only the first three are filled; the fourth is always 0.
		long[][] allEvents = new long[list.size()][4];	// tick + instrument + channel
		for (int i = 0; i < list.size(); i++) {
			SingleMIC temp = list.get(i);
			allEvents[i][0] = temp.tick;
			allEvents[i][1] = temp.instr;
			allEvents[i][2] = temp.chan;
		}
		return allEvents;
	}

	//
	// Get the number of MIC events in the stack
	//
	public int size() {
		return list.size();
	}
	
	//
	// Remove the last MIC from the stack (LIFO)
	//
	public void removeLastEntry() {
		int idx = list.size()-1;
		if (idx >= 0)
			list.removeElementAt(idx);
	}
	
	public void printInfo(PrintStream output) {
		output.println("Instrument Change events in MIDI file:");
		output.printf("%8s%14s%14s%n", "#tick", "instrument", "channel");
		for (int i = 0; i < list.size(); i++) {
			SingleMIC temp = list.get(i);
			output.printf("%8s%14s%14s%n", temp.tick, getActualInstr(temp.tick, temp.chan), temp.chan);
		}
	}
	
	public final void clearList() {
		list = new Stack<SingleMIC>();
	}
	

}
