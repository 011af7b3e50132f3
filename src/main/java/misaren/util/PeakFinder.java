/*
 * Finds peaks that rise more than a margin sel above the minima around them. The constructor runs
 * findPeaks once, filling the index and magnitude arrays that the getters return. findPeaks first
 * reduces the series to its endpoints and slope-sign changes. It then walks these as alternating
 * maxima and minima, holding a candidate until a later minimum falls more than sel below it.
 */
package misaren.util;

import java.util.ArrayList;

public class PeakFinder
{
    private double[] data, peakMags;
    private int[] peakInds;
    private double sel;
    /**
     * Replaces zero slopes with a tiny fall, so a flat stretch reads as descending and, after a
     * rise, only its first sample becomes a turning point.
     */
    private final static double eps = 1e-12;

    public PeakFinder(double[] values, double sel)
    {
        data = values;
        this.sel = sel;
        this.findPeaks();
    }

    public PeakFinder(int[] values)
    {
        this(Tool.int2double(values));
    }

    public PeakFinder(float[] values)
    {
        this(Tool.float2double(values));
    }

    public PeakFinder(double[] values)
    {
        // The default sel is a quarter of the value range; values spanning 2 to 10 give 2.
        this(values, 0.25 * (Tool.max(values) - Tool.min(values)));
    }

    public double[] getPeakValues()
    {
        return peakMags;
    }

    public int[] getPeakIndizes()
    {
        return peakInds;
    }

    private void findPeaks()
    {
    	ArrayListPlus x;
    	ArrayList<Integer> ind;
    	int N, i, tempLoc, cInd;
    	double tempMag, minMag;
    	
    	tempLoc = 0;
    	
    	x = new ArrayListPlus();
        ind = new ArrayList<>();
        N = data.length;
        
        double[] x0 = data;
        // Holds N-1 forward differences; an empty series makes the size negative and throws
        // NegativeArraySizeException.
        double[] dx0 = diff(x0);
        
        for (i = 0; i < N - 1; i++)
        {
            dx0[i] = (dx0[i] == 0.0) ? -eps : dx0[i];
        }
        
        for (i = 0; i < N; i++)
        {
            // Keeps both endpoints and every index where the slope changes sign, with x holding
            // values and ind the original positions; for data 0,1,2,1 the diffs are 1,1,-1, so
            // indices 0, 2 and 3 survive.
            if (i == 0 || i == N - 1 || dx0[i - 1] * dx0[i] < 0.0)
            {
                ind.add(i);
                x.add(x0[i]);
            }
        }

        int len = x.size();
        minMag = x.get(x.getIndexOfMin());

        if (len > 2)
        {
            tempMag = minMag;
            boolean foundPeak = false;
            int ii = -1;
            double leftMin = minMag;
            double[] signDx = new double[2];

            signDx[0] = Math.signum(x.get(1) - x.get(0));
            signDx[1] = Math.signum(x.get(2) - x.get(1));
            
            // ii is set so the loop's first candidate maximum is index 0 when the series starts
            // falling and index 1 when it starts rising; if the first two steps share a sign, one
            // point is dropped to keep maxima and minima alternating.
            if (signDx[0] <= 0)
            {
                ii = -1;

                // check the flat top condition
                if (signDx[0] == signDx[1])
                {
                    x.remove(1);
                    ind.remove(1);
                    len--;
                }
            }
            else
            {
                ii = 0;

                if (signDx[0] == signDx[1])
                {
                    x.remove(0);
                    ind.remove(0);
                    len--;
                }
            }

            // pre-allocate
            int maxPeaks = (int) Math.ceil(0.5 * len);
            int[] peakLoc = new int[maxPeaks];
            double[] peakMag = new double[maxPeaks];
            cInd = 0;

            // find peaks
            while (ii < len - 1)
            {
                ii++;

                // we want to find out first if we are in the range of a new peak
                if (foundPeak)
                {
                    tempMag = minMag;
                    foundPeak = false;
                }

                if (ii == len - 1)
                    break;

                // A maximum becomes the candidate only if it beats the current one and rises more
                // than sel above the last minimum.
                if (x.get(ii) > tempMag && x.get(ii) > leftMin + sel)
                {
                    tempLoc = ii;
                    tempMag = x.get(ii);
                }

                // increment
                ii++;

                // see if we have already found the next minimum yet
                // we want to find the minimum as well as find the maximum, to see
                // if it meets our conditions
                if (!foundPeak && tempMag > sel + x.get(ii))
                {
                    foundPeak = true;
                    leftMin = x.get(ii);

                    // add peak to the pool
                    peakLoc[cInd] = tempLoc;
                    peakMag[cInd] = tempMag;
                    cInd++;
                }
                else if (x.get(ii) < leftMin) // else if, continue to find the next lowest marker
                {
                    leftMin = x.get(ii);
                }
            }

            // The loop never tests the last turning point as a maximum, so it is checked here.
            // Otherwise an uncommitted candidate above the global minimum is kept, because no
            // later minimum exists to confirm it.
            double lastPoint = x.get(x.size() - 1);

            // check if it's the end-point
            if (lastPoint > tempMag && lastPoint > leftMin + sel)
            {
                peakLoc[cInd] = len - 1;
                peakMag[cInd] = lastPoint;
                cInd++;
            }
            else if (!foundPeak && tempMag > minMag) // check if there is a valid peak in the pool
            {
                peakLoc[cInd] = tempLoc;
                peakMag[cInd] = tempMag;
                cInd++;
            }

            // clip
            peakMags = new double[cInd];
            System.arraycopy(peakMag, 0, peakMags, 0, cInd);

            peakInds = new int[cInd];

            // Maps positions in the reduced list back to indices in the original data.
            for (i = 0; i < cInd; i++)
                peakInds[i] = ind.get(peakLoc[i]);

            return;
        }

        // With at most two turning points the largest is the only possible peak; data 1,3 with the
        // default sel 0.5 reports index 1. Both arrays stay null when it is not more than sel
        // above the minimum.
        tempLoc = x.getIndexOfMax();
        tempMag = x.get(tempLoc);

        if (tempMag > minMag + sel)
        {
            peakInds = new int[1];
            peakInds[0] = ind.get(tempLoc);

            peakMags = new double[1];
            peakMags[0] = tempMag;
        }
        else
        {
            peakInds = null;
            peakMags = null;
        }
    }

    /**
     * Forward differences of length N-1, so 1,4,2 gives 3,-2.
     */
    public static double[] diff(double[] data)
    {
        int N = data.length;
        double[] diff = new double[N - 1];

        for (int n = 0; n < N - 1; n++)
        {
            diff[n] = data[n + 1] - data[n];
        }

        return diff;
    }

    /**
     * Unboxes the Double list into a double array so the Tool index helpers can search it.
     */
    class ArrayListPlus extends ArrayList<Double>
    {
        public double[] getArray()
        {
            Double[] raw = toArray(new Double[this.size()]);
            double[] data = new double[size()];

            for (int i = 0; i < data.length; i++)
                data[i] = raw[i];

            return data;
        }

        public int getIndexOfMax()
        {
            double[] data = this.getArray();
            return Tool.getIndexOfMax(data);
        }

        public int getIndexOfMin()
        {
            double[] data = this.getArray();
            return Tool.getIndexOfMin(data);
        }
    }
}
