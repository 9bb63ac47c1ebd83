/*
 * Moves inserts into the store-and-forward table off the caller's thread. enqueue adds a task and
 * schedules run on a single worker thread. That thread drains the queue, inserts each request,
 * marks the new row with Status 1 and reports the row id to the callback.
 */
package in.netcore.smartechfcm.db;

import in.netcore.smartechfcm.model.ApiRequest;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

public class WriteQueue implements Runnable {

    private LinkedBlockingQueue<WriteTask> queue;
    private ExecutorService executor;

    public WriteQueue() {
        queue = new LinkedBlockingQueue<WriteTask>();
        // A single thread runs the inserts one at a time, in the order they were enqueued.
        executor = Executors.newSingleThreadExecutor();
    }

    public void run() {
        WriteTask task;
        // Each enqueue schedules one run, but one run may drain several tasks. Later runs can
        // therefore find the queue empty and return at once.
        while ((task = queue.poll()) != null) {
            InsertCallback callback = task.callback;
            NotificationStore store = task.store;

            if (store != null) {
                long l = store.insertForward(task.notification.url, task.notification.jsonData);
                // A failed insert skips the status update, but the callback still receives -1.
                if (l != -1) {
                    store.updateForwardStatus(String.valueOf(l), 1);
                }
                if (callback != null)
                    callback.onInserted(l);
            }
        }
    }

    public void enqueue(ApiRequest js, NotificationStore db, InsertCallback cb) {
        WriteTask writeTask = new WriteTask(js);
        enqueueTask(writeTask, db, cb);
    }

    private void enqueueTask(WriteTask task, NotificationStore store, InsertCallback callback) {
        task.setCallback(callback);
        task.setStore(store);
        queue.add(task);
        executor.execute(this);
    }

    private class WriteTask {
        ApiRequest notification;
        NotificationStore store;
        InsertCallback callback;

        WriteTask(ApiRequest js) {
            this.notification = js;
        }

        void setCallback(InsertCallback callback) {
            this.callback = callback;
        }

        void setStore(NotificationStore store) {
            this.store = store;
        }
    }

}
