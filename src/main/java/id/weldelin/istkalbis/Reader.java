/*
 * Runs the book reading screen. It takes the book and reading-session details from the launching
 * intent, downloads any saved annotation file and the PDF into app storage, opens the PDF in a
 * PlugPDF ReaderView, and wires up menus, annotation tools, text selection, search, a page seek
 * bar and text-to-speech. Control runs from onCreate to initViews, then loadBookInfo, then
 * downloadAnnotFile or downloadBook, then openBook, and ends at the first onGoToPage callback,
 * which imports saved annotations and jumps to the stored page or search hit. In read mode, two
 * countdown timers report reading status and end the session when no scroll restarts the idle
 * timer. Local broadcasts feed shared annotations, discussion invitations and chat messages into a
 * chat panel backed by ChatService. Closing reports the session, uploads or deletes the annotation
 * export, and finishes the activity.
 */
package id.weldelin.istkalbis;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.DiscussionListAdapter;
import app.adapter.MessageAdapter;
import app.adapter.ReaderChooserAdapter;
import app.adapter.SpacingItemDecoration;
import app.dialog.AnnotationColorDialog;
import app.dialog.AnnotationCommentDialog;
import app.dialog.AnnotationDialog;
import app.dialog.AnnotationSelectDialog;
import app.dialog.CitationDialog;
import app.dialog.CustomAlertDialog;
import app.dialog.InvitationDialog;
import app.dialog.LoadingDialog;
import app.dialog.ReaderPermissionDialog;
import app.dialog.ReadingPartnerDialog;
import app.dialog.TextCopyDialog;
import app.storage.AppDataStore;
import app.storage.PdfLoader;
import app.storage.RoundedCornersTransform;

import com.squareup.picasso.RequestCreator;

import com.epapyrus.plugpdf.core.PropertyManager;
import com.epapyrus.plugpdf.core.annotation.AnnotEventListener;
import com.epapyrus.plugpdf.core.annotation.AnnotNote;
import com.epapyrus.plugpdf.core.annotation.AnnotToolEventListener;
import com.epapyrus.plugpdf.core.annotation.BaseAnnot;
import com.epapyrus.plugpdf.core.annotation.acroform.BaseField;
import com.epapyrus.plugpdf.core.annotation.tool.AnnotSetting;
import com.epapyrus.plugpdf.core.annotation.tool.AnnotToolSelect;
import com.epapyrus.plugpdf.core.annotation.tool.BaseAnnotTool;
import com.epapyrus.plugpdf.core.gesture.BaseGestureProcessor;
import com.epapyrus.plugpdf.core.viewer.BasePlugPDFDisplay;
import com.epapyrus.plugpdf.core.viewer.DocumentState;
import com.epapyrus.plugpdf.core.viewer.PageViewListener;
import com.epapyrus.plugpdf.core.viewer.ReaderListener;
import com.epapyrus.plugpdf.core.viewer.ReaderView;
import com.google.android.material.navigation.NavigationView;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;
import com.squareup.picasso.Picasso;

import id.weldelin.istkalbis.utils.ChatService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import okhttp3.RequestBody;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ColorPickerDialogListener so colors picked from the annotation settings come back
 * through onColorSelected, keyed by the dialog id that setupNavigationMenu sets to the tapped
 * settings row id.
 */
public class Reader extends AppCompatActivity implements ColorPickerDialogListener {

    /**
     * Holds the activity itself, so anonymous listeners can pass it as the Context for dialogs,
     * requests and broadcasts without writing Reader.this.
     */
    public Context appContext = this;
    public AppDataStore apiHelper;

    /**
     * Set from the read_mode intent extra in onCreate. True runs a tracked reading session with
     * status timers and the bookReturn report. False skips both and leaves readId as "-".
     */
    public boolean readMode = true;
    /**
     * Cleared by the first onGoToPage callback, which does the one-time work that needs an opened
     * document: seek bar setup, XFDF import, and the jump to the saved page or search hit.
     */
    public boolean firstPageLoad = true;

    public NavigationView navigationView;
    public ReaderView readerView;
    public View loadingLayout;
    public SeekBar pageSeekBar;
    public RelativeLayout searchBar;
    public TextView pageNumberText, citationsText;
    public DrawerLayout drawerLayout;
    public Button cancelFindButton;

    public HashMap<String, String> citationStyles = new HashMap<>();

    public EditText searchKeyword;
    public ImageButton searchPrevButton, searchNextButton;

    /**
     * searchMode gates both search buttons and is toggled by the search menu item or set from the
     * search_mode extra. hasAnnotFile stays true only while a downloaded XFDF file is expected to
     * be imported on the first page load.
     */
    public boolean searchMode,hasAnnotFile;
    public boolean gestureEdit;


    public String mlaStyle,
            chicagoStyle,
            turabianStyle,
            apaStyle,
            harvardStyle,
            ieeeStyle,
            readId,
            annotFileName,
            androidFileName,
            bookLanguage,
            contentId,
            title, author, publisher,
            publishYear, isbn,
            annotName, coverFile;

    public View findReaderLayout, chatLayout;
    public ArrayList<HashMap<String, String>> readers = new ArrayList<>();

    public Toolbar toolbar;
    public RecyclerView readersListView;
    public ReaderChooserAdapter readersAdapter;
    public Button inviteButton, cancelInviteButton;
    public LinearLayoutManager readersLayoutManager;

    public View.OnClickListener sendMessageListener;

    public boolean bookLoaded;

    public View readerChooserLayout;
    public CheckBox selectAllCheck;


    public LoadingDialog dialogBuilder;
    public AlertDialog loadingDialog;

    public TextView bookTitleText, unreadBadge;

    public ImageView coverImage;

    /**
     * pageIndex is the page to open on: the saved page, or page_idx in search mode. readStatus is
     * 1 while the reader is active and 0 once the idle timer ends the session. romanPages counts
     * the leading front-matter pages. Speech is allowed only when readAloud is 1.
     */
    public int pageIndex,readStatus, romanPages, readAloud;

    public AssetFileDescriptor pageFlipSound, incomingSound, invitationSound;
    public MediaPlayer pageFlipPlayer, invitationPlayer, incomingPlayer;
    public TextToSpeech tts;

    public MenuItem chatMenuItem;

    /**
     * Both are created together by startReadTimers, and only in read mode, so code that cancels
     * them first checks readMode or a non-null sessionTimer.
     */
    public CountDownTimer readStatusTimer, sessionTimer;

    public ImageButton exitGroupButton;

    /**
     * Assigned only in openBook. saveAnnotationsAndExit reads its hasError flag and is reached
     * only once bookLoaded is true, which happens after this loader has run.
     */
    public PdfLoader pdfLoader;

    /**
     * Stays "-" until a discussion is joined, started or opened. It tags outgoing messages,
     * filters incoming and exit broadcasts, and is passed to ChatService as id_session.
     */
    public String sessionId = "-";
    public boolean inDiscussion = false;

    /**
     * Each map holds message and message_type. This code uses 0 for the user's own messages, 1 for
     * incoming ones and 2 for session notices. openDiscussion swaps in a new list, so the adapter
     * is rebuilt with it there.
     */
    public ArrayList<HashMap<String, String>> chatMessages = new ArrayList<>();

    public LinearLayoutManager chatLayoutManager;
    public RecyclerView chatView;
    public ImageButton viewBookButton, chatSendButton;
    public EditText chatInput;
    public MessageAdapter chatAdapter;
    public Intent chatServiceIntent;

    public ArrayList<HashMap<String, String>> discussions = new ArrayList<>();
    /**
     * Keeps the discussion list from refetching on every chat menu tap. exitDiscussion clears it
     * so the next tap reloads from page 1.
     */
    public boolean discussionLoaded = false;
    public View discussionListLayout;
    public LinearLayoutManager discussionLayoutManager;
    public DiscussionListAdapter discussionAdapter;
    public RecyclerView discussionListView;
    /**
     * Paging state for loadDiscussionList: pages start at 1 and fetch up to 100 rows each.
     * discussionShown adds up the show counts, and unreadCount mirrors the badge number.
     */
    public int discussionPage = 1, discussionTotal = 0, discussionShown = 0, discussionLimit = 100, unreadCount = 0;


    /**
     * Both files live directly in getFilesDir; the book under androidFileName and the annotation
     * export under annotName.
     */
    public File bookFile, annotFile;

    /**
     * Back closes whichever overlay is up, chat first and then the discussion list, and restores
     * the reader. It asks to close the book only when neither overlay is visible.
     */
    @Override
    public void onBackPressed() {
        if (chatLayout.getVisibility() == View.VISIBLE) {
            chatLayout.setVisibility(View.GONE);
            readerView.setVisibility(View.VISIBLE);
        } else if (discussionListLayout.getVisibility() == View.VISIBLE) {
            discussionListLayout.setVisibility(View.GONE);
            readerView.setVisibility(View.VISIBLE);
        } else {
            showCloseConfirm();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reader);

        // Shared helper for requests, headers, local message storage and user details; every
        // server call below goes through it.
        apiHelper = AppDataStore.getInstance(appContext);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");

        // Defaults to true when the extra is absent, so a launch without it runs as a tracked
        // reading session.
        readMode = getIntent().getBooleanExtra("read_mode", true);

        //INIT VIEWS
        initViews();

        // Must follow initViews, because loadBookInfo writes to the drawer header views found
        // there and may start downloads whose callbacks use readerView and loadingLayout.
        loadBookInfo();

        // Registered after loadBookInfo so contentId is already set when annotReceiver compares
        // the id_content extra. All five receivers are unregistered in onDestroy.
        LocalBroadcastManager.getInstance(appContext).registerReceiver(
                annotReceiver,
                new IntentFilter("BROADCAST_NEW_ANNOTATION")
        );

        LocalBroadcastManager.getInstance(appContext).registerReceiver(
                discussionInviteReceiver,
                new IntentFilter("BROADCAST_NEW_DISCUSSION")
        );

        LocalBroadcastManager.getInstance(appContext).registerReceiver(
                acceptDiscussionReceiver,
                new IntentFilter("BROADCAST_ACCEPT_DISCUSSION")
        );

        LocalBroadcastManager.getInstance(appContext).registerReceiver(
                incomingMsgReceiver,
                new IntentFilter("BROADCAST_INCOMING_MSG")
        );

        LocalBroadcastManager.getInstance(appContext).registerReceiver(
                exitDiscussionReceiver,
                new IntentFilter("BROADCAST_EXIT_DISCUSSION")
        );

    }

    /**
     * The chat item uses a custom action view, and clicks on an action view do not reach
     * onOptionsItemSelected on their own, so the listener forwards them. The same view holds the
     * unread badge that updateUnreadCount fills, which therefore needs this menu built first.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu
        getMenuInflater().inflate(R.menu.menu_searching, menu);

        chatMenuItem = menu.findItem(R.id.navigation_chat);

        if (chatMenuItem != null) {
            View chatActionView = chatMenuItem.getActionView();
            unreadBadge = chatActionView.findViewById(R.id.unreadMessage);
            unreadBadge.setVisibility(View.GONE);

            chatActionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onOptionsItemSelected(chatMenuItem);
                }
            });
        }


        return true;
    }

    /**
     * Releases speech, timers, the chat service, media players and the five receivers inside one
     * try, so an exception prints its trace and super.onDestroy still runs.
     */
    @Override
    public void onDestroy() {

        try {

            if (tts != null) {
                tts.stop();
                tts.shutdown();
            }

            if (readMode) {
                // Both timers are made together in startReadTimers, so a non-null sessionTimer
                // means readStatusTimer exists too.
                if (sessionTimer != null) {
                    sessionTimer.cancel();
                    readStatusTimer.cancel();
                }
            }

            if (chatServiceIntent != null) {
                stopService(chatServiceIntent);
            }

            // The three players are created in a row by loadMediaAndTts, and pageFlipPlayer is the
            // first of them, so it stands in as the check for all three.
            if (pageFlipPlayer != null) {
                pageFlipPlayer.release();
                invitationPlayer.release();
                incomingPlayer.release();
            }

            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(annotReceiver);
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(discussionInviteReceiver);
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(acceptDiscussionReceiver);
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(incomingMsgReceiver);
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(exitDiscussionReceiver);

        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    /**
     * The search item toggles the search bar and hides chat so the bar sits over a visible reader.
     * The chat item shows the discussion list and fetches it only until discussionLoaded is set.
     * Returning true marks every item as handled, including the calls forwarded from the action
     * view and the drawer.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.navigation_search) {
            if (!searchMode) {
                searchMode = true;
                if (chatLayout.getVisibility() == View.VISIBLE) {
                    chatLayout.setVisibility(View.GONE);
                    readerView.setVisibility(View.VISIBLE);
                }
                searchBar.setVisibility(View.VISIBLE);
            } else {
                searchMode = false;
                searchBar.setVisibility(View.GONE);
            }
        }

        if (item.getItemId() == R.id.navigation_chat) {
            discussionListLayout.setVisibility(View.VISIBLE);
            readerView.setVisibility(View.GONE);
            if (!discussionLoaded) {
                discussionLoaded = true;
                loadDiscussionList();
            }
        }

        return true;
    }

    /**
     * key is the settings row id set as the picker's dialog id, so each row maps to one tool type;
     * any other id is ignored. The picked color replaces the one from configureAnnotColors for
     * later marks of that tool.
     */
    @Override
    public void onColorSelected(int key, int color) {
        switch (key) {
            case R.id.settingsHighlight:
                applyLineColor(color, BaseAnnotTool.AnnotToolType.HIGHLIGHT);
                break;

            case R.id.settingsUnderline:
                applyLineColor(color, BaseAnnotTool.AnnotToolType.UNDERLINE);
                break;

            case R.id.settingsStrike:
                applyLineColor(color, BaseAnnotTool.AnnotToolType.STRIKEOUT);
                break;

            case R.id.settingsInk:
                applyLineColor(color, BaseAnnotTool.AnnotToolType.INK);
                break;

            default:
                break;
        }
    }

    /**
     * Required by ColorPickerDialogListener; dismissing the picker needs no action here.
     */
    @Override
    public void onDialogDismissed(int dialogId) {
    }

    /**
     * Counts unread messages for this content and user from apiHelper's local store, shows the
     * count on the badge, and hides the badge at zero. It runs after a book opens, on each
     * incoming message and when a discussion opens.
     */
    public void updateUnreadCount() {
        String[] rdParams = {"0", contentId, apiHelper.getUserId()};
        unreadCount = apiHelper.countUnreadByContent(rdParams);
        if (unreadCount > 0) {
            unreadBadge.setText(String.valueOf(unreadCount));
            unreadBadge.setVisibility(View.VISIBLE);
        } else {
            unreadBadge.setVisibility(View.GONE);
        }
    }

    /**
     * Handles a shared annotation pushed for a book, and uses only broadcasts whose id_content
     * matches this book. It downloads the JSON file into app storage with apiHelper's headers,
     * reads it back by the same name, and draws it through importAnnotationJson. Network errors
     * and non-200 responses are dropped with no message.
     */
    public BroadcastReceiver annotReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("url");
            String filename = intent.getStringExtra("filename");
            String idContent = intent.getStringExtra("id_content");

            if (contentId.equals(idContent)) {
                File file = new File(context.getFilesDir() + "/" + filename);
                // The filename comes from the broadcast, so a name that resolves outside
                // getFilesDir, for example one containing ../, is refused before anything is
                // deleted or written.
                if (!isInsideDir(context.getFilesDir(), file)) {
                    return;
                }
                // Any older copy is removed first so the file read after the download holds only
                // this response.
                if (file.exists()) {
                    file.delete();
                }

                Builders.Any.B requestBuilder = Ion.with(context).load("GET", AppDataStore.serverUrl(url));
                requestBuilder.addHeaders(apiHelper.headers);
                requestBuilder.asInputStream().withResponse().setCallback(
                        new FutureCallback<Response<InputStream>>() {
                            @Override
                            public void onCompleted(Exception e, Response<InputStream> result) {

                                if (e == null) {
                                    if (result.getHeaders().code() == 200) {
                                        try {

                                            InputStream inputStream = result.getResult();
                                            FileOutputStream outputStream = new FileOutputStream(file);
                                            apiHelper.copyStream(inputStream, outputStream);
                                            // Read back by the bare filename, the same name the
                                            // stream was just written under in getFilesDir.
                                            String fileContent = apiHelper.readFile(filename);
                                            importAnnotationJson(fileContent);

                                        } catch (FileNotFoundException ex) {
                                            ex.printStackTrace();
                                        } catch (IOException ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                );
            }
        }
    };

    /**
     * Shows an invitation from another reader, filled with the sender's name, picture, title and
     * message. Accepting posts the session id. A 200 code stores it as sessionId and opens chat
     * with the joined notice, and any other code shows the server's msg.
     */
    public BroadcastReceiver discussionInviteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String sender = intent.getStringExtra("sender"),
                    idSession = intent.getStringExtra("id_session"),
                    title = intent.getStringExtra("title");
            String message = intent.getStringExtra("message"), senderImage = intent.getStringExtra("sender_image");

            ReaderPermissionDialog permissionDialog = new ReaderPermissionDialog(Reader.this, idSession, new ReaderPermissionDialog.OnAcceptListener() {
                @Override
                public void onAccept(String session) {
                    // Shown before the request and handed to postJsonWithCallback along with the
                    // callback, the same pattern every blocking request below uses.
                    loadingDialog.show();
                    FormBody.Builder bodyBuilder = new FormBody.Builder();
                    bodyBuilder.add("id_session", session);
                    FormBody body = bodyBuilder.build();
                    apiHelper.postJsonWithCallback("https://api.example/api/wl/acceptDiscussionInvitation", body, new AppDataStore.ResponseCallback() {
                        @Override
                        public void onCompleted(JSONObject result) {
                            try {
                                int code = result.getInt("code");
                                if (code == 200) {
                                    inDiscussion = true;
                                    sessionId = session;
                                    inDiscussion = true;
                                    startChatSession(getString(R.string.you_join_discussion));
                                } else {
                                    Toast.makeText(context, result.getString("msg"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onAuthError(JSONObject error) {
                            // An auth failure sends the logout broadcast instead of touching the
                            // screen, and every request in this activity handles it the same way.
                            apiHelper.sendLogoutBroadcast();
                        }
                    }, loadingDialog);
                }
            });
            permissionDialog.setTitleText(title);
            permissionDialog.setMessage(message);
            permissionDialog.setFullName(sender);
            permissionDialog.loadProfileImage(senderImage);
            Dialog dialog = permissionDialog.create();
            // invitationPlayer is created in loadMediaAndTts, which runs only after the book has
            // opened; an invitation that comes earlier shows without the sound.
            if (invitationPlayer != null) {
                invitationPlayer.start();
            }
            dialog.show();
        }
    };

    /**
     * Stores a session notice (type 2) for an accepted invitation. The entry is always kept, but
     * the adapter is told only while inDiscussion, because chatView gets its adapter only in
     * startChatSession or openDiscussion.
     */
    public BroadcastReceiver acceptDiscussionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String messageSent = intent.getStringExtra("message");
            HashMap<String, String> chat = new HashMap<>();
            chat.put("message_type", String.valueOf(2));
            chat.put("message", messageSent);
            chatMessages.add(chat);
            if (inDiscussion) {
                chatAdapter.notifyItemInserted(chatMessages.size() - 1);
            }
        }
    };

    /**
     * Plays the incoming sound once the players exist, then appends the message only when the chat
     * panel is open on the same session. The unread badge is recounted in every case, so messages
     * for another session or a hidden panel still show there.
     */
    public BroadcastReceiver incomingMsgReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (incomingPlayer != null) {
                incomingPlayer.start();
            }
            if (chatLayout.getVisibility() == View.VISIBLE) {
                String idSession = intent.getStringExtra("id_session");
                if (idSession.equals(sessionId)) {
                    String senderId = intent.getStringExtra("sender_id"),
                            senderName = intent.getStringExtra("sender_name"),
                            message = intent.getStringExtra("message");
                    // getFormattedDate must contain a space between its date and time parts. A
                    // value "D T" fills date with D and time with T; with no space, reading the
                    // second part throws.
                    String[] dateTime = apiHelper.getFormattedDate().split(" ");

                    HashMap<String, String> chat = new HashMap<>();
                    chat.put("message", message);
                    chat.put("message_type", String.valueOf(1));
                    chat.put("name", senderName);
                    chat.put("date", dateTime[0]);
                    chat.put("time", dateTime[1]);
                    chatMessages.add(chat);

                    chatAdapter.notifyDataSetChanged();
                    chatView.scrollToPosition(chatMessages.size() - 1);

                    // last_id defaults to -1 when the extra is missing, and then nothing is marked
                    // read. Otherwise the message is marked read because the open panel is already
                    // showing it.
                    long lastId = intent.getLongExtra("last_id", -1);
                    if (lastId != -1) {
                        String[] easyParams = {"1", String.valueOf(lastId)};
                        apiHelper.markDiscussionRead(easyParams);
                    }
                }
            }

            updateUnreadCount();
        }
    };

    /**
     * Shows another member's leave notice, only when the chat panel is open on the reported
     * session. Other exit broadcasts are dropped rather than stored.
     */
    public BroadcastReceiver exitDiscussionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String sessionIdReported = intent.getStringExtra("id_session");
            if (chatLayout.getVisibility() == View.VISIBLE) {
                if (sessionId.equals(sessionIdReported)) {

                    HashMap<String, String> chat = new HashMap<>();
                    chat.put("message_type", String.valueOf(2));
                    chat.put("message", intent.getStringExtra("message"));
                    chatMessages.add(chat);

                    chatAdapter.notifyItemInserted(chatMessages.size() - 1);
                    chatView.scrollToPosition(chatAdapter.getItemCount() - 1);
                }
            }
        }
    };

    /**
     * Gives the four markup tools width 1 and their theme colors from resources in the shared
     * AnnotSetting. openBook runs it after the document opens, and later picks through
     * onColorSelected replace single colors.
     */
    public final void configureAnnotColors() {
        AnnotSetting annotSetting = AnnotSetting.instance();

        annotSetting.setLineWidth(1, BaseAnnotTool.AnnotToolType.HIGHLIGHT);
        annotSetting.setLineColor(getResources().getColor(R.color.colorHighlight), BaseAnnotTool.AnnotToolType.HIGHLIGHT);
        annotSetting.setLineWidth(1, BaseAnnotTool.AnnotToolType.UNDERLINE);
        annotSetting.setLineColor(getResources().getColor(R.color.colorUnderline), BaseAnnotTool.AnnotToolType.UNDERLINE);
        annotSetting.setLineWidth(1, BaseAnnotTool.AnnotToolType.STRIKEOUT);
        annotSetting.setLineColor(getResources().getColor(R.color.colorStrike), BaseAnnotTool.AnnotToolType.STRIKEOUT);
        annotSetting.setLineWidth(1, BaseAnnotTool.AnnotToolType.INK);
        annotSetting.setLineColor(getResources().getColor(R.color.colorInk), BaseAnnotTool.AnnotToolType.INK);
    }


    /**
     * Attaches the invite handler only when the fetched reader list is not empty. Every reader map
     * must hold a selected value of "1" or "0", as the adapter or the select-all box sets it. Only
     * maps marked "1" join the invitation.
     */
    public final void setupInviteButton() {
        if (readers.size() > 0) {
            inviteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final ArrayList<HashMap<String, String>> selection = new ArrayList<>();
                    for (int i = 0; i < readers.size(); i++) {
                        HashMap<String, String> user = readers.get(i);
                        String selected = user.get("selected");
                        if (selected.equals("1")) {
                            selection.add(user);
                        }
                    }

                    // With no one selected, a warning toast shows and no dialog opens.
                    if (selection.size() > 0) {
                        InvitationDialog dialog = new InvitationDialog(appContext, new InvitationDialog.OnInvitationSendListener() {
                            @Override
                            public void onSend(String message) {
                                try {
                                    // The selected maps become the data array of the JSON body,
                                    // next to id_konten and the typed message. A JSONException
                                    // while building it shows the send-error toast and sends
                                    // nothing.
                                    JSONArray userData = apiHelper.listToJson(selection);
                                    LoadingDialog builder = new LoadingDialog(appContext);
                                    builder.setProgressText(getString(R.string.send_invitation));
                                    AlertDialog loadingDialog = builder.create();
                                    JSONObject inviteData = new JSONObject();
                                    inviteData.put("id_konten", contentId);
                                    inviteData.put("message", message);
                                    inviteData.put("data", userData);
                                    RequestBody body = apiHelper.toRequestBody(inviteData);
                                    loadingDialog.show();
                                    apiHelper.postJsonWithCallback("https://api.example/api/wl/sendDiscussionInvitation", body, new AppDataStore.ResponseCallback() {
                                        @Override
                                        public void onCompleted(JSONObject result) {

                                            // The chooser closes on any completed response,
                                            // whether or not the invitation succeeded.
                                            readerChooserLayout.setVisibility(View.GONE);

                                            try {
                                                int code = result.getInt("code");
                                                if (code == 200) {
                                                    // The server's session value becomes sessionId
                                                    // before startChatSession passes it to ChatService.
                                                    // The chat list is cleared so the new session holds
                                                    // only its start notice.
                                                    sessionId = result.getString("session");
                                                    chatMessages.clear();
                                                    chatAdapter.notifyDataSetChanged();
                                                    startChatSession(getString(R.string.discussion_start));
                                                } else {
                                                    Toast.makeText(appContext, result.getString("msg"), Toast.LENGTH_SHORT).show();
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        @Override
                                        public void onAuthError(JSONObject error) {
                                            apiHelper.sendLogoutBroadcast();
                                        }
                                    }, loadingDialog);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Toast.makeText(appContext, getString(R.string.send_invitation_error), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        dialog.create().show();
                    } else {
                        Toast.makeText(appContext, getString(R.string.warning_invitation_discussion), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }


    /**
     * Parses the result JSON extra (session details) and the data JSON extra (book details) into
     * fields, sets up the drawer citations and cover, then starts the download chain. Outside read
     * mode readId is "-". A missing key raises a JSONException that only prints a trace, so no
     * download starts and the loading layout stays up.
     */
    public final void loadBookInfo() {
        try {
            JSONObject data = new JSONObject(getIntent().getStringExtra("data")),
                    result = new JSONObject(getIntent().getStringExtra("result"));

            if (readMode) {
                readId = result.getString("id_baca");
            } else {
                readId = "-";
            }
            annotFileName = result.getString("file_anotasi");
            annotName = result.getString("nama_anotasi");
            pageIndex = result.getInt("page_index");
            result.getInt("copyDaftarPustaka");
            result.getInt("copyTextInfo");
            readAloud = result.getInt("bacakan");
            bookLanguage = result.getString("bahasa");

            romanPages = data.getInt("halaman_romawi");
            author = data.getString("penulis");
            publisher = data.getString("penerbit");
            isbn = data.getString("isbn");
            coverFile = data.getString("cover_file");
            contentId = data.getString("id");
            title = data.getString("judul");
            androidFileName = data.getString("nama_android_file");
            publishYear = data.getString("tahun_terbit");
            mlaStyle = data.getString("mla_style");
            chicagoStyle = data.getString("chicago_style");
            turabianStyle = data.getString("turabian_style");
            apaStyle = data.getString("apa_style");
            harvardStyle = data.getString("harvard_style");
            ieeeStyle = data.getString("ieee_style");
            // Short keys for the six citation formats; CitationDialog receives the whole map.
            citationStyles.put("mla", mlaStyle);
            citationStyles.put("chg", chicagoStyle);
            citationStyles.put("trb", turabianStyle);
            citationStyles.put("apa", apaStyle);
            citationStyles.put("hrv", harvardStyle);
            citationStyles.put("iee", ieeeStyle);

            citationsText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new CitationDialog(appContext, citationStyles).create().show();
                    drawerLayout.closeDrawers();
                }
            });

            // The header is filled only when a cover view exists. The cover is fetched only when
            // coverFile contains http, and is fitted, center-cropped and passed through
            // RoundedCornersTransform.
            if (coverImage != null) {
                bookTitleText.setText(title);
                if (coverFile.contains("http") || coverFile.contains("https")) {
                    RequestCreator request = Picasso.get().load(coverFile);
                    request.fit();
                    request.centerCrop();
                    request.transform(new RoundedCornersTransform(22, 0));
                    request.into(coverImage);
                }
            }

            // Read here, but used only by the first onGoToPage after the document has opened.
            searchMode = getIntent().getBooleanExtra("search_mode", false);

            // An annotName of "0" means there is no saved annotation file, so the book downloads
            // at once. Otherwise the annotation file comes first, and downloadAnnotFile calls
            // downloadBook from every outcome.
            if (!annotName.equals("0")) {
                hasAnnotFile = true;
                downloadAnnotFile();
            } else {
                downloadBook();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the saved XFDF named annotName into app storage. Every path continues with
     * downloadBook: a refused name, a network error, a non-200 code or a write failure. Failures
     * clear hasAnnotFile so the first page load skips the import.
     */
    public final void downloadAnnotFile() {
        annotFile = new File(appContext.getFilesDir(), "/" + annotName);
        if (!isInsideDir(appContext.getFilesDir(), annotFile)) {
            hasAnnotFile = false;
            downloadBook();
            return;
        }
        // Removing the old copy first means annotFile.exists() at first page load reflects only
        // this download.
        if (annotFile.exists()) {
            annotFile.delete();
        }
        Builders.Any.B requestBuilder = Ion.with(appContext).load("GET", AppDataStore.serverUrl(annotFileName));
        requestBuilder.addHeaders(apiHelper.headers);
        requestBuilder.asInputStream().withResponse().setCallback(
                new FutureCallback<Response<InputStream>>() {
                    @Override
                    public void onCompleted(Exception e, Response<InputStream> result) {
                        if (e == null && result.getHeaders().code() == 200) {
                            try {
                                FileOutputStream outputStream = new FileOutputStream(annotFile);
                                InputStream inputStream = result.getResult();
                                apiHelper.copyStream(inputStream, outputStream);
                                downloadBook();
                            } catch (FileNotFoundException ex) {
                                hasAnnotFile = false;
                                downloadBook();
                                ex.printStackTrace();
                            } catch (IOException ex) {
                                hasAnnotFile = false;
                                downloadBook();
                                ex.printStackTrace();
                            }
                        } else {
                            hasAnnotFile = false;
                            downloadBook();
                        }
                    }
                }
        );
    }


    /**
     * Wires the drawer's night mode switch and menu items. It runs from openBook after the
     * document exists, because every item acts on the open readerView.
     */
    public final void setupNavigationMenu() {
        Switch nightModeSwitch = (Switch) navigationView.getMenu().findItem(R.id.nav_night_mode).getActionView();
        nightModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Night mode is a global PropertyManager flag; refreshLayout redraws the pages so
                // the change shows at once.
                if (isChecked) {
                    PropertyManager.setEnableNightMode(true);
                    readerView.refreshLayout();

                } else {
                    PropertyManager.setEnableNightMode(false);
                    readerView.refreshLayout();
                }
            }
        });

        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {

                        // Any drawer choice first hides the chat and discussion overlays.
                        if (chatLayout.getVisibility() == View.VISIBLE) {
                            chatLayout.setVisibility(View.GONE);
                        }

                        if (discussionListLayout.getVisibility() == View.VISIBLE) {
                            discussionListLayout.setVisibility(View.GONE);
                        }

                        switch (menuItem.getItemId()) {

                            // Shows the finding overlay while loadReaders waits; it is hidden two
                            // seconds after the server replies.
                            case R.id.nav_find_user:
                                findReaderLayout.setVisibility(View.VISIBLE);
                                loadReaders();
                                break;

                            case R.id.nav_chat_group:
                                // Reuses the toolbar chat handling, so the discussion list loads
                                // once, just as from the toolbar.
                                onOptionsItemSelected(chatMenuItem);
                                break;

                            case R.id.nav_layout_vertical:
                                readerView.setPageDisplayMode(BasePlugPDFDisplay.PageDisplayMode.VERTICAL);
                                // Each layout mode is also stored as the one to return to after
                                // thumbnails. The thumbnail case leaves that stored mode
                                // unchanged.
                                PropertyManager.setPageDisplayModeAfterThumbnail(BasePlugPDFDisplay.PageDisplayMode.VERTICAL);
                                break;

                            case R.id.nav_layout_horizontal:
                                readerView.setPageDisplayMode(BasePlugPDFDisplay.PageDisplayMode.HORIZONTAL);
                                PropertyManager.setPageDisplayModeAfterThumbnail(BasePlugPDFDisplay.PageDisplayMode.HORIZONTAL);
                                break;

                            case R.id.nav_layout_flip:
                                readerView.setPageDisplayMode(BasePlugPDFDisplay.PageDisplayMode.REALISTIC);
                                PropertyManager.setPageDisplayModeAfterThumbnail(BasePlugPDFDisplay.PageDisplayMode.REALISTIC);
                                break;

                            case R.id.nav_layout_thumbnail:
                                readerView.setPageDisplayMode(BasePlugPDFDisplay.PageDisplayMode.THUMBNAIL);
                                break;

                            case R.id.nav_text_underline:
                                // Tool items switch gestures to EDIT so touches use the chosen
                                // tool. The page listener, opening the drawer, text selection and
                                // the note dialog switch back to VIEW.
                                readerView.changeGestureType(BaseGestureProcessor.GestureType.EDIT);
                                readerView.setAnnotationTool(BaseAnnotTool.AnnotToolType.UNDERLINE);
                                break;

                            case R.id.nav_text_strike:
                                readerView.changeGestureType(BaseGestureProcessor.GestureType.EDIT);
                                readerView.setAnnotationTool(BaseAnnotTool.AnnotToolType.STRIKEOUT);
                                break;

                            case R.id.nav_text_highlight:
                                readerView.changeGestureType(BaseGestureProcessor.GestureType.EDIT);
                                readerView.setAnnotationTool(BaseAnnotTool.AnnotToolType.HIGHLIGHT);
                                break;

                            case R.id.nav_text_ink:
                                readerView.changeGestureType(BaseGestureProcessor.GestureType.EDIT);
                                readerView.setAnnotationTool(BaseAnnotTool.AnnotToolType.INK);
                                break;

                            case R.id.nav_text_select:
                                readerView.changeGestureType(BaseGestureProcessor.GestureType.EDIT);
                                readerView.setAnnotationTool(BaseAnnotTool.AnnotToolType.TEXT_SELECT);
                                break;

                            case R.id.nav_text_comment:
                                readerView.changeGestureType(BaseGestureProcessor.GestureType.EDIT);
                                readerView.setAnnotationTool(BaseAnnotTool.AnnotToolType.NOTE);
                                break;

                            case R.id.nav_annotation_settings:
                                // The color dialog reports which settings row was tapped. That row
                                // id becomes the picker's dialog id and comes back to
                                // onColorSelected. The picker always opens on the highlight color,
                                // whatever the row.
                                AnnotationColorDialog colorDialog = new AnnotationColorDialog(appContext, new AnnotationColorDialog.SettingClickListener() {
                                    @Override
                                    public void onSettingClick(int key) {
                                        ColorPickerDialog.Builder annotBuilder = ColorPickerDialog.newBuilder();
                                        annotBuilder.setColor(getResources().getColor(R.color.colorHighlight));
                                        annotBuilder.setDialogId(key);
                                        annotBuilder.show(Reader.this);
                                    }
                                });
                                colorDialog.create().show();
                                break;

                            default:
                                break;
                        }

                        drawerLayout.closeDrawers();
                        return true;
                    }
                }
        );
    }

    /**
     * PdfLoader reads the file and returns its bytes. openData then runs on a new thread, and all
     * view setup waits for it on the UI thread. A null buffer or a loader error shows a toast and
     * calls reportBookReturnError, which finishes at once because bookLoaded is still false.
     */
    public final void openBook(File file) {
        pdfLoader = new PdfLoader(appContext, new PdfLoader.OnPdfLoadedListener() {
            @Override
            public void onCompleted(final byte[] buffer) {

                if (buffer != null && !pdfLoader.hasError) {
                    new Thread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    readerView.openData(buffer, buffer.length, "");
                                    runOnUiThread(
                                            new Runnable() {
                                                @Override
                                                public void run() {

                                                    // Set first, so a close or an idle end from now on
                                                    // saves annotations instead of only finishing.
                                                    bookLoaded = true;

                                                    // Players and speech must exist before the listeners
                                                    // below, since onGoToPage plays pageFlipPlayer in
                                                    // flip mode and text selection speaks through tts.
                                                    loadMediaAndTts();

                                                    readerView.setPageDisplayMode(BasePlugPDFDisplay.PageDisplayMode.VERTICAL);
                                                    configureAnnotColors();

                                                    setupAnnotEventListener();

                                                    setupAnnotToolListener();

                                                    setupPageListener();
                                                    setupTextSelection();
                                                    setupReaderListener();

                                                    setupNavigationMenu();

                                                    updateUnreadCount();

                                                    // Timers run only in read mode, matching the
                                                    // readMode checks in onScroll and showCloseConfirm.
                                                    if (readMode) {
                                                        startReadTimers();
                                                    }

                                                    // Hides the loading overlay that initViews showed at
                                                    // startup.
                                                    loadingLayout.setVisibility(View.GONE);
                                                }
                                            }
                                    );
                                }
                            }
                    ).start();
                } else {
                    Log.d(AppDataStore.WL_MARKER, "[OPEN BOOk ERROR]");
                    Toast.makeText(appContext, getString(R.string.error_open_book), Toast.LENGTH_SHORT).show();
                    reportBookReturnError();
                }
            }
        });
        pdfLoader.execute(file);
    }


    /**
     * Only the annotation-edited callback acts here. When its third argument is 0, gestures return
     * to VIEW, ending the annotation tool picked from the drawer.
     */
    public final void setupPageListener() {
        readerView.setPageViewListener(new PageViewListener() {
            @Override
            public void onPageLoadFinish(final int pageIdx) {
            }

            @Override
            public void cachePageBitmap(int i, Bitmap bitmap) {

            }

            @Override
            public void onAnnotationList(int i, List<BaseAnnot> list) {

            }

            @Override
            public void onAnnotationEdited(int i, List<BaseAnnot> list, int i1) {
                if (i1 == 0) {
                    gestureEdit = false;
                    readerView.changeGestureType(BaseGestureProcessor.GestureType.VIEW);

                }
            }

            @Override
            public void onFieldList(int i, List<BaseField> list) {

            }
        });
    }


    /**
     * Forwards viewer events. Scrolls feed the idle logic, display-mode changes are reapplied, and
     * each page change updates the label, seek bar, speech and flip sound.
     */
    public final void setupReaderListener() {

        readerView.setReaderListener(new ReaderListener() {
            @Override
            public void onLoadFinish(DocumentState.OPEN open) {
            }

            @Override
            public void onLongPress(MotionEvent motionEvent) {
            }

            @Override
            public void onDoubleTapUp(MotionEvent motionEvent) {
            }

            @Override
            public void onSingleTapUp(MotionEvent motionEvent) {
            }

            @Override
            public void onScroll(final int type, int duration) {
                // A scroll marks the reader active for the next status report. In read mode it
                // also restarts the idle timer at its full length. Any speech stops.
                readStatus = 1;
                if (readMode) {
                    sessionTimer.cancel();
                    sessionTimer.start();

                }
                if (tts != null) {
                    tts.stop();
                }
            }

            @Override
            public void onSearchFinish(boolean b) {

            }

            @Override
            public void onChangeDisplayMode(BasePlugPDFDisplay.PageDisplayMode pageDisplayMode, final int pageIdx) {
                // Reapplies the mode the viewer reports and returns to the page that was showing.
                readerView.setPageDisplayMode(pageDisplayMode);
                readerView.goToPage(pageIdx);
            }

            @Override
            public void onChangeZoom(double v) {
            }

            @Override
            public void onGoToPage(final int i, final int max) {

                // Runs once, on the first page event after opening, when the page count and the
                // document are both available.
                if (firstPageLoad) {
                    firstPageLoad = false;
                    setupPageSeekBar();
                    readStatus = 1;
                    // Imports the XFDF that downloadAnnotFile saved into the open document.
                    if (hasAnnotFile) {
                        if (annotFile.exists()) {
                            readerView.getDocument().importAnnotFromXFDF(annotFile.getPath());
                        }
                    }
                    if (!searchMode) {
                        // A saved index of 0 is the first page, which is already showing, so no
                        // jump is made.
                        if (pageIndex != 0) {
                            readerView.goToPage(pageIndex);
                        }
                    } else {
                        // Search mode opens at the page_idx extra, fills in the keyword extra and
                        // runs one forward search, as if next had been tapped.
                        pageIndex = getIntent().getIntExtra("page_idx", 0);
                        searchBar.setVisibility(View.VISIBLE);
                        searchKeyword.setText(getIntent().getStringExtra("keyword"));
                        readerView.goToPage(pageIndex);
                        searchNextButton.performClick();
                    }
                }

                // i is zero-based and max is the page count. On index 0 of 120 pages the label
                // reads 1 / 120, and the seek bar, whose max is the count minus one, moves to 0.
                pageNumberText.setText(String.valueOf(i + 1) + " / " + String.valueOf(max));
                pageSeekBar.setProgress(i);

                if (tts != null) {
                    if (tts.isSpeaking()) {
                        tts.stop();
                    }
                }

                // The flip sound plays only in the realistic mode chosen from the drawer.
                if (readerView.getPageDisplayMode() == BasePlugPDFDisplay.PageDisplayMode.REALISTIC) {
                    pageFlipPlayer.start();
                }
            }
        });
    }

    /**
     * Reports a failed or ended reading session by readId. The reader finishes on any completed
     * response, saving the annotations first when the book was open. An auth error sends the logout broadcast instead and leaves the activity open.
     */
    public final void reportBookReturnError() {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("id_baca", readId);
        FormBody body = builder.build();
        apiHelper.postJsonWithCallback("https://api.example/api/wl/bookReturnError", body, new AppDataStore.ResponseCallback() {
            @Override
            public void onCompleted(JSONObject result) {
                // A book that was open (the idle end) keeps its annotations.
                if (bookLoaded) {
                    saveAnnotationsAndExit();
                } else {
                    finish();
                }
            }

            @Override
            public void onAuthError(JSONObject error) {
                apiHelper.sendLogoutBroadcast();
            }
        }, null);
    }

    /**
     * Reuses a copy named androidFileName in app storage when one exists. Otherwise it requests
     * the content by contentId with apiHelper's headers and writes the stream there. Every failure
     * shows a toast and ends the session through reportBookReturnError.
     */
    public final void downloadBook() {
        Log.d(AppDataStore.WL_MARKER, "[DOWNLOADING BOOK] : " + contentId);
        bookFile = new File(appContext.getFilesDir(), "/" + androidFileName);
        if (!bookFile.exists()) {
            String downloadUrl = "https://api.example/api/wl/requestKonten/" + contentId;
            Builders.Any.B requestBuilder = Ion.with(appContext).load("GET", AppDataStore.serverUrl(downloadUrl));
            requestBuilder.addHeaders(apiHelper.headers);
            requestBuilder.asInputStream().withResponse().setCallback(new FutureCallback<Response<InputStream>>() {
                @Override
                public void onCompleted(Exception e, Response<InputStream> result) {
                    if (e == null) {
                        if (result.getHeaders().code() == 200) {
                            InputStream inputStream = result.getResult();
                            try {
                                FileOutputStream outputStream = new FileOutputStream(bookFile);
                                apiHelper.copyStream(inputStream, outputStream);
                                // Checked again after copying; if the file is missing, the session
                                // ends as an error.
                                if (bookFile.exists()) {
                                    openBook(bookFile);
                                } else {
                                    Toast.makeText(appContext, getString(R.string.error_open_book), Toast.LENGTH_SHORT).show();
                                    reportBookReturnError();
                                }
                            } catch (IOException ex) {
                                // Also a file that cannot be opened for writing (FileNotFoundException).
                                ex.printStackTrace();
                                // A partial file would otherwise open as a whole book next time.
                                bookFile.delete();
                                Toast.makeText(appContext, getString(R.string.error_open_book), Toast.LENGTH_SHORT).show();
                                reportBookReturnError();
                            } catch (NullPointerException ex) {
                                Toast.makeText(appContext, getString(R.string.error_open_book), Toast.LENGTH_SHORT).show();
                                reportBookReturnError();
                            }
                        } else {
                            // The non-200 branch posts its toast and report through
                            // apiHelper.runOnMainThread.
                            apiHelper.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(appContext, getString(R.string.error_book_stream), Toast.LENGTH_SHORT).show();
                                    reportBookReturnError();
                                }
                            });

                        }
                    } else {
                        Log.d(AppDataStore.WL_MARKER, "[BOOK STREAM ERROR]");
                        Toast.makeText(appContext, getString(R.string.error_book_stream), Toast.LENGTH_SHORT).show();
                        reportBookReturnError();
                    }
                }
            });
        } else {
            openBook(bookFile);
        }
    }

    /**
     * Asks the server for other readers of this content. The reply is held for a two-second
     * countdown whose 1000 ms ticks do nothing, so the finding overlay stays up at least that long
     * after the response.
     */
    public final void loadReaders() {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("id_konten", contentId);

        FormBody body = builder.build();
        apiHelper.postJsonWithCallback("https://api.example/api/wl/findReaders", body, new AppDataStore.ResponseCallback() {
            @Override
            public void onCompleted(final JSONObject data) {

                CountDownTimer findTimer = new CountDownTimer(2000, 1000) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        findReaderLayout.setVisibility(View.GONE);
                        try {
                            // The list is replaced on each load. The adapter is built on the new
                            // list before copyJsonArrayToList fills it, so both share the same
                            // entries.
                            readers = new ArrayList<>();
                            int code = data.getInt("code");
                            if (code == 200) {
                                int count = data.getInt("count");
                                if (count > 0) {
                                    readersAdapter = new ReaderChooserAdapter(readers, appContext);
                                    apiHelper.copyJsonArrayToList(readers, data.getJSONArray("data"));
                                    readersListView.setAdapter(readersAdapter);
                                    readerChooserLayout.setVisibility(View.VISIBLE);
                                    // Select all writes "1" or "0" into every reader's selected
                                    // value and rebuilds the adapter. The same map objects are
                                    // kept in a new list that becomes readers.
                                    selectAllCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                        @Override
                                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                            if (readers.size() > 0) {
                                                String state = "0";
                                                if (isChecked) {
                                                    state = "1";
                                                }
                                                readersListView.setAdapter(null);
                                                ArrayList<HashMap<String, String>> selectedReaders = new ArrayList<>();
                                                for (int i = 0; i < readers.size(); i++) {
                                                    HashMap<String, String> user = readers.get(i);
                                                    user.put("selected", state);
                                                    selectedReaders.add(user);
                                                }
                                                readersAdapter = new ReaderChooserAdapter(selectedReaders, appContext);
                                                readersListView.setAdapter(readersAdapter);
                                                readers = selectedReaders;
                                            }

                                        }
                                    });

                                    // Called after the list is filled, since setupInviteButton
                                    // attaches nothing for an empty list.
                                    setupInviteButton();
                                } else {
                                    Toast.makeText(appContext, getString(R.string.no_readers), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(appContext, data.getString("msg"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                };
                findTimer.start();
            }

            @Override
            public void onAuthError(JSONObject error) {
                apiHelper.sendLogoutBroadcast();
            }
        }, null);
    }


    /**
     * Prepares three MediaPlayers from bundled mp3 assets, then starts text-to-speech setup. An
     * IOException skips the remaining players and leaves them null, but speech is still created.
     */
    public final void loadMediaAndTts() {
        try {
            pageFlipSound = getAssets().openFd("page_flip.mp3");
            pageFlipPlayer = new MediaPlayer();
            pageFlipPlayer.setDataSource(pageFlipSound.getFileDescriptor(), pageFlipSound.getStartOffset(), pageFlipSound.getLength());
            pageFlipPlayer.prepare();

            invitationSound = getAssets().openFd("invitation.mp3");
            invitationPlayer = new MediaPlayer();
            invitationPlayer.setDataSource(invitationSound.getFileDescriptor(), invitationSound.getStartOffset(), invitationSound.getLength());
            invitationPlayer.prepare();

            incomingSound = getAssets().openFd("incoming.mp3");
            incomingPlayer = new MediaPlayer();
            incomingPlayer.setDataSource(incomingSound.getFileDescriptor(), incomingSound.getStartOffset(), incomingSound.getLength());
            incomingPlayer.prepare();

        } catch (IOException e) {
            e.printStackTrace();
        }

        tts = new TextToSpeech(appContext, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    // Speech defaults to the Indonesian locale (in, ID) and switches to English
                    // only when bookLanguage is exactly en-us. If initialization fails, no
                    // language is set.
                    tts.setLanguage(new Locale("in", "ID"));
                    if (bookLanguage.equals("en-us")) {
                        tts.setLanguage(Locale.ENGLISH);
                    }
                }
            }
        });
    }


    /**
     * Copies selected text in two requests. A check request with the content id and page count
     * returns a sisa value, which TextCopyDialog shows with the text. Confirming sends an input
     * request with the page label and the text, and only a 200 reply to that puts the quote on the
     * clipboard.
     */
    public final void copyText(final String text) {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("type", "check");
        builder.add("id_konten", contentId);
        builder.add("total", String.valueOf(readerView.getPageCount()));

        FormBody body = builder.build();
        loadingDialog.show();
        apiHelper.postJsonWithCallback("https://api.example/api/wl/copyTextInfo", body, new AppDataStore.ResponseCallback() {
            @Override
            public void onCompleted(JSONObject result) {
                try {
                    int code = result.getInt("code");
                    // A code of 401 inside the JSON shows the network-error toast. onAuthError
                    // below is a separate path that logs out.
                    if (code == 200) {
                        TextCopyDialog textCopyDialog = new TextCopyDialog(appContext, new TextCopyDialog.OnTextCopyListener() {
                            @Override
                            public void onTextCopy(final String pageInPdf) {

                                // front-matter pages are numbered in roman numerals
                                int numberOfPage = readerView.getPageIdx();
                                String pageNumber = "";
                                // Front-matter pages keep their roman numeral, and later pages are
                                // counted from the end of the front matter. With romanPages 4,
                                // index 2 gives toRomanNumeral(3) and index 10 gives "7".
                                if (numberOfPage < romanPages) {
                                    pageNumber = AppDataStore.toRomanNumeral(numberOfPage + 1);
                                } else {
                                    pageNumber = String.valueOf(numberOfPage - romanPages + 1);
                                }

                                FormBody.Builder builder = new FormBody.Builder();
                                builder.add("id_konten", contentId);
                                builder.add("type", "input");
                                builder.add("total", String.valueOf(readerView.getPageCount()));
                                builder.add("page", pageNumber);
                                builder.add("text", text);

                                FormBody body = builder.build();
                                loadingDialog.show();
                                final String finalPageNumber = pageNumber;
                                apiHelper.postJsonWithCallback("https://api.example/api/wl/copyTextInfo", body, new AppDataStore.ResponseCallback() {
                                    @Override
                                    public void onCompleted(JSONObject result) {
                                        try {
                                            int code = result.getInt("code");
                                            if (code == 200) {

                                                ClipboardManager clipboard = (ClipboardManager) appContext.getSystemService(CLIPBOARD_SERVICE);
                                                // The clip holds the bare text, a blank line, then
                                                // labeled lines for title, page, text, author,
                                                // publisher, year and ISBN.
                                                clipboard.setPrimaryClip(ClipData.newPlainText("BookQuote",
                                                        text + "\n\n" +
                                                                getString(R.string.book_title) + title + "\n" +
                                                                getString(R.string.book_page) + finalPageNumber + "\n" +
                                                                getString(R.string.book_text_copy) + text + "\n" +
                                                                getString(R.string.book_author) + author + "\n" +
                                                                getString(R.string.book_publisher) + publisher + "\n" +
                                                                getString(R.string.book_year) + publishYear + "\n" +
                                                                getString(R.string.book_isbn) + isbn));

                                                Toast.makeText(appContext, getString(R.string.text_copied), Toast.LENGTH_SHORT).show();

                                                // Sent with no extras to any local receiver
                                                // registered for BROADCAST_QUOTE.
                                                Intent updateQuotes = new Intent("BROADCAST_QUOTE");
                                                LocalBroadcastManager.getInstance(appContext).sendBroadcast(updateQuotes);
                                            } else if (code == 401) {
                                                Toast.makeText(appContext, getString(R.string.error_network), Toast.LENGTH_SHORT).show();
                                            } else {
                                                Toast.makeText(appContext, result.getString("msg"), Toast.LENGTH_SHORT).show();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onAuthError(JSONObject error) {
                                        apiHelper.sendLogoutBroadcast();
                                    }
                                }, loadingDialog);
                            }
                        });

                        textCopyDialog.setCopyContent(result.getString("sisa"), text);
                        textCopyDialog.create().show();
                    } else if (code == 401) {
                        Toast.makeText(appContext, getString(R.string.error_network), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(appContext, result.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAuthError(JSONObject error) {
                apiHelper.sendLogoutBroadcast();
            }
        }, loadingDialog);
    }


    /**
     * A long press on an annotation opens a dialog to delete or share it. The other callbacks
     * return false and do nothing.
     */
    public final void setupAnnotEventListener() {
        readerView.setAnnotEventListener(new AnnotEventListener() {
            @Override
            public boolean onTapUp(BaseAnnot baseAnnot) {
                return false;
            }

            @Override
            public boolean onLongPressDown(BaseAnnot baseAnnot) {
                AnnotationDialog annotationDialog = new AnnotationDialog(appContext, new AnnotationDialog.AnnotationActionListener() {
                    @Override
                    public void onDelete(BaseAnnot baseAnnot) {
                        // Removal goes through the current page view, by the annotation's object
                        // id.
                        readerView.getPlugPDFDisplay().getPageView().removeAnnotFromPDF(baseAnnot.getObjID());
                    }

                    @Override
                    public void onShare(BaseAnnot baseAnnot) {
                        try {
                            // The shared JSON adds the page currently shown as pageIdx, the key
                            // importAnnotationJson reads on the receiving side, and this content's
                            // id.
                            JSONObject annotData = apiHelper.annotationToJson(baseAnnot);
                            annotData.put("pageIdx", readerView.getPageIdx());
                            annotData.put("id_content", contentId);
                            // Named by user id followed by object id, so user 12 and object 34
                            // give 1234.json. Any earlier file with that name is removed before
                            // writing.
                            final String fileName = apiHelper.getUserId() + baseAnnot.getObjID() + ".json";
                            final File file = new File(appContext.getFilesDir() + "/" + fileName);
                            if (file.exists()) {
                                file.delete();
                            }
                            apiHelper.writeFile(annotData.toString(), fileName);

                            new ReadingPartnerDialog(appContext, new ReadingPartnerDialog.OnSendClickListener() {
                                @Override
                                public void onSendClick(String id) {
                                    sendAnnotToFriend(fileName, file, id);
                                }
                            }).create().show();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }, baseAnnot);
                annotationDialog.create().show();
                return false;
            }

            @Override
            public boolean onDoEditMenu(BaseAnnot baseAnnot, int i, int i1) {
                return false;
            }
        });
    }

    /**
     * Only the note contents box is handled. It opens a comment dialog filled with the note's
     * title and text, and returns true.
     */
    public final void setupAnnotToolListener() {
        readerView.setAnnotToolListener(new AnnotToolEventListener() {
            @Override
            public void onTouchBegin(int i, int i1, BaseAnnotTool baseAnnotTool) {
            }

            @Override
            public void onTouchMove(int i, int i1, BaseAnnotTool baseAnnotTool) {
            }

            @Override
            public void onTouchEnd(int i, int i1, BaseAnnotTool baseAnnotTool) {
            }

            @Override
            public boolean onShowContentsBox(final AnnotNote annotNote) {
                AnnotationCommentDialog annotationCommentDialog = new AnnotationCommentDialog(appContext, annotNote.getObjID(), new AnnotationCommentDialog.CommentListener() {
                    @Override
                    public void onSave(String title, String content) {
                        // an object id of -1 means the note is new and not yet on the page
                        if (annotNote.getObjID() == -1) {
                            readerView.getPlugPDFDisplay().getPageView(readerView.getPageIdx()).
                                    addNoteAnnot(annotNote.getPos(), title, content);
                        } else {
                            // An existing note is edited in place rather than added again.
                            annotNote.setTitle(title);
                            annotNote.setContents(content);
                        }
                        readerView.changeGestureType(BaseGestureProcessor.GestureType.VIEW);
                    }

                    @Override
                    public void onDelete(int id) {
                        readerView.getPlugPDFDisplay().getPageView().removeAnnotFromPDF(id);
                        readerView.changeGestureType(BaseGestureProcessor.GestureType.VIEW);
                    }
                });
                annotationCommentDialog.setNote(annotNote.getTitle(), annotNote.getContents());
                annotationCommentDialog.create().show();
                return true;
            }
        });
    }

    /**
     * Each selection opens an action dialog with the selected text, then returns gestures to VIEW.
     * Speaking needs readAloud set to 1 and flushes any queued speech. Copying goes through
     * copyText and its server checks.
     */
    public final void setupTextSelection() {
        readerView.setTextSelectListener(new AnnotToolSelect.TextSelectListener() {
            @Override
            public boolean onSelectedText(List<RectF> list, String text) {

                AnnotationSelectDialog actionDialog = new AnnotationSelectDialog(appContext, text, new AnnotationSelectDialog.TextActionListener() {
                    @Override
                    public void onTextToSpeech(String lastSelectedText) {
                        if (readAloud == 1) {
                            tts.speak(lastSelectedText, TextToSpeech.QUEUE_FLUSH, null, null);
                        }
                    }

                    @Override
                    public void onTextCopy(String selectedText) {
                        copyText(selectedText);
                    }
                });
                actionDialog.create().show();

                readerView.changeGestureType(BaseGestureProcessor.GestureType.VIEW);

                return false;
            }
        });
    }

    /**
     * Builds and starts the two read-mode timers. Their one-second ticks do nothing; only onFinish
     * acts.
     */
    public final void startReadTimers() {
        // reports the reading status every minute while the reader is active
        readStatusTimer = new CountDownTimer(60000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                // Once the idle end has set readStatus to 0, no report is sent and the timer is
                // not restarted.
                if (readStatus == 1) {
                    FormBody.Builder builder = new FormBody.Builder();
                    builder.add("id_baca", readId);
                    builder.add("status", String.valueOf(readStatus));
                    FormBody body = builder.build();
                    apiHelper.postJsonWithCallback("https://api.example/api/wl/updateReadStatus", body, new AppDataStore.ResponseCallback() {
                        @Override
                        public void onCompleted(JSONObject result) {
                            try {
                                int code = result.getInt("code");
                                if (code == 200) {
                                    // Restarting on any code keeps the report going once a minute.
                                    // It stops only on a JSON parse error, an auth error or
                                    // cancellation.
                                    readStatusTimer.start();
                                } else {
                                    readStatusTimer.start();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onAuthError(JSONObject error) {
                            apiHelper.sendLogoutBroadcast();
                        }
                    }, null);
                }
            }
        };

        // ends the reading session after 30 minutes without scrolling
        sessionTimer = new CountDownTimer(1800000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                // The final status 0 is posted, then reportBookReturnError ends the session. With
                // the book open, it saves annotations before finishing.
                readStatus = 0;
                readStatusTimer.cancel();
                FormBody.Builder builder = new FormBody.Builder();
                builder.add("id_baca", readId);
                builder.add("status", String.valueOf(readStatus));
                FormBody body = builder.build();
                apiHelper.postJsonWithCallback("https://api.example/api/wl/updateReadStatus", body, new AppDataStore.ResponseCallback() {
                    @Override
                    public void onCompleted(JSONObject result) {
                        reportBookReturnError();
                    }

                    @Override
                    public void onAuthError(JSONObject error) {
                        apiHelper.sendLogoutBroadcast();
                    }
                }, null);
            }
        };

        readStatusTimer.start();
        sessionTimer.start();
    }

    /**
     * Asks before closing. In read mode the timers stop and the return request carries the current
     * page index. A 200 reply saves annotations first, and any other code or a parse error just
     * finishes. Outside read mode no return request is sent.
     */
    public final void showCloseConfirm() {
        final CustomAlertDialog alert = new CustomAlertDialog(appContext);
        alert.setTitleText(getString(R.string.attention));
        alert.showMessage(getString(R.string.close_the_book));
        alert.okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dialog.dismiss();
                // A book still loading has no timers or document yet: the session ends as an error.
                if (!bookLoaded) {
                    reportBookReturnError();
                    return;
                }

                if (readMode) {
                    readStatusTimer.cancel();
                    sessionTimer.cancel();

                    FormBody.Builder builder = new FormBody.Builder();
                    builder.add("id_konten", contentId);
                    builder.add("id_baca", readId);
                    builder.add("page_index", String.valueOf(readerView.getPageIdx()));

                    FormBody body = builder.build();
                    loadingDialog.show();
                    apiHelper.postJsonWithCallback("https://api.example/api/wl/bookReturn", body, new AppDataStore.ResponseCallback() {
                        @Override
                        public void onCompleted(JSONObject result) {
                            try {
                                int code = result.getInt("code");
                                if (code == 200) {
                                    saveAnnotationsAndExit();
                                } else {
                                    finish();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                finish();
                            }
                        }

                        @Override
                        public void onAuthError(JSONObject error) {
                            apiHelper.sendLogoutBroadcast();
                        }
                    }, loadingDialog);

                } else {
                    saveAnnotationsAndExit();
                }

            }
        });
        alert.create().show();
    }

    /**
     * Reached only once bookLoaded is true, so pdfLoader exists. With a loader error it finishes
     * at once.
     */
    public final void saveAnnotationsAndExit() {

        if (!pdfLoader.hasError) {

            boolean hasAnnotation = false;
            // Stops at the first page that has any annotation; a book with none is scanned to the
            // end.
            for (int i = 0; i < readerView.getPageCount(); i++) {
                int count = readerView.getDocument().getAnnotCount(i);
                if (count > 0) {
                    hasAnnotation = true;
                    break;
                }
            }

            if (hasAnnotation) {
                // The export is named user id plus content id plus .xfdf, so user 12 and content 7
                // give 127.xfdf. Any earlier export is replaced before the upload.
                final String fileName = apiHelper.getUserId() + contentId + ".xfdf";
                File file = new File(appContext.getFilesDir() + "/" + fileName);
                if (file.exists()) {
                    file.delete();
                }
                readerView.exportAnnotToXFDF(file.getPath());
                RequestBody fbody = RequestBody.create(file, MediaType.get("application/vnd.adobe.xfdf"));
                MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
                multipartBuilder.setType(MultipartBody.FORM);
                multipartBuilder.addFormDataPart("id_konten", contentId);
                multipartBuilder.addFormDataPart("file_anotasi", file.getName(), fbody);
                MultipartBody body = multipartBuilder.build();

                loadingDialog.show();
                apiHelper.postJsonWithCallback("https://api.example/api/wl/saveAnotasiUpload", body, new AppDataStore.ResponseCallback() {
                    @Override
                    public void onCompleted(JSONObject result) {
                        try {
                            int code = result.getInt("code");
                            if (code == 200) {
                                // Finishes on any completed reply, whatever the code.
                                finish();
                            } else {
                                finish();
                            }
                        } catch (JSONException e) {
                            finish();
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onAuthError(JSONObject error) {
                        apiHelper.sendLogoutBroadcast();
                    }
                }, loadingDialog);

            } else {

                // With no annotations on any page, a delete request for this content is sent
                // instead, and the activity finishes on any reply.
                FormBody.Builder builder = new FormBody.Builder();
                builder.add("id_konten", contentId);

                FormBody body = builder.build();
                loadingDialog.show();
                apiHelper.postJsonWithCallback("https://api.example/api/wl/userAnotasiDelete", body, new AppDataStore.ResponseCallback() {
                    @Override
                    public void onCompleted(JSONObject result) {
                        finish();
                    }

                    @Override
                    public void onAuthError(JSONObject error) {
                        apiHelper.sendLogoutBroadcast();
                    }
                }, loadingDialog);
            }

        } else {
            finish();
        }

    }

    /**
     * Uploads the shared annotation JSON as a multipart form with the content id, the chosen
     * friend's id and the file name. The server's msg is shown whatever the code.
     */
    public final void sendAnnotToFriend(final String jsonFileName, final File file, String id) {
        RequestBody fbody = RequestBody.create(file, MediaType.get("application/json"));
        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
        multipartBuilder.setType(MultipartBody.FORM);
        multipartBuilder.addFormDataPart("id_content", contentId);
        multipartBuilder.addFormDataPart("annot", file.getName(), fbody);
        multipartBuilder.addFormDataPart("id_friend", id);
        multipartBuilder.addFormDataPart("filename", jsonFileName);
        MultipartBody body = multipartBuilder.build();
        loadingDialog.show();
        apiHelper.postJsonWithCallback("https://api.example/api/wl/userSendAnnot", body, new AppDataStore.ResponseCallback() {
            @Override
            public void onCompleted(JSONObject result) {
                try {
                    Toast.makeText(appContext, result.getString("msg"), Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAuthError(JSONObject error) {
                apiHelper.sendLogoutBroadcast();
            }
        }, loadingDialog);
    }


    /**
     * Looks up views and wires the listeners that do not need an open document. loadBookInfo
     * relies on the header views found here, and the loading overlay shown at the end stays until
     * openBook hides it.
     */
    public final void initViews() {

        drawerLayout = findViewById(R.id.drawerLayout);
        // Opening the drawer drops any active annotation tool by returning gestures to VIEW.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open, R.string.close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                gestureEdit = false;
                readerView.changeGestureType(BaseGestureProcessor.GestureType.VIEW);
            }
        };

        drawerLayout.addDrawerListener(toggle);
        toggle.getDrawerArrowDrawable().setColor(getResources().getColor(R.color.colorCloud));
        toggle.syncState();

        navigationView = findViewById(R.id.navigationView);
        FrameLayout bookContent = findViewById(R.id.frameLayout);

        loadingLayout = findViewById(R.id.loadingLayout);
        findReaderLayout = findViewById(R.id.findReaderLayout);
        cancelFindButton = findReaderLayout.findViewById(R.id.btnCancel);
        readerView = findViewById(R.id.readerView);
        View header = navigationView.getHeaderView(0);
        coverImage = header.findViewById(R.id.imageCover);
        citationsText = header.findViewById(R.id.citations);
        bookTitleText = header.findViewById(R.id.bookTitle);
        RelativeLayout bottomHeader = findViewById(R.id.bottomHeader);
        pageSeekBar = findViewById(R.id.pageProgressBar);
        pageNumberText = findViewById(R.id.pageNumber);
        searchBar = findViewById(R.id.searchBar);
        searchKeyword = findViewById(R.id.searchKeyword);
        searchNextButton = findViewById(R.id.btnSearchNext);
        searchPrevButton = findViewById(R.id.btnSearchPrev);

        dialogBuilder = new LoadingDialog(appContext);
        loadingDialog = dialogBuilder.create();

        readerChooserLayout = findViewById(R.id.readerChooser);

        selectAllCheck = readerChooserLayout.findViewById(R.id.checkboxAll);
        readersListView = readerChooserLayout.findViewById(R.id.finderList);
        inviteButton = readerChooserLayout.findViewById(R.id.btnDiscussion);
        cancelInviteButton = readerChooserLayout.findViewById(R.id.btnCancelInvite);

        readersLayoutManager = new LinearLayoutManager(appContext);
        readersListView.setLayoutManager(readersLayoutManager);

        chatLayout = findViewById(R.id.discussionLayout);
        chatView = chatLayout.findViewById(R.id.chatView);
        exitGroupButton = chatLayout.findViewById(R.id.btnExitGroup);

        chatLayoutManager = new LinearLayoutManager(appContext);
        chatView.setLayoutManager(chatLayoutManager);

        // Built now, but attached to chatView only when a session starts or opens.
        chatAdapter = new MessageAdapter(chatMessages, appContext);

        chatView.addItemDecoration(new SpacingItemDecoration(4, 0));

        viewBookButton = chatLayout.findViewById(R.id.btnViewBook);

        viewBookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chatLayout.setVisibility(View.GONE);
                readerView.setVisibility(View.VISIBLE);
            }
        });

        chatSendButton = chatLayout.findViewById(R.id.btnChatSend);
        chatInput = chatLayout.findViewById(R.id.chatMessage);

        // Bound to the send button only when a session starts or opens. A non-empty message shows
        // at once as type 0, then goes to apiHelper.insertOutgoingMessage with sessionId, the
        // user's id and name, and contentId.
        sendMessageListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = chatInput.getText().toString();
                if (message.length() > 0) {
                    String[] dateTime = apiHelper.getFormattedDate().split(" ");

                    HashMap<String, String> chat = new HashMap<>();
                    chat.put("message", message);
                    chat.put("name", apiHelper.getFullName());
                    chat.put("message_type", String.valueOf(0));
                    chat.put("date", dateTime[0]);
                    chat.put("time", dateTime[1]);
                    chatMessages.add(chat);
                    chatAdapter.notifyDataSetChanged();

                    chatInput.setText("");
                    apiHelper.hideKeyboard(chatInput);

                    inDiscussion = true;
                    chatView.scrollToPosition(chatMessages.size() - 1);

                    try {
                        String messageJson = apiHelper.buildOutgoingMessage(message);
                        String[] outgoingData = {sessionId, apiHelper.getUserId(), apiHelper.getFullName(), messageJson, "0", apiHelper.getFormattedDate(), contentId, apiHelper.getUserId()};
                        apiHelper.insertOutgoingMessage(outgoingData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        exitGroupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CustomAlertDialog alert = new CustomAlertDialog(appContext);
                alert.setTitleText(getString(R.string.confirm));
                alert.showMessage(getString(R.string.exit_discussion));
                alert.okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alert.dialog.dismiss();
                        exitDiscussion();
                    }
                });
                alert.create().show();
            }
        });

        discussionListLayout = findViewById(R.id.discussionListLayout);
        discussionListView = discussionListLayout.findViewById(R.id.discussionListView);

        discussionLayoutManager = new LinearLayoutManager(appContext);
        discussionListView.setLayoutManager(discussionLayoutManager);
        // Opening a listed discussion loads its stored messages into a new list and adapter,
        // restarts ChatService for that session, and recounts unread messages.
        discussionAdapter = new DiscussionListAdapter(discussions, appContext, new DiscussionListAdapter.DiscussionClickListener() {
            @Override
            public void openDiscussion(String idSession) {
                sessionId = idSession;
                chatLayout.setVisibility(View.VISIBLE);
                // The old list is cleared before the field points at the stored messages, so an
                // adapter still holding the old list sees it empty.
                chatMessages.clear();
                chatMessages = apiHelper.getDiscussionMessages(sessionId);
                chatAdapter = new MessageAdapter(chatMessages, appContext);
                chatView.setAdapter(chatAdapter);
                chatView.scrollToPosition(chatMessages.size() - 1);
                discussionListLayout.setVisibility(View.GONE);
                // Stops the service for the previous session before a new intent starts it with
                // this session id.
                if (chatServiceIntent != null) {
                    stopService(chatServiceIntent);
                }
                discussionAdapter.notifyDataSetChanged();
                chatSendButton.setOnClickListener(sendMessageListener);
                chatServiceIntent = new Intent(appContext, ChatService.class);
                chatServiceIntent.putExtra("id_session", sessionId);
                startService(chatServiceIntent);
                updateUnreadCount();
            }
        });

        discussionListView.setAdapter(discussionAdapter);

        discussionListView.addItemDecoration(new SpacingItemDecoration(4, 0));
        readersListView.addItemDecoration(new SpacingItemDecoration(4, 0));

        cancelInviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                readerChooserLayout.setVisibility(View.GONE);
            }
        });

        searchPrevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (searchMode) {
                    String keyword = searchKeyword.getText().toString();
                    if (keyword.length() > 0) {
                        // Backward search runs only when not on the first page, and forward search
                        // only when not on the last. -1 and 1 choose the direction.
                        if (readerView.getPageIdx() > 0) {
                            readerView.search(keyword, -1);
                        }
                    }
                }
            }
        });

        searchNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (searchMode) {
                    String keyword = searchKeyword.getText().toString();
                    if (keyword.length() > 0) {
                        if (readerView.getPageIdx() != readerView.getPageCount() - 1) {
                            readerView.search(keyword, 1);
                        }
                    }
                }
            }
        });

        // The viewer shows this dialog when a search finishes. Both buttons are hidden, so only
        // the done message appears.
        android.app.AlertDialog.Builder inbuiltDialog = new android.app.AlertDialog.Builder(appContext);
        View dialogLayout = LayoutInflater.from(appContext).inflate(R.layout.custom_alert_dialog, null);
        Button cancelButton = dialogLayout.findViewById(R.id.btnCancel);
        Button okButton = dialogLayout.findViewById(R.id.btnOK);
        cancelButton.setVisibility(View.GONE);
        okButton.setVisibility(View.GONE);
        TextView message = dialogLayout.findViewById(R.id.message);
        message.setText(getString(R.string.done_searching));
        inbuiltDialog.setView(dialogLayout);

        readerView.setSearchFinishAlertBuilder(inbuiltDialog);
        // Alpha 100 of 255 makes the wrap color translucent over the page.
        PropertyManager.setWrapTextColor(Color.argb(100, 48, 51, 107));

        cancelFindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findReaderLayout.setVisibility(View.GONE);
            }
        });

        // The viewer's own selection popup is turned off because setupTextSelection shows
        // AnnotationSelectDialog instead.
        PropertyManager.setUseTextSelectPopUp(false);

        loadingLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Needs sessionId set first, since it is passed to ChatService. Adds the given notice as type
     * 2, attaches the chat adapter, swaps the reader for the chat panel and binds the send button.
     */
    public final void startChatSession(String inviteMessage) {
        inDiscussion = true;

        HashMap<String, String> chat = new HashMap<>();
        chat.put("message", inviteMessage);
        chat.put("name", "");
        chat.put("message_type", String.valueOf(2));
        chatMessages.add(chat);
        chatView.setAdapter(chatAdapter);
        chatLayout.setVisibility(View.VISIBLE);
        readerView.setVisibility(View.GONE);
        chatServiceIntent = new Intent(appContext, ChatService.class);
        chatServiceIntent.putExtra("id_session", sessionId);
        startService(chatServiceIntent);
        chatSendButton.setOnClickListener(sendMessageListener);
    }

    /**
     * Tells the server this user left sessionId, sending their name. On 200 the reader comes back,
     * the chat service stops, and the discussion list is marked for a fresh load from page 1 at
     * the next chat tap.
     */
    public final void exitDiscussion() {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("id_session", sessionId);
        builder.add("name", apiHelper.getFullName());

        FormBody body = builder.build();
        loadingDialog.show();
        apiHelper.postJsonWithCallback("https://api.example/api/wl/exitDiscussion", body, new AppDataStore.ResponseCallback() {
            @Override
            public void onCompleted(JSONObject result) {
                try {
                    int code = result.getInt("code");
                    if (code == 200) {
                        chatLayout.setVisibility(View.GONE);
                        readerView.setVisibility(View.VISIBLE);
                        inDiscussion = false;
                        stopService(chatServiceIntent);

                        if (discussionLoaded) {
                            discussionPage = 1;
                            discussionLoaded = false;
                        }
                    } else {
                        Toast.makeText(appContext, result.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAuthError(JSONObject error) {
                apiHelper.sendLogoutBroadcast();
            }
        }, loadingDialog);
    }

    /**
     * Fetches one page of discussions for this content, up to discussionLimit rows. Page 1 clears
     * the list first, and later pages append. discussionShown adds up the show counts, so replies
     * of 100 then 40 give 140.
     */
    public final void loadDiscussionList() {

        if (discussionPage == 1) {
            discussions.clear();
            discussionAdapter.notifyDataSetChanged();
        }

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("page", String.valueOf(discussionPage));
        builder.add("limit", String.valueOf(discussionLimit));
        builder.add("id_konten", contentId);
        FormBody body = builder.build();

        loadingDialog.show();
        apiHelper.postJsonWithCallback("https://api.example/api/wl/discussionList", body, new AppDataStore.ResponseCallback() {
            @Override
            public void onCompleted(JSONObject result) {
                try {
                    int code = result.getInt("code");
                    if (code == 200) {
                        discussionTotal = result.getInt("total");

                        int show = result.getInt("show");
                        if (show > 0) {
                            discussionShown += result.getInt("show");

                            apiHelper.copyJsonArrayToList(discussions, result.getJSONArray("data"));
                            discussionAdapter.notifyDataSetChanged();
                        }

                        if (discussionTotal == 0) {
                            Toast.makeText(appContext, getString(R.string.warning_no_active_discussion), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(appContext, result.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAuthError(JSONObject error) {
                apiHelper.sendLogoutBroadcast();
            }
        }, loadingDialog);
    }

    /**
     * Rebuilds one shared annotation from JSON. type must equal an AnnotToolType name and pageIdx
     * picks the page; any other type is ignored. On the page being shown, the mark is added
     * through the live page view; on other pages, it is inserted into the document directly.
     */
    public final void importAnnotationJson(String json) {
        try {
            JSONObject annotationData = new JSONObject(json);
            String type = annotationData.getString("type");
            int pageIdx = annotationData.getInt("pageIdx");

            if (type.equals(BaseAnnotTool.AnnotToolType.HIGHLIGHT.name())) {
                JSONArray jsonRect = annotationData.getJSONArray("rectf");
                // Each rectf entry needs left, top, right and bottom numbers. A missing key throws
                // a JSONException and nothing is added.
                RectF[] rects = new RectF[jsonRect.length()];
                for (int i = 0; i < jsonRect.length(); i++) {
                    JSONObject rct = jsonRect.getJSONObject(i);
                    rects[i] = new RectF(
                            (float) rct.getDouble("left"),
                            (float) rct.getDouble("top"),
                            (float) rct.getDouble("right"),
                            (float) rct.getDouble("bottom")
                    );
                }

                // The receiver's own theme color is used, not any color from the sender.
                int color = ContextCompat.getColor(appContext, R.color.colorHighlight);

                if (readerView.getPageIdx() == pageIdx) {
                    readerView.getPlugPDFDisplay().getPageView().addTextMarkupAnnot(rects, BaseAnnotTool.AnnotToolType.HIGHLIGHT, color);
                } else {
                    // The document insert takes separate channels, so a color of 0x80FF8000 gives
                    // red 255, green 128 and blue 0. Alpha is not passed for markup.
                    readerView.getDocument().insertTextMarkupAnnot(pageIdx, rects, Color.red(color), Color.green(color), Color.blue(color), "Highlight");
                }


            } else if (type.equals(BaseAnnotTool.AnnotToolType.UNDERLINE.name())) {
                JSONArray jsonRect = annotationData.getJSONArray("rectf");
                RectF[] rects = new RectF[jsonRect.length()];
                for (int i = 0; i < jsonRect.length(); i++) {
                    JSONObject rct = jsonRect.getJSONObject(i);
                    rects[i] = new RectF(
                            (float) rct.getDouble("left"),
                            (float) rct.getDouble("top"),
                            (float) rct.getDouble("right"),
                            (float) rct.getDouble("bottom")
                    );
                }

                int color = ContextCompat.getColor(appContext, R.color.colorUnderline);

                if (readerView.getPageIdx() == pageIdx) {
                    readerView.getPlugPDFDisplay().getPageView().addTextMarkupAnnot(rects, BaseAnnotTool.AnnotToolType.UNDERLINE, color);
                } else {
                    readerView.getDocument().insertTextMarkupAnnot(pageIdx, rects, Color.red(color), Color.green(color), Color.blue(color), "Underline");
                }

            } else if (type.equals(BaseAnnotTool.AnnotToolType.STRIKEOUT.name())) {
                JSONArray jsonRect = annotationData.getJSONArray("rectf");
                RectF[] rects = new RectF[jsonRect.length()];
                for (int i = 0; i < jsonRect.length(); i++) {
                    JSONObject rct = jsonRect.getJSONObject(i);
                    rects[i] = new RectF(
                            (float) rct.getDouble("left"),
                            (float) rct.getDouble("top"),
                            (float) rct.getDouble("right"),
                            (float) rct.getDouble("bottom")
                    );
                }

                int color = ContextCompat.getColor(appContext, R.color.colorStrike);

                if (readerView.getPageIdx() == pageIdx) {
                    readerView.getPlugPDFDisplay().getPageView().addTextMarkupAnnot(rects, BaseAnnotTool.AnnotToolType.STRIKEOUT, color);
                } else {
                    readerView.getDocument().insertTextMarkupAnnot(pageIdx, rects, Color.red(color), Color.green(color), Color.blue(color), "StrikeOut");
                }

            } else if (type.equals(BaseAnnotTool.AnnotToolType.NOTE.name())) {
                // A note needs title, content and a point with x and y.
                String title = annotationData.getString("title");
                String content = annotationData.getString("content");
                JSONObject jsonPoint = annotationData.getJSONObject("point");
                PointF point = new PointF((float) jsonPoint.getDouble("x"), (float) jsonPoint.getDouble("y"));

                if (readerView.getPageIdx() == pageIdx) {
                    readerView.getPlugPDFDisplay().getPageView().addNoteAnnot(point, title, content);
                } else {
                    readerView.getDocument().insertNoteAnnot(pageIdx, point, title, content);
                }

            } else if (type.equals(BaseAnnotTool.AnnotToolType.INK.name())) {
                JSONArray jsonGestures = annotationData.getJSONArray("gestures");

                ArrayList<ArrayList<PointF>> pointsList = new ArrayList<>();

                for (int i = 0; i < jsonGestures.length(); i++) {
                    JSONArray jsonGesture = jsonGestures.getJSONArray(i);
                    // Strokes with no points are skipped.
                    if (jsonGesture.length() > 0) {
                        ArrayList<PointF> points = new ArrayList<>();
                        for (int j = 0; j < jsonGesture.length(); j++) {
                            JSONObject point = jsonGesture.getJSONObject(j);
                            points.add(new PointF((float) point.getDouble("x"), (float) point.getDouble("y")));
                        }
                        pointsList.add(points);
                    }
                }

                int color = ContextCompat.getColor(appContext, R.color.colorInk);
                int lineWidth = 1;

                if (readerView.getPageIdx() == pageIdx) {
                    readerView.getPlugPDFDisplay().getPageView().addInkAnnot(color, lineWidth, pointsList);
                } else {
                    // The document insert takes arrays, so each stroke list becomes one PointF
                    // row. Strokes of 5 and 3 points give a two-row jagged array, sent with alpha
                    // and width 1.0.
                    PointF[][] insertPoints = new PointF[pointsList.size()][];
                    for (int i = 0; i < pointsList.size(); i++) {
                        ArrayList<PointF> data = pointsList.get(i);
                        insertPoints[i] = data.toArray(new PointF[0]);
                    }

                    readerView.getDocument().insertInkAnnot(pageIdx,
                            insertPoints,
                            Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color), 1.0F);
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The max is the page count minus one, so progress equals the zero-based index. With 120 pages
     * the last position reads 120 / 120. The label follows the thumb while dragging, but the page
     * changes only on release.
     */
    public final void setupPageSeekBar() {
        pageSeekBar.setMax(readerView.getPageCount() - 1);
        pageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                pageNumberText.setText(String.valueOf(progress + 1) + " / " + String.valueOf(readerView.getPageCount()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                readerView.goToPage(seekBar.getProgress());
            }
        });
    }

    /**
     * Changes the color of one tool type in the shared AnnotSetting and leaves its width alone.
     */
    public final void applyLineColor(int color, BaseAnnotTool.AnnotToolType type) {
        AnnotSetting.instance().setLineColor(color, type);
    }

    /**
     * Compares canonical paths, which resolve .. and symlinks, and appends a separator so a
     * sibling such as files2 does not match files. With base /x/files/, the file /x/files/../a
     * resolves to /x/a and is refused. Returns false when either path cannot be resolved.
     */
    private boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }
}
