/*
 * Callback that receives a recommendation response, which may be null.
 */
package `in`.netcore.smartechfcm.boxx.model

interface SMTBoxxResponseListener {
    fun onResponse(smtBoxxResponse: SMTBoxxResponse?)
}
