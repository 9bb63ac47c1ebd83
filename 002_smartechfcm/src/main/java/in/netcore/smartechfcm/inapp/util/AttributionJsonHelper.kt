/*
 * Converts org.json trees into Kotlin maps and lists, rewrites key case throughout a JSON tree,
 * and saves attribution parameters to NetcorePrefs. objectToMap and arrayToList call each other to
 * unwrap nested values, and changeKeyCase and changeArrayKeyCase recurse the same way but build
 * new org.json values. saveAttribution first lets isAttributionChanged reconcile the stored
 * identity and strip its key from the map, and only then serialises what remains.
 */
package `in`.netcore.smartechfcm.inapp.util

import android.content.Context
import `in`.netcore.smartechfcm.model.Keys
import `in`.netcore.smartechfcm.logger.NCLogger
import `in`.netcore.smartechfcm.prefs.NetcorePrefs
import `in`.netcore.smartechfcm.util.Utils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

object AttributionJsonHelper {

    private val logTag = AttributionJsonHelper::class.java.simpleName

    /**
     * Any type other than JSONObject or String gives null. Invalid JSON text makes the JSONObject
     * constructor throw JSONException, which is not caught here. Example: {"a":[1,{"b":2}]}
     * becomes a map with a -> [1, {b=2}].
     */
    fun jsonToMap(json: Any): HashMap<String, Any>? {
        return if (json is JSONObject) {
            nullSafeToMap(json)
        } else if (json is String) {
            nullSafeToMap(JSONObject(json))
        } else {
            null
        }
    }

    private fun nullSafeToMap(jsonObject: JSONObject): HashMap<String, Any> {
        return if (jsonObject != JSONObject.NULL) {
            objectToMap(jsonObject)
        } else {
            HashMap()
        }
    }

    private fun objectToMap(jsonObject: JSONObject): HashMap<String, Any> {
        val map = HashMap<String, Any>()
        val keysItr = jsonObject.keys()

        while (keysItr.hasNext()) {
            val key = keysItr.next() as String
            // A JSON null comes back as the JSONObject.NULL sentinel, which is stored unchanged.
            var value = jsonObject.get(key)
            if (value is JSONArray) {
                value = arrayToList(value)
            } else if (value is JSONObject) {
                value = objectToMap(value)
            }
            map[key] = value
        }
        return map
    }

    private fun arrayToList(array: JSONArray): List<*> {
        val list = ArrayList<Any>()
        for (i in 0 until array.length()) {
            var value = array.get(i)
            if (value is JSONArray) {
                value = arrayToList(value)
            } else if (value is JSONObject) {
                value = objectToMap(value)
            }
            list.add(value)
        }
        return list
    }

    /**
     * Returns the map it was given, with the identity entry removed, even when saving fails and
     * the exception is only logged.
     */
    fun saveAttribution(
        context: Context,
        attributionMap: HashMap<String, String> = HashMap()
    ): HashMap<String, String> {
        try {
            val isChange = isAttributionChanged(context, attributionMap)
            NCLogger.v(logTag, "Drop Attribute is -----> $isChange")

            val stringValues = JSONObject(attributionMap).toString()
            // Parameters are written unless the stored and incoming identities are both non-empty
            // and differ; in that case the earlier saved parameters stay.
            if (!isChange) {
                NCLogger.v(logTag, "Attribute is  not same")
                NetcorePrefs.getInstance(context).setAttributionParams(stringValues)
            } else {
                NCLogger.v(logTag, "Attribute is  same")
            }
        } catch (e: Exception) {
            NCLogger.e(logTag, "Error while fetching attribution param : $e")
        }
        return attributionMap
    }

    /**
     * Stores the reconciled identity, removes the identity entry from [map]
     * and tells whether the stored identity differs from the one in [map].
     */
    private fun isAttributionChanged(context: Context, map: HashMap<String, String>): Boolean {
        var isChange = false
        val instanceNetcorePrefs = NetcorePrefs.getInstance(context)

        // Only the incoming identity is lowercased, with the device locale, before comparing.
        val stmIdentity = map[Keys.stmIdentityKey]?.lowercase(Locale.getDefault()) ?: ""
        var identity = if (instanceNetcorePrefs.identity.isNotEmpty()) {
            instanceNetcorePrefs.identity!!
        } else {
            ""
        }

        // Traced: stored "a" with incoming "" keeps "a" and returns false; stored "" with incoming
        // "B" stores "b" and returns false; stored "a" with incoming "b" keeps "a" and returns
        // true.
        if (identity == stmIdentity)
        else if (identity.isNotEmpty() && stmIdentity.isEmpty()) {
            map.remove(Keys.stmIdentityKey)
            instanceNetcorePrefs.identity = identity
            return isChange
        } else if (identity.isEmpty() && stmIdentity.isNotEmpty()) {
            map.remove(Keys.stmIdentityKey)
            identity = stmIdentity
            instanceNetcorePrefs.identity = identity
            return isChange
        } else if (identity != stmIdentity) {
            isChange = true
        } else {
            identity = ""
        }
        // Reached by the equal and conflicting cases; both write back the stored identity, so a
        // conflicting incoming one is dropped.
        map.remove(Keys.stmIdentityKey)
        instanceNetcorePrefs.identity = identity
        return isChange
    }

    /**
     * Shallow copy: nested values stay JSONObject or JSONArray. If iteration throws, the entries
     * read so far are returned.
     */
    fun jsonObjectToHashMap(jsonObject: JSONObject): HashMap<String, Any> {
        val hash = HashMap<String, Any>()
        try {
            val keys = jsonObject.keys()
            while (keys.hasNext()) {
                val key = keys.next() as String
                val value = jsonObject.get(key)
                hash[key] = value
            }
        } catch (e: Exception) {
            NCLogger.e(logTag, Utils.getStackTrace(e))
        }
        return hash
    }

    /**
     * Builds a new object and leaves the input untouched. Keys differing only in case, such as Id
     * and ID, collapse into one, and the last one iterated wins.
     */
    fun changeKeyCase(jsonObject: JSONObject, isLowerCase: Boolean): JSONObject {
        val modifiedJsonObject = JSONObject()

        val keysItr = jsonObject.keys()

        while (keysItr.hasNext()) {
            val key = keysItr.next() as String
            // Stays null if reading throws; org.json's put with null removes the key instead of
            // storing it.
            var value: Any? = null
            try {
                value = jsonObject[key]
                when (value) {
                    is JSONArray -> {
                        value = changeArrayKeyCase(value, isLowerCase)
                    }

                    is JSONObject -> {
                        value = changeKeyCase(value, isLowerCase)
                    }

                    else -> {
                        value = jsonObject[key]
                    }
                }

            } catch (ignore: JSONException) {
            }

            val modifiedKey =
                if (isLowerCase) key.lowercase(Locale.getDefault()) else key.uppercase(Locale.getDefault())

            modifiedJsonObject.put(modifiedKey, value)
        }
        return modifiedJsonObject
    }

    /**
     * Keeps array order, changing key case only inside nested objects; other elements are copied
     * as they are.
     */
    private fun changeArrayKeyCase(jsonArray: JSONArray, isLowerCase: Boolean): JSONArray? {
        val modifiedJsonArray = JSONArray()

        val itr = 0 until jsonArray.length()
        for (i in itr) {
            val value = jsonArray.get(i)
            when (value) {
                is JSONArray -> {
                    modifiedJsonArray.put(changeArrayKeyCase(value, isLowerCase))
                }

                is JSONObject -> {
                    modifiedJsonArray.put(changeKeyCase(value, isLowerCase))
                }

                else -> {
                    modifiedJsonArray.put(jsonArray.get(i))
                }
            }
        }
        return modifiedJsonArray
    }
}
