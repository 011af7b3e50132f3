package misaren.util;

/**
 * Cyclic DTW: rows are time steps and columns wrap around, so a step from the last column to the
 * first costs the same as a step of one.
 */
public class DTW {
	// compute the cyclic DTW warping path through a cost matrix with a
	// default step weight of W=3
	public static int[] cyclicColumnDTW(float[][] C) {
		return cyclicColumnDTW(C, 3.0f);		
	}
	
	// compute the cyclic DTW warping path through a cost matrix with a
	// given step weight W
	public static int[] cyclicColumnDTW(float[][] C, float W) {

		// allowed movement values (cyclic)
		int[] dy = new int[] { 0, 1, -1, 2, -2, 3, -3, 4, -4, 5, -5, 6, -6 };

		// A shift of k columns costs k*W, and staying put costs nothing; with W=3 a shift of two
		// columns adds 6.
		float[] dw = new float[] {
				0.0f,
				1.0f * W,
				1.0f * W,
				2.0f * W,
				2.0f * W,
				3.0f * W,
				3.0f * W,
				4.0f * W,
				4.0f * W,
				5.0f * W,
				5.0f * W,
				6.0f * W,
				6.0f * W 
		};
		
		// compute the table of Distances using dynamic programming
		float[][] D = computeD(C, dy, dw);
		
		// get optimal warping path
		int[] WP = computeWP(C, D, dy, dw);
		
		return WP;
	}

	public static float[][] computeD(float[][] C, int[] dy, float[] dw) {
		int N = C.length;
		int M = C[0].length;
		// Only the first M moves are used, so with fewer than 13 columns no wrapped column is
		// reached twice; for M=4 the moves are 0, 1, -1 and 2.
		int K = Math.min(dw.length, M);

		float[][] D = new float[N][M];
		float[] oldStep = new float[K];

		// initialize first row with costs from C
		System.arraycopy(C[0], 0, D[0], 0, M);
		for (int n = 1; n < N; n++) {
			for (int m = 0; m < M; m++) {
				// compute array of old steps
				for (int k = 0; k < K; k++) {
					// Adding M keeps the sum non-negative, because the largest backward move used
					// is about M/2; for M=4, m=0 and dy=-1 this gives 3.
					int idx = (m + M + dy[k]) % M;
					oldStep[k] = D[n - 1][idx] + dw[k];
				}
				// compute cumulative distance
				D[n][m] = getMin(oldStep) + C[n][m];
			}
		}

		return D;
	}

	public static int[] computeWP(float[][] C, int[] dy, float[] dw) {
		float[][] D = computeD(C, dy, dw);

		return computeWP(C, D, dy, dw);
	}

	public static int[] computeWP(float[][] C, float[][] D, int[] dy, float[] dw) {
		int N = C.length;
		int M = C[0].length;
		int K = Math.min(dw.length, M);

		int[] WP = new int[N];
		int[] idx = new int[K];
		float[] prevCand = new float[K];

		// compute warping path
		WP[N - 1] = Tool.getIndexOfMin(D[N - 1]);
		for (int n = N - 1; n > 0; n--) {
			// create array of predecessors
			for (int k = 0; k < K; k++) {
				// Subtracting the move undoes the step that computeD added, which gives the
				// predecessor column.
				idx[k] = (WP[n] + M - dy[k]) % M;
				prevCand[k] = D[n - 1][idx[k]] + dw[k];
			}

			WP[n - 1] = idx[Tool.getIndexOfMin(prevCand)];
		}

		return WP;
	}
	
	/**
	 * Empty input returns Float.MAX_VALUE.
	 */
	public static float getMin(float ... x) {
		float min = Float.MAX_VALUE;
		
		for (int i=0; i<x.length; i++) {
			if (x[i] < min)
				min = x[i];
		}
		
		return min;
	}
}
