/*
 * Lets a caller learn the outcome of a row insert done off its own thread.
 */
package in.netcore.smartechfcm.db;

/**
 * Told by DispatchWorker, on its background thread, the id of the row it stored, or -1.
 */
public interface RowInsertCallback {
    void onRowInserted(long rowId);
}
