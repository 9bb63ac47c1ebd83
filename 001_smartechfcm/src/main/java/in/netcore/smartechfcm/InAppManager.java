/*
 * Decides, each time an activity resumes, whether to show an in-app message, and shows it as a
 * WebView inside a popup window. onActivityStart marks the app as resumed and rolls the session
 * over after an hour. On a fresh session it starts RuleFetchTask, which downloads the user's rule
 * list, flattens each rule into a map of strings and saves the map to SdkPreferences. After 100 ms
 * it tries the saved rules, highest id first, by event type or by event name; the first rule that
 * passes the date, audience, wait time, day and time, control group and frequency checks is shown
 * through postShowPopup. Most flags are static and shared, the instance is held only weakly, and
 * frequency counters persist in the default SharedPreferences under "InAppHash".
 */
package in.netcore.smartechfcm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;

import com.google.gson.Gson;

import in.netcore.smartechfcm.inapp.InAppUtils;
import in.netcore.smartechfcm.utils.CommonUtils;
import in.netcore.smartechfcm.utils.EndpointUrls;
import in.netcore.smartechfcm.utils.SdkPreferences;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/* Class that receives all the life cycle callbacks and
 * decides whether to show the FullScreen In-app or not;
 */

public class InAppManager {



    /**
     * Written only through setActivityResumed: true in onActivityStart, false in onActivityPaused.
     * clearStaleActivity reads it so a remembered activity is dropped only while nothing has
     * resumed since the pause.
     */
    private static boolean activityResumed = false;

    // whether an activity is currently resumed
    private static boolean isActivityResumed(){
        return activityResumed;
    }
    // called when any activity is paused/resumed
    static void setActivityResumed(boolean resumed){
        activityResumed = resumed;
    }

    /**
     * Created once on the main looper when the class loads. onActivityPaused posts through this
     * single handler so that removeCallbacks can cancel the expiry check posted by the previous
     * pause.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Starts true so the first resume can evaluate rules saved by an earlier run. The fetch sets
     * it false when the server gives nothing or "[]", and true when a list arrives. Because the
     * fetch runs in the background, its value only affects later resumes, not the resume that
     * started it.
     */
    private static boolean rulesAvailable = true;
    private static boolean getRulesAvailable(){
        return rulesAvailable;
    }
    private static void setRulesAvailable(boolean rulesAvailable){
        InAppManager.rulesAvailable = rulesAvailable;
    }

    /**
     * Passed to the InAppUtils filter matchers when a rule's audience is "new"; null until
     * setUserIdentity is called.
     */
    private static String userIdentity;
    /**
     * Compared with each rule's numeric eventList in evaluateEventRules. When it is 20 and a
     * rule's eventList equals it, hasEventRule is cleared, so later resumes skip evaluation unless
     * campaignEnabled is set.
     */
    private static int eventType = 0;

    /**
     * Together with campaignEnabled, decides whether onActivityStart schedules any evaluation;
     * when both are false no rule is evaluated, even if rules are saved.
     */
    private static boolean hasEventRule;
    private static boolean campaignEnabled = false;


    /**
     * True means the next resume should fetch the rule list. It starts true, is cleared in
     * onPostExecute after a fetch that produced a rule map, and refreshSessionState sets it back
     * once an hour has passed since lastSessionTime.
     */
    private static boolean sessionFresh = true;

    /**
     * Compared case-insensitively with each rule's "eventName" in evaluateNamedRules. Stored rules
     * always carry an eventName, "" when the server sent none, so the default "" matches every
     * rule without an event name.
     */
    private static String eventName = "";

    /**
     * Maps each rule id string to a flat map of string options, built by the fetch task's
     * background step and serialized to preferences by onPostExecute. Null marks a failed fetch,
     * so the previously saved rules are kept.
     */
    private HashMap<String,HashMap> ruleMap;

    /**
     * Set on every pause; clearStaleActivity measures its 30 minute gap from this value.
     */
    private long lastPauseTime;
    /**
     * Checked only in showInAppPopup. Clearing it stops the display, but rules are still
     * evaluated, control-group events tracked and frequency counters spent.
     */
    private static boolean inAppEnabled = true;

    /**
     * Per-rule scratch result: false when the rule's spentTime is positive and fewer milliseconds
     * than that have passed since lastEventTime. Example: spentTime 5000 with the last event 3000
     * ms ago gives false.
     */
    private static boolean spentTimeMet = true;

    /**
     * Scratch results reset for every rule in the evaluation loops. After a loop they hold the
     * last examined rule's outcome, and userMatched may have been overwritten by the control-group
     * check.
     */
    private static boolean userMatched = false;
    private static boolean campaignMatched = false;

    // whether the rules have been fetched from server or not
    private static boolean rulesFetched = false;
    // variables for in-app frequency
    private HashMap<Integer, ArrayList> frequencyCache;
    // variables for control group
    private static HashMap<Integer, Integer> randomGroups = new HashMap<>();
    /**
     * 1 when the last control-group check drew a group below the rule's controlGroup value, else
     * 0. It is only set for rules with a nonzero controlGroup.
     */
    public static int controlGroupHit = 0;
    /**
     * Set by checkControlGroup for the rule just checked. The evaluators read it to send the
     * control-group tracking event when a rule is held back.
     */
    public static boolean controlGroupEnabled = false;
    /**
     * Id of the last rule with a nonzero control group that checkControlGroup examined.
     */
    public static int lastRuleId = 0;
    /**
     * checkAndMarkShown uses this list to report whether a rule id was seen before; the fetch task
     * replaces it with an empty list for each new download.
     */
    private static List<Integer> shownRuleIds = new ArrayList<>();

    /**
     * The popup currently referenced, if any. showInAppPopup assigns it. The close bridge, a page
     * load with a foreign title, or a pause dismisses it and sets it back to null.
     */
    private PopupWindow popupWindow;
    // application context
    private final Context context;
    // weak reference to create a singleton instance
    private static transient Reference<InAppManager> instance = null;
    // timestamps for saving last session and last tracked event
    private static long lastEventTime;
    /**
     * Start of the current session window; refreshSessionState compares the clock against it for
     * the one-hour rollover.
     */
    private long lastSessionTime;

    static int ruleCount = 0;
    // weak reference to the currently active activity
    private static WeakReference<Activity> currentActivity = null;
    /**
     * Twelve-digit yyMMddHHmmss timestamps carry the current time and the window ends through the
     * frequency code, where they are compared and parsed. All callers reach it from the evaluation
     * posted to the main thread.
     */
    private SimpleDateFormat compactDateFormat = new SimpleDateFormat(
            "yyMMddHHmmss", Locale.ENGLISH);
    /**
     * Keeps only the day part of a compact timestamp when building the "day" frequency window.
     */
    private SimpleDateFormat dayDateFormat = new SimpleDateFormat(
            "yyMMdd", Locale.ENGLISH);
    /**
     * Parses a rule's converted toDate for the "campaign" frequency window, using the same pattern
     * the evaluators parse dates with.
     */
    private SimpleDateFormat displayDateFormat = new SimpleDateFormat(
            "dd-MM-yyyy HH:mm:ss", Locale.ENGLISH);


    // Set the currently active activity
    static void setCurrentActivity(Activity activity){
        // Holds the activity weakly, so a remembered activity can still be collected after it is
        // destroyed; passing null forgets it.
        currentActivity = (activity == null)? null : new WeakReference<Activity>(activity);
    }
    // get currently active activity
    static Activity getCurrentActivity(){
        // Returns null both when no activity was set and when the remembered one has been
        // collected.
        return (currentActivity == null) ? null : currentActivity.get();
    }

    // Private constructor to prevent externally creating objects
    private InAppManager(Context context){
        // getInstance always passes the application context, so the manager does not keep an
        // activity alive.
        this.context = context;
    }


    /* return context */
    Context getContext(){
        return context;
    }


    // returns an instance of this class
    public static InAppManager getInstance(Context context){
        // Locking on the class stops two threads from each creating an instance. Because the
        // instance is held only weakly, a call after it was collected builds a new one. The new
        // instance starts without the old popupWindow, ruleMap or lastSessionTime, while the
        // static flags keep their values.
        synchronized (InAppManager.class){
            // A new instance is built on the first call, or when the previous one was collected
            // and a context is at hand.
            if(instance == null || (instance.get() == null && context != null)) {
                InAppManager inst = new InAppManager(context.getApplicationContext());
                instance = new WeakReference<>(inst);
            }
            return instance.get();
        }
    }

    private static Handler getMainHandler(){
        return mainHandler;
    }

    /**
     * Returns 1 when the id was already recorded, and 0 on first sight after recording it.
     * Example: two calls with 7 give 0, then 1.
     */
    public static int checkAndMarkShown(int ruleID) {
        if(shownRuleIds.contains(ruleID))
            return 1;
        shownRuleIds.add(ruleID);
        return 0;
    }

    /**
     * Uses the label resource when one is set (labelRes nonzero) and otherwise falls back to the
     * literal label.
     */
    public static String getAppName(Context ctx) {
        ApplicationInfo applicationInfo = ctx.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : ctx.getString(stringId);
    }

    /** Records the session start and the last
     * tracked event timestamp. */
    void recordSessionTime(){
        // Both timestamps take the current time. lastEventTime is the base of every rule's
        // spentTime check, and lastSessionTime is the base of the hourly session refresh.
        lastSessionTime = System.currentTimeMillis();
        lastEventTime = System.currentTimeMillis();
    }

    // start popUp on ui thread
    private void postShowPopup(final Activity activity, final int whereTo, final JSONObject rule) {
        // Posts through the application context's main looper, so the popup is always built on the
        // UI thread wherever this is called from.
        new Handler( context.getMainLooper() ).post( new Runnable() {

            @Override
            public void run() {
                showInAppPopup(activity,whereTo,rule);
            }
        } );
    }

    /* Method to display InApp rule on screen */
    private void showInAppPopup(final Activity activity, final int whereTo , final JSONObject rule){

        // When in-app display is disabled nothing is built, even though checkFrequency has already
        // counted this rule.
        if(getInAppEnabled()){
            try {
                int infoFlag = 1;
                WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
                // Built with the activity rather than the application context, because it is
                // placed in a popup over that activity.
                final WebView view = new WebView(activity);
                // JavaScript, DOM storage and automatic window opening are turned on because the
                // in-app page reaches its actions through the "jse" bridge added below.
                view.getSettings().setJavaScriptEnabled(true);
                view.getSettings().setDomStorageEnabled(true);
                view.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

                // Methods marked @JavascriptInterface are called from the page on a WebView
                // thread, not the UI thread. That is why closeAction switches to the UI thread
                // before it touches views.
                class InAppJsBridge{
                    private WebView webView;
                    private Context context;

                    InAppJsBridge(Context context, WebView webView){
                        this.context = context;
                        this.webView = webView;
                    }

                    /**
                     * Called by the page when a call-to-action is clicked, with its target in
                     * value. It tracks code 42 with the target and the rule id, then opens the
                     * target as a URI with ACTION_VIEW using the activity captured by
                     * showInAppPopup.
                     */
                    @JavascriptInterface
                    public void intentAction(String value, final String attr){


                        JSONObject publicly = new JSONObject();
                        JSONArray payload = new JSONArray();
                        JSONObject data = new JSONObject();

                        try {

                            publicly.put("s^smt-c2a", value);
                            publicly.put("i^mid", rule.getInt("id"));

                            payload.put(publicly);
                            data.put("payload", payload);

                        }catch (Exception e){
                            Log.e("SmartechEngage", "Netcore Error: "+e.getMessage());
                        }

                        // A null or empty target sends no tracking and opens nothing; the payload
                        // built above is dropped.
                        if( value == null || value.isEmpty()){
                            return;
                        }


                        try {

                            data.put("payload", payload);
                            NetcoreSDK.track(context,42,data.toString());

                        }catch (Exception e){
                            Log.e("SmartechEngage", "Netcore Error: "+e.getMessage());
                        }

                        // Example: "sms:12345&body=hi" matches and becomes "sms:12345?body=hi",
                        // which turns the body into a query parameter of the sms URI.
                        if (value.matches("sms:[0-9]*.&body=(?s:.)*"))
                            value = value.replaceAll("\\&body", "\\?body");

                        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(value));
                        activity.startActivity(web);

                    }

                    /**
                     * Called by the page's close control. All work runs on the UI thread because
                     * the WebView and the popup may only be touched there.
                     */
                    @JavascriptInterface
                    public void closeAction(String attr){

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                JSONObject publicly = new JSONObject();
                                JSONArray payload = new JSONArray();
                                JSONObject data = new JSONObject();

                                try {
                                    publicly.put("i^mid",rule.getInt("id"));

                                    payload.put(publicly);
                                    data.put("payload", payload);

                                }catch (Exception e){
                                    Log.e("SmartechEngage", "Netcore Error: "+e.getMessage());
                                }

                                // The view is hidden first, so it disappears even when popupWindow
                                // was already cleared, for example by a pause.
                                webView.setVisibility(View.GONE);
                                if (popupWindow != null) {
                                    popupWindow.dismiss();
                                    // Setting the field to null lets a later pause or page load
                                    // see that no popup is open.
                                    popupWindow = null;
                                }

                                try {

                                    data.put("payload", payload);
                                    // Code 43 is tracked after the dismissal, with only the rule
                                    // id in the payload.
                                    NetcoreSDK.track(context,43,data.toString());

                                }catch (Exception e){
                                    Log.e("SmartechEngage", "Netcore Error: "+e.getMessage());
                                }
                            }
                        });
                    }

                }//End of JSbridge

                // Registered under "jse", the name the page's script calls intentAction and
                // closeAction through.
                view.addJavascriptInterface(new InAppJsBridge(activity, view), "jse");

                // A transparent background lets the activity show through wherever the page draws
                // nothing.
                view.setBackgroundColor(0);

                // Any finished page whose title differs from the in-app page's title closes the
                // popup, so navigating away inside the WebView ends the display.
                view.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {

                        super.onPageFinished(view, url);

                                 /* dismiss the popup if the loaded page
                                  * is not the in-app page */
                        if (!view.getTitle().equals("Smartech InAppEngage")) {
                            if(popupWindow != null){
                                popupWindow.dismiss();
                                popupWindow = null;
                            }
                        }

                    }

                });

                // whatTo is the rule's stored query string; a missing key throws here, and the
                // outer catch abandons the display.
                final String whatTo;
                // query string of the in-app page
                whatTo = rule.getString("whatTo");

                // runOnUiThread runs the load at once when already on the UI thread, which is the
                // case when this comes through postShowPopup.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The page is the in-app page address from EndpointUrls plus "?" and the
                        // rule's whatTo.
                        String url = EndpointUrls.getInAppPageUrl(context)+"?"+whatTo;
                        view.loadUrl(url);
                    }
                });

                // create a new popup window to show InApp html code
                final DisplayMetrics dm = new DisplayMetrics();
                // The screen size in pixels is passed to InAppUtils.createPopup together with the
                // whereTo placement, which sizes and positions the window.
                Display display = activity.getWindowManager().getDefaultDisplay();
                display.getMetrics(dm);
                // The rule is tracked with code 41 before it is shown, the same code the
                // evaluators send for rules held back by the control group.
                popupWindow = InAppUtils.createPopup(whereTo, view, dm.heightPixels, dm.widthPixels);
                // track the shown rule
                trackControlGroupEvent(rule);
                InAppUtils.showPopup(popupWindow, 0.5f);

            }catch (Exception e){
                // Any failure here is logged and the popup is not shown; the frequency count spent
                // by checkFrequency is not restored.
                Log.e("SmartechEngage", "Netcore Error: "+e.getMessage());
            }
        }
    }


    // Called when an activity is resumed
    void onActivityStart(final Activity activity, final boolean namedEvent) {

        // The default is always overwritten from preferences before it is used.
        boolean isOptedOut = true;
        SdkPreferences sharedPrefs;

        sharedPrefs = SdkPreferences.getInstance(activity.getApplicationContext());
        // An opted-out user still has the resumed flag and session state updated, but triggers
        // neither a fetch nor an evaluation.
        isOptedOut = sharedPrefs.isOptedOut();

        try {

            // record the current resumed activity
            setActivityResumed(true);
            // update the session if needed
            refreshSessionState();
            // hit for rule list if it is a new session
            if(getSessionFresh() && !isOptedOut) loadRules();

            // Reflects the previous fetch, because loadRules has only queued a background task.
            if(getRulesAvailable()){

                // evaluate the rules if conditions are met
                if((getCampaignEnabled() || getHasEventRule()) && !isOptedOut) {

                    // Evaluation runs 100 ms later on the main thread, after this callback has
                    // returned. It reads the rules from preferences, so it uses the fresh list if
                    // the fetch has saved it by then, and the earlier saved list otherwise.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            // namedEvent chooses matching by the name set through setEventName;
                            // otherwise rules are matched by the numeric eventType.
                            if (namedEvent) evaluateNamedRules(activity);
                            else evaluateEventRules(activity);

                        }
                    }, 100);

                }

            }

        }catch (Exception e){
            Log.e("SmartechEngage", "Netcore Error: "+e.getMessage());
        }
    }

    // async task to fetch list of rules from netcore server
    private void loadRules(){

        // A new task is needed each time because an AsyncTask instance can only run once; the
        // rulesFetched check inside stops repeated downloads within a session.
        new RuleFetchTask().execute();

    }

    /**
     * doInBackground downloads and parses into ruleMap off the main thread, and onPostExecute
     * saves it on the main thread. The saved rules therefore change only after the whole list has
     * been parsed.
     */
    private class RuleFetchTask extends AsyncTask<Void, Void, Void>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // When a list was already saved this session nothing is downloaded; ruleMap keeps its
            // last value, and onPostExecute saves it again.
            if(rulesFetched) return null;
            // Control-group draws and the shown-rule list start over with each download, so every
            // rule gets a new random group per fetched list.
            randomGroups = new HashMap<>();
            shownRuleIds = new ArrayList<>();

            TextDownloader ld = new TextDownloader();

            SdkPreferences pref = SdkPreferences.getInstance(context);
            String userID = pref.getUserId();
            // fetch rulelist from Netcore servers
            String url = EndpointUrls.getRuleListUrl(context)+ userID +".json";
            // A null result marks a failed download; a body of "[]", ignoring surrounding
            // whitespace, marks a user with no rules.
            String jsonStr = ld.downloadText(context,url);
            String whatTo;
            String pipeId ;
            String fromDate ;
            String toDate ;
            String spentTime;
            String to;
            String from;
            String days;
            String whereTo;
            String everyone;
            String eventList;
            String eventName ;
            String controlGroup;
            String filter;
            String operator;
            String value;
            String frequency;
            String frequencyType;
            String modifiedDate;
            String campaign;


            try {
                if(jsonStr != null && !jsonStr.trim().equals("[]")){

                    setRulesAvailable(true);
                    // create a json object out of the response
                    JSONObject jsonObject = new JSONObject(jsonStr);
                    // The body must be an object holding an "InAppRuleList" array; anything else
                    // throws and is handled like a failed fetch.
                    JSONArray ruleArray = jsonObject.getJSONArray("InAppRuleList");
                    ruleMap = new HashMap<>();
                    for(int i = 0; i < ruleArray.length(); i++){

                        // Every option is reset to "" for each rule, so a key missing from one
                        // rule never inherits the previous rule's value. controlGroup, spentTime
                        // and campaign then get their own defaults, so every stored rule carries
                        // the same keys, which the evaluators read with getString.
                        pipeId= toDate= fromDate= whereTo= whatTo= filter= operator= value= eventName= eventList= everyone= eventName=to=from=days=frequency=frequencyType=modifiedDate=campaign="";
                        controlGroup = "0";
                        // spentTime "0" means no waiting, and campaign "no" means no day or time
                        // window.
                        spentTime = "0";
                        campaign = "no";

                        HashMap<String, String> ruleOptions = new HashMap<>();
                        JSONObject rule = ruleArray.getJSONObject(i);
                        if(rule.has("id")){
                            pipeId = rule.getString("id");
                        }

                        if(rule.has("toDate")){
                            toDate = rule.getString("toDate");
                        }

                        if(rule.has("fromDate")){
                            fromDate = rule.getString("fromDate");
                        }

                        if(rule.has("whereTo")){
                            whereTo = rule.getString("whereTo");
                        }

                        if(rule.has("whomTo")){
                            JSONObject whomToObject = rule.getJSONObject("whomTo");
                            if(whomToObject.has("everyone")){
                                everyone = whomToObject.getString("everyone");
                            }

                            if(whomToObject.has("eventList")){
                                eventList = whomToObject.getString("eventList");
                            }

                            // optString gives "" when eventName is absent, so no has() check is
                            // needed here.
                            eventName = whomToObject.optString("eventName");

                            // Only the first filter object is read; later entries in the array are
                            // ignored, and an empty array throws and fails the whole fetch.
                            if(whomToObject.has("filter")){
                                JSONObject filterObject;
                                JSONArray filterArray = whomToObject.getJSONArray("filter");
                                filterObject = filterArray.getJSONObject(0);
                                if(filterObject.has("filter")){
                                    filter = filterObject.getString("filter");
                                }
                                if(filterObject.has("operator")){
                                    operator = filterObject.getString("operator");
                                }
                                if(filterObject.has("value")){
                                    value = filterObject.getString("value");
                                }

                            }
                        }

                        // A missing or non-numeric controlGroup becomes 0, meaning no hold-back,
                        // and is stored as a string like every other option.
                        controlGroup = String.valueOf(rule.optInt("controlGroup", 0));

                        if(rule.has("whatTo")){
                            whatTo = rule.getString("whatTo");
                        }

                        if(rule.has("whenTo")){
                            JSONObject whenTo = rule.getJSONObject("whenTo");
                            if(whenTo.has("spentTime")){
                                spentTime = whenTo.getString("spentTime");
                            }
                            // The campaign object's presence alone marks the rule as
                            // time-windowed, even when it has no to, from or days.
                            if(whenTo.has("campaign")){
                                campaign = "yes";
                                JSONObject camp = whenTo.getJSONObject("campaign");
                                if(camp.has("to")){
                                    to = camp.getString("to");
                                }
                                if(camp.has("from")){
                                    from = camp.getString("from");
                                }
                                if(camp.has("days")){
                                    days = camp.getString("days");
                                }
                            }
                            // The three frequency fields are kept only when all are present;
                            // otherwise they stay "", which the evaluators and checkFrequency
                            // treat as unlimited.
                            if(whenTo.has("frequency") && whenTo.has("frequencyType") && whenTo.has("modifiedDate")){

                                frequency = whenTo.getString("frequency");
                                frequencyType = whenTo.getString("frequencyType");
                                modifiedDate = whenTo.getString("modifiedDate");

                            }
                        }
                        ruleOptions.put("id", pipeId);
                        ruleOptions.put("whereTo", whereTo);
                        ruleOptions.put("everyone", everyone);
                        ruleOptions.put("eventList", eventList);
                        ruleOptions.put("eventName", eventName);
                        ruleOptions.put("filter", filter);
                        ruleOptions.put("operator", operator);
                        ruleOptions.put("value", value);

                        ruleOptions.put("whatTo", whatTo);
                        ruleOptions.put("toDate", toDate);
                        ruleOptions.put("fromDate", fromDate);

                        ruleOptions.put("spentTime", spentTime);
                        ruleOptions.put("campaign", campaign);
                        ruleOptions.put("to", to);
                        ruleOptions.put("from", from);
                        ruleOptions.put("days", days);

                        ruleOptions.put("frequency", frequency);
                        ruleOptions.put("frequencyType", frequencyType);
                        ruleOptions.put("modifiedDate", modifiedDate);
                        ruleOptions.put("controlGroup", controlGroup);
                        // A repeated id overwrites the earlier rule with the same id.
                        ruleMap.put(pipeId,ruleOptions);
                    }
                }else {

                    Log.e("SmartechEngage", "Couldn't get json from server.");

                    // While this is false, later resumes evaluate nothing, even if older rules are
                    // still saved.
                    setRulesAvailable(false);
                    // no answer is a failed fetch; an empty list is a fetch of no rules
                    ruleMap = jsonStr == null ? null : new HashMap<String, HashMap>();
                }


            }catch (Exception e){
                Log.e("SmartechEngage", "Netcore Error: "+e.getMessage());
                // A parse error counts as a failed fetch: nothing is saved and the session stays
                // fresh, so the next resume downloads again.
                ruleMap = null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // a failed fetch keeps the saved rules, and the next resume fetches again
            if (ruleMap == null) return;
            // save the rule list in Shared Preferences
            SdkPreferences.getInstance(context).setInAppRules(new Gson().toJson(ruleMap));
            // Set only after saving, together with clearing sessionFresh; until then every resume
            // starts another fetch.
            rulesFetched = true;
            setSessionFresh(false);
        }
    }

    // check if the last active activity is expired or not
    private void clearStaleActivity(){
        long now = System.currentTimeMillis();

        // Forgets the remembered activity only when no activity has resumed since the pause and
        // more than 30 minutes (1800*1000 ms) have passed since it.
        if(!isActivityResumed() && now - lastPauseTime > 1800*1000)
            InAppManager.setCurrentActivity(null);
    }

    // refresh the session state once an hour has passed
    private void refreshSessionState() {
        long now = System.currentTimeMillis();
        // A session lasts at least one hour (3600*1000 ms) from lastSessionTime. While
        // sessionFresh is still true, for example after a failed fetch, nothing changes here
        // because each resume already retries the fetch.
        if (!InAppManager.getSessionFresh() && now - lastSessionTime > 3600 * 1000) {
            lastSessionTime = now;
            // Clearing rulesFetched lets the background task download again instead of returning
            // early.
            rulesFetched = false;
            InAppManager.setSessionFresh(true);
        }
    }

    // Called each time a managed activity is paused
    public void onActivityPaused(Activity paused){
        // check if a popUp is being visible
        if(popupWindow != null){
            // A visible popup is dismissed whenever its activity pauses, so it never carries over
            // to another screen.
            popupWindow.dismiss();
            popupWindow = null;
        }


        // update the activity status
        InAppManager.setActivityResumed(false);
        // Remembered even though paused, so getCurrentActivity keeps returning it until the expiry
        // check clears it.
        InAppManager.setCurrentActivity(paused);
        // update the timestamp
        lastPauseTime = System.currentTimeMillis();
        // One runnable is reused, so removeCallbacks finds and cancels the check posted by the
        // previous pause before a new one is posted.
        if(expiryRunnable == null) {
            expiryRunnable = new Runnable() {
                @Override
                public void run() {
                    clearStaleActivity();
                }
            };
        }
        getMainHandler().removeCallbacks(expiryRunnable);
        getMainHandler().postDelayed(expiryRunnable, 30*60*1000);


    }

    /**
     * Created lazily on the first pause.
     */
    private Runnable expiryRunnable = null;


    private static String getUserIdentity() {
        return userIdentity;
    }

    static void setUserIdentity(String userIdentity) {
        InAppManager.userIdentity = userIdentity;
    }

    private static int getEventType() {
        return eventType;
    }

    static void setEventType(int eventType) {
        InAppManager.eventType = eventType;
    }

    private static boolean getHasEventRule() {
        return hasEventRule;
    }

    /**
     * Set from outside; evaluateEventRules also clears it when a rule's eventList equals an
     * eventType of 20.
     */
    static void setHasEventRule(boolean has) {
        InAppManager.hasEventRule = has;
    }

    private static boolean getCampaignEnabled() {
        return campaignEnabled;
    }

    static void setCampaignEnabled(boolean campaignEnabled) {
        InAppManager.campaignEnabled = campaignEnabled;
    }

    private static boolean getSessionFresh() {
        return sessionFresh;
    }

    private static void setSessionFresh(boolean sessionFresh) {
        InAppManager.sessionFresh = sessionFresh;
    }

    private static boolean getInAppEnabled() {
        return inAppEnabled;
    }

    static void setInAppEnabled(boolean inAppEnabled) {
        InAppManager.inAppEnabled = inAppEnabled;
    }

    private static String getEventName() {
        return eventName;
    }

    static void setEventName(String eventName) {
        InAppManager.eventName = eventName;
    }

    /* evaluate event rules and show the first matching rule */
    private void evaluateEventRules(Activity activity){

        // Taken once, so every rule's spentTime is judged against the same instant.
        long currTime = System.currentTimeMillis();
        SdkPreferences sPref = SdkPreferences.getInstance(context);
        // The list the fetch task saved as Gson JSON: an object keyed by rule id whose values hold
        // only string options.
        String allRules = sPref.getInAppRules();

        Iterator testKeyIter = null;
        Calendar calendar;

        Object tempJSON;
        String date2String = null;
        String pipeId = "";
        String to = "", from = "",days = "",toDate = "",fromDate = "", currentDay;
        calendar = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat(
                "HH:mm", Locale.ENGLISH);
        // Current time of day as HH:mm, for example 14:05, for the campaign time window.
        final String CURRENT_TIME = formatter.format(calendar.getTime());

        formatter = new SimpleDateFormat(
                "dd-MM-yyyy HH:mm:ss", Locale.ENGLISH);
        // Formatting and then parsing back with the same pattern drops milliseconds, so the
        // date-window comparison works in whole seconds.
        final String SERVER_TIME = formatter.format(calendar.getTime());

        try{


            // No saved list, or a map saved as the text "null", means there are no rules to
            // evaluate.
            if(allRules != null && !allRules.equals("null")){
                JSONObject obj = new JSONObject(allRules);
                testKeyIter = (Iterator) obj.keys();
                ArrayList ruleIds = new ArrayList();

                while(testKeyIter.hasNext()){
                    int numericKey;
                    // Every key must be numeric; a single non-numeric key throws here, and the
                    // outer catch ends the whole evaluation.
                    numericKey = Integer.parseInt((String) testKeyIter.next());
                    ruleIds.add(numericKey);
                }
                // Rules are tried from the highest id to the lowest, and the loop stops at the
                // first rule it shows, so higher ids win. Example: ids 3, 12 and 7 are tried as
                // 12, 7, 3.
                Collections.sort(ruleIds, Collections.reverseOrder());
                for(int i=0;i<ruleIds.size();i++)
                {
                    pipeId = String.valueOf(ruleIds.get(i));
                    try {
                        tempJSON = obj.get(pipeId);

                        JSONObject rule = new JSONObject(tempJSON.toString());
                        // Only rules whose eventList equals the current eventType are considered;
                        // an empty eventList throws in parseInt, and the inner catch skips that
                        // rule.
                        if (getEventType() == Integer.parseInt(rule.getString("eventList"))) {
                            if (getEventType() == 20)
                                setHasEventRule(false);


                            // InAppUtils.convertDate turns the stored dates into the dd-MM-yyyy
                            // HH:mm:ss form the formatter parses.
                            toDate = InAppUtils.convertDate(rule.getString("toDate"));
                            fromDate = InAppUtils.convertDate(rule.getString("fromDate"));
                            Date date1 = formatter.parse(toDate);
                            Date fromDateF = formatter.parse(fromDate);
                            Date dateWithNoTime = formatter.parse(SERVER_TIME);
                            currentDay = CommonUtils.getCurrentDay();
                            // Both bounds are strict: the current time must be after fromDate and
                            // before toDate, or userMatched becomes false.
                            if (fromDateF.compareTo(dateWithNoTime) < 0 && date1.compareTo(dateWithNoTime) > 0) {
                                userMatched = false;
                                /* for campaign with target for all user */
                                if (rule.getString("everyone").equals("everyone")) {
                                    userMatched = true;
                                }
                                /* for campaign with target for condition user */
                                else if (rule.getString("everyone").equals("new")) {
                                    userMatched = InAppUtils.matchesUserFilter(getUserIdentity(), rule.getString("filter"), rule.getString("operator"), rule.getString("value"), userMatched);

                                }
                            } else userMatched = false;
                            int timeConstant = Integer.parseInt(rule.getString("spentTime"));
                            // spentTime is compared with the milliseconds since lastEventTime,
                            // which recordSessionTime sets.
                            if (timeConstant > 0 && currTime - lastEventTime < timeConstant) spentTimeMet = false;
                            else spentTimeMet = true;
                            campaignMatched = false;
                            if (userMatched && spentTimeMet) {
                                // A windowed rule matches when days contains the value of
                                // CommonUtils.getCurrentDay and InAppUtils.isWithinTime accepts
                                // the current HH:mm against to and from. An empty days string
                                // matches at any time.
                                if (rule.getString("campaign").equals("yes")) {
                                    if (rule.getString("days").contains(currentDay) && InAppUtils.isWithinTime(CURRENT_TIME, rule.getString("to"), rule.getString("from")))
                                        campaignMatched = true;
                                    else if (rule.getString("days") == null || rule.getString("days").equals("")) {
                                        campaignMatched = true;
                                    } else campaignMatched = false;
                                } else if (rule.getString("campaign").equals("no")) {
                                    campaignMatched = true;
                                }
                            }
                            // The control-group draw happens only for rules that passed every
                            // earlier check.
                            if (campaignMatched && userMatched) {
                                userMatched = checkControlGroup(Integer.valueOf(pipeId), Integer.parseInt(rule.getString("controlGroup")));

                            }
                            if (campaignMatched) {
                                if (userMatched) {
                                    String frequencyType = rule.getString("frequencyType");
                                    String frequency = rule.getString("frequency").equals("") ? "0" : rule.getString("frequency");
                                    String modifiedDate = rule.getString("modifiedDate");
                                    // checkFrequency also spends one from the stored count, so it
                                    // is called only for a rule that is about to be shown.
                                    if (checkFrequency(pipeId, toDate, frequency, frequencyType, modifiedDate)) {
                                        postShowPopup(activity, Integer.parseInt(rule.getString("whereTo")), rule);
                                        // Removing the rule only changes this local copy; the
                                        // saved list in preferences is untouched.
                                        obj.remove(pipeId);
                                        break;
                                    } else {
                                        Log.d("SmartechEngage", "Netcore: Rule " + pipeId + " not matched : " + Integer.parseInt(rule.getString("whereTo")) + "   ");
                                    }

                                } else {
                                    // Reached only when the control group held the rule back,
                                    // because campaignMatched is true only together with
                                    // userMatched. The rule is tracked with code 41 and the loop
                                    // moves on to the next rule.
                                    if(controlGroupEnabled) trackControlGroupEvent(rule);
                                }
                            }
                        }
                    }catch (Exception e){
                        // A malformed rule is logged and skipped, and the loop continues with the
                        // next id.
                        Log.e("SmartechEngage", "Netcore Error: "+e.getMessage());
                    }
                }
            }

        }catch (Exception e){
            Log.e("SmartechEngage", "Netcore Error: "+e.getMessage());
        }

    }

    // method for evaluating named rules
    private void evaluateNamedRules(Activity activity) {
        long currTime = System.currentTimeMillis();
        SdkPreferences sPref = SdkPreferences.getInstance(context);
        String allRules = sPref.getInAppRules();

        Iterator testKeyIter = null;
        Calendar calendar;
        Date date1;
        Date date3;
        Object tempJSON;
        String date2String = null;
        String pipeId = "";
        String to = "", from = "", days = "", toDate = "", fromDate = "", currentDay;
        calendar = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat(
                "HH:mm", Locale.ENGLISH);
        final String CURRENT_TIME = formatter.format(calendar.getTime());

        calendar.getTimeZone();

        formatter = new SimpleDateFormat(
                "dd-MM-yyyy HH:mm:ss", Locale.ENGLISH);
        final String CURRENT_DATE_TIME = formatter.format(calendar.getTime());

        try {
            if (allRules != null && !allRules.equals("null")) {

                JSONObject obj = new JSONObject(allRules);
                testKeyIter = (Iterator) obj.keys();
                ArrayList ruleIds = new ArrayList();

                while (testKeyIter.hasNext()) {
                    int numericKey;
                    numericKey = Integer.parseInt((String) testKeyIter.next());
                    ruleIds.add(numericKey);
                }
                Collections.sort(ruleIds, Collections.reverseOrder());


                for (int i = 0; i < ruleIds.size(); i++) {
                    pipeId = String.valueOf(ruleIds.get(i));

                    try {
                        tempJSON = obj.get(pipeId);

                        JSONObject rule = new JSONObject(tempJSON.toString());

                        // Matches the name from setEventName against the rule's eventName with
                        // case ignored; the checks that follow mirror evaluateEventRules.
                        if (getEventName().equalsIgnoreCase(rule.optString("eventName"))) {
                            toDate = InAppUtils.convertDate(rule.getString("toDate"));
                            fromDate = InAppUtils.convertDate(rule.getString("fromDate"));
                            date1 = formatter.parse(toDate);
                            Date fromDateF = formatter.parse(fromDate);
                            date3 = formatter.parse(CURRENT_DATE_TIME);
                            currentDay = CommonUtils.getCurrentDay();
                            if (fromDateF.compareTo(date3) < 0 && date1.compareTo(date3) > 0) {
                                userMatched = false;
                                if (rule.getString("everyone").equals("everyone")) {
                                    userMatched = true;
                                } else if (rule.getString("everyone").equals("new")) {
                                    // Here the whole rule is handed to
                                    // InAppUtils.matchesRuleFilter instead of its separate filter
                                    // fields.
                                    userMatched = InAppUtils.matchesRuleFilter(rule, getUserIdentity());
                                }
                            } else userMatched = false;
                            int timeConstant = Integer.parseInt(rule.getString("spentTime"));
                            if (timeConstant > 0 && currTime - lastEventTime < timeConstant) {
                                spentTimeMet = false;
                            } else spentTimeMet = true;

                            campaignMatched = false;
                            if (userMatched && spentTimeMet) {
                                if (rule.getString("campaign").equals("yes")) {
                                    if (rule.getString("days").contains(currentDay) && InAppUtils.isWithinTime(CURRENT_TIME, rule.getString("to"), rule.getString("from")))
                                        campaignMatched = true;
                                    else if (rule.getString("days") == null || rule.getString("days").equals("")) {
                                        campaignMatched = true;
                                    } else campaignMatched = false;

                                } else if (rule.getString("campaign").equals("no")) {
                                    campaignMatched = true;
                                }
                            }
                            if (userMatched && campaignMatched) {
                                userMatched = checkControlGroup(Integer.valueOf(pipeId), Integer.parseInt(rule.getString("controlGroup")));
                            }
                            if (campaignMatched) {
                                if (userMatched) {
                                    String frequencyType = rule.getString("frequencyType");
                                    String frequency = rule.getString("frequency").equals("") ? "0" : rule.getString("frequency");
                                    String modifiedDate = rule.getString("modifiedDate");
                                    if (checkFrequency(pipeId, toDate, frequency, frequencyType, modifiedDate)) {
                                        Log.d("SmartechEngage", "Netcore: Rule " + ruleIds.get(i) + " matched ");
                                        postShowPopup(activity, Integer.parseInt(rule.getString("whereTo")), rule);
                                        obj.remove(pipeId);
                                        // At most one popup per evaluation: the first rule that
                                        // passes, in descending id order.
                                        break;
                                    } else {
                                        Log.d("SmartechEngage", "Netcore: Rule " + pipeId + " not matched : " + Integer.parseInt(rule.getString("whereTo")) + "   ");
                                    }
                                } else {
                                    if(controlGroupEnabled) trackControlGroupEvent(rule);
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e("SmartechEngage", "Netcore Error: " + e.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            Log.e("SmartechEngage", "Netcore Error: " + e.getMessage());
        }
    }

    // track data for control group
    private void trackControlGroupEvent(JSONObject rule) {

        JSONObject publicly = new JSONObject();
        JSONArray payload = new JSONArray();
        JSONObject data = new JSONObject();


        try {
            // getInt accepts the stored id string because JSONObject coerces numeric strings; a
            // non-numeric id throws, and nothing is tracked.
            publicly.put("i^mid", rule.getInt("id"));

            payload.put(publicly);
            data.put("payload", payload);

                    NetcoreSDK.track(context,41,data.toString());



        }catch (Exception e){
            Log.e("SmartechEngage", "Netcore Error: "+e.getMessage());
        }
    }

    // check the frequency feature of Netcore InApp
    private boolean checkFrequency(String ruleID, String toDate, String frequency, String frequencyType, String modifiedDate) {
        boolean frequencyMatched = false;
        // The callers turn an empty frequency into "0", so parseInt always receives a number here.
        int freq = Integer.parseInt(frequency);
        // The cache is rebuilt from preferences on every call, so it always mirrors the saved
        // "InAppHash" JSON.
        frequencyCache = new HashMap<>();
        // No frequencyType, or a count of zero, means unlimited display, and nothing is stored.
        if(frequencyType.equals("") || Integer.parseInt(frequency) == 0)
            frequencyMatched = true;
        else {
            // Current time as twelve yyMMddHHmmss digits, the form that window ends are compared
            // in.
            String currentTime = compactDateFormat.format(new Date());

            SharedPreferences frequencyData = PreferenceManager.getDefaultSharedPreferences(getContext());
            String frequencyDataString = frequencyData.getString("InAppHash", null);
            // The first limited rule ever seen is allowed, and its counter is stored as frequency
            // minus one.
            if(frequencyDataString == null || frequencyDataString.equals("")){
                frequencyMatched = true;
                storeFrequency(ruleID, freq, currentTime, toDate, modifiedDate, frequencyData, frequencyType);
            } else {
                // Stays true when no saved entry has this rule's id, which leads to a new entry
                // being stored below.
                boolean ruleFound = true;
                try {
                    JSONObject frequencies = new JSONObject(frequencyDataString);
                    Iterator testFTypeIter = frequencies.keys();

                    // firstly inserting data from shared preference to hashmap.
                    while(testFTypeIter.hasNext()){
                        int newruleId = Integer.parseInt((String) testFTypeIter.next());
                        JSONArray value;
                        String valObj = frequencies.get(String.valueOf(newruleId)).toString();
                        value = new JSONArray(valObj);

                        // Each saved entry is an array of remaining count, window, frequency type
                        // and modified date, the layout storeFrequency writes.
                        int tempFrequency = Integer.parseInt(value.getString(0));
                        String timeSession = value.getString(1);
                        String freqType = value.getString(2);
                        String modifyTime = value.getString(3);

                        ArrayList FTypeList=new ArrayList();
                        FTypeList.add(0,String.valueOf(tempFrequency));
                        FTypeList.add(1,timeSession);
                        FTypeList.add(2,freqType);
                        FTypeList.add(3,modifyTime);

                        frequencyCache.put(newruleId,FTypeList);
                    }

                    // checking if rule id exists or not
                    for (Map.Entry<Integer, ArrayList> entry : frequencyCache.entrySet()) {
                        // The Integer key is unboxed for ==, so this compares values, not
                        // references.
                        if(entry.getKey() == Integer.parseInt(ruleID)) {
                            ruleFound = false;
                            ArrayList tempList = entry.getValue();
                            int tempFrequency = Integer.parseInt((String) tempList.get(0));
                            String timeSession = (String) tempList.get(1);
                            String freqType = (String) tempList.get(2);
                            String modifyTime = (String) tempList.get(3);
                            frequencyMatched=checkStoredFrequency(ruleID, currentTime, toDate, timeSession, freqType, tempFrequency, modifyTime,
                                        frequencyMatched, frequencyData, frequency, frequencyType, modifiedDate);
                        }
                    }

                    // new ruleId
                    if(ruleFound){
                        // A rule not counted yet is allowed and stored with frequency minus one.
                        frequencyMatched = true;
                        storeFrequency(ruleID, Integer.parseInt(frequency), currentTime, toDate, modifiedDate, frequencyData, frequencyType);
                    }


                } catch (Exception e) {
                    // On a parse error frequencyMatched keeps its current value, so the rule is
                    // not shown.
                    Log.e("SmartechEngage", "Netcore Error: "+e.getMessage());
                }
            }
        }
        return frequencyMatched;
    }

    // get the frequency window for a particular setting
    private String computeFrequencyWindow(String currentTime, String toDate, String freqType){

        // An unrecognised type, or a date that fails to parse, yields an empty window.
        String timeSession = "";

        try {


            switch (freqType){
                case "session":
                    // For "session" the window is the SDK's session id; the count applies while
                    // that id stays the same.
                    timeSession = SdkPreferences.getInstance(context).getSessionId();
                    break;

                case "day":
                    // For "day" the window ends at the last second of the current day: the yyMMdd
                    // part of currentTime followed by 235959.
                    timeSession = dayDateFormat.format(compactDateFormat.parse(currentTime));
                    timeSession = timeSession+"235959";
                    break;

                case "campaign":
                    // For "campaign" the window ends at the rule's converted toDate, rewritten as
                    // yyMMddHHmmss.
                    timeSession = compactDateFormat.format(displayDateFormat.parse(toDate));
                    break;
            }

        }catch (ParseException e){
            Log.e("SmartechEngage", "Netcore Error: "+e.getMessage());
        }
        return timeSession;

    }

    // store the frequency rules in shared preferences
    private void storeFrequency(String ruleID, int freq, String currentTime, String toDate, String modifiedDate, SharedPreferences frequencyData, String freqType) {


        SharedPreferences.Editor edi = frequencyData.edit();
        // Stores the count left after this display. Example: frequency 3 stores 2, then 1, then 0,
        // which allows three displays in one window.
        freq = freq - 1;
        ArrayList FTypeList=new ArrayList();
        FTypeList.add(0,String.valueOf(freq));
        FTypeList.add(1,computeFrequencyWindow(currentTime,toDate,freqType));
        FTypeList.add(2,freqType);
        FTypeList.add(3,modifiedDate);
        frequencyCache.put(Integer.parseInt(ruleID),FTypeList);
        // The whole cache is written back, so other rules' entries are kept; commit writes
        // synchronously.
        edi.putString("InAppHash",new Gson().toJson(frequencyCache));
        edi.commit();

    }

    // check if frequency window condition is met
    private boolean checkStoredFrequency(String ruleID, String currentTime, String toDate, String timeSession, String freqType, int tempFrequency,
            String modifyTime, boolean frequencyMatched, SharedPreferences frequencyData, String frequency, String frequencyType, String modifiedDate) {

        // A changed modifiedDate means the rule was edited, so the count restarts at frequency
        // minus one and this display is allowed.
        if(modifiedDate.equals(modifyTime)) {
            try {
                if (freqType.equals("session")) {
                    // The same session id means the window is still open, so one display is spent
                    // from the stored count.
                    if (timeSession.equals(computeFrequencyWindow(currentTime,toDate,frequencyType))) {
                        frequencyCache.remove(ruleID);
                        frequencyMatched = updateFrequencyEntry(ruleID, currentTime, toDate, tempFrequency, modifyTime, frequencyData, frequencyMatched, frequencyType);

                    } else {
                        // A new session starts a fresh count and allows the display.
                        frequencyMatched = true;
                        frequencyCache.remove(ruleID);
                        storeFrequency(ruleID, Integer.parseInt(frequency), currentTime, toDate, modifiedDate, frequencyData, frequencyType);
                    }
                } else {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyMMddHHmmss", Locale.ENGLISH);
                    Date freqDate;
                    Date date = simpleDateFormat.parse(currentTime);

                    freqDate = simpleDateFormat.parse(timeSession);
                    // For day and campaign windows the stored value is an end time. Before it, one
                    // display is spent from the count; at or after it, a fresh count begins.
                    if (freqDate.after(date)) {
                        frequencyCache.remove(ruleID);
                        frequencyMatched = updateFrequencyEntry(ruleID, currentTime, toDate, tempFrequency, modifyTime, frequencyData, frequencyMatched, frequencyType);
                    } else {
                        frequencyMatched = true;
                        frequencyCache.remove(ruleID);
                        storeFrequency(ruleID, Integer.parseInt(frequency), currentTime, toDate, modifiedDate, frequencyData, frequencyType);
                    }
                }
            }catch (ParseException e){
                // A parse failure leaves frequencyMatched as passed in, which checkFrequency
                // passes as false.
                Log.e("SmartechEngage", "Netcore Error: "+e.getMessage());
            }
        } else {
            frequencyMatched = true;
            frequencyCache.remove(ruleID);
            storeFrequency(ruleID, Integer.parseInt(frequency), currentTime, toDate, modifiedDate, frequencyData, frequencyType);
        }
        return frequencyMatched;

    }

    // store updated frequency value
    private boolean updateFrequencyEntry(String ruleID, String currentTime, String toDate, int tempFrequency, String modifyTime, SharedPreferences frequencyData, boolean frequencyMatched, String freqType) {
        SharedPreferences.Editor edi = frequencyData.edit();
        // A positive remaining count allows the display and stores the count reduced by one; zero
        // blocks it.
        if(tempFrequency > 0) {
            frequencyMatched = true;
            storeFrequency(ruleID, tempFrequency, currentTime, toDate, modifyTime, frequencyData, freqType);
        } else {
            frequencyMatched = false;
            // "InAppHash" is not rewritten here, so the stored zero stays until the window ends or
            // modifiedDate changes. The cache goes instead to "checkUpdatedFrequency", written
            // asynchronously by apply.
            edi.putString("checkUpdatedFrequency",new Gson().toJson(frequencyCache));
            edi.apply();
        }
        return frequencyMatched;
    }

    // get a random group number from rule id for control group
    private int getRandomGroup(int ruleID) {
        // Draws a value from 0 to 99 once per rule id and reuses it until the fetch task replaces
        // randomGroups, so a rule keeps the same group for a whole fetched list.
        int randomNo = 0;
        if(!randomGroups.containsKey(ruleID)){
            Random rand = new Random();
            randomNo =  rand.nextInt(100);
            randomGroups.put(ruleID,randomNo);
        } else {
            // The loop finds the same value a randomGroups.get call would return.
            Set set = randomGroups.entrySet();
            Iterator iterator = set.iterator();

            while(iterator.hasNext()){
                Map.Entry me = (Map.Entry) iterator.next();
                int temp = (int) me.getKey();
                if(ruleID == temp){
                    randomNo = (int) me.getValue();
                    break;
                }

            }
        }


        return randomNo;

    }

    // check if control group is enabled for a particular rule or not
    private boolean checkControlGroup(int pipeId , int controlGroup) {

        // A controlGroup of 0 turns the hold-back off and always lets the rule through.
        if(controlGroup == 0){
            controlGroupEnabled = false;
            return true;
        }

        else{

            controlGroupEnabled = true;
            lastRuleId = pipeId;
            // The rule is held back when the 0 to 99 draw is below controlGroup, so controlGroup
            // acts as the percentage held back. Example: 20 holds back draws 0 to 19, about one
            // user in five.
            controlGroupHit = (getRandomGroup(pipeId) < controlGroup) ? 1 : 0;

            // rules hit by the control group are not shown
            if(controlGroupHit == 1)
                return false;
            else {

                return true;
            }
        }
    }

}
