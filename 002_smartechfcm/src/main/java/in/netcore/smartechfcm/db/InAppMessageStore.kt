/*
 * Persists in-app campaigns as rows of the InAppRule table and reads them back as InAppCampaign
 * objects, using a DatabaseHelper that the caller passes in on every call. Every public method is
 * @Synchronized on the one shared instance. Each one opens the writable database, runs its single
 * query or write, and closes it before returning, so no connection is kept between calls. Both
 * save methods go through insert, which replaces the old row when a constraint conflicts. Reading
 * maps each column back onto the campaign's primary rule and frequency fields, falling back to
 * defaults for some missing values.
 */
package `in`.netcore.smartechfcm.db

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import `in`.netcore.smartechfcm.inapp.model.InAppCampaign
import `in`.netcore.smartechfcm.logger.NCLogger

/**
 * Keeps one row per in-app campaign in the InAppRule table, with the number of times it was shown
 * (already_viewed_count). Session resets clear the rows counted per session.
 */
class InAppMessageStore private constructor() {

    companion object {
        @Volatile
        private var instance: InAppMessageStore? = null

        @JvmStatic
        fun obtainInstance(): InAppMessageStore {
            // Double-checked locking: the unlocked read of the @Volatile field serves the common
            // case. The second check inside the lock stops two threads that both saw null from
            // each building a store.
            return instance ?: synchronized(InAppMessageStore::class.java) {
                instance ?: InAppMessageStore().also { instance = it }
            }
        }
    }

    private val tag = InAppMessageStore::class.java.simpleName

    /**
     * Returns the stored campaigns whose columns equal every value in [filters] (column name to
     * value); an empty map returns them all.
     */
    @Synchronized
    fun getStoredMessages(smartechDBHelper: DatabaseHelper, filters: HashMap<String, Any>): List<InAppCampaign> {
        val db = smartechDBHelper.writableDatabase
        val messages = mutableListOf<InAppCampaign>()
        // Each filter key becomes a "column = ?" clause, and the clauses are joined by AND. For
        // example, keys frequency_type and event_name give "frequency_type = ? AND event_name =
        // ?". The values come from the same unmodified map, so they bind in the same order as
        // their placeholders.
        val selection = filters.keys.joinToString(" AND ") { "$it = ?" }
        // An empty selection is passed as null, so the query has no WHERE clause and returns every
        // row, with an empty argument array.
        val cursor = db.query(
            "InAppRule", null, selection.ifEmpty { null },
            filters.values.map { it.toString() }.toTypedArray(), null, null, null
        )
        while (cursor.moveToNext()) {
            messages.add(InAppCampaign().apply {
                campaignId = cursor.getString(cursor.getColumnIndex("rule_id"))
                content.primaryRule.eventName = cursor.getString(cursor.getColumnIndex("event_name"))
                // event_id and frequency_type fall back to an empty string when the column is
                // NULL; the other text columns are assigned exactly as the cursor returns them.
                content.primaryRule.eventId = cursor.getString(cursor.getColumnIndex("event_id")) ?: ""
                content.primaryRule.eventPayload = cursor.getString(cursor.getColumnIndex("payload"))
                viewedCount = cursor.getInt(cursor.getColumnIndex("already_viewed_count"))
                frequencyType = cursor.getString(cursor.getColumnIndex("frequency_type")) ?: ""
                frequency = cursor.getInt(cursor.getColumnIndex("max_frequency"))
                // modified_date is stored as text by insert, so it is parsed back here. For
                // example, "1700" gives 1700L, while NULL or "abc" gives 0L.
                timestamp = cursor.getString(cursor.getColumnIndex("modified_date"))?.toLongOrNull() ?: 0L
            })
        }
        // The list holds values copied out of the cursor, so the cursor and database can be closed
        // before the list is returned.
        cursor.close()
        db.close()
        return messages
    }

    /**
     * Inserts or replaces the campaign's row, with [alreadyViewedCount] as its shown count.
     */
    @Synchronized
    fun saveMessage(smartechDBHelper: DatabaseHelper, message: InAppCampaign, alreadyViewedCount: Long) {
        val db = smartechDBHelper.writableDatabase
        insert(db, message, alreadyViewedCount)
        db.close()
    }

    /**
     * Writes every campaign through one opened database, using each campaign's own viewedCount as
     * its shown count, whereas saveMessage takes the count as a separate argument. An empty list
     * only opens and closes the database.
     */
    @Synchronized
    fun saveMessages(smartechDBHelper: DatabaseHelper, messages: ArrayList<InAppCampaign>) {
        val db = smartechDBHelper.writableDatabase
        for (message in messages) {
            insert(db, message, message.viewedCount.toLong())
        }
        db.close()
    }

    @Synchronized
    fun deleteMessage(smartechDBHelper: DatabaseHelper, messageId: String) {
        val db = smartechDBHelper.writableDatabase
        // Removes rows whose rule_id equals messageId; an unknown id deletes nothing and raises no
        // error.
        db.delete("InAppRule", "rule_id = ?", arrayOf(messageId))
        db.close()
    }

    @Synchronized
    fun clearMessages(smartechDBHelper: DatabaseHelper) {
        val db = smartechDBHelper.writableDatabase
        // Rows with any other frequency_type, or a NULL one, are left alone, so their shown counts
        // carry across the reset.
        db.delete("InAppRule", "frequency_type = ?", arrayOf("session"))
        db.close()
    }

    /**
     * Shared by both save methods; the caller opened the database and closes it afterwards.
     */
    private fun insert(db: SQLiteDatabase, message: InAppCampaign, alreadyViewedCount: Long) {
        val values = ContentValues().apply {
            put("rule_id", message.campaignId)
            put("event_name", message.content.primaryRule.eventName)
            put("event_id", message.content.primaryRule.eventId)
            put("payload", message.content.primaryRule.eventPayload)
            put("already_viewed_count", alreadyViewedCount)
            put("frequency_type", message.frequencyType)
            put("max_frequency", message.frequency)
            // The timestamp is written as a string, which getStoredMessages parses back with
            // toLongOrNull.
            put("modified_date", message.timestamp.toString())
        }
        // insertWithOnConflict returns -1 when the row could not be written; that case is only
        // logged and nothing is thrown to the caller.
        if (db.insertWithOnConflict("InAppRule", null, values, SQLiteDatabase.CONFLICT_REPLACE) == -1L) {
            NCLogger.e(tag, "in-app message insertion failed")
        }
    }
}
