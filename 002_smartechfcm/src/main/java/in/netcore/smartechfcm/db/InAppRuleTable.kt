/*
 * Creates the InAppRule table, which holds one row per rule_id with its event, payload, date
 * window and frequency settings. The SQL is run through TableSchema's compileAndExecute. Because
 * of IF NOT EXISTS, repeated creation leaves an existing table untouched.
 */
package `in`.netcore.smartechfcm.db

import android.database.sqlite.SQLiteDatabase

class InAppRuleTable(wrapper: SQLiteDatabase) : TableSchema(wrapper) {

    companion object {

    }

    private val database: SQLiteDatabase = wrapper

    override fun createTable() {
        compileAndExecute(getCreateTableSql())
    }

    private fun getCreateTableSql(): String {
        // rule_id is a text primary key, so a second insert with the same id conflicts.
        // already_viewed_count starts at 0 when it is not supplied.
        return "CREATE TABLE IF NOT EXISTS InAppRule ( " +
                "rule_id TEXT PRIMARY KEY, " +
                "event_name TEXT NOT NULL, " +
                "payload TEXT NOT NULL, " +
                "modified_date TEXT , " +
                "already_viewed_count INTEGER NOT NULL DEFAULT 0, " +
                "event_id TEXT, " +
                "from_date LONG,to_date LONG," +
                "frequency_type TEXT, frequency_type_value TEXT, " +
                "random_number INTEGER, max_frequency INTEGER " +
                ") "
    }

    /**
     * Only an upgrade from a version below 5 creates the table, so for example 3 to 5 creates it,
     * while 5 to 6 does nothing here.
     */
    override fun upgradeTable(oldVersion: Int, newVersion: Int) {
        if (oldVersion < 5) {
            createTable()
        }
    }

}
