/*
 * Runs one background GET of the user-attribute url from InAppHelper and stores the raw response
 * body in NetcorePrefs as the in-app list and segment string. The task returns false only when the
 * request or the storing throws; a non-200 reply still returns true but stores nothing.
 */
package in.netcore.smartechfcm.inapp.tasks;

import android.content.Context;
import android.os.AsyncTask;

import in.netcore.smartechfcm.network.HttpRequester;
import in.netcore.smartechfcm.prefs.NetcorePrefs;
import in.netcore.smartechfcm.util.IdLabelPair;
import in.netcore.smartechfcm.inapp.InAppHelper;

public class FetchRules {
    public static class FetchRulesTask extends AsyncTask<Void, Void, Boolean> {
        private Context context;

        public FetchRulesTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                IdLabelPair pair = HttpRequester.get(InAppHelper.buildUserAttrUrl(context));
                // The label is stored unparsed; InAppHelper parses it on each read. A failed
                // request (-1) keeps the one stored before.
                if (pair.code == 200) {
                    NetcorePrefs.getInstance(context).setInAppListSegment(pair.label);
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
