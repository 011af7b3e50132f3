package misaren.util;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/**
 * The warping path the stress shifts are read from, and framewise labels of a segmentation.
 */
public class PathAndLabelTest {

	@Test
	public void cyclicDTWReturnsTheCheapestPath() {
		// Column 1 then a step back to 0 costs 1 + 1 + 0; staying in column 0 costs 3.
		assertArrayEquals(new int[] {1, 0}, DTW.cyclicColumnDTW(new float[][] {{3, 1, 3}, {0, 1, 3}}, 1f));
	}

	@Test
	public void segmentationLabelsEachFrameWithItsBestScore() {
		double[][] scores = {{1, 0}, {0, 2}, {0, 3}, {5, 1}};
		// Each frame takes the column of its highest score: 1 > 0 gives 0, 2 and 3 give 1, and 5 >
		// 1 gives 0.
		assertArrayEquals(new int[] {0, 1, 1, 0}, new Segmentation(scores).getFramewiseLabelSequence());
	}
}
