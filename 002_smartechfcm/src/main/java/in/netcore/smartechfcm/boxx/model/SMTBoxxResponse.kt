/*
 * Carries a response's code, message and raw data string.
 */
package `in`.netcore.smartechfcm.boxx.model

class SMTBoxxResponse(val responseCode: Int, val responseMessage: String, val responseData: String)
