package in.netcore.smartechfcm.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import in.netcore.smartechfcm.util.Utils;
import in.netcore.smartechfcm.logger.NCLogger;

/**
 * Owns the "smartech" database file. The table definitions live in the TableSchema subclasses.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Raising this runs onUpgrade on existing databases. Each table decides from oldVersion
     * whether it needs a change.
     */
    private static final int DATABASE_VERSION = 5;
    public static final String logTag = DatabaseHelper.class.getSimpleName();
    private static DatabaseHelper instance = null;

    private DatabaseHelper(Context context) {
        super(context, "smartech", null, DATABASE_VERSION);
    }

    /**
     * Only the first caller's context is used. Later calls return the same helper.
     */
    public static synchronized DatabaseHelper getInstance(
            Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context);
        }

        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // A failure here stops the remaining tables from being created. The exception is
        // rethrown, so the helper records no version and onCreate runs again on the next open.
        try {
            new StoreForwardTable(sqLiteDatabase).createTable();
            new NotificationTable(sqLiteDatabase).createTable();
            new FcmTokenTable(sqLiteDatabase).createTable();
            new XiaomiTokenTable(sqLiteDatabase).createTable();
            new InAppRuleTable(sqLiteDatabase).createTable();
            new EventTable(sqLiteDatabase).createTable();
        } catch (Exception ex) {
            NCLogger.e(logTag, Utils.getStackTrace(ex));
            throw ex;
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Each table acts only on the oldVersion it checks. FcmTokenTable has no upgrade step. A
        // failure is rethrown, so the old version stays and the upgrade runs again on the next open.
        try {
            new NotificationTable(sqLiteDatabase).upgradeTable(oldVersion, newVersion);
            new StoreForwardTable(sqLiteDatabase).upgradeTable(oldVersion, newVersion);
            new XiaomiTokenTable(sqLiteDatabase).upgradeTable(oldVersion, newVersion);
            new InAppRuleTable(sqLiteDatabase).upgradeTable(oldVersion, newVersion);
            new EventTable(sqLiteDatabase).upgradeTable(oldVersion, newVersion);
        } catch (Exception ex) {
            NCLogger.e(logTag, Utils.getStackTrace(ex));
            throw ex;
        }

    }
}
