/*
 * Exercises the account side of the app against a BackendServer: the profile tab's counts and
 * broadcast-driven updates, the three AccountEdit pages, photo upload, content requests, the paged
 * Inbox and push handling in MessagingService. setUp signs in as user 1 and then saves the session
 * again with the server's token, id, username and full name, so the store field can be asserted
 * against in each test. Screens are opened by clicking real buttons and then starting the activity
 * Robolectric recorded as next started, and the helpers wrap repeated steps with AppRun.settle
 * pauses so network replies and UI updates land before assertions.
 */
package id.weldelin.istkalbis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.Map;

import app.address.ChangePasswordFragment;
import app.address.EditAddressFragment;
import app.address.EditBiodataFragment;
import app.storage.AppDataStore;
import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private BackendServer server;
    private AppDataStore store;

    @Before
    public void setUp() throws Exception {
        server = AppRun.startServer();
        store = AppRun.signIn(server, "1");
        // Map.of gives an immutable map, so its entries are copied into a HashMap before
        // saveUserSession receives them.
        store.saveUserSession(new java.util.HashMap<>(Map.of("token", server.tokenFor("1"), "id_user", "1", "username", "ana", "nama", "Ana Lestari")));
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty(AppDataStore.SERVER_PROPERTY);
    }

    /**
     * Fails with ClassCastException if the view under that id is not an EditText.
     */
    private static void type(View root, int id, String value) {
        ((EditText) root.findViewById(id)).setText(value);
    }

    /**
     * Switches the ViewPager to the given page, waits so its fragment is created and attached,
     * then finds it by class among AccountEdit's fragments; the tests use 0 for biodata, 1 for
     * address and 2 for the password form.
     */
    private static <T extends Fragment> T page(AccountEdit edit, int index, Class<T> type) throws InterruptedException {
        ((ViewPager) edit.findViewById(R.id.viewPager)).setCurrentItem(index);
        AppRun.settle(1.5);
        return AppRun.fragment(edit.getSupportFragmentManager().getFragments(), type);
    }

    /**
     * The click only records the intent under Robolectric; AppRun.start then builds AccountEdit
     * from that intent.
     */
    private AccountEdit openAccountEdit(Main main) throws InterruptedException {
        main.accountFragment.getView().findViewById(R.id.btnAccountEdit).performClick();
        return AppRun.start(AccountEdit.class, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void theProfileShowsTheCountsAndFollowsTheBiodataAndQuoteBroadcasts() throws Exception {
        Main main = AppRun.startMain(R.id.navigation_account);
        View profile = main.accountFragment.getView();
        assertEquals("Ana Lestari", AppRun.text(profile, R.id.fullname));
        assertEquals("ana", AppRun.text(profile, R.id.username));
        assertEquals("109", AppRun.text(profile, R.id.totalBooks));
        assertEquals("3", AppRun.text(profile, R.id.totalQuotes));

        // A quote broadcast raises the shown quote count from 3 to 4 without a reload of the tab.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("BROADCAST_QUOTE"));
        AppRun.settle(0.2);
        assertEquals("4", AppRun.text(profile, R.id.totalQuotes));

        AccountEdit edit = openAccountEdit(main);
        View biodata = page(edit, 0, EditBiodataFragment.class).getView();
        assertEquals("Ana Lestari", AppRun.text(biodata, R.id.fullname));
        type(biodata, R.id.fullname, "Ana Lestari Putri");
        // Saving must update three places: the server record, the local store and the profile view
        // still shown in Main.
        biodata.findViewById(R.id.btnSave).performClick();
        AppRun.settle(1.5);
        assertEquals("Ana Lestari Putri", server.userById("1").getString("nama"));
        assertEquals("Ana Lestari Putri", store.getFullName());
        assertEquals("Ana Lestari Putri", AppRun.text(profile, R.id.fullname));
    }

    @Test
    public void aPickedPhotoIsScaledUploadedAndShown() throws Exception {
        Main main = AppRun.startMain(R.id.navigation_account);
        // Writes a 1280x960 JPEG to the cache dir to act as the picked gallery file.
        Bitmap picked = Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888);
        picked.eraseColor(0xFF2E7D32);
        File file = new File(main.getCacheDir(), "gallery.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picked.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Gives Robolectric's BitmapFactory the size to report when decoding this URI.
        ShadowBitmapFactory.provideWidthAndHeightHints(Uri.fromFile(file), 1280, 960);
        String before = server.userById("1").getString("photo");
        // Calls onActivityResult directly with the file's URI, as the picker result would arrive.
        main.accountFragment.onActivityResult(1002, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        AppRun.settle(2);
        String photo = server.userById("1").getString("photo");
        assertNotEquals(before, photo);
        Bitmap uploaded = BitmapFactory.decodeStream(new URL(server.url() + "/prod/img/profil/" + photo).openStream());
        // The upload is fetched back from the server; its longer side must be 640, so 1280x960 is
        // scaled by half to 640x480.
        assertEquals(640, Math.max(uploaded.getWidth(), uploaded.getHeight()));
    }

    /**
     * Clicking the field opens a chooser, the short pause lets it appear, AppRun.pick selects the
     * entry by its text, and the longer pause lets the next dependent list load.
     */
    private static void pick(View form, int field, String choice) throws InterruptedException {
        form.findViewById(field).performClick();
        AppRun.settle(0.2);
        AppRun.pick(choice);
        AppRun.settle(1);
    }

    @Test
    public void theAddressFollowsTheRegionPickersAndAMissingFieldIsRefused() throws Exception {
        AccountEdit edit = openAccountEdit(AppRun.startMain(R.id.navigation_account));
        View address = page(edit, 1, EditAddressFragment.class).getView();
        assertEquals("Jl. Melati 5", AppRun.text(address, R.id.address));
        assertEquals("Gandaria Utara", AppRun.text(address, R.id.village));

        pick(address, R.id.province, "Jawa Barat");
        // Choosing a new province clears the village picked under the old one.
        assertEquals("", AppRun.text(address, R.id.village));
        pick(address, R.id.city, "Kota Bandung");
        pick(address, R.id.district, "Coblong");
        // With the address emptied and no village chosen, saving sets errors on both fields and
        // sends nothing, so the server's id_kelurahan keeps its earlier value.
        type(address, R.id.address, "");
        address.findViewById(R.id.btnSave).performClick();
        AppRun.settle(1);
        assertEquals(edit.getString(R.string.validate_address), ((EditText) address.findViewById(R.id.address)).getError());
        assertEquals(edit.getString(R.string.validate_village), ((EditText) address.findViewById(R.id.village)).getError());
        assertEquals("3171011001", server.userById("1").getString("id_kelurahan"));

        pick(address, R.id.village, "Dago");
        type(address, R.id.address, "Jl. Dago 10");
        address.findViewById(R.id.btnSave).performClick();
        AppRun.settle(1.5);
        assertEquals("3273011001", server.userById("1").getString("id_kelurahan"));
        assertEquals("Jl. Dago 10", server.userById("1").getString("alamat"));
        assertEquals(edit.getString(R.string.successfully_saved), AppRun.dialogText(R.id.dialogText));
    }

    @Test
    public void aWrongOldPasswordShowsTheServersMessageAndTheNewOneSignsIn() throws Exception {
        AccountEdit edit = openAccountEdit(AppRun.startMain(R.id.navigation_account));
        View form = page(edit, 2, ChangePasswordFragment.class).getView();
        // A wrong old password: the server's own message must appear on screen and the typed
        // fields must stay as they were.
        type(form, R.id.oldPass, "salah123");
        type(form, R.id.newPass, "baru2027x");
        type(form, R.id.retypePass, "baru2027x");
        form.findViewById(R.id.btnSave).performClick();
        AppRun.settle(1.5);
        assertTrue(AppRun.screenTexts(edit).contains("Kata sandi lama salah"));
        assertEquals("a retry keeps what was typed", "salah123", AppRun.text(form, R.id.oldPass));

        type(form, R.id.oldPass, "rahasia123");
        form.findViewById(R.id.btnSave).performClick();
        AppRun.settle(1.5);
        assertEquals("baru2027x", server.userById("1").getString("password"));
        assertEquals(edit.getString(R.string.successfully_saved), AppRun.dialogText(R.id.dialogText));
        // After a successful change the form is cleared.
        assertEquals("", AppRun.text(form, R.id.oldPass));
    }

    @Test
    public void aContentRequestNeedsATitleAndIsStored() throws Exception {
        Main main = AppRun.startMain(R.id.navigation_account);
        main.accountFragment.getView().findViewById(R.id.btnRequest).performClick();
        ContentRequest request = AppRun.start(ContentRequest.class, shadowOf(main).getNextStartedActivity());
        // Submitting with an empty title sets the error at once, before any request or pause.
        request.findViewById(R.id.btnSubmit).performClick();
        assertEquals(request.getString(R.string.validate_title), ((EditText) request.findViewById(R.id.title)).getError());
        // The decor view serves as root because type looks fields up under a View.
        type(request.getWindow().getDecorView(), R.id.title, "Bumi Manusia");
        type(request.getWindow().getDecorView(), R.id.bookAuthor, "Pramoedya Ananta Toer");
        request.findViewById(R.id.btnSubmit).performClick();
        AppRun.settle(1.5);
        assertEquals("Terima kasih, usulan \"Bumi Manusia\" sudah kami terima", ShadowToast.getTextOfLatestToast());
        // The server keeps the author under the "penulis" field of the first stored request.
        assertEquals("Pramoedya Ananta Toer", server.contentRequests.getJSONObject(0).getString("penulis"));
        assertTrue(request.isFinishing());
    }

    @Test
    public void theInboxPagesShowsTheUnreadTagAndOpensAMessage() throws Exception {
        Inbox inbox = AppRun.start(Inbox.class, new Intent());
        // The first load shows 100 rows; scrolling to the end fetches the rest, 103 in all.
        assertEquals(100, inbox.recyclerView.getAdapter().getItemCount());
        View first = inbox.recyclerView.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(View.VISIBLE, first.findViewById(R.id.tagUnread).getVisibility());
        first.findViewById(R.id.container).performClick();
        assertEquals("Keanggotaan Anda berlaku sampai 31 Desember 2027.", AppRun.dialogText(R.id.message));
        AppRun.scrollToEnd(inbox.recyclerView);
        assertEquals(103, inbox.recyclerView.getAdapter().getItemCount());
        AppRun.pullToRefresh(inbox.swipeRefreshLayout);
        AppRun.scrollToEnd(inbox.recyclerView);
        // Pull-to-refresh restarts from page 1, so scrolling again reaches 103 and not a doubled
        // list; the last row, index 102, has no unread tag.
        assertEquals("a reload pages again from page 1", 103, inbox.recyclerView.getAdapter().getItemCount());
        assertEquals(View.GONE, AppRun.row(inbox.recyclerView, 102).itemView.findViewById(R.id.tagUnread).getVisibility());
    }

    /**
     * Builds MessagingService through Robolectric and calls onMessageReceived directly with a
     * RemoteMessage made from the data map, then pauses so storage and UI updates finish.
     */
    private static void push(Map<String, String> data) throws InterruptedException {
        Robolectric.setupService(MessagingService.class).onMessageReceived(new RemoteMessage(data));
        AppRun.settle(0.3);
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void aTransactionPushIsListedAndReadingItDropsTheBadge() throws Exception {
        // With no screen marked open, the push is handled as arriving in the background, so a
        // system notification is posted.
        MyApplication.activityPaused(); // no screen of an earlier test is open
        // This payload uses the tipe, body and uri keys, while the content push below uses type,
        // title, message and action_uri.
        push(Map.of("tipe", "2", "body", "Pembayaran pesanan PO-1001 diterima", "uri", "weldelin://po_detail?id=1001"));
        assertEquals("in the background a system notification shows", 1, shadowOf(notifications()).getAllNotifications().size());

        Main main = AppRun.startMain(0);
        // The push was stored as an unread notification, so Main's badge shows 1.
        assertEquals("1", main.notificationBadge.getText().toString());
        NotificationList list = AppRun.start(NotificationList.class, new Intent());
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        assertEquals("Pembayaran pesanan PO-1001 diterima", AppRun.text(rows.findViewHolderForAdapterPosition(0).itemView, R.id.message));
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.container).performClick();
        // Opening the row and confirming its dialog marks it read, which drops the unread count to
        // 0 and hides Main's badge.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
        AppRun.settle(0.5);
        assertEquals(0, store.getUnreadCount());
        assertEquals(View.GONE, main.notificationBadge.getVisibility());
    }

    @Test
    public void aTransactionPushInAnyOpenScreenRaisesNoSystemNotification() throws Exception {
        MyApplication.activityPaused(); // no screen of an earlier test is open
        // With Inbox open, the push is still stored and counted as unread, but no system
        // notification is posted.
        AppRun.start(Inbox.class, new Intent());
        push(Map.of("tipe", "2", "body", "Pesanan PO-1002 dibatalkan", "uri", "weldelin://po_detail?id=1002"));
        assertEquals(1, store.getUnreadCount());
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void aContentPushOpensItsLinkAndANewTokenIsUploaded() throws Exception {
        push(Map.of("type", "BROADCAST_CONTENT_DETAIL", "title", "Buku baru", "message", "Jejak Majapahit kini tersedia",
                "action_uri", "weldelin://content_detail?id=4"));
        android.app.Notification shown = shadowOf(notifications()).getAllNotifications().get(0);
        // The notification's PendingIntent carries the action_uri as data; resolving it through
        // the package manager shows which activity the manifest routes that link to.
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(Uri.parse("weldelin://content_detail?id=4"), opens.getData());
        assertEquals(ContentDetail.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(opens, 0).activityInfo.name);

        // A new token is uploaded for the signed-in user, replacing the fcm_token on the server
        // record.
        Robolectric.setupService(MessagingService.class).onNewToken("token-baru-123");
        AppRun.settle(1);
        assertEquals("token-baru-123", server.userById("1").getString("fcm_token"));
    }
}
