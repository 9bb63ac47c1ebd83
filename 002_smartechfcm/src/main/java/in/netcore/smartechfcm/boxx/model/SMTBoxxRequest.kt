/*
 * Holds an optional locale and query for one recommendation request.
 */
package `in`.netcore.smartechfcm.boxx.model

class SMTBoxxRequest {
    var locale: String? = null
    var query: SMTBoxxRequestQuery? = null
}
