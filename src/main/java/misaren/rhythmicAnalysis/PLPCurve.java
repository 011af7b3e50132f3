package misaren.rhythmicAnalysis;

import misaren.features.Window;
import misaren.util.DTW;
import misaren.util.Figure;
import misaren.util.Tool;

/**
 * Compute a predominant local pulse (PLP) curve from a Tempogram.
 * A sinusoid is properly to fit the maximum tempo curve after
 * normalization and time warping; a peak in the resulting curve indicate a
 * pulse or beat.
 *
 */
public class PLPCurve {
	/** Rate in Hz of the steps of the final curve */
	public static float STEPSIZE_HZ = 5;
	
	/** Activate debug mode which shows the warped tempogram in a figure window */
	public static boolean DEBUG = false;

	private int[] localMax;
	private double[] PLP;
	private double featureRate;
	private double winsize;
	private int stepsize;


	public PLPCurve(Tempogram tempogram, double winsizeSec, int stepsize, boolean useDP) {
		featureRate = tempogram.featureRate;
		winsize = winsizeSec;
		this.stepsize = stepsize;
		tempogram_to_PLPCurve(tempogram, useDP);
	}


	/**
	 * @param useDP if DP (dynamic programming) shall be used. Otherwise the loudest tempo is used.
	 */
	public PLPCurve(Tempogram tempogram, double winsizeSec, boolean useDP) {
		featureRate = tempogram.featureRate;
		winsize = winsizeSec;
		// Example: featureRate 100 and STEPSIZE_HZ 5 give a stepsize of 20 features.
		stepsize = (int) Math.ceil(featureRate / STEPSIZE_HZ);
		tempogram_to_PLPCurve(tempogram, useDP);
	}


	public PLPCurve(Tempogram tempogram, double winsizeSec, int stepsize) {
		this(tempogram, winsizeSec, stepsize, false);
	}


	public PLPCurve(Tempogram tempogram, double winsizeSec) {
		this(tempogram, winsizeSec, false);
	}


	/**
	 * Calculates PLP curve with winsize 6, stepsize corresponds to 200 ms
	 */
	public PLPCurve(Tempogram tempogram) {
		this(tempogram, 6);
	}
	
	
	public double[] getPLPCurve(){
		return PLP;
	}

	public int[] getTempoCurve(){
		return localMax;
	}

	public double getFeatureRate() {
        return featureRate;
    }


	private void tempogram_to_PLPCurve(Tempogram tempogram, boolean useDP) {
		double[][] tempo_abs = tempogram.getAbsValues();
		float[][] tempo_float = null;
		tempo_abs = Tool.transpose(tempo_abs);

		// The PLP curve has stepsize samples per tempogram frame.
		int totalLength = tempo_abs.length * stepsize;
		localMax = new int[tempo_abs.length];
		if (! useDP) {
			// find loudest tempo (discretized onto tempo function)
			for (int i=0; i<localMax.length; i++){
				localMax[i] = Tool.getIndexOfMax(tempo_abs[i]);
			}
		} else {// useDP
			float scaleTempogram = (float) (winsize/100.0);

			// normalize and transform the tempogram matix
			tempo_float = Tool.double2float(tempo_abs);
			tempo_float = Tool.normalizeMatrixColumnwise(tempo_float);

			// Inverted so strong tempi become low costs for the warping path.
			tempo_float = Tool.OneMinusMatrix(tempo_float);
			tempo_float = Tool.matrixPower(tempo_float, (1+scaleTempogram));

			// parameter und values for warping function
			int[] dy = {0,1,-1,2,-2,3,-3,4,-4,5,-5,6,-6,7,-7,8,-8,9,-9};
			// All step weights are zero, so the path cost comes only from the matrix values,
			// allowing jumps of up to 9 tempo bins per frame.
			float[] dw = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};

			localMax = DTW.computeWP(tempo_float, dy, dw);
		}

		//DEBUG
		if (DEBUG && tempo_float != null) {
			Figure fig = new Figure(tempo_float, "gray");
			fig.setAxisXY();
			fig.setPath(localMax);
			Figure.windowFigure(fig, "Tempogram");
		}

		// Compute final beat oscillation

		// window size of curve above freq. resolution
		int win_len = (int) (Math.round(winsize * featureRate));
		// planned for odd window length. Still integer coordinates(-> round):
		win_len = win_len+(win_len%2)-1;

		int[] t = Tool.double2int(
			Tool.scalarMultVector(tempogram.T, featureRate)
		);

		PLP = new double[totalLength];
		// Normalize window so the average energy per sample is one
		double[] window = Window.hann(win_len);
		double win_factor = Tool.sum(window) / win_len;
		window = Tool.scalarMultVector(window, 1/win_factor);
		// Scales so overlapping windows, one every stepsize samples, sum to about unit gain.
		window = Tool.scalarMultVector(window, stepsize*1.0/win_len);

		// computing PLP
		for (int frame = 0; frame < tempogram.T.length; frame++) {
			int t0 = (int) Math.ceil(t[frame] - 0.5 * win_len);
			int t1 = (int) Math.floor(t[frame] + 0.5 * win_len);

			int x, y;
			double phase;
			double Tperiod;
			x = localMax[frame];// local maximum frequency index
			y = frame;
			phase = Math.atan2(tempogram.xi[x][y], tempogram.xr[x][y]); // retrieve local phase
			// Period of the chosen tempo in feature frames; e.g. 100 Hz at 120 BPM gives 50.
			Tperiod = featureRate * 60 / tempogram.BPM[x]; // reciprocal of tempogram index in frames

			double[] cosine = new double[win_len];
			for (int i = 0; i < win_len; i++) {
				//arg for cosine
				cosine[i] = window[i] * Math.cos((i / Tperiod) * 2 * Math.PI + phase);
			}

			// al the impulse response's energy is contained in
			// the 'visible domain' -> delete outside impulses
			double[] cosine2 = new double[win_len];
			// The window hangs off the start of the curve; only the part that fits is kept.
			if (t0 < 0) {
				System.arraycopy(cosine, -t0, cosine2, 0, win_len+t0);
				t0 = 0;
				cosine = cosine2;
			}
			if (t1 > PLP.length-1) {
				System.arraycopy(cosine, 0, cosine2, 0, Math.max(0, win_len+PLP.length-t1));
				t1 = PLP.length-1;
				cosine = cosine2;
			}
			// Overlap-add of windowed cosines, one per tempogram frame.
			for (int i = t0; i <= t1; i++) {// overlapp impulses (overlap-add)
				PLP[i] += cosine[i - t0];
			}
		}
		// throw out all negative values
		for (int frame=0; frame < PLP.length; frame++) {
			PLP[frame] = Math.max(0, PLP[frame]);
		}
	}
}
