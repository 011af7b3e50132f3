package misaren.util;

import java.util.ArrayList;

/**
 * Segmentation
 * 
 * Hold a segmentation. Can produce label sequence or label list (for MIREX)
 * 
 *
 */
public class Segmentation {
	String[] labels; // optional string labels
	/**
	 * scores[f][k] is the score of label k at frame f.
	 */
	double[][] scores; // scores for each label, through time
	double featureRate; // features per second
	
	ArrayList<ConnectedComponent> cc = new ArrayList<>();
	
	public Segmentation(double[][] scores) {
		this.scores = scores;
		this.init();
	}
	
	public int[] getFramewiseLabelSequence() {
		LabelSequence tmp = this.getLabelSequence();
		
		return tmp.labels;
	}
	
	public String[] getMIREXFormat() {
		// TODO: merge frames with low-ranking labels to longer segment
		// compare labels with environment
		// number labels .. etc.
		return null;
	}
	
	public double getTotalScore() {
		// No components gives a total of 0.
		if (cc.isEmpty())
			return 0.0d;
		
		double total = 0.0d;
		
		for (int i=0; i<cc.size(); i++)
			total += cc.get(i).score;
		
		return total;
	}
	
	public int getNumLabelChanges() {
		return cc.size();
	}
	
	public void setLabelStrings(String[] strLabel) {
		this.labels = strLabel;
	}
	
	private void init() {
		LabelSequence myLabels;
		int numFrames;
		
		numFrames = scores.length;
		myLabels = new LabelSequence(numFrames);
		
		// create framewise sequential labeling
		for (int f=0; f<numFrames; f++) {
			// getIndexOfMax packs {value, index} as doubles, so the index is cast back.
			double[] tmp = Segmentation.getIndexOfMax(scores[f]);
			myLabels.labels[f] = (int) tmp[1];
			myLabels.scores[f] = tmp[0];
		}
		
		sequence_to_cc(myLabels);
	}
	
	private void sequence_to_cc(LabelSequence labelSeq) {
		// One component per run of equal labels, scored with the sum of its frame scores.
		cc.clear();
		for (int f=0; f<labelSeq.labels.length; f++) {
			if (f == 0 || labelSeq.labels[f] != labelSeq.labels[f-1]) {
				ConnectedComponent myCC = new ConnectedComponent();
				myCC.startIdx = f;
				myCC.label = labelSeq.labels[f];
				cc.add(myCC);
			}
			ConnectedComponent lastCC = cc.get(cc.size()-1);
			lastCC.endIdx = f+1;
			lastCC.score += labelSeq.scores[f];
		}
	}
	
	private LabelSequence getLabelSequence() {
		LabelSequence result;
		ConnectedComponent tmp;
		ConnectedComponent myCC;
		
		if (cc.isEmpty())
			return null;
		
		tmp = cc.get(cc.size()-1);
		// The last component's endIdx sets the length, so components must be in time order.
		result = new LabelSequence(tmp.endIdx);
		
		for (int c=0; c<cc.size(); c++) {
			myCC = cc.get(c);
			// The score is spread over the frames plus one; a score of 10 on frames 4 to 8, with
			// endIdx 8, gives 10/5 = 2 per frame.
			double partScore = myCC.score / (1+Math.max(0, myCC.endIdx-myCC.startIdx));
			
			for (int i=myCC.startIdx; i<myCC.endIdx; i++) {
				result.labels[i] = myCC.label;
				result.scores[i] = partScore;
			}
		}
		
		return result;
	}


	/**
	 * The search starts from 0, so a row with no positive value returns {0, 0}; {-3, -1} gives
	 * index 0.
	 */
	public static double[] getIndexOfMax(double[] values) {
		 double maxVal = 0;
		 int maxIdx = 0;
		 for (int i=0; i<values.length; i++) {
			if (values[i] > maxVal) {
				maxVal = values[i];
				maxIdx = i;
			}
		 }
		 
		 return new double[] {maxVal, maxIdx};
	}
}
