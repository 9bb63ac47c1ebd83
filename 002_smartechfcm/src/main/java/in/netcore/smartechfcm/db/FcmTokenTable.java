/*
 * Defines the smt_token table with two TEXT columns, token and old_token, and creates it through
 * TableSchema's compileAndExecute; upgradeTable does nothing, so a schema version change leaves
 * this table as it is.
 */
package in.netcore.smartechfcm.db;

import android.database.sqlite.SQLiteDatabase;

public class FcmTokenTable extends TableSchema {
    private String tokenColumn = "token";
    private String oldTokenColumn = "old_token";
    private String tableName = "smt_token";

    FcmTokenTable(SQLiteDatabase database) {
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
    }
}
