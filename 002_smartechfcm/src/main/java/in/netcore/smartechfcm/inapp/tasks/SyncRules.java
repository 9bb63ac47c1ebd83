/*
 * Refreshes the in-app state in one background pass. It fetches and stores the rule list with its
 * settings, then fetches the user's list and segment ids when InAppEligibility allows, and finally
 * reports the guid on a first run. All steps share one try block in that order, so an exception in
 * any step skips the steps after it and the task returns false.
 */
package in.netcore.smartechfcm.inapp.tasks;

import android.content.Context;
import android.os.AsyncTask;

import in.netcore.smartechfcm.network.HttpRequester;
import in.netcore.smartechfcm.prefs.GuidHelper;
import in.netcore.smartechfcm.prefs.NetcorePrefs;
import in.netcore.smartechfcm.util.IdLabelPair;
import in.netcore.smartechfcm.util.UrlBuilder;
import in.netcore.smartechfcm.inapp.InAppHelper;
import in.netcore.smartechfcm.inapp.eligibility.InAppEligibility;

public class SyncRules {
    public static final String TAG = SyncRules.class.getSimpleName();


    public static class SyncRulesTask extends AsyncTask<Void, Void, Boolean> {
        private Context context;

        public SyncRulesTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                IdLabelPair pair = HttpRequester.get(UrlBuilder.getInAppActivityUrl(context));
                NetcorePrefs prefs = NetcorePrefs.getInstance(context);
                // A failed request (-1) keeps the rules stored before.
                if (pair.code == 200) {
                    // The raw body is stored first and then parsed again by saveSettings;
                    // InAppHelper.getRules later reads the same stored string.
                    prefs.setInAppRuleList(pair.label);
                    InAppHelper.saveSettings(context, pair.label);
                }

                // The ids are fetched whether or not the rule request succeeded, and a non-200
                // reply here keeps the ids stored before.
                if (InAppEligibility.getInstance().isEligible(context)) {
                    String userAttrUrl = InAppHelper.buildUserAttrUrl(context);
                    IdLabelPair segmentPair = HttpRequester.get(userAttrUrl);
                    if (segmentPair.code == 200) {
                        prefs.setInAppListSegment(segmentPair.label);
                    }
                }

                // This step depends only on the first-run flag, not on the result of either
                // request.
                if (NetcorePrefs.getInstance(context).getFirstrun()) {
                    GuidHelper.reportGuid(context);
                }
            } catch (Exception e) {
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
        }
    }
}
