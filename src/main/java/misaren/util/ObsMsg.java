/*
 * Pairs a string key with any object value in public fields.
 */
package misaren.util;

public class ObsMsg {
	public String key;
	public Object value;
	
	public ObsMsg(String key, Object value) {
		this.key = key;
		this.value = value;
	}
}
