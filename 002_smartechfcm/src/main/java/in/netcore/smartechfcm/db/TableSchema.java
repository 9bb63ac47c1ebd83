/*
 * Base for table definitions. It holds the database handed in by DatabaseHelper's callbacks and
 * gives subclasses two ways to run DDL in createTable and upgradeTable.
 */
package in.netcore.smartechfcm.db;

import android.database.sqlite.SQLiteDatabase;

public abstract class TableSchema {
    SQLiteDatabase db;

    TableSchema(SQLiteDatabase sqLiteDatabase) {
        db = sqLiteDatabase;
    }

    void execSql(String sql) {
        db.execSQL(sql);
    }

    void compileAndExecute(String sql) {
        db.compileStatement(sql).execute();
    }

    abstract void createTable();

    abstract void upgradeTable(int oldVersion, int newVersion);
}
