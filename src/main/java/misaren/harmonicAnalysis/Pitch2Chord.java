/*
 * Names the strongest triad in a pitch histogram. getChord stores the histogram in myPitches, and
 * testAllChords scores five triad types on each of the twelve roots. It then takes the highest
 * score and writes the root name plus a type suffix into a new Chord. The instance can be reused,
 * because each call replaces myPitches, chordCand and myChord.
 */
package misaren.harmonicAnalysis;

import misaren.util.IntArray;
import misaren.util.Tool;

public final class Pitch2Chord {

    // ...................
    // class member variables
    Chord myChord;
    IntArray myPitches;
    float[] chordCand;
    
    // definitions of chords
    final static int [] dur 	= {0, 4, 7};
    final static int [] sus 	= {0, 5, 7};		
final static int [] moll 	= {0, 3, 7};
final static int [] aug 	= {0, 4, 8};
final static int [] dim 	= {0, 3, 6};
final static int [] add7        = {10};
final static int [] addMaj7 	= {11};
final static int [] add2        = {2};	
final static int [] sharpDur    = {2, 4, 7, 9, 11};	
final static int [] sharpMoll   = {1, 3, 4, 6, 8, 9, 11};	
final static int [] sharpAug    = {0, 2, 4, 5, 7, 8, 11};
final static int [] sharpDim    = {1, 3, 6, 8};
final static String [] chordNames = {"", "m", "sus", "aug", "dim" };
    // ...................
    
    public Chord getChord(IntArray values) {
	myPitches = values;
	
	testAllChords();

	return myChord;
    }
    
    
    private int getBass() {
	for (int i = 0; i < 128; i++) {
	    if (myPitches.getElement(i) > 0) return i;
	}
	// 128 is one past the last pitch and is returned when no pitch has a positive value.
	return 128;
    }
    
    void testAllChords() {
	// evaluate all possible chords
	// chordCand holds the five chord types for each of the twelve roots
	myChord = new Chord();
	
	// Sixty slots are indexed as 5*root+type, with type 0 to 4 following the order of chordNames.
	chordCand = new float[5*12];

	// chords listed up in chordCand are: major, minor, sus, aug, dim
	// the computational correlation is simply the product of associated note-pitches.
	for (int i = 0; i < 12; i++) {
	    // Major, minor and sus share the root and fifth, so their common product is computed once.
	    // If either of those two pitch classes has a zero value, all three scores are zero.
	    int quinte = myPitches.getElmtMod(i+dur[0], 12) * myPitches.getElmtMod(i+dur[2], 12);
	    
	    chordCand[5*i+0] = quinte * myPitches.getElmtMod(i+dur[1], 12); 
	    chordCand[5*i+1] = quinte * myPitches.getElmtMod(i+moll[1], 12);	
	    chordCand[5*i+2] = quinte * myPitches.getElmtMod(i+sus[1], 12);
	    chordCand[5*i+3] = myPitches.getElmtMod(i+aug[0], 12) * myPitches.getElmtMod(i+aug[1], 12) * myPitches.getElmtMod(i+aug[2], 12);
	    chordCand[5*i+4] = myPitches.getElmtMod(i+dim[0], 12) * myPitches.getElmtMod(i+dim[1], 12) * myPitches.getElmtMod(i+dim[2], 12);
	    
	}
	
	int maxLH = Tool.getIndexOfMax(chordCand);
	// Integer division and remainder undo the 5*root+type layout. For example, maxLH 37 gives root
	// 7 and type 2, a sus chord.
	int base = (int) Math.floor(maxLH/5);
	int type = maxLH % 5;
	
	myChord.base    = accName(type, base) + chordNames[type];
	
    }
    
    
    private String accName(int type, int acc) {
        boolean sharp = false;
        // Only minor and diminished chords check the sharpMoll table; every other type is spelled
        // with flats.
        if (type == 1 || type == 4) {

            if (Tool.inArray(acc, sharpMoll)) {
                sharp = true;
            } else {
                sharp = false;
            }            
        }
        return Tool.getKeyName(acc, false, sharp);
    }
    
    /**
     * Chooses sharp or flat spelling from the table for the chord type at root acc, then names
     * pitch lk with that spelling.
     */
    private String lowKeyName(int type, int acc, int lk) {
        boolean sharp = false;
        if (type == 0 || type == 2) {
            if (Tool.inArray(acc, sharpDur)) {
                sharp = true;
            } else {
                sharp = false;
            }
        } else if (type == 1) {
            if (Tool.inArray(acc, sharpMoll)) {
                sharp = true;
            } else {
                sharp = false;
            }
        } else if (type == 3) {
            
            if (Tool.inArray(acc, sharpAug)) {
                sharp = true;
            } else {
                sharp = false;
            }
        } else if (type == 4) {
            
            if (Tool.inArray(acc, sharpDim)) {
                sharp = true;
            } else {
                sharp = false;
            }
        }
        
        return Tool.getKeyName(lk, false, sharp);
    }
}
