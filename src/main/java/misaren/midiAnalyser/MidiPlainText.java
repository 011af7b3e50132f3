/*
 * Turns a standard MIDI file into an annotated hex listing by scanning its raw bytes once as a
 * small state machine. Each complete entry is written as its spaced hex bytes followed by a
 * decoded explanation; an entry is a chunk tag, header field, delta time, channel command or
 * meta/sysex event. Hex for pending bytes collects in sbTmp, fixed says how many more bytes to
 * wait for, and cState picks the parser that decodes the collected text. The listing is built in
 * the constructor, and saveFile writes it to a .txt file named after the input.
 */
package misaren.midiAnalyser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;

/**
 * This class outputs a MIDI file in a plain text format.
 */
public class MidiPlainText {
	
	/**
	 * VARIABLES
	 */
	
	static final boolean DEBUG = false;

	/**
	 * State codes for cState: UNKNOWN expects a chunk tag or status byte, the codes 1 to 4 walk
	 * the header chunk, 11 to 14 the track chunk, and the 2x codes only choose how meta-event data
	 * is printed.
	 */
	static final int UNKNOWN = -1;
	
	static final int IN_TRACK = 0;
	
	static final int HEADERSIZE = 1;
	static final int FILETYPE = 2;
	static final int NUM_TRACKS = 3;
	static final int DIVISION = 4;
	
	static final int TRACKSIZE = 11;
	static final int DELTATIME = 12;
	static final int MIDI_COMMAND = 13;
	static final int META_EVENT = 14;

	static final int DATA_STRING = 21;
	static final int DATA_NUMBER = 22;
	static final int DATA_MULTI = 23;
	/**
	 * INSTANCE VARIABLES
	 */
	byte[] bytes = null;
	Sequence seq = null;

	StringBuilder sb = new StringBuilder(); // complete output of this function
	StringBuilder sbTmp = new StringBuilder(); // sequence of byte string used and reset during parsing process
	/**
	 * At 1 or 0 the current byte completes the entry and its parser runs; above 1 the byte is only
	 * collected.
	 */
	int fixed = 0; // how many bytes or nibbles to go until next entry?
	int cState = UNKNOWN; // what kind of information is next?
	/**
	 * The last channel status byte and its count of data bytes, kept so that a bare data byte in
	 * UNKNOWN can be decoded with running status.
	 */
	int cStateByte = 0;
	int cStateFix = 0;
	String midiString = null; // output of this object
	String outputname = null; // name of output file
	
	public static void main(String... aArgs) throws IOException {
		String midiFile = "bwv888.mid";
		try {
			MidiPlainText plainText = new MidiPlainText(midiFile);
			plainText.saveFile();
		}
		catch(Exception e){
			System.err.println(e.getMessage());
		}
	}
	public MidiPlainText(String filename) {
		midiString =  readMidifile(filename);
		outputname = filename;
	}
	public void saveFile() throws FileNotFoundException {
		saveFile(outputname);
	}
	public void saveFile(String outputFilename) throws FileNotFoundException {
		// "song.mid" becomes "song.txt"; outputname is overwritten, so getFilename then returns
		// the text file name.
		outputname = MidiOptimiser.removeFiletype(outputFilename) + ".txt";
		PrintWriter out=new PrintWriter(outputname);
		out.println(midiString);
		out.close();
	}
	public String getFilename() {
		return outputname;
	}
	private String readMidifile(String filename) {
		try {
			bytes = readSmallBinaryFile(filename);
			seq = MidiSystem.getSequence(new File(filename));
		}
		catch (Exception e) {
			System.err.println(e.getMessage());
			// Any read or parse failure ends the whole JVM with status 1.
			System.exit(1);
		}
		
		for (byte b : bytes) {
			sbTmp.append(String.format("%02x", b));
			// After "MThd", fixed is 4, so the header size is decoded on the fourth following byte
			// with all four bytes in sbTmp.
			if (fixed > 1) {
				fixed--;
				continue;
			}
			switch (cState) {
				case UNKNOWN:
					if ((b&0xff) > 127) {
						// A status byte clears the remembered command first, so a status byte not
						// matched below never enables running status.
						cStateByte = 0;
					}
					// Tags are found by searching the collected hex, so the four tag bytes pile up
					// in sbTmp until the whole tag is present.
					strCompare("4d546864", "\"MThd\"", HEADERSIZE, 4); // MThd
					strCompare("4d54726b", "\"MTrk\"", TRACKSIZE, 4); // MTrk
					// fixed gets the data-byte count after the status: 90 sets 2, so 3c is only
					// collected and 40 triggers decoding of "903c40".
					byteCompare(b, 128, 191, MIDI_COMMAND, 2); // NOTE_OFF to CONTROL_CHANGE
					byteCompare(b, 192, 223, MIDI_COMMAND, 1); // PROGRAM_CHANGE, CHANNEL_PRESSURE
					byteCompare(b, 224, 239, MIDI_COMMAND, 2); // PITCH_BEND
					byteCompare(b, 240, 240, META_EVENT, 1); // system exclusive
					byteCompare(b, 247, 247, META_EVENT, 1); // system exclusive continuation
					byteCompare(b, 255, 255, META_EVENT, 2); // meta event
					// Running status: a data byte arrives without a new status byte, so the last
					// command is repeated, one byte already consumed; a one-byte command is
					// complete with it.
					if (fixed == 0 && cStateByte > 127) {
						// After a NOTE_ON, a data byte 3c sets fixed to 1, and the next byte
						// completes "3c40".
						fixed = cStateFix-1;
						cState = MIDI_COMMAND; // catch up
						if (fixed == 0) strWriteMidiCommand();
					}
					break;
				case HEADERSIZE:
					strWriteFixedLength("size of header in bytes", FILETYPE, 2);
					break;
				case FILETYPE:
					strWriteFixedLength("format type", NUM_TRACKS, 2);
					break;
				case NUM_TRACKS:
					strWriteFixedLength("number of tracks", DIVISION, 2);
					break;
				case DIVISION:
					strWriteFixedLength("time division", UNKNOWN, 0);
					break;
				case TRACKSIZE:
					strWriteFixedLength("size of following track in bytes",DELTATIME, 0);
					break;
				case DELTATIME:
					strVariableLength("dt");
					break;
				case MIDI_COMMAND:
					strWriteMidiCommand();
					break;
				case META_EVENT:
					strParseMetaEvent();
					break;
			}
		}
		return sb.toString();
	}
	private void strCompare(String strSearch, String strAppend, int next, int fixedSize) {
		if (sbTmp.lastIndexOf(strSearch) > -1) {
			addExplanation(strAppend);
			fixed = fixedSize;
			cState = next;
		}
	}
	private void byteCompare(byte b, int searchFrom, int searchTo, int next, int newFixed) {
		try {
			int k = b&0xff;
			if (k >= searchFrom && k <= searchTo) {
				cState = next;
				fixed = newFixed;
				cStateByte = k;
				cStateFix = newFixed;
			}
		}
		catch (Exception e) {
			// do nothing, only written here as a convenience
		}
	}
	private void strWriteFixedLength(String comment, int next, int fixedSize) {
		// The collected hex is read as one big-endian number, e.g. "0060" gives 96.
		int k = Integer.parseInt(sbTmp.toString(), 16);
		addExplanation("\"" + k + "\" " + comment);
		fixed = fixedSize;
		cState = next;
	}
	private void strVariableLength(String comment) {
		// Splits the hex into two-digit byte strings; each byte adds its low seven bits times 128
		// to the power of its distance from the last byte.
		String [] myBytes = sbTmp.toString().split("(?<=\\G.{2})");
		int bLen = myBytes.length;
		int[] myByteData = new int[bLen];
		int value = 0;
		// Compute integer value
        for(int k = 0; k < bLen; k++) {
            myByteData[k] = Integer.parseInt(myBytes[k], 16);
            
            if(myByteData[k] >= 128) {
                // E.g. 81 00 gives 1*128 + 0 = 128.
                value += (myByteData[k] - 128) * Math.pow(128, bLen - 1 - k);
            } else {
                value += myByteData[k] * Math.pow(128, bLen - 1 - k);
            }
        }
        
        // A byte below 128 marks the last byte of the variable-length value
        if (myByteData[bLen-1] < 128) {
			addExplanation(comment + "=" + value);
			// While the last byte has its top bit set nothing is emitted; sbTmp keeps collecting
			// and the value is recomputed from all bytes on the next call.
			fixed = 0;
			cState = UNKNOWN;
        }
	}
	private void strWriteMidiCommand() {
		int cLen = sbTmp.length();
		int eLen = 6;
		// The upper nibble selects the command; the channel nibble is not printed.
		int state = (cStateByte&0xff)/16;
		String command;
		if (state == 8) 		command = "NOTE_OFF";
		else if (state ==9) 	command = "NOTE_ON";
		else if (state == 10) 	command = "POLY_KEY";
		else if (state == 11) 	command = "CONTROL_CHANGE";
		else if (state == 12) {
			// Program change and channel pressure carry one data byte; the others carry two.
			command = "PROGRAM_CHANGE"; eLen = 4;
		}
		else if (state == 13) {
			command = "CHANNEL_PRESSURE"; eLen = 4;
		}
		else if (state == 14) 	command = "PITCH_BEND";
		else return;
		
		// Data are read from the end of sbTmp because under running status it holds only data
		// bytes, e.g. "3c40" instead of "903c40".
		int [] data = new int[cLen/2];
		for (int i=0; i<data.length; i++) {
			data[i] = Integer.parseInt(sbTmp.toString().substring(2*i,2*(i+1)),16);
		}
		String strExpl = command + " (";
		if (eLen == 4) {
			strExpl += data[data.length-1];

		}
		else {
			strExpl += data[cLen/2-2] + "," + data[cLen/2-1];
		}
		strExpl += ")";

		addExplanation(strExpl);
		fixed = 0;
		cState = DELTATIME;
	}

	private void strParseMetaEvent() {
		String sbTmpStr = sbTmp.toString();
		// A system exclusive event (f0, f7) has no type byte before its length.
		int lenStart = sbTmpStr.startsWith("ff") ? 4 : 2;
		int type = lenStart == 4 ? Integer.parseInt(sbTmpStr.substring(2,4), 16) : -1;
		// The length is a variable-length quantity: while a length byte has its top bit set,
		// one more length byte is read.
		int length = 0;
		int dataStart = lenStart;
		int lenByte;
		do {
			if (dataStart == sbTmpStr.length()) {
				// fixed = 1 makes the very next byte re-enter this method with one more length
				// byte.
				fixed = 1;
				return;
			}
			lenByte = Integer.parseInt(sbTmpStr.substring(dataStart, dataStart+2), 16);
			length = length*128 + (lenByte & 127);
			dataStart += 2;
		} while (lenByte > 127);
		if (sbTmp.length() == dataStart){
			// The first call only learns the length and waits for that many data bytes; the method
			// then runs again on the full entry and decodes it. Zero-length events are decoded at
			// once.
			fixed = length;
			if (fixed > 0) return;
		}
		int dataType = DATA_MULTI;
		String command;
		// Events are followed by a delta time, except END_OF_TRACK, which returns to UNKNOWN so a
		// following MTrk tag can be recognised.
		cState = DELTATIME;
		switch (type) {
			case 47: command = "END_OF_TRACK";cState = UNKNOWN; break;
			case 1: command = "TEXT"; dataType = DATA_STRING; break;
			case 2: command = "COPYRIGHT"; dataType = DATA_STRING; break;
			case 3: command = "TRACK_NAME"; dataType = DATA_STRING; break;
			case 4: command = "INSTRUMENT_NAME"; dataType = DATA_STRING; break;
			case 5: command = "LYRICS"; dataType = DATA_STRING; break;
			case 6: command = "MARKER"; dataType = DATA_STRING; break;
			case 7: command = "CUE_POINT"; dataType = DATA_STRING; break;
			case MidiContent.TEMPO_CHANGE: command = "SET_TEMPO"; dataType = DATA_NUMBER; break;
			case MidiContent.TIME_SIG: command = "TIME_SIGNATURE"; break;
			case MidiContent.KEY_SIG: command = "KEY_SIGNATURE"; break;
			case -1: command = "SYSEX"; break;
			default: command = "(META)"; break;
		}
		StringBuilder sbe = new StringBuilder();
		sbe.append(command).append(" length ").append(length);
		// E.g. ff 03 02 41 42 prints TRACK_NAME length 2, data="AB".
		if (length > 0) {
			String rawData = sbTmpStr.substring(dataStart);
			if (dataType == DATA_NUMBER) {
				long data = Long.parseLong(rawData, 16);
				sbe.append(", data=").append(data);
			}
			else {
				sbe.append(", data=\"" );
				String[] rawData2 = rawData.split("(?<=\\G..)");
				for (int i=0; i<rawData2.length; i++) {
					int thisInt = Integer.parseInt(rawData2[i], 16); 
					if (dataType == DATA_STRING) {
						// Bytes below 32 are dropped from text output.
						if (thisInt > 31) sbe.append((char)thisInt);
					}
					else {
						sbe.append(thisInt);
						if (i<rawData2.length-1) sbe.append(", ");
					}
				}
				sbe.append("\"");
			}
		}
		addExplanation(sbe.toString());
		fixed = 0;
		// Clearing cStateByte keeps the next data byte, such as a tag byte, from being taken as
		// running status of an earlier command.
		cStateByte = 0;
	}
	private void addExplanation(String exp) {
		// Spaces go between byte pairs, "903c40" becoming "90 3c 40", and the hex column is padded
		// to 20 characters.
		int numSpaces = sbTmp.length()/2;
		for (int i = 1; i < numSpaces; i++) {
			sbTmp.insert(3*i-1, " ");
		}
		for (int i = sbTmp.length(); i < 20; i++) {
			sbTmp.append(" ");
		}
		sb.append(sbTmp).append("  ").append(exp).append("\n");
		// sbTmp is emptied only here, so each parser must call this before the next entry starts.
		sbTmp.delete(0, sbTmp.length());
	}

	public static byte[] readSmallBinaryFile(String aFileName) throws IOException {
	    Path path = Paths.get(aFileName);
	    return Files.readAllBytes(path);
	} 

}
