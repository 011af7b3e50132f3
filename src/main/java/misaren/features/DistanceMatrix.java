/*
 * Builds a square matrix of distances between the rows of two equally long feature sequences, with
 * computeNorm choosing the measure from an int code. A positive code p gives the p-norm of the
 * difference vector, COSINE gives one minus the cosine similarity, and other codes give NaN for a
 * pair of vectors.
 */
package misaren.features;

import misaren.util.Tool;

public class DistanceMatrix
{
    public static final int UNNORMED=0,MAXIMUM=-1,COSINE=-2,CITYBLOCK=1,EUCLIDEAN=2;
    double[][] matrix;

    /**
     * Empty or length-mismatched inputs give a 1x1 zero matrix. Each cell is written twice, once
     * from each orientation; for p-norms and cosine both writes agree because these measures are
     * symmetric in their arguments.
     */
    public DistanceMatrix(double[][] data_1, double[][] data_2, int norm)
    {
        int N = data_1.length;
        if(N == 0 || N != data_2.length)
        {
            matrix = new double[1][1];
            return;
        }
        matrix = new double[N][N];
        for(int i=0;i<N;i++)
        {
            for(int j=0;j<N;j++)
            {
                matrix[i][j] = computeNorm(data_1[i],data_2[j],norm);
                matrix[j][i] = computeNorm(data_2[i],data_1[j],norm);
            }
        }
    }

    public static double computeNorm(double[] a, double[] b, int norm)
    {
        if(a.length != b.length)
            return Double.NaN;
        if(norm>0)
        {
            final double[] x = new double[a.length];
            for(int i=0;i<x.length;i++) x[i] = a[i] - b[i];
            return computeNorm(x, norm);
        }
        else if(norm==COSINE)
            return 1.0 - ( dotproduct(a,b) / (computeNorm(a,2)* computeNorm(b,2)) );
        else
            return Double.NaN; // not implemented yet.
    }

    /**
     * Example: x = (3,4) gives 5 for norm 2 and 7 for norm 1; MAXIMUM returns Tool.max of x, and
     * any other code gives positive infinity.
     */
    public static double computeNorm(double[] x, int norm)
    {
        double myNorm=0.0;
        if(norm>0)
        {
            for(int i=0;i<x.length;i++)
            {
                myNorm += Math.pow(Math.abs(x[i]),norm);
            }
            return Math.pow(myNorm, 1.0/norm);
        }
        else if(norm==MAXIMUM)
            return Tool.max(x);
        else
            return Double.POSITIVE_INFINITY;
    }

    public static double dotproduct(double[] a, double[] b)
    {
        if(a.length != b.length)
            return Double.NaN;
        double dp = 0.0;
        for(int i=0;i<a.length;i++)
            dp += a[i]*b[i];
        return dp;
    }
}
