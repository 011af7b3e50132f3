/*
 * Holds one note: the constructor records the note-on, setOff closes the note with a later
 * matching note-off, and the two setters fill in measure and seconds positions that toString
 * prints.
 */
package misaren.midiAnalyser;

import misaren.util.Tool;

public class MidiNote {
	
	public long start, duration;
	public int measStart, beatStart, bimStart, n64Start, measEnd, beatEnd, bimEnd, n64End, track, channel, pitch, velOn, velOff;
	public float relStart, relEnd, secStart, secEnd;
	
	public MidiNote(long tick, int track, int channel, int pitch, int velocity) {
		start = tick;
		this.track = track;
		this.channel = channel;
		this.pitch = pitch;
		this.velOn = velocity;
	}
	
	/**
	 * Rejects the note-off, leaving duration 0, unless its tick is strictly later and track,
	 * channel and pitch all match; start 100 with an off at 100 returns false.
	 */
	public boolean setOff(long tick, int track, int channel, int pitch, int velocity) {
		if (tick > start && channel == this.channel && track == this.track && pitch == this.pitch) {
			this.duration = tick - start;
			this.velOff = velocity;
			return true;
		} else
			return false;
	}

	/**
	 * Index order is measure, bim, n64, beat, not the field order, so each array needs four
	 * entries.
	 */
	public void setMeasureInfo(int[] start, int[] end, float rStart, float rEnd) {
		measStart = start[0]; measEnd = end[0];
		beatStart = start[3]; beatEnd = end[3];
		bimStart = start[1]; bimEnd = end[1];
		n64Start = start[2]; n64End = end[2];
		relStart = rStart;
		relEnd = rEnd;
	}

	public void setSecInfo(float start, float end) {
		secStart = start;
		secEnd = end;
	}

	@Override
	public String toString() {
		return "Note: " + Tool.getKeyName(pitch, true, true)
				+ ", Vel: (" + velOn + "," + velOff + "), "
				+ "Ch: #" + channel + ", Track: #" + track
				+ " | Start: Tick " + start + ", Duration: " + duration + " ticks "
				+ ", Time: " + secStart + "-" + secEnd + "sec "
				+ ", Meas: " + measStart + "." + bimStart + "-" + measEnd + "." + bimEnd + " (" + relStart + "-" + relEnd + ")";
	}

}
