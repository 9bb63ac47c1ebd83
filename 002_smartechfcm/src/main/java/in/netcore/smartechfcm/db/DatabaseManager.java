/*
 * Wraps the SDK's SQLite database in one process-wide, synchronized object. It holds a
 * store-and-forward queue of URL/JSON rows, one-row token tables for the FCM and Xiaomi gateways,
 * and a notification inbox keyed by tr_id and filtered by the current identity. Most methods open
 * the database through the shared helper, do their work and close it in a finally block, so a
 * method that calls another such method must open it again afterwards. Errors are logged and
 * turned into fallback results such as -1, an empty string or an empty list. In-app campaigns and
 * events go to separate stores that use the same helper.
 */
package in.netcore.smartechfcm.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Pair;

import in.netcore.smartechfcm.model.EventRecord;
import in.netcore.smartechfcm.model.GatewaySource;
import in.netcore.smartechfcm.model.Keys;
import in.netcore.smartechfcm.exception.ExceptionInfo;
import in.netcore.smartechfcm.exception.ExceptionLogScheduler;
import in.netcore.smartechfcm.prefs.NetcorePrefs;
import in.netcore.smartechfcm.util.Utils;
import in.netcore.smartechfcm.inapp.model.InAppCampaign;
import in.netcore.smartechfcm.inapp.model.InAppEvent;
import in.netcore.smartechfcm.logger.NCLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DatabaseManager {

    /**
     * Set once by getInstance together with dbHelper; both are static, so every caller shares one
     * manager and one helper.
     */
    private static DatabaseManager instance;

    /**
     * Built from the Context of the first getInstance call only; contexts passed on later calls
     * are ignored.
     */
    private static DatabaseHelper dbHelper;

    /**
     * Last handle returned by openDatabase; close() acts on this field, so openDatabase must run
     * before close() in the same call for close() to reach the handle that call used.
     */
    private SQLiteDatabase database;

    private static final String logTag = DatabaseManager.class.getSimpleName();

    private DatabaseManager() {
    }

    /**
     * Synchronized on the class so two threads cannot each build a manager and a helper.
     */
    public static synchronized DatabaseManager getInstance(
            Context context) {
        if (instance == null) {
            instance = new DatabaseManager();
            dbHelper = DatabaseHelper.getInstance(context);
        }
        return instance;
    }

    /**
     * getWritableDatabase opens the database again after an earlier close() has shut it, which is
     * why each method calls this at its start instead of keeping a handle between calls.
     */
    private synchronized SQLiteDatabase openDatabase() {
        database = dbHelper.getWritableDatabase();
        return database;
    }

    /**
     * Does nothing if openDatabase has never been called; otherwise closes the handle it stored
     * last.
     */
    public synchronized void close() {
        if (database != null) {
            database.close();
        }
    }

    /**
     * Returns the new _id from SQLiteDatabase.insert, or -1 when insert fails or throws. No
     * close() follows here. DispatchWorker calls this and passes the returned id to
     * updateStoreForwardStatus.
     */
    synchronized long insertStoreForward(String url, String data) {
        try {

            SQLiteDatabase db = openDatabase();
            ContentValues values = new ContentValues();
            values.put("Url", url);
            values.put("JsonData", data);
            return db.insert(StoreForwardTable.tableName, null, values);

        } catch (Exception e) {
            NCLogger.e(logTag, Utils.getStackTrace(e));
            return -1;
        }
    }

    public synchronized ArrayList<EventRecord> getPendingStoreForward() {
        EventRecord record;
        Cursor cursor = null;
        ArrayList<EventRecord> storeForwards = new ArrayList<>();

        try {
            database = openDatabase();
            // Reads at most 50 rows with no ordering and no status filter, so rows of any status
            // come back and SQLite decides which 50.
            cursor = database.query(StoreForwardTable.tableName,
                    new String[]{StoreForwardTable.id,
                            StoreForwardTable.url, StoreForwardTable.jsonData,
                            StoreForwardTable.status},
                    null,
                    null, null, null, null, "50");
            // An empty table or a failed query gives an empty list, never null.
            if (null != cursor && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(cursor
                            .getColumnIndex(StoreForwardTable.id));
                    String url = cursor.getString(cursor
                            .getColumnIndex(StoreForwardTable.url));
                    String jsonData = cursor.getString(cursor
                            .getColumnIndex(StoreForwardTable.jsonData));

                    Integer status = cursor.getInt(cursor.getColumnIndex(StoreForwardTable.status));

                    record = new EventRecord(url, jsonData, id, status);
                    storeForwards.add(record);
                }
            }
        } catch (SQLiteException sqLiteException) {
            NCLogger.e(logTag, Utils.getStackTrace(sqLiteException));
            close();
        } catch (Exception e) {
            NCLogger.e(logTag, Utils.getStackTrace(e));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            close();
        }
        return storeForwards;
    }

    /**
     * Deletes by primary key and returns the number of rows removed (0 or 1), or -1 if the delete
     * threw.
     */
    public synchronized int deleteStoreForward(long id) {
        int row = -1;
        try {
            String selectionArgs = String.valueOf(id);
            SQLiteDatabase db = openDatabase();
            row = db.delete(StoreForwardTable.tableName,
                    StoreForwardTable.id + " = ?", new String[]{selectionArgs});

        } catch (SQLiteException sqLiteException) {
            NCLogger.e(logTag, Utils.getStackTrace(sqLiteException));
        } catch (Exception e) {
            NCLogger.e(logTag, Utils.getStackTrace(e));
        } finally {
            close();
        }
        return row;

    }

    /**
     * rowId is the _id written as a string; DispatchWorker passes the id from insertStoreForward
     * with status 1.
     */
    public synchronized void updateStoreForwardStatus(String rowId, int status) {
        try {
            SQLiteDatabase db = openDatabase();
            ContentValues values = new ContentValues();
            values.put(StoreForwardTable.status, status);
            db.update(StoreForwardTable.tableName, values, StoreForwardTable.id + " = ?", new String[]{rowId});
        } catch (SQLiteException sqLiteException) {
            NCLogger.e(logTag, Utils.getStackTrace(sqLiteException));
        } catch (Exception e) {
            NCLogger.e(logTag, Utils.getStackTrace(e));
        } finally {
            close();
        }
    }

    /**
     * Keeps one row per gateway that holds the current token and the one before it. Example: a
     * first call with A inserts (token A, old_token A), a call with B then updates it to (token B,
     * old_token A), and a call with C gives (token C, old_token B). Passing the stored token again
     * changes nothing.
     */
    public synchronized void updateToken(String token, GatewaySource gatewaySource) {
        Cursor cursor = null;

        String tableName = null;

        try {
            // Only FCM and Xiaomi map to a table; any other source leaves tableName null.
            if (gatewaySource == GatewaySource.GW_SOURCE_FCM) {
                tableName = "smt_token";
            } else if (gatewaySource == GatewaySource.GW_SOURCE_XIAOMI) {
                tableName = "smt_xiaomi_token";
            }

            SQLiteDatabase db = openDatabase();
            String old_token = "";
            cursor = db.query(tableName, new String[]{"token", "old_token"}, null,
                    null, null, null, null);

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                old_token = cursor.getString(cursor.getColumnIndex("token"));
                String old_old_token = cursor.getString(cursor.getColumnIndex("old_token"));
                // The early return still runs the finally block, so the cursor and the database
                // are closed.
                if (token.equals(old_token))
                    return;
                ContentValues values = new ContentValues();
                values.put("old_token", old_token);
                values.put("token", token);
                // The WHERE clause matches the exact pair just read, so only that row is
                // rewritten.
                db.update(tableName, values, "old_token = ? AND token = ? ",
                        new String[]{old_old_token, old_token});
            } else {
                // insertToken writes the token to both columns and closes the database in its own
                // finally block; the outer finally then closes the cursor.
                insertToken(token, tableName);
            }


        } catch (SQLiteException sqLiteException) {
            NCLogger.e(logTag, Utils.getStackTrace(sqLiteException));
        } catch (Exception e) {
            NCLogger.e(logTag, Utils.getStackTrace(e));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            close();
        }
    }

    private synchronized void insertToken(String token, String tableName) {
        try {
            SQLiteDatabase db = openDatabase();
            ContentValues values = new ContentValues();
            values.put("token", token);
            values.put("old_token", token);
            db.insert(tableName, null, values);

        } catch (SQLiteException sqLiteException) {
            NCLogger.e(logTag, Utils.getStackTrace(sqLiteException));
        } catch (Exception e) {
            NCLogger.e(logTag, Utils.getStackTrace(e));
        } finally {
            close();
        }
    }

    /**
     * Returns the old_token column of the gateway's row, or an empty string when there is no row
     * or the query fails. Right after the first insert this equals the current token, because
     * insertToken writes it to both columns.
     */
    public synchronized String getOldToken(GatewaySource gatewaySource) {
        Cursor cursor = null;
        String old_token = "";
        String tableName = null;
        switch (gatewaySource) {
            case GW_SOURCE_FCM:
                tableName = "smt_token";
                break;
            case GW_SOURCE_XIAOMI:
                tableName = "smt_xiaomi_token";
                break;
        }
        try {
            SQLiteDatabase db = openDatabase();
            cursor = db.query(tableName, new String[]{"token", "old_token"}, null,
                    null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                old_token = cursor.getString(cursor.getColumnIndex("old_token"));
            }
        } catch (SQLiteException sqLiteException) {
            NCLogger.e(logTag, Utils.getStackTrace(sqLiteException));
        } catch (Exception e) {
            NCLogger.e(logTag, Utils.getStackTrace(e));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            close();
        }
        return old_token;
    }

    /**
     * Returns the new row id or -999 for a duplicate. A duplicate is either found by the suffix
     * check below or raised by insertOrThrow on the tr_id primary key. Any other failure returns
     * -1 and is also reported through ExceptionLogScheduler.
     */
    public synchronized long insertNotification(Context context, String trid, JSONObject PayloadObject) {
        Long result = -1l;
        try {
            JSONObject jpayload = PayloadObject.optJSONObject("data");
            // A payload without the gateway key is treated as FCM.
            int gwSource = jpayload.optInt(Keys.gwSourceKey, GatewaySource.GW_SOURCE_FCM.getCode());
            boolean isExist = false;
            boolean isAppPayload = false;
            // A notification already stored under the related id is treated as a duplicate
            if (gwSource == GatewaySource.GW_SOURCE_FCM.getCode() || gwSource == GatewaySource.GW_SOURCE_PUSH_AMP.getCode()) {
                // Only ids ending in AR or IR get the related-id check; the id built by
                // Utils.addXrSuffix is then looked up by exact match.
                if (trid.endsWith("AR") || trid.endsWith("IR")) {
                    String trWithSuffix = Utils.addXrSuffix(trid);
                    isExist = hasNotification(trWithSuffix, false);
                    isAppPayload = true;
                }
            } else if (gwSource == GatewaySource.GW_SOURCE_XIAOMI.getCode()) {
                // For Xiaomi, the Pair's first value decides whether a check runs, and its second
                // value is matched as a substring by hasNotification.
                Pair<Boolean, String> xiaomiTR = Utils.splitXrSuffix(trid);
                if (xiaomiTR.first) {
                    isExist = hasNotification(xiaomiTR.second, true);
                    isAppPayload = true;
                }
            }

            if (isAppPayload && isExist) {
                // Thrown here so that a duplicate takes the same -999 path as a primary-key clash
                // from insertOrThrow.
                throw new SQLiteConstraintException();
            }

            String status = "unread";
            // deliver_time is whole seconds stored as text; for example, 12,345,678 ms becomes
            // "12345".
            Long tsLong = Utils.currentTimeMillis() / 1000;
            String deliver_time = tsLong.toString();
            // Opened here, after the duplicate check, because hasNotification closes the database
            // in its finally block.
            SQLiteDatabase db = openDatabase();
            ContentValues values = new ContentValues();
            values.put(NotificationTable.tr_id, trid);
            values.put(NotificationTable.message, PayloadObject.toString());
            values.put(NotificationTable.deliver_time, deliver_time);
            values.put(NotificationTable.status, status);
            // Tags the row with the current identity, so getNotifications and the counts return it
            // only while that identity is set.
            values.put(NotificationTable.identity, NetcorePrefs.getInstance(context).getIdentity());
            // Unlike insert, insertOrThrow raises SQLiteConstraintException for a repeated tr_id,
            // and the first catch maps that to -999.
            result = db.insertOrThrow(NotificationTable.tableName, null, values);

        } catch (SQLiteConstraintException sqle) {
            NCLogger.w(logTag, " Unique ID!");
            result = -999l;
        } catch (SQLiteException sqLiteException) {
            ExceptionInfo exceptionInfo = new ExceptionInfo(logTag, "insertNotification", Utils.getStackTrace(sqLiteException));
            ExceptionLogScheduler.dispatchLog(context, exceptionInfo);
            NCLogger.e(logTag, Utils.getStackTrace(sqLiteException));
        } catch (Exception e) {
            ExceptionInfo exceptionInfo = new ExceptionInfo(logTag, "insertNotification", Utils.getStackTrace(e));
            ExceptionLogScheduler.dispatchLog(context, exceptionInfo);
            NCLogger.e(logTag, Utils.getStackTrace(e));
        } finally {
            close();
        }
        return result;
    }

    /**
     * Returns up to limit rows for the current identity, newest deliver_time first, as JSON
     * objects with tr_id, message, deliver_time and status. Rows whose status is "delete", in any
     * case, are dropped after the limit is applied, so limit 10 with two deleted rows among the
     * newest ten gives 8 entries.
     */
    public synchronized JSONArray getNotifications(Context context, int limit) {
        Cursor cursor = null;
        JSONArray notifications = new JSONArray();
        try {
            SQLiteDatabase db = openDatabase();
            String identity = NetcorePrefs.getInstance(context).getIdentity();
            cursor = db.query(NotificationTable.tableName, new String[]{NotificationTable.tr_id,
                            NotificationTable.message,
                            NotificationTable.deliver_time,
                            NotificationTable.status}, NotificationTable.identity + "=?",
                    new String[]{identity}, null, null, NotificationTable.deliver_time + " DESC", String.valueOf(limit));

            if (null != cursor && cursor.moveToFirst()) {
                notifications = new JSONArray();
                do {
                    JSONObject rec = new JSONObject();
                    try {
                        rec.put("tr_id", cursor.getString(cursor
                                .getColumnIndex(NotificationTable.tr_id)));
                        rec.put("message", cursor.getString(cursor.getColumnIndex(NotificationTable.message)));
                        rec.put("deliver_time",
                                cursor.getString(cursor.getColumnIndex(NotificationTable.deliver_time)));
                        rec.put("status", cursor.getString(cursor.getColumnIndex(NotificationTable.status)));

                        String status = cursor.getString(cursor.getColumnIndex(NotificationTable.status));
                        // A row with a null status throws here and is skipped by the inner catch,
                        // so one bad row does not end the loop.
                        if (!status.equalsIgnoreCase("delete")) {
                            notifications.put(rec);
                        }

                    } catch (Exception e) {
                        NCLogger.e(logTag, Utils.getStackTrace(e));
                    }
                } while (cursor.moveToNext());
                close();
            } else {
                notifications = new JSONArray();
            }

        } catch (SQLiteException sqLiteException) {
            NCLogger.e(logTag, Utils.getStackTrace(sqLiteException));
        } catch (Exception e) {
            NCLogger.e(logTag, Utils.getStackTrace(e));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            close();
        }
        return notifications;
    }

    /**
     * _id is the primary key, so at most one row matches. Returns its JsonData, or an empty string
     * when the row is missing or the query fails.
     */
    public synchronized String getStoreForwardData(long id) {
        String storeForwardData = "";
        Cursor cursor = null;
        try {
            String selectionArgs = String.valueOf(id);
            SQLiteDatabase db = openDatabase();
            cursor = db.query(StoreForwardTable.tableName,
                    new String[]{StoreForwardTable.jsonData},
                    StoreForwardTable.id + "=?",
                    new String[]{selectionArgs}, null, null, null);
            if (null != cursor && cursor.getCount() > 0 && cursor.moveToLast()) {
                storeForwardData = cursor.getString(cursor.getColumnIndex(StoreForwardTable.jsonData));
            }

        } catch (Exception e) {
            NCLogger.e(logTag, Utils.getStackTrace(e));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            close();
        }
        return storeForwardData;
    }

    /**
     * Status is an INTEGER column read as a string, so a row with status 1 returns "1"; an empty
     * string means no row or an error.
     */
    public synchronized String getStoreForwardStatus(long id) {
        String status = "";
        Cursor cursor = null;
        try {
            String selectionArgs = String.valueOf(id);
            SQLiteDatabase db = openDatabase();
            cursor = db.query(StoreForwardTable.tableName,
                    new String[]{StoreForwardTable.status},
                    StoreForwardTable.id + "=?",
                    new String[]{selectionArgs}, null, null, null);
            if (null != cursor && cursor.getCount() > 0 && cursor.moveToLast()) {
                status = cursor.getString(cursor.getColumnIndex(StoreForwardTable.status));
            }

        } catch (Exception e) {
            NCLogger.e(logTag, Utils.getStackTrace(e));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            close();
        }
        return status;
    }

    /**
     * Counts rows for the current identity whose status equals the argument under SQL equality;
     * returns -1 if the query fails.
     */
    public synchronized int countNotificationsByStatus(Context context, String status) {
        int count = -1;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = openDatabase();
            String identity = NetcorePrefs.getInstance(context).getIdentity();
            cursor = db.query(NotificationTable.tableName, null,
                    "identity = ? AND " + NotificationTable.status + " = ?",
                    new String[]{identity, status}, null, null, null);

            count = cursor.getCount();

        } catch (SQLiteException sqLiteException) {
            NCLogger.e(logTag, Utils.getStackTrace(sqLiteException));
        } catch (Exception e) {
            NCLogger.e(logTag, Utils.getStackTrace(e));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            close();
        }
        return count;
    }

    /**
     * Unlike countNotificationsByStatus, this compares without regard to case and looks only at
     * what getNotifications returns: the newest limit rows minus those marked delete. Example:
     * with statuses read, unread, READ, unread, read and status "read", the count is 3.
     * getNotifications opens and closes the database itself.
     */
    public synchronized int countStatusMatches(Context context, String status, int limit) {
        int count = 0;
        try {
            JSONArray notifications = getNotifications(context, limit);
            for (int i = 0; i < notifications.length(); i++) {
                JSONObject notification = notifications.getJSONObject(i);
                if (notification.getString("status").equalsIgnoreCase(status)) count++;
            }
        } catch (SQLiteException sqLiteException) {
            NCLogger.e(logTag, Utils.getStackTrace(sqLiteException));
            return -1;
        } catch (Exception e) {
            NCLogger.e(logTag, Utils.getStackTrace(e));
        }
        return count;
    }

    /**
     * Writes id into the identity column only of rows whose identity equals the where argument;
     * rows already tagged with another identity keep it.
     */
    public synchronized void updateIdentity(String id) {
        try {
            SQLiteDatabase db = openDatabase();
            String[] whereArgs = new String[]{""};
            ContentValues values = new ContentValues();
            values.put(NotificationTable.identity, id);
            db.update(NotificationTable.tableName, values, "identity = ?", whereArgs);
        } catch (SQLiteException sqLiteException) {
            NCLogger.e(logTag, Utils.getStackTrace(sqLiteException));
        } catch (Exception e) {
            NCLogger.e(logTag, Utils.getStackTrace(e));
        } finally {
            close();
        }
    }

    /**
     * Returns the status of the row with this tr_id, or an empty string when there is no such row
     * or the query fails.
     */
    public synchronized String getNotificationStatus(String trid) {
        String status = "";
        Cursor cursor = null;
        try {
            SQLiteDatabase db = openDatabase();
            cursor = db.query(NotificationTable.tableName, new String[]{NotificationTable.tr_id,
                            NotificationTable.message, NotificationTable.deliver_time, NotificationTable.status},
                    NotificationTable.tr_id + " = ?",
                    new String[]{trid},
                    null,
                    null,
                    NotificationTable.deliver_time + " DESC");
            if (null != cursor && cursor.moveToFirst()) {
                status = cursor.getString(cursor.getColumnIndex(NotificationTable.status));
            }


        } catch (SQLiteException sqLiteException) {
            NCLogger.e(logTag, Utils.getStackTrace(sqLiteException));
        } catch (Exception e) {
            NCLogger.e(logTag, Utils.getStackTrace(e));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            close();
        }
        return status;
    }

    /**
     * A null or empty list returns before the database is opened. Each tr_id is updated on its own
     * with no transaction, so an exception part-way leaves earlier rows changed and later ones
     * untouched.
     */
    public synchronized void updateNotificationStatuses(List<String> trids, String status) {
        if (trids != null) {
            if (!trids.isEmpty()) {
                try {
                    SQLiteDatabase db = openDatabase();
                    ContentValues values = new ContentValues();
                    values.put(NotificationTable.status, status);

                    for (int index = 0; index < trids.size(); index++) {
                        String trid = trids.get(index);
                        db.update(NotificationTable.tableName, values, NotificationTable.tr_id + " = ?", new String[]{trid});
                    }
                } catch (SQLiteException sqLiteException) {
                    NCLogger.e(logTag, Utils.getStackTrace(sqLiteException));
                } catch (Exception e) {
                    NCLogger.e(logTag, Utils.getStackTrace(e));
                } finally {
                    close();
                }
            }
        }
    }

    /**
     * The in-app methods below hand the shared helper to their stores and do not go through
     * openDatabase or close() here.
     */
    public synchronized List<InAppCampaign> getInAppMessages(HashMap<String, Object> filters) {
        return InAppMessageStore.obtainInstance().getStoredMessages(dbHelper, filters);
    }

    public synchronized void saveInAppMessage(InAppCampaign message, Long retryCount) {
        InAppMessageStore.obtainInstance().saveMessage(dbHelper, message, retryCount);
    }

    public synchronized void clearInAppMessages() {
        InAppMessageStore.obtainInstance().clearMessages(dbHelper);
    }

    public synchronized void deleteInAppMessage(String messageId) {
        InAppMessageStore.obtainInstance().deleteMessage(dbHelper, messageId);
    }

    public synchronized void saveInAppMessages(ArrayList<InAppCampaign> campaignArrayList) {
        InAppMessageStore.obtainInstance().saveMessages(dbHelper, campaignArrayList);
    }

    /**
     * Package-private; DispatchWorker calls this and deleteInAppEvents for each queued task.
     */
    synchronized void saveInAppEvent(InAppEvent eventRecord) {
        EventStore.obtainInstance().insertEvent(dbHelper, eventRecord);
    }

    public synchronized List<InAppEvent> getInAppEvents(HashMap<String, Object> filters) {
        return EventStore.obtainInstance().getStoredEvents(dbHelper, filters);
    }

    synchronized void deleteInAppEvents(int retryCount) {
        EventStore.obtainInstance().trimEvents(dbHelper, retryCount);
    }


    /**
     * Returns the message column for this tr_id, which holds the full payload JSON written by
     * insertNotification, or an empty string when there is no row or the query fails.
     */
    public synchronized String getNotificationMessage(String trid) {
        String status = "";
        Cursor cursor = null;
        try {
            SQLiteDatabase db = openDatabase();
            cursor = db.query(NotificationTable.tableName, new String[]{NotificationTable.tr_id,
                            NotificationTable.message, NotificationTable.deliver_time,},
                    NotificationTable.tr_id + " = ?",
                    new String[]{trid},
                    null,
                    null,
                    NotificationTable.deliver_time + " DESC");
            if (null != cursor && cursor.moveToFirst()) {
                status = cursor.getString(cursor.getColumnIndex(NotificationTable.message));
            }


        } catch (SQLiteException sqLiteException) {
            NCLogger.e(logTag, Utils.getStackTrace(sqLiteException));
        } catch (Exception e) {
            NCLogger.e(logTag, Utils.getStackTrace(e));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            close();
        }
        return status;
    }

    // Xiaomi ids are matched as a substring, others exactly
    private synchronized boolean hasNotification(String trid, boolean isXiaomi) {
        // Any query failure gives false, so insertNotification goes on to insert and relies on the
        // primary key to reject exact repeats.
        Cursor cursor = null;
        boolean status = false;
        try {
            SQLiteDatabase db = openDatabase();
            String selection = NotificationTable.tr_id + " = ?";
            String args = trid;
            if (isXiaomi) {
                selection = NotificationTable.tr_id + " LIKE ?";
                // The % on both sides turns the LIKE into a substring test.
                args = "%" + args + "%";
            }
            cursor = db.query(NotificationTable.tableName, new String[]{NotificationTable.tr_id, NotificationTable.deliver_time},
                    selection,
                    new String[]{args},
                    null,
                    null,
                    NotificationTable.deliver_time + " DESC");
            if (null != cursor && cursor.getCount() > 0) {
                status = true;
            }


        } catch (Exception e) {
            NCLogger.e(logTag, Utils.getStackTrace(e));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            close();
        }
        return status;
    }
}
