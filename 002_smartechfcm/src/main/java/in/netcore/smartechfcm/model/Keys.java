/*
 * Collects the string names used as keys in the JSON bodies and payloads that the SDK builds and
 * reads; HttpRequester, for one, looks up eventIdKey and eventNameKey in the data it posts. The
 * fields are public and static but not final, so code anywhere can reassign one, and every later
 * reader then sees the new name. Some values repeat: payloadKey and payloadKeyAlt hold the same
 * string. Most values are plain field names, while a few carry leading underscores or a caret and
 * are used exactly as written.
 */
package in.netcore.smartechfcm.model;

public class Keys {
    public static String appIdKey = "appid";
    public static String pushIdKey = "pushid";
    public static String eventIdKey = "eventid";
    public static String eventNameKey = "eventname";
    public static String sessionIdKey = "sessionid";
    public static String identityKey = "identity";
    public static String txKey = "tx";
    public static String tokenKey = "token";
    public static String pnMetaKey = "pnMeta";
    public static String oldTokenKey = "oldToken";
    public static String adIdKey = "adid";
    public static String osTypeKey = "ostype";
    public static String makeKey = "make";
    public static String modelKey = "model";
    public static String osVersionKey = "osversion";
    public static String appNameKey = "appname";
    public static String appVersionKey = "appversion";
    public static String sdkVersionKey = "sdkversion";
    public static String timeZoneKey = "timeZone";
    public static String ctsKey = "cts";
    public static String eventTimeKey = "eventTime";
    public static String payloadKey = "payload";
    /**
     * Not a key: the value has the shape of a date-time pattern running from a two-digit year down
     * to seconds, so a time formatted with it has 12 digits.
     */
    public static String dateFormatKey = "yyMMddHHmmss";
    public static String stmMediumKey = "__stm_medium";
    public static String stmSourceKey = "__stm_source";
    public static String stmIdKey = "__stm_id";
    public static String staKey = "__sta";
    public static String stmIdentityKey = "__stm_identity";
    public static String atcmKey = "atcm";
    public static String atciKey = "atci";
    public static String atcsKey = "atcs";
    public static String attrParamsKey = "attrParams";
    public static String cgKey = "cg";
    public static String midKey = "mid";
    public static String cgRepeatKey = "cgRepeat";
    public static String cgRandomKey = "cgRandom";
    public static String cgControlGroupKey = "cgControlGroup";
    public static String iMidKey = "i^mid";
    public static String smtC2aKey = "s^smt-c2a";
    public static String inAppClickLinkKey = "inAppClickLink";
    public static String retryKey = "retry";
    public static String isAmplifiedKey = "isAmplified";
    public static String gwSourceKey = "gwSource";
    public static String latKey = "lat";
    public static String lngKey = "lng";
    public static String profileDetailsKey = "profileDetails";

    /**
     * Holds the same string as payloadKey, so either field reads or writes the same JSON entry.
     */
    public static String payloadKeyAlt = "payload";
    public static String trIdKey = "trid";
    public static String apnClickLinkKey = "apnClickLink";
    public static String actionKey = "action";
    public static String actionReplyKey = "actionReply";
    public static String deliveredKey = "delivered";

    public static String openKey = "open";
    public static String repliedKey = "replied";

    public static String shouldProcessKey = "shouldProcess";
    public static String methodNameKey = "methodName";
    public static String classNameKey = "className";
    public static String errorMessageKey = "errorMessage";
}
