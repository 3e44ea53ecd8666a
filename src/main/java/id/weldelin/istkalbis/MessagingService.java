/*
 * Receives Firebase Cloud Messaging data messages and turns them into in-app local broadcasts,
 * stored records and system notifications. onMessageReceived reads the "type" key and sends a
 * matching LocalBroadcastManager intent. For incoming chat messages it also stores a discussion
 * row first. Two types open a URI through showNotification. Messages without "type" but with
 * "tipe" equal to "2" are saved as stored notifications and shown only when the app is in the
 * background. onCreate must run first, because it sets up the data store and broadcast manager
 * that the other callbacks use. onNewToken uploads a refreshed token for a signed-in user.
 */
package id.weldelin.istkalbis;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.storage.AppDataStore;

import java.util.Map;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

public class MessagingService extends FirebaseMessagingService {
    /**
     * Points at the service itself; it is used for string resources and for the second broadcast
     * manager lookup.
     */
    public Context context = this;
    /**
     * The same id is used to create the channel on Android O and later and to build each
     * notification, so the two always match.
     */
    public String channelId = "Bookshelf";
    public String channelName = "Bookshelf e-Library";
    public String channelDescription = "Notification";

    public NotificationManager notificationManager;
    public AppDataStore api;
    /**
     * Set to the default notification sound at the start of every data message, before any
     * showNotification call; if showNotification ran before any message, the builder would get
     * null here.
     */
    public Uri soundUri;

    public LocalBroadcastManager broadcastManager;

    /**
     * Builds and posts one notification whose tap launches the given intent as an activity. On
     * Android O and later it first registers the channel. Older versions have no channels, so the
     * else branch sets priority and a large icon on the builder instead.
     */
    public final void showNotification(Intent intent, String title, String text) {
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Request code 0 with FLAG_UPDATE_CURRENT means that when an equal intent (same action
            // and data) was used before, the existing PendingIntent is reused and its extras are
            // replaced.
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Registering a channel whose id already exists does not create a duplicate, so
            // calling this on every notification is harmless.
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription(channelDescription);
            notificationChannel.setLightColor(Color.CYAN);
            notificationChannel.canShowBadge();
            notificationChannel.enableVibration(true);
            notificationChannel.setShowBadge(true);
            notificationManager.createNotificationChannel(notificationChannel);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), channelId);
            builder.setContentTitle(title)
                    .setContentText(text)
                    .setAutoCancel(true)
                    .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                    .setSmallIcon(R.mipmap.ic_launcher_round)
                    .setSound(soundUri)
                    .setContentIntent(pendingIntent);

            // The fixed notification id 0 makes each new notification replace the one still
            // showing, so at most one from this service is visible.
            notificationManager.notify(0, builder.build());
        } else {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), channelId);
            builder.setContentTitle(title)
                    .setContentText(text)
                    .setAutoCancel(true)
                    .setPriority(4)
                    .setSound(soundUri)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.mipmap.ic_launcher_round)
                    .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.mipmap.ic_launcher_round));

            notificationManager.notify(0, builder.build());
        }
    }

    @Override
    public void onCreate() {
        // Both objects are created here, and onMessageReceived and onNewToken call them without
        // null checks, so those callbacks depend on onCreate having run first.
        this.api = AppDataStore.getInstance(context);
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        super.onMessageReceived(message);

        // A message with an empty data map, such as a notification-only payload, is ignored
        // completely.
        if(message.getData().size() > 0){
            Map<String, String> data = message.getData();
            soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // The branches below are separate ifs, not else-ifs, but each compares the same single
            // "type" value, so at most one of them runs.
            if(data.get("type") != null){
                if(data.get("type").equals("BROADCAST_ADD_QR")){
                    // Carries no extras; receivers learn only that the event happened.
                    Intent intent = new Intent("BROADCAST_ADD_QR");
                    broadcastManager.sendBroadcast(intent);
                }

                if(data.get("type").equals("BROADCAST_FRIEND_REMOVE")){
                    Intent intent = new Intent("BROADCAST_FRIEND_REMOVE");
                    // Only the "qr" value is forwarded; other payload keys are dropped.
                    intent.putExtra("qr", data.get("qr"));
                    broadcastManager.sendBroadcast(intent);
                }

                if(data.get("type").equals("BROADCAST_NEW_ANNOTATION")){
                    Intent intent = new Intent("BROADCAST_NEW_ANNOTATION");
                    intent.putExtra("id_content", data.get("id_content"));
                    intent.putExtra("url", data.get("url"));
                    intent.putExtra("filename", data.get("filename"));
                    broadcastManager.sendBroadcast(intent);
                }

                if(data.get("type").equals("BROADCAST_NEW_DISCUSSION")){
                    Intent intent = new Intent("BROADCAST_NEW_DISCUSSION");
                    // Copies every payload key, "type" included, into string extras, so receivers
                    // read the same key names the server sent.
                    for (Map.Entry<String, String> entry : data.entrySet()) {
                        intent.putExtra(entry.getKey(), entry.getValue());
                    }
                    broadcastManager.sendBroadcast(intent);
                }

                if(data.get("type").equals("BROADCAST_ACCEPT_DISCUSSION")){
                    Intent intent = new Intent("BROADCAST_ACCEPT_DISCUSSION");
                    for (Map.Entry<String, String> entry : data.entrySet()) {
                        intent.putExtra(entry.getKey(), entry.getValue());
                    }
                    broadcastManager.sendBroadcast(intent);
                }

                if(data.get("type").equals("BROADCAST_INCOMING_MSG")){
                    Intent intent = new Intent("BROADCAST_INCOMING_MSG");
                    for (Map.Entry<String, String> entry : data.entrySet()) {
                        intent.putExtra(entry.getKey(), entry.getValue());
                    }

                    // The position of each value is the order insertDiscussion expects. The fifth
                    // value is a constant "0", and the sixth is the local time of receipt, not a
                    // time taken from the payload.
                    String[] vals = {
                        data.get("id_session"),
                        data.get("sender_id"),
                        data.get("sender_name"),
                        data.get("message"),
                        "0",
                        api.getFormattedDate(),
                        data.get("id_content")
                    };

                    // The row is stored before the broadcast, so receivers can read its id from
                    // "last_id" as a long extra with getLongExtra, not as a string.
                    long lastId = api.insertDiscussion(vals);
                    intent.putExtra("last_id", lastId);

                    broadcastManager.sendBroadcast(intent);
                }

                if(data.get("type").equals("BROADCAST_EXIT_DISCUSSION")){
                    Intent intent = new Intent("BROADCAST_EXIT_DISCUSSION");
                    for (Map.Entry<String, String> entry : data.entrySet()) {
                        intent.putExtra(entry.getKey(), entry.getValue());
                    }
                    broadcastManager.sendBroadcast(intent);
                }

                if(data.get("type").equals("BROADCAST_CONTENT_DETAIL")){
                    // Only this branch and the donation branch post a system notification; each
                    // opens the payload's "action_uri" with ACTION_VIEW when tapped.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.get("action_uri")));

                    String title = data.get("title");
                    String body = data.get("message");

                    showNotification(intent, title, body);
                }

                if(data.get("type").equals("BROADCAST_DONATION_CONTENT")){
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.get("action_uri")));

                    String title = data.get("title");
                    String body = data.get("message");

                    showNotification(intent, title, body);
                }
            }else{
                // Putting the literal first makes a missing "tipe" key count as no match instead
                // of throwing; any value other than "2" is ignored.
                if("2".equals(data.get("tipe"))){
                    // The title comes from a string resource, not from the payload.
                    String title = context.getString(R.string.title_transaction_info);
                    String body = data.get("body");
                    String uri = data.get("uri");

                    String user = api.getUsername();
                    String date = api.getFormattedDate();

                    try {
                        JSONObject jdata = new JSONObject();
                        jdata.put("title", title);
                        jdata.put("message", body);
                        jdata.put("user", user);
                        jdata.put("read", "0");
                        jdata.put("date", date);

                        // The record is stored before BROADCAST_NOTIFICATION is sent, so a
                        // listener that reloads stored notifications on that broadcast already
                        // sees the new entry.
                        api.insertNotification(jdata);

                        Intent intentNotification = new Intent("BROADCAST_NOTIFICATION");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intentNotification);
                    } catch (JSONException e) {
                        Log.e("[BOOKSHELF]", "93 : " + e.getMessage());
                    }

                    // The record is stored and broadcast in every case, but the system
                    // notification appears only when the app is in the background; in the
                    // foreground the broadcast alone tells open screens.
                    if(!MyApplication.isInForeground()){
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                        showNotification(intent, title, body);
                    }
                }
            }
        }
    }

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);

        // The token is uploaded only when the stored username is not "-"; otherwise nothing is
        // sent.
        if(!api.getUsername().equals("-")){
            FormBody.Builder formBuilder = new FormBody.Builder();
            formBuilder.add("token", token);
            FormBody formBody = formBuilder.build();

            // Both callbacks are empty, so the server's result and any auth error are discarded,
            // and a failed upload is not retried here.
            api.postJsonWithCallback("https://library.example/api/wl/updateFirebaseToken", formBody, new AppDataStore.ResponseCallback() {
                @Override
                public void onCompleted(JSONObject result) {
                }

                @Override
                public void onAuthError(JSONObject error) {
                }
            }, null);
        }
    }
}
