/*
 * Defines the smt_xiaomi_token table, with the same two TEXT columns as smt_token, and creates it
 * through compileAndExecute.
 */
package in.netcore.smartechfcm.db;

import android.database.sqlite.SQLiteDatabase;

public class XiaomiTokenTable extends TableSchema {
    private String tokenColumn = "token";
    private String oldTokenColumn = "old_token";
    private String tableName = "smt_xiaomi_token";

    XiaomiTokenTable(SQLiteDatabase database) {
        super(database);
    }

    private String buildCreateTableSql() {
        return "CREATE TABLE " + tableName + "(" + tokenColumn + " TEXT," + oldTokenColumn + " TEXT" + ")";
    }

    @Override
    void createTable() {
        String sql = buildCreateTableSql();
        compileAndExecute(sql);
    }

    @Override
    void upgradeTable(int oldVersion, int latestVersion) {
        // The plain CREATE TABLE runs only when upgrading from a version below 4; from version 4
        // onward the table is left untouched.
        if (oldVersion < 4) {
            createTable();
        }
    }
}
