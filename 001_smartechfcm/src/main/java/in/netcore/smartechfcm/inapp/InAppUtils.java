/*
 * Helpers that decide whether an in-app message applies, and then show it. evaluatePayload and
 * matchFilter compare values from an event payload against a rule's filter, operator and value. A
 * filter starting with "s^" selects a case-insensitive text comparison; any other filter selects a
 * numeric comparison on floats. extractValues resolves the filter path inside the payload for
 * matchFilter. isWithinTimeRange and formatDate handle time strings. createPopup shows the message
 * in one of five layouts, and applyDim darkens whatever lies behind it.
 */
package in.netcore.smartechfcm.inapp;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class InAppUtils {

    public static final String TAG = InAppUtils.class.getSimpleName();

    /**
     * Expects a "payload" array of objects. Each element that has the filter key, looked up with
     * its "s^" prefix intact, overwrites shouldShow, so the last such element decides. If no
     * element has the key, or parsing fails before any match, the shouldShow passed in is returned
     * unchanged.
     */
    public static Boolean evaluatePayload(String payload, String filter, String operator, String value, Boolean shouldShow) {

        try {
            JSONObject jObject = new JSONObject(payload);
            JSONArray jsonArray = jObject.getJSONArray("payload");

            //Pattern to check single type payload:  ^s\^.*$
            boolean isStringCustomPayload;
            String customPayload = filter;

            String currentVal;

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jObjectTemp = jsonArray.getJSONObject(i);

                if (jObjectTemp.has(filter)) {
                    currentVal = jObjectTemp.getString(filter);

                    // The prefix test runs on filter itself, held in customPayload, so the same
                    // type applies to every element.
                    String filterType = "Integer";
                    Pattern p = Pattern.compile("^s\\^.*$");
                    Matcher m = p.matcher(customPayload);

                    if (m.matches()) {
                        filterType = "String";
                    }
                    if (filterType.equals("String")) {
                        isStringCustomPayload = true;
                    } else {
                        isStringCustomPayload = false;
                    }

                    if (isStringCustomPayload) {//custom payload is String
                        shouldShow = matchString(operator, currentVal, value);
                    } else {
                        shouldShow = matchNumber(operator, currentVal, value);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Netcore Error: " + e.getMessage());
        }
        return shouldShow;
    }


    /**
     * Both sides are lowercased. The default branch treats the rule value as a regular expression.
     */
    private static boolean matchString(String operator, String inAppPayloadValue, String payloadDataValue) {
        boolean shouldShow = false;
        String mainVal = inAppPayloadValue.toLowerCase();
        String customVal = payloadDataValue.toLowerCase();
        switch (operator) {

            // "!" means the payload value must not contain the rule value.
            case "!":
                shouldShow = !mainVal.contains(customVal);
                break;
            default:

                // This matches a value wrapped in both ^ and $. It runs Pattern.matches on the raw
                // value first, so a value that is not a valid regex throws here, even when a later
                // branch would apply.
                Pattern p = Pattern.compile("^\\^.*.\\$$");
                Matcher m = p.matcher(customVal);
                shouldShow = Pattern.matches(customVal, mainVal);

                // If the value has only a leading ^, ".*$" is appended, so "^new" matches "new
                // york". If it has only a trailing $, "^.*" is prepended, so "york$" also matches.
                // Otherwise the check is a plain substring search.
                if (!m.matches()) {//if not equals then check StartsWith^

                    Pattern startsWithPattern = Pattern.compile("^\\^.*$");
                    Matcher startsWithMatcher = startsWithPattern.matcher(customVal);
                    if (startsWithMatcher.matches()) {
                        shouldShow = Pattern.matches(customVal.concat(".*$"), mainVal);
                    } else {//if not starts with then check endsWith
                        Pattern endsWithPattern = Pattern.compile("^.*\\$$");
                        Matcher endsWithMatcher = endsWithPattern.matcher(customVal);

                        if (endsWithMatcher.matches()) {
                            shouldShow = Pattern.matches("^.*".concat(customVal), mainVal);
                        } else {//if not ends with then check "contains"
                            shouldShow = mainVal.contains(customVal);
                        }
                    }
                }
                break;
        }
        return shouldShow;
    }

    /**
     * Both strings go through Float.parseFloat, so "10" equals "10.0". Text that is not a number
     * throws to the caller, and an unknown operator gives false.
     */
    private static boolean matchNumber(String operator, String currentVal, String value) {
        boolean shouldShow = false;
        switch (operator.trim()) {
            case "==":
                shouldShow = (Float.parseFloat(currentVal) == Float.parseFloat(value));
                break;
            case "!=":
                shouldShow = (Float.parseFloat(currentVal) != Float.parseFloat(value));
                break;
            case ">":
                shouldShow = Float.parseFloat(currentVal) > Float.parseFloat(value);
                break;
            case "<":
                shouldShow = Float.parseFloat(currentVal) < Float.parseFloat(value);
                break;
            case ">=":
                shouldShow = Float.parseFloat(currentVal) >= Float.parseFloat(value);
                break;
            case "<=":
                shouldShow = Float.parseFloat(currentVal) <= Float.parseFloat(value);
                break;
        }
        return shouldShow;
    }

    /**
     * Unlike evaluatePayload, this expects "payload" to be an object. It returns true as soon as
     * any extracted value matches, and false when there are no values or on any exception.
     */
    public static boolean matchFilter(JSONObject filterJson, String payloadData) {
        String operator;
        String value;
        String filter;
        String tempFilter;
        boolean result = false;

        try {
            operator = filterJson.optString("operator");
            value = filterJson.optString("value");
            filter = filterJson.optString("filter");
            // Drops everything up to and including the first "^", so "s^items[].name" becomes
            // "items[].name". A filter without "^" is used whole, because indexOf returns -1.
            tempFilter = filter.substring(filter.indexOf("^") + 1);

            JSONObject jObject = new JSONObject(payloadData);
            JSONObject jsonPayload = jObject.getJSONObject("payload");

            List<String> tempValues = extractValues(jsonPayload, tempFilter);

            if (Pattern.matches("^s\\^.*$", filter)) {
                for (String tempValue : tempValues) {
                    if (matchFilterString(operator, tempValue, value)) {
                        return true;
                    }
                }
            } else {
                for (String tempValue : tempValues) {
                    // A value that fails to parse as a number throws out of this loop. Later
                    // values are then not tested, and the result is false.
                    if (matchNumber(operator, tempValue, value)) {
                        return true;
                    }
                }

            }
        } catch (Exception e) {
            Log.e(TAG, "Netcore Error: " + e.getMessage());
        }
        return result;
    }

    /**
     * Literal, non-regex version of matchString. For example, "^Abc$" lowercases to "^abc$" and
     * requires mainVal to equal "abc". "^abc" means starts with, "abc$" means ends with, and
     * anything else means contains.
     */
    private static boolean matchFilterString(String operator, String inAppPayloadValue, String payloadDataValue) {
        boolean shouldShow;
        String mainVal = inAppPayloadValue.toLowerCase();
        String customVal = payloadDataValue.toLowerCase();

        if (operator.equals("!")) {
            return !mainVal.contains(customVal);
        } else {
            if (customVal.startsWith("^")) {
                if (customVal.endsWith("$")) {//^Abc$
                    return mainVal.equals(customVal.substring(1, customVal.length() - 1));
                } else {//^abc
                    return mainVal.startsWith(customVal.substring(1));
                }
            } else {
                if (customVal.endsWith("$")) {//abc$ || ab$
                    return mainVal.endsWith(customVal.substring(0, customVal.length() - 1));
                } else {//abc && ab
                    return mainVal.contains(customVal);
                }
            }
        }
    }

    /**
     * Supports four path forms: "name[]", "name[].key", "name.key" and a plain "name". If the
     * named array or object is missing, it resolves to null, the next access throws, and the
     * values collected so far are returned.
     */
    private static List<String> extractValues(JSONObject js, String tempFilter) {
        List<String> values = new ArrayList<>();

        try {
            JSONArray jsonArray;

            if (tempFilter.endsWith("[]")) {
                //propertyName[]
                jsonArray = js.optJSONArray(tempFilter.substring(0, tempFilter.indexOf("[")));

                // Every array element is added as text, including empty ones. The other three
                // forms skip blank values.
                for (int i = 0; i < jsonArray.length(); i++) {
                    values.add(jsonArray.optString(i));
                }
            } else if ((tempFilter.contains("[]"))) {
                //propertyName[].valueKey
                String arrayName = tempFilter.substring(0, tempFilter.indexOf("["));
                // The key is everything after the first ".", so "a[].b.c" looks up the literal key
                // "b.c" in each element.
                String valueKey = tempFilter.substring(tempFilter.indexOf(".") + 1);

                // Each element must be an object. A non-object element throws and ends the scan.
                jsonArray = js.optJSONArray(arrayName);
                JSONObject tempJs;
                for (int i = 0; i < jsonArray.length(); i++) {
                    tempJs = jsonArray.getJSONObject(i);
                    String value = tempJs.optString(valueKey);
                    if (!value.trim().isEmpty()) {
                        values.add(value);
                    }
                }
            } else if (tempFilter.contains(".")) {
                //propertyName.valueKey
                String arrayName = tempFilter.substring(0, tempFilter.indexOf("."));
                String valueKey = tempFilter.substring(tempFilter.indexOf(".") + 1);

                // Only one level of nesting is followed, and at most one value is added.
                JSONObject tempJs = js.optJSONObject(arrayName);
                String value = tempJs.optString(valueKey);

                if (!value.trim().isEmpty()) {
                    values.add(value);
                }
            } else {
                //propertyName
                String value = js.optString(tempFilter);

                // A missing or blank property gives an empty list, which makes matchFilter return
                // false.
                if (!value.trim().isEmpty()) {
                    values.add(value);
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "Netcore Error: " + e.getMessage());
        }

        return values;
    }

    /**
     * All three strings are parsed with the same "HH:mm" format, so they fall on the same day and
     * compare by time alone. The check needs start to be strictly later than current and end to be
     * strictly earlier. For example, start 22:00, end 06:00 and current 10:00 gives true, while
     * equal times give false. A string that does not parse also gives false.
     */
    public static boolean isWithinTimeRange(String currentTime, String spenttimestart, String spenttimeend) {

        boolean showInApp = false;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
            Date spenttimestartDate = sdf.parse(spenttimestart);
            Date spenttimeendDate = sdf.parse(spenttimeend);

            sdf = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
            Date currentDate = sdf.parse(currentTime);

            if (spenttimestartDate.after(currentDate) && spenttimeendDate.before(currentDate)) {
                showInApp = true;
            }
        } catch (ParseException e) {
            Log.e(TAG, "Netcore Error: " + e.getMessage());
        }
        return showInApp;

    }

    /**
     * Reads the input as UTC and writes it in the device's default time zone, in day-month-year
     * order. Returns null for an input that does not parse.
     */
    public static String formatDate(String date) {
        String outputDateStr = null;
        String inputPattern = "yyyy-MM-dd'T'HH:mm:ss";
        String outputPattern = "dd-MM-yyyy HH:mm:ss";
        SimpleDateFormat inputFormat = new SimpleDateFormat(inputPattern, Locale.ENGLISH);
        inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat outputFormat = new SimpleDateFormat(outputPattern, Locale.ENGLISH);
        outputFormat.setTimeZone(TimeZone.getDefault());
        Date inputDate = null;

        try {
            inputDate = inputFormat.parse(date);
            outputDateStr = outputFormat.format(inputDate);
        } catch (ParseException e) {
            Log.e(TAG, "Netcore Error: " + e.getMessage());
        }
        return outputDateStr;
    }

    /**
     * Needs the popup to be showing already, because only an attached root view carries
     * WindowManager.LayoutParams. The popups from createPopup are shown at once and all have a
     * background, so they take the second branch.
     */
    public static void applyDim(PopupWindow popupWindow, float dim) {
        View container;
        // How far the root view sits above the content view depends on whether a background
        // drawable is set and on the API level. On 23 and later, one more wrapper view sits in
        // between.
        if (popupWindow.getBackground() == null) {
            if (Build.VERSION.SDK_INT >= 23)//marsh
            {
                container = (View) popupWindow.getContentView().getParent();
            } else {
                container = popupWindow.getContentView();
            }
        } else {
            if (Build.VERSION.SDK_INT >= 23)//marsh
            {
                container = (View) popupWindow.getContentView().getParent().getParent();
            } else {
                container = (View) popupWindow.getContentView().getParent();
            }
        }

        WindowManager windowManager = (WindowManager) popupWindow.getContentView().getContext().getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams p = (WindowManager.LayoutParams) container.getLayoutParams();
        p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        p.dimAmount = dim;
        // Setting FLAG_DIM_BEHIND together with dimAmount darkens everything behind the popup
        // window. A value of 0 leaves it undimmed, and 1 makes it fully dark.
        windowManager.updateViewLayout(container, p);
    }

    /**
     * Builds a focusable popup with a transparent background and shows it immediately. canvas
     * selects position and size, worked out from height and width with integer division. With
     * height 2000 and width 1080, a top or bottom banner is 400 tall, and both center sizes are
     * 972 wide.
     */
    public static PopupWindow createPopup(int canvas, View layout, int height, int width) {

        PopupWindow popupWindow;
        switch (canvas) {

            case 1://Top
                popupWindow = new PopupWindow(layout, FrameLayout.LayoutParams.MATCH_PARENT, height / 5, true);
                popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                popupWindow.showAtLocation(layout, Gravity.TOP, 0, 0);
                break;

            case 2://Bottom
                popupWindow = new PopupWindow(layout, FrameLayout.LayoutParams.MATCH_PARENT, height / 5, true);
                popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                popupWindow.showAtLocation(layout, Gravity.BOTTOM, 0, 0);
                break;

            case 3://Center Big
                // Subtracting a tenth from each side leaves 90 percent. For example, 2000 becomes
                // 1800.
                popupWindow = new PopupWindow(layout, width - (width / 10), height - (height / 10), true);
                popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                popupWindow.showAtLocation(layout, Gravity.CENTER, 0, 0);
                break;

            case 4://Center Medium
                popupWindow = new PopupWindow(layout, width - (width / 10), height / 2, true);
                popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                popupWindow.showAtLocation(layout, Gravity.CENTER, 0, 0);
                break;

            case 5://Full Screen
                popupWindow = new PopupWindow(layout, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, true);
                popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                popupWindow.showAtLocation(layout, Gravity.CENTER, 0, 0);
                break;

            // Any unknown canvas value falls back to the bottom banner.
            default:
                popupWindow = new PopupWindow(layout, FrameLayout.LayoutParams.MATCH_PARENT, height / 5, true);
                popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                popupWindow.showAtLocation(layout, Gravity.BOTTOM, 0, 0);
                break;
        }
        return popupWindow;
    }

}
