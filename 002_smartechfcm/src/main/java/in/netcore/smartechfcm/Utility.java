/*
 * Turns push payloads into system notifications, either a carousel or a standard notification with
 * an optional big picture and action buttons. Payloads are skipped if the user opted out or if
 * their transaction id is already stored. The amplifier part fetches pending notifications over
 * the network and feeds each one through the same display path, marked as amplified. It then uses
 * the response's pa_enable and pa_freq values to schedule a recurring JobDispatcher job that runs
 * PushAmpService. Schedule state lives in SmtPreference and is read and written by every
 * scheduling method: flag, frequency, a JSON list of doubling delays, an index into that list and
 * the last fetch time.
 */
package in.netcore.smartechfcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.Log;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.google.gson.Gson;

import in.netcore.smartechfcm.amplifier.PushAmpService;
import in.netcore.smartechfcm.amplifier.ResponseHandler;
import in.netcore.smartechfcm.amplifier.UrlConnector;
import in.netcore.smartechfcm.carousel.Carousel;
import in.netcore.smartechfcm.carousel.CarouselItem;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utility {
    private static final String TAG = Utility.class.getSimpleName();
    /**
     * The one tag used by both scheduleJob and cancelJob. Cancelling matches on it, and
     * setReplaceCurrent uses it so that a new schedule replaces the pending job instead of adding
     * a second one.
     */
    private static final String JOB_TAG = "NC_PUSH_AMP";

    /**
     * Returns true when the payload was shown or was already stored, and false when the user opted
     * out or any step threw. The amplifier path ignores this result. isAmplified is only passed on
     * to NetcoreSDK.onDelivered.
     */
    protected static boolean handleDataMessage(Context context, JSONObject json, int isAmplified) {

        //If user opted out
        if (checkUserOptOut(context)) {
            return false;
        }

        try {
            // Throws JSONException when there is no "data" object, and the catch below turns that
            // into false. This includes a wrapper built with a null entry, because org.json stores
            // a null value as no key.
            JSONObject data = json.getJSONObject("data");

            // optString gives "" for missing keys, so the later checks compare with the empty
            // string rather than with null.
            String title = data.optString("title");
            String message = data.optString("message");
            String imageUrl = data.optString("image");
            String deepLink = data.optString("deeplink");
            String trId = data.optString("trid");
            JSONArray jsonArrayCarousel = data.optJSONArray("carousel");
            JSONArray jsonArrayAction = data.optJSONArray("actionButton");

            // Duplicate check
            DbAdapter dbAdapter = new DbAdapter(context);
            // The transaction id is the dedupe key, and an absent trid is checked as "" like any
            // other id. The id is only recorded at the end, so a payload that threw partway
            // through is not seen as a duplicate next time.
            if (dbAdapter.notificationExists(trId)) {
                return true;
            }

            // Overwrites the deeplink and trid of any earlier notification; commit writes
            // synchronously.
            SharedPreferences pref = context.getSharedPreferences("MyPref", 0);
            SharedPreferences.Editor editor = pref.edit();

            editor.putString("deeplink", deepLink);
            editor.putString("trid", trId);
            editor.commit();
            // Notification sound
            boolean isSoundEnabled = data.getBoolean("sound");
            String _data = data.toString();
            // Runs after the opt-out and duplicate checks but before the display branch, so it
            // happens for carousel payloads too.
            Notification.sendData(_data);
            Uri defaultSoundUri = null;
            if (isSoundEnabled) {
                defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }

            // if carousal exists, prioritize carousal
            if (jsonArrayCarousel != null && jsonArrayCarousel.length() > 0) {
                Carousel carousel = Carousel.with(context)
                        .beginTransaction()
                        .setSmallIcon(NetcoreSDK.getPushIcon(context))
                        .setLargeIcon(NetcoreSDK.getPushIcon(context));
                carousel.setContentTitle(title)
                        .setContentText(message)
                        .setBigContentTitle(title)
                        .setBigContentText(message)
                        .setDeeplink(deepLink);
                for (int i = 0; i < jsonArrayCarousel.length(); i++) {
                    JSONObject jsonObjectCarousel = jsonArrayCarousel.getJSONObject(i);

                    String carouselImgUrl = jsonObjectCarousel.optString("imgUrl");
                    String carouselImgTitle = jsonObjectCarousel.optString("imgTitle");
                    String carouselImgMsg = jsonObjectCarousel.optString("imgMsg");
                    String carouselImgDeeplink = jsonObjectCarousel.optString("imgDeeplink");

                    // An item with no deeplink of its own falls back to the notification-level
                    // deeplink.
                    carouselImgDeeplink = carouselImgDeeplink.equals("")? deepLink : carouselImgDeeplink;

                    // Items get the ids "0", "1", ... from their position in the array.
                    CarouselItem mCarouselItem = new CarouselItem(
                            String.valueOf(i), carouselImgTitle, carouselImgMsg, carouselImgUrl, carouselImgDeeplink);
                    mCarouselItem.setType("IMAGE");
                    carousel.addCarouselItem(mCarouselItem);
                }
                carousel.buildCarousel(trId);

            } else {
                Bitmap remotePicture = null;
                //Intent for notification click - start
                Bundle bundle = new Bundle(); //Bundle for PendingIntent
                bundle.putString("deeplink", deepLink);
                bundle.putString("trid", trId);
                // The click is sent as a broadcast to StateListener with deeplink and trid extras.
                // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach the app even while it is
                // in the stopped state.
                Intent intent = new Intent(context, StateListener.class);
                intent.setAction("in.netcore.smartechfcm.NOTIFICATION_LISTENER");
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                intent.putExtras(bundle);
                // The millisecond clock truncated to int gives request codes that differ between
                // notifications. Without that, FLAG_UPDATE_CURRENT would overwrite the extras of
                // an earlier notification's identical intent, because extras do not count when
                // pending intents are matched.
                int rand = (int) System.currentTimeMillis();
                PendingIntent viewPIntent = PendingIntent.getBroadcast(context, rand, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                //Intent for notification click - end

                //Decode image for bitmap
                try {
                    // The image is fetched synchronously on the calling thread. A bad URL, a
                    // failed download or an undecodable stream (decodeStream returns null) leaves
                    // remotePicture null, and the text-only style is kept.
                    if (!imageUrl.equalsIgnoreCase("")) {
                        URL url = new URL(imageUrl);
                        InputStream imageStream = (InputStream) url.getContent();
                        remotePicture = BitmapFactory.decodeStream(imageStream);
                        imageStream.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Math.random() * 100 lies in [0, 100), so the id ranges from 1 to 100. A later
                // notification with the same id replaces the one shown. Action buttons carry this
                // id as pushid.
                int randomNotifyId = (int) ((Math.random() * (100)) + 1);
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Channels exist only from Android O. Repeating the call with the same id does not
                // create a second channel.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel notificationChannel = new NotificationChannel("smartechFcmNotification", "SdkNotification", NotificationManager.IMPORTANCE_DEFAULT);
                    notificationChannel.setDescription("smartechSdkNotification");
                    notificationManager.createNotificationChannel(notificationChannel);
                }

                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "smartechFcmNotification")
                        .setSmallIcon(NetcoreSDK.getPushIcon(context))
                        .setContentTitle(title)
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(viewPIntent)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message));
                // This style replaces the BigTextStyle set above. The picture is scaled from the
                // screen width: a 1080 px wide screen gives 1080 - 216 = 864 by 540 px.
                if (!imageUrl.equalsIgnoreCase("") && remotePicture != null) {
                    DisplayMetrics metrics;
                    metrics = context.getResources().getDisplayMetrics();
                    int width = metrics.widthPixels;
                    notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().setSummaryText(message)
                            .bigPicture(Bitmap.createScaledBitmap(remotePicture, width - (width / 5), (width / 2), true)));
                }

                // add action buttons, if any
                if (jsonArrayAction != null && jsonArrayAction.length() > 0) {
                    for (int i = 0; i < jsonArrayAction.length(); i++) {
                        JSONObject jsonObjectAction = jsonArrayAction.getJSONObject(i);

                        String actionName = jsonObjectAction.optString("actionName");
                        String actionDeeplink = jsonObjectAction.optString("actionDeeplink");

                        // rand + i + 1 keeps each button's request code apart from the content
                        // intent's rand and from the other buttons, so each button keeps its own
                        // action and deeplink extras.
                        int randomActionId = rand + i + 1;

                        Bundle bundleAction = new Bundle();
                        bundleAction.putString("action", actionName);
                        bundleAction.putString("trid", trId);
                        bundleAction.putString("deeplink", actionDeeplink);
                        bundleAction.putInt("pushid", randomNotifyId);

                        Intent actionIntent = new Intent(context, StateListener.class);
                        actionIntent.setAction("in.netcore.smartechfcm.NOTIFICATION_LISTENER");
                        actionIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                        actionIntent.putExtras(bundleAction);
                        PendingIntent actionPIntent = PendingIntent.getBroadcast(context, randomActionId, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                        notificationBuilder.addAction(0, actionName, actionPIntent);
                    }
                }

                notificationManager.notify(randomNotifyId, notificationBuilder.build());

                SharedPreferences smt_config = context.getSharedPreferences("NetcorePrefsFile", 0);
                String identity = smt_config.getString("identity", "");

            }
            // Reached only when every step above succeeded. Delivery is reported, then the trId is
            // stored with the full payload, and the duplicate check at the top finds that record
            // later.
            NetcoreSDK.onDelivered(context, trId, isAmplified);
            dbAdapter.insertNotification(trId, json);

            return true;

        } catch (JSONException e) {
            Log.e(TAG, "Json Exception: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }

        // Reached only from the two catch blocks.
        return false;
    }

    /**
     * Method to handle amplifier API response
     *
     * @param context   application context
     * @param response  API response
     * @param isAppLaunch  true, if call is coming from application launch
     */
    public static void handleAmplifierApiResponse(final Context context, final String response, final SmtPreference smtPreference, final boolean isAppLaunch) {
        // An empty, blank or literal "failure" response is ignored, so neither notifications nor
        // the schedule change.
        if (response != null && !response.trim().isEmpty() && !response.equals("failure")) {
            try {
                JSONObject jsonObjectParent = new JSONObject(response);

                // A missing pa_enable or pa_freq defaults to 0, and handlePushAmpParams treats a
                // pa_enable of 0 as disabled.
                final int amplifierEnabled = jsonObjectParent.optInt("pa_enable", 0);
                final int amplifierFrequency = jsonObjectParent.optInt("pa_freq", 0);
                JSONArray jsonArrayNotifications = jsonObjectParent.optJSONArray("notifications");

                for (int i = 0; jsonArrayNotifications != null && i < jsonArrayNotifications.length(); i++) {
                    // Each entry is wrapped as {"data": entry} to match the shape
                    // handleDataMessage reads. The 1 marks the entry as amplified, and the boolean
                    // result is not checked.
                    JSONObject jsonObjectData = new JSONObject();
                    jsonObjectData.put("data", jsonArrayNotifications.optJSONObject(i));
                    Utility.handleDataMessage(context, jsonObjectData, 1);
                }

                // Schedule values are applied even when the notifications array is absent or every
                // entry failed. A JSONException while parsing the response skips this step as
                // well.
                handlePushAmpParams(context, smtPreference, amplifierEnabled, amplifierFrequency, isAppLaunch);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Method to get current time in milliseconds
     *
     * @return current time in milliseconds
     */
    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    /**
     * Method to check if config has expired
     *
     * @param context        application context
     */
    public static int checkExpiredFlag(Context context) {
        // Gives 0 when the flag was never stored; callPushAmpApi treats only the value 1 as
        // expired.
        SharedPreferences pref = context.getSharedPreferences("NetcorePrefsFile", 0);
        return pref.getInt("expiredFlag", 0);
    }

    /**
     * Method to check if user has opted out
     *
     * @param context application context
     */
    public static boolean checkUserOptOut(Context context) {
        SmtPreference smtPreference = new SmtPreference(context);
        return smtPreference.getUserOptOut();
    }

    /**
     * Method to check for active network connection
     *
     * @param context application context
     * @return true, if connection is available
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A null active network gives false, and so does a network that exists but is still
        // connecting.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Entry point to initiate making API call
     *
     * @param context application context
     * @param isAppLaunch  true, if call is from application launch
     */
    public static void callPushAmpApi(final Context context, final boolean isAppLaunch) {
        final SmtPreference smtPreference = new SmtPreference(context);
        // The API is called only when the config is not expired and the user has not opted out.
        // Otherwise the job is cancelled and all amplifier state is reset.
        if (checkExpiredFlag(context) != 1 && !smtPreference.getUserOptOut()) {
            if (isNetworkAvailable(context)) {
                SharedPreferences smt_config = context.getSharedPreferences("MyPref", 0);
                // applicationId is read from MyPref, not NetcorePrefsFile, and is "" if it was
                // never stored.
                String applicationId = smt_config.getString("applicationId", "");

                // The last fetch timestamp is sent in seconds, since updateParams stores it that
                // way.
                UrlConnector urlConnector = new UrlConnector(applicationId, Identity.getInstance().getPushId(context), smtPreference.getLastFetchTS(), new ResponseHandler() {
                    @Override
                    public void onResponse(final String response) {
                        // Handling runs on a new thread, so the image downloads and database
                        // writes in handleDataMessage happen off the thread that delivered the
                        // response.
                        Thread t1 = new Thread(new Runnable() {
                            public void run() {
                                handleAmplifierApiResponse(context, response, smtPreference, isAppLaunch);
                            }
                        });
                        t1.start();
                    }
                });
                urlConnector.execute();
            } else {
                // With no network no fetch is made. The job moves on to the next stored delay so
                // that it tries again later.
                cancelJob(context);
                rescheduleJob(context, smtPreference);
            }
        } else {
            cancelJob(context);
            // Setting flag, frequency and index to 0 and timings to "" makes a later enable count
            // as a changed frequency in handlePushAmpParams.
            updateParams(smtPreference, 0, 0, 0, "", Utility.getCurrentTime());
        }
    }

    /**
     * Method to schedule the job
     *
     * @param context        application context
     * @param timeInMins     time in minute after which job will be executed
     */
    private static void scheduleJob(Context context, int timeInMins) {
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        // The trigger window is in seconds. For 30 minutes it opens at 1800 s and closes at 2700
        // s, which is 15 minutes of slack. FOREVER keeps the job across device reboots.
        Job job = dispatcher.newJobBuilder()
                .setService(PushAmpService.class)
                .setTag(JOB_TAG)
                .setLifetime(Lifetime.FOREVER)
                .setRetryStrategy(RetryStrategy.DEFAULT_LINEAR)
                .setReplaceCurrent(true)
                .setTrigger(Trigger.executionWindow(timeInMins * 60, (timeInMins + 15) * 60))
                .build();
        dispatcher.schedule(job);
    }

    /**
     * Method to cancel the scheduled job
     *
     * @param context        application context
     */
    private static void cancelJob(Context context) {
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        // Cancels only the push amplifier job, the one tagged JOB_TAG.
        dispatcher.cancel(JOB_TAG);
    }

    /**
     * Method to update SharedPreference values
     */
    private static void updateParams(SmtPreference smtPreference, int amplifierFlag, int amplifierFrequency, int currentIndex, String jobTimings, long lastFetch)
    {
        smtPreference.setAmplifierFlag(amplifierFlag);
        smtPreference.setAmplifierFrequency(amplifierFrequency);
        smtPreference.setIndex(currentIndex);
        // lastFetch arrives in milliseconds and is stored in whole seconds, for example 123456789
        // becomes 123456.
        smtPreference.setLastFetchTS(lastFetch / 1000);
        smtPreference.setTimings(jobTimings);
    }

    /**
     * Method to generate JobTimings array
     *
     * @param frequency        frequency from API response
     */
    private static String generateJobTimings(int frequency) {
        // Builds doubling delays in minutes that fit within 24 hours of now, each one measured
        // from the end of the one before. For frequency 60 the delays end at 1 h, 3 h, 7 h and 15
        // h. The next one, 960, would end at 31 h, so the result is [60,120,240,480]. A frequency
        // of 1440 or more gives [].
        long currentTime = getCurrentTime();
        long updatedTimestamp = currentTime + 86400000L;
        long delayMs = frequency * 60 * 1000;
        int factor = 1;

        List<Integer> list = new ArrayList<>();
        while (currentTime + ((delayMs) * factor) < updatedTimestamp) {
            list.add(frequency * factor);
            currentTime += (delayMs * factor);
            factor = factor * 2;
        }
        // Stored as a JSON array string in SmtPreference, which rescheduleJob parses back with
        // Gson.
        return new Gson().toJson(list);
    }

    /**
     * Method to get updated index
     *
     * @param setSize      size of array
     * @param currentIndex current index
     */
    private static int getNewIndex(int setSize, int currentIndex) {
        // Advances cyclically: with 4 timings, index 1 becomes 2 and index 3 wraps to 0.
        return currentIndex == setSize - 1 ? 0 : ++currentIndex;
    }

    /**
     * Method to reschedule job
     *
     * @param context        application context
     * @param smtPreference  SmtPreference instance
     */
    private static void rescheduleJob(Context context, SmtPreference smtPreference) {
        String jobTimings = smtPreference.getTimings();
        Integer[] timings = new Gson().fromJson(jobTimings, Integer[].class);
        // No timings are stored while the amplifier is off, and a frequency of a day or more
        // gives none: the job then runs again after one frequency, if enabled.
        if (timings == null || timings.length == 0) {
            if (smtPreference.getAmplifierFlag() == 1) {
                scheduleJob(context, smtPreference.getAmplifierFrequency());
            }
            return;
        }
        final List<Integer> listTimings = Arrays.asList(timings);

        // Index 0 was used by the first schedule in handlePushAmpParams, so the first reschedule
        // uses index 1. With [60,120,240,480] the delays run 120, 240, 480 and then back to 60.
        int newIndex = getNewIndex(listTimings.size(), smtPreference.getIndex());
        int timeInMins = listTimings.get(newIndex);

        // Saves the new index and records now as the last fetch time, leaving flag, frequency and
        // timings unchanged.
        updateParams(smtPreference, smtPreference.getAmplifierFlag(), smtPreference.getAmplifierFrequency(), newIndex, jobTimings, getCurrentTime());
        scheduleJob(context, timeInMins);
    }

    /**
     * Method to handle PushAmp frequency
     *
     * @param context            application context
     * @param smtPreference      SmtPreference instance
     * @param amplifierEnabled   pa_enable value from API response
     * @param amplifierFrequency pa_freq value from API response
     * @param isAppLaunch  true, if call is from application launch
     */
    private static void handlePushAmpParams(Context context, SmtPreference smtPreference, int amplifierEnabled, int amplifierFrequency, boolean isAppLaunch) {
        // Any pending job is cancelled first, so each case below starts with none scheduled, and
        // case 1 leaves none.
        cancelJob(context);
        // case 1: pa_enable is 0
        if (amplifierEnabled == 0) {
            updateParams(smtPreference, 0, 0, 0, "", Utility.getCurrentTime());
        }
        // case 2: pa_enable is 1 and current pa_freq is different than the previous one
        else if (amplifierFrequency != smtPreference.getAmplifierFrequency()) {
            String jobTimings = Utility.generateJobTimings(amplifierFrequency);
            updateParams(smtPreference, amplifierEnabled, amplifierFrequency, 0, jobTimings, Utility.getCurrentTime());
            scheduleJob(context, amplifierFrequency);
        }
        // case 3: pa_enable is 1 and current pa_freq is same as the previous one
        else {
            // case 3.1: if current call is from application launch
            if(isAppLaunch) {
                updateParams(smtPreference, amplifierEnabled, amplifierFrequency, 0, smtPreference.getTimings(), Utility.getCurrentTime());
                scheduleJob(context, amplifierFrequency);
            }
            // case 3.2: otherwise reschedule job with the next timing
            else {
                // Moves the job to the next, longer delay in the sequence, wrapping to the first
                // after the last.
                rescheduleJob(context, smtPreference);
            }
        }
    }
}
