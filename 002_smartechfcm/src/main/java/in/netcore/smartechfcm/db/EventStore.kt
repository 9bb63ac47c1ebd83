/*
 * Stores in-app events in the MultiEvents table and reads, trims and deletes them there. Every
 * public method opens the helper's writable database and closes it before it finishes. Because
 * each method is synchronized on the one shared instance, calls made through this store run one at
 * a time. Events are written by insertEvent. getStoredEvents looks rows up by event id or by name.
 * trimEvents finds the oldest row and hands its row id to deleteEvent, which works while
 * trimEvents still holds the lock because the monitor is reentrant.
 */
package `in`.netcore.smartechfcm.db

import android.content.ContentValues
import `in`.netcore.smartechfcm.model.Keys
import `in`.netcore.smartechfcm.inapp.model.InAppEvent
import `in`.netcore.smartechfcm.logger.NCLogger
import java.util.Locale

class EventStore private constructor() {

    companion object {
        @Volatile
        private var instance: EventStore? = null

        @JvmStatic
        fun obtainInstance(): EventStore {
            // The first unlocked read of the volatile field skips locking once the instance
            // exists. The second check inside the lock stops two racing threads from each creating
            // a store.
            return instance ?: synchronized(EventStore::class.java) {
                instance ?: createInstance().also { instance = it }
            }
        }

        private fun createInstance(): EventStore {
            return EventStore()
        }
    }

    private val tag = EventStore::class.java.simpleName

    @Synchronized
    fun insertEvent(smartechDBHelper: DatabaseHelper, smtEvents: InAppEvent) {

        val values = ContentValues()
        // Names are stored in lowercase for the default locale. getStoredEvents compares
        // event_name with the caller's value unchanged, so a name lookup matches only if the
        // caller also passes lowercase.
        values.put("event_name", smtEvents.eventName.lowercase(Locale.getDefault()))
        values.put("event_id", smtEvents.eventId)
        values.put("payload", smtEvents.payload)
        values.put("event_date", smtEvents.timestamp)

        val db = smartechDBHelper.writableDatabase

        val rowId = db?.insert("MultiEvents", null, values)
        if (rowId != null) {
            // SQLiteDatabase.insert returns -1 on failure instead of throwing, so a failed insert
            // is only logged and the caller is not told.
            if (rowId == -1L) {
                NCLogger.e(tag, "event insertion failed")

            }
        }

        db.close() // Closing database connection

    }


    /**
     * This method returns the stored event records.
     * @param smartechDBHelper The database helper.
     * @param payloadMap The payload map which contains information to query DB.
     * @return List of [InAppEvent].
     */
    @Synchronized
    fun getStoredEvents(
        smartechDBHelper: DatabaseHelper,
        payloadMap: HashMap<String, Any>
    ): List<InAppEvent> {
        val db = smartechDBHelper.writableDatabase

        val returnList: MutableList<InAppEvent> = mutableListOf()
        // A missing key becomes an empty string, and the branch below reads that as "not given".
        val eventId = payloadMap[Keys.eventIdKey]?.toString() ?: ""
        val eventName = payloadMap[Keys.eventNameKey]?.toString() ?: ""
        val eventTimeFrame = payloadMap[Keys.eventTimeKey]?.toString() ?: ""
        val selectQuery =
            if (eventId.trim().isNotEmpty() && eventId.toInt() > 0) {
                // select through event ID.
                "select * from MultiEvents where event_id = ${eventId}" +
                        " AND event_date >= $eventTimeFrame ORDER BY event_date DESC"
            } else {
                if (eventName.isNotEmpty()) {
                    // Select through event name.
                    "select * from MultiEvents where event_name = '${eventName}' " +
                            "AND event_date >= $eventTimeFrame ORDER BY event_date DESC"

                } else {
                    ""
                }
            }

        var queryString = ""
        var eventValue = ""
        // A positive event id takes priority over the name. For example, id "12" with name "buy"
        // queries event_id = "12", while id "0" with name "buy" queries by name. If both are
        // empty, the method returns an empty list without querying.
        if (eventId.isNotEmpty() && eventId.trim().toInt() > 0) {
            // select through event ID.
            queryString = "event_id =?"
            eventValue = eventId

        } else {
            if (eventName.isNotEmpty()) {
                // Select through event name.
                queryString = "event_name =?"
                eventValue = eventName
            } else {
                return returnList
            }
        }
        // The time frame is an inclusive lower bound on event_date, bound as the second argument
        // after the id or name.
        queryString += " and event_date >=?"

        val cursor = db?.query(
            "MultiEvents", null,
            queryString,
            arrayOf(eventValue, eventTimeFrame), null, null,
            "event_date DESC"
        )
        if (cursor != null) {
            // Only the first row is read, which is the newest because of the DESC order, so the
            // list never holds more than one record.
            if (cursor.moveToFirst()) {
                val record = InAppEvent()
                record.identity = cursor.getString(cursor.getColumnIndex("id"))
                record.eventId = cursor.getString(cursor.getColumnIndex("event_id"))
                record.eventName = cursor.getString(cursor.getColumnIndex("event_name"))
                record.timestamp = cursor.getLong(cursor.getColumnIndex("event_date")).toString()
                record.payload = cursor.getString(cursor.getColumnIndex("payload"))
                returnList.add(record)

            }
        }
        cursor?.close()

        db.close()
        return returnList
    }


    /**
     * Deletes the oldest record when there are more than the allowed count of records.
     * @param smartechDBHelper The database helper.
     * @param maxRecords Maximum allowed count of records.
     */
    @Synchronized
    fun trimEvents(smartechDBHelper: DatabaseHelper, maxRecords: Int) {
        val db = smartechDBHelper.writableDatabase

        val selectQuery =
            "select * from MultiEvents " +
                    "ORDER BY event_date ASC"
        val cursor = db?.query(
            "MultiEvents", null, null, null, null, null,
            "event_date ASC"
        )

        if (cursor != null) {
            // At most one row is deleted per call, and only when the count is above the limit. For
            // example, with maxRecords 50 and 52 rows, the oldest row goes and 51 remain.
            if (cursor.count > maxRecords) {
                if (cursor.moveToFirst()) {
                    deleteEvent(
                        smartechDBHelper,
                        cursor.getString(cursor.getColumnIndex("id"))
                    )
                }
            }
        }
        cursor?.close()

        db.close()
    }


    /**
     * This method deletes a particular event record.
     * @param smartechDBHelper The DB helper.
     * @param eventId The record ID
     */
    @Synchronized
    @JvmName("deleteEventJV")
    fun deleteEvent(smartechDBHelper: DatabaseHelper, eventId: String): Int? {
        val db = smartechDBHelper.writableDatabase

        // The argument is matched against the row's id column, not event_id. The result is the
        // number of rows deleted, or null when no database was returned.
        val deleteCount = db?.delete(
            "MultiEvents",
            "id =?",
            arrayOf(eventId)
        )

        db.close() // Closing database connection

        return deleteCount
    }


}
