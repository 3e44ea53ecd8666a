/*
 * Holds one process-wide instance that callers reach through getInstance. It provides HTTP calls
 * to the backend, session values in SharedPreferences, a local SQLite database of notifications,
 * books and discussion messages, and helpers for JSON, bitmaps, files and annotations. Requests go
 * through execute, which stamps the headers map that refreshHeaders rebuilds whenever the token or
 * session changes. They are sent on one shared OkHttp client, whose interceptor may redirect them
 * by the server property, and the parsed JSON comes back on the main thread. Discussion rows keep
 * the sender's user id in pending until markMessageSent clears it, which is how getPendingMessages
 * finds unsent messages.
 */
package app.storage;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.epapyrus.plugpdf.core.annotation.AnnotNote;
import com.epapyrus.plugpdf.core.annotation.BaseAnnot;
import com.epapyrus.plugpdf.core.annotation.tool.BaseAnnotTool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import app.Config;
import okhttp3.RequestBody;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's one store: the HTTP client, the session (SharedPreferences), the local SQLite database
 * and the helpers the screens share.
 */
public class AppDataStore {

    /**
     * Receives each request's outcome on the main thread. onAuthError is called only for an HTTP
     * 401 status and onCompleted for everything else, including transport failures that
     * connectionError turns into a code 401 JSON body.
     */
    public interface ResponseCallback {
        void onCompleted(JSONObject response);

        void onAuthError(JSONObject response);
    }

    public static final String WL_MARKER = "WL";
    // at least six characters, with both letters and digits
    public static final String PASSWORD_PATTERN = "(?=.*[A-Za-z])(?=.*\\d).{6,}";
    public static final String ID_CARD_IMAGE_NAME = "id_card.jpg";

    // the server setting: when set, every backend request goes to this scheme, host and port
    public static final String SERVER_PROPERTY = "istkalbis.server";

    /**
     * Both are created lazily under the class lock, so one store and one HTTP client serve the
     * whole process.
     */
    private static AppDataStore instance;
    private static OkHttpClient client;

    public boolean enabled;
    public JSONObject cachedProfile;
    public Map<String, List<String>> headers = new HashMap<>();

    private final Context context;
    private final SharedPreferences prefs;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Random random = new Random();
    private Database database;

    private AppDataStore(Context context) {
        // Keeps the application context, so the long-lived store holds no activity. The headers
        // are built right away from any saved token.
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences(buildPrefsName(), Context.MODE_PRIVATE);
        refreshHeaders();
    }

    /**
     * Only the first caller's context is used; later calls return the same store whatever context
     * they pass.
     */
    public static synchronized AppDataStore getInstance(Context context) {
        if (instance == null) {
            instance = new AppDataStore(context);
        }
        return instance;
    }

    public static synchronized OkHttpClient http() {
        if (client == null) {
            // Every request on this client passes through serverUrl, so the server property is
            // read again for each request and a change takes effect on the next call.
            client = new OkHttpClient.Builder().addInterceptor(chain -> {
                Request request = chain.request();
                return chain.proceed(request.newBuilder().url(serverUrl(request.url().toString())).build());
            }).build();
        }
        return client;
    }

    /** The URL on the server that the server setting names, or the URL as it is when it is unset. */
    public static String serverUrl(String url) {
        // Example: with the property naming scheme http, host localhost and port 8080, an https
        // request to the library host goes to http on localhost port 8080 and keeps its path and
        // query. An unset or unparseable property, or an unparseable URL, leaves the URL
        // unchanged.
        String server = System.getProperty(SERVER_PROPERTY);
        HttpUrl target = server == null ? null : HttpUrl.parse(server);
        HttpUrl parsed = HttpUrl.parse(url);
        if (target == null || parsed == null) {
            return url;
        }
        return parsed.newBuilder().scheme(target.scheme()).host(target.host()).port(target.port()).build().toString();
    }

    /**
     * Greedy conversion to lowercase numerals: for each value, largest first, it subtracts the
     * value while it fits. So 1994 takes m (994 left), cm (94), xc (4) and iv, which yields
     * mcmxciv. Zero or a negative number gives an empty string.
     */
    public static String toRomanNumeral(int number) {
        int[] values = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
        String[] numerals = {"m", "cm", "d", "cd", "c", "xc", "l", "xl", "x", "ix", "v", "iv", "i"};
        StringBuilder roman = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            while (number >= values[i]) {
                number -= values[i];
                roman.append(numerals[i]);
            }
        }
        return roman.toString();
    }

    // ---------------------------------------------------------------- HTTP

    public void postJsonWithCallback(String url, RequestBody body, ResponseCallback callback, AlertDialog dialog) {
        // The body's own media type sets the content type. postForm and post forward here
        // unchanged, so their names make no difference to what is sent.
        execute(new Request.Builder().url(url).post(body), callback, dialog);
    }

    public void postForm(String url, FormBody body, ResponseCallback callback, AlertDialog dialog) {
        postJsonWithCallback(url, body, callback, dialog);
    }

    public void post(String url, FormBody body, ResponseCallback callback, AlertDialog dialog) {
        postJsonWithCallback(url, body, callback, dialog);
    }

    public void getWithCallback(String url, ResponseCallback callback, AlertDialog dialog) {
        execute(new Request.Builder().url(url).get(), callback, dialog);
    }

    public RequestBody toRequestBody(JSONObject json) {
        // Wraps the JSON text as a UTF-8 application/json body for postJsonWithCallback.
        return RequestBody.create(json.toString(), MediaType.get("application/json; charset=utf-8"));
    }

    private void execute(Request.Builder request, final ResponseCallback callback, final AlertDialog dialog) {
        // Only the first value of each header list is sent, and header() replaces any value of the
        // same name already on the builder.
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            request.header(header.getKey(), header.getValue().get(0));
        }
        // The call is asynchronous. Both callbacks below run on an OkHttp thread and reach the
        // caller only through deliver, which moves them to the main thread.
        http().newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(callback, dialog, connectionError(e.getMessage()), false);
            }

            @Override
            public void onResponse(Call call, Response response) {
                JSONObject json;
                try {
                    // Bodies are parsed the same way whatever the status, so a reply that is not
                    // JSON falls back to connectionError's code 401 object. The HTTP status alone
                    // still decides between onAuthError and onCompleted.
                    json = new JSONObject(response.body().string());
                } catch (IOException | JSONException e) {
                    json = connectionError(e.getMessage());
                }
                // Closed only after the body has been read, which releases the connection.
                response.close();
                deliver(callback, dialog, json, response.code() == 401);
            }
        });
    }

    // A transport failure or an unreadable body reaches the screens as code 401: "connection
    // error, retry".
    private static JSONObject connectionError(String message) {
        JSONObject json = new JSONObject();
        try {
            json.put("code", 401);
            // String.valueOf turns a null exception message into the text null rather than leaving
            // msg absent.
            json.put("msg", String.valueOf(message));
        } catch (JSONException ignored) {
        }
        return json;
    }

    private void deliver(final ResponseCallback callback, final AlertDialog dialog, final JSONObject json, final boolean authError) {
        mainHandler.post(() -> {
            // The dialog is dismissed before the callback runs, so a callback may open a new
            // dialog without it being closed here. callback must not be null.
            if (dialog != null) {
                dialog.dismiss();
            }
            if (authError) {
                callback.onAuthError(json);
            } else {
                callback.onCompleted(json);
            }
        });
    }

    public void sendLogoutBroadcast() {
        // A local broadcast, seen only by receivers registered with this app's
        // LocalBroadcastManager.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("BROADCAST_LOGOUT"));
    }

    public void handleAuthError() {
        sendLogoutBroadcast();
    }

    public void runOnMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    // ---------------------------------------------------------------- session

    public String buildPrefsName() {
        // The preferences file is named after the package, so each package keeps its own session.
        return context.getPackageName();
    }

    private void refreshHeaders() {
        // CLIENTID is always sent. Authorization: Bearer plus the token is added only when a token
        // is stored, "-" being what getToken returns when none is. Only the constructor, setToken,
        // saveUserSession and clearSession call this, so token writes made any other way reach the
        // headers only after one of them runs.
        headers.clear();
        headers.put("CLIENTID", Collections.singletonList(String.valueOf(Config.CLIENTID)));
        if (!getToken().equals("-")) {
            headers.put("Authorization", Collections.singletonList("Bearer " + getToken()));
        }
    }

    private void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void saveUserSession(HashMap<String, String> session) {
        // Writes every entry as a string in one batch and then rebuilds the headers, so a map
        // holding token takes effect on the next request.
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, String> entry : session.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.apply();
        refreshHeaders();
    }

    public void clearSession() {
        // Removes only the login keys listed; id_tipe, max_hari, max_konten, the two name lists
        // and first_run stay. Removing token drops Authorization from the headers.
        prefs.edit().remove("nama").remove("token").remove("id_user").remove("username").remove("level")
                .remove("url_foto").remove("profile_complete").apply();
        refreshHeaders();
    }

    public String getUserId() {
        // Like the other string getters here, returns "-" when the key was never saved.
        return prefs.getString("id_user", "-");
    }

    public String getUsername() {
        return prefs.getString("username", "-");
    }

    public String getFullName() {
        return prefs.getString("nama", "-");
    }

    public void setFullName(String name) {
        putString("nama", name);
    }

    public String getToken() {
        return prefs.getString("token", "-");
    }

    public void setToken(String token) {
        putString("token", token);
        refreshHeaders();
    }

    public void setProfileUrl(String url) {
        putString("url_foto", url);
    }

    public boolean isProfileComplete() {
        return prefs.getBoolean("profile_complete", false);
    }

    public void setProfileComplete(boolean complete) {
        prefs.edit().putBoolean("profile_complete", complete).apply();
    }

    public String getType() {
        // Defaults to "0", not "-", when no type is stored.
        return prefs.getString("id_tipe", "0");
    }

    public void setType(String type) {
        putString("id_tipe", type);
    }

    public void setMaxDay(String days) {
        putString("max_hari", days);
    }

    public void setMaxContent(String count) {
        putString("max_konten", count);
    }

    public void setOccupations(String occupations) {
        putString("daftar_pekerjaan", occupations);
    }

    public ArrayList<String> getOccupations() {
        return readNames("daftar_pekerjaan");
    }

    public void setIdentities(String identities) {
        putString("daftar_identitas", identities);
    }

    public ArrayList<String> getIdentities() {
        return readNames("daftar_identitas");
    }

    // the lists come from the server as a JSON array of names, or of objects with "nama"
    private ArrayList<String> readNames(String key) {
        // Example: a stored value of ["Guru", {"nama": "Dosen"}] gives [Guru, Dosen], and an
        // object without nama gives an empty string. Nothing stored reads as [] and gives an empty
        // list, as does stored text that is not a JSON array, after the error is printed.
        ArrayList<String> names = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(prefs.getString(key, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                names.add(item != null ? item.optString("nama") : array.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return names;
    }

    public boolean isFirstRun() {
        // Reads and clears the flag in one call, so only the first call after the preferences are
        // created returns true. A second call in the same run already gets false.
        boolean first = prefs.getBoolean("first_run", true);
        prefs.edit().putBoolean("first_run", false).apply();
        return first;
    }

    // ---------------------------------------------------------------- database

    private static class Database extends SQLiteOpenHelper {
        /**
         * The database file is at version 1. onCreate runs only when the file does not exist yet,
         * and because onUpgrade is empty, a higher version number would leave the existing tables
         * as they are.
         */
        Database(Context context) {
            super(context, "istkalbis.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // read holds "0" or "1" as text, which getUnreadCount and markNotificationRead rely
            // on.
            db.execSQL("CREATE TABLE notification (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, message TEXT, user TEXT, read TEXT, date TEXT)");
            // One row per id_content holds the whole book JSON, and insertBook replaces an
            // existing row.
            db.execSQL("CREATE TABLE book (id_content TEXT PRIMARY KEY, data TEXT)");
            db.execSQL("CREATE TABLE discussion (id INTEGER PRIMARY KEY AUTOINCREMENT, id_session TEXT, sender_id TEXT, sender_name TEXT,"
                    + " message TEXT, read TEXT, date TEXT, id_content TEXT, pending TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * The helper is created on first use and again after closeDatabase. getWritableDatabase
     * returns the already open database on later calls.
     */
    private synchronized SQLiteDatabase db() {
        if (database == null) {
            database = new Database(context);
        }
        return database.getWritableDatabase();
    }

    public synchronized void closeDatabase() {
        if (database != null) {
            database.close();
            database = null;
        }
    }

    public void insertNotification(JSONObject notification) {
        ContentValues values = new ContentValues();
        // optString stores missing fields as empty strings, so a notification without read is not
        // counted by getUnreadCount, which looks for "0".
        for (String column : new String[]{"title", "message", "user", "read", "date"}) {
            values.put(column, notification.optString(column));
        }
        db().insert("notification", null, values);
    }

    public JSONArray getNotifications() throws JSONException {
        JSONArray rows = new JSONArray();
        // Each row becomes an object keyed by id, title, message, date and read, all as strings,
        // with the newest id first.
        try (Cursor cursor = db().rawQuery("SELECT id, title, message, date, read FROM notification ORDER BY id DESC", null)) {
            while (cursor.moveToNext()) {
                JSONObject row = new JSONObject();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    row.put(cursor.getColumnName(i), cursor.getString(i));
                }
                rows.put(row);
            }
        }
        return rows;
    }

    public void markNotificationRead(String id) {
        ContentValues values = new ContentValues();
        values.put("read", "1");
        // Sets read to "1" for the row with that id; an unknown id changes nothing.
        db().update("notification", values, "id = ?", new String[]{id});
    }

    public int getUnreadCount() {
        return count("SELECT COUNT(*) FROM notification WHERE read = ?", new String[]{"0"});
    }

    public void insertBook(JSONObject book) {
        ContentValues values = new ContentValues();
        values.put("id_content", book.optString("id_content"));
        values.put("data", book.toString());
        db().insertWithOnConflict("book", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Column order for insertDiscussionRow: the i-th value of a row goes to the i-th name here, so
     * a row may have at most eight values and must follow this order.
     */
    private static final String[] DISCUSSION_COLUMNS = {"id_session", "sender_id", "sender_name", "message", "read", "date", "id_content", "pending"};

    /**
     * Columns beyond the row's length stay null. Returns the new row id, or -1 if SQLite rejects
     * the insert.
     */
    private long insertDiscussionRow(String[] row) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < row.length; i++) {
            values.put(DISCUSSION_COLUMNS[i], row[i]);
        }
        return db().insert("discussion", null, values);
    }

    // an incoming message: id_session, sender_id, sender_name, message, read, date, id_content
    public long insertDiscussion(String[] row) {
        // With seven values, pending stays null and getPendingMessages never returns the row.
        return insertDiscussionRow(row);
    }

    // an outgoing message, as above plus the sender, kept until ChatService has sent it
    public void insertOutgoingMessage(String[] row) {
        // With the own user id as the eighth value in pending, getPendingMessages returns this row
        // until markMessageSent clears it.
        insertDiscussionRow(row);
    }

    /**
     * params is {read value, row id}, in that order.
     */
    public void markDiscussionRead(String[] params) {
        ContentValues values = new ContentValues();
        values.put("read", params[0]);
        db().update("discussion", values, "id = ?", new String[]{params[1]});
    }

    // {id_session, read, own user id}: the messages of one session from the others
    public int countUnread(String[] params) {
        // The array order must match the placeholders: session, read value, then the id excluded
        // as sender.
        return count("SELECT COUNT(*) FROM discussion WHERE id_session = ? AND read = ? AND sender_id <> ?", params);
    }

    // {read, id_content, own user id}: the messages about one book from the others
    public int countUnreadByContent(String[] params) {
        return count("SELECT COUNT(*) FROM discussion WHERE read = ? AND id_content = ? AND sender_id <> ?", params);
    }

    private int count(String sql, String[] params) {
        try (Cursor cursor = db().rawQuery(sql, params)) {
            // COUNT(*) always yields one row, so the zero fallback only covers an empty cursor.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    /**
     * Returns the session's messages oldest first and then marks all of them read, own ones
     * included. A later countUnread for this session therefore gives 0 until new messages arrive.
     */
    public ArrayList<HashMap<String, String>> getDiscussionMessages(String sessionId) {
        ArrayList<HashMap<String, String>> messages = new ArrayList<>();
        try (Cursor cursor = db().rawQuery("SELECT sender_id, sender_name, message, date FROM discussion WHERE id_session = ? ORDER BY id",
                new String[]{sessionId})) {
            while (cursor.moveToNext()) {
                boolean own = getUserId().equals(cursor.getString(0));
                String message = cursor.getString(2);
                // Own messages were stored as the JSON from buildOutgoingMessage, so the text
                // comes from its message field. Text that is not such JSON is shown as stored.
                if (own) {
                    try {
                        message = new JSONObject(message).getString("message");
                    } catch (JSONException e) {
                        // stored as plain text
                    }
                }
                // The stored date is split at spaces: "D T" gives date D and time T, and a value
                // without a space gives an empty time.
                String[] dateTime = cursor.getString(3).split(" ");
                HashMap<String, String> row = new HashMap<>();
                row.put("message", message);
                // message_type is "0" for the own user's messages and "1" for everyone else's.
                row.put("message_type", own ? "0" : "1");
                row.put("name", cursor.getString(1));
                row.put("date", dateTime[0]);
                row.put("time", dateTime.length > 1 ? dateTime[1] : "");
                messages.add(row);
            }
        }
        // shown now, so read from now on
        ContentValues values = new ContentValues();
        values.put("read", "1");
        db().update("discussion", values, "id_session = ?", new String[]{sessionId});
        return messages;
    }

    /** Outgoing messages of a session that are not sent yet: row id and message JSON. */
    public ArrayList<String[]> getPendingMessages(String sessionId) {
        ArrayList<String[]> pending = new ArrayList<>();
        // Matching pending against the current user id returns only messages this user queued.
        // Each entry is {row id, message JSON, id_content}, oldest first.
        try (Cursor cursor = db().rawQuery("SELECT id, message, id_content FROM discussion WHERE id_session = ? AND pending = ? ORDER BY id",
                new String[]{sessionId, getUserId()})) {
            while (cursor.moveToNext()) {
                pending.add(new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2)});
            }
        }
        return pending;
    }

    public void markMessageSent(String rowId) {
        ContentValues values = new ContentValues();
        // A null pending takes the row out of getPendingMessages, while it stays in the
        // discussion.
        values.putNull("pending");
        db().update("discussion", values, "id = ?", new String[]{rowId});
    }

    // ---------------------------------------------------------------- helpers

    public void copyJsonArrayToList(ArrayList<HashMap<String, String>> list, JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) {
                continue;
            }
            HashMap<String, String> row = new HashMap<>();
            Iterator<String> keys = item.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                row.put(key, item.isNull(key) ? "" : String.valueOf(item.opt(key)));
            }
            list.add(row);
        }
    }

    /**
     * Every value comes out as a JSON string, so numbers turned into text by copyJsonArrayToList
     * do not go back to numbers.
     */
    public JSONArray listToJson(ArrayList<HashMap<String, String>> list) {
        JSONArray array = new JSONArray();
        for (HashMap<String, String> row : list) {
            array.put(new JSONObject(row));
        }
        return array;
    }

    /**
     * Produces {"message": ..., "date": now}, the form that getDiscussionMessages unwraps for the
     * own user's messages.
     */
    public String buildOutgoingMessage(String message) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("message", message);
        json.put("date", getFormattedDate());
        return json.toString();
    }

    /**
     * Produces one of three shapes by annotation kind, and type always carries the enum name. A
     * note gives title, content and its point; ink gives gestures as an array of strokes, each an
     * array of x/y points; any other type gives rectf, a list of left/top/right/bottom rectangles.
     */
    public JSONObject annotationToJson(BaseAnnot annot) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", annot.getType().name());
        if (annot instanceof AnnotNote) {
            AnnotNote note = (AnnotNote) annot;
            json.put("title", note.getTitle());
            json.put("content", note.getContents());
            json.put("point", point(note.getPos()));
        } else if (annot.getType() == BaseAnnotTool.AnnotToolType.INK) {
            JSONArray gestures = new JSONArray();
            for (List<PointF> stroke : annot.getGestures()) {
                JSONArray points = new JSONArray();
                for (PointF p : stroke) {
                    points.put(point(p));
                }
                gestures.put(points);
            }
            json.put("gestures", gestures);
        } else {
            JSONArray rects = new JSONArray();
            for (RectF r : annot.getRects()) {
                rects.put(new JSONObject().put("left", r.left).put("top", r.top).put("right", r.right).put("bottom", r.bottom));
            }
            json.put("rectf", rects);
        }
        return json;
    }

    private static JSONObject point(PointF p) throws JSONException {
        return new JSONObject().put("x", p.x).put("y", p.y);
    }

    public String getFormattedDate() {
        // Locale.US keeps the digits ASCII. The time is in the device's default time zone, in the
        // layout that getDiscussionMessages splits at the space.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    public void hideKeyboard(View view) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public boolean isOdd(int number) {
        // Negative odd numbers count too, since -3 % 2 is -1, not 0.
        return number % 2 != 0;
    }

    public boolean randomBoolean() {
        return random.nextBoolean();
    }

    /**
     * Shrinks the bitmap so its longer side equals maxSize and keeps the aspect ratio: 4000 by
     * 3000 with maxSize 1000 scales by 0.25 to 1000 by 750. A bitmap already within maxSize is
     * returned as the same object.
     */
    public Bitmap scaleBitmap(Bitmap bitmap, int maxSize) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        if (Math.max(width, height) <= maxSize) {
            return bitmap;
        }
        float scale = (float) maxSize / Math.max(width, height);
        return Bitmap.createScaledBitmap(bitmap, Math.round(width * scale), Math.round(height * scale), true);
    }

    public File saveBitmapAsFile(Bitmap bitmap, String fileName) {
        // Writes JPEG at quality 90 into the app's files directory, replacing any file of the same
        // name, and returns null when writing fails.
        File file = new File(context.getFilesDir(), fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return file;
        } catch (IOException e) {
            return null;
        }
    }

    public String saveBitmapAsPath(Bitmap bitmap, String fileName) {
        File file = saveBitmapAsFile(bitmap, fileName);
        // An empty string stands for a failed save.
        return file == null ? "" : file.getPath();
    }

    public void copyStream(InputStream in, OutputStream out) throws IOException {
        // Closes both streams when done or on failure, so callers must not use them afterward.
        try (InputStream input = in; OutputStream output = out) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        }
    }

    public String readFile(String fileName) throws IOException {
        // readFile and writeFile both work on the named file in the app's files directory as
        // UTF-8, and writeFile replaces the whole content.
        return new String(Files.readAllBytes(new File(context.getFilesDir(), fileName).toPath()), StandardCharsets.UTF_8);
    }

    public void writeFile(String content, String fileName) throws IOException {
        Files.write(new File(context.getFilesDir(), fileName).toPath(), content.getBytes(StandardCharsets.UTF_8));
    }
}
