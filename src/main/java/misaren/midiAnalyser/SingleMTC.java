package misaren.midiAnalyser;

/**
 * Collects information about a MIDI time change.
 */
class SingleMTC {
		/**
		 * Tick where this signature starts; MidiTimeChange expects these in ascending order.
		 */
		public long tick;
		public int num;
		public int denom;
		/**
		 * Measure number at this tick, counting from 1 in the default.
		 */
		public int measure;
		public int beat; // beat number counted from the beginning, starting with 0
	
		public SingleMTC(long tick, int num, int denum, int measure, int beat) {
			this.tick = tick;
			this.num = num;
			this.denom = denum;
			this.measure = measure;
			this.beat = beat;
		}
		
		public int[] getSignature() {
			int[] sig = { num , denom };
			return sig;
		}
		
		/**
		 * Returns an long[5] containing data:<br>
	     * long[] { <b>tick, numerator, denominator, meas.NO, beat.NO</b> }
		 */
		public long[] getInfo() {
			// Field order here is what MidiTimeChange reads by index: 0 tick, 3 measure, 4 beat.
			long[] info = { tick , num , denom , measure, beat };
			return info;
		}
}
