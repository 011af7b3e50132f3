/*
 * Turns a normalized MIDI onset curve into beat candidates with measure positions and a time
 * signature. run first estimates a global tempo from a tempogram and builds a PLP beat curve.
 * There is one curve per entry of plpWinsize, merged frame by frame when there are several. The
 * curve's peaks become Beat objects in bcList, and a shiftgram of their energies is scanned for
 * places where the strong-beat phase changes. Each such ProblemRegion can then remove or insert
 * beats in bcList, after which computeMeasureInformation assigns measure positions. The acfgram
 * and shiftgram fields are overwritten by every shiftgram computation, and getBeatIndex rebuilds
 * its frame lookup from bcList on each call.
 */
package misaren.rhythmicAnalysis;

import misaren.features.Beat;
import misaren.features.MidiOnsets;
import misaren.features.Window;
import misaren.midiAnalyser.MidiContent;
import misaren.midiAnalyser.MidiEditor;
import misaren.util.PeakFinder;
import misaren.util.Tool;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class BeatSequence_old {

	public static final boolean DEBUG = false;
	/**
	 * Hop rate of the PLP tempograms in steps per second; computePLPCurve turns it into
	 * featureRate/5 frames per step.
	 */
	public static final float STEPSIZE_HZ = 5f;
	public static final int BEAT_WINSIZE = 32; // time signature identification window (# beat intervals) = 8 measures	
	public static final int SHIFTGRAM_SMOOTH = 4; //4 measures smoothed shiftgram
	public static final boolean ADDREM_ADJUSTBEATS = false;

	/**
	 * One PLP curve is computed per entry, and a single entry skips the multiscale merge. Each
	 * value times the beat length gives the tempogram window, e.g. 5 at 120 BPM gives 2.5 s.
	 */
	public double[] plpWinsize = {5.}; //PLP window size (multiples of beat length)
	/** Beat candidate list after stress/shift decision */
	private ArrayList<Beat> bcList = new ArrayList<Beat>();
	/**
	 * Gains one tempogram per computePLPCurve call; run exports the whole list as tempo_fine.
	 */
	private ArrayList<Tempogram> tempograms = new ArrayList<Tempogram>();
	private ArrayList<ProblemRegion> problems;
	/**
	 * Maps beat frame position to beat index; built lazily by getBeatIndex and dropped by
	 * resetHash whenever bcList changes.
	 */
	private TreeMap<Integer, Integer> bcRangeList;

	private double[] noveltyCurve;			// the input onset curve
	private double[] noveltyCurve_backup;
	private double featureRate;				//frames per second
	/**
	 * setResolution later folds this into 80-160 and changes mainNote to match, so after beat
	 * detection it no longer holds the raw estimate.
	 */
	private int mainTempo;						//beats per minute
	private int mainNote = 4;						// quarter/eight/etc ;	4 = quarter
	/** time signature: [beats per measure, beat length] */
	private int[] timeSignature = {0,mainNote};

	public Tempogram[] tempo_fine;
	public Tempogram tempo_global;
	public double[] beatCurve;
	public double[][] beatCurves;
	public float[][] scoreCurve;
	public float[][] acfgram_org;
	public float[][] acfgram_smooth;
	public float[][] shiftgram_org;
	public float[][] shiftgram_edit;
	/**
	 * Reassigned to fresh arrays by computeAcfMainValue and computeShiftgram on every call, which
	 * is why run can keep earlier values in the _org and _edit fields.
	 */
	float[][] acfgram;
	float[][] shiftgram;
	
	
	public BeatSequence_old (MidiOnsets myOnsets) {
		this.noveltyCurve = myOnsets.getOnsetCurve();
	    this.noveltyCurve = MidiOnsets.normalizeOnsetCurve(this.noveltyCurve);
		this.featureRate = myOnsets.getFeatureRate();
	}
	public final void run() {
		run(false);
	}
	/**
	 * onlyBeats forces a single PLP scale and skips region solving, so beats are only detected and
	 * given measure positions.
	 */
	public final void run(boolean onlyBeats) {
		if (onlyBeats)
			this.plpWinsize = new double[] { 5. };
		estimateMainTempo();
		detectStressShiftRegions_multiscale();
		// clone copies just the row references, but later computations allocate new arrays instead
		// of writing into these rows, so the snapshots keep the detection-stage values.
		acfgram_org=acfgram.clone();
		shiftgram_org=shiftgram.clone();
		if (!onlyBeats)
			solveStressShiftRegions();
		computeMeasureInformation(BeatSequence_old.BEAT_WINSIZE);
		shiftgram_edit=shiftgram.clone();
		
		tempo_fine = tempograms.toArray(new Tempogram[tempograms.size()]);
	}
	/**
	 * Candidate tempi run from 40 to 244 BPM in steps of 4, with a one-second hop; the rounded
	 * estimate becomes mainTempo.
	 */
	public void estimateMainTempo() {
		double[] BPM = Tool.newSequence(40.,4.,244.); //relevant window
		int stepsize = (int) Math.round(featureRate/1.); //1 second
		tempo_global = new Tempogram(noveltyCurve, featureRate, 8, stepsize, BPM);
		mainTempo = (int)Math.round(tempo_global.estimateTempo());
	}
	/**
	 * Ends with bcList, problems and shiftgram all derived from the final beatCurve; run relies on
	 * acfgram and shiftgram being set here.
	 */
	private void detectStressShiftRegions_multiscale()  {
		int numScales = plpWinsize.length;
		int noveltyLen = noveltyCurve.length;
		if (numScales == 1) {
			beatCurve = computePLPCurve(mainTempo, plpWinsize[0]);
		} else {
			ArrayList<ProblemRegion>[] probList = estimateProblemRegionsSeparately();
			int winLength = (int) Math.round(featureRate*5.);
			double[] smoothWin = Window.hann(winLength);
			for (int i=0;i<numScales;i++) {
				for (int j = 0; j<probList[i].size(); j++) {
					ProblemRegion pr = probList[i].get(j);
					int prLength = pr.lastFrame - pr.firstFrame + 1;
					double[] prWin = Window.hann(prLength);
					// The shift is halved in integer arithmetic, so shifts 0 and 1 both give
					// coefficient 1 (the Hann peak zeroes the score), while shifts 2 and 3 give
					// 0.5.
					double coeff = Math.pow(2., -Math.abs(pr.idxShift)/2);
					for (int t=0; t<prLength; t++)
						scoreCurve[i][t+pr.firstFrame]*=(1 - coeff * prWin[t]);
				}
				// Smooths the damped score with a 5-second Hann window so the scale choice below
				// does not flicker between frames.
				scoreCurve[i] = Tool.conv(scoreCurve[i], smoothWin);
			}
			beatCurve = new double[noveltyLen];
			float beatMax = Tool.max(scoreCurve);
			double[] values = new double[numScales];
			int maxIdx;
			for (int t=0;t<noveltyLen; t++) {
				for (int i=0;i<numScales;i++)
					values[i] = scoreCurve[i][t];
				// Frames where no scale reaches a thousandth of the overall maximum fall back to
				// scale 0 rather than an arbitrary argmax.
				if (Tool.max(values) > beatMax/1000f) {
					maxIdx = Tool.getIndexOfMax(values);
				} else
					maxIdx = 0;
				beatCurve[t] = Math.max(0., beatCurves[maxIdx][t]);
			}
		}
		
		// Runs only after the PLP curves exist, so those were built with the unfolded tempo;
		// setResolution changes mainTempo and mainNote here.
		setResolution();
		bcList = beatCurve_to_beatCandidateList(beatCurve);
		problems = detectStressShiftRegions(bcList, BeatSequence_old.BEAT_WINSIZE);
	}
	
	private ArrayList<ProblemRegion>[] estimateProblemRegionsSeparately() {
		int numScales = plpWinsize.length;
		int noveltyLen = noveltyCurve.length;
		
		@SuppressWarnings("unchecked")
		ArrayList<ProblemRegion>[] probList = new ArrayList[numScales];
		beatCurves = new double[numScales][noveltyLen];
		scoreCurve = new float[numScales][noveltyLen];
		
		// Re-estimates mainTempo so every scale's PLP curve is centred on the same freshly
		// estimated tempo.
		estimateMainTempo();
		
		for (int i=0;i<numScales; i++) {
			double[] plpCurve = computePLPCurve(mainTempo, plpWinsize[i]);
			ArrayList<Beat> beatList = beatCurve_to_beatCandidateList(plpCurve);
			probList[i] = detectStressShiftRegions(beatList, BeatSequence_old.BEAT_WINSIZE);
			beatCurves[i] = plpCurve;
			// The per-frame product of PLP curve and onset curve rates how well each scale's pulse
			// matches actual onsets; the loop above reduces it inside problem regions.
			scoreCurve[i] = Tool.arrayProduct(Tool.double2float(plpCurve), Tool.double2float(noveltyCurve));
		}

		return probList;
	}
	
	private ArrayList<ProblemRegion> detectStressShiftRegions(
				ArrayList<Beat> beatList, int beatWinsize ) {
		// Returns null, not an empty list, when there are no beats.
		if (beatList.isEmpty()) {
			System.err.println("Beat candidates list is empty. Please execute computeBeatCandidates() first.");
			return null;
		}

		ArrayList<ProblemRegion> problemList = new ArrayList<ProblemRegion>(); 
		
		shiftgram = computeShiftgram(beatList, beatWinsize);
		int shiftNum = shiftgram[0].length;
		int newShift;
		int oldShift = -1;
		int prShift;
		
		// Regions are widened by a quarter window on each side, 8 beats for the default 32.
		int buffer = beatWinsize/4;
		// Row 0 only seeds oldShift at the end of the first pass; a region is recorded whenever
		// the argmax phase differs from the previous row's.
		for (int i=1;i<shiftgram.length;i++) {
			newShift = Tool.getIndexOfMax(shiftgram[i]);
			if (newShift != oldShift && (Math.min(newShift,oldShift) >= 0)) {
				prShift = Tool.minDistanceMod(newShift, oldShift, shiftNum);
				int startBeat = Math.max(0, i - buffer);
				// E.g. a phase change at row 40 with window 32 gives beats 32 to 80, clamped to
				// the list.
				int endBeat = Math.min(beatList.size()-1, i + beatWinsize+buffer);
				problemList.add(new ProblemRegion(beatList, startBeat, endBeat, prShift));
			}
			oldShift=newShift;
		}
		
		return problemList;
	}
	private double[] computePLPCurve(int mainTempo, double plpWinsize) {
		int noveltyLen = noveltyCurve.length;
		// E.g. at 120 BPM the candidate tempi are 85 to 169 BPM in steps of 1.
		double[] BPM = Tool.newSequence(Math.round(0.71*mainTempo), 1, Math.round(1.41*mainTempo)); //relevant window
		double beats = 60./mainTempo;
		int stepsize = (int) Math.round(featureRate/BeatSequence_old.STEPSIZE_HZ);
		double tempoWinSize = plpWinsize * beats;
		Tempogram tempogram = new Tempogram(noveltyCurve, featureRate, tempoWinSize, stepsize, BPM);
		
		tempograms.add(tempogram);
	
		double[] extCurve= new PLPCurve(tempogram, tempoWinSize).getPLPCurve();
		double[] plpCurve = new double[noveltyLen];
		// Keeps only the first noveltyLen values, so the PLP curve lines up frame for frame with
		// the onset curve.
		System.arraycopy(extCurve, 0, plpCurve, 0, noveltyLen);
		return plpCurve;
	}
	private ArrayList<Beat> beatCurve_to_beatCandidateList(double[] beatCurve) {
		//Convert Beat Curve into Beat Candidate object list: find peaks & generate objects 
		ArrayList<Beat> beatCand = new ArrayList<Beat>();
		PeakFinder picker = new PeakFinder(beatCurve);
		int[] bcIdx = picker.getPeakIndizes();
		double[] bcVal = picker.getPeakValues();
		for (int i=0;i<bcIdx.length;i++) {
			Beat myBeat = new Beat(bcIdx[i]);
			myBeat.plpScore = bcVal[i];
			beatCand.add(myBeat);
		}
		// Ranges need both neighbours, so they are set only after every peak has become a Beat.
		for (int i=0;i<beatCand.size();i++) {
			setBeatRange(beatCand, i);
			beatCand.get(i).computeQuantizationScores(noveltyCurve);
		}
		return beatCand;
	}
	public void solveStressShiftRegions() {
		// Beats inserted or removed in one region move the indices of all later regions.
		int offset = 0;
		for (int i=0;i<problems.size();i++) {
			ProblemRegion problem= problems.get(i);
			problem.firstBeat += offset;
			problem.lastBeat += offset;
			// Measured before solve so the difference counts inserted minus removed beats for this
			// region.
			int size = bcList.size();
			problem.solve();
			offset += bcList.size() - size;
		}
	}
	public void computeMeasureInformation(int beatWinsize) {
		if (bcList.isEmpty()) {
			System.err.println("Beat candidates list is empty. Please execute computeBeatCandidates() first.");
			return;
		}
		
		//it is fairly safe to assume a beat is *somewhere* at the beginning
		//-> the measure (shift) position of this beat is now 0! 
		shiftgram = computeShiftgram(bcList, beatWinsize);
		// meanShift is the index of the largest summed shiftgram score; the beat at that list
		// index gets measure position 0.
		float[] shift_scores = Tool.sum(shiftgram,2);
		int numShifts = shiftgram[0].length;
		int meanShift = Tool.getIndexOfMax(shift_scores);
		timeSignature[0] = numShifts;
		// E.g. 4 shifts and meanShift 1: beat 0 gets 3, beat 1 gets 0, beat 5 gets 0.
		for (int i=0;i<bcList.size();i++)
			bcList.get(i).measPosition = (i + numShifts - meanShift) % numShifts;
		//Repair missing/faulty beats at beginning
		Beat firstBeat;
		// Drops leading candidates with near-zero energy so the first kept beat is a real onset;
		// the last candidate is kept.
		while (true) {
			firstBeat=bcList.get(0);
			if (!(firstBeat.energy < 0.001) || bcList.size() == 1)
				break;
			bcList.remove(0);
		}
			
		// Fills the measure before the first kept beat with evenly spaced beats from frame 0. E.g.
		// position 3 at frame 90 adds beats at 60, 30 and 0 with positions 2, 1 and 0; position 0
		// adds none.
		int myBeatPos = (int)firstBeat.measPosition-1;

		for (int i=myBeatPos;i>=0; i--) {
			Beat fillBeat = new Beat((i*firstBeat.framePosition)/(1+myBeatPos));
			fillBeat.measPosition=i;
			bcList.add(0, fillBeat);
		}
		// Halves both parts while the note value exceeds 8 and the beat count is even, e.g. 8/16
		// becomes 4/8.
		while (timeSignature[1] > 8 && timeSignature[0]%2 == 0) {
			timeSignature[0]/=2;
			timeSignature[1]/=2;
		}
	}
	private void insertBeatCandidate(int idx) {
		if (bcList.isEmpty()) {
			System.err.println("Beat candidates list is empty. Please execute computeBeatCandidates() first.");
			return;
		}
		// Index idx is the slot between beats idx-1 and idx, so a new beat can never become the
		// first or last.
		if (idx < 1 || idx > bcList.size()-1) {
			System.err.println("Cannot add new beat before first or after last beat in sequence!");
			return;
		}
		
		Beat leftBeat = bcList.get(idx-1);
		Beat rightBeat = bcList.get(idx);
		int[] leftRange = leftBeat.range;
		int[] rightRange = rightBeat.range;
		// The new beat sits at the left neighbour's right range border, the midpoint between the
		// two beats.
		Beat thisBeat = new Beat(leftRange[1]);
		thisBeat.plpScore = 1.;
		bcList.add(idx, thisBeat);
		// The new beat and both neighbours get fresh ranges and quantization scores because the
		// midpoints between them moved.
		for (int i=idx-1;i<=idx+1;i++) {
			setBeatRange(bcList, i);
			bcList.get(i).computeQuantizationScores(noveltyCurve);
		}
		resetHash();
	}
	private void removeBeatCandidate(int idx) {
		if (bcList.isEmpty()) {
			System.err.println("Beat candidates list is empty. Please execute computeBeatCandidates() first.");
			return;
		}
		// Both neighbours must exist, so the first and last beats are never removed.
		if (idx<1 || idx > bcList.size()-2) {
			System.err.println("Cannot delete first or last beat in sequence!");
			return;
		}

		Beat thisBeat = bcList.get(idx);
		Beat leftBeat = bcList.get(idx-1);
		Beat rightBeat = bcList.get(idx+1);
		int[] leftRange = leftBeat.range;
		int[] rightRange = rightBeat.range;
		bcList.remove(thisBeat);
		// After removal, idx holds the former right neighbour, so only it and the left neighbour
		// need new ranges.
		for (int i=idx-1;i<=idx;i++) {
			setBeatRange(bcList, i);
			bcList.get(i).computeQuantizationScores(noveltyCurve);
		}
		resetHash();
	}
	
	public int computeAcfMainValue(ArrayList<Beat> beatList, int beatWinsize) {
		int numC = beatList.size();
		// One autocorrelation row per window start; with fewer beats than the window size the
		// whole process exits.
		int numWin = numC - beatWinsize;
		if (numWin < 1) {
			System.err.println("Less than " + beatWinsize + " pulses detected. Cannot detect periodicities.");
			System.exit(1);
		}
		acfgram = new float[numWin][beatWinsize - 1];
		double[] beatEnergy = new double[beatWinsize];
		for (int i=0;i<numWin;i++) {
			for (int j=0;j<beatWinsize;j++)
				beatEnergy[j] = beatList.get(i+j).energy;
			acfgram[i]=Tool.acf_coeff(beatEnergy);
			for (int j=0;j<beatWinsize;j++) {
				if (j>2 && j <=12) //keep lags 3..12, normalized by the number of overlapping values
					acfgram[i][j] *= 1f/(beatWinsize-j);
				else
					acfgram[i][j] = 0;
			}
		}
		// acfgram_smooth is only stored for export; the returned lag comes from the unsmoothed
		// acfgram.
		acfgram_smooth=Tool.conv2(acfgram.clone(), Window.hamming(beatWinsize*4), 2);
		// The returned index is the lag with the largest summed score and is used by
		// computeShiftgram as beats per measure.
		float[] acf_score = Tool.sum(acfgram, 2);
		return Tool.getIndexOfMax(acf_score);
	}
	public float[][] computeShiftgram(int beatWinsize, int acfNum) {
		return computeShiftgram(bcList, beatWinsize, acfNum);
	}
	private float[][] computeShiftgram(ArrayList<Beat> beatList, int beatWinsize) {
		int acfNum = computeAcfMainValue(beatList, beatWinsize);
		return computeShiftgram(beatList, beatWinsize, acfNum);
	}
	private float[][] computeShiftgram(ArrayList<Beat> beatList, int beatWinsize, int acfNum) {
		
		if (acfNum < 3) { //less than 3 beats per measure doesn't make sense
			System.out.println("Warning! acfNum was smaller than 3, something had gone wrong.");
			acfNum=4;
		}
		int numC = beatList.size();
		int numWin = numC - beatWinsize;
		shiftgram = new float[numWin][acfNum];
		float valSum;
		int numSum;
		for (int i=0;i<numWin;i++) {
			for (int j=0;j<acfNum;j++) {
				valSum=0;
				numSum=0;
				// Averages the energy of every acfNum-th beat in the window from phase j, e.g.
				// acfNum 4 and window 32 average beats i+j, i+j+4, ..., i+j+28, eight values.
				for (int k=j;k<beatWinsize;k=k+acfNum) {
					valSum+=beatList.get(i+k).energy;
					numSum++;
				}
				shiftgram[i][j] = valSum * 1f/numSum;
			}
			// Rotates each row by its window start so a column keeps referring to the same beat
			// phase as the window slides.
			shiftgram[i] = Tool.circshift(shiftgram[i], i);
		}
		// Smooths along the window axis with a Hann window of 4 windows (128 rows for 32), so
		// short energy blips do not move the argmax phase.
		shiftgram=Tool.conv2(shiftgram, Window.hann(BeatSequence_old.SHIFTGRAM_SMOOTH*beatWinsize),2);
		return shiftgram;
	}
	public double getFeatureRate() {
		return featureRate;
	}
	/**
	 * Returns the internal array itself, so changes by a caller change this object's time
	 * signature.
	 */
	public int[] getPredictedTimeSignature() {
		return this.timeSignature;
	}
	public int getNumBeats() {
		return bcList.size();
	}
	public Beat getBeat(int index) {
		if (index >= 0 && index < bcList.size())
			return bcList.get(index);
		else
			return null;
	}
	/**
	 * Each row holds frame, plpScore, energy, penalty, subdivision, acfScore and measPosition; an
	 * empty list yields the single row {0}.
	 */
	public double[][] getBeatCandidates() {
		if (bcList.isEmpty()) {
			return new double[][] {{0}};
		}
		double[][] val = new double[bcList.size()][];
		Beat beat;
		for (int i=0;i<bcList.size();i++) {
			beat = bcList.get(i);
			val[i] = new double[] { beat.framePosition, beat.plpScore, beat.energy, beat.penalty, beat.subdivision, beat.acfScore, beat.measPosition};
		}
		return val;
	}
	/**
	 * Interpolates linearly between neighbouring beat frames. E.g. beats 4 and 5 at frames 100 and
	 * 120 give 4.5 for frame 110; an exact beat frame gives its index, and a frame before the
	 * first beat is measured from frame 0 as index 0.
	 */
	public double getBeatIndex(int framePos) {
		if (bcList.isEmpty()) {
			System.err.println("Beat candidates list is empty. Please execute computeBeatCandidates() first.");
			return 0;
		}
		
		if (bcRangeList == null)
			computeHash(bcList);
		
		Map.Entry<Integer, Integer> prevBeat = bcRangeList.floorEntry(framePos);
		Map.Entry<Integer, Integer> nextBeat = bcRangeList.ceilingEntry(framePos);
		
		int prevBeatFrame = prevBeat != null ? prevBeat.getKey() : 0;
		// Past the last beat the next frame falls back to the last beat's own frame, so relPos
		// becomes 1 and the result is the last index plus one.
		int nextBeatFrame = nextBeat != null ? nextBeat.getKey() : bcList.get(bcList.size()-1).framePosition;
		
		double relPos;
		
		if (prevBeatFrame >= framePos) {
			relPos = 0.;
		} else if (nextBeatFrame <= framePos) {
			relPos = 1.;
		} else {
			if (nextBeatFrame-prevBeatFrame > 0) {
				relPos = Math.min( 1., 1. * (framePos-prevBeatFrame) / (nextBeatFrame-prevBeatFrame));
			} else {
				//(nextBeatFrame-prevBeatFrame) == 0
				relPos = 0;
			}
		}
		
		int prevBeatIdx = prevBeat != null ? prevBeat.getValue() : 0;

		// The cache is dropped after every lookup, so each call rebuilds it from the current
		// bcList.
		resetHash();
		return prevBeatIdx + relPos;
	}
	
	public double[] getNoveltyCurve() {
		return noveltyCurve;
	}
	public long getMainTempoInMPQ() {
		return MidiContent.bpm_to_mpq(mainTempo);
	}
	public int getMainNote() {
		return mainNote;
	}
	/**
	 * E.g. mainNote 8 gives half of STD_RESOLUTION and mainNote 2 gives double.
	 */
	public int getResolution() {
		return MidiEditor.STD_RESOLUTION * 4 / mainNote;
	}
	public double[][] getProblemRegions() {
		int numProblems = problems.size();
		double[][] export = new double[numProblems][3];
		ProblemRegion myProb;
		for (int i=0;i<numProblems;i++) {
			myProb = problems.get(i);
			export[i] = new double[] { myProb.firstBeat, myProb.lastBeat, myProb.idxShift};
		}
		return export;
	}
	/**
	 * Each row needs at least eight entries; 0 is rounded to a frame and 7 goes to acfScore.
	 * Measure positions and quantization scores stay unset, and only ranges are recomputed.
	 */
	public void setBeatCandidates(double[][] bcArray) {
		bcList.clear();
		
		for (int i=0;i<bcArray.length;i++) {
			double[] bc = bcArray[i];
			Beat cand = new Beat((int)Math.round(bc[0]));
			cand.plpScore=bc[1];
			cand.acfScore=bc[7];
			cand.energy=bc[2];
			cand.penalty=bc[3];
			bcList.add(cand);
		}
		for (int i=0;i<bcList.size();i++) {
			setBeatRange(bcList, i);
		}
		resetHash();
	}
	/**
	 * Rows are first beat, last beat and shift, bound to bcList, so bcList must already hold those
	 * beat indices.
	 */
	public void setStressShiftRegions(int[][] matlabRegions) {
		problems = new ArrayList<ProblemRegion>(matlabRegions.length);
		for (int i=0;i<matlabRegions.length;i++) {
			int[] mr=matlabRegions[i];
			problems.add(new ProblemRegion(mr[0],mr[1],mr[2]));
		}
	}
	private void setResolution() {
		//bring the tempo into the 80-160 bpm range: a doubled tempo halves the note value, a
		//halved one doubles it, starting again from quarter notes
		mainNote = 4;
		// E.g. 60 BPM becomes 120 with mainNote 2, and 200 BPM becomes 100 with mainNote 8.
		while (mainTempo < 80) {
			mainNote /= 2;
			mainTempo *= 2;
		}
		while (mainTempo > 160) {
			mainNote *= 2;
			mainTempo /= 2;
		}
		
		timeSignature[1]=mainNote;
	}
	private void setBeatRange(ArrayList<Beat> beatCand, int idx) {
		
		
		if (beatCand.isEmpty()) {
			System.err.println("Beat candidates list is empty. Please execute computeBeatCandidates() first.");
			return;
		}
		if (idx <0 || idx >= beatCand.size()) {
			System.err.println("Beat index is out of range.");
			return;
		}
		
		int leftRange, rightRange;
		int myPos = beatCand.get(idx).framePosition;
		
		if (idx == 0) {
			leftRange = 0;
		} else {
			long lastPos = beatCand.get(idx-1).framePosition;
			// Range borders sit halfway between neighbouring beats, e.g. beats at 100 and 105 give
			// ranges ending at 102 and starting at 103.
			leftRange = (int)Math.ceil((lastPos + myPos)/2.);
		}
		// The first beat's range starts at frame 0 and the last beat's range ends at the last
		// onset-curve frame, so the ranges cover the whole curve.
		if (idx == beatCand.size()-1) {
			rightRange = noveltyCurve.length -1;
		} else {
			long nextPos = beatCand.get(idx+1).framePosition;
			rightRange = (int)Math.floor((myPos + nextPos)/2.);
		}
		
		beatCand.get(idx).range = new int[] {leftRange, rightRange};

	}
	private void resetHash() {
		if (bcRangeList!=null)
			bcRangeList.clear();
		bcRangeList = null;
	}
	/**
	 * Beats sharing a frame position keep only the highest index.
	 */
	private void computeHash(ArrayList<Beat> beatCand) {

		bcRangeList = new TreeMap<Integer, Integer>(); //key=frame, value=beat index
		
		for (int i=0;i<beatCand.size();i++) {
			Beat beat = beatCand.get(i);
			bcRangeList.put(beat.framePosition, i);
		}
	}

	
	/**
	 * An inner class, so resolving steps edit the outer bcList and read the outer shiftgram.
	 */
	class ProblemRegion {
		private ArrayList<Beat> myBeatList;
		public int firstBeat; //beat index
		public int lastBeat;
		public int idxShift;
		public int firstFrame;
		public int lastFrame;
		
		/**
		 * Binds the region to bcList and reads frame positions from it, so both beat indices must
		 * be in range.
		 */
		public ProblemRegion(int bfirst, int blast, int shift) {
			this(bcList, bfirst, blast, shift);
		}
		public ProblemRegion(ArrayList<Beat> beatList, int bfirst, int blast, int shift) {
			myBeatList=beatList;
			this.firstBeat=bfirst;
			this.lastBeat=blast;
			this.idxShift=shift;
			this.firstFrame=myBeatList.get(firstBeat).framePosition;
			this.lastFrame=myBeatList.get(lastBeat).framePosition;
		}
		
		/**
		 * Each step moves idxShift one toward zero even when the insert or remove is refused, so
		 * the loop ends after at most |idxShift| steps.
		 */
		public void solve() {
			int shiftgramSize = shiftgram[0].length;
			// Only shifts smaller than half the shiftgram width are corrected, e.g. width 4
			// corrects shift ±1 only, and width 3 corrects none.
			while (idxShift!=0 && Math.abs(idxShift) < shiftgramSize/2) {
				int size = lastBeat - firstBeat + 1;
				double[] scores = new double[size];
				for (int i=0;i<scores.length;i++) {
					if (firstBeat + i < myBeatList.size()) //region may extend past the end of the list
						scores[i] = myBeatList.get(firstBeat + i).score();

				}
				// The lowest-scoring beat in the region is the one removed, or the one a new beat
				// is inserted before.
				int minScoreIdx = Tool.getIndexOfMin(scores);
				resolveStep(firstBeat + minScoreIdx);
			}
		}
		/**
		 * A positive shift drops a beat and shrinks the region; a negative one adds a beat and
		 * grows it.
		 */
		private void resolveStep(int idx){
			if (idxShift > 0) {
				removeBeatCandidate(idx);
				lastBeat--;
				idxShift--;
			} else if (idxShift < 0) {
				insertBeatCandidate(idx);
				lastBeat++;
				idxShift++;
			}
		}
		public String toString() {
			return "Shift: " + idxShift + ", Range: " + firstBeat + "-" + lastBeat + ".";				
		}
	}
}
