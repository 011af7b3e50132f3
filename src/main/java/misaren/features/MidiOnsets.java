/*
 * Turns the notes of a MidiContent into a one-column onset curve. Each note start is spread over a
 * Hann window about 0.1 s wide and scaled by a weight that grows with note duration and velocity.
 * The constructors size the curve to the content's length and run computeWeightedOnsets once; that
 * method clears and refills rawData, so it can be rerun with other factors. METHOD is static, so
 * the combining rule set by the newest constructor applies to every instance.
 */
package misaren.features;

import misaren.midiAnalyser.MidiContent;
import misaren.util.Tool;

public class MidiOnsets extends FeatureSequence
{
         private MidiContent midiContent;
    public static final float NC_SMOOTH = 0.101f;
    public static String METHOD="sum";    // sum or max how to combine synchronies

    public MidiOnsets(MidiContent myContent, int featureRate, String method)
    {
        // One column per frame; the shorter constructors use 1000 frames per second.
        super(1,myContent.getMaxSec(),featureRate);
        METHOD = method;
        midiContent = myContent;
        computeWeightedOnsets(1,1);
    }

    public MidiOnsets(MidiContent myContent, String method)
    {
        this(myContent,1000,method);
    }

    public MidiOnsets(MidiContent myContent, int featureRate)
    {
        this(myContent,featureRate,"sum");
    }

    public MidiOnsets(MidiContent myContent)
    {
        this(myContent,1000,"sum");
    }

    public final void computeWeightedOnsets(float facDuration, float facVelocity)
    {
        computeWeightedOnsets(facDuration,facVelocity,0);
    }

    public final void computeWeightedOnsets(float facDuration, float facVelocity, float cutDuration)
    {
        double[][] noteData = midiContent.getNotesSecMatrix();
        // Window length in frames: 101 at 1000 frames per second (radius 50), 10 at 100 (radius
        // 5).
        int filtSize = Math.round(NC_SMOOTH * featureRate);
        int fs = filtSize/2; // radius

        double[] hannWin = Window.hann(filtSize);
        
        clearData();
        
        for(int i=0;i<noteData.length;i++)
        {
            double[] note = noteData[i];
            // Columns of a note row as used here: 2 is start seconds, 3 is end seconds, 4 is
            // velocity.
            int  featStart  = (int) Math.round(note[2]*featureRate);
            double durationSec = note[3]-note[2];
            double velocity    = note[4];

            if(cutDuration > 0) // cut the information after x seconds?
                durationSec = Math.min(durationSec, cutDuration);
            
            // Example: with both factors 1, a 0.5 s note of velocity 64 weighs 1 + 0.5 + 0.5 =
            // 2.0.
            double tmpScore = (1+facDuration * durationSec
                             +  facVelocity/ 128f * velocity );
            for(int j = 0; j<filtSize;j++)
            {
                // Positions before the start are clamped to frame 0, so those window samples pile
                // onto it; positions past the end clamp to rawData.length and fail the check
                // below, so they are dropped.
                int pos = Math.max(0, Math.min(rawData.length, (featStart - fs + j)));
                if(pos>=0 && pos<rawData.length)
                {
                    // "sum" adds overlapping notes; any other method keeps the larger value per
                    // frame.
                    if     (METHOD.equals("sum"))
                        rawData[pos][0]  += tmpScore*hannWin[j];
                    else
                        rawData[pos][0] = Math.max(rawData[pos][0], tmpScore*hannWin[j]);
                }
            }
        }
    }
    public double[] getOnsetCurve()
    {        
        double[] noveltyCurve = new double[rawData.length];
        for(int i=0;i<rawData.length;i++)
            noveltyCurve[i] = rawData[i][0];
        return noveltyCurve;
    }
    public static double[] normalizeOnsetCurve(double[] onsetCurve)
    {
        double[] newCurve = new double[onsetCurve.length];
        // The tiny offset avoids dividing by zero on an all-zero curve; negative values are
        // clipped to 0.
        double maxVal = Tool.max(onsetCurve) + 0.0000001;
        for(int i=0;i<onsetCurve.length;i++)
            newCurve[i] = Math.max(0, onsetCurve[i]/maxVal);
        return newCurve;
    }
}
