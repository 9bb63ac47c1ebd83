package `in`.netcore.smartechfcm.inapp.model

/**
 * Every lateinit field throws if read before assignment; only retryCount has a default.
 */
internal class EventRecord {
    lateinit var eventId: String
    lateinit var eventName: String
    lateinit var eventDate: String
    lateinit var identity: String
    lateinit var eventPayload: String
    var retryCount: Int = 0
}
