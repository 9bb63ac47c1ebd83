package in.netcore.smartechfcm.inapp;

import android.content.Context;

import in.netcore.smartechfcm.prefs.NetcorePrefs;
import in.netcore.smartechfcm.h.UrlBuilder;
import in.netcore.smartechfcm.h.Utils;
import in.netcore.smartechfcm.logger.NCLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InAppHelper {
    public static final String TAG = InAppHelper.class.getSimpleName();


    /**
     * Builds the user-attribute URL from appid plus either identity or guid, never both. An empty
     * identity counts as unset.
     */
    public static String buildParams(Context context) {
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
     * Never throws. Any failure is logged and leaves the empty list. This includes a stored
     * payload without a "data" object, where rulesData is null.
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
     * Returns an empty object when nothing is stored or the string is not valid JSON. Returns null
     * when valid JSON has no "data" object, so callers must cope with null.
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
}
