/*
 * Builds the parts of recommendation traffic that come from stored preferences: a cache URL, a
 * base request body and a token object. Each function reads NetcorePrefs at call time, so the
 * values follow whatever the preferences hold then. The body and token objects seed the request
 * JSON and query JSON that BoxxRequestBuilder assembles.
 */
package `in`.netcore.smartechfcm.boxx.request

import android.content.Context
import android.text.TextUtils
import `in`.netcore.smartechfcm.prefs.NetcorePrefs
import `in`.netcore.smartechfcm.util.UrlBuilder
import `in`.netcore.smartechfcm.util.Utils
import `in`.netcore.smartechfcm.logger.NCLogger
import org.json.JSONException
import org.json.JSONObject

object BoxxCacheRequests {

    private val TAG = BoxxCacheRequests::class.java.simpleName


    @JvmStatic
    fun buildCacheUrl(context: Context?): String {
        val netcorePrefs = NetcorePrefs.getInstance(context)
        val paramMap = HashMap<String, String>().apply {
            this["smt_asset_id"] = netcorePrefs.appId
            this["boxx_token"] = netcorePrefs.pushId.toString()
            this["method"] = "init_transactions"
            val customerId = netcorePrefs.identity
            // The customer parameter is added only for a non-empty identity; a null or empty
            // identity leaves it out.
            customerId?.let {
                if (!TextUtils.isEmpty(it))
                    this["customer"] = it
            }
        }

        return UrlBuilder.buildUrlWithQuery(
            "https://recommendation-api.example/",
            "cache_transaction",
            paramMap
        )
    }

    fun buildCacheBody(context: Context?): JSONObject {
        val body = JSONObject()
        val netcorePrefs = NetcorePrefs.getInstance(context)

        // A JSONException is logged, and the body is still returned with whatever keys were set
        // before it.
        try {
            with(body) {
                put("smt_asset_id", netcorePrefs.appId)
                put("useCache", 1)
            }
        } catch (e: JSONException) {
            NCLogger.e(TAG, Utils.getStackTrace(e))
        }

        return body
    }

    fun buildTokenJson(context: Context?): JSONObject {
        val tokenJson = JSONObject()
        val netcorePrefs = NetcorePrefs.getInstance(context)
        try {
            // userid is added only for a non-empty identity, the same rule the cache URL uses for
            // customer.
            tokenJson.put("boxx_token_id", netcorePrefs.pushId)
            netcorePrefs.identity?.let {
                if(!TextUtils.isEmpty(it))
                    tokenJson.put("userid", it)
            }
        } catch (e: JSONException) {
            NCLogger.e(TAG, Utils.getStackTrace(e))
        }
        return tokenJson
    }
}
