/*
 * Declares how in-app campaign events are recorded at a trigger point, and how recording is
 * switched on or off.
 */
package `in`.netcore.smartechfcm.inapp

import `in`.netcore.smartechfcm.inapp.model.InAppCampaign

internal interface InAppRecorder {
    fun recordInAppEvent(
        triggerPoint: Int,
        campaign: InAppCampaign,
        actionType: String? = null,
    )
    fun setEnabled(enable: Boolean)
}
