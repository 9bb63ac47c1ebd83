/*
 * Defines and migrates the store-and-forward table, which holds one URL, one JSON body and a
 * numeric status per row.
 */
package in.netcore.smartechfcm.db;

import android.database.sqlite.SQLiteDatabase;

class StoreForwardTable extends TableSchema {
    static final String tableName = "storeForward";
    static final String id = "_id";
    static final String url = "Url";
    static final String jsonData = "JsonData";
    static final String status = "Status";

    StoreForwardTable(SQLiteDatabase sqLiteDatabase) {
        super(sqLiteDatabase);
    }

    private String createTableSql() {
        StringBuilder sql = new StringBuilder("CREATE TABLE ");
        sql.append(tableName);
        sql.append(" (");
        // AUTOINCREMENT ids are not reused after deletes, so an id returned by insertStoreForward
        // keeps pointing at its own row.
        sql.append(id).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sql.append(url).append(" VARCHAR(255), ");
        sql.append(jsonData).append(" VARCHAR(500), ");
        // New rows start at 0; DispatchWorker sets 1 right after inserting.
        sql.append(status).append(" INTEGER DEFAULT 0");
        sql.append(")");
        return sql.toString();
    }

    @Override
    void createTable() {
        compileAndExecute(createTableSql());
    }

    @Override
    void upgradeTable(int oldVersion, int newVersion) {
        // Status is added only when upgrading from version 2.
        if (oldVersion == 2) {
            execSql("ALTER TABLE " + tableName + " ADD COLUMN " + status + " INTEGER DEFAULT 0");
        }
    }
}
