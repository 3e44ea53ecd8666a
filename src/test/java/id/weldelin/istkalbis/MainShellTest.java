/*
 * Drives the Main activity under Robolectric against a local BackendServer started for each test,
 * checking tab setup, badges, push-token upload, the donation feature switch, retry after a failed
 * loading step, empty server data, the double-back exit and both ways of being logged out. Each
 * test first signs in through AppRun, which hands back the AppDataStore holding the session, then
 * builds the screen with AppRun.startMain and lets background work run with AppRun.settle for a
 * given number of seconds. Requests can be pointed at another address through the
 * AppDataStore.SERVER_PROPERTY system property.
 */
package id.weldelin.istkalbis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import app.home.DonationCatalogFragment;
import app.storage.AppDataStore;
import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MainShellTest {

    private BackendServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = AppRun.startServer();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
        // One test changes this property; clearing it keeps that address from reaching later tests
        // in the same JVM.
        System.clearProperty(AppDataStore.SERVER_PROPERTY);
    }

    @Test
    public void mainBuildsTheTabsTheBadgesAndUploadsThePushToken() throws Exception {
        AppDataStore store = AppRun.signIn(server, "1");
        // Stores one notification with read set to "0", so the notification badge checked below
        // should read 1.
        store.insertNotification(new JSONObject().put("title", "Info").put("message", "Buku baru").put("user", "ana").put("read", "0").put("date", "2026-12-18 09:00:00"));

        // Passes 0 where other tests pass a bottom-navigation item id.
        Main main = AppRun.startMain(0);

        assertEquals(View.GONE, main.loadingLayout.getVisibility());
        assertEquals("Ana Lestari", AppRun.text(main.accountFragment.getView(), R.id.fullname));
        assertTrue(main.bottomNavigation.getMenu().findItem(R.id.navigation_donation).isVisible());
        assertEquals("1", main.cartBadge.getText().toString());
        assertEquals(View.VISIBLE, main.cartBadge.getVisibility());
        assertEquals("1", main.notificationBadge.getText().toString());
        // The push token is checked on the server side: the user record only has fcm_token once
        // Main has uploaded it.
        assertTrue(server.userById("1").has("fcm_token"));

        main.bottomNavigation.setSelectedItemId(R.id.navigation_account);
        // Waits so the tab switch has taken effect before the title and fragment visibility are
        // read.
        AppRun.settle(0.5);
        assertEquals(app.getString(R.string.navigation_account), main.toolbarTitle.getText().toString());
        assertTrue(main.accountFragment.isVisible());
        assertFalse(main.libraryFragment.isVisible());
    }

    @Test
    public void theDonationTabAndCartStayHiddenWhenTheFeatureIsOff() throws Exception {
        // Switches the feature off on the returned store before Main is built, so the menu is set
        // up with it already off.
        AppRun.signIn(server, "2").enabled = false;

        Main main = AppRun.startMain(0);

        BottomNavigationView navigation = main.bottomNavigation;
        assertFalse(navigation.getMenu().findItem(R.id.navigation_donation).isVisible());
        assertFalse(main.cartItem.isVisible());
    }

    @Test
    public void aFailedStepShowsRetryAndRetryRepeatsIt() throws Exception {
        AppRun.signIn(server, "1");
        // Starting and at once stopping a second server yields an address where nothing listens,
        // so every request Main makes fails to connect.
        BackendServer gone = BackendServer.start();
        gone.stop();
        System.setProperty(AppDataStore.SERVER_PROPERTY, gone.url());

        Main main = AppRun.startMain(0);
        assertEquals(View.VISIBLE, main.connectionErrorLayout.getVisibility());
        assertEquals(View.GONE, main.loadingLayout.getVisibility());

        // Points requests back at the live server before Retry, so the repeated step can now
        // succeed.
        System.setProperty(AppDataStore.SERVER_PROPERTY, server.url());
        main.connectionErrorLayout.findViewById(R.id.btnRetry).performClick();
        AppRun.settle(5);
        assertEquals(View.GONE, main.connectionErrorLayout.getVisibility());
        assertEquals("Ana Lestari", AppRun.text(main.accountFragment.getView(), R.id.fullname));

        // Removing this field from user 1's record makes only the profile step fail while the
        // connection works; the removed value is kept so it can be put back before the second
        // Retry.
        Object job = server.userById("1").remove("pekerjaan");
        Main again = AppRun.startMain(0);
        assertEquals("the profile step failed", View.VISIBLE, again.connectionErrorLayout.getVisibility());
        server.userById("1").put("pekerjaan", job);
        again.connectionErrorLayout.findViewById(R.id.btnRetry).performClick();
        AppRun.settle(3);
        assertEquals(View.GONE, again.connectionErrorLayout.getVisibility());
        assertEquals("Ana Lestari", AppRun.text(again.accountFragment.getView(), R.id.fullname));
    }

    @Test
    public void aPartnerWithNoDepartmentsNewsOrCatalogueStillOpensEachTab() throws Exception {
        AppRun.signIn(server, "1");
        // Reflection reaches the server's private arrays and empties them in place by removing
        // index 0 until none remain, so Main sees empty departments, news and catalogue.
        for (String name : new String[] {"departments", "news", "catalog"}) {
            Field field = BackendServer.class.getDeclaredField(name);
            field.setAccessible(true);
            JSONArray rows = (JSONArray) field.get(server);
            while (rows.length() > 0) {
                rows.remove(0);
            }
        }

        Main main = AppRun.startMain(0);
        assertEquals(View.GONE, main.loadingLayout.getVisibility());
        assertTrue(main.libraryFragment.recyclerView.getAdapter().getItemCount() > 0);
        AppRun.pullToRefresh(main.newsFragment.swipeRefreshLayout);
        assertEquals(0, main.newsFragment.recyclerView.getAdapter().getItemCount());
        main.bottomNavigation.setSelectedItemId(R.id.navigation_donation);
        AppRun.settle(2);
        View catalogue = AppRun.fragment(main.getSupportFragmentManager().getFragments(), DonationCatalogFragment.class).getView();
        catalogue.findViewById(R.id.btnSearch).performClick();
        AppRun.settle(1.5);
        assertEquals(0, ((RecyclerView) catalogue.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() throws Exception {
        AppRun.signIn(server, "1");
        Main main = AppRun.startMain(0);

        // First press shows the warning toast; after 2.5 seconds the two-second window has passed,
        // so the second press only warns again, and the third, one second after it, finishes the
        // activity.
        main.onBackPressed();
        assertEquals(app.getString(R.string.warning_close), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        AppRun.settle(2.5);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        AppRun.settle(1);
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void logoutFromTheProfileTabClearsTheSessionAndReturnsToSignIn() throws Exception {
        AppDataStore store = AppRun.signIn(server, "1");
        Main main = AppRun.startMain(0);

        main.accountFragment.getView().findViewById(R.id.btnLogout).performClick();
        assertEquals(app.getString(R.string.confirm_logout), AppRun.dialogText(R.id.message));
        // Confirms the logout dialog; settling lets the token removal on the server and the
        // sign-out finish.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
        AppRun.settle(2);

        // After logout the store reports "-" as its token.
        assertEquals("-", store.getToken());
        assertFalse(server.userById("1").has("fcm_token"));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SignIn.class.getName(), next.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK means Back from sign-in cannot return to Main.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(main.isFinishing());
    }

    @Test
    public void anAuthErrorForcesALogout() throws Exception {
        // A session token the server does not accept, so Main's first request gets an auth error
        // and forces a logout.
        AppDataStore store = AppRun.storeSession("expired-token", "1");

        Main main = AppRun.startMain(0);

        assertEquals(app.getString(R.string.session_expired), ShadowToast.getTextOfLatestToast());
        assertEquals("-", store.getToken());
        assertEquals(SignIn.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
