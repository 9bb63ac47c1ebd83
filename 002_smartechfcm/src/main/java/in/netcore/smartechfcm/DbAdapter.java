/*
 * Persists data in one SQLite database through a nested SQLiteOpenHelper that creates three
 * tables: a store-and-forward queue of URL and JSON pairs, a notification log keyed by transaction
 * id, and a token table holding the current and previous token. Each public method asks the helper
 * for a writable database, runs one query or write, and returns a row id, a count, a string, a
 * flag or a JSONArray. getOldToken reads the first token row, so updateToken must have stored one
 * before it is called. Several methods close the database they obtained, so the next call reopens
 * it through the helper.
 */
package in.netcore.smartechfcm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DbAdapter {
    /**
     * Shared by every method; the helper creates or upgrades the schema the first time a database
     * is opened through it.
     */
    myDbHelper myhelper;
    static final String TAG = "DbAdapter";

    public DbAdapter(Context context) {
        myhelper = new myDbHelper(context);
    }

    /**
     * Appends one queued entry; _id is assigned by autoincrement, and SQLiteDatabase.insert
     * returns that new row id, or -1 if the insert fails.
     */
    public long insertData(String url, String jsonData) {
        SQLiteDatabase dbb = myhelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(myDbHelper.URL, url);
        contentValues.put(myDbHelper.JSONDATA, jsonData);

        long id = dbb.insert(myDbHelper.TABLE_NAME, null, contentValues);
        return id;
    }

    /**
     * Flattens every queued row, in query order, into one string of Url, then |||, then JsonData,
     * then ///; two rows give u1|||j1///u2|||j2///, and an empty table gives an empty string.
     */
    public String getData() {
        SQLiteDatabase db = myhelper.getWritableDatabase();
        String[] columns = {myDbHelper.UID, myDbHelper.URL, myDbHelper.JSONDATA};
        Cursor cursor = db.query(myDbHelper.TABLE_NAME, columns, null, null, null, null, null);
        StringBuffer buffer = new StringBuffer();
        while (cursor.moveToNext()) {
            int cid = cursor.getInt(cursor.getColumnIndex(myDbHelper.UID));
            String name = cursor.getString(cursor.getColumnIndex(myDbHelper.URL));
            String password = cursor.getString(cursor.getColumnIndex(myDbHelper.JSONDATA));
            buffer.append(name + "|||" + password + "///");
        }
        cursor.close();
        return buffer.toString();
    }

    //To send Delete querry
    public int delete(String uname) {
        SQLiteDatabase db = myhelper.getWritableDatabase();
        String[] whereArgs = {uname};

        // The argument is bound to the ? placeholder, and every row whose Url equals it is
        // removed, duplicates included; returns how many went, 0 when none match.
        int count = db.delete(myDbHelper.TABLE_NAME, myDbHelper.URL + " = ?", whereArgs);
        return count;
    }

    //To send Update querry
    public int updateName(String oldName, String newName) {
        SQLiteDatabase db = myhelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(myDbHelper.URL, newName);
        String[] whereArgs = {oldName};
        // Rewrites the Url of every row matching oldName and leaves its id and JSON as they were;
        // the count is the number of rows changed.
        int count = db.update(myDbHelper.TABLE_NAME, contentValues, myDbHelper.URL + " = ?", whereArgs);
        return count;
    }

    /**
     * Holds the table and column names plus the statements that build and drop them;
     * DATABASE_Version decides when onUpgrade runs.
     */
    static class myDbHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "smartech";
        private static final String TABLE_NOTIFICATION = "smt_notification";
        private static final String TABLE_TOKEN = "smt_token";
        private static final String KEY_TOKEN = "token";
        private static final String KEY_OLD_TOKEN = "old_token";
        private static final String KEY_TR_ID = "tr_id";
        private static final String KEY_MESSAGE = "message";
        private static final String KEY_DELIVER_TIME = "deliver_time";
        private static final String KEY_STATUS = "status";
        /**
         * tr_id is the primary key, so a second notification with the same id is refused; insert
         * returns -1 for it instead of throwing.
         */
        String CREATE_NOTIFICATION_TABLE = "CREATE TABLE " + TABLE_NOTIFICATION + "(" +
                KEY_TR_ID + " TEXT PRIMARY KEY," + KEY_MESSAGE + " TEXT," + KEY_DELIVER_TIME + " TEXT," +
                KEY_STATUS + " TEXT" + ")";

        /**
         * No key or constraint here; updateToken keeps the table to one row by inserting only when
         * it is empty and updating otherwise.
         */
        String CREATE_TOKEN_TABLE = "CREATE TABLE " + TABLE_TOKEN + "(" +
                KEY_TOKEN + " TEXT," + KEY_OLD_TOKEN + " TEXT" + ")";
        /**
         * Raising this makes onUpgrade drop and rebuild all three tables, so every stored row is
         * lost.
         */
        private static final int DATABASE_Version = 1;
        private static final String TABLE_NAME = "storeForward";
        // Table columns
        private static final String UID = "_id";
        private static final String URL = "Url";
        private static final String JSONDATA = "JsonData";

        private static final String TABLE_NO = "storeForward";
        /**
         * SQLite does not enforce VARCHAR lengths, so Url and JsonData values longer than 255 or
         * 500 characters are stored whole.
         */
        private static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" + UID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + URL + " VARCHAR(255) ," + JSONDATA + " VARCHAR(500));";
        private static final String DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;
        private static final String DROP_NOTIFICATION_TABLE = "DROP TABLE IF EXISTS " + TABLE_NOTIFICATION;
        private static final String DROP_TOKEN_TABLE = "DROP TABLE IF EXISTS " + TABLE_TOKEN;

        /**
         * Kept so onCreate and onUpgrade can show errors as a Toast.
         */
        private Context context;

        public myDbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_Version);
            this.context = context;

        }


        /**
         * Runs when the database file is first created; the three tables are created in order, and
         * if one statement throws, the ones after it are skipped and the error only appears as a
         * Toast.
         */
        public void onCreate(SQLiteDatabase db) {

            try {
                db.execSQL(CREATE_TABLE);

                // create notifications table
                db.execSQL(CREATE_NOTIFICATION_TABLE);

                // create token table
                db.execSQL(CREATE_TOKEN_TABLE);


            } catch (Exception e) {
                Toast.makeText(context, "" + e, Toast.LENGTH_LONG).show();
            }
        }


        /**
         * Drops all three tables and rebuilds them through onCreate whatever oldVersion and
         * newVersion are, so no data survives a version change.
         */
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            try {
                Toast.makeText(context, "OnUpgrade", Toast.LENGTH_LONG).show();
                db.execSQL(DROP_TABLE);
                db.execSQL(DROP_NOTIFICATION_TABLE);
                db.execSQL(DROP_TOKEN_TABLE);
                onCreate(db);

            } catch (Exception e) {
                Toast.makeText(context, "" + e, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Keeps a single row: the first call stores token in both columns, later calls shift the
     * current token into old_token. Example: A then B leaves token=B, old_token=A; calling again
     * with B gives token=B, old_token=B.
     */
    public void updateToken(String token){
        SQLiteDatabase db = myhelper.getWritableDatabase();

        String[] columns = {myDbHelper.KEY_TOKEN, myDbHelper.KEY_OLD_TOKEN};

        Cursor cursor = db.query(myDbHelper.TABLE_TOKEN, columns, null, null, null, null, null);

        if(cursor.getCount() == 0){
            ContentValues contentValues = new ContentValues();
            contentValues.put(myDbHelper.KEY_TOKEN, token);
            contentValues.put(myDbHelper.KEY_OLD_TOKEN, token);

            db.insert(myDbHelper.TABLE_TOKEN, null, contentValues);
        }else{
            cursor.moveToFirst();

            String oldToken = cursor.getString(cursor.getColumnIndex(myDbHelper.KEY_TOKEN));

            ContentValues contentValues = new ContentValues();
            String[] whereArgs = {oldToken};
            contentValues.put(myDbHelper.KEY_TOKEN, token);
            contentValues.put(myDbHelper.KEY_OLD_TOKEN, oldToken);

            // Matches on the token just read, so only the row read above is changed.
            db.update(myDbHelper.TABLE_TOKEN, contentValues, myDbHelper.KEY_TOKEN + " = ?", whereArgs);
        }

        cursor.close();
        // Closing here means the next method gets a freshly opened database from the helper.
        db.close();
    }

    /**
     * Returns old_token from the first row; right after the first updateToken it equals the
     * current token.
     */
    public String getOldToken(){
        SQLiteDatabase db = myhelper.getWritableDatabase();

        String[] columns = {myDbHelper.KEY_TOKEN, myDbHelper.KEY_OLD_TOKEN};

        Cursor cursor = db.query(myDbHelper.TABLE_TOKEN, columns, null, null, null, null, null);

        cursor.moveToFirst();

        String oldToken = cursor.getString(cursor.getColumnIndex(myDbHelper.KEY_OLD_TOKEN));

        cursor.close();

        return oldToken;
    }


    /**
     * Stores the message as JSON text, status unread, and the delivery time in whole seconds;
     * 12,345 ms since the epoch becomes "12".
     */
    public void insertNotification(String trId, JSONObject message){
        JSONObject messageJson = message;

        String status = "unread";
        String deliveryTime = String.valueOf(System.currentTimeMillis()/1000);
        SQLiteDatabase db = myhelper.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put(myDbHelper.KEY_TR_ID, trId);
        contentValues.put(myDbHelper.KEY_MESSAGE, messageJson.toString());
        contentValues.put(myDbHelper.KEY_DELIVER_TIME, deliveryTime);
        contentValues.put(myDbHelper.KEY_STATUS, "unread");

        // A repeated trId breaks the primary key, so insert returns -1 and no row is added.
        db.insert(myDbHelper.TABLE_NOTIFICATION, null, contentValues);

        db.close();
    }

    /**
     * True when a row with this transaction id exists; the primary key allows at most one.
     */
    public boolean notificationExists(String trid){
        SQLiteDatabase db = myhelper.getWritableDatabase();

        Cursor cursor = db.query(myDbHelper.TABLE_NOTIFICATION, new String[]{myDbHelper.KEY_TR_ID}, myDbHelper.KEY_TR_ID + "=?",
                new String[]{trid}, null, null, null);

        boolean isExists = cursor.getCount()>0;
        cursor.close();
        db.close();

        return isExists;
    }

    public JSONArray getNotifications(){
        SQLiteDatabase db = myhelper.getWritableDatabase();

        String[] columns = {myDbHelper.KEY_TR_ID, myDbHelper.KEY_MESSAGE, myDbHelper.KEY_DELIVER_TIME, myDbHelper.KEY_STATUS};

        // Newest ten by deliver_time, which is compared as text, so the seconds values sort
        // correctly only while they have the same number of digits.
        Cursor cursor = db.query(myDbHelper.TABLE_NOTIFICATION, columns, null, null, null, null, myDbHelper.KEY_DELIVER_TIME + " DESC", "10");

        JSONArray notifications = null;

        // Builds one object per row with message, deliver_time and status; a row that fails to
        // convert is logged and left out of the array.
        if(cursor != null && cursor.moveToFirst()){
            notifications = new JSONArray();

            do {
                JSONObject notifJson = new JSONObject();

                try {
                    notifJson.put(myDbHelper.KEY_MESSAGE, cursor.getString(cursor.getColumnIndex(myDbHelper.KEY_MESSAGE)));
                    notifJson.put(myDbHelper.KEY_DELIVER_TIME, cursor.getString(cursor.getColumnIndex(myDbHelper.KEY_DELIVER_TIME)));
                    notifJson.put(myDbHelper.KEY_STATUS, cursor.getString(cursor.getColumnIndex(myDbHelper.KEY_STATUS)));

                    notifications.put(notifJson);

                } catch (JSONException error) {
                    Log.d(TAG, "Failed to put notification data in Json: " + error.getMessage());
                    error.printStackTrace();
                }

            } while (cursor.moveToNext());

            cursor.close();
            db.close();

        }else{
            // With no rows the array is not empty: it holds one placeholder whose three fields are
            // all the text Empty, so callers must test for that rather than for length 0.
            Log.e(TAG, "empty cursor");
            if (cursor != null) {
                cursor.close();
            }
            notifications = new JSONArray();

            JSONObject notifJson = new JSONObject();

            try {
                notifJson.put(myDbHelper.KEY_MESSAGE, "Empty");
                notifJson.put(myDbHelper.KEY_DELIVER_TIME, "Empty");
                notifJson.put(myDbHelper.KEY_STATUS, "Empty");

                notifications.put(notifJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        return notifications;
    }

    /**
     * Sets status to read for the row with this transaction id; an unknown id changes nothing.
     */
    public void updateStatusToRead(String trid){
        SQLiteDatabase db = myhelper.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        String[] whereArgs = {trid};
        contentValues.put(myDbHelper.KEY_STATUS, "read");

        db.update(myDbHelper.TABLE_NOTIFICATION, contentValues, myDbHelper.KEY_TR_ID + " = ?", whereArgs);

        db.close();
    }
}
