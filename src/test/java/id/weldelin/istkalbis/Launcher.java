package id.weldelin.istkalbis;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import server.BackendServer;

/**
 * The start command (mvn test -Dtest=Launcher): starts the stand-in backend, launches the
 * manifest's launcher activity, or the one named by -Dactivity=..., lets it run for -Dseconds
 * (default 6), prints the texts on screen and writes a PNG of the window to target/screenshots/.
 * With -Duser=ID it starts signed in as that seeded user (1 or 2), as after a sign-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class Launcher {

    @Test
    public void launch() throws Exception {
        BackendServer server = AppRun.startServer();
        System.out.println("backend stand-in on " + server.url());
        try {
            if (System.getProperty("user") != null) {
                AppRun.signIn(server, System.getProperty("user"));
            }
            String name = System.getProperty("activity");
            if (name == null) {
                Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setPackage(RuntimeEnvironment.getApplication().getPackageName());
                List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
                name = found.isEmpty() ? Splash.class.getName() : found.get(0).activityInfo.name;
            }
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
            Intent start = new Intent();
            if (System.getProperty("uri") != null) {
                start = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(System.getProperty("uri")));
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, start).setup();
            AppRun.settle(Double.parseDouble(System.getProperty("seconds", "6")));
            Activity activity = controller.get();
            System.out.println("== " + name + (activity.isFinishing() ? " (finished)" : ""));
            for (String text : AppRun.screenTexts(activity)) {
                System.out.println("  " + text);
            }
            System.out.println("screenshot: " + AppRun.screenshot(activity, type.getSimpleName()));
        } finally {
            server.stop();
        }
    }
}
