/*
 * Describes the query part of a recommendation request as a read-only snapshot. Callers set the
 * Builder's mutable fields and then call build(), which copies each value into the query's
 * properties once.
 */
package `in`.netcore.smartechfcm.boxx.model

import org.json.JSONObject

class SMTBoxxRequestQuery private constructor(builder: Builder) {
    val relatedActionType: String? = builder.relatedActionType
    val relatedProducts: Array<String>? = builder.relatedProducts
    val exclude: Array<String>? = builder.exclude
    val dontRepeatTransactionTypes: Array<String>? = builder.dontRepeatTransactionTypes
    val itemFilters: JSONObject? = builder.itemFilters
    val context: JSONObject? = builder.context
    val getProductProperties: Boolean = builder.getProductProperties
    val getProductLikedDislikedStatus: Boolean = builder.getProductLikedDislikedStatus
    val getProductAliases: Boolean = builder.getProductAliases
    val num: Int = builder.num
    val offset: Int = builder.offset
    val extras: HashMap<String, Any>? = builder.extras

    /**
     * By default every array and JSON part is null and every flag is false. A null part and a
     * false flag each add no key to the query JSON.
     */
    class Builder {
        var relatedActionType: String? = null
        var relatedProducts: Array<String>? = null
        var exclude: Array<String>? = null
        var dontRepeatTransactionTypes: Array<String>? = null
        var itemFilters: JSONObject? = null
        var context: JSONObject? = null
        var getProductProperties: Boolean = false
        var getProductLikedDislikedStatus: Boolean = false
        var getProductAliases: Boolean = false
        /**
         * num is always written to the query JSON, even when it is 0, while offset is written only
         * when it is above 0.
         */
        var num: Int = 0
        var offset: Int = 0
        var extras: HashMap<String, Any>? = null

        fun build(): SMTBoxxRequestQuery {
            return SMTBoxxRequestQuery(this)
        }
    }
}
