/*
 * Downloads the in-app rules on a background thread, parses them into maps keyed by rule id, and
 * then, back on the main thread, records the install and saves the rules. InstallTask's two fields
 * are filled in doInBackground and read in onPostExecute, which AsyncTask runs only after
 * doInBackground returns.
 */
package in.netcore.smartechfcm.inapp;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;

import in.netcore.smartechfcm.NetcoreSDK;
import in.netcore.smartechfcm.TextDownloader;
import in.netcore.smartechfcm.util.EndpointUrls;
import in.netcore.smartechfcm.util.SdkPreferences;

import java.util.HashMap;

/**
 * Fetches this app's in-app rules, then reports event 20, clears the first-install flag and stores
 * the rules as JSON.
 */
public class InstallTracker {

    public static final String TAG = InstallTracker.class.getSimpleName();


    public static void trackInstall(Context context) {

        new InstallTask().execute(context);
    }

    static class InstallTask extends AsyncTask<Context, Void, HashMap<String, HashMap>> {

        /**
         * Set in doInBackground from params[0], and null until then.
         */
        Context context;
        SdkPreferences preferences;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected HashMap<String, HashMap> doInBackground(Context... params) {
            TextDownloader textDownloader = new TextDownloader();

            context = params[0];
            preferences = SdkPreferences.getInstance(context);
            // The rules file is the rules endpoint, then the app id, then ".json".
            String urlToDownload = EndpointUrls.getInAppRulesUrl(context) + preferences.getAppId() + ".json";
            String json = textDownloader.downloadText(context, urlToDownload);
            // A failed download or unreadable JSON yields an empty map rather than null, so
            // onPostExecute still runs its steps.
            return InAppRuleParser.parse(json);
        }

        @Override
        protected void onPostExecute(HashMap<String, HashMap> rules) {
            super.onPostExecute(rules);
            NetcoreSDK.track(context, 20, "");

            preferences.setFirstInstall(false);


            Gson gson = new Gson();
            // An empty rules map serializes as "{}", and that is what gets stored.
            String jsonRules = gson.toJson(rules);
            preferences.setInAppRules(jsonRules);


        }
    }

}
