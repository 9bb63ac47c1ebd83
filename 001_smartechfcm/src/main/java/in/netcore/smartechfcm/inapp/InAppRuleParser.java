/*
 * Turns a JSON object holding an "InAppRuleList" array into a map from each rule's id to a flat
 * map of that rule's string fields. The nested whomTo, its first filter entry, whenTo and campaign
 * objects are flattened into single keys beside the top-level ones. Each absent field gets a
 * default value instead of being left out, so every rule map carries the same keys. The first
 * parse error ends the work, and the rules gathered up to that point are returned.
 */
package in.netcore.smartechfcm.inapp;

import android.util.Log;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class InAppRuleParser {
    public static final String TAG = InAppRuleParser.class.getSimpleName();

    /**
     * Never returns null. The outer map is keyed by rule id, and each value is a HashMap of String
     * to String, even though the declared type is the raw HashMap.
     */
    static HashMap<String, HashMap> parse(String json) {
        HashMap<String, HashMap> rules = new HashMap<>();
        JSONArray inAppRuleArray;

        try {
            // A null input, or a body that trims to "[]", gives an empty map and a warning. Any
            // other top-level array makes the JSONObject constructor throw, which also ends in an
            // empty map.
            if (json != null && !json.trim().equals("[]")) {
                JSONObject jObject = new JSONObject(json);
                // getJSONArray throws when the key is missing or is not an array. The catch block
                // then returns the empty map.
                inAppRuleArray = jObject.getJSONArray("InAppRuleList");

                for (int i = 0; i < inAppRuleArray.length(); i++) {
                    // Every field defaults to an empty string, except spentTime, which defaults to
                    // "0". This way, a rule that leaves out whenTo still reads as zero spent time.
                    String id = "",
                            filter = "",
                            toDate = "",
                            fromDate = "",
                            whereTo = "",
                            everyone = "",
                            eventList = "",
                            eventName = "",
                            whatTo = "",
                            spentTime = "0",
                            operator = "",
                            value = "",
                            to = "",
                            from = "",
                            days = "",
                            modifiedDate = "",
                            frequency = "",
                            frequencyType = "",
                            controlGroup = "";

                    boolean campaign = false;
                    HashMap<String, String> innerMap = new HashMap<>();
                    JSONArray filterArray;

                    JSONObject jsonObject = inAppRuleArray.getJSONObject(i);

                    if (jsonObject.has("id")) {
                        id = jsonObject.getString("id");
                    }

                    if (jsonObject.has("toDate")) {
                        toDate = jsonObject.getString("toDate");
                    }
                    if (jsonObject.has("fromDate")) {
                        fromDate = jsonObject.getString("fromDate");
                    }
                    if (jsonObject.has("whereTo")) {
                        whereTo = jsonObject.getString("whereTo");
                    }
                    if (jsonObject.has("whomTo")) {
                        JSONObject whomToObject = jsonObject.getJSONObject("whomTo");
                        if (whomToObject.has("everyone")) {
                            everyone = whomToObject.getString("everyone");
                        }
                        if (whomToObject.has("eventList")) {
                            eventList = whomToObject.getString("eventList");
                        }

                        // optString yields an empty string when eventName is absent, so no has()
                        // check is needed.
                        eventName = whomToObject.optString("eventName");
                        if (whomToObject.has("filter")) {

                            // Only the first element of the filter array is read. An empty array
                            // makes getJSONObject(0) throw, which stops parsing and drops this
                            // rule and all later ones.
                            filterArray = whomToObject.getJSONArray("filter");
                            JSONObject filterObject = filterArray.getJSONObject(0);

                            if (filterObject.has("filter")) {
                                filter = filterObject.getString("filter");
                            }
                            if (filterObject.has("operator")) {
                                operator = filterObject.getString("operator");
                            }
                            if (filterObject.has("value")) {
                                value = filterObject.getString("value");
                            }
                        }
                    }

                    // optInt falls back to 0 when controlGroup is missing or not numeric. The
                    // result is stored as text, for example 5 becomes "5".
                    int controlGroupInt = jsonObject.optInt("controlGroup", 0);
                    controlGroup = String.valueOf(controlGroupInt);


                    if (jsonObject.has("whatTo")) {
                        whatTo = jsonObject.getString("whatTo");
                    }
                    if (jsonObject.has("whenTo")) {
                        JSONObject whenToObject = jsonObject.getJSONObject("whenTo");

                        if (whenToObject.has("spentTime")) {
                            spentTime = whenToObject.getString("spentTime");
                        }

                        // The flag reads "yes" whenever a campaign key exists, even if to, from
                        // and days are all missing and stay empty.
                        if (whenToObject.has("campaign")) {
                            campaign = true;

                            JSONObject campaignObject = whenToObject.getJSONObject("campaign");
                            if (campaignObject.has("to")) {
                                to = campaignObject.getString("to");
                            }
                            if (campaignObject.has("from")) {
                                from = campaignObject.getString("from");
                            }
                            if (campaignObject.has("days")) {
                                days = campaignObject.getString("days");
                            }
                        }

                        // These three are read only as a set. If any one of them is missing, all
                        // three stay empty.
                        if (whenToObject.has("frequency") && whenToObject.has("frequencyType") && whenToObject.has("modifiedDate")) {
                            frequency = whenToObject.getString("frequency");
                            frequencyType = whenToObject.getString("frequencyType");
                            modifiedDate = whenToObject.getString("modifiedDate");
                        }
                    }


                    // All 20 keys are written for every rule, so a reader can look up any key and
                    // get a string, possibly empty, instead of null.
                    innerMap.put("id", id);
                    innerMap.put("whereTo", whereTo);
                    innerMap.put("everyone", everyone);
                    innerMap.put("eventList", eventList);
                    innerMap.put("eventName", eventName);
                    innerMap.put("filter", filter);
                    innerMap.put("operator", operator);
                    innerMap.put("value", value);
                    innerMap.put("whatTo", whatTo);
                    innerMap.put("toDate", toDate);
                    innerMap.put("fromDate", fromDate);
                    innerMap.put("spentTime", spentTime);
                    innerMap.put("campaign", campaign ? "yes" : "no");
                    innerMap.put("to", to);
                    innerMap.put("from", from);
                    innerMap.put("days", days);
                    innerMap.put("frequency", frequency);
                    innerMap.put("frequencyType", frequencyType);
                    innerMap.put("modifiedDate", modifiedDate);
                    innerMap.put("controlGroup", controlGroup);


                    // A later rule with the same id replaces the earlier one. Rules without an id
                    // all share the key "", so only the last of them is kept.
                    rules.put(id, innerMap);

                }

            } else {
                Log.w(TAG, "Netcore: Couldn't get json from server.");
            }
        } catch (Exception e) {
            // A failure partway through the array still returns the rules stored before it.
            Log.e(TAG, "Netcore Error: " + e.getMessage());
        }

        return rules;
    }
}
