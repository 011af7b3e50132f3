package misaren.midiAnalyser;

import java.util.Arrays;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

public class MidiSequence extends Sequence {

	public MidiSequence(float divisionType, int resolution) throws InvalidMidiDataException {
		super(divisionType, resolution);
	}
	public MidiSequence(float divisionType, int resolution, int numTracks) throws InvalidMidiDataException {
		super(divisionType, resolution, numTracks);
	}
	public MidiSequence(Sequence seq) throws InvalidMidiDataException {
		super(seq.getDivisionType(), seq.getResolution());
		// Shares the same Track objects as seq instead of copying them, so edits affect both
		// sequences.
		this.tracks.addAll(Arrays.asList(seq.getTracks()));
	}
	
	public static SequenceInterface seqDeleter = new SequenceInterface() {
		
		public void edit(Track track, MidiEvent midiEvt) {
			track.remove(midiEvt);
		}

		// Tells editAllMidiEvents to step back one index, because each removal shifts the later
		// events down.
		@Override
		public int manipulateCounter(int e) {
			// Track shortens after deletion
			// so that counter should be decremented
			// to avoid skipping next element
			return e - 1;
		}
	};
	
	public MidiSequence getCopy(float divisionType, int resolution) {
		MidiSequence copy;
		try {
			copy = new MidiSequence(divisionType, resolution);

		} catch (Exception ex) {
			System.err.println(ex.getMessage());
			// Returns null if the division type or resolution is invalid.
			return null;
		}
		for (int i=0; i<tracks.size(); i++) {
			Track output = copy.createTrack();
			MidiSequence.copyTrack(this.getTracks()[i], output);
		}
		return copy;
	}
	public MidiSequence getCopy() {
		return getCopy(this.divisionType, this.resolution);
	}
	public static void copyTrack(Track input, Track output) {
		for (int i=0; i<input.size(); i++) {
			MidiEvent e = input.get(i);
			// The new events share the MidiMessage objects of the input track.
			output.add(new MidiEvent(e.getMessage(), e.getTick()));
		}
	}
	
	public MidiContent getContent() {
		return new MidiContent(this);
	}
	public void removeAllNoteEvents() {
		removeAllMidiEvents(ShortMessage.NOTE_ON);
		removeAllMidiEvents(ShortMessage.NOTE_OFF);
	}
	public void removeAllMidiEvents(int eventNum) {
		removeAllMidiEvents(this, eventNum);
	}
	/**
	 * <p>
	 * Specify a <code> Sequence </code> and a number representing a MIDI
	 * event (e.g. >= 128 for short messages), and delete every event
	 * matching this.
	 * 
	 *
	 * @param    seq  A   MIDI Sequence OR MidiSequence.
	 * @param    eventNum  command, defined static in ShortMessage class
	 */
	public static void removeAllMidiEvents(Sequence seq, int eventNum) {
		editAllMidiEvents(seq, eventNum, seqDeleter);
			
    }
	public void setNotes(MidiNote[] newNotes) {
		
		// Old notes are removed first, so each note is added exactly once.
		removeAllNoteEvents();
		
		Track[] myTracks = getTracks();
		for (int n=0; n<newNotes.length; n++) {
			MidiNote note = newNotes[n];
		
			try {
	            // create the midi events
				ShortMessage shortMsg = new ShortMessage(
						ShortMessage.NOTE_ON,
						note.channel,
						note.pitch,
						note.velOn);
				// note.track must be a valid track index; a bad index is caught below and only
				// that note is skipped.
				myTracks[note.track].add(new MidiEvent(shortMsg, note.start));
				
				shortMsg = new ShortMessage(
						ShortMessage.NOTE_OFF,
						note.channel,
						note.pitch,
						note.velOff);
				myTracks[note.track].add(new MidiEvent(shortMsg, note.start+note.duration));
	       	
			} catch (Exception e) {
				System.err.println("MidiSequence: An error occured during insertion of MidiNote " + n + ".");
				continue;
			}
		}
	}
	/**
	 * <p>
	 * Specify a <code> Sequence </code> and a number representing a MIDI
	 * event (e.g. >= 128 for short messages), and apply the given edit to
	 * every event matching this.
	 * 
	 *
	 * @param    seq  A   MIDI Sequence OR MidiSequence.
	 * @param    eventNum   Triggers edit, or a negative value for all events
	 */
	public static void editAllMidiEvents(Sequence seq, int eventNum, SequenceInterface seqEdit) {
		
		// Get all tracks
		Track[] tracks = seq.getTracks();

		// Check for matching events in all tracks
		for (int t=0; t<tracks.length; t++){
			Track track = tracks[t];
			for (int e=0; e<track.size(); e++){
				MidiEvent myEvent = track.get(e);		
				MidiMessage midiMsg = myEvent.getMessage();
			
				int midiCommand =  -1;
				// Messages that are neither short nor meta keep -1, so only a negative eventNum
				// reaches them.
				if( midiMsg instanceof ShortMessage) {
					ShortMessage shortMsg = (ShortMessage) midiMsg;
					midiCommand = shortMsg.getCommand();
				}
				else if( midiMsg instanceof MetaMessage) {
					MetaMessage metaMsg = (MetaMessage) midiMsg;
					midiCommand = metaMsg.getType();
				}

				// Is it the event we want to edit?
				if ((midiCommand == eventNum) || (eventNum < 0)) {
					seqEdit.edit(track, myEvent);
					// Let the editor adjust the counter,
					// e.g. after a deletion shortened the track
					e = seqEdit.manipulateCounter(e);
				}
			}
		}		
    }
	
}
