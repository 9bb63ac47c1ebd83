/*
 * Puts every read and write on the local database behind one process-wide instance: queued API
 * requests waiting to be forwarded, received notifications filtered by the current identity, and
 * the push token with its predecessor. Each public method is synchronized, opens a writable
 * database through the shared DbHelper, runs its query or update and closes the database in its
 * finally block, so no call holds a connection for the next one. Failures are logged and turned
 * into fallback results such as -1, an empty string or an empty list instead of exceptions.
 */
package in.netcore.smartechfcm.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import in.netcore.smartechfcm.model.ApiRequest;
import in.netcore.smartechfcm.utils.CommonUtils;
import in.netcore.smartechfcm.utils.SdkPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationStore {

    private static final String logTag = NotificationStore.class.getSimpleName();
    /**
     * Created lazily by getInstance. helper is static and is built only together with the first
     * instance, so the Context passed on later calls is ignored.
     */
    private static NotificationStore instance = null;
    private static DbHelper helper = null;
    /**
     * Holds the connection last opened by openDatabase so that closeDatabase can close it. All
     * methods share it, which is why both of those methods are synchronized.
     */
    private SQLiteDatabase database;

    /**
     * The class-level lock makes concurrent first calls create just one instance and one helper.
     */
    public synchronized static NotificationStore getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationStore();
            helper = new DbHelper(context);
        }
        return instance;
    }

    private synchronized SQLiteDatabase openDatabase() {
        database = helper.getWritableDatabase();
        return database;
    }

    private synchronized void closeDatabase() {
        database.close();
    }


    /**
     * Package-private; WriteQueue calls it from its worker thread. Returns the new row id, or -1
     * when the insert fails or throws. Status starts at the schema default of 0.
     */
    synchronized long insertForward(String Url, String JsonData) {
        long insertId = -1;
        try {
            SQLiteDatabase db = openDatabase();
            ContentValues values = new ContentValues();
            values.put("Url", Url);
            values.put("JsonData", JsonData);
            insertId = db.insert("storeForward", null, values);
        } catch (Exception e) {
            Log.e(logTag, "Netcore Error: " + e.getMessage());
        }
        return insertId;
    }

    /**
     * Returns at most 50 queued requests whatever their Status, each wrapped in an ApiRequest with
     * its row id so callers can later delete or update it. The query has no ORDER BY, so SQLite
     * decides which 50 rows come back. On an error the rows read so far are returned.
     */
    public synchronized ArrayList<ApiRequest> getPendingForwards() {
        ArrayList<ApiRequest> list = new ArrayList<>();
        Cursor c = null;
        try {
            SQLiteDatabase db = openDatabase();
            // The last argument is the LIMIT clause.
            c = db.query("storeForward", new String[]{
                            "_id", "Url", "JsonData", "Status"},
                    null, null, null, null, null, "50");

            if (c != null && c.getCount() > 0) {
                while (c.moveToNext()) {

                    int id;
                    String selectUrl;
                    String selectJsonData;
                    Integer selectStatus;

                    id = c.getInt(c.getColumnIndex("_id"));
                    selectUrl = c.getString(c.getColumnIndex("Url"));
                    selectJsonData = c.getString(c.getColumnIndex("JsonData"));
                    selectStatus = c.getInt(c.getColumnIndex("Status"));

                    ApiRequest r = new ApiRequest(selectUrl, selectJsonData, id, selectStatus);
                    list.add(r);
                }
            }
            return list;
        } catch (SQLiteException e) {
            Log.e(logTag, "Netcore Error: " + e.getMessage());
            closeDatabase();
            return list;
        } catch (Exception ex) {
            Log.e(logTag, "Netcore Error: " + ex.getMessage());
            return list;
        } finally {
            if (c != null) {
                c.close();
            }
            closeDatabase();
        }
    }


    /**
     * Returns the number of rows removed: 1 when the id existed, 0 when it did not, and -1 on an
     * error.
     */
    public synchronized int deleteForward(long id) {
        try {
            String sId = String.valueOf(id);
            SQLiteDatabase db = openDatabase();
            int deleteId;
            deleteId = db.delete("storeForward", "_id = ?", new String[]{sId});
            return deleteId;
        } catch (SQLiteException e) {
            Log.e(logTag, "Netcore Error: " + e.getMessage());
            return -1;
        } catch (Exception ex) {
            Log.e(logTag, "Netcore Error: " + ex.getMessage());
            return -1;
        } finally {
            closeDatabase();
        }


    }

    /**
     * The id is the row id as text. WriteQueue passes String.valueOf of the id returned by
     * insertForward, so 42 becomes "42". On an error the failure is logged and the row stays as it
     * was.
     */
    public synchronized void updateForwardStatus(String id, int status) {
        try {
            SQLiteDatabase db = openDatabase();
            ContentValues values = new ContentValues();
            values.put("Status", status);
            db.update("storeForward", values, "_id = ?", new String[]{id});
        } catch (SQLiteException e) {
            Log.e(logTag, "Netcore Error: " + e.getMessage());
        } catch (Exception ex) {
            Log.e(logTag, "Netcore Error: " + ex.getMessage());
        } finally {
            closeDatabase();
        }
    }


    /**
     * Keeps a single row holding the current token and the one before it. The first save of A
     * inserts (A, A); saving B turns the row into (B, A); saving B again changes nothing. When a
     * row is present, a null sToken throws at equals and is only logged.
     */
    public synchronized void saveToken(String sToken) {
        Cursor cursor = null;
        try {
            SQLiteDatabase database = openDatabase();
            cursor = database.query("smt_token", new String[]{
                            "token", "old_token"},
                    null, null, null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                String sCurrentToken = cursor.getString(cursor.getColumnIndex("token"));
                String sOldToken = cursor.getString(cursor.getColumnIndex("old_token"));

                if (!sToken.equals(sCurrentToken)) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("old_token", sCurrentToken);
                    contentValues.put("token", sToken);

                    // The WHERE clause matches both stored values, so it rewrites only the row
                    // just read.
                    database.update("smt_token", contentValues, "old_token = ? AND token = ? ",
                            new String[]{sOldToken, sCurrentToken});
                }

            } else {
                // On an empty table the token is stored as both current and old, so getOldToken
                // has a value from the first save.
                insertToken(sToken);
            }
        } catch (SQLiteException e) {
            Log.e(logTag, "Netcore Error: " + e.getMessage());
        } catch (Exception ex) {
            Log.e(logTag, "Netcore Error: " + ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            closeDatabase();
        }

    }

    private synchronized void insertToken(String sToken) {
        try {
            SQLiteDatabase database = openDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("token", sToken);
            contentValues.put("old_token", sToken);

            database.insert("smt_token", null, contentValues);

        } catch (SQLiteException e) {
            Log.e(logTag, "Netcore Error: " + e.getMessage());
        } catch (Exception ex) {
            Log.e(logTag, "Netcore Error: " + ex.getMessage());
        } finally {
            closeDatabase();
        }
    }

    //Get old push token from sqlite
    public synchronized String getOldToken() {
        // Stays "" when the table is empty or the read fails. After the first save it equals the
        // current token until a different token is saved.
        String sOldToken = "";
        Cursor cursor = null;
        try {
            SQLiteDatabase database = openDatabase();
            cursor = database.query("smt_token", new String[]{
                            "token", "old_token"},
                    null, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                sOldToken = cursor.getString(cursor.getColumnIndex("old_token"));
            }
        } catch (SQLiteException e) {
            Log.e(logTag, "Netcore Error: " + e.getMessage());
        } catch (Exception ex) {
            Log.e(logTag, "Netcore Error: " + ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            closeDatabase();
        }
        return sOldToken;
    }

    /**
     * Stores a received notification as "unread" for the current identity. It is stamped with the
     * current time in whole seconds as text, so 1234567 ms becomes "1234". Returns the new row id,
     * or -999 when tr_id already exists: the primary key rejects the row and insertOrThrow raises
     * a constraint error. Any other failure returns -1.
     */
    public synchronized long insertNotification(Context context, String trId, JSONObject json) {
        long dbStatus = -1;
        try {
            String status = "unread";
            String time = String.valueOf((CommonUtils.getCurrentTimeMillis() / 1000));
            SQLiteDatabase db = openDatabase();
            ContentValues values = new ContentValues();
            values.put("tr_id", trId);
            values.put("message", json.toString());
            values.put("deliver_time", time);
            values.put("status", status);
            values.put("identity", SdkPreferences.getInstance(context).getIdentity());
            dbStatus = db.insertOrThrow("smt_notification", null, values);

        } catch (SQLiteConstraintException exx) {
            Log.w(logTag, "Netcore: Unique ID!");
            return -999;
        } catch (SQLiteException e) {
            Log.e(logTag, "Netcore Error: " + e.getMessage());
        } catch (Exception ex) {
            Log.e(logTag, "Netcore Error: " + ex.getMessage());
        } finally {
            closeDatabase();
        }
        return dbStatus;
    }

    /**
     * Returns up to maxLimit notifications for the current identity, newest deliver_time first, as
     * JSON objects with tr_id, message, deliver_time and status. Rows whose status is "delete" in
     * any letter case are dropped after the limit is applied. With maxLimit 10 and 3 deleted rows
     * among the newest 10, only 7 come back.
     */
    public synchronized JSONArray getNotifications(Context context, int maxLimit) {
        JSONArray jsonArray = new JSONArray();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = openDatabase();
            String orderBy = "deliver_time DESC";
            String sLimit = String.valueOf(maxLimit);
            String sSelection = "identity=?";
            String[] args = {SdkPreferences.getInstance(context).getIdentity()};
            cursor = db.query("smt_notification", new String[]{
                            "tr_id", "message", "deliver_time", "status"},
                    sSelection, args, null, null, orderBy, sLimit);

            // moveToFirst fails on an empty result, which leads to the empty array below.
            if (cursor != null && cursor.moveToFirst()) {

                jsonArray = new JSONArray();
                do {
                    JSONObject jsonObject = new JSONObject();
                    // A row that fails is logged and skipped, and the loop goes on with the next
                    // one.
                    try {
                        jsonObject.put("tr_id", cursor.getString(cursor.getColumnIndex("tr_id")));
                        jsonObject.put("message", cursor.getString(cursor.getColumnIndex("message")));
                        jsonObject.put("deliver_time", cursor.getString(cursor.getColumnIndex("deliver_time")));
                        jsonObject.put("status", cursor.getString(cursor.getColumnIndex("status")));

                        if (!cursor.getString(cursor.getColumnIndex("status")).equalsIgnoreCase("delete")) {
                            jsonArray.put(jsonObject);
                        }
                    } catch (Exception ex) {
                        Log.e(logTag, "Netcore Error: " + ex.getMessage());
                    }

                } while (cursor.moveToNext());

            } else {
                jsonArray = new JSONArray();
                Log.e(logTag, "empty cursor");
            }
        } catch (SQLiteException e) {
            Log.e(logTag, "Netcore Error: " + e.getMessage());
        } catch (Exception ex) {
            Log.e(logTag, "Netcore Error: " + ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            closeDatabase();
        }
        return jsonArray;
    }


    /**
     * Returns the JsonData of the queued row with this id, or "" when no row matches or the read
     * fails. _id is unique, so moveToLast lands on the only matching row.
     */
    public synchronized String getForwardJsonData(long trId) {
        Cursor cursor = null;
        String data = "";
        try {
            String sId = String.valueOf(trId);
            SQLiteDatabase db = openDatabase();

            cursor = db.query("storeForward", new String[]{
                            "JsonData"},
                    "_id=?", new String[]{sId},
                    null, null, null);

            if (cursor.getCount() > 0 && cursor.moveToLast()) {
                data = cursor.getString(cursor.getColumnIndex("JsonData"));
            }

        } catch (Exception ex) {
            Log.e(logTag, "Netcore Error: " + ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            closeDatabase();
        }
        return data;
    }

    /**
     * Does the same lookup as getForwardJsonData but for Status, read back as text, so 1 becomes
     * "1". Returns "" when no row is found.
     */
    public synchronized String getForwardStatus(long trId) {
        Cursor cursor = null;
        String status = "";
        try {
            String sId = String.valueOf(trId);
            SQLiteDatabase db = openDatabase();

            cursor = db.query("storeForward", new String[]{
                            "Status"},
                    "_id=?", new String[]{sId},
                    null, null, null);

            if (cursor.getCount() > 0 && cursor.moveToLast()) {
                status = cursor.getString(cursor.getColumnIndex("Status"));
            }

        } catch (Exception ex) {
            Log.e(logTag, "Netcore Error: " + ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            closeDatabase();
        }
        return status;
    }


    /**
     * Counts notifications for the current identity with exactly this status, such as "unread".
     * Returns 0 when none match and -1 on an error. Full rows are fetched only to take the cursor
     * count.
     */
    public synchronized int countNotifications(Context context, String status) {
        Cursor cursor = null;
        int count = 0;
        try {
            SQLiteDatabase database = openDatabase();
            String[] whereArgs = {SdkPreferences.getInstance(context).getIdentity(), status};
            cursor = database.query("smt_notification",
                    null,
                    "identity = ? AND status = ?",
                    whereArgs, null, null, null);
            count = cursor.getCount();
        } catch (SQLiteException e) {
            Log.e(logTag, "Netcore Error: " + e.getMessage());
            count = -1;
        } catch (Exception ex) {
            Log.e(logTag, "Netcore Error: " + ex.getMessage());
            count = -1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            closeDatabase();
        }
        return count;
    }

    /**
     * Gives the new identity to rows whose identity is the empty string. Rows already tagged with
     * another identity keep it. Failures are only logged.
     */
    public synchronized void updateIdentity(String newIdentity) {
        try {
            SQLiteDatabase db = openDatabase();
            ContentValues values = new ContentValues();
            String[] whereArgs = {""};
            values.put("identity", newIdentity);
            db.update("smt_notification", values, "identity = ?", whereArgs);
        } catch (SQLiteException e) {
            Log.e(logTag, "Netcore Error: " + e.getMessage());
        } catch (Exception ex) {
            Log.e(logTag, "Netcore Error: " + ex.getMessage());
        } finally {
            closeDatabase();
        }
    }


    /**
     * Looks up a notification by tr_id and returns its status, or "" when it is absent or on an
     * error. tr_id is the primary key, so at most one row matches and the sort order has no
     * effect.
     */
    public synchronized String getNotificationStatus(String trId) {
        Cursor cursor = null;
        String status = "";
        try {
            SQLiteDatabase database = openDatabase();
            String sOrderBy = "deliver_time DESC";
            String sSelection = "tr_id = ?";
            String[] args = {trId};

            cursor = database.query("smt_notification", new String[]{
                            "tr_id", "message", "deliver_time", "status"},
                    sSelection, args, null, null, sOrderBy);


            if (cursor != null && cursor.moveToFirst()) {
                status = cursor.getString(cursor.getColumnIndex("status"));
            }
        } catch (SQLiteException e) {
            Log.e(logTag, "Netcore Error: " + e.getMessage());
        } catch (Exception ex) {
            Log.e(logTag, "Netcore Error: " + ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            closeDatabase();
        }
        return status;
    }

    /**
     * Sets newStatus on each listed tr_id within one open/close cycle. A null or empty list does
     * nothing, and ids with no row are passed over by the update. An exception stops the loop, so
     * ids already processed keep the new status and the rest do not.
     */
    public synchronized void updateNotificationStatus(List<String> mList, String newStatus) {
        if (mList != null && !mList.isEmpty()) {
            try {
                SQLiteDatabase db = openDatabase();
                ContentValues values = new ContentValues();
                values.put("status", newStatus);
                for (int i = 0; i < mList.size(); i++) {
                    db.update("smt_notification", values, "tr_id = ?", new String[]{mList.get(i)});
                }
            } catch (SQLiteException e) {
                Log.e(logTag, "Netcore Error: " + e.getMessage());
            } catch (Exception ex) {
                Log.e(logTag, "Netcore Error: " + ex.getMessage());
            } finally {
                closeDatabase();
            }
        }
    }
}
