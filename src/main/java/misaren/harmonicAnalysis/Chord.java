/*
 * Holds a chord or key as three strings that print joins as base, exponent, bass; setKeySig also
 * stores the key number and mode and names the root.
 */
package misaren.harmonicAnalysis;

import misaren.util.Tool;

public class Chord {

    public int keySig = 0;
    public int scale = 0;
    public String base = "";
    public String bass = "";
    public String exponent = "";

    void reset() {
        base = "";
        bass = "";
        exponent = "";
    }

    void setKeySig(int aKeySig, int aScale) {
        keySig = aKeySig;
        // Any even mode number maps to 0 and any odd one to -1, so 1 and -1 both become -1.
        scale = aScale % 2 == 0 ? 0 : -1;
        base = Tool.getKeyName(aKeySig, true, true);
        bass = "";
        exponent = "";
    }

    private String getKeySig() {
        return Tool.getKeySig(keySig, scale);
    }

    public String print() {
        // Print complete chord information
        return base + exponent + bass;
    }
}
