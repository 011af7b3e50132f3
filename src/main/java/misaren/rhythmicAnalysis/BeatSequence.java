/*
 * Detects beats and measure structure from an onset-strength (novelty) curve sampled at
 * featureRate frames per second. A global tempogram gives the main tempo, and a PLP curve at that
 * tempo gives peaks that become the Beat candidates in bcList. The beat energies then go through
 * several steps: an autocorrelation chooses the measure length acfNum, a comb-smoothed salience
 * fills a stressgram, and a cyclic DTW path marks where the stressed measure position shifts. Each
 * shift becomes a ProblemRegion that inserts or removes the lowest-scoring beats, after which
 * measure positions, upbeat filler beats and the time signature are derived. run or runPreset must
 * come first, since the getters and computeMeasureInformation read the shared bcList, acfNum and
 * problems these fill.
 */
package misaren.rhythmicAnalysis;

import misaren.features.Beat;
import misaren.features.MidiOnsets;
import misaren.features.Window;
import misaren.midiAnalyser.MidiContent;
import misaren.midiAnalyser.MidiEditor;
import misaren.util.DTW;
import misaren.util.PeakFinder;
import misaren.util.Tool;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class BeatSequence {
    public static final boolean DEBUG = false;
    /**
     * The tempogram hop is featureRate / STEPSIZE_HZ frames, e.g. 100 frames at a feature rate of
     * 500; the value is also copied into PLPCurve's static field before each PLP curve is built.
     */
    public static float STEPSIZE_HZ = 5;
    /**
     * Number of beats used as the window for the beat-energy autocorrelation and the comb
     * smoothing; half of it (16) is the margin on either side of each stress-shift region.
     */
    public static final int BEAT_WINSIZE = 32;
    public static final int SALIENCE_SMOOTH = 1;
    public static final boolean ADDREM_ADJUSTBEATS = false;
    /**
     * When true, computePLPCurve searches a wider tempo range (mainTempo/5 to 1.5 × mainTempo) and
     * PLPCurve receives the flag.
     */
    public boolean TEMPO_VIA_DP = false; // use DP for detecting tempo?
    /**
     * Only the first entry is read; it is the PLP window length in beats, turned into seconds with
     * the main tempo.
     */
    public double[] plpWinsize = {5.0}; //in beats
    private ArrayList<Beat> bcList = new ArrayList<Beat>(); //list of all beat candidates
    private ArrayList<Beat> bcList_org; //pre-derhythmatization beat list (for display in matlab)
    private ArrayList<Tempogram> tempograms = new ArrayList<Tempogram>();
    private ArrayList<ProblemRegion> problems;
    /**
     * Built lazily by getBeatIndex and dropped after every edit of bcList and at the end of every
     * lookup, so each lookup rebuilds it from the current list.
     */
    private TreeMap<Integer, Integer> bcRangeList; //maps framePosition to bcList index (Hash-Data Structure)
    private double[] noveltyCurve;
    private double featureRate;
    private int mainTempo;
    private int mainNote = 4;
    /**
     * Numerator comes from acfNum and denominator from mainNote; both are filled in only after a
     * run.
     */
    private int[] timeSignature = {0, mainNote};
    private int[] tempoCurve;
    /**
     * Cyclic DTW path over the stressgram: for each beat it holds the measure column that best
     * matches it, and a change between neighbours marks a stress shift.
     */
    private int[] WP;
    private float DTW_W = 1.0f;
    private int numBeatDel;
    private int numBeatAdd;
    private int numUpbeats;
    public Tempogram[] tempo_fine;
    public Tempogram tempo_global;
    public PrintStream streamOut = System.out;
    public PrintStream streamError = System.err;
    private double[] plpCurve;
    private int acfNum; //measure length
    float[][] acfgram;
    float[][] stressgram;
    float[][] acfgram_edit;
    float[][] stressgram_edit;
    float[][] salienceACF;
    float[] salience;
    float[] salience_comb;
    float[] salience_edit;
    float[] salience_comb_edit;
    float[] plpScore;
    double[][] f_chroma;

    /**
     * Uses the curve as given; unlike the MidiOnsets constructor it applies no normalisation.
     */
    public BeatSequence(double[] novCurve, int featRate, float W) {
        noveltyCurve = novCurve;
        featureRate = featRate;
        DTW_W = W;
    }

    public BeatSequence(MidiOnsets myOnsets) {
        noveltyCurve = myOnsets.getOnsetCurve();
        noveltyCurve = MidiOnsets.normalizeOnsetCurve(noveltyCurve);
        featureRate = myOnsets.getFeatureRate();
    }

    public final void run() {
        run(false);
    }

    public final void run(boolean onlyBeats) {
        run(onlyBeats, null);
    }

    /**
     * The order matters: mainTempo must exist before mainComputation builds the PLP curve, and
     * bcList and acfNum must exist before computeMeasureInformation.
     */
    public final void run(boolean onlyBeats, double[] harmonyCurve) {
        init();
        if (onlyBeats) {
            plpWinsize = new double[]{plpWinsize[0]};
        }
        mainTempo = estimateMainTempo();
        if (harmonyCurve != null) {
            // The harmony curve only enters the per-beat quantization scores; the PLP curve and
            // tempo are still computed from noveltyCurve alone.
            double[] scoreCurve = Tool.arraySum(harmonyCurve, noveltyCurve);
            mainComputation(scoreCurve);
        } else {
            mainComputation(noveltyCurve);
        }
        // With onlyBeats the stress-shift regions are still computed but no beats are inserted or
        // removed.
        if (!onlyBeats) {
            solveStressShiftRegions();
        }
        computeMeasureInformation(BEAT_WINSIZE, onlyBeats);
        // Holds every tempogram computePLPCurve has added on this instance.
        tempo_fine = tempograms.toArray(new Tempogram[tempograms.size()]);
    }

    /**
     * Resets the correction counters so that the numbers reported by getCorrectionNums belong to
     * this run only.
     */
    private void init() {
        numBeatDel = 0;
        numBeatAdd = 0;
        numUpbeats = 0;
    }

    /**
     * Skips tempo estimation and the autocorrelation: the given tempo is used for the PLP curve
     * before setResolution folds it, and the given measure length drives the comb smoothing and
     * stressgram, with shift regions always solved.
     */
    public final void runPreset(int preMainTempo, int preAcfNum) {
        this.mainTempo = preMainTempo;
        plpCurve = computePLPCurve(mainTempo, plpWinsize[0]);
        setResolution();
        bcList = beatCurve_to_beatCandidateList(plpCurve, noveltyCurve);
        bcList_org = copyArrayList(bcList);
        acfNum = preAcfNum;
        salience = computeSalienceCurve(bcList);
        salience_comb = smoothComb(salience, BEAT_WINSIZE, acfNum);
        stressgram = computeStressgram(salience_comb, acfNum);
        WP = detectStressShifts(stressgram, salience_comb);
        problems = wpToShiftRegions(WP, BEAT_WINSIZE);
        solveStressShiftRegions();
        computeMeasureInformation(BEAT_WINSIZE, false);
        tempo_fine = tempograms.toArray(new Tempogram[tempograms.size()]);
    }

    public void mainComputation() {
        mainComputation(noveltyCurve);
    }

    /**
     * computePLPCurve runs on the unfolded estimated tempo; setResolution only afterwards folds
     * mainTempo into 80–160 BPM and adjusts mainNote. bcList_org keeps a cloned snapshot that
     * later inserts and removals do not touch.
     */
    public void mainComputation(double[] scoreCurve) {
        plpCurve = computePLPCurve(mainTempo, plpWinsize[0]);
        setResolution();
        bcList = beatCurve_to_beatCandidateList(plpCurve, scoreCurve);
        bcList_org = copyArrayList(bcList);
        salience = computeSalienceCurve(bcList);

        this.acfgram = computeAcf(bcList, BEAT_WINSIZE);
        // Yields a lag between 3 and 12 beats; with fewer than BEAT_WINSIZE beats the acfgram is
        // null, acfNum becomes 0 and smoothComb then falls back to 4.
        acfNum = acfToMainValue(acfgram);

        salience_comb = smoothComb(salience, BEAT_WINSIZE, acfNum);
        stressgram = computeStressgram(salience_comb, acfNum);
        WP = detectStressShifts(stressgram, salience_comb);
        problems = wpToShiftRegions(WP, BEAT_WINSIZE);
    }

    /**
     * Requires a filled bcList. The stressgram column with the largest total becomes measure
     * position 0; with acfNum 4 and meanShift 1, beats 0..5 get positions 3,0,1,2,3,0. Adding
     * acfNum keeps the operand non-negative because meanShift is below acfNum.
     */
    public void computeMeasureInformation(int beatWinsize, boolean onlyBeats) {
        if (bcList.isEmpty()) {
            streamError.println("Beat candidates list is empty. Please execute mainComputation() first.");
            return;
        }
        acfgram_edit = computeAcf(bcList, BEAT_WINSIZE);
        salience_edit = computeSalienceCurve(bcList);
        salience_comb_edit = smoothComb(salience_edit, BEAT_WINSIZE, acfNum);
        stressgram_edit = computeStressgram(salience_comb_edit, acfNum);
        float[] shift_scores = Tool.sum(stressgram_edit, 2);
        int meanShift = Tool.getIndexOfMax(shift_scores);
        timeSignature[0] = acfNum; 
        for (int i = 0; i < bcList.size(); i++) {
            bcList.get(i).measPosition = (i - meanShift + acfNum) % acfNum;
        }
        if (!onlyBeats) {
            Beat firstBeat;
            // Drops leading beats with almost no energy and counts each as a negative upbeat; the
            // last beat is kept.
            while ((firstBeat = bcList.get(0)).energy < 0.001 && bcList.size() > 1) { //check for lack of support at beginning
                //beats will be added for all beats which are part of an empty measure
                bcList.remove(0);
                numUpbeats--;
            }
            // Fills the incomplete first measure: if the first remaining beat sits at frame 300
            // with position 3, last is 2 and beats at frames 0, 100 and 200 get positions 0, 1 and
            // 2. They are inserted at the front in descending order so the list stays in time
            // order.
            int last = (int) firstBeat.measPosition - 1;
            for (int i = last; i >= 0; i--) {
                Beat fillBeat = new Beat((i * firstBeat.framePosition) / (1 + last));
                fillBeat.measPosition = i;
                bcList.add(0, fillBeat);
                numUpbeats++;
            }
        }
        // Recomputed after the filler beats so the edited salience and stressgram getters match
        // the final bcList; acfgram_edit still reflects the list before that step.
        salience_edit = computeSalienceCurve(bcList);
        salience_comb_edit = smoothComb(salience_edit, BEAT_WINSIZE, acfNum);
        stressgram_edit = computeStressgram(salience_comb_edit, acfNum);
        // Halves both parts while the denominator exceeds 8 and the numerator is even, e.g. 8/16
        // becomes 4/8.
        while (timeSignature[1] > 8 && timeSignature[0] % 2 == 0) {
            timeSignature[0] /= 2;
            timeSignature[1] /= 2;
        }
    }

    /**
     * Scans 40 to 244 BPM in steps of 4 with an 8-second window and a hop of featureRate frames,
     * i.e. one tempo estimate per second.
     */
    private int estimateMainTempo() {
        double[] BPM = Tool.newSequence(40.0, 4.0, 244.0);
        int stepsize = (int) Math.round(featureRate / 1.0);
        tempo_global = new Tempogram(noveltyCurve, featureRate, 8.0, stepsize, BPM);
        return (int) Math.round(tempo_global.estimateTempo());
    }

    /**
     * Rows are beats and columns are the K positions in a measure: beat n puts its clipped
     * smoothed salience into column n mod K (with K = 4, beat 5 goes to column 1), then the matrix
     * is smoothed with a Hann window of length 3K.
     */
    private float[][] computeStressgram(float[] locSalienceComb, int K) {
        float[][] myStressgram = new float[locSalienceComb.length][K];
        for (int n = 0; n < locSalienceComb.length; n++) {
            myStressgram[n][(n % K)] = Math.max(0, locSalienceComb[n]);
        }
        myStressgram = Tool.conv2(myStressgram, Window.hann(3 * K), 2);
        return myStressgram;
    }

    /**
     * Taking one minus the stressgram makes strong stress a low cost, so the DTW path follows the
     * most stressed column. It also stores the short-time ACF of the smoothed salience with a
     * window of three measures.
     */
    private int[] detectStressShifts(float[][] myStressgram, float[] locSalienceComb) {
        int myAcfNum = myStressgram[0].length;
        myStressgram = Tool.OneMinusMatrix(myStressgram);
        int[] myWP = DTW.cyclicColumnDTW(myStressgram, DTW_W); //compute DTW to get order matrix F
        salienceACF = Tool.shortTimeACF(locSalienceComb, 3 * myAcfNum);
        return myWP;
    }

    /**
     * Every change of the path between beat i-1 and i becomes a region from i-16 to i+16, clamped
     * to the list, e.g. a change at beat 40 gives 24..56; nearby changes give overlapping regions.
     * A positive modular shift is counted as beats to delete and a negative one as beats to add.
     */
    private ArrayList<ProblemRegion> wpToShiftRegions(int[] myWP, int beatWinsize) {
        ArrayList<ProblemRegion> problemList = new ArrayList<ProblemRegion>();
        int buffer = beatWinsize / 2;
        for (int i = 1; i < myWP.length; i++) {
            int shiftDiff = Tool.minDistanceMod(myWP[i], myWP[i - 1], acfNum);
            if (myWP[i - 1] != myWP[i]) {
                int startBeat = Math.max(0, i - buffer);
                int endBeat = Math.min(myWP.length - 1, i + buffer);
                if (shiftDiff > 0) {
                    numBeatDel += shiftDiff;
                } else {
                    numBeatAdd -= shiftDiff;
                }
                problemList.add(new ProblemRegion(startBeat, endBeat, shiftDiff));
            }
        }
        return problemList;
    }

    /**
     * The default range spans about half an octave either side of the tempo, e.g. 120 BPM searches
     * 85..169. The window of plpWinsize beats becomes seconds: 5 beats at 120 BPM gives 2.5 s.
     */
    private double[] computePLPCurve(int mainTempo, double plpWinsize) {
        int noveltyLen = noveltyCurve.length;
        double[] BPM;
        if (TEMPO_VIA_DP) {
            BPM = Tool.newSequence(mainTempo / 5, 1.0, mainTempo * 1.5);
        } else {
            BPM = Tool.newSequence(Math.round(0.71 * mainTempo), 1.0, Math.round(1.41 * mainTempo));
        }
        double beats = (60.0 / mainTempo);
        int stepsize = (int) Math.round(featureRate / STEPSIZE_HZ); //every 100 frames (0.2s at FEATURERATE = 500)
        double tempoWinSize = plpWinsize * beats;
        Tempogram tempogram = new Tempogram(noveltyCurve, featureRate, tempoWinSize, stepsize, BPM);
        tempograms.add(tempogram);
        PLPCurve.STEPSIZE_HZ = STEPSIZE_HZ;
        PLPCurve tmpCurve = new PLPCurve(tempogram, tempoWinSize, TEMPO_VIA_DP);
        tempoCurve = tmpCurve.getTempoCurve();
        double[] extCurve = tmpCurve.getPLPCurve();
        double[] localPLP = new double[noveltyLen];
        // System.arraycopy throws if the PLP curve is shorter than noveltyCurve.
        System.arraycopy(extCurve, 0, localPLP, 0, noveltyLen); //trim to match noveltyCurve length
        return localPLP;
    }

    /**
     * Each PLP peak becomes a Beat carrying the peak height. Ranges are set in a second loop
     * because a beat's range needs its right neighbour to be in the list already; the quantization
     * scores are then read from scoreCurve within that range.
     */
    private ArrayList<Beat> beatCurve_to_beatCandidateList(double[] beatCurve, double[] scoreCurve) {
        ArrayList<Beat> beatCand = new ArrayList<Beat>();
        PeakFinder picker = new PeakFinder(beatCurve);
        int[] bcIdx = picker.getPeakIndizes();
        double[] bcVal = picker.getPeakValues();
        for (int i = 0; i < bcIdx.length; i++) {
            Beat myBeat = new Beat(bcIdx[i]);
            myBeat.plpScore = bcVal[i];
            beatCand.add(myBeat);
        }
        plpScore = new float[beatCand.size()];
        for (int i = 0; i < beatCand.size(); i++) {
            plpScore[i] = (float) beatCand.get(i).plpScore;
            setBeatRange(beatCand, i); //set framePosition range for score determination
            beatCand.get(i).computeQuantizationScores(scoreCurve);
        }
        return beatCand;
    }

    public void solveStressShiftRegions() {
        // Beats inserted or removed in one region move the indices of all later regions.
        int offset = 0;
        // Regions are handled in list order, so the offset only has to move regions that come
        // later.
        for (int i = 0; i < problems.size(); i++) {
            ProblemRegion problemRegion = problems.get(i);
            problemRegion.firstBeat += offset;
            problemRegion.lastBeat += offset;
            int size = bcList.size();
            problemRegion.solve();
            offset += bcList.size() - size;
        }
    }

    /**
     * Valid indices are 1..size-1. The new beat goes at the right end of the left beat's range,
     * the floor of the midpoint between the neighbours: beats at 100 and 140 give a new beat at
     * 120. The ranges and scores of the left beat, the new beat and the right beat are recomputed
     * because all three midpoints change, and they are scored against noveltyCurve.
     */
    private void insertBeatCandidate(int idx) {
        if (bcList.isEmpty()) {
            streamError.println("Beat candidates list is empty. Please execute computeBeatCandidates() first.");
            return;
        }
        if (idx < 1) {
            streamError.println("Cannot add new beat (at " + idx + ") before first beat in sequence!");
            return;
        }
        if (idx > (bcList.size() - 1)) {
            streamError.println("Cannot add new beat (at " + idx + ") after last beat in sequence!");
            return;
        }
        Beat leftBeat = bcList.get(idx - 1);
        Beat rightBeat = bcList.get(idx);
        int[] leftRange = leftBeat.range;
        int[] rightRange = rightBeat.range;
        Beat thisBeat = new Beat(leftRange[1]);
        thisBeat.plpScore = 1.0;
        bcList.add(idx, thisBeat);
        for (int i = idx - 1; i <= idx + 1; i++) {
            setBeatRange(bcList, i);
            bcList.get(i).computeQuantizationScores(noveltyCurve);
        }
        resetHash();
    }

    /**
     * Only interior beats can be removed. Afterwards the former neighbours sit at idx-1 and idx,
     * and their ranges are widened to meet at their new midpoint.
     */
    private void removeBeatCandidate(int idx) {
        if (bcList.isEmpty()) {
            streamError.println("Beat candidates list is empty. Please execute computeBeatCandidates() first.");
            return;
        }
        if (idx < 1 || idx > bcList.size() - 2) {
            streamError.println("Cannot delete first or last beat in sequence!");
            return;
        }
        Beat thisBeat = bcList.get(idx);
        Beat leftBeat = bcList.get(idx - 1);
        Beat rightBeat = bcList.get(idx + 1);
        int[] leftRange = leftBeat.range;
        int[] rightRange = rightBeat.range;
        bcList.remove(thisBeat);
        for (int i = idx - 1; i <= idx; i++) {
            setBeatRange(bcList, i);
            bcList.get(i).computeQuantizationScores(noveltyCurve);
        }
        resetHash();
    }

    /**
     * Copies element by element through Beat.clone() into a list of the same size.
     */
    public static ArrayList<Beat> copyArrayList(ArrayList<Beat> source) {
        ArrayList<Beat> dest = new ArrayList<Beat>(source.size());
        for (int i = 0; i < source.size(); i++) {
            Beat newBeat = source.get(i).clone();
            dest.add(i, newBeat);
        }
        return dest;
    }

    /**
     * Short-time autocorrelation of the beat energies over windows of K beats; returns null when
     * there are fewer than K beats.
     */
    private float[][] computeAcf(ArrayList<Beat> beatList, int K) {
        int numC = beatList.size();
        float[] values = new float[numC];
        if (numC < K) {
            streamError.println("Less than " + K + " pulses detected. Cannot detect periodicities.");
            return null;
        }
        for (int n = 0; n < beatList.size(); n++) {
            values[n] = (float) beatList.get(n).energy;
        }
        return Tool.shortTimeACF(values, K);
    }

    /**
     * Zeroes lags 0–2 and above 12, so the measure length is restricted to 3..12 beats, then takes
     * the lag with the largest summed value. The masking is in place, and the sum reads the field
     * acfgram, which is this same array in mainComputation, so getAcfgram returns the masked
     * matrix.
     */
    private int acfToMainValue(float[][] acfMatrix) {
        if (acfMatrix == null) {
            return 0;
        }
        for (int i = 0; i < acfMatrix.length; i++) {
            for (int j = 0; j < acfMatrix[0].length; j++) {
                if (j <= 2 || j > 12) {
                    acfMatrix[i][j] = 0;
                }
            }
        }
        float[] acf_score = Tool.sum(acfgram, 2);
        return Tool.getIndexOfMax(acf_score);
    }

    private float[] computeSalienceCurve(ArrayList<Beat> beatList) {
        int N = beatList.size();
        float[] locSalience = new float[N];
        for (int n = 0; n < N; n++) {
            locSalience[n] = (float) beatList.get(n).energy;
        }
        return locSalience;
    }

    /**
     * Sums, for each beat, the salience of beats a whole number of measures away inside
     * [n-winSize, n+winSize). With acfNum 4 and winSize 32, beat 40 sums the 16 beats 8, 12, …,
     * 68, while beat 2 only gets the 8 beats 2, 6, …, 30, so edge values are smaller.
     */
    private float[] smoothComb(float[] curve, int beatWinsize, int acfNum) {
        // A measure shorter than 3 beats falls back to 4, also for the stressgram and time
        // signature that follow.
        if (acfNum < 3) {
            streamOut.println("Warning! acfNum was smaller than 3, something had gone wrong.");
            acfNum = this.acfNum = 4;
        }
        int N = curve.length;
        float[] combCurve = new float[N];
        int winSize = beatWinsize * SALIENCE_SMOOTH;
        for (int n = 0; n < N; n++) {
            float valSum = 0;
            for (int k = Math.max(0, n - winSize); k < Math.min(n + winSize, N); k++) {
                if (Math.abs(k - n) % acfNum == 0) {
                    valSum += curve[k];
                }
            }
            combCurve[n] = valSum;
        }
        return combCurve;
    }

    public double getFeatureRate() {
        return this.featureRate;
    }

    public int[] getPredictedTimeSignature() {
        return this.timeSignature;
    }

    public int getMainTempo() {
        return this.mainTempo;
    }

    public int getNumBeats() {
        return this.bcList.size();
    }

    public Beat getBeat(int index) {
        if (index >= 0 && index < this.bcList.size()) {
            return this.bcList.get(index);
        }
        return null;
    }

    /**
     * Each row holds framePosition, plpScore, energy, penalty, subdivision, acfScore and
     * measPosition; an empty list yields a single zero.
     */
    public double[][] getBeatCandidates(boolean edited) {
        ArrayList<Beat> myList;
        if (edited) {
            myList = this.bcList;
        } else {
            myList = this.bcList_org;
        }
        if (myList.isEmpty()) {
            return new double[][]{{0}};
        }
        double[][] val = new double[myList.size()][];
        for (int i = 0; i < myList.size(); i++) {
            Beat beat = myList.get(i);
            val[i] = new double[]{beat.framePosition, beat.plpScore, beat.energy,
                beat.penalty, beat.subdivision, beat.acfScore, beat.measPosition};
        }
        return val;
    }

    /**
     * Returns a fractional beat index by linear interpolation: beats 3 and 4 at frames 100 and 200
     * give 3.5 for frame 150. Before the first beat at frame 100, frame 50 gives 0.5. Past the
     * last beat it returns the last index plus 1, and exactly on a beat it returns that beat's
     * index.
     */
    public double getBeatIndex(int framePos) {
        if (bcList.isEmpty()) {
            streamError.println("Beat candidates list is empty. Please execute computeBeatCandidates() first.");
            return 0;
        }
        if (bcRangeList == null) {
            computeHash(bcList);
        }
        Map.Entry<Integer, Integer> prevBeat = bcRangeList.floorEntry(framePos);
        Map.Entry<Integer, Integer> nextBeat = bcRangeList.ceilingEntry(framePos);
        int prevBeatFrame = prevBeat != null ? prevBeat.getKey() : 0;
        int nextBeatFrame = nextBeat != null ? nextBeat.getKey() : bcList.get(bcList.size() - 1).framePosition;
        double relPos;
        if (prevBeatFrame >= framePos) {
            relPos = 0.0;
        } else if (nextBeatFrame <= framePos) {
            relPos = 1.0;
        } else if (nextBeatFrame - prevBeatFrame > 0) {
            relPos = Math.min(1.0, (1.0 * (framePos - prevBeatFrame)) / (nextBeatFrame - prevBeatFrame));
        } else {
            relPos = 0.0;
        }
        int prevBeatIdx = prevBeat != null ? prevBeat.getValue() : 0;
        resetHash();
        return prevBeatIdx + relPos;
    }

    public double[] getPLPCurve() {
        return this.plpCurve;
    }

    public int[] getTempoCurve() {
        return this.tempoCurve;
    }

    public float[] getSalienceCurve() {
        return this.salience;
    }

    public float[] getSmoothSalienceCurve() {
        return this.salience_comb;
    }

    public float[][] getAcfgram() {
        return this.acfgram;
    }

    public float[][] getStressgram() {
        return this.stressgram;
    }

    public int[] getWP() {
        return this.WP;
    }

    public int[] getCorrectionNums() {
        return new int[]{this.numBeatAdd, this.numBeatDel, this.numUpbeats};
    }

    public float[][] getEditedACF() {
        return this.acfgram_edit;
    }

    public float[][] getEditedStressgram() {
        return this.stressgram_edit;
    }

    public float[] getEditedSmoothSalienceCurve() {
        return this.salience_comb_edit;
    }

    public double[] getNoveltyCurve() {
        return this.noveltyCurve;
    }

    public float[][] getSalienceACF() {
        return this.salienceACF;
    }

    public long getMainTempoInMPQ() {
        return MidiContent.bpm_to_mpq(mainTempo);
    }

    public int getMainNote() {
        return this.mainNote;
    }

    /**
     * Scales MidiEditor.STD_RESOLUTION by 4 / mainNote, e.g. half of it when mainNote is 8 and
     * twice it when mainNote is 2.
     */
    public int getResolution() {
        return MidiEditor.STD_RESOLUTION * 4 / this.mainNote;
    }

    /**
     * After solveStressShiftRegions the rows show the offset beat indices and a shift of 0,
     * because solving counts idxShift down to zero.
     */
    public double[][] getProblemRegions() {
        int numProblems = this.problems.size();
        double[][] export = new double[numProblems][3];
        for (int i = 0; i < numProblems; i++) {
            ProblemRegion myProb = this.problems.get(i);
            export[i] = new double[]{myProb.firstBeat, myProb.lastBeat, myProb.idxShift};
        }
        return export;
    }

    /**
     * Expects at least 8 columns and reads columns 0–3 and 7; only the ranges are recomputed,
     * without quantization scores.
     */
    public void setBeatCandidates(double[][] bcArray) {
        this.bcList.clear();
        for (int i = 0; i < bcArray.length; i++) {
            double[] bc = bcArray[i];
            Beat cand = new Beat((int) Math.round(bc[0]));
            cand.plpScore = bc[1];
            cand.acfScore = bc[7];
            cand.energy = bc[2];
            cand.penalty = bc[3];
            bcList.add(cand);
        }
        for (int i = 0; i < bcList.size(); i++) {
            setBeatRange(bcList, i); //set framePosition range for score determination
        }
        resetHash();
    }

    /**
     * Rows are first beat, last beat and shift. bcList must already hold beats at those indices,
     * because the ProblemRegion constructor reads their frame positions.
     */
    public void setStressShiftRegions(int[][] matlabRegions) {
        this.problems = new ArrayList<ProblemRegion>(matlabRegions.length);
        for (int i = 0; i < matlabRegions.length; i++) {
            int[] mr = matlabRegions[i];
            this.problems.add(new ProblemRegion(mr[0], mr[1], mr[2]));
        }
    }

    /**
     * E.g. 60 BPM becomes 120 with mainNote 2, and 200 BPM becomes 100 with mainNote 8.
     */
    private void setResolution() {
        // The tempo is folded into 80 to 160 BPM. A doubled slow tempo counts the pulse in longer
        // notes (mainNote 4 -> 2) and a halved fast tempo in shorter ones (4 -> 8), so main tempo,
        // note value and beat length stay in agreement. Each run starts again from quarter notes.
        mainNote = 4;
        while (mainTempo < 80) {
            mainNote /= 2;
            mainTempo *= 2;
        }
        while (mainTempo > 160) {
            mainNote *= 2;
            mainTempo /= 2;
        }
        timeSignature[1] = this.mainNote;
    }

    /**
     * A beat's range runs between the midpoints to its neighbours: for beats at 100, 141 and 180
     * the middle one gets 121..160. The first range starts at frame 0 and the last ends at the
     * final frame of noveltyCurve. The sums are done in long so they cannot overflow int.
     */
    private void setBeatRange(ArrayList<Beat> beatCand, int idx) {
        if (beatCand.isEmpty()) {
            streamError.println("Beat candidates list is empty. Please execute computeBeatCandidates() first.");
            return;
        }
        if (idx < 0 || idx >= beatCand.size()) {
            streamError.println("Beat index is out of range.");
            return;
        }
        int myPos = beatCand.get(idx).framePosition;
        int leftRange;
        if (idx == 0) {
            leftRange = 0;
        } else {
            long lastPos = beatCand.get(idx - 1).framePosition;
            // Rounded up, so a range starts one frame after the previous one ends.
            leftRange = (int) Math.ceil((lastPos + myPos) / 2.0);
        }
        int rightRange;
        if (idx == beatCand.size() - 1) {
            rightRange = noveltyCurve.length - 1;
        } else {
            long nextPos = beatCand.get(idx + 1).framePosition;
            rightRange = (int) Math.floor((myPos + nextPos) / 2.0);
        }
        beatCand.get(idx).range = new int[]{leftRange, rightRange};
    }

    private void resetHash() {
        if (this.bcRangeList != null) {
            this.bcRangeList.clear();
        }
        this.bcRangeList = null;
    }

    /**
     * TreeMap.put overwrites, so for two beats on the same frame the later index is kept.
     */
    private void computeHash(ArrayList<Beat> beatCand) {
        this.bcRangeList = new TreeMap<Integer, Integer>();
        for (int i = 0; i < beatCand.size(); i++) {
            Beat beat = beatCand.get(i);
            bcRangeList.put(beat.framePosition, i);
        }
    }

    /**
     * Inner class that edits the outer bcList; the constructor reads the frames at firstBeat and
     * lastBeat, so both must be valid indices at that moment.
     */
    class ProblemRegion {

        public int firstBeat;
        public int lastBeat;
        public int idxShift;
        public int firstFrame;
        public int lastFrame;

        public ProblemRegion(int bfirst, int blast, int shift) {
            this.firstBeat = bfirst;
            this.lastBeat = blast;
            this.idxShift = shift;
            this.firstFrame = bcList.get(firstBeat).framePosition;
            this.lastFrame = bcList.get(lastBeat).framePosition;
        }

        /**
         * Runs exactly |idxShift| steps, each time acting on the beat with the lowest score() in
         * the current range; resolveStep also widens or narrows lastBeat so the range keeps
         * covering the same beats.
         */
        public void solve() {
            while (idxShift != 0) {
                int size = lastBeat - firstBeat + 1;
                double[] scores = new double[size];
                for (int i = 0; i < scores.length; i++) {
                    if (firstBeat + i < bcList.size()) {
                        scores[i] = bcList.get(firstBeat + i).score();
                    }
                }
                int minScoreIdx = Tool.getIndexOfMin(scores);
                this.resolveStep(firstBeat + minScoreIdx);
            }
        }

        /**
         * A positive shift removes beat idx; a negative shift inserts a new beat between idx-1 and
         * idx. The counters move one step toward zero in either case.
         */
        private void resolveStep(int idx) {
            if (idxShift > 0) {
                BeatSequence.this.removeBeatCandidate(idx);
                lastBeat--;
                idxShift--;
            } else if (idxShift < 0) {
                BeatSequence.this.insertBeatCandidate(idx);
                lastBeat++;
                idxShift++;
            }
        }

        @Override
        public String toString() {
            return "Shift: " + idxShift + ", Range: " + firstBeat + "-" + lastBeat + ".";
        }
    }
}
