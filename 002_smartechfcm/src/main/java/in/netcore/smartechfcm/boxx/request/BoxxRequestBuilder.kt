/*
 * Turns an SMTBoxxRequest into the JSON body sent for one recommendation type. Each public
 * function passes its type to buildTypedRequest. That function starts from the cache body, which
 * holds the asset id and useCache, and adds the locale. It then swaps the query for the JSON built
 * by buildQueryJson and adds rec_type. The query JSON starts from the token object, so it carries
 * the token id and any user id beside the caller's query fields.
 */
package `in`.netcore.smartechfcm.boxx.request

import android.content.Context
import android.text.TextUtils
import `in`.netcore.smartechfcm.boxx.model.RequestType
import `in`.netcore.smartechfcm.boxx.model.SMTBoxxRequest
import `in`.netcore.smartechfcm.boxx.model.SMTBoxxRequestQuery
import org.json.JSONArray
import org.json.JSONObject

object BoxxRequestBuilder {

    fun buildBoxxRequest(context: Context, boxxRequest: SMTBoxxRequest?): JSONObject? {
        return buildTypedRequest(context, boxxRequest, RequestType.BOXX)
    }

    fun buildBestSellerRequest(context: Context, bestSellerRequest: SMTBoxxRequest?): JSONObject? {
        return buildTypedRequest(context, bestSellerRequest, RequestType.BEST_SELLER)
    }

    fun buildTrendingRequest(context: Context, trendingRequest: SMTBoxxRequest?): JSONObject? {
        return buildTypedRequest(context, trendingRequest, RequestType.TRENDING)
    }

    fun buildNewProductsRequest(context: Context, trendingRequest: SMTBoxxRequest?): JSONObject? {
        return buildTypedRequest(context, trendingRequest, RequestType.NEW_PRODUCTS)
    }

    fun buildRecentlyViewedRequest(context: Context, boxxRequest: SMTBoxxRequest?): JSONObject? {
        return buildTypedRequest(context, boxxRequest, RequestType.RECENTLY_VIEWED)
    }

    /**
     * A null query returns null, so the caller then leaves out both query and rec_type.
     */
    private fun buildQueryJson(context: Context, queryObject: SMTBoxxRequestQuery?): JSONObject? {
        queryObject ?: return null

        val queryJson = BoxxCacheRequests.buildTokenJson(context)
        val itemFilters = queryObject.itemFilters
        val relatedProducts = queryObject.relatedProducts
        val contextJson = queryObject.context
        val isGetProductProperties = queryObject.getProductProperties
        val num = queryObject.num
        val offset = queryObject.offset
        val relatedActionType = queryObject.relatedActionType
        val exclude = queryObject.exclude
        val dontRepeatTransactionTypes = queryObject.dontRepeatTransactionTypes
        val isGetProductLikedDislikedStatus = queryObject.getProductLikedDislikedStatus
        val isGetProductAliases = queryObject.getProductAliases
        val extras = queryObject.extras

        // Each string array is copied item by item into a JSONArray, and a null array stays null.
        val relatedProductsJSONArray = relatedProducts?.let {
            JSONArray().apply {
                for (product in it)
                    put(product)
            }
        }

        val excludeJSONArray = exclude?.let {
            JSONArray().apply {
                for (productId in it)
                    put(productId)
            }
        }

        val dontRepeatArray = dontRepeatTransactionTypes?.let {
            JSONArray().apply {
                for (transactionTypes in it)
                    put(transactionTypes)
            }
        }

        with(queryJson) {
            put("num", num)
            itemFilters?.let { put("item_filters", it) }
            // Unlike the other optional parts, this is put even when null, and org.json's put then
            // removes the key instead of storing null.
            put("related_products", relatedProductsJSONArray)
            contextJson?.let { put("context", it) }
            if (isGetProductProperties) put(
                "get_product_properties",
                1
            )
            // With paging, num_out_of is num plus offset: num 10 and offset 20 send offset 20 and
            // num_out_of 30.
            if (offset > 0) {
                put("offset", offset)
                put("num_out_of", num + offset)
            }
            // related_action_type is left out when it is null or empty.
            if (!TextUtils.isEmpty(relatedActionType))
                put("related_action_type", relatedActionType)
            excludeJSONArray?.let { put("exclude", it) }
            dontRepeatArray?.let { put("dont_repeat_transaction_types", it) }
            if (isGetProductLikedDislikedStatus) put(
                "get_product_liked_disliked_status",
                1
            )
            if (isGetProductAliases) put(
                "get_product_aliases",
                1
            )
            // Extras go in last as top-level keys, so a key such as num or boxx_token_id in extras
            // overwrites the value set above.
            extras?.let {
                extras.keys.forEach { key ->
                    put(key, extras[key])
                }
            }
        }

        return queryJson
    }

    private fun buildRequestJson(context: Context, boxxRequest: SMTBoxxRequest?): JSONObject? {
        boxxRequest ?: return null
        // The locale is added only when set. The raw query object put here is replaced with its
        // JSON form by buildTypedRequest.
        return with(BoxxCacheRequests.buildCacheBody(context)) {
            boxxRequest.locale?.let { put("locale", it) }
            boxxRequest.query?.let { put("query", it) }
            this
        }
    }

    /**
     * Shared by every public builder; only the rec_type value differs between them.
     */
    private fun buildTypedRequest(
        context: Context,
        boxxRequest: SMTBoxxRequest?,
        requestType: RequestType
    ): JSONObject? {
        // A null request gives null rather than an empty body.
        boxxRequest ?: return null

        return buildRequestJson(context, boxxRequest)?.apply {

            // The query object is replaced by its JSON form, tagged with the recommendation type
            buildQueryJson(context, boxxRequest.query)?.let {
                put("query", it)
                put("rec_type", requestType.value)
            }
        }
    }

}
