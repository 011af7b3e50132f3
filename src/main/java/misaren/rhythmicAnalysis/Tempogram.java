package misaren.rhythmicAnalysis;

import misaren.features.Window;
import misaren.util.Tool;

/**
 * Class offers tempogram (short-time fourier transform).
 * Adapted to only triangular-shaped tempo axis.
 * TODO: there is no center frequency!
 * TODO: naming
 *
 */
public class Tempogram {
	public double[][] xr; // Real part of compl. fourier coefficients
	public double[][] xi; // Imaginary part of compl. fourier coefficients
	public double[] BPM; // Tempo curve [BPM] of the coefficients
	public double[] T; // Time axis [s]
	public double featureRate; // Feature rate


	/**
	 * Creates tempogram object without any calculation. Used for testing or save/load tasks.
	 * @param xr Real part of compl. fourier coefficients
	 * @param xi Imaginary part of compl. fourier coefficients
	 * @param BPM Tempo curve [BPM] of the coefficients
	 * @param T Time axis [s]
	 */
	public Tempogram(double[][] xr, double[][] xi, double[] BPM, double[] T) {
		this.xr = xr;
		this.xi = xi;
		this.BPM = BPM;
		this.T = T;
	}

	/**
	 * Calculates tempogram with a window of 6 s, a step of about 200 ms and tempi from 30 to 600 BPM
	 * @param data Novelty curve data
	 * @param fs Features per second of the data
	 */
	public Tempogram(double[] data, double fs) {
		this(data, fs, 6, (int) Math.ceil(fs / 5.0), Tool.newSequence(30, 1, 600));
	}

	/**
	 * Calculates tempogram for the given list of tempi
	 * @param novelCurve Novelty curve data
	 * @param featureRate Features per second of the data
	 * @param winsizeSec Window size in seconds
	 * @param stepsize Step size in features
	 * @param BPMlist Tempi [BPM] at which the tempogram is evaluated
	 */
	public Tempogram(double[] novelCurve, double featureRate, double winsizeSec, int stepsize, double[] BPMlist) {
		this.featureRate = featureRate;

		// convert window size into samples
		int win_len = (int) Math.round(winsizeSec * featureRate);
		// planned for odd window length. Still integer coordinates(-> round):
		win_len = win_len+(win_len%2)-1;

		double[] windowTempogram = Window.hann(win_len);

		//Extend novelty curve before calculation:
		double[] noveltyCurve = new double[novelCurve.length + 2*Math.round(win_len/2)];
		System.arraycopy(novelCurve, 0, noveltyCurve, Math.round(win_len/2), novelCurve.length);

		//Compute fourier coefficients in matrix xr, xi
		compute_fourierCoefficients(noveltyCurve, windowTempogram, win_len - stepsize, BPMlist.clone(), featureRate);

		// shift t to idx-1
		for(int i = 1; i < T.length; i++) {
			T[i] = T[i] - T[0];
		}
		T[0] = 0; //TODO: T[0] = -0.5 * win_len; + correction?

		//Handle BPM
		this.BPM = BPMlist;
	}

	// *** Get abs values
	public double[][] getAbsValues() {
		return Tool.absComplex(xr, xi);
	}

	/**
	 * Returns estimated tempo
	 */
	public double estimateTempo() {
		double[] tempoEnergy = Tool.sum(getAbsValues(), 1);
		float[] tempoEnergy2 = Tool.double2float(tempoEnergy);
		// Smoothing over neighbouring tempo bins before picking the maximum.
		tempoEnergy2 = Tool.conv(tempoEnergy2, Window.gauss(5, 0.5));
		return BPM[Tool.getIndexOfMax(tempoEnergy2)];
	}


	private void compute_fourierCoefficients(double[] s, double[] win, int noverlap, double[] f, double fs) {
		// s:		Signal
		// win:		Window
		// noverlap:	Number of samples the sections of stft overlap
		// f:		Frequencies at which the STFT is evaluated
		// fs:		Sampling frequency

		// fixed parameter:
		int win_len = win.length; // (in samples)
		// Callers pass noverlap = win_len - stepsize, so hopsize equals stepsize.
		int hopsize = win_len - noverlap; // (in samples)

		// convert bpm into herz
		for (int i = 0; i < f.length; i++) {
			f[i] = f[i] / 60.0;
		}

		// T temporarily holds sample times within one window for the basis functions, then is
		// replaced by the window centres.
		T = new double[win_len];
		for (int i = 0; i < T.length; i++) {
			T[i] = i / fs;
		}

		// Number of windows that fit into signal
		int win_num = (int) Math.floor( (s.length-noverlap) / (win_len-noverlap) );

		// initializing
		xr = new double[f.length][win_num];
		xi = new double[f.length][win_num];
		// t has one entry per window centre.
		double[] t = new double[win_num];
		for (int i = 0; i < t.length; i++)
			t[i] = (win_len / 2 + i * hopsize) / fs;

		// precompute 2*pi*T
		float[] twoPiT = Tool.scalarMultVector(Tool.double2float(T), (float) (2*Math.PI));

		double[] cosine = new double[win_len];
		double[] sine = new double[win_len];
		for (int f0 = 0; f0 < f.length; f0++) {
			for (int j = 0; j < win_len; j++) {
				double store = f[f0] * twoPiT[j];
				cosine[j] = Math.cos(store);
				sine[j] = Math.sin(store);
			}

			for (int w = 0; w < win_num; w++) {
				// go through every window

				// apply window on current block
				int start = w * hopsize;
				double realV = 0;
				double imagV = 0;
				for (int i = 0; i < win_len; i++) {
					double store = s[start + i] * win[i];
					realV += store * cosine[i];
					// Subtracting the sine term gives the exp(-i*omega*t) convention of a Fourier
					// transform.
					imagV -= store * sine[i];
				}
				xr[f0][w] = realV;
				xi[f0][w] = imagV;
			}
		}

		T = t;
	}
}
