package in.netcore.smartechfcm;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.work.Configuration;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.SerialExecutor;
import androidx.work.impl.utils.SynchronousExecutor;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;

import backend.BackendStub;

import in.netcore.smartechfcm.carousel.CarouselNotification;
import in.netcore.smartechfcm.db.DatabaseHelper;
import in.netcore.smartechfcm.db.DatabaseManager;
import in.netcore.smartechfcm.events.EventManager;
import in.netcore.smartechfcm.inapp.eligibility.InAppEligibility;
import in.netcore.smartechfcm.logger.NCLogger;
import in.netcore.smartechfcm.prefs.GuidStore;
import in.netcore.smartechfcm.prefs.NetcorePrefs;

import com.google.firebase.messaging.RemoteMessage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * What a host app and a fresh process give the library in each test: the stand-in backend,
 * WorkManager running work at once on one thread, the app's manifest meta-data and launcher, and the library's
 * singletons as a new process has them.
 */
public final class TestSupport {
    public static final String APP_ID = "0123456789abcdef0123456789abcdef";

    /** A launched activity of the host app. */
    public static class HostActivity extends Activity {
    }

    private TestSupport() {
    }

    /**
     * A new process of a host app whose manifest names appId and, as name/value pairs, any other
     * meta-data; the backend is emptied.
     */
    public static Application newApp(String appId, String... otherMetaData) throws Exception {
        BackendStub.start().reset();
        for (Class<?> type : new Class<?>[]{NetcorePrefs.class, GuidStore.class, DatabaseManager.class,
                DatabaseHelper.class, EventManager.class, Smartech.class, CarouselNotification.class,
                InAppEligibility.class}) {
            setStatic(type, "instance", null);
        }
        setStatic(NetcorePrefs.class, "preferences", null);
        setStatic(NCLogger.class, "debugLevel", NCLogger.Level.LOG_LEVEL_NONE);
        setStatic(Smartech2.class, "notificationListener", null);
        setStatic(Smartech2.class, "sdkInitialized", false);
        setStatic(Smartech2.class, "appInForeground", false);
        setStatic(Smartech2.class, "activityCount", 0);
        setStatic(Smartech2.class, "currentActivityRef", null);
        setStatic(Smartech2.class, "inAppListenerRef", new WeakReference<>(null));

        Application app = RuntimeEnvironment.getApplication();
        Configuration configuration = new Configuration.Builder()
                .setExecutor(new SynchronousExecutor())
                .setMinimumLoggingLevel(Log.DEBUG)
                .build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, configuration, new InstantTaskExecutor(), true));

        PackageInfo packageInfo = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        Bundle metaData = new Bundle();
        metaData.putString("SMT_APP_ID", appId);
        for (int i = 0; i < otherMetaData.length; i += 2) {
            metaData.putString(otherMetaData[i], otherMetaData[i + 1]);
        }
        packageInfo.applicationInfo.metaData = metaData;
        for (android.content.pm.ApplicationInfo info : new android.content.pm.ApplicationInfo[]{
                packageInfo.applicationInfo, app.getApplicationInfo()}) {
            info.icon = android.R.drawable.sym_def_app_icon;
            info.nonLocalizedLabel = "Host";
        }
        ComponentName launcher = new ComponentName(app, HostActivity.class);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter("android.intent.action.MAIN");
        main.addCategory("android.intent.category.LAUNCHER");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);
        return app;
    }

    /** A new process of the host app, initialized as its Application.onCreate does. */
    public static Smartech startSdk() throws Exception {
        Application app = newApp(APP_ID);
        Smartech smartech = Smartech.getInstance(new WeakReference<>(app));
        smartech.initializeSdk(app);
        return smartech;
    }

    /** Opens the host's activity, as a user does; the library then registers and starts a session. */
    public static ActivityController<HostActivity> launch() {
        return Robolectric.buildActivity(HostActivity.class).setup();
    }

    /** The user leaves the app and, later, opens it again in a new process of the same install. */
    public static ActivityController<HostActivity> relaunch() throws Exception {
        setStatic(Smartech2.class, "appInForeground", false);
        setStatic(Smartech2.class, "activityCount", 0);
        return launch();
    }

    /** A push as FCM hands it to the library's registered messaging service; data is its JSON, then any other keys and values. */
    public static void receivePush(Object data, String... other) {
        Bundle bundle = new Bundle();
        bundle.putString("data", String.valueOf(data));
        for (int i = 0; i < other.length; i += 2) {
            bundle.putString(other[i], other[i + 1]);
        }
        Robolectric.setupService(FirebaseMessagingService.class).onMessageReceived(new RemoteMessage(bundle));
    }

    /** A PNG picture of the given size, as the backend serves push images. */
    public static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    public static BackendStub backend() throws Exception {
        return BackendStub.start();
    }

    /** Runs a periodic worker once, as its schedule would, at once. */
    public static void runWorker(Class<? extends Worker> worker) {
        WorkManager.getInstance(RuntimeEnvironment.getApplication()).enqueue(OneTimeWorkRequest.from(worker));
    }

    /** Waits for work on the library's own threads, running the main looper meanwhile. */
    public static void await(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 40000;
        while (!condition.holds()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Gives the library's threads time to do what they should not, then runs the main looper. */
    public static void settle() throws Exception {
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The count-th body the backend received on path, waited for, as JSON. */
    public static JSONObject received(String path, int count) throws Exception {
        await(() -> backend().received(path).size() >= count);
        return new JSONObject(backend().received(path).get(count - 1));
    }

    public static int count(String path) throws Exception {
        return backend().received(path).size();
    }

    /** What a test waits for. */
    public interface Condition {
        boolean holds() throws Exception;
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Runs WorkManager's work one task at a time on one background thread, so that work enqueued
     * from the library's several threads never waits on itself.
     */
    private static class InstantTaskExecutor implements TaskExecutor {
        private final SerialExecutor background = new SerialExecutor(Executors.newSingleThreadExecutor());
        private final Handler main = new Handler(Looper.getMainLooper());

        @Override
        public void postToMainThread(Runnable runnable) {
            main.post(runnable);
        }

        @Override
        public Executor getMainThreadExecutor() {
            return main::post;
        }

        @Override
        public void executeOnBackgroundThread(Runnable runnable) {
            background.execute(runnable);
        }

        @Override
        public SerialExecutor getBackgroundExecutor() {
            return background;
        }
    }
}
