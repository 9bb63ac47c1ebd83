/*
 * Plain mutable holder for one in-app event's identifiers, name, time, payload and retry counter.
 */
package `in`.netcore.smartechfcm.inapp.model

/**
 * Every lateinit field throws if read before assignment; only retryCount has a default.
 */
class InAppEvent {
    lateinit var eventId: String
    lateinit var eventName: String
    lateinit var timestamp: String
    lateinit var identity: String
    lateinit var payload: String
    var retryCount: Int = 0
}
