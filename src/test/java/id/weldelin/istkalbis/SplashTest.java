/*
 * Robolectric tests that start a backend through AppRun, launch the Splash activity, call
 * AppRun.settle, and then check what the launch left behind. The checks cover values stored in the
 * app's SharedPreferences and AppDataStore, the latest toast or dialog, and whether the activity
 * is finishing. setUp starts a new server before each test and tearDown stops it after, so no
 * server outlives its test.
 */
package id.weldelin.istkalbis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.storage.AppDataStore;
import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    private BackendServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The server is started before any activity is built, and each test then changes or reads
        // it before building Splash.
        server = AppRun.startServer();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void launchStoresConfigRenewsSessionThenLicenceIsRefused() throws Exception {
        // Seeds a stored session with a token the server issued for id "2", so the launch starts
        // from an existing session; assertNotEquals below checks that this token was replaced.
        String oldToken = server.tokenFor("2");
        AppDataStore store = AppRun.storeSession(oldToken, "2");

        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        AppRun.settle(4);

        // The preferences are looked up under the name the store builds, so this reads the same
        // file the store writes.
        SharedPreferences prefs = app.getSharedPreferences(store.buildPrefsName(), 0);
        assertEquals("7", prefs.getString("max_hari", null));
        assertEquals("3", prefs.getString("max_konten", null));
        assertTrue(store.getOccupations().contains("Guru"));
        assertTrue(store.getIdentities().contains("KTP"));
        assertTrue(store.enabled);
        assertEquals("1", store.getType());
        assertNotEquals(oldToken, store.getToken());
        assertFalse(store.isProfileComplete());

        // Even with config stored and the session renewed, the launch is expected to end on the
        // token_invalid toast with the activity finishing.
        assertEquals(app.getString(R.string.token_invalid), ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void anotherCodeShowsCannotConnectAndOkClosesTheApp() throws Exception {
        // Changing the tenant's kode before the launch is what makes Splash show the
        // cannot-connect dialog in this test.
        server.tenant.put("kode", "another.app");

        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        AppRun.settle(3);

        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals(app.getString(R.string.warning_cannot_connect), ((TextView) alert.findViewById(R.id.message)).getText().toString());
        // The dialog alone does not end the activity; only the OK click below makes it finish.
        assertFalse(splash.isFinishing());
        alert.findViewById(R.id.btnOK).performClick();
        assertTrue(splash.isFinishing());
    }
}
