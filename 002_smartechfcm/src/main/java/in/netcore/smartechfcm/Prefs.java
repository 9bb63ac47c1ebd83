/*
 * Holds compile-time constants: numeric event codes, server endpoint strings, payload key names,
 * date patterns, and the key names for the PREFS_FILE SharedPreferences store that Identity,
 * Notification and SmtPreference read and write. Because they are static final primitives and
 * strings, the compiler copies their values into each class that uses them, so changing one
 * requires rebuilding all of those classes.
 */
package in.netcore.smartechfcm;

public class Prefs {

    /**
     * Event type codes; the values are not contiguous but fall into separate blocks, so a new code
     * must not reuse an existing number.
     */
    public static final int PAGE_BROWSE = 1;
    public static final int ADD_TO_CART = 2;
    public static final int CHECKOUT = 3;
    public static final int CART_EXPIRY = 4;
    public static final int REMOVE_FROM_CART = 5;
    public static final int APP_EXIT = 6;
    public static final int PUSH_DELIVERED = 12;
    public static final int PUSH_NOTIF_OPEN = 13;
    /**
     * Launch and account lifecycle codes form their own block starting at 20.
     */
    public static final int FIRST_LAUNCH = 20;
    public static final int APP_LAUNCH = 21;
    public static final int LOGIN = 22;
    public static final int LOGOUT = 23;
    public static final int APP_UNINSTALL = 24;
    public static final int SIGNUP_REGISTER = 25;
    /**
     * In-app and carousel interaction codes run from 41 to 48.
     */
    public static final int OPEN_INAPP_ENGAGE = 41;
    public static final int CLICK_INAPP_ENGAGE = 42;
    public static final int CLOSE_INAPP_ENGAGE = 43;
    public static final int CAROUSEL_LEFT_ARROW_CLICKED = 44;
    public static final int CAROUSEL_RIGHT_ARROW_CLICKED = 45;
    public static final int CAROUSEL_LEFT_ITEM_CLICKED = 46;
    public static final int CAROUSEL_RIGHT_ITEM_CLICKED = 47;
    public static final int CAROUSEL_OTHER_REGION_CLICKED = 48;

    /**
     * Base address that every endpoint below extends with a path, so changing it moves all of
     * them.
     */
    public static final String SERVER_URL = "https://pn.netcoresmartech.com/";
    public static final String DEREGISTER_URL = SERVER_URL + "pn_deregister";
    public static final String REGISTER_URL = SERVER_URL + "pn_register";
    public static final String LOGIN_URL = SERVER_URL + "pn_login";
    public static final String LOGOUT_URL = SERVER_URL + "pn_logout";
    /**
     * An intent action string rather than an endpoint, though it sits among them.
     */
    public static final String NOTIFICATION_STATE_ACTION = "in.netcore.smartechfcm.NOTIFICATION_LISTENER";

    public static final String DELIVERY_URL = SERVER_URL + "pn_deliver";
    public static final String OPENED_URL = SERVER_URL + "pn_open";
    public static final String APP_EVENT_TRACKING_URL = SERVER_URL + "app_activity";
    public static final String PROFILE_PUSH = SERVER_URL + "profilePush";
    public static final String REPLIED_URL = SERVER_URL + "pn_reply";

    /**
     * Short field names, each the literal text a value is stored under; several repeat the text of
     * a PREFS_ key, such as identity and eventid, but the two groups are separate and can change
     * independently.
     */
    public static final String NC_APP_ID = "appid";
    public static final String NC_PUSH_ID = "pushid";
    public static final String NC_EVENT_ID = "eventid";
    public static final String NC_SESSION_ID = "sessionid";
    public static final String NC_IDENTITY = "identity";
    public static final String NC_TX_ID = "tx";
    public static final String NC_TOKEN = "token";
    public static final String NC_OLD_TOKEN = "oldToken";
    public static final String NC_AD_ID = "adid";
    public static final String NC_OS_TYPE = "ostype";
    public static final String NC_MAKE = "make";
    public static final String NC_MODEL = "model";
    public static final String NC_OS_VERSION = "osversion";
    public static final String NC_APP_NAME = "appname";
    public static final String NC_APP_VERSION = "appversion";
    public static final String NC_SDK_VERSION = "sdkversion";
    public static final String NC_CTS = "cts";
    public static final String NC_LAT = "lat";
    public static final String NC_LONG = "lng";
    public static final String NC_PROFILE = "profileDetails";
    public static final String NC_PAYLOAD = "payload";
    public static final String NC_TR_ID = "trid";
    public static final String NC_ACTION = "action";
    public static final String NC_TITLE = "title";
    public static final String NC_MSG_TEXT = "msgtext";
    public static final String NC_UNINSTALL = "NC_UNINSTALL";
    public static final String NC_IMAGE = "image";
    public static final String NC_SOUND = "sound";
    public static final String NC_DATA = "data";
    public static final String NC_DEEP_LINK =  "deeplink";
    public static final String NC_MESSAGE = "message";

    /**
     * Carousel field names; NC_CAROUSEL_TYPE_IMG is a type value to compare against, not a key.
     */
    public static final String NC_CAROUSEL = "carousel";
    public static final String NC_CAROUSEL_TYPE_IMG = "IMAGE";
    public static final String NC_CAROUSEL_IMG = "imgUrl";
    public static final String NC_CAROUSEL_TITLE = "imgTitle";
    public static final String NC_CAROUSEL_MSG = "imgMsg";
    public static final String NC_CAROUSEL_DEEP_LINK = "imgDeeplink";

    public static final String NC_CAROUSEL_ITEM_CLICKED_KEY = "carouselItemClicked";
    public static final String NC_CAROUSEL_IMAGE_BEGENNING = "carouselImage";
    public static final String NC_CAROUSEL_SET_UP_KEY = "in.netcore.smartechfcm.CAROUSEL_SET_UP_KEY";
    public static final String NC_CAROUSEL_SMALL_ICON = "smallIconCarousel";
    public static final String NC_CAROUSEL_LARGE_ICON = "largeIconCarousel";
    public static final String NC_CAROUSEL_PLACE_HOLDER_ICON = "placeHolderIconCarousel";

    public static final String NC_ACTION_BUTTONS = "actionButton";
    public static final String NC_ACTION_NAME = "actionName";
    public static final String NC_ACTION_DEEPLINK =  "actionDeeplink";
    public static final String NC_REPLIED =  "actionReply";
    public static final String NC_PANEL_STATUS = "panelStatus";

    //Attribution params
    public static final String NC_ATTRIBUTION_MEDIUM = "__stm_medium";
    public static final String NC_ATTRIBUTION_SOURCE = "__stm_source";
    public static final String NC_ATTRIBUTION_ID = "__stm_id";
    public static final String NC_ATTRIBUTION_STA = "__sta";
    public static final String NC_ATTRIBUTION_CM = "atcm";
    public static final String NC_ATTRIBUTION_CI = "atci";
    public static final String NC_ATTRIBUTION_CS = "atcs";

    // notification channel parameters
    public static final String NC_CHANNEL_ID = "smartechFcmNotification";
    public static final String NC_CHANNEL_NAME = "SdkNotification";
    public static final String NC_CHANNEL_DESCRIPTION = "smartechSdkNotification";

    // Netcore Push amplifier
    public static final String NC_PUSH_AMPLIFIER_ENABLED = "pa_enable";
    public static final String NC_PUSH_AMPLIFIER_FREQUENCY = "pa_freq";
    public static final String NC_PUSH_AMPLIFIER_NOTIFICATIONS = "notifications";
    // Push amplify job key
    public static final String NC_CONNECTION_FAILURE = "failure";
    public static final String NC_IS_AMPLIFIED = "isAmplified";

    /**
     * Each pattern letter pair takes two digits, so NC_TS_FORMAT gives twelve digits for year,
     * month, day, hour, minute and second, and NC_DATE_FORMAT keeps only the first six.
     */
    public static final String NC_TS_FORMAT = "yyMMddHHmmss";
    /**
     * Unlike the two compact patterns, this one has separators and a four-digit year, 19
     * characters in all.
     */
    public static final String NC_JSON_DATE_FORMAT = "dd-MM-yyyy HH:mm:ss";
    public static final String NC_DATE_FORMAT = "yyMMdd";

    /**
     * Key names inside SharedPreferences; renaming one orphans the value saved under the old name,
     * so renaming PREFS_PUSH_ID, for example, would make Identity generate and save a new push id.
     */
    public static final String PREFS_SENDER_ID = "sender_id";
    public static final String PREFS_APPLICATION_ID = "app_id";
    public static final String PREFS_LAT = "user_latitude";
    public static final String PREFS_LONG = "user_longitude";
    /**
     * The one file that Identity, Notification and SmtPreference all open, so their keys share one
     * namespace and must stay distinct.
     */
    public static final String PREFS_FILE = "NetcorePrefsFile";
    public static final String PREFS_IDENTITY = "identity";
    public static final String PREFS_PUSH_ID = "pushId";
    public static final String PREFS_REG_PACKAGE = "registeredapppkg";
    public static final String PREFS_REG_CLASS =  "registeredappclass";
    public static final String PREFS_MY_PREF = "MyPref";
    public static final String PREFS_APP_ID = "applicationId";
    public static final String PREFS_USER_AGENT = "userAgent";
    public static final String PREFS_EVENT_ID = "eventid";
    public static final String PREFS_SESSION_ID = "sessionid";
    public static final String PREFS_TX_ID = "tx";
    public static final String PREFS_PREFERENCES = "preferences";
    public static final String PREFS_FIRST_RUN = "firstrun";
    public static final String PREFS_PROFILE = "profileDetails";
    public static final String PREFS_FLAG = "flag";
    public static final String PREFS_PAYLOAD = "payload";
    /**
     * Notification.setNotification writes this with putInt, so it must be read back with getInt.
     */
    public static final String PREFS_ICON_ID = "icon_id";
    public static final String PREFS_FB_PREF = "ah_firebase";
    public static final String PREFS_FB_REG_ID = "regId";
    public static final String PREFS_DEEP_LINK =  "deeplink";
    public static final String PREFS_TR_ID = "trid";
    public static final String PREFS_EXPIRED_FLAG =  "expiredFlag";
    public static final String PREFS_ATTRIBUTION_PARAMS = "attributionParams";
    public static final String PREFS_ATTRIBUTION_SESSION = "attributionSession";
    // Netcore Push amplifier
    public static final String PREFS_PUSH_AMP_ENABLED = "paEnabled";
    public static final String PREFS_PUSH_AMP_FREQUENCY = "paFrequency";
    public static final String PREFS_PUSH_AMP_LTS = "paLts";
    public static final String PREFS_PUSH_AMP_TIMINGS = "paTimings";
    public static final String PREFS_PUSH_AMP_JOB_INDEX = "paIndex";
    /**
     * Boolean, read as false when unset.
     */
    public static final String PREFS_USER_OPTOUT = "userOptout";
}
