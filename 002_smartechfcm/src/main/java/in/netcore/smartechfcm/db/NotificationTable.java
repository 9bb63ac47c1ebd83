/*
 * Defines and migrates the notification inbox table that DatabaseManager reads and writes, one row
 * per tr_id.
 */
package in.netcore.smartechfcm.db;

import android.database.sqlite.SQLiteDatabase;

class NotificationTable extends TableSchema {

    static final String tableName = "smt_notification";

    static final String tr_id = "tr_id";

    static final String message = "message";
    static final String deliver_time = "deliver_time";
    static final String status = "status";
    static final String identity = "identity";


    NotificationTable(SQLiteDatabase sqLiteDatabase) {
        super(sqLiteDatabase);
    }

    private String createTableSql() {
        StringBuilder sql = new StringBuilder("CREATE TABLE ");
        sql.append(tableName);
        sql.append("(");
        // The primary key on tr_id is what makes insertOrThrow fail on a repeated id, which
        // DatabaseManager reports as -999.
        sql.append(tr_id).append(" TEXT PRIMARY KEY,");
        sql.append(message).append(" TEXT,");
        sql.append(deliver_time).append(" TEXT,");
        sql.append(status).append(" TEXT,");
        sql.append(identity).append(" TEXT DEFAULT ''");
        sql.append(")");
        return sql.toString();
    }

    @Override
    void createTable() {
        compileAndExecute(createTableSql());
    }

    @Override
    void upgradeTable(int oldVersion, int newVersion) {
        // Only a database created at version 1 lacks identity; new installs get the column from
        // createTableSql, so no other old version needs this step.
        if (oldVersion == 1) {
            execSql("ALTER TABLE " + tableName + " ADD COLUMN " + identity + " TEXT DEFAULT ''");
        }
    }
}
