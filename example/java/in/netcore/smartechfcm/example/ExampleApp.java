/*
 * Implementing Configuration.Provider lets WorkManager take its configuration from
 * getWorkManagerConfiguration when it initializes on demand, instead of using its defaults.
 */
package in.netcore.smartechfcm.example;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import in.netcore.smartechfcm.Smartech;

import java.lang.ref.WeakReference;

/**
 * The example shop's Application: it starts the library, which reads SMT_APP_ID from the manifest,
 * and gives WorkManager, which the library sends its events with, its configuration.
 */
public class ExampleApp extends Application implements Configuration.Provider {
    @Override
    public void onCreate() {
        super.onCreate();
        // The library instance receives the Application through a WeakReference, while
        // initializeSdk receives the Application directly.
        Smartech.getInstance(new WeakReference<>(this)).initializeSdk(this);
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        // Setting the package name as the default process name keeps WorkManager's work in the
        // app's main process.
        return new Configuration.Builder().setDefaultProcessName(getPackageName()).build();
    }
}
