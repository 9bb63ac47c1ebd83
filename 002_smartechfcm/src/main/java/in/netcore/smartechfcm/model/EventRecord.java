package in.netcore.smartechfcm.model;

/**
 * Send state of one campaign event. Timestamp and status stay -1 unless the four-argument
 * constructor or setTimestamp sets them.
 */
public class EventRecord {
    public String campaignId;
    public String eventName;
    public Long timestamp = -1L;
    public int status = -1;


    public EventRecord(String campaignId, String eventname) {
        this.campaignId = campaignId;
        this.eventName = eventname;
    }

    public EventRecord(String campaignId, String eventname, long lastsendtime, Integer status) {
        this.campaignId = campaignId;
        this.eventName = eventname;
        this.timestamp = lastsendtime;
        this.status = status;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }
}
