/*
 * Record of one labelled run: start inclusive, end exclusive, summed score.
 */
package misaren.util;

class ConnectedComponent {
	int startIdx, endIdx, label;
	double score;
}
