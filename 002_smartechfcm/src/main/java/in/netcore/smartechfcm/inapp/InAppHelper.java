/*
 * Decides which stored in-app rule, if any, answers an app event, and builds the url for fetching
 * the user's list and segment ids. The rule set and the user's ids are strings that the sync tasks
 * save in NetcorePrefs, and each read parses them again. findRule walks the rules in order through
 * the trigger, date, audience, control-group and frequency checks. The frequency check runs last
 * and writes the showing count through DatabaseManager, so a rule is counted only after it passes
 * every other check. The control-group draws live in one static map that all callers share for the
 * life of the process.
 */
package in.netcore.smartechfcm.inapp;

import android.content.Context;

import in.netcore.smartechfcm.db.DatabaseManager;
import in.netcore.smartechfcm.inapp.model.InAppCampaign;
import in.netcore.smartechfcm.prefs.NetcorePrefs;
import in.netcore.smartechfcm.util.UrlBuilder;
import in.netcore.smartechfcm.util.Utils;
import in.netcore.smartechfcm.logger.NCLogger;
import in.netcore.smartechfcm.model.Keys;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InAppHelper {
    public static final String TAG = InAppHelper.class.getSimpleName();


    /**
     * Builds the user-attribute url from the app id plus one user key: the identity, or else the
     * push id sent as guid.
     */
    public static String buildUserAttrUrl(Context context) {
        HashMap<String, String> params = new HashMap<>();

        NetcorePrefs netcorePrefs = NetcorePrefs.getInstance(context);


        params.put("appid", netcorePrefs.getAppId());

        String identity = netcorePrefs.getIdentity();

        // Identity takes precedence; the guid is only sent when no identity is set
        if (identity != null && !identity.isEmpty()) {
            params.put("identity", identity);
        } else {
            String pushId = netcorePrefs.getPushId();
            params.put("guid", pushId);
        }

        return UrlBuilder.getUserAttrUrl(params);
    }

    /**
     * Reads the listIds array from the stored rules data. Any exception is logged and gives an
     * empty list, including the null that getRulesData returns when the JSON has no data key.
     */
    public static List<String> getListIds(Context context) {
        List<String> listIds = new ArrayList<>();
        try {
            JSONObject rulesData = getRulesData(context);
            JSONArray listIdsJSON = rulesData.optJSONArray(InAppKeys.listIdsKey);
            listIds = Utils.jsonArrayToStrings(listIdsJSON);
        } catch (Exception e) {
            NCLogger.e(TAG, Utils.getStackTrace(e));
        }
        return listIds;
    }

    /**
     * Works the same way as getListIds, but for the segIds array.
     */
    public static List<String> getSegIds(Context context) {
        List<String> segIds = new ArrayList<>();
        try {
            JSONObject rulesData = getRulesData(context);
            JSONArray segIdsJSON = rulesData.optJSONArray(InAppKeys.segIdsKey);
            segIds = Utils.jsonArrayToStrings(segIdsJSON);
        } catch (Exception e) {
            NCLogger.e(TAG, Utils.getStackTrace(e));
        }
        return segIds;
    }

    /**
     * Returns the data object of the stored list and segment response. It returns an empty object
     * when nothing is stored or the string is not valid JSON, and null when the JSON has no data
     * key.
     */
    private static JSONObject getRulesData(Context context) {
        String listSegments = NetcorePrefs.getInstance(context).getInAppListSegment();
        JSONObject rulesReceived = new JSONObject();

        try {
            if (listSegments != null && !listSegments.equals("")) {
                rulesReceived = new JSONObject(listSegments).optJSONObject(InAppKeys.dataKey);
            }
        } catch (JSONException e) {
            NCLogger.e(TAG, Utils.getStackTrace(e));
        }

        return rulesReceived;
    }

    /**
     * Control group draws, one per rule id, kept for the process.
     */
    private static final HashMap<String, Integer> randomGroups = new HashMap<>();

    /**
     * The stored rules of the last successful sync; empty when there are none.
     */
    public static JSONArray getRules(Context context) {
        try {
            JSONArray rules = new JSONObject(NetcorePrefs.getInstance(context).getInAppRuleList())
                    .optJSONArray(InAppKeys.inAppRulesKey);
            return rules != null ? rules : new JSONArray();
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /**
     * Hands the smartechSettings of a rules response on to the preferences.
     */
    public static void saveSettings(Context context, String rulesResponse) {
        try {
            JSONObject settings = new JSONObject(rulesResponse).optJSONObject(InAppKeys.smartechSettingsKey);
            // A response without smartechSettings leaves the prefs as they were. Missing keys
            // default to remote logs on, an empty guids string and an event limit of 200.
            if (settings != null) {
                NetcorePrefs prefs = NetcorePrefs.getInstance(context);
                prefs.setRemoteLogsEnabled(settings.optBoolean(InAppKeys.remoteLogsEnabledKey, true));
                prefs.setSmtGuidsList(settings.optString(InAppKeys.guidsKey));
                prefs.setSmtEventsLimit(settings.optInt(InAppKeys.eventLimitKey, 200));
            }
        } catch (Exception e) {
            NCLogger.e(TAG, Utils.getStackTrace(e));
        }
    }

    /**
     * True when a stored rule targets lists or segments, which needs the user's ids.
     */
    public static boolean hasAudienceRules(Context context) {
        JSONArray rules = getRules(context);
        for (int i = 0; i < rules.length(); i++) {
            // A rule counts when either of its whomTo arrays holds at least one id; a rule without
            // whomTo is passed over.
            JSONObject whomTo = rules.optJSONObject(i).optJSONObject(InAppKeys.whomToKey);
            if (whomTo != null && (!Utils.jsonArrayToStrings(whomTo.optJSONArray(InAppKeys.listIdsKey)).isEmpty()
                    || !Utils.jsonArrayToStrings(whomTo.optJSONArray(InAppKeys.segIdsKey)).isEmpty())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first stored rule the event meets (trigger, payload filters, date window, audience,
     * control group and frequency), counted as shown; null when none does.
     */
    public static JSONObject findRule(Context context, HashMap<String, Object> eventMap) {
        JSONArray rules = getRules(context);
        for (int i = 0; i < rules.length(); i++) {
            // A rule that throws while being checked is logged and skipped, and the loop goes on
            // to the next rule. Examples are a rule with no trigger, an event map with no event
            // id, or a date that can't be parsed.
            try {
                JSONObject rule = rules.getJSONObject(i);
                // The && chain stops at the first false. So the control-group draw is made only
                // for triggered, in-window, in-audience rules, and isUnderFrequency records a
                // showing only when all four checks before it pass.
                if (isTriggered(rule, eventMap) && isInDateWindow(rule) && isInAudience(context, rule)
                        && !isControlGroupHit(context, rule) && isUnderFrequency(context, rule)) {
                    return rule;
                }
            } catch (Exception e) {
                NCLogger.e(TAG, Utils.getStackTrace(e));
            }
        }
        return null;
    }

    public static String getId(JSONObject rule) {
        return rule.optString(InAppKeys.idKey);
    }

    public static int getPosition(JSONObject rule) {
        JSONObject whereTo = rule.optJSONObject(InAppKeys.whereToKey);
        // Gives 0 when the rule has no whereTo or whereTo has no position.
        return whereTo != null ? whereTo.optInt(InAppKeys.positionKey) : 0;
    }

    /**
     * The rule's page; a relative url is a query on the in-app page.
     */
    public static String getUrl(JSONObject rule) {
        JSONObject whatTo = rule.optJSONObject(InAppKeys.whatToKey);
        String url = whatTo != null ? whatTo.optString(InAppKeys.urlKey) : "";
        // Example: the url "a=1&b=2" becomes getInAppUrl() + "?a=1&b=2". A url starting with http
        // is returned unchanged, and a rule without whatTo gives the in-app url followed by a bare
        // "?".
        return url.startsWith("http") ? url : UrlBuilder.getInAppUrl() + "?" + url;
    }

    // By event id, or by name: the launch events 20 and 21 also match their labels.
    private static boolean isTriggered(JSONObject rule, HashMap<String, Object> eventMap) throws JSONException {
        JSONObject trigger = rule.getJSONObject(InAppKeys.triggerKey);
        // Unboxing throws when the event map has no event id, and findRule catches it.
        int eventId = (Integer) eventMap.get(Keys.eventIdKey);
        String eventName = String.valueOf(eventMap.get(Keys.eventNameKey));
        // Launch events take their label as the name, so a rule naming the APP_LAUNCH label fires
        // on event 21 whatever name the event itself carried.
        if (eventId == 21) {
            eventName = InAppTypes.LaunchEvent.APP_LAUNCH.getLabel();
        } else if (eventId == 20) {
            eventName = InAppTypes.LaunchEvent.FIRST_APP_LAUNCH.getLabel();
        }
        // An id match needs a positive event id; the name comparison ignores case.
        boolean triggered = (eventId > 0 && trigger.optInt(InAppKeys.eventIdKey) == eventId)
                || trigger.optString(InAppKeys.eventNameKey).equalsIgnoreCase(eventName);
        JSONArray filters = trigger.optJSONArray(InAppKeys.filtersKey);
        if (!triggered || filters == null || filters.length() == 0) {
            return triggered;
        }
        // Each filter is tested against the event's payload, wrapped under the payload key and
        // turned into a JSON string.
        String payloadData = new JSONObject().put(Keys.payloadKey, eventMap.get(Keys.payloadKey)).toString();
        // Any filterType other than "any", including a missing one, means every filter must match.
        boolean matchAll = !InAppKeys.anyKey.equals(trigger.optString(InAppKeys.filterTypeKey));
        // The loop returns at the first result that settles the outcome. With "any" and filters
        // [miss, hit], the miss equals matchAll (false) and the loop goes on, then the hit returns
        // true. With "all" and [hit, miss], the miss returns false. If the loop ends, every filter
        // gave matchAll.
        for (int i = 0; i < filters.length(); i++) {
            boolean matched = InAppUtils.matchFilter(filters.getJSONObject(i), payloadData);
            if (matched != matchAll) {
                return matched;
            }
        }
        return matchAll;
    }

    // Dates are UTC "yyyy-MM-dd'T'HH:mm:ss", as InAppUtils.formatDate reads them; a missing one sets no limit.
    private static boolean isInDateWindow(JSONObject rule) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.ENGLISH);
        Date now = new Date();
        String fromDate = rule.optString(InAppKeys.fromDateKey);
        String toDate = rule.optString(InAppKeys.toDateKey);
        // fromDate passes when it is not after now, so a start equal to now counts as begun.
        // toDate must be strictly after now, so an end equal to now counts as over.
        return (fromDate.isEmpty() || !format.parse(InAppUtils.formatDate(fromDate)).after(now))
                && (toDate.isEmpty() || format.parse(InAppUtils.formatDate(toDate)).after(now));
    }

    // Everyone when the rule names no list or segment, else a user in one of them.
    private static boolean isInAudience(Context context, JSONObject rule) {
        JSONObject whomTo = rule.optJSONObject(InAppKeys.whomToKey);
        if (whomTo == null) {
            return true;
        }
        List<String> listIds = Utils.jsonArrayToStrings(whomTo.optJSONArray(InAppKeys.listIdsKey));
        List<String> segIds = Utils.jsonArrayToStrings(whomTo.optJSONArray(InAppKeys.segIdsKey));
        // The user's ids are read from the prefs only when the rule names targets. One shared id
        // in either the lists or the segments is enough.
        return (listIds.isEmpty() && segIds.isEmpty()) || Utils.containsAny(getListIds(context), listIds)
                || Utils.containsAny(getSegIds(context), segIds);
    }

    // controlGroup is the percentage of users kept from the message; a kept message goes with later custom events.
    private static boolean isControlGroupHit(Context context, JSONObject rule) {
        // Locking the map keeps two threads from drawing different numbers for the same rule.
        synchronized (randomGroups) {
            String id = getId(rule);
            // The first check of a rule id draws a number from 0 to 99 and keeps it, so repeat
            // events in the same process get the same answer for that rule.
            if (!randomGroups.containsKey(id)) {
                randomGroups.put(id, new Random().nextInt(100));
            }
            // Example: controlGroup 10 holds back the draws 0 to 9, about one user in ten. The
            // default 0 holds back no one, and 100 holds back everyone.
            boolean hit = randomGroups.get(id) < rule.optInt(InAppKeys.controlGroupKey, 0);
            if (hit) {
                NetcorePrefs.getInstance(context).setSmtCg("1");
                NetcorePrefs.getInstance(context).setSmtMid(id);
            }
            return hit;
        }
    }

    // Counts the showing when the rule is still under its frequency per session, day or campaign.
    private static boolean isUnderFrequency(Context context, JSONObject rule) {
        String id = getId(rule);
        int frequency = rule.optInt(InAppKeys.frequencyKey, 0);
        String frequencyType = rule.optString(InAppKeys.frequencyTypeKey);
        HashMap<String, Object> filters = new HashMap<>();
        filters.put("rule_id", id);
        // Only the first stored record for this rule id is used.
        List<InAppCampaign> stored = DatabaseManager.getInstance(context).getInAppMessages(filters);
        long now = Utils.currentTimeMillis();
        int shown = 0;
        if (!stored.isEmpty()) {
            shown = stored.get(0).getViewedCount();
            SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
            // For "day", the count starts over when the stored timestamp falls on a different
            // calendar day from now. Days are compared as yyyyMMdd in the device's default time
            // zone.
            if ("day".equals(frequencyType) && !day.format(new Date(stored.get(0).getTimestamp())).equals(day.format(new Date(now)))) {
                shown = 0;
            }
        }
        // A frequency of 0 or an empty type sets no limit. Example: frequency 3 with type "day"
        // and 3 views stored today returns false; the same 3 stored yesterday reset to 0 and pass.
        if (frequency > 0 && !frequencyType.isEmpty() && shown >= frequency) {
            return false;
        }
        // Passing counts as a showing: the record is saved with a count one above shown, and its
        // new timestamp is what later day checks compare against.
        InAppCampaign campaign = new InAppCampaign();
        campaign.setCampaignId(id);
        campaign.setFrequency(frequency);
        campaign.setFrequencyType(frequencyType);
        campaign.setTimestamp(now);
        // The trigger is known to exist here, because isTriggered already read it with
        // getJSONObject.
        campaign.getContent().getPrimaryRule().setEventName(rule.optJSONObject(InAppKeys.triggerKey).optString(InAppKeys.eventNameKey));
        DatabaseManager.getInstance(context).saveInAppMessage(campaign, (long) shown + 1);
        return true;
    }
}
