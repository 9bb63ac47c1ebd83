/*
 * Five public fetch methods each tag an SMTBoxxRequest with a RequestType and hand it to execute.
 * execute checks the query, lets BoxxRequestBuilder turn the request into a JSON payload for that
 * type, and starts an HttpRequestThread that POSTs it to a fixed endpoint. The listener travels
 * with the thread, so results arrive asynchronously. Requests rejected here are only logged and
 * never reach the listener.
 */
package `in`.netcore.smartechfcm.boxx

import android.content.Context
import `in`.netcore.smartechfcm.boxx.http.HttpRequestThread
import `in`.netcore.smartechfcm.boxx.request.BoxxRequestBuilder
import `in`.netcore.smartechfcm.boxx.model.RequestType
import `in`.netcore.smartechfcm.boxx.model.SMTBoxxRequest
import `in`.netcore.smartechfcm.boxx.model.SMTBoxxResponseListener
import `in`.netcore.smartechfcm.network.HttpMethod
import `in`.netcore.smartechfcm.util.Utils
import `in`.netcore.smartechfcm.logger.NCLogger
import org.json.JSONObject

object BoxxApi {

    private val TAG = BoxxApi::class.java.simpleName

    @JvmStatic
    fun fetchBoxx(context: Context, smtBoxxRequest: SMTBoxxRequest,
                  listener: SMTBoxxResponseListener?) {

        execute(context, RequestType.BOXX, smtBoxxRequest, listener)
    }

    @JvmStatic
    fun fetchBestSeller(context: Context, smtBoxxRequest: SMTBoxxRequest,
                  listener: SMTBoxxResponseListener?) {

        execute(context, RequestType.BEST_SELLER, smtBoxxRequest, listener)
    }

    @JvmStatic
    fun fetchTrending(context: Context, smtBoxxRequest: SMTBoxxRequest,
                        listener: SMTBoxxResponseListener?) {

        execute(context, RequestType.TRENDING, smtBoxxRequest, listener)
    }

    @JvmStatic
    fun fetchRecentlyViewed(context: Context, smtBoxxRequest: SMTBoxxRequest,
                        listener: SMTBoxxResponseListener?) {

        execute(context, RequestType.RECENTLY_VIEWED, smtBoxxRequest, listener)
    }

    @JvmStatic
    fun fetchNewProducts(context: Context, smtBoxxRequest: SMTBoxxRequest,
                            listener: SMTBoxxResponseListener?) {

        execute(context, RequestType.NEW_PRODUCTS, smtBoxxRequest, listener)
    }

    private fun execute(context: Context, requestType: RequestType, request: SMTBoxxRequest,
                        listener: SMTBoxxResponseListener?) {

        try {
            val query = request.query
            // A missing query stops the call with a log entry only; the listener gets no callback.
            if(query == null) {
                NCLogger.e(TAG," Boxx request query is not set.")
                return
            }
            // A num of 50 is accepted and 51 is rejected, again without notifying the listener.
            if(query.num > 50) {
                NCLogger.e(TAG," Value of num in boxx request query " +
                        "cannot exceed 50.")
                return
            }
            // The when has no else branch, so it must cover every RequestType value; each type
            // picks its own builder.
            val payload: JSONObject? = when(requestType) {
                RequestType.BOXX -> BoxxRequestBuilder.buildBoxxRequest(context, request)
                RequestType.BEST_SELLER -> BoxxRequestBuilder.buildBestSellerRequest(context, request)
                RequestType.TRENDING -> BoxxRequestBuilder.buildTrendingRequest(context, request)
                RequestType.NEW_PRODUCTS -> BoxxRequestBuilder.buildNewProductsRequest(context, request)
                RequestType.RECENTLY_VIEWED -> BoxxRequestBuilder.buildRecentlyViewedRequest(context, request)
            }

            // A null payload means nothing is sent and the listener is not called.
            payload?.let {
                HttpRequestThread(HttpMethod.POST,
                        "https://recommendations.example/",
                        payload, listener).start()
            }
        }
        catch (e: Exception) {
            // Exceptions from the builders or from starting the thread are logged and swallowed,
            // with no listener callback.
            NCLogger.e(TAG, Utils.getStackTrace(e))
        }
    }
}
