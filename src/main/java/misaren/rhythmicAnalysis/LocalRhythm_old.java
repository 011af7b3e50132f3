package misaren.rhythmicAnalysis;

import misaren.util.Tool;

/**
 * A class for a chunk of the internal rhythmic representation of the audio.
 * It contains estimations for tempo, tatum and beat.
 *
 */
public class LocalRhythm_old {
	/** tempo estimation of the chunk, given in PPQ */
	public int tempo = 0;
	/** tatum estimation of the chunk, given in subdivisions of beat */
	public int tatum = 1;
	/** tick of the left border of the chunk */
	public long startTick = 0;
	/** tick of the git */
	public long gitTick = 0;
	/** beatshift to optimize beat onsets */
	public int beatshift = 0;
	/** tatumshift to optimize tatum onsets */
	public int tatumshift = 0;
	/** first frame of the chunk*/
	public int start;
	/** last frame of the chunk*/
	public int end;

	private double[] midiData;
	private float[] winMidiData;

	/** array of autocorrelation values for this local rhythm representation */
	public float[] autocorr;

	/** best shift of the cross correlation between windowed MIDI data and tatum for each tried tatum */
	private int[] testShift;

	private float trig_factor = 1;
	private float tpms = 1;
	
	private boolean finaltatum = false;

	private String unsetTempo = "Tempo not detected yet.";

	private float[] localTatum;
	private float[] localRhythm;

	
	
	/**
	 * The only constructor. Creates a local rhythm for the given range of MIDI data.
	 */
	public LocalRhythm_old(double[] myRange, float[] myAutocorr, int myStart, int myEnd){
		midiData = myRange;
		autocorr = myAutocorr;
		start = myStart;
		end = myEnd;

		// Indexed by tatum value; tatums reached by repeated multiplication by 2 and 3 must stay
		// below 1000 or testTatum overflows this array.
		testShift = new int[1000];
	}


	/**
	 * Estimates local tempo by searching maximum of modified local autocorrelation.
	 */
	public int estimateLocalTempo(int lastTempo) {
		int N = autocorr.length;

		// calculate autocorr2
		float[] autocorr2 = new float[N];
		System.arraycopy(autocorr, 0, autocorr2, 0, N);

		double x;
		float summand = 0; // TODO maximal smoothing

		// Index j is a lag in frames (ms units elsewhere); index 0 is a zero lag and can win the
		// max, which is why tempo falls back below.
		for (int j=0; j<N; j++) {
			// repetition score
			for (int k = 2; k <= Math.min(4, N/(j+1)); k++) {
				autocorr2[j] = autocorr2[j] + autocorr[k*j] / 2.0f;
			}

			// position score
			if (lastTempo > 0) {
				// x is the log2 distance from the previous tempo scaled by 2*pi, so the sinc term
				// peaks at lastTempo and at its doublings and halvings.
				x = Math.log(j*1.0f/lastTempo) * 2.0 * Math.PI / Math.log(2.0);
				// Near x = 0 sin(x)/x is taken as its limit 1 to avoid dividing by zero at j ==
				// lastTempo.
				if (Math.abs(x) > 0.01) {
					autocorr2[j] = (float) (autocorr2[j] * (summand+(Math.pow(Math.abs(Math.sin(x)/x),1))));
				} else {
					autocorr2[j] = autocorr2[j] * (summand+1);
				}

				// Tempo similarity
				x = 1.0/(1+Math.abs(lastTempo - j));
				autocorr2[j] = (float) (autocorr2[j] * (1+x));
			}
			// geometric mean of modified and original autocorrelation
			autocorr2[j] =  (float) Math.sqrt(Math.abs(autocorr2[j]*autocorr[j]));
		}

		// return maximum
		tempo = Tool.getIndexOfMax(autocorr2); //TODO: analyse more than one tempo

		// A zero-lag maximum gives tempo 0, which would divide by zero in setLocalTempo; 500 is
		// used instead.
		if (tempo < 1) {
			tempo = 500;
		}
		setLocalTempo();
		return tempo;
	}

	
	private void setLocalTempo(){
		// trig_factor turns a frame index into beat phase: with tempo 500, cos(trig_factor*i)
		// completes one period every 500 frames.
		trig_factor = (float) (2*Math.PI / tempo);
		// Example: tempo 500 gives tpms 1.92, so 500 units of time map to 960 ticks, one quarter
		// note.
		tpms = 960.0f / tempo; // TODO resolution: ticks per quarter-note fixed at 960

		// windowing the midiData
		winMidiData = new float[midiData.length];
		for (int i=0; i<winMidiData.length; i++){
			// A half-sine window over the chunk tapers both ends before cross correlation.
			winMidiData[i] = (float) (Math.sin(i * Math.PI / midiData.length) * midiData[i]);
		}
	}
	
	
	/**
	 * Estimates local tatum of this local rhythm representation
	 */
	public void estimateLocalTatum() {
		int[] multiplier = {2, 3};
		int mxIdx = 0;
		int currentTatum = 1;
		
		float[] tempscore = new float[multiplier.length];
		float currentScore = 0.0f;
		float score = 0.0f;
		boolean improving = true;

		score = testTatum(currentTatum);
		// Greedily multiplies the tatum by 2 or 3 while the score improves; the 3 branch is
		// weighted 0.75 so triple subdivisions need a clearly better fit.
		while (improving) {
			for (int i=0; i<tempscore.length; i++) {
				tempscore[i] = testTatum(currentTatum * multiplier[i]) * (1 - 0.25f * (multiplier[i]-2));
			}
			mxIdx = Tool.getIndexOfMax(tempscore);
			currentScore = tempscore[mxIdx];

			if (currentScore > score) {
				currentTatum *= multiplier[mxIdx];
				score = currentScore;
			} else {
				improving = false;
				// setLocalTatum reads testShift[currentTatum], filled by the last testTatum call
				// for that value.
				setLocalTatum(currentTatum);
			}
		}
	}


	/**
	 * test method for estimateLocalTatum()
	 */
	private float testTatum(int tatum) {
		//predicting tatum
		float[] tempTatum = new float[midiData.length];
		for (int i=0; i<midiData.length; i++){
			tempTatum[i] = (float) Math.cos(trig_factor * i * tatum);
		}

		//cross corriliation between windowed midiData and tempTatum
		finaltatum = false;
		float[] cross = Tool.crossCorrelation(winMidiData, tempTatum); //TODO only correlate at 120BPM diff

		if (tatum == 1){
			// The tatum-1 shift is kept as beatshift; setLocalTatum later aligns it to the chosen
			// tatum.
			beatshift = Tool.getIndexOfMax(cross);
			testShift[tatum] = beatshift;
			return cross[beatshift]; // TODO normieren auf die Zeitspanne, die verglichen wird (A.3)
		}
		else{
			testShift[tatum] = Tool.getIndexOfMax(cross); //better use a min-distance condition!
		    return cross[testShift[tatum]]; // TODO normieren auf die Zeitspanne, die verglichen wird (A.3)
		}
	}

	
	private void setLocalTatum(int tatum){
		this.tatum = tatum;
		
		//get shift of local tatum
		tatumshift =  testShift[tatum];
		//shift beat so that it fits tatum
		float msPerTatum = (tempo*1.0f/tatum);
		// Number of tatum periods between the two shifts; the fractional part is the misalignment.
		// Example: tempo 500, tatum 2, shifts 30 and 290 give 1.04, error 0.04, beatshift moves by
		// 10.
		float multShift = ((tatumshift-beatshift)/msPerTatum);
		float error = multShift - Math.round(multShift);
		long errorInMs = Math.round(error * msPerTatum);
		beatshift = (int) (beatshift + errorInMs);
		
		//shift beat to first element of MidiData
		while (beatshift > 0) {
			beatshift = beatshift - tempo;
		}
		
		// create final Tatum
		localTatum = new float[midiData.length];
		for (int i=0; i<midiData.length; i++){
			localTatum[i] = (float)Math.cos(trig_factor * (i-beatshift) * tatum) * (float)Math.sin(i * Math.PI / midiData.length);
		}
		
		finaltatum = true;
	}
	
	
	
	/**
	 * weightet beat grid: beats-ticks are weightet with 1, 1/2 and 1/4 
	 */
	public void setLocalRhythm() { /*TODO: do it by itself or integrate more things from PLP*/
		int[] subs = {1,2,4};
		localRhythm = new float[midiData.length];
		for (int i=0; i<midiData.length; i++) {
			for (int j=0; j<subs.length; j++) {
				// Marks positions on quarter, half and full beat subdivisions with weights 1/4,
				// 1/2 and 1; tempo/subs uses integer division, and a step below one frame counts
				// as one frame.
				if (((i-beatshift) % Math.max(1, tempo/subs[j])) == 0) {
					localRhythm[i] += 1.0f / subs[j];
				}
			}
		}
	}
	
	
	/**
	 * Method to quantize a timestamp given in ms with the local tatum. Uses quantizeMs() later
	 * TODO: comment needs to b done much more specific
	 * @param timestamp
	 */
	public long quantizeTick(long timestamp) {
		return quantizeTick(timestamp, tatum);
	}

	
	/**
	 * Method to quantize a timestamp given in ms.
	 * Note: beat grid is shifted to make tick predecessor = 0
	 * @param ts
	 * @param strength
	 */
	public long quantizeTick(long ts, int strength) {
		// *** Projektion auf naechsten Beat ***
		long quantMs = quantizeMs(ts, strength);

		// *** Umwandeln in Ticks ***
		long tick = startTick + Math.round((quantMs - getStartTime()) * tpms);
		//remove negative timestamps
		tick = Math.max(tick, 0);
		return tick;
	}

	
	public long quantizeMs(long ts, int strength) {
		return quantizeMs(ts, strength, 0);
	}
	
	
	/**
	 * Methode zum Quantisieren. Projiziert den Zeitstempel auf die
	 * naechste passende Position im Metrum
	 *
	 * @param ts Zeitstempel in ms
	 * @param strength in wieviele Teile wird der Beat unterteilt
	 * @param dir Richtung: &gt;0 aufrunden, &lt;0 abrunden, 0 naechste Position
	 */
	public long quantizeMs(long ts, int strength, int dir) {
		double relPos;
		double n;		// n ist die Anzahl der Schritte von neuestart
		long startBeatMs = getStartTime();
		
		// Laenge eines Unterteils (eines Achtels)
		double unterteil = tempo * 1f / strength;
		
		// Hilfsvariable, die Anzahl der Taktschritte (die quantisiert werden sollen)
		// von neuestart bis ts enthaelt. Implizite Annahme: tempo bleibt bis ts gleich
		
		if (dir > 0) {
			n = Math.ceil((ts - startBeatMs) / unterteil);
			relPos = n * unterteil;
		} else if (dir < 0) {
			n = Math.floor((ts - startBeatMs) / unterteil);
			relPos = n * unterteil;
		} else {
			n = Math.round((ts - startBeatMs) / unterteil);
			relPos = n * unterteil;
		}
		
		return Math.round(relPos + startBeatMs);
	}


	/**
	 * Method to attach this local rhythm to the previous one, given as parameter
	 *
	 * @param predecessor Chronolocally previous local rhythm
	 */
	public void connect(LocalRhythm_old predecessor) {
		long git;
		long old;
		long lower;
		long upper;
        long gitLocalPos;

		// The connection point lies midway between the end of the predecessor and the start of
		// this chunk.
		git = (predecessor.end + start) / 2;
		gitTick = predecessor.quantizeTick(git, 1);   // neuer Tick des Netzwerk-Gits x
		old = predecessor.quantizeMs(git, 1);         // Wo waere x ohne Netzwerk-Aenderungen?
		lower = quantizeMs(git, 1, -1);               // UntereNachbarposition
		upper = quantizeMs(git, 1, 1);                // ObereNachbarposition

		// Picks whichever of this chunk's neighbouring beats lies closer to where the
		// predecessor's grid puts the point, then back-computes startTick so that beat maps to
		// gitTick.
		if (Math.abs(old - lower) < Math.abs(old - upper)){
			gitLocalPos = lower - getStartTime();
		} else {
			gitLocalPos = upper - getStartTime();
		}
		startTick = Math.max(gitTick - Math.round(gitLocalPos * tpms), 0);
	}


	/**
	 * Returns array of phase of tatum. Integer values at best means beat should be situated there.
	 */
	public float[] getLocalTatum(){
		// Returns a one-element zero array until setLocalTatum has run.
		if (! finaltatum){
			float[] out = {0};
			return out;
		}
		else{
		return localTatum;
		}
	}

	public float[] getLocalRhythm() {
		return localRhythm;
	}

	public long getStartTime(){
		// Grid origin in frames; beatshift is zero or negative after setLocalTatum.
		return start + beatshift;
	}

	
	/**
	 * just for debugging
	 */
	public String toString(){
		String output = "First frame: " + start + ", " +
						"last frame: " + end + ": ";

		if (tempo == 0){
			output = output + unsetTempo;
		}
		else{
			// 60000/tempo converts a beat length in ms to BPM, e.g. 500 gives 120.
			output = output + "Tempo: " + Math.round(60000.0f/tempo) + "(BPM), " + tempo + "(PPQ); " +
							  "Beatshift: " + beatshift + ", Tatum: " + tatum + ", " +
							  "Tatumshift: " + tatumshift;
		}
		return output;
	}


	public double[] getMidiData() {
		return midiData;
	}
}
