package misaren.midiAnalyser;

import misaren.rhythmicAnalysis.BeatSequence;
import misaren.rhythmicAnalysis.QuantizeInterface;
import misaren.util.Tool;

import java.io.File;
import java.io.IOException;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Builds an edited copy of a source Sequence: events can be remapped onto a quantize grid, snapped
 * to beats, or new notes and meta events added to the first track.
 */
public class MidiEditor {
	
	public static int STD_RESOLUTION = 960;
	public static int DOWNBEAT_PITCH = 35;
	public static int BEAT_PITCH = 48;
	private Sequence originalSeq, editedSeq;
	private Track mainTrack;
	/**
	 * Turns false once mapToGrid has filled the edited sequence; isEdited reports its negation.
	 */
	private boolean sequenceEmpty = true;	// has no MidiEvents and contains no changes yet
	
	public MidiEditor(Sequence midiSequence) {
		this(midiSequence, STD_RESOLUTION);
	}
	
	/**
	 * The edited sequence starts empty at the given PPQ resolution; the original is only read
	 * from, never changed here.
	 */
	public MidiEditor(Sequence midiSequence, int resolution) {
		originalSeq = midiSequence;
		editSequence(resolution);
	}
	
	public Sequence getOriginalSequence() {
		return originalSeq;
	}
	
	public Sequence getEditedSequence() {
		return editedSeq;
	}
	
	private void editSequence(int resolution) {
		try {
			editedSeq = new Sequence(Sequence.PPQ, resolution);
			mainTrack = editedSeq.createTrack();
			sequenceEmpty = true;		// there are no MidiEvents in the newly created MidiSequence
		} catch (InvalidMidiDataException imde) {
			System.err.println("Error occured while creating new Sequence object: " + imde.getMessage());
		}
	}
	
	/**
	 * Replaces the empty edited sequence with a MidiSequence built from the original, so edits
	 * then start from its events.
	 */
	public void useOriginalSequence() {
		try {
			editedSeq = new MidiSequence(originalSeq);
			mainTrack = editedSeq.getTracks()[0];
		} catch (InvalidMidiDataException imde) {
			System.err.println(imde.getMessage());
			System.exit(1);
		}
	}
	
	
	//
	// Key Methods
	//
	
	public void mapToGrid(QuantizeInterface qi) {
		// Track 0 of the original goes into the existing main track; every further track gets a
		// fresh track, so track indices match.
		Track newTrack = mainTrack;
		// Walk over all MidiEvents of the original MidiSequence and add it on the same position on the grid
		Track[] tracks = originalSeq.getTracks();
		for (int t = 0; t < tracks.length; t++) {
			Track oldTrack = tracks[t];
			// It's necessary to create new Track for every further (if existing) track of the oldSequence
			if (t > 0)
				newTrack = editedSeq.createTrack();
			// Use getNewTick-method from QuantizeInterface
			for (int m = 0; m < oldTrack.size(); m++) {
				MidiMessage midiMsg = oldTrack.get(m).getMessage();
				long orgTick = oldTrack.get(m).getTick();
				// A quantizer may map early ticks below zero; negative ticks are clamped to the
				// start.
				long newTick = Math.max(0, qi.getNewTick(orgTick));
				newTrack.add(new MidiEvent(midiMsg, newTick));
			}
		}
		// Remove all tempo change MidiEvents of the old MidiSequence (if they exist)
		MidiSequence.removeAllMidiEvents(editedSeq, MidiContent.TEMPO_CHANGE);
		// Remove all time signature MidiEvents of the old MidiSequence (if they exist)
		MidiSequence.removeAllMidiEvents(editedSeq, MidiContent.TIME_SIG);
		// Set the result of QuantizeInterfaces getTempoChanges method as new tempo changes
		long[][] myTempoChanges = qi.getTempoChanges();
		if (myTempoChanges != null) {
			for (int i = 0; i < myTempoChanges.length; i++) {
				long[] tc = myTempoChanges[i];
				// Each row is {tick, microseconds per quarter}; the second value is narrowed to
				// int.
				this.addTempoChange(tc[0], (int) tc[1]);
			}
		}
		sequenceEmpty = false;
	}
	
	public Sequence sonifyBeats() {
		return sonifyBeats(0);
	}
	
	
	/**
	 * Returns a copy with a click track added to track 0 on channel 9, one click per quarter. With
	 * measureLen above 1, every measureLen-th beat uses the louder downbeat pitch; 0 or 1 gives
	 * plain beats only.
	 */
	public Sequence sonifyBeats(int measureLen) {
		try {
			// Create a temporary copy from the MidiSequence object in which to sonify found beats.
			// Afterwards, the MidiSequence will be returned.
			Sequence tmpSequence = new MidiSequence(editedSeq).getCopy();
			Track tmpTrack = tmpSequence.getTracks()[0];
			int tpb = tmpSequence.getResolution();
			MidiMessage beatOn = new ShortMessage(ShortMessage.NOTE_ON, 9, BEAT_PITCH, 63);
			MidiMessage beatOff = new ShortMessage(ShortMessage.NOTE_OFF, 9, BEAT_PITCH, 0);
			MidiMessage downbeatOn = new ShortMessage(ShortMessage.NOTE_ON, 9, DOWNBEAT_PITCH, 127);
			MidiMessage downbeatOff = new ShortMessage(ShortMessage.NOTE_OFF, 9, DOWNBEAT_PITCH, 0);
			// Create Click Track
			for (int t = 0; t < (tmpSequence.getTickLength() / tpb) - 1; t++) {
				if (measureLen > 1 && t % measureLen == 0) {
					tmpTrack.add(new MidiEvent(downbeatOn, t * tpb));
					// The note-off comes at nine tenths of the beat, e.g. tick 1824 for beat 1 at
					// 960 PPQ, so the click ends before the next one starts.
					tmpTrack.add(new MidiEvent(downbeatOff, Math.round((t + 0.9) * tpb)));
				} else {
					tmpTrack.add(new MidiEvent(beatOn, t * tpb));
					tmpTrack.add(new MidiEvent(beatOff, Math.round((t + 0.9) * tpb)));
				}
			}
			System.out.println("New MIDI with sonified beat grid created.");
			return tmpSequence;
		} catch (Exception e) {
			System.err.println(e.getMessage());
			// On any failure the unmodified edited sequence is returned, not the copy.
			return editedSeq;
		}
	}

	public void quantize(final BeatSequence beatSeq) {
		// Notes are read before any events move, so the pairs keep their original start and
		// duration.
		MidiContent midiContent = new MidiContent(editedSeq);
		MidiNote[] myNotes = midiContent.getMidiNotes();
		SequenceInterface seqQuantizer = new SequenceInterface() {
			@Override
			public void edit(Track track, MidiEvent midiEvt) {
				long tick = midiEvt.getTick();
				tick = quantiseEvent(tick, beatSeq);
				midiEvt.setTick(tick);
			}
			@Override
			public int manipulateCounter(int e) { return e; }
		};
		// Quantize all events
		MidiSequence.editAllMidiEvents(editedSeq, -1, seqQuantizer);
		// Remove all quantized note on/off events
		MidiSequence.removeAllMidiEvents(editedSeq, ShortMessage.NOTE_ON);
		MidiSequence.removeAllMidiEvents(editedSeq, ShortMessage.NOTE_OFF);
		// Rebuild all notes and add them
		for (int i = 0; i < myNotes.length; i++) {
			MidiNote midiNote = myNotes[i];
			long[] ticks = quantizeMidiNote(midiNote, beatSeq);
			try {
				// The length is at least one tick, so note-off never lands on or before its
				// note-on.
				addNote(midiNote.channel, midiNote.pitch, midiNote.velOn, midiNote.velOff, ticks[0], Math.max(1, ticks[1] - ticks[0]), editedSeq.getTracks()[midiNote.track]);
			} catch (InvalidMidiDataException imde) {
				System.err.println(imde.getMessage());
			}
		}
	}

	private long[] quantizeMidiNote(MidiNote myNote, BeatSequence b) {
		long[] newTicks = { myNote.start, myNote.start + myNote.duration };
		for (int i = 0; i < newTicks.length; i++)
			newTicks[i] = quantiseEvent(newTicks[i], b);
		// The quantized end may shrink the note; the end is pushed out so the note keeps at least
		// its original length.
		newTicks[1] = Math.max(newTicks[1], newTicks[0] + myNote.duration);
		return newTicks;
	}

	// returns the subdivision of the nearest beat position
	// TODO account for 6/8 etc.
	private int getSubdiv(float absBeatPos, BeatSequence beatSeq) {
		// Beats are looked up by the nearest whole beat; outside the beat list the subdivision
		// defaults to 1, meaning whole beats.
		int beatIdx = Math.round(absBeatPos);
		if (beatIdx >= 0 && beatIdx < beatSeq.getNumBeats())
			return beatSeq.getBeat(beatIdx).subdivision;
		return 1;
		
	}
	
	public long quantiseEvent(long oldTick, BeatSequence beatSeq) {
		// Events at zero should stay at zero
		if (oldTick == 0)
			return 0;

		int myRes = beatSeq.getResolution();
		float beatCont = 1f * oldTick / myRes;
		int subdiv = getSubdiv(beatCont, beatSeq);
		// Snaps to the nearest 1/subdiv of a beat. With resolution 480, subdivision 2 and tick
		// 700: 1.458 beats, times 2 rounds to 3, giving tick 720.
		long newTick = (long) Math.round(beatCont * subdiv) * myRes / subdiv;
		return newTick;
	}
	
	//
	// Very simple insertion methods
	//
	
	public void addNote(MidiNote midiNote) throws InvalidMidiDataException {
		addNote(midiNote.channel, midiNote.pitch, midiNote.velOn, midiNote.velOff, midiNote.start, midiNote.duration);
	}
	
	public void addNote(int channel, int pitch, int startVel, int endVel, long start, long duration) throws InvalidMidiDataException {
		addNote(channel, pitch, startVel, endVel, start, duration, mainTrack);
	}
	
	public void addNote(int channel, int pitch, int startVel, int endVel, long start, long duration, Track track) throws InvalidMidiDataException {
		// The duration is added unchecked; a zero duration puts note-on and note-off on the same
		// tick.
		long end = start + duration;
		// Create and Insert Note-On MIDI-Event
		addMidiEvent(start, ShortMessage.NOTE_ON, channel, pitch, startVel, track);
		// Create and Insert Note-Off MIDI-Event
		addMidiEvent(end, ShortMessage.NOTE_OFF, channel, pitch, endVel, track);
	}
	
	public void addMidiEvent(long tick, MidiMessage message) {
		addMidiEventToTrack(tick, message, mainTrack);
	}
	
	public void addMidiEventToTrack(long tick, MidiMessage message, Track track) {
		if (track != null)
			track.add(new MidiEvent(message, tick));
		else
			System.err.println("Try to write in undefined Track object.");
	}
	
	public void addTempoChange(long tick, int mpq) {
		// Converting MPQ to byte array
		byte[] data = Tool.intToByteArray(mpq);
        // Creating MetaMessage with new tempo
        MetaMessage metaMsg;
        try {
			metaMsg = new MetaMessage();
			// Tempo meta (81) takes three bytes of microseconds per quarter note; the low bytes of
			// the Tool conversion are expected here.
			metaMsg.setMessage(MidiContent.TEMPO_CHANGE, data, 3);
			addMidiEvent(tick, metaMsg);
		} catch (InvalidMidiDataException imde) {
			System.err.println(imde.getMessage());
		}
	}
	
	public void addMidiEvent(long tick, int cmd, int ch, int val1, int val2, Track track) throws InvalidMidiDataException {
		ShortMessage myMidiMsg = new ShortMessage();
		myMidiMsg.setMessage(cmd, ch, val1, val2);
		addMidiEventToTrack(tick, myMidiMsg, track);
	}
	
	public void setTempoInBPM(long tick, int bpm) throws InvalidMidiDataException {
		// The integer division truncates: 120 bpm gives 500000, 7 bpm gives 8571428. A bpm of 0
		// throws ArithmeticException.
		int mpq = 60000000 / bpm;
		setTempoInMPQ(tick, mpq);
	}
	
	public void setTempoInMPQ(long tick, int mpq) throws InvalidMidiDataException {
		if (mainTrack != null) {
			MetaMessage myMidiMsg = new MetaMessage();
			byte[] mpqByte = Tool.intToByteArray(mpq);
			myMidiMsg.setMessage(MidiContent.TEMPO_CHANGE, mpqByte, 3);
			addMidiEvent(tick, myMidiMsg);
		}
	}
	
	public void setKeySignature(long tick, int vorz, int scale) throws InvalidMidiDataException {
		if (mainTrack != null) {
			MetaMessage myMidiMsg = new MetaMessage();
			byte[] keyByte = new byte[2];
			keyByte[0] = (byte)vorz;
			keyByte[1] = (byte)scale;
			myMidiMsg.setMessage(MidiContent.KEY_SIG, keyByte, 2);
			addMidiEvent(tick, myMidiMsg);
		}
	}
	
	public void setTimeSignature(long tick, int nom, int denom) throws InvalidMidiDataException {
		if (mainTrack != null) {
			MetaMessage myMidiMsg = new MetaMessage();
			byte[] keyByte = new byte[4];
			keyByte[0] = (byte)nom;
			// The MIDI file stores the denominator as a power of two: 8 is stored as 3. Other
			// values are truncated.
			keyByte[1] = (byte) (Math.log(denom) / Math.log(2));
			keyByte[2] = 0x18;	// 24 MIDI clocks in a metronome click (MIDI spec)
			keyByte[3] = 0x08;	// eight 32th notes in 24 MIDI clocks (MIDI spec)
			myMidiMsg.setMessage(MidiContent.TIME_SIG, keyByte, 4);
			addMidiEvent(tick, myMidiMsg);
		}
	}
	
	//
	// Save MIDI file
	//
	public void exportMidiData(String filename) {
		File out = new File(filename);
		Sequence output = editedSeq;
		// Type 0 allows only one track, so any sequence with more tracks is written as type 1.
		int fileType = 0; // if only one track --> midiType = 0
		if (output.getTracks().length > 1)
			fileType = 1; // if more than one track --> midiType = 1
		try {
			MidiSystem.write(output, fileType, out);
		} catch (IOException ex) {
			System.err.println("\nAn error occured while exporting MIDI file: " + ex.getMessage());
		}
	}
	
	public boolean isEdited() {
		return !sequenceEmpty;
	}

}
