/*
 * Pairs a key string with a value string; the constructor sets both, and there are no setters.
 */
package in.netcore.smartechfcm.model;

public class StringPair {
	private String key;
	private String value;

	public StringPair(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return this.key;
	}

	public String getValue() {
		return value;
	}
}
