/*
 * Base for time series of feature vectors stored as rawData[frame][dimension] at featureRate
 * frames per second. Subclasses fill rawData, and the methods here derive timing, transposed,
 * filtered or differenced copies, or normalize the frames in place. The field normalized records
 * the last norm applied, and setData resets it to UNNORMED whenever the data are replaced.
 */
package misaren.features;

import misaren.util.Tool;

public abstract class FeatureSequence
{
    protected final int featureRate;
    protected double[][] rawData;
    protected int normalized=DistanceMatrix.UNNORMED;

    public FeatureSequence(int D1, int N, int featureRate)
    {
        this.featureRate = featureRate;
        this.rawData = new double[N][D1];
    }

    public FeatureSequence (int D1, float sec, int featureRate)
    {
        this.featureRate   = featureRate;
        // Frame count rounds up, e.g. 2.5 s at 100 frames per second gives 250 frames and 2.501 s
        // gives 251.
        final int N     = (int) Math.ceil(sec * featureRate);
        this.rawData    = new double[N][D1];
    }

    public FeatureSequence(double[][] data, int featureRate)
    {
        this.featureRate = featureRate;
        this.rawData     = data;
    }

    public int getFeatureRate()
    {
        return this.featureRate;
    }

    /**
     * Returns the stored array itself, so edits by the caller change this sequence.
     */
    public double[][] getValues()
    {
        return rawData;
    }

    public int getNormalizationMethod()
    {
        return this.normalized;
    }

    // Apply transposition (assumes C12 features)
    public double[][] getTransposedData(int transpIdx)
    {
        int N  = getLength();
        int D1 = getDimension();
        double[][] newData = new double[N][D1]; // example : D1=12 C12
        for(int n=0;n < N;  n++)
            for(int d=0;d < D1; d++)
                newData[n][d] = rawData[n][(D1 + d - transpIdx) % 12];
        return newData;
    }

    public void clearData()
    {
        int N  = getLength();
        // At least one column, so a sequence with no dimension gets a single zero column per
        // frame; going through setData also resets the normalization mark.
        int D1 = Math.max(getDimension(),1);
        double[][] newData = new double[N][D1];
        this.setData(newData);
    }

    public void setData(double[][] newData)
    {
        this.rawData    = newData;
        this.normalized = DistanceMatrix.UNNORMED;
    }

    public float[] getTimeAxis()
    {
        float[] timeAxis = new float[rawData.length];
        for(int i=0;i < rawData.length;i++)
            timeAxis[i] = (1.0f * i) / featureRate;
        return timeAxis;
    }

    public int getLength()
    {
        return rawData.length;
    }

    public float getLengthInSec()
    {
        return (float) rawData.length / featureRate;
    }

    public int getDimension()
    {
        if (rawData.length > 0)
            return rawData[0].length;
        else
            return 0;
    }

    /**
     * Divides each frame in place by its own norm from DistanceMatrix.computeNorm, then records
     * the norm code.
     */
    public void normalizeFeatures(int norm)
    {
        for (int i = 0; i < rawData.length; i++)
        {
            // Normalize Feature Vector with specified norm
            double myNorm = DistanceMatrix.computeNorm(rawData[i], norm);
            // An all-zero frame, such as silence, stays zero instead of becoming 0/0.
            if (myNorm == 0) continue;
            for (int j = 0; j < rawData[i].length; j++)
                rawData[i][j] = rawData[i][j] / myNorm;
        }
        this.normalized = norm;
    }

    public double[][] applyCyclicFilter(double[] filter)
    {
        // Works on a copy, so rawData stays unchanged; at least one frame is needed to read M.
        double[][] result = Tool.duplicateMatrix(rawData);
        int N = result.length;
        int M = result[0].length;

        if (filter.length != M)
        {
            System.err.println("Filter length " + filter.length + "does not "
                    + "match feature length " + M + ".");
            // On a length mismatch the unfiltered copy is returned.
            return result;
        }

        double[] tmp = new double[M];
        for (int n = 0; n < N; n++)
        {
            // Copy original for refereing to original
            System.arraycopy(result[n], 0, tmp, 0, M);
            for (int m = 0; m < M; m++)
                // Filter and (inverse) shifted version to new matrix.
                result[n][m] = (Tool.sum(Tool.arrayProduct(tmp, Tool.circshift(filter, m))));
        }
        return result;
    }

    /**
     * Forward difference between consecutive frames, with as many frames as the input; needs at
     * least one frame.
     */
    public double[][] applyDiff()
    {
        int N = rawData.length;
        int M = rawData[0].length;
        double[][] result = new double[N][M];
        for(int n=0;n<N;n++)
            for(int m=0;m<M;m++)
                if(n<N-1)
                    result[n][m] = rawData[n+1][m] - rawData[n][m];
                else
                    result[N-1][m] = 0; // last frame has no successor
        return result;
    }
}
