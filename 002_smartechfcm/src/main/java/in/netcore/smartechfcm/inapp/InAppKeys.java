/*
 * Names the JSON keys that the in-app code reads from the rules response, the user list and
 * segment response, and each rule object. The fields are static but not final; only inAppRulesKey
 * is public.
 */
package in.netcore.smartechfcm.inapp;

public class InAppKeys {


    public static String inAppRulesKey = "inAppRules";

    static String smartechSettingsKey = "smartechSettings";
    static String debugKey = "debug";

    static String remoteLogsEnabledKey = "remoteLogsEnabled";
    static String guidsKey = "guids";
    static String logLevelKey = "logLevel";
    static String eventLimitKey = "eventLimit";

    /**
     * This key wraps the listIds and segIds arrays in the user-attribute response, which is where
     * InAppHelper.getRulesData reads them from.
     */
    static String dataKey = "data";

    static String listIdsKey = "listIds";
    static String segIdsKey = "segIds";
    static String idKey = "id";
    static String toDateKey = "toDate";
    static String fromDateKey = "fromDate";
    static String contentTypeKey = "contentType";
    static String controlGroupKey = "controlGroup";
    static String frequencyKey = "frequency";
    static String frequencyTypeKey = "frequencyType";
    static String modifiedDateKey = "modifiedDate";

    static String whatToKey = "whatTo";
    static String urlKey = "url";
    static String whenToKey = "whenTo";
    static String daysKey = "days";
    static String timeKey = "time";
    static String whereToKey = "whereTo";
    static String positionKey = "position";
    static String triggerKey = "trigger";
    static String eventNameKey = "eventName";
    static String eventIdKey = "eventId";
    static String filterTypeKey = "filterType";
    static String filtersKey = "filters";
    static String whomToKey = "whomTo";

    /**
     * These hold the same strings as listIdsKey and segIdsKey.
     */
    static String listIdsAltKey = "listIds";
    static String segIdsAltKey = "segIds";

    static String visitorKey = "visitor";
    static String visitorTypeKey = "visitorType";

    static String eventsKey = "events";
    static String targetRuleKey = "targetRule";
    static String rulesKey = "rules";
    /**
     * allKey and allMatchKey share the value "all"; InAppHelper compares filterType only against
     * anyKey.
     */
    static String allKey = "all";
    static String anyKey = "any";
    static String allMatchKey = "all";







}
