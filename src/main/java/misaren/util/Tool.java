package misaren.util;

import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Patch;
import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import java.net.URL;

/**
 * Static helpers for MATLAB-like code snippets: array arithmetic, convolution, correlation,
 * normalization, and names of notes, keys and General MIDI instruments.
 * 
 * For matrices A[i][j], dim 1 gives one value per first index i and dim 2 one value per second
 * index j.
 * 
 * @see Figure
 */
public class Tool {

	/**
	 * Indexed by pitch class 0..11.
	 */
	static final String[] SHARP_NAMES = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};
	static final String[] FLAT_NAMES = {"C", "Db", "D", "Eb", "E", "F", "Gb", "G", "Ab", "A", "Bb", "B"};
	/** Keys by accidentals, index vorz+7 (7 flats to 7 sharps) */
	static final String[] MAJOR_KEYS = {"Cb", "Gb", "Db", "Ab", "Eb", "Bb", "F", "C", "G", "D", "A", "E", "B", "F#", "C#"};
	/**
	 * Same index as MAJOR_KEYS: the minor key a minor third below shares its accidentals, e.g.
	 * index 7 is C major and A minor.
	 */
	static final String[] MINOR_KEYS = {"Ab", "Eb", "Bb", "F", "C", "G", "D", "A", "E", "B", "F#", "C#", "G#", "D#", "A#"};

	//
	// Conversions
	//

	public static double[] int2double(int[] x) {
		double[] y = new double[x.length];
		for (int i = 0; i < x.length; i++)
			y[i] = x[i];
		return y;
	}

	public static double[] float2double(float[] x) {
		double[] y = new double[x.length];
		for (int i = 0; i < x.length; i++)
			y[i] = x[i];
		return y;
	}

	public static float[] double2float(double[] x) {
		float[] y = new float[x.length];
		for (int i = 0; i < x.length; i++)
			y[i] = (float) x[i];
		return y;
	}

	public static float[][] double2float(double[][] A) {
		float[][] B = new float[A.length][];
		for (int i = 0; i < A.length; i++)
			B[i] = double2float(A[i]);
		return B;
	}

	/** Rounds to the nearest integer. */
	public static int[] double2int(double[] x) {
		int[] y = new int[x.length];
		for (int i = 0; i < x.length; i++)
			y[i] = (int) Math.round(x[i]);
		return y;
	}

	public static double[][] long2double(long[][] A) {
		double[][] B = new double[A.length][];
		for (int i = 0; i < A.length; i++) {
			B[i] = new double[A[i].length];
			for (int j = 0; j < A[i].length; j++)
				B[i][j] = A[i][j];
		}
		return B;
	}

	/** The three low bytes, big-endian, as a tempo meta event stores them. */
	public static byte[] intToByteArray(int value) {
		// Bits above 23 are dropped; e.g. 500000 = 0x07A120 gives 07 A1 20.
		return new byte[] {(byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
	}

	/** Big-endian, unsigned bytes. */
	public static int byteArrayToInt(byte[] b) {
		int value = 0;
		for (int i = 0; i < b.length; i++)
			value = (value << 8) | (b[i] & 0xff);
		return value;
	}

	//
	// Creation and access
	//

	/** From start to end inclusive, e.g. (40, 4, 244) gives 40, 44, ..., 244. */
	public static double[] newSequence(double start, double step, double end) {
		// The 1e-9 absorbs rounding in the division: (0.3 - 0) / 0.1 is 2.9999999999999996 in
		// double and would lose the end point. An end below start gives an empty array.
		int n = Math.max(0, (int) Math.floor((end - start) / step + 1e-9) + 1);
		double[] x = new double[n];
		for (int i = 0; i < n; i++)
			x[i] = start + i * step;
		return x;
	}

	public static int[] newEmpty(int n) {
		return new int[n];
	}

	public static float[] newEmptyFloat(int n) {
		return new float[n];
	}

	/** Column col of a matrix A[row][col]. */
	public static double[] get2ndDim(double[][] A, int col) {
		double[] x = new double[A.length];
		for (int i = 0; i < A.length; i++)
			x[i] = A[i][col];
		return x;
	}

	public static double[][] duplicateMatrix(double[][] A) {
		double[][] B = new double[A.length][];
		for (int i = 0; i < A.length; i++)
			B[i] = A[i].clone();
		return B;
	}

	public static double[][] transpose(double[][] A) {
		// Width comes from the first row; shorter later rows throw and longer ones are cut. An
		// empty A gives an empty result.
		int M = A.length > 0 ? A[0].length : 0;
		double[][] B = new double[M][A.length];
		for (int i = 0; i < A.length; i++)
			for (int j = 0; j < M; j++)
				B[j][i] = A[i][j];
		return B;
	}

	/** Rows r0..r1 and columns c0..c1, both inclusive and clamped to the size of A. */
	public static float[][] submatrix(float[][] A, int r0, int r1, int c0, int c1) {
		// Only r1 and c1 are clamped; r0 and c0 must already lie inside A.
		r1 = Math.min(r1, A.length - 1);
		float[][] B = new float[Math.max(0, r1 - r0 + 1)][];
		for (int i = 0; i < B.length; i++) {
			int last = Math.min(c1, A[r0 + i].length - 1);
			B[i] = new float[Math.max(0, last - c0 + 1)];
			System.arraycopy(A[r0 + i], c0, B[i], 0, B[i].length);
		}
		return B;
	}

	public static boolean inArray(int value, int[] x) {
		for (int i = 0; i < x.length; i++)
			if (x[i] == value)
				return true;
		return false;
	}

	/** Rotates right by k: element i moves to (i+k) mod n. */
	public static double[] circshift(double[] x, int k) {
		int n = x.length;
		double[] y = new double[n];
		for (int i = 0; i < n; i++)
			y[Math.floorMod(i + k, n)] = x[i];
		return y;
	}

	/** Rotates right by k: element i moves to (i+k) mod n. */
	public static float[] circshift(float[] x, int k) {
		int n = x.length;
		float[] y = new float[n];
		for (int i = 0; i < n; i++)
			y[Math.floorMod(i + k, n)] = x[i];
		return y;
	}

	//
	// Statistics; a NaN entry never wins a maximum or minimum
	//

	public static double max(double[] x) {
		// An empty x throws, since index 0 is still read; an all-NaN x gives x[0].
		return x[getIndexOfMax(x)];
	}

	public static float max(float[][] A) {
		// An empty matrix gives negative infinity.
		float max = Float.NEGATIVE_INFINITY;
		for (float[] row : A)
			for (float v : row)
				if (v > max)
					max = v;
		return max;
	}

	public static double min(double[] x) {
		return x[getIndexOfMin(x)];
	}

	public static float min(float[][] A) {
		// An empty matrix gives positive infinity.
		float min = Float.POSITIVE_INFINITY;
		for (float[] row : A)
			for (float v : row)
				if (v < min)
					min = v;
		return min;
	}

	/** The first index of the largest value; 0 if there is none. */
	public static int getIndexOfMax(double[] x) {
		int idx = 0;
		double max = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < x.length; i++) {
			// Strict > keeps the first of equal maxima, and a NaN never compares greater.
			if (x[i] > max) {
				max = x[i];
				idx = i;
			}
		}
		return idx;
	}

	public static int getIndexOfMax(float[] x) {
		return getIndexOfMax(float2double(x));
	}

	/** The first index of the smallest value; 0 if there is none. */
	public static int getIndexOfMin(double[] x) {
		int idx = 0;
		double min = Double.POSITIVE_INFINITY;
		for (int i = 0; i < x.length; i++) {
			if (x[i] < min) {
				min = x[i];
				idx = i;
			}
		}
		return idx;
	}

	public static int getIndexOfMin(float[] x) {
		return getIndexOfMin(float2double(x));
	}

	public static double mean(double[] x) {
		// An empty x gives 0/0, which is NaN.
		return sum(x) / x.length;
	}

	public static double sum(double[] x) {
		double sum = 0;
		for (int i = 0; i < x.length; i++)
			sum += x[i];
		return sum;
	}

	/** dim 1: one sum per first index (over the second); dim 2: one sum per second index. */
	public static double[] sum(double[][] A, int dim) {
		int M = A.length > 0 ? A[0].length : 0;
		// Any dim other than 1 is treated as 2; every row must be at least as wide as the first.
		double[] s = new double[dim == 1 ? A.length : M];
		for (int i = 0; i < A.length; i++)
			for (int j = 0; j < M; j++)
				s[dim == 1 ? i : j] += A[i][j];
		return s;
	}

	/** dim 1: one sum per first index (over the second); dim 2: one sum per second index. */
	public static float[] sum(float[][] A, int dim) {
		return double2float(sum(float2double(A), dim));
	}

	private static double[][] float2double(float[][] A) {
		double[][] B = new double[A.length][];
		for (int i = 0; i < A.length; i++)
			B[i] = float2double(A[i]);
		return B;
	}

	/**
	 * Signed shortest distance a-b on a cycle of length m, in -m/2 &lt; d &lt;= m/2. E.g. a=0, b=3,
	 * m=4 gives 1.
	 */
	public static int minDistanceMod(int a, int b, int m) {
		// floorMod gives d in 0..m-1 and the upper half maps to negatives, e.g. a=11, b=1, m=12
		// gives 10, returned as -2. For an even m, exactly m/2 stays positive.
		int d = Math.floorMod(a - b, m);
		return 2 * d > m ? d - m : d;
	}

	//
	// Element-wise arithmetic
	//

	public static double[] abs(double[] x) {
		double[] y = new double[x.length];
		for (int i = 0; i < x.length; i++)
			y[i] = Math.abs(x[i]);
		return y;
	}

	public static double[] arraySum(double[] a, double[] b) {
		double[] y = new double[a.length];
		for (int i = 0; i < a.length; i++)
			y[i] = a[i] + b[i];
		return y;
	}

	public static double[] arrayProduct(double[] a, double[] b) {
		double[] y = new double[a.length];
		for (int i = 0; i < a.length; i++)
			y[i] = a[i] * b[i];
		return y;
	}

	public static float[] arrayProduct(float[] a, float[] b) {
		float[] y = new float[a.length];
		for (int i = 0; i < a.length; i++)
			y[i] = a[i] * b[i];
		return y;
	}

	public static double[] scalarMultVector(double[] x, double c) {
		double[] y = new double[x.length];
		for (int i = 0; i < x.length; i++)
			y[i] = c * x[i];
		return y;
	}

	public static float[] scalarMultVector(float[] x, float c) {
		float[] y = new float[x.length];
		for (int i = 0; i < x.length; i++)
			y[i] = c * x[i];
		return y;
	}

	public static double[][] absComplex(double[][] re, double[][] im) {
		double[][] y = new double[re.length][];
		for (int i = 0; i < re.length; i++) {
			y[i] = new double[re[i].length];
			for (int j = 0; j < re[i].length; j++)
				y[i][j] = Math.hypot(re[i][j], im[i][j]);
		}
		return y;
	}

	public static float[][] OneMinusMatrix(float[][] A) {
		float[][] B = new float[A.length][];
		for (int i = 0; i < A.length; i++) {
			B[i] = new float[A[i].length];
			for (int j = 0; j < A[i].length; j++)
				B[i][j] = 1 - A[i][j];
		}
		return B;
	}

	public static float[][] matrixPower(float[][] A, float p) {
		float[][] B = new float[A.length][];
		for (int i = 0; i < A.length; i++) {
			B[i] = new float[A[i].length];
			for (int j = 0; j < A[i].length; j++)
				B[i][j] = (float) Math.pow(A[i][j], p);
		}
		return B;
	}

	//
	// Normalization
	//

	/** Maps the whole matrix to [0, 1]; a constant matrix becomes all zeros. */
	public static float[][] normalizeMatrix(float[][] A) {
		float min = min(A);
		float range = max(A) - min;
		float[][] B = new float[A.length][];
		for (int i = 0; i < A.length; i++) {
			B[i] = new float[A[i].length];
			for (int j = 0; j < A[i].length; j++)
				B[i][j] = range > 0 ? (A[i][j] - min) / range : 0;
		}
		return B;
	}

	/** Scales each A[i] (one time frame) to a maximum of 1; rows without a positive maximum stay. */
	public static double[][] normalizeMatrixColumnwise(double[][] A) {
		double[][] B = new double[A.length][];
		for (int i = 0; i < A.length; i++) {
			// An empty row gets max 0 and is only copied.
			double max = A[i].length > 0 ? max(A[i]) : 0;
			// Both branches build a new row, so B never shares rows with A.
			B[i] = max > 0 ? scalarMultVector(A[i], 1 / max) : A[i].clone();
		}
		return B;
	}

	/** Scales each A[i] (one time frame) to a maximum of 1; rows without a positive maximum stay. */
	public static float[][] normalizeMatrixColumnwise(float[][] A) {
		return double2float(normalizeMatrixColumnwise(float2double(A)));
	}

	//
	// Convolution and correlation
	//

	/** Centred convolution of the same size as x, like MATLAB's conv(x, w, 'same'). */
	public static float[] conv(float[] x, double[] w) {
		int N = x.length;
		// c centres the kernel: for w of length 3, y[i] = x[i+1]w[0] + x[i]w[1] + x[i-1]w[2];
		// samples outside x count as zero.
		int c = w.length / 2;
		float[] y = new float[N];
		for (int i = 0; i < N; i++) {
			double sum = 0;
			for (int k = 0; k < w.length; k++) {
				int n = i + c - k;
				if (n >= 0 && n < N)
					sum += x[n] * w[k];
			}
			y[i] = (float) sum;
		}
		return y;
	}

	/** Centred same-size convolution of every column (dim 2, along the first index) or every row. */
	public static float[][] conv2(float[][] A, double[] w, int dim) {
		// Any dim other than 2 convolves each row.
		if (dim != 2) {
			float[][] B = new float[A.length][];
			for (int i = 0; i < A.length; i++)
				B[i] = conv(A[i], w);
			return B;
		}
		int M = A.length > 0 ? A[0].length : 0;
		float[][] B = new float[A.length][M];
		// The column buffer can be reused because conv returns a new array each time.
		float[] column = new float[A.length];
		for (int j = 0; j < M; j++) {
			for (int i = 0; i < A.length; i++)
				column[i] = A[i][j];
			float[] smooth = conv(column, w);
			for (int i = 0; i < A.length; i++)
				B[i][j] = smooth[i];
		}
		return B;
	}

	/** Biased autocorrelation: lag j is the sum of x[n]*x[n+j], not divided by the overlap. */
	public static float[] acf_coeff(double[] x) {
		float[] acf = new float[x.length];
		for (int j = 0; j < x.length; j++) {
			double sum = 0;
			// Lag j has x.length - j terms, so the last lag is a single product.
			for (int n = 0; n + j < x.length; n++)
				sum += x[n] * x[n + j];
			acf[j] = (float) sum;
		}
		return acf;
	}

	/**
	 * One row per window of K values (hop 1) holding its biased autocorrelation at lags 0..K-1;
	 * the shortest period keeps the largest score.
	 */
	public static float[][] shortTimeACF(float[] x, int K) {
		// An x shorter than K gives no rows; window is reused because acf_coeff returns a new
		// array.
		float[][] acf = new float[Math.max(0, x.length - K + 1)][];
		double[] window = new double[K];
		for (int i = 0; i < acf.length; i++) {
			for (int k = 0; k < K; k++)
				window[k] = x[i + k];
			acf[i] = acf_coeff(window);
		}
		return acf;
	}

	/** Indexed by lag 0..maxLag; lags outside minLag..maxLag stay 0. */
	public static float[] autocorrelation(double[] x, int minLag, int maxLag) {
		// A negative minLag starts at 0, lags past x.length - 1 stay 0, and a maxLag below -1
		// throws on the array size.
		float[] acf = new float[maxLag + 1];
		for (int j = Math.max(0, minLag); j <= maxLag; j++) {
			double sum = 0;
			for (int n = 0; n + j < x.length; n++)
				sum += x[n] * x[n + j];
			acf[j] = (float) sum;
		}
		return acf;
	}

	/** Indexed by shift s: the sum of a[n+s]*b[n], so the peak is where b best fits a shifted by s. */
	public static float[] crossCorrelation(float[] a, float[] b) {
		float[] cross = new float[a.length];
		// Only non-negative shifts are scored; products past either array's end are skipped.
		for (int s = 0; s < a.length; s++) {
			double sum = 0;
			for (int n = 0; n + s < a.length && n < b.length; n++)
				sum += a[n + s] * b[n];
			cross[s] = (float) sum;
		}
		return cross;
	}

	//
	// Music
	//

	/**
	 * Note name such as "C#4" (sharp) or "Db4" with the octave, MIDI pitch 60 being C4; any
	 * integer works, so pitch classes and negative numbers give a name as well.
	 */
	public static String getKeyName(int pitch, boolean withOctave, boolean sharp) {
		// floorMod maps negative pitches into 0..11.
		String name = (sharp ? SHARP_NAMES : FLAT_NAMES)[Math.floorMod(pitch, 12)];
		// floorDiv puts octave -1 at pitches 0..11, so 60 is C4 and -1 is B-2.
		return withOctave ? name + (Math.floorDiv(pitch, 12) - 1) : name;
	}

	public static String getKeySig(int vorz, int scale) {
		return getKeySig(vorz, scale, false);
	}

	/**
	 * Key with vorz sharps (+) or flats (-); scale 0 is major, any other minor. The short form
	 * ("A", "F#m") labels the playback bar; vorz outside -7..7 is "no key".
	 */
	public static String getKeySig(int vorz, int scale, boolean shortForm) {
		// Cb major at -7 and C# major at 7 are the table ends.
		if (Math.abs(vorz) > 7)
			return shortForm ? "" : "no key";
		if (scale == 0)
			return MAJOR_KEYS[vorz + 7] + (shortForm ? "" : " major");
		return MINOR_KEYS[vorz + 7] + (shortForm ? "m" : " minor");
	}

	/**
	 * Sharps (+) or flats (-) of a key index: 0..11 major on that root, 12..23 minor on root
	 * idx-12, which has those of the major key 3 semitones up (the layout of HarmonicAnalyser's
	 * probabilities). F# major gives 6, D minor -1.
	 */
	public static int pitch2SF(int keyIndex) {
		int root = keyIndex < 12 ? keyIndex : keyIndex - 12 + 3;
		// Each step of 7 semitones adds one sharp, so 7 * root mod 12 counts fifths from C: F# (6)
		// gives 42 mod 12 = 6; D minor has root 2 + 3 = 5, 35 mod 12 = 11, returned as -1. Results
		// lie in -5..6, so Gb major comes out as 6.
		int sf = Math.floorMod(7 * root, 12);
		return sf > 6 ? sf - 12 : sf;
	}

	/** General MIDI instrument name of a program, from the JDK's default soundbank. */
	public static String getGMidiName(int program) {
		try {
			// Bank 0 patch; only MidiUnavailableException falls back to "Program n".
			return MidiSystem.getSynthesizer().getDefaultSoundbank().getInstrument(new Patch(0, program)).getName();
		} catch (MidiUnavailableException ex) {
			return "Program " + program;
		}
	}

	//
	// GUI
	//

	/** Loads name + ".png" beside the caller's class; null if there is none. */
	public static Icon getIcon(Object caller, String name) {
		// A name without a leading slash resolves against the caller class's package.
		URL url = caller.getClass().getResource(name + ".png");
		return url == null ? null : new ImageIcon(url);
	}

	public static void setIcon(Object caller, AbstractButton button, String name) {
		// A missing icon sets null, which leaves the button without an icon.
		button.setIcon(getIcon(caller, name));
	}
}
