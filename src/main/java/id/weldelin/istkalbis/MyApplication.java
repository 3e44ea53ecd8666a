package id.weldelin.istkalbis;

import android.app.Application;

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
        // images load through the app's HTTP client, so they follow the server setting too
        try {
            Picasso.setSingletonInstance(new Picasso.Builder(this).downloader(new OkHttp3Downloader(AppDataStore.http())).build());
        } catch (IllegalStateException alreadySet) {
            // one Picasso per process
        }
    }
}
