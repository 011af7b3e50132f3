package misaren.midiAnalyser;

import misaren.harmonicAnalysis.Chord;
import misaren.util.Tool;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Stack;

import javax.sound.midi.MetaMessage;

/**
 * Keeps key signature changes in the order they were added; lookups use the newest entry at or
 * before a tick.
 */
public class MidiKeyChange {

	private Stack<SingleMKC> list;
	
	public MidiKeyChange() {
		clearList();
	}

	//
	// Add a new MidiKeyChange manually to the list
	//
	public void addKeyManually(long tick, int key, int scale) {
		SingleMKC newChange = new SingleMKC(tick, key, scale);
		list.add(newChange);
	}
	
	//
	// Add a new MidiKeyChange manually to the list
	//
	public void addKeyManually(long tick, Chord myChord) {
		addKeyManually(tick, myChord.keySig, myChord.scale);
	}
	
	//
	// Add a new MidiKeyChange from a MIDI file to the list
	//
	public boolean addMetaEvent(long tick, MetaMessage mMsg) {
		int type = mMsg.getType();
        byte[] data = mMsg.getData();
        // Meta event for key signature found
        if (type == MidiContent.KEY_SIG) {
        	// Key signature data: byte 0 is the signed count of sharps (positive) or flats
        	// (negative), byte 1 is the scale.
        	int keySigVorz = data[0];
			int keySigScale = data[1];
			SingleMKC newChange = new SingleMKC(tick, keySigVorz, keySigScale);
			list.add(newChange);
			return true;
        }
        return false;
	}
	
	//
	// Get the actual key signature at a given tick, regarding the last MIDI meta key signature entry
	//
	public String getActualKey(long currentTick) {
		long[] temp = getCurrentEvent(currentTick);
		return Tool.getKeySig((int)temp[1],(int)temp[2]);
	}
	
	
	public long[] getCurrentEvent(long currentTick) {
		// The default row {tick 0, 8, 0} is passed to Tool.getKeySig as its key value when no
		// entries exist.
		long[] emptyEvent = {0, 8, 0 };
		if (list != null && list.size() > 0) {
			// Get the key signature last added
			SingleMKC temp = list.peek();
			for (int i = list.size()-1; i >= 0; i--) {
				temp = list.get(i);
				if (temp.tick <= currentTick)
					return temp.getInfo();
			}
			// If no earlier key signature change event was found, return most earliest entry anyway
			return temp.getInfo();
		}
		return emptyEvent;	// Default key sig - Empty list
	}
	
	//
	// Get all MidiKeyChange events as table
	//
	public long[][] getAllEventsAsTable() {
		long[][] allEvents = new long[list.size()][3];	// tick + vorz + scale
		for (int i = 0; i < list.size(); i++) {
			SingleMKC temp = list.get(i);
			allEvents[i][0] = temp.tick;
			allEvents[i][1] = temp.vorz;
			allEvents[i][2] = temp.scale;
		}
		return allEvents;
	}
	
	//
	// Get all ticks from MidiKeyChange events
	//
	public ArrayList<Long> getAllEventTicks() {
		ArrayList<Long> tickPos = new ArrayList<Long>(list.size());
		for (int i = 0; i < list.size(); i++)
			tickPos.add(list.get(i).tick);
		return tickPos;
	}

	//
	// Get the number of MKC events in the stack
	//
	public int size() {
		return list.size();
	}
	
	//
	// Remove the last MKC from the stack (LIFO)
	//
	public void removeLastEntry() {
		int idx = list.size()-1;
		if (idx >= 0)
			list.removeElementAt(idx);
	}
	
	public void printInfo(PrintStream output) {
		output.println("Key Signature events in MIDI file:");
		output.printf("%8s%14s%n", "#tick", "key signature");
		for (int i = 0; i < list.size(); i++) {
			SingleMKC temp = list.get(i);
			output.printf("%8s%14s%n", temp.tick, getActualKey(temp.tick));
		}
	}
	
	public final void clearList() {
		list = new Stack<SingleMKC>();
	}

}
