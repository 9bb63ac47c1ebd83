/*
 * One callback method; its payload map may arrive null, so an implementation must check it before
 * use.
 */
package `in`.netcore.smartechfcm.inapp

/**
 * Set by the app (Smartech.setInAppCustomHTMLListener) to receive the custom data an in-app page
 * passes with a click, instead of the library opening the clicked link.
 */
interface InAppCustomHTMLListener {
    fun customHTMLCallback(payload: HashMap<String, Any>?)
}
