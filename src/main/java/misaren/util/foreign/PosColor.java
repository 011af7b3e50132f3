package misaren.util.foreign;

import java.awt.Color;

/**
 * Eine Farbe mit Position.
 */
class PosColor {

	/**
	 * Position
	 */
	public double pos;
	/**
	 * Farbe
	 */
	public Color color;

	/**
	 * 
	 * @param p Position
	 * @param c Farbe
	 */
	public PosColor(double p, Color c) {
		pos = p;
		color = c;
	}
	
	/**
	 * Vergleicht 2 {@link PosColor}-Objekte.
	 * Sie gelten als gleich, wenn pos gleich ist; die Farbe wird nicht verglichen.
	 */
	@Override
	public boolean equals(Object o) {
		// Subclass instances also pass this check.
		if (o == null || !(o instanceof PosColor)) {
			return false;
		}
		else {
			// Compares with ==, so a NaN position never matches, not even itself, while 0.0 and
			// -0.0 count as equal.
			return ((PosColor) o).pos == pos;
		}
	}

	@Override
	public int hashCode() {
		return Double.hashCode(pos);
	}
}
