package id.weldelin.istkalbis;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import app.storage.AppDataStore;

public class MyApplication extends Application {

    private static boolean foreground;

    public static void activityResumed() {
        foreground = true;
    }

    public static void activityPaused() {
        foreground = false;
    }

    public static boolean isInForeground() {
        return foreground;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // every screen counts, not only Main: the app is in the foreground while one is resumed
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityResumed(Activity activity) {
                activityResumed();
            }

            public void onActivityPaused(Activity activity) {
                activityPaused();
            }

            public void onActivityCreated(Activity activity, Bundle state) {
            }

            public void onActivityStarted(Activity activity) {
            }

            public void onActivityStopped(Activity activity) {
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle state) {
            }

            public void onActivityDestroyed(Activity activity) {
            }
        });
        // images load through the app's HTTP client, so they follow the server setting too
        try {
            Picasso.setSingletonInstance(new Picasso.Builder(this).downloader(new OkHttp3Downloader(AppDataStore.http())).build());
        } catch (IllegalStateException alreadySet) {
            // one Picasso per process
        }
    }
}
