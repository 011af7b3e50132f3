package misaren.util;

// label sequence holds a continuous segmentation
// and its framewise scores
class LabelSequence {
	int[] labels;
	double[] scores;
	
	/**
	 * labels[i] and scores[i] both describe frame i.
	 */
	LabelSequence(int n) {
		labels = new int[n];
		scores = new double[n];
	}
}
