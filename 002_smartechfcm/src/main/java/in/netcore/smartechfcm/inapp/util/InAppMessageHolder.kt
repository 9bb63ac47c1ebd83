/*
 * Holds a mutable list of in-app campaigns that starts as null.
 */
package `in`.netcore.smartechfcm.inapp.util

import `in`.netcore.smartechfcm.inapp.model.InAppCampaign

class InAppMessageHolder {
    var inAppMessages: ArrayList<InAppCampaign>? = null
}
