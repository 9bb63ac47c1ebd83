/*
 * Holds an integer code paired with its text label; both fields are public and mutable.
 */
package in.netcore.smartechfcm.util;

public class IdLabelPair {

    public int code;
    public String label;

    public IdLabelPair(int code, String label) {
        this.code = code;
        this.label = label;
    }
}
