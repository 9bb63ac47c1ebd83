/*
 * Runs store-and-forward writes on one background thread. enqueue attaches the manager, the in-app
 * event and the callback to a task, adds the task to a thread-safe queue and submits this same
 * Runnable to a single-thread executor. Each run drains the queue until it is empty, so tasks run
 * in the order they arrived, and a later run may find nothing left to do.
 */
package in.netcore.smartechfcm.db;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import in.netcore.smartechfcm.model.EventRecord;
import in.netcore.smartechfcm.inapp.model.InAppEvent;

public class DispatchWorker implements Runnable {

    private LinkedBlockingQueue<QueuedTask> pending = new LinkedBlockingQueue<>();

    private ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public void run() {
        QueuedTask queuedTask;
        // poll returns null once the queue is empty, which ends this run; a task added meanwhile
        // is taken by this loop or by the run its own enqueue submitted.
        while ((queuedTask = pending.poll()) != null) {
            RowInsertCallback callback = queuedTask.callback;
            DatabaseManager db = queuedTask.store;

            if (db != null) {
                long row = db.insertStoreForward(queuedTask.record.url, queuedTask.record.data);
                // -1 means the insert failed, so only a row that was actually inserted is marked
                // with status 1.
                if (row != -1L) {
                    db.updateStoreForwardStatus(String.valueOf(row), 1);
                }

                if (callback != null) {
                    // Gets the row id or -1 and runs on the executor thread.
                    callback.onRowInserted(row);
                }

                // inAppEvent is dereferenced here, so every task needs a non-null event; trimming
                // runs before the new event is saved.
                db.deleteInAppEvents(queuedTask.inAppEvent.getRetryCount());

                db.saveInAppEvent(queuedTask.inAppEvent);
            }
        }
    }

    public void enqueue(EventRecord record, DatabaseManager db, InAppEvent inAppEvent, RowInsertCallback callback) {
        enqueue(new QueuedTask(record), db, inAppEvent, callback);
    }

    private void enqueue(QueuedTask task, DatabaseManager db, InAppEvent inAppEvent, RowInsertCallback callback) {
        task.setCallback(callback);
        task.setStore(db);
        task.setInAppEvent(inAppEvent);
        pending.add(task);
        executor.execute(this);
    }

    private class QueuedTask {

        EventRecord record;
        RowInsertCallback callback;
        DatabaseManager store;
        InAppEvent inAppEvent;

        QueuedTask(EventRecord record) {
            this.record = record;
        }

        void setInAppEvent(InAppEvent inAppEvent) {
            this.inAppEvent = inAppEvent;
        }

        void setCallback(RowInsertCallback callback) {
            this.callback = callback;
        }

        void setStore(DatabaseManager store) {
            this.store = store;
        }
    }
}
