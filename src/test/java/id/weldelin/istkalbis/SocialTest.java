/*
 * Robolectric tests for the social features against a local BackendServer: profile QR codes,
 * reading partners, sharing annotations, and discussion invitations and chat. The server records
 * push notifications in server.pushes instead of sending them. deliverPushes hands a user's
 * recorded pushes to MessagingService as the push service would, and removes them, so later
 * index-0 checks see only what came after. Tests switch users by calling signIn again, so one test
 * can act first as sender and then as receiver against the same server. Messages typed into the
 * chat only reach the server once runChatService starts the ChatService the reader asked for.
 */
package id.weldelin.istkalbis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.adapter.ReaderChooserAdapter;
import app.storage.AppDataStore;
import com.google.firebase.messaging.RemoteMessage;
import id.weldelin.istkalbis.utils.ChatService;
import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SocialTest {

    private BackendServer server;
    /**
     * Replaced on each signIn, so it always belongs to the user signed in last.
     */
    private AppDataStore store;

    @Before
    public void setUp() throws Exception {
        // Every media source reports 800 ms and no preparation delay, so media playback started
        // while reading does not fail under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(800, 0));
        server = AppRun.startServer();
        signIn("1");
    }

    @After
    public void tearDown() {
        server.stop();
        // One test points this property at an address with nothing listening; clearing it keeps
        // that from reaching later tests.
        System.clearProperty(AppDataStore.SERVER_PROPERTY);
    }

    private void signIn(String userId) throws Exception {
        // The profile is marked complete and the full name is copied from the server's record, so
        // messages the app builds carry the user's real name.
        store = AppRun.signIn(server, userId);
        store.setProfileComplete(true);
        store.setFullName(server.userById(userId).getString("nama"));
    }

    /** Hands the user's pushes to the app, as the push service would. */
    private void deliverPushes(String userId) throws Exception {
        // A fresh service instance for each delivery round.
        MessagingService service = Robolectric.setupService(MessagingService.class);
        // Locks the recorded pushes while they are read and removed.
        synchronized (server.pushes) {
            for (Iterator<JSONObject> it = server.pushes.iterator(); it.hasNext(); ) {
                JSONObject push = it.next();
                // Pushes addressed to other users stay in the list for a later delivery.
                if (push.getString("to").equals(userId)) {
                    Map<String, String> data = new HashMap<>();
                    // RemoteMessage data is a map of strings, so every value of the push's data
                    // object is read as a string.
                    for (Iterator<String> keys = push.getJSONObject("data").keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        data.put(key, push.getJSONObject("data").getString(key));
                    }
                    service.onMessageReceived(new RemoteMessage(data));
                    // Removing each delivered push means repeated calls never deliver it twice.
                    it.remove();
                }
            }
        }
        // Gives the app a second to handle the messages before the caller asserts.
        AppRun.settle(1);
    }

    private static int count(RecyclerView list) {
        // Counts the rows the adapter holds, which grows as more pages load, not just the rows on
        // screen.
        return list.getAdapter().getItemCount();
    }

    @Test
    public void theProfileShowsMyQrCode() throws Exception {
        Main main = AppRun.startMain(0);
        // The account screen's QR button opens a dialog holding the code as a bitmap.
        main.accountFragment.getView().findViewById(R.id.btnQRCode).performClick();
        AppRun.settle(1);
        Bitmap qr = ((BitmapDrawable) ((ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.qrImage)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        // Copies the bitmap's ARGB pixels so ZXing can build a luminance source from them.
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // HybridBinarizer turns the luminance into black and white before QRCodeReader decodes it;
        // the result must be the user's qr value on the server.
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        assertEquals(server.userById("1").getString("qr"), text);
    }

    private void scan(ReadingPartnerList partners, String code) throws InterruptedException {
        // The add-partner menu item opens a dialog with the scanner view.
        partners.onOptionsItemSelected(new RoboMenuItem(R.id.nav_add_partner));
        AppRun.settle(0.3);
        ((DecoratedBarcodeView) ShadowDialog.getLatestDialog().findViewById(R.id.QRScanner)).scan(code);
        AppRun.settle(1.5);
    }

    @Test
    public void partnersPageAndOneIsAddedByScanningTheirCodeButNotTwice() throws Exception {
        // The scanner is only opened when the camera permission is granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ReadingPartnerList partners = AppRun.start(ReadingPartnerList.class, new Intent());
        // The first page brings 100 partners; scrolling to the end loads the remaining 6.
        assertEquals(100, count(partners.recyclerView));
        AppRun.scrollToEnd(partners.recyclerView);
        assertEquals(106, count(partners.recyclerView));

        // Scanning user 3's code adds them as a partner and notifies them with a BROADCAST_ADD_QR
        // push.
        scan(partners, server.userById("3").getString("qr"));
        AppRun.scrollToEnd(partners.recyclerView);
        assertEquals(107, count(partners.recyclerView));
        assertEquals("BROADCAST_ADD_QR", server.pushes.get(0).getJSONObject("data").getString("type"));

        scan(partners, server.userById("3").getString("qr"));
        // A second scan of the same code is refused with a toast naming the partner.
        assertEquals("Citra Dewi sudah menjadi partner baca Anda", ShadowToast.getTextOfLatestToast());

        AppRun.pullToRefresh(partners.swipeRefreshLayout);
        AppRun.scrollToEnd(partners.recyclerView);
        // Reloading restarts paging from page 1 and replaces the list, so scrolling again gives
        // 107 rather than duplicate rows.
        assertEquals("a reload pages again from page 1", 107, count(partners.recyclerView));
    }

    @Test
    public void aPartnersProfileListsTheirBooksPageByPage() throws Exception {
        // Signed in as user 2, whose first partner is user 1.
        signIn("2");
        ReadingPartnerList partners = AppRun.start(ReadingPartnerList.class, new Intent());
        // Tapping a partner row opens their profile.
        AppRun.row(partners.recyclerView, 0).itemView.findViewById(R.id.container).performClick();
        FriendProfile friend = AppRun.start(FriendProfile.class, shadowOf(partners).getNextStartedActivity());
        assertTrue(AppRun.screenTexts(friend).contains("Ana Lestari"));
        // The partner's books arrive in pages: 100 at first, 109 after scrolling to the end.
        assertEquals(100, count(friend.recyclerView));
        AppRun.scrollToEnd(friend.recyclerView);
        assertEquals(109, count(friend.recyclerView));
    }

    private static void longPress(View view, float x, float y) {
        // Down and up at one point 900 ms apart, with no move, which the reader takes as a long
        // press.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 900, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void anAnnotationSharedWithAPartnerArrivesInTheirOpenBook() throws Exception {
        Reader mine = AppRun.openBook("4");
        mine.readerView.getPlugPDFDisplay().getPageView(0).addNoteAnnot(new PointF(60, 60), "Untuk Budi", "Lihat bagian ini");
        // A long press on the note opens its action dialog, whose share item lists the user's
        // partners.
        longPress(mine.readerView, 60, 60);
        ShadowDialog.getLatestDialog().findViewById(R.id.annotationShare).performClick();
        AppRun.settle(1.5);
        RecyclerView friends = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView);
        // Picking the first partner sends the annotation as a push to them.
        AppRun.row(friends, 0).itemView.findViewById(R.id.container).performClick();
        AppRun.settle(1.5);
        assertEquals("Anotasi terkirim ke Budi Santoso", ShadowToast.getTextOfLatestToast());

        // Switches to user 2, who opens the same book before the push is delivered.
        signIn("2");
        Reader theirs = AppRun.openBook("4");
        deliverPushes("2");
        // The delivered push adds the shared note to user 2's open book.
        assertEquals(1, theirs.readerView.getDocument().getAnnotCount(0));
    }

    @Test
    public void readersOfTheBookAreFoundChosenAndInvited() throws Exception {
        Reader reader = AppRun.openBook("4");
        // Looking up other readers of this book fills the chooser and shows it.
        reader.navigationView.getMenu().performIdentifierAction(R.id.nav_find_user, 0);
        AppRun.settle(3);
        assertEquals(View.VISIBLE, reader.readerChooserLayout.getVisibility());
        assertEquals("Budi Santoso", ((TextView) AppRun.row(reader.readersListView, 0).itemView.findViewById(R.id.fullname)).getText().toString());

        // Inviting with nobody ticked is refused with a warning toast.
        reader.inviteButton.performClick();
        assertEquals(reader.getString(R.string.warning_invitation_discussion), ShadowToast.getTextOfLatestToast());

        reader.selectAllCheck.setChecked(true);
        reader.inviteButton.performClick();
        // Sending an empty message sets an error on the message field instead of sending.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSend).performClick();
        assertEquals(reader.getString(R.string.validate_invitation_message), ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getError());
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.message)).setText("Yuk bahas bab 1");
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSend).performClick();
        AppRun.settle(1.5);
        assertEquals(View.VISIBLE, reader.chatLayout.getVisibility());
        // Once the invitation is sent, the chat opens with the discussion-start notice as its
        // first message.
        assertEquals(reader.getString(R.string.discussion_start), reader.chatMessages.get(0).get("message"));
        // The invitation goes to user 2 as a push carrying the typed message.
        JSONObject invitation = server.pushes.get(0);
        assertEquals("2", invitation.getString("to"));
        assertEquals("Yuk bahas bab 1", invitation.getJSONObject("data").getString("message"));
    }

    @Test
    public void aRecycledChooserRowDoesNotTickTheRowItShowedBefore() throws Exception {
        Reader reader = AppRun.openBook("4");
        java.util.ArrayList<HashMap<String, String>> readers = new java.util.ArrayList<>();
        store.copyJsonArrayToList(readers, new JSONArray().put(new JSONObject().put("nama", "A").put("url", "-").put("selected", "1"))
                .put(new JSONObject().put("nama", "B").put("url", "-").put("selected", "0")));
        ReaderChooserAdapter adapter = new ReaderChooserAdapter(readers, reader);
        // Binding row 1 into the holder that just showed row 0 is what a RecyclerView does when it
        // reuses a row.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(reader.readersListView, 0);
        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(holder, 1);
        // Both rows must keep the selected flags they were built with: rebinding must not tick or
        // untick the row shown before.
        assertEquals("1", readers.get(0).get("selected"));
        assertEquals("0", readers.get(1).get("selected"));
    }

    private String invite(String from, String to) throws Exception {
        // Posts the invitation directly to the server as user from. The invitee list is a JSON
        // array of id_user entries, URL-encoded, e.g. [{"id_user":"2"}] for invite("1", "2").
        assertEquals(200, AppRun.post(server, from, "sendDiscussionInvitation",
                "id_konten=4&message=Diskusi%20bab%201&data=" + java.net.URLEncoder.encode("[{\"id_user\":\"" + to + "\"}]", "UTF-8")));
        // The newest recorded push is the invitation, and its data names the discussion session.
        return server.pushes.get(server.pushes.size() - 1).getJSONObject("data").getString("id_session");
    }

    @Test
    public void anInvitationPushIsAcceptedAndOpensTheChatEvenBeforeTheBookHasOpened() throws Exception {
        String session = invite("1", "2");
        signIn("2");
        ContentDetail detail = AppRun.start(ContentDetail.class, new Intent().putExtra("id", "4"));
        detail.readButton.performClick();
        AppRun.settle(1.5);
        // Built directly with setup() so the push can arrive while the book is still loading.
        Reader reader = Robolectric.buildActivity(Reader.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        deliverPushes("2");
        // The invitation dialog names the inviter.
        assertEquals("Ana Lestari", AppRun.dialogText(R.id.fullname));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAccept).performClick();
        AppRun.settle(1.5);
        assertEquals(View.VISIBLE, reader.chatLayout.getVisibility());
        // Accepting opens the chat on the invited session with the you-joined notice.
        assertEquals(reader.getString(R.string.you_join_discussion), reader.chatMessages.get(0).get("message"));
        assertEquals(session, reader.sessionId);
        // Delivery removed the invitation, so index 0 is now the join notice pushed to the
        // inviter, built from user 2's full name.
        assertEquals("Budi Santoso bergabung dalam diskusi", server.pushes.get(0).getJSONObject("data").getString("message"));
    }

    /** Runs the chat service that the reader asked for, as the system would. */
    private static void runChatService(Reader reader) {
        // Takes the intent the reader passed when starting the service and starts the service with
        // it.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Start flags 0 and start id 1, as for a first start.
        Robolectric.buildService(ChatService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void theDiscussionListOpensAChatThatSendsReceivesAndLeaves() throws Exception {
        String session = invite("1", "2");
        // Invitation, acceptance and the first message all go straight to the server, so the
        // reader sees them only as pushes.
        assertEquals(200, AppRun.post(server, "2", "acceptDiscussionInvitation", "id_session=" + session));
        assertEquals(200, AppRun.post(server, "1", "sendDiscussionMessage", "id_session=" + session + "&message=Halo%20Budi"));
        // Keeps only user 2's incoming-message pushes, so the invitation and other notices are not
        // delivered.
        server.pushes.removeIf(push -> !push.optString("to").equals("2") || !push.toString().contains("INCOMING"));
        signIn("2");
        Reader reader = AppRun.openBook("4");
        deliverPushes("2");
        // One undelivered-to-chat message makes the unread badge read 1.
        assertEquals("1", reader.unreadBadge.getText().toString());

        reader.onOptionsItemSelected(reader.chatMenuItem);
        AppRun.settle(1.5);
        RecyclerView.ViewHolder discussion = AppRun.row(reader.discussionListView, 0);
        assertEquals("Ana Lestari", ((TextView) discussion.itemView.findViewById(R.id.fullname)).getText().toString());
        // The discussion row carries the same unread count.
        assertEquals("1", ((TextView) discussion.itemView.findViewById(R.id.unreadTotal)).getText().toString());
        discussion.itemView.findViewById(R.id.container).performClick();
        AppRun.settle(0.5);
        assertEquals("Halo Budi", reader.chatMessages.get(0).get("message"));
        // Opening the discussion counts its messages as read and hides the badge.
        assertEquals("an opened discussion counts as read", View.GONE, reader.unreadBadge.getVisibility());

        reader.chatInput.setText("Halo juga");
        reader.chatSendButton.performClick();
        // The message only reaches the server once the chat service runs.
        runChatService(reader);
        AppRun.settle(1.5);
        assertEquals("Halo juga", server.pushes.get(0).getJSONObject("data").getString("message"));
        // User 2's earlier pushes were all delivered and removed, so the reply to user 1 is at
        // index 0.
        assertEquals("1", server.pushes.get(0).getString("to"));

        assertEquals(200, AppRun.post(server, "1", "sendDiscussionMessage", "id_session=" + session + "&message=Sudah%20baca%3F"));
        assertEquals(200, AppRun.post(server, "1", "exitDiscussion", "id_session=" + session + "&name=Ana%20Lestari"));
        // Drops everything not addressed to user 2 before delivering user 1's message and exit
        // notice.
        server.pushes.removeIf(push -> !push.optString("to").equals("2"));
        deliverPushes("2");
        // The message and the exit notice are appended in that order, so they are the last two
        // entries.
        assertEquals("Sudah baca?", reader.chatMessages.get(reader.chatMessages.size() - 2).get("message"));
        assertEquals("Ana Lestari keluar dari diskusi", reader.chatMessages.get(reader.chatMessages.size() - 1).get("message"));
        // Messages that arrive while their chat is open are not counted as unread.
        assertEquals("a message read in the open chat is not counted", 0, store.countUnread(new String[]{session, "0", "2"}));

        reader.exitGroupButton.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
        AppRun.settle(1.5);
        assertEquals(View.GONE, reader.chatLayout.getVisibility());
        // After leaving, the server answers user 2's messages in that session with 404.
        assertEquals(404, AppRun.post(server, "2", "sendDiscussionMessage", "id_session=" + session + "&message=x"));
    }

    @Test
    public void aMessageWaitsInTheQueueWhileTheServerIsDownAndIsSentLater() throws Exception {
        String session = invite("2", "1");
        // User 1, signed in by setUp, is the invited member here.
        assertEquals(200, AppRun.post(server, "1", "acceptDiscussionInvitation", "id_session=" + session));
        // Clears the invitation pushes so the only push that can appear is the queued message.
        server.pushes.clear();
        Reader reader = AppRun.openBook("4");
        // Opens the discussion through the adapter's listener instead of tapping a row.
        reader.discussionAdapter.listener.openDiscussion(session);
        runChatService(reader);

        // Port 9 on the loopback address has nothing listening, so every request fails to connect.
        System.setProperty(AppDataStore.SERVER_PROPERTY, "http://127.0.0.1:9");
        reader.chatInput.setText("Pesan tertunda");
        reader.chatSendButton.performClick();
        AppRun.settle(3);
        // The failed send leaves the message in the store's pending queue for this session.
        assertEquals(1, store.getPendingMessages(session).size());
        assertTrue(server.pushes.isEmpty());

        // The message is sent without any further action once the real server address is back; the
        // wait gives the queue time to send it.
        System.setProperty(AppDataStore.SERVER_PROPERTY, server.url());
        AppRun.settle(3);
        // A sent message leaves the pending queue.
        assertEquals(0, store.getPendingMessages(session).size());
        assertEquals("Pesan tertunda", server.pushes.get(0).getJSONObject("data").getString("message"));
        assertFalse(server.pushes.isEmpty());
    }
}
