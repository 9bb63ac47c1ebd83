/*
 * Groups the in-app enums: launch event labels, which are matched against rule names, and display
 * styles keyed by an integer value.
 */
package `in`.netcore.smartechfcm.inapp

internal class InAppTypes {

    enum class LaunchEvent(val label: String) {
        APP_LAUNCH("app launch"),
        FIRST_APP_LAUNCH("first app launch");
    }

    enum class DisplayStyle(val value: Int) {
        STICKY_HEADER(1),
        STICKY_FOOTER(2),
        INTERSTITIAL(3),
        HALF_INTERSTIAL(4),
        FULL_SCREEN(5)
    }
}
