/*
 * Holds one beat candidate at a frame of a novelty curve, with the frame range around it and the
 * scores used to rate it. computeQuantizationScores fills energy, penalty and subdivision from the
 * novelty values inside range, so range must hold the wanted window before that call. plpScore is
 * set from outside, and score and getScore combine it with the penalty or the energy.
 */
package misaren.features;

import misaren.util.Tool;

import java.util.ArrayList;

public class Beat
{
    /**
     * Subdivision counts tried for every beat and shared by all beats; computeQuantizationScores
     * keeps one temporary energy and penalty per entry, in this order.
     */
    public  static int[]  subdivisions = new int[]{1,2,3,4,6,8};
    public int framePosition;
    /**
     * Inclusive first and last frame of the novelty window; the constructor starts it as the
     * single beat frame.
     */
    public int[] range;
    public int subdivision = 1;
    public double plpScore = 0.0;
    public double acfScore = 1.0;
    public double energy   = 0.0;
    public double penalty  = 0.0;

    public double measPosition = 0.0;

    public Beat(int position)
    {
        this.framePosition = position;
        this.range         = new int[]{position,position};
    }

    public void computeQuantizationScores(double[] noveltyCurve)
    {
        int novIdxStart = this.range[0];
        int novIdxEnd   = this.range[1];
        computeQuantizationScores(noveltyCurve, novIdxStart, novIdxEnd);
    }

    /**
     * Tries each subdivision sdV by weighting the window with w1 = |cos(sdV*pi*(t-0.5))|, which is
     * 1 at sdV+1 evenly spaced points and 0 midway between them, and w2 = 1 - w1. Example: sdV=2
     * over five frames gives w1 = 1,0,1,0,1.
     */
    private void computeQuantizationScores(double[] noveltyCurve, int novIdxStart, int novIdxEnd)
    {
        final int sdL         = subdivisions.length;
        double[]  tmpEnergy   = new double[sdL];
        double[]  tmpPenalty  = new double[sdL];
        this.energy           = 0.0;
        this.penalty          = 0.0;
        final int win_len     = novIdxEnd - novIdxStart + 1;

        for(int sd=0;sd < sdL;sd++)
        {
            final int sdV = subdivisions[sd];
            double posSum = 0.0;
            double negSum = 0.0;
            double posSum2= 0.0;
            double negSum2= 0.0;
            for(int i=0;i < win_len;i++)
            {
                // Negative novelty is clipped to zero so it cannot lower the sums.
                double nc = Math.max(0.0, noveltyCurve[novIdxStart+i]);
                final double t  = i*1.0 / (win_len-1); // value between 0 and 1
                final double x  = sdV * Math.PI *(t-0.5);
                final double w1 = Math.abs(Math.cos(x));
                final double w2 = 1.0 - w1;
                            posSum += nc * w1;
                            negSum += nc * w2;
                           // The 0.1 power compresses magnitudes, e.g. 0.01 becomes about 0.63, so
                           // weak and strong onsets weigh nearly alike in the penalty.
                           posSum2 += Math.pow(nc,0.1) * w1;
                           negSum2 += Math.pow(nc,0.1) * w2;
            }
            // Since w1 + w2 = 1, each entry equals the sum of clipped novelty over the window,
            // whatever the subdivision.
            tmpEnergy[sd]  =        posSum + negSum;
            // Penalty is the off-grid share of compressed novelty; the 1 in the denominator keeps
            // it finite when nothing lands on the grid points.
            tmpPenalty[sd] = negSum2 / (1+posSum2);
        }
           this.energy = Tool.max(tmpEnergy);
          this.penalty = Tool.min(tmpPenalty);
        // The subdivision comes from the index Tool.getIndexOfMin reports for the penalties,
        // matching the minimal penalty stored above.
        this.subdivision = subdivisions[Tool.getIndexOfMin(tmpPenalty)];
    }

    /**
     * Discounts the plp score by the penalty; e.g. plpScore 0.8 with penalty 0.6 gives 0.8/1.6 =
     * 0.5.
     */
    public double score()
    {
        return this.plpScore / (1.0 + this.penalty);
    }

    @Override
    public String toString()
    {
        return this.framePosition + "("+this.range[0]+"-"+this.range[1]+") sd="
        + this.subdivision+", "
        + "plp="+this.plpScore+", acf="+this.acfScore+", "
        + "energy="+this.energy + ", penalty="+this.penalty
        + " --> " + this.measPosition + ".";
    }

    /**
     * Sums energy times plpScore over beats firstBeat through lastBeat inclusive; gives 0.0 when
     * either index is past the end of the list, and also when firstBeat exceeds lastBeat because
     * the loop does not run.
     */
    public static double getScore(ArrayList<Beat> beatList,int firstBeat, int lastBeat)
    {
        if(Math.max(firstBeat, lastBeat) >= beatList.size())
                return 0.0;

        double score = 0.0;
        for(int i=firstBeat;i<=lastBeat;i++)
            score += beatList.get(i).energy * beatList.get(i).plpScore;
        return score;
    }

    @Override
    public Beat clone()
    {
        // The constructor gives the copy its own range array, which arraycopy below fills, so
        // changing one beat's range leaves the other unchanged.
        Beat newBeat = new Beat(this.framePosition);

        newBeat.acfScore  = this.acfScore;
        newBeat.energy    = this.energy;
        newBeat.measPosition= this.measPosition;
        newBeat.penalty   = this.penalty;
        newBeat.plpScore  = this.plpScore;
        newBeat.subdivision=this.subdivision;
        System.arraycopy(this.range, 0, newBeat.range, 0, this.range.length);
        return newBeat;
    }
}
