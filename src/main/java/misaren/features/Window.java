package misaren.features;

public class Window
{
    /**
     * GAUSSIAN, like any type outside 1-4, yields a Gaussian with sigma 0.3.
     */
    public static final int GAUSSIAN     =0;
    
    public static final int TRIANG       =1,
                            WELCH        =2,
                            HANN         =3,
                            BLACKMAN     =4;

    public static double[] window(int N, int type)
    {
        switch (type)
        {
            case TRIANG: return Window.triang(N);
            case WELCH : return Window.welch (N);
            case HANN  : return Window.hann  (N);
            case BLACKMAN:return Window.blackman(N);
            default: return Window.gauss(N,0.3);
        }
    }

    public static double[] triang(int N)
    {
        double[] w = new double[N];
        // Zero at both ends, peaking at 1 in the centre. For example, N=5 gives 0, 0.5, 1, 0.5, 0.
        for (int n = 0; n < N; n++)
            w[n] = 1 - Math.abs((n - 0.5 * (N - 1)) / (0.5 * (N - 1)));
        return w;
    }

    public static double[] welch(int N)
    {
        double[] w = new double[N];
        for(int n=0;n<N;n++)
            w[n] = 1-Math.pow(((n-0.5*(N-1))/(0.5*(N-1))),2);
        return w;
    }

/**Returns a Gaussian window.
 *
 * @param N : Window length
 * @param sigma : Standard deviation, how wide in relation 0 .. 1
 * @return :     * double[] gaussian window
 */
    public static double[] gauss(int N, double sigma)
    {
        // sigma is relative to the half-length N2. For example, N=5 and sigma=0.3 give about
        // 0.0039 at the edges.
        if(sigma>0.5) sigma = 0.5;                // cap the width
        double[] w = new double[N];
             double N2= 0.5*(N-1);
            for(int n=0;n < N;n++)
                w[n] = Math.exp(-0.5*Math.pow((n-N2)/(sigma*N2),2));
        return w;
    }

/** Hann window, also known as Hanning Window
 *
 * @param N : Window length
 * @return : Window
 */
    public static double[] hann(int N)
    {
        // For example, N=5 gives 0, 0.5, 1, 0.5, 0; zero endpoints mean the outer taps add
        // nothing.
        return generalHamming(N, 0.5, 0.5);
    }

    public static double[] hamming(int N)
    {
        return generalHamming(N, 0.54, 0.46);
    }
/** Blackman, generalized
 *
 * @param N : Number of samples
 * @param alpha between 0 and 1
 * @return : Window
 */
    public static double[] blackman(int N, double alpha)
    {        
        // The default alpha=0.16 gives coefficients 0.42, 0.5 and 0.08.
        return generalizedCosine(N,0.5*(1-alpha),0.5,0.5*alpha);
    }

    public static double[] blackman(int N)
    {
        return blackman(N,0.16);
    }

    public static double[] nuttall(int N)
    {
        return generalizedCosine(N,0.3557680, 0.4873960,0.1442320,0.0126040);
    }

/** Blackman-Nuttall window
 *
 * @param N Number of samples
 * @return Array of doubles
 */
    public static double[] blackman_nuttall(int N)
    {
        return generalizedCosine(N,0.3635819, 0.4891775,0.1365995,0.010641);
    }
/**Blackman-Harris,
 *
 * @param N
 * @return array of doubles
 */
    public static double[] blackman_harris(int N)
    {
        return generalizedCosine(N,0.35875, 0.48829,0.14128,0.01168);
    }

    public static double[] flat_top(int N)
    {
        // With a0=1 the window is not scaled to 1: for odd N it peaks at the centre at
        // 1+1.93+1.29+0.388+0.028 = 4.636.
        return generalizedCosine(N,1, 1.930,1.290,0.388,0.028);
    }
    /** Computes a Hamming like window
     *
     * @param N : Length of window
     * @param alpha := 0.5
     * @param beta  := 0.5
     * @return double[] window
     */
    public static double[] generalHamming(int N, double alpha, double beta)
    {
        double[] w = new double[N];
        for (int n = 0; n < N; n++)
            w[n] = alpha - beta * Math.cos(2 * Math.PI * n / (N - 1));
        return w;
    }
/** Generalized Blackman window ( k coefficients)
 *
 * @param N : Number of samples
 * @param alpha : cosine coefficients, e.g. blackman: 0.5 - 0.5*alpha, 0.5, 0.5*alpha
 * @return :  Window
 */
    public static double[] generalizedCosine(int N, double ... alpha)
    {
        double[] w = new double[N];

        for (int n = 0; n < N; n++)
        {
            // Signs alternate (a0 - a1 cos + a2 cos ...), so coefficients are passed as
            // magnitudes. N-1 appears as a divisor, so N must be at least 2.
            w[n] = alpha[0];
            for(int k=1; k < alpha.length; k++)
                w[n] += (Math.pow(-1.0,k) * (alpha[k])
                       * Math.cos(2 * Math.PI * k * n / (N - 1)));
        }
        return w;
    }
}
