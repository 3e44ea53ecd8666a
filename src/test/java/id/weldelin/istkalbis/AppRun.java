package id.weldelin.istkalbis;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.storage.AppDataStore;
import server.BackendServer;

/** Runs the app as the host would: the stand-in backend, the server setting and a clock that moves. */
public final class AppRun {

    private AppRun() {
    }

    /** Starts the stand-in backend on a free port and points the app at it, with a fresh store. */
    public static BackendServer startServer() throws Exception {
        BackendServer server = BackendServer.start();
        System.setProperty(AppDataStore.SERVER_PROPERTY, server.url());
        Field instance = AppDataStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return server;
    }

    /** Stores a session for a seeded user, as a sign-in would, with the donation feature on as Splash sets it. */
    public static AppDataStore signIn(BackendServer server, String userId) throws Exception {
        AppDataStore store = storeSession(server.tokenFor(userId), userId);
        store.enabled = true;
        return store;
    }

    /** Stores a session with this token, as a sign-in earlier would have left it. */
    public static AppDataStore storeSession(String token, String userId) {
        AppDataStore store = AppDataStore.getInstance(RuntimeEnvironment.getApplication());
        HashMap<String, String> session = new HashMap<>();
        session.put("token", token);
        session.put("id_user", userId);
        store.saveUserSession(session);
        return store;
    }

    /** Posts a form to the backend as this user, the way another device of theirs would; gives the answer's code. */
    public static int post(BackendServer server, String userId, String name, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + "/api/wl/" + name).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", "Bearer " + server.tokenFor(userId));
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getInt("code");
    }

    /** Opens the book from its detail screen, as Read does (past its donor list), and waits for its first page. */
    public static Reader openBook(String id) throws Exception {
        ContentDetail detail = start(ContentDetail.class, new Intent().putExtra("id", id));
        detail.readButton.performClick();
        settle(1.5);
        if (detail.donorMode) {
            ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
            settle(1.5);
        }
        Reader reader = start(Reader.class, shadowOf(detail).getNextStartedActivity());
        for (int i = 0; i < 100 && reader.pageNumberText.getText().length() == 0; i++) {
            settle(0.1);
        }
        return reader;
    }

    /** The page asked for in each call of this endpoint, in order. */
    public static List<String> pagesAsked(BackendServer server, String name) {
        List<String> pages = new ArrayList<>();
        for (String call : new ArrayList<>(server.calls)) {
            if (call.startsWith(name + " ")) {
                pages.add(call.substring(name.length() + 1));
            }
        }
        return pages;
    }

    /** Starts Main as after a sign-in, waits for its start-up calls, and opens this tab (0 keeps the first). */
    public static Main startMain(int tab) throws InterruptedException {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        settle(5);
        if (tab != 0) {
            main.bottomNavigation.setSelectedItemId(tab);
            settle(2);
        }
        return main;
    }

    /** The row at this position of the list, scrolled into view. */
    public static RecyclerView.ViewHolder row(RecyclerView list, int position) throws InterruptedException {
        list.scrollToPosition(position);
        settle(0.2);
        return list.findViewHolderForAdapterPosition(position);
    }

    /** The first fragment of this type among these, or among their children. */
    public static <T extends Fragment> T fragment(List<Fragment> fragments, Class<T> type) {
        for (Fragment fragment : fragments) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
            T inner = fragment.isAdded() ? fragment(fragment.getChildFragmentManager().getFragments(), type) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    /** The text of the view with this id under root. */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Starts a screen with this intent, as the app would, and waits for its first answers. */
    public static <T extends Activity> T start(Class<T> type, Intent intent) throws InterruptedException {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle(2);
        return activity;
    }

    /** Lets the main looper's clock run for this many seconds, while answers arrive from the network. */
    public static void settle(double seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Scrolls the list to its last row, as a finger would, and lets the answers come in. */
    public static void scrollToEnd(RecyclerView list) throws InterruptedException {
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        settle(1.5);
    }

    /** Pulls the list down from its top to refresh it, as a finger would. */
    public static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof RecyclerView) {
                ((RecyclerView) layout.getChildAt(i)).scrollToPosition(0);
            }
        }
        settle(0.3);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        settle(1.5);
    }

    /** Picks the item with this text in the list dialog that is showing. */
    public static void pick(String text) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(list.getAdapter().getItem(i))) {
                list.getAdapter().getView(i, null, list).performClick();
                return;
            }
        }
        throw new AssertionError("no choice " + text);
    }

    /** The text of the latest dialog's view with this id. */
    public static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /** The texts a person sees: the window's, the latest dialog's and the latest toast. */
    public static List<String> screenTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts.add("[dialog]");
            collect(dialog.getWindow().getDecorView(), texts);
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            texts.add("[toast] " + ShadowToast.getTextOfLatestToast());
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Writes a PNG of the activity's window to target/screenshots/NAME.png. */
    public static File screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
