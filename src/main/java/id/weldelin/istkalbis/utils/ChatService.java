/*
 * Posts a discussion session's pending messages to the server from a loop on the main thread. Each
 * start command takes the session id from the intent and restarts a runnable that calls
 * sendPending every two seconds until onDestroy removes it. sendPending sends at most one message
 * per call; on a 200 answer it marks that message sent and calls itself for the next, so messages
 * leave in the order the store returns them. The sending flag, shared by the loop and the
 * callbacks, keeps a tick from starting a second request while one is open.
 */
package id.weldelin.istkalbis.utils;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.json.JSONObject;

import app.storage.AppDataStore;
import okhttp3.FormBody;

/**
 * The chat transport of one discussion session: while it runs, the messages that Reader stored for
 * sending are posted to the server, one at a time, and marked sent. Incoming messages arrive by push.
 */
public class ChatService extends Service {

    /**
     * Milliseconds between two loop ticks.
     */
    private static final long FLUSH_INTERVAL = 2000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AppDataStore api;
    private String sessionId;
    private boolean sending;

    /**
     * Reschedules itself after every attempt, whatever its outcome, so only removeCallbacks ends
     * the loop.
     */
    private final Runnable flush = new Runnable() {
        @Override
        public void run() {
            sendPending();
            handler.postDelayed(this, FLUSH_INTERVAL);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        api = AppDataStore.getInstance(this);
        if (intent != null) {
            // A null intent, as on a system restart, keeps the previous session id.
            sessionId = intent.getStringExtra("id_session");
        }
        // Removing first means repeated start commands never leave two loops posting side by side.
        handler.removeCallbacks(flush);
        handler.post(flush);
        return START_NOT_STICKY;
    }

    /**
     * Each pending entry is read as id, text, content id at indexes 0, 1 and 2. The return at the
     * loop's end limits a call to the first entry.
     */
    public final void sendPending() {
        if (sending || sessionId == null) {
            return;
        }
        for (final String[] message : api.getPendingMessages(sessionId)) {
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("id_session", sessionId);
            builder.add("id_konten", message[2]);
            builder.add("message", message[1]);
            sending = true;
            api.postJsonWithCallback("https://api.example/api/wl/sendDiscussionMessage", builder.build(), new AppDataStore.ResponseCallback() {
                @Override
                public void onCompleted(JSONObject response) {
                    sending = false;
                    // Any other code leaves the message pending with sending cleared, so the next
                    // tick retries the same message.
                    if (response.optInt("code") == 200) {
                        api.markMessageSent(message[0]);
                        sendPending();
                    }
                }

                @Override
                public void onAuthError(JSONObject response) {
                    // The message also stays pending here; only the logout broadcast is sent.
                    sending = false;
                    api.sendLogoutBroadcast();
                }
            }, null);
            return;
        }
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(flush);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
