/*
 * The constructor copies its three arguments as given. The fields stay public and writable, so any
 * holder of the object may change them afterwards.
 */
package in.netcore.smartechfcm.pushamp;

/**
 * What a push-amp response asks of the schedule: keep it, and restart it with a new frequency.
 */
public class PushAmpResponse {
    public boolean pushAmpEnabled;
    public boolean rescheduleRequired;
    public int frequency;

    public PushAmpResponse(boolean pushAmpEnabled, boolean rescheduleRequired, int frequency) {
        this.pushAmpEnabled = pushAmpEnabled;
        this.rescheduleRequired = rescheduleRequired;
        this.frequency = frequency;
    }
}
