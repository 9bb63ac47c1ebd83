/*
 * Defines and migrates the SQLite schema of the "smartech" database: a store-and-forward table of
 * pending requests, a notification inbox keyed by tr_id, and a table holding the push token.
 * NotificationStore creates the one helper and opens every connection through it.
 */
package in.netcore.smartechfcm.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DbHelper extends SQLiteOpenHelper {


    public static final String logTag = DbHelper.class.getSimpleName();
    /**
     * Raising this runs onUpgrade on devices whose stored database has a lower version.
     */
    private static final int databaseVersion = 3;
    private static final String databaseName = "smartech";

    /**
     * Package-private, so only classes in this package can create the helper.
     */
    DbHelper(Context context) {
        super(context, databaseName, null, databaseVersion);
    }

    private static final String createstmt = "CREATE TABLE "
            + "storeForward" + " ("
            + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "Url" + " VARCHAR(255) ,"
            + "JsonData" + " VARCHAR(500),"
            + "Status" + " INTEGER DEFAULT 0)";

    private static final String createstmtNotification = "CREATE TABLE "
            + "smt_notification" + "("
            + "tr_id TEXT PRIMARY KEY,"
            + "message TEXT," + "deliver_time TEXT," + "status TEXT,"
            + "identity TEXT DEFAULT ''" + ")";


    private static final String createstmtToken = "CREATE TABLE "
            + "smt_token" + "("
            + "token TEXT,"
            + "old_token TEXT" + ")";

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A failing statement is only logged, so the tables after it in the sequence are not
        // created and the caller gets no signal.
        try {
            db.execSQL(createstmt);
            db.execSQL(createstmtNotification);
            db.execSQL(createstmtToken);
        } catch (Exception e) {
            Log.e(logTag, "Netcore Error: " + e.getMessage());
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            // The cases fall through on purpose. From version 1 both ALTERs run, from version 2
            // only the Status column is added, and version 3 needs nothing.
            switch (oldVersion) {
                case 1:
                    db.execSQL("ALTER TABLE smt_notification ADD COLUMN identity TEXT DEFAULT ''");
                case 2:
                    db.execSQL("ALTER TABLE storeForward ADD COLUMN Status INTEGER DEFAULT 0");
            }
        } catch (Exception e) {
            Log.e(logTag, "Netcore Error: " + e.getMessage());
        }
    }

}
