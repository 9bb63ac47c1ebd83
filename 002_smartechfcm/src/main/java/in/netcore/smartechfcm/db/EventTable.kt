/*
 * Creates the MultiEvents table that EventStore reads and writes. The SQL is run through
 * TableSchema's compileAndExecute. Because of IF NOT EXISTS, running the creation again leaves an
 * existing table as it is.
 */
package `in`.netcore.smartechfcm.db

import android.database.sqlite.SQLiteDatabase

class EventTable(wrapper: SQLiteDatabase) : TableSchema(wrapper) {

    companion object {

    }

    private val database: SQLiteDatabase = wrapper

    override fun createTable() {
        compileAndExecute(getCreateTableSql())
    }

    private fun getCreateTableSql(): String {
        return "CREATE TABLE IF NOT EXISTS MultiEvents ( " +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "event_name TEXT NOT NULL, " +
                "event_id TEXT, " +
                "payload TEXT NOT NULL, " +
                "event_date LONG  " +
                ") "
    }

    /**
     * Databases upgraded from a version below 5, such as 4 to 6, get the table created. Upgrades
     * from 5 or later leave it unchanged.
     */
    override fun upgradeTable(oldVersion: Int, newVersion: Int) {
        if (oldVersion < 5) {
            createTable()
        }
    }


}
