package in.netcore.smartechfcm.model;

/**
 * One request to send: its URL, its JSON data and, once stored, its store-and-forward row. The row
 * id and status stay -1 unless the four-argument constructor or setRowId sets them.
 */
public class EventRecord {
    public String url;
    public String data;
    public Long rowId = -1L;
    public int status = -1;


    public EventRecord(String url, String data) {
        this.url = url;
        this.data = data;
    }

    public EventRecord(String url, String data, long rowId, Integer status) {
        this.url = url;
        this.data = data;
        this.rowId = rowId;
        this.status = status;
    }

    public Long getRowId() {
        return rowId;
    }

    public void setRowId(Long rowId) {
        this.rowId = rowId;
    }
}
