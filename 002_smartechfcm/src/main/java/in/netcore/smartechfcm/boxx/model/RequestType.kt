/*
 * Names each recommendation kind and the string sent as rec_type.
 */
package `in`.netcore.smartechfcm.boxx.model

enum class RequestType(val value: String) {
    BOXX("boxx"),
    BEST_SELLER("best_seller"),
    TRENDING("trending"),
    RECENTLY_VIEWED("recently_viewed"),
    NEW_PRODUCTS("new_products")
}
