package misaren.midiAnalyser;

import misaren.util.Tool;

/**
 * A single event of Key Change.<br><br>
 * 
 * Contains data of the key: number of accidentals and the scale.
 */
class SingleMKC {

	/**
	 * Tick at which the key change takes effect.
	 */
	public long tick;
	public int vorz;
	public int scale;

	public SingleMKC(long tick, int keySigVorz, int keySigScale) {
		this.tick = tick;
		// Number of accidentals as given to the constructor, stored unchanged.
		this.vorz = keySigVorz;
		this.scale = keySigScale;
	}
	
	/**
	 * @return String describing the key
	 */
	public String getSignature() {
		return Tool.getKeySig(vorz, scale);
	}
	
	/**
	 * Returns long[3] = {tick, vorz , scale}
	 */
	public long[] getInfo() {
		// Layout { tick, vorz, scale }; callers read fields by index.
		long[] info = { tick , vorz , scale };
		return info;
	}

}
