/*
 * Hosts the signed-in home screen. It loads server data in a fixed chain: initial data, then news,
 * then the user profile, then fragment setup, and each step calls the next only after a response
 * with code 200. The home response is flattened into the items array of typed JSON sections, which
 * the home fragment receives as a string argument. Five tab fragments are added once and then
 * shown or hidden from the bottom navigation. Local broadcasts refresh the cart and notification
 * badges or end the session, and the toolbar icons open the search, cart and notification screens.
 */
package id.weldelin.istkalbis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import app.adapter.HomeAdapter;
import app.dialog.CustomAlertDialog;
import app.home.BookShelfFragment;
import app.home.DonationFragment;
import app.home.HomeFragment;
import app.home.NewsFragment;
import app.home.ProfileFragment;
import app.storage.AppDataStore;

import java.util.Random;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The single activity after sign-in, holding the loaded data, the tab fragments and the toolbar
 * badge views as shared fields that the callbacks below read and write.
 */
public class Main extends AppCompatActivity {

    /**
     * Set at construction, so it is the activity itself; it is used for the API client, the
     * broadcast manager, intents and toasts.
     */
    public Context context = this;
    public AppDataStore apiClient;
    /**
     * Stays true for 2000 ms after a first back press; a second press inside that window closes
     * the activity.
     */
    public boolean exitPending = false;
    public boolean donationTabPending = false; // set when DonationCart returns RESULT_OK, opens the donation tab on resume

    public View loadingLayout;
    public View connectionErrorLayout;

    /**
     * Rebuilt on each successful initial-data load as an ordered list of home sections, each
     * tagged with a "type" constant from HomeAdapter.
     */
    public JSONArray items;
    /**
     * Whole 200 response of the news request, code field included, later handed to the news
     * fragment as a string.
     */
    public JSONObject newsData;
    public JSONObject profileData;

    // Main fragment
    public FragmentManager fragmentManager;
    /**
     * Used only for the first transaction that adds all tabs; each tab switch opens its own
     * transaction.
     */
    public FragmentTransaction fragmentTransaction;

    public HomeFragment libraryFragment;
    public NewsFragment newsFragment;
    public ProfileFragment accountFragment;
    public BookShelfFragment shelfFragment;
    public DonationFragment donationFragment;
    /**
     * The fragment now visible. Each tab switch hides it before showing the target, so one tab at
     * a time is shown.
     */
    public Fragment currentFragment;
    public BottomNavigationView bottomNavigation;
    public CustomAlertDialog alertDialog;

    public Toolbar toolbar;
    public TextView toolbarTitle;
    public MenuItem cartItem;
    public TextView cartBadge;
    public View cartActionView;

    public MenuItem notificationItem;
    public TextView notificationBadge;
    public View notificationActionView;

    public View.OnClickListener menuClickListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The API client must exist before bindViews, which reads apiClient.enabled, and bindViews
        // must run before setSupportActionBar, which needs the toolbar it binds.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        apiClient = AppDataStore.getInstance(context);
        bindViews();
        setSupportActionBar(toolbar);
        // The action bar title is blanked because tab names are written to the separate
        // toolbarTitle view.
        getSupportActionBar().setTitle("");

        // Register broadcast cart to refresh cart badge
        LocalBroadcastManager.getInstance(context).registerReceiver(cartReceiver, new IntentFilter("BROADCAST_CART"));
        // The receivers are registered before any request starts, so an auth error from the first
        // callback already reaches logoutReceiver.
        LocalBroadcastManager.getInstance(context).registerReceiver(logoutReceiver, new IntentFilter("BROADCAST_LOGOUT"));
        LocalBroadcastManager.getInstance(context).registerReceiver(notificationReceiver, new IntentFilter("BROADCAST_NOTIFICATION"));

        // Starts the load chain; the token upload below runs on its own and does not wait for it.
        loadInitialData();
        uploadFirebaseToken();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with activityPaused in onPause, which runs before super.onPause, mirroring the
        // order here.
        MyApplication.activityResumed();

        // After returning from DonationCart, switch to the donation tab
        if (donationTabPending) {
            // Selecting the item fires the listener installed by setupFragments, which does the
            // actual fragment switch.
            bottomNavigation.setSelectedItemId(R.id.navigation_donation);
            // Cleared so later resumes do not switch tabs again.
            donationTabPending = false;
        }
    }

    @Override
    public void onPause() {
        MyApplication.activityPaused();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Closes the client's database and unregisters all three receivers registered in onCreate,
        // so no broadcast reaches this destroyed activity.
        apiClient.closeDatabase();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(cartReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(logoutReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(notificationReceiver);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Must run after setContentView, since every lookup searches the inflated main layout.
     */
    public final void bindViews() {
        // Bind toolbar view
        toolbar = findViewById(R.id.toolbar);
        toolbarTitle = findViewById(R.id.toolbarTitle);
        // Bind bottom navigation
        bottomNavigation = findViewById(R.id.bottomNavigationView);
        // Bind loading layout
        loadingLayout = findViewById(R.id.loadingLayout);
        connectionErrorLayout = findViewById(R.id.connectionErrorLayout);
        // Separated alert dialog
        alertDialog = new CustomAlertDialog(context);
        // One dialog is reused for every server error message; with cancel hidden, OK is the only
        // button and it only dismisses.
        alertDialog.cancelButton.setVisibility(View.GONE);
        alertDialog.okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dialog.dismiss();
            }
        });
        // Hide donation menu if not enabled
        if (!apiClient.enabled) {
            // The same enabled check is repeated in setupFragments and for the cart menu item, so
            // donation entry points stay hidden together.
            bottomNavigation.getMenu().findItem(R.id.navigation_donation).setVisible(false);
        }
    }

    public final void loadInitialData() {
        // Only when the loading layout is hidden, as on a retry after an error, is it shown again
        // and the error layout hidden; otherwise nothing changes.
        if (loadingLayout.getVisibility() == View.GONE) {
            loadingLayout.setVisibility(View.VISIBLE);
            connectionErrorLayout.setVisibility(View.GONE);
        }
        // On code 200 the items are built and the chain moves to loadNews. On 401 the error layout
        // offers a retry of this step. Any other code shows the server "msg" in the dialog and the
        // chain stops with the loading layout still visible.
        apiClient.getWithCallback("https://library.example/api/wl/initialData", new AppDataStore.ResponseCallback() {
            @Override
            public void onCompleted(JSONObject json) {
                try {
                    int code = json.getInt("code");
                    if (code == 200) {
                        // A fresh array on each success keeps a retry from duplicating sections.
                        // The order of the checks below fixes the section order: banner, top
                        // readers, menu, homepage. Each key is optional.
                        items = new JSONArray();
                        if (json.has("banner")) {
                            JSONObject banners = json.getJSONObject("banner");
                            addBanner(banners);
                        }
                        if (json.has("top_reader")) {
                            JSONObject topReaders = json.getJSONObject("top_reader");
                            addTopReader(topReaders);
                        }
                        if (json.has("menu")) {
                            JSONObject menu = json.getJSONObject("menu");
                            addMenu(menu);
                        }
                        if (json.has("homepage")) {
                            JSONObject homePage = json.getJSONObject("homepage");
                            addHomepage(homePage);
                        }
                        if (json.has("recommended")) {
                            JSONObject recommended = json.getJSONObject("recommended");
                        }
                        loadNews();
                    } else if (code == 401) {
                        loadingLayout.setVisibility(View.GONE);
                        connectionErrorLayout.setVisibility(View.VISIBLE);
                        Button btnRetry = connectionErrorLayout.findViewById(R.id.btnRetry);
                        // The retry button is shared by all three load steps; setting a listener
                        // replaces the previous one, so it restarts whichever step failed last.
                        btnRetry.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                loadInitialData();
                            }
                        });
                    } else {
                        alertDialog.setTitleText(getString(R.string.attention));
                        alertDialog.showMessage(json.getString("msg"));
                        alertDialog.create().show();
                    }
                } catch (JSONException e) {
                    // A missing "code" or "msg" only prints the stack trace; the layouts keep
                    // their current state.
                    e.printStackTrace();
                }
            }

            @Override
            public void onAuthError(JSONObject json) {
                // Sends the logout broadcast, which logoutReceiver turns into a session clear and
                // a return to sign-in.
                apiClient.sendLogoutBroadcast();
            }
        }, null);
    }

    public final void loadNews() {
        if (loadingLayout.getVisibility() == View.GONE) {
            loadingLayout.setVisibility(View.VISIBLE);
            connectionErrorLayout.setVisibility(View.GONE);
        }
        FormBody.Builder formBodyBuilder = new FormBody.Builder();
        // Asks for the first page with a limit of 100 entries in one request.
        formBodyBuilder.add("page", "1");
        formBodyBuilder.add("limit", "100");
        FormBody formBody = formBodyBuilder.build();
        apiClient.postJsonWithCallback("https://library.example/api/wl/news", formBody, new AppDataStore.ResponseCallback() {
            @Override
            public void onCompleted(JSONObject response) {
                try {
                    int code = response.getInt("code");
                    if (code == 200) {
                        newsData = response;
                        // Profile loading starts only once news is stored, keeping the strict
                        // one-after-another chain.
                        loadUserProfile();
                    } else if (code == 401) {
                        loadingLayout.setVisibility(View.GONE);
                        connectionErrorLayout.setVisibility(View.VISIBLE);
                        Button btnRetry = connectionErrorLayout.findViewById(R.id.btnRetry);
                        btnRetry.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                loadNews();
                            }
                        });
                    } else {
                        alertDialog.setTitleText(getString(R.string.attention));
                        alertDialog.showMessage(response.getString("msg"));
                        alertDialog.create().show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAuthError(JSONObject json) {
                apiClient.sendLogoutBroadcast();
            }
        }, null);
    }

    public final void loadUserProfile() {
        if (loadingLayout.getVisibility() == View.GONE) {
            loadingLayout.setVisibility(View.VISIBLE);
            connectionErrorLayout.setVisibility(View.GONE);
        }
        apiClient.getWithCallback(" https://library.example/api/wl/userProfile", new AppDataStore.ResponseCallback() {
            @Override
            public void onCompleted(JSONObject response) {
                try {
                    int code = response.getInt("code");
                    if (code == 200) {
                        profileData = response;
                        // This is the last load step; at this point items, newsData and
                        // profileData are all set, which setupFragments requires.
                        setupFragments();
                    } else if (code == 401) {
                        loadingLayout.setVisibility(View.GONE);
                        connectionErrorLayout.setVisibility(View.VISIBLE);
                        Button btnRetry = connectionErrorLayout.findViewById(R.id.btnRetry);
                        btnRetry.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                loadUserProfile();
                            }
                        });
                    } else {
                        alertDialog.setTitleText(getString(R.string.attention));
                        alertDialog.showMessage(response.getString("msg"));
                        alertDialog.create().show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAuthError(JSONObject json) {
                apiClient.sendLogoutBroadcast();
            }
        }, null);
    }

    public final void setupFragments() {
        // Any exception during setup is only printed, which can leave the tabs partly built.
        try {
            // Hidden first, so the fragment container becomes visible as the tabs are added.
            loadingLayout.setVisibility(View.GONE);
            fragmentManager = getSupportFragmentManager();
            // Create arguments to passed
            Bundle homeArguments = new Bundle();
            // Data is passed as JSON strings under the key "data", because a Bundle cannot hold a
            // JSONObject or JSONArray directly.
            homeArguments.putString("data", items.toString());
            Bundle newsArguments = new Bundle();
            newsArguments.putString("data", newsData.toString());
            Bundle accountArguments = new Bundle();
            accountArguments.putString("data", profileData.toString());
            // Create new fragments
            libraryFragment = new HomeFragment();
            libraryFragment.setArguments(homeArguments);
            newsFragment = new NewsFragment();
            newsFragment.setArguments(newsArguments);
            accountFragment = new ProfileFragment();
            accountFragment.setArguments(accountArguments);
            // The shelf and donation fragments receive no arguments.
            shelfFragment = new BookShelfFragment();
            donationFragment = new DonationFragment();
            // Starting add all fragment
            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.frameLayout, libraryFragment);
            fragmentTransaction.add(R.id.frameLayout, newsFragment);
            fragmentTransaction.add(R.id.frameLayout, accountFragment);
            fragmentTransaction.add(R.id.frameLayout, shelfFragment);
            fragmentTransaction.add(R.id.frameLayout, donationFragment);
            // Start hide all fragment except libraryFragment
            fragmentTransaction.hide(newsFragment);
            fragmentTransaction.hide(accountFragment);
            fragmentTransaction.hide(shelfFragment);
            fragmentTransaction.hide(donationFragment);
            // END Start hide all fragment except libraryFragment
            fragmentTransaction.commit();
            // add currenFragment
            currentFragment = libraryFragment;

            // Hide donation menu if not enabled
            if (!apiClient.enabled) {
                // Null-checked here, unlike in bindViews.
                MenuItem item = bottomNavigation.getMenu().findItem(R.id.navigation_donation);
                if (item != null) {
                    item.setVisible(false);
                }
            }

            // Each case hides currentFragment, shows its target, commits, sets the toolbar title
            // and records the target as current. The switch must come after the fragments exist,
            // since every case uses them.
            bottomNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    switch (item.getItemId()) {
                        case R.id.navigation_account:
                            transaction.hide(currentFragment);
                            transaction.show(accountFragment);
                            toolbarTitle.setText(getString(R.string.navigation_account));
                            transaction.commit();
                            toolbarTitle.setText(getString(R.string.navigation_account));
                            currentFragment = accountFragment;
                            break;
                        case R.id.navigation_donation:
                            transaction.hide(currentFragment);
                            transaction.show(donationFragment);
                            toolbarTitle.setText(getString(R.string.navigation_donation));
                            transaction.commit();
                            toolbarTitle.setText(getString(R.string.navigation_donation));
                            currentFragment = donationFragment;
                            break;
                        case R.id.navigation_library:
                            transaction.hide(currentFragment);
                            transaction.show(libraryFragment);
                            transaction.commit();
                            toolbarTitle.setText(getString(R.string.navigation_library));
                            currentFragment = libraryFragment;
                            break;
                        case R.id.navigation_news:
                            transaction.hide(currentFragment);
                            transaction.show(newsFragment);
                            transaction.commit();
                            toolbarTitle.setText(getString(R.string.navigation_news));
                            currentFragment = newsFragment;
                            break;
                        case R.id.navigation_shelf:
                            transaction.hide(currentFragment);
                            transaction.show(shelfFragment);
                            transaction.commit();
                            toolbarTitle.setText(getString(R.string.navigation_shelf));
                            currentFragment = shelfFragment;
                            break;
                    }
                    // Returning true lets the view mark the item as selected, even for an id that
                    // matches no case.
                    return true;
                }
            });

            // Runs once per setup; the badge update happens when the cart request answers.
            refreshCartBadge();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Menu items with custom action views do not reach onOptionsItemSelected when the view is
        // tapped, so this listener forwards taps on the cart and notification views by hand.
        menuClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Matching goes by the clicked view's id, so the root of each action layout must
                // carry the same id as its menu item for the tap to be forwarded.
                if (v.getId() == R.id.navigation_cart) {
                    onOptionsItemSelected(cartItem);
                } else if (v.getId() == R.id.navigation_notification) {
                    onOptionsItemSelected(notificationItem);
                }
            }
        };
        cartItem = menu.findItem(R.id.navigation_cart);
        if (cartItem != null) {
            cartActionView = cartItem.getActionView();
            cartBadge = cartActionView.findViewById(R.id.cart_badge);
            // Kept hidden until refreshCartBadge has a count above zero.
            cartBadge.setVisibility(View.GONE);
            cartActionView.setOnClickListener(menuClickListener);
            // Hide cart if donations are disabled
            if (!apiClient.enabled) {
                cartItem.setVisible(false);
            }
        }
        notificationItem = menu.findItem(R.id.navigation_notification);
        if (notificationItem != null) {
            notificationActionView = notificationItem.getActionView();
            notificationBadge = notificationActionView.findViewById(R.id.notification_badge);
            notificationActionView.setOnClickListener(menuClickListener);
            notificationBadge.setVisibility(View.GONE);
            // Filled at once from the locally stored unread count, with no network call.
            refreshNotificationBadge();
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Search and the notification list are plain starts, while the cart is started for a
        // result with request code 1003, which onActivityResult matches.
        switch (item.getItemId()) {
            case R.id.navigation_search:
                Intent iSearch = new Intent(context, Search.class);
                startActivity(iSearch);
                break;
            case R.id.navigation_cart:
                startActivityForResult(new Intent(context, DonationCart.class), 1003);
                break;
            case R.id.navigation_notification:
                Intent iNotification = new Intent(context, NotificationList.class);
                startActivity(iNotification);
                break;
        }
        return true;
    }

    public final void uploadFirebaseToken() {
        // The listener is scoped to this activity, so it is removed if the activity stops first.
        // The server reply is ignored except for an auth error, which logs out.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(Main.this, new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                if (instanceIdResult != null) {
                    String newToken = instanceIdResult.getToken();
                    if (newToken != null) {
                        FormBody.Builder formBodyBuilder = new FormBody.Builder();
                        formBodyBuilder.add("token", newToken);
                        FormBody formBody = formBodyBuilder.build();
                        apiClient.postJsonWithCallback("https://library.example/api/wl/updateFirebaseToken", formBody, new AppDataStore.ResponseCallback() {
                            @Override
                            public void onCompleted(JSONObject json) {
                            }

                            @Override
                            public void onAuthError(JSONObject json) {
                                apiClient.sendLogoutBroadcast();
                            }
                        }, null);
                    }
                }
            }
        });
    }

    /**
     * Reads the unread count from the client. For example, 3 shows "3" and 0 hides the badge. The
     * badge must already be bound in onCreateOptionsMenu.
     */
    public final void refreshNotificationBadge() {
        int unreadCount = apiClient.getUnreadCount();
        if (unreadCount > 0) {
            notificationBadge.setText(String.valueOf(unreadCount));
            notificationBadge.setVisibility(View.VISIBLE);
        } else {
            notificationBadge.setVisibility(View.GONE);
        }
    }

    /**
     * Requests the first page of up to 100 cart entries. The "total" field decides only whether
     * the badge is shown, while its text is the length of the returned "data" array. For example,
     * a total of 120 with 100 entries returned shows "100". Any code other than 200 shows a
     * network toast.
     */
    public final void refreshCartBadge() {
        FormBody.Builder formBodyBuilder = new FormBody.Builder();
        formBodyBuilder.add("page", "1");
        formBodyBuilder.add("limit", "100");
        FormBody formBody = formBodyBuilder.build();
        apiClient.postJsonWithCallback("https://library.example/api/wl/listTroli", formBody, new AppDataStore.ResponseCallback() {
            @Override
            public void onCompleted(JSONObject json) {
                try {
                    int code = json.getInt("code");
                    if (code == 200) {
                        int totalCart = json.getInt("total");
                        if (totalCart > 0) {
                            JSONArray data = json.getJSONArray("data");
                            int totalData = data.length();
                            cartBadge.setText(String.valueOf(totalData));
                            cartBadge.setVisibility(View.VISIBLE);
                        } else {
                            cartBadge.setVisibility(View.GONE);
                        }
                    } else {
                        Toast.makeText(context, getString(R.string.error_network), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAuthError(JSONObject json) {
                apiClient.sendLogoutBroadcast();
            }
        }, null);
    }

    public final void addBanner(JSONObject banners) throws JSONException {
        // A total of 0 adds nothing. Otherwise the received object itself is tagged and appended
        // as one item.
        int totalBanner = banners.getInt("total");
        if (totalBanner > 0) {
            banners.put("type", HomeAdapter.TYPE_BANNER);
            items.put(banners);
        }
    }

    // Create item top reader
    public final void addTopReader(JSONObject usersData) throws JSONException {
        // Same pattern as the banner: the whole object becomes a single TYPE_TOP_READERS item only
        // when "total" is above zero.
        int totalTopUsers = usersData.getInt("total");
        if (totalTopUsers > 0) {
            usersData.put("type", HomeAdapter.TYPE_TOP_READERS);
            items.put(usersData);
        }
    }

    // Create item homepage: one section per entry of "data"
    public final void addHomepage(JSONObject jsonHomepage) throws JSONException {
        // Unlike the banner, each entry of "data" becomes its own item, in array order. For
        // example, three entries add three sections. The loop counts the array length, and "total"
        // only gates it.
        int totalHomepage = jsonHomepage.getInt("total");
        if (totalHomepage > 0) {
            JSONArray allSections = jsonHomepage.getJSONArray("data");
            for (int i = 0; i < allSections.length(); i++) {
                JSONObject section = allSections.getJSONObject(i);
                section.put("type", HomeAdapter.TYPE_SECTION);
                items.put(section);
            }
        }
    }

    // Create item menu: six random categories of the first department
    public final void addMenu(JSONObject jsonMenu) throws JSONException {
        // Only the first department's categories are used. An empty "data_departemen" array has no
        // categories, so it adds no menu item.
        JSONArray allDepartment = jsonMenu.getJSONArray("data_departemen");
        JSONArray allCategories = allDepartment.length() > 0 ? allDepartment.getJSONObject(0).getJSONArray("data_kategori") : new JSONArray();
        JSONObject jsonCategories = new JSONObject();
        jsonCategories.put("type", HomeAdapter.TYPE_RANDOM_CATEGORIES);
        JSONArray dataCategories = new JSONArray();
        if (allCategories.length() > 0) {
            // Six draws are made independently with replacement, so a category can appear more
            // than once. With two categories there are still six entries.
            for (int i = 0; i < 6; i++) {
                dataCategories.put(allCategories.getJSONObject(new Random().nextInt(allCategories.length())));
            }
            jsonCategories.put("data", dataCategories);
            // The menu item is appended only when at least one category exists.
            items.put(jsonCategories);
        }
    }

    /**
     * Shows the session-expired toast and then leaves through logout.
     */
    public BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, getString(R.string.session_expired), Toast.LENGTH_SHORT).show();
            logout();
        }
    };

    public void logout() {
        // Clears the session, then opens sign-in with clear-task and new-task flags so the whole
        // back stack is dropped, and finishes this activity.
        apiClient.clearSession();
        Intent i = new Intent(context, SignIn.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only the flag is set here. The switch waits for onResume, which runs after the result is
        // delivered, and any other result goes to the superclass.
        if (requestCode == 1003 && resultCode == RESULT_OK) {
            donationTabPending = true;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // The first press only warns and arms exitPending, and only a second press within 2000 ms
        // runs the default back action.
        if (exitPending) {
            super.onBackPressed();
        } else {
            exitPending = true;
            Toast.makeText(Main.this, getString(R.string.warning_close), Toast.LENGTH_SHORT).show();
            // Created on the main thread, so the reset runs on the main looper after 2000 ms.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitPending = false;
                }
            }, 2000);
        }
    }

    // Broadcast receiver for refresh cart icon
    public BroadcastReceiver cartReceiver = new BroadcastReceiver() {
        // Runs on every BROADCAST_CART intent and re-requests the cart count from the server.
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshCartBadge();
        }
    };

    // Broadcast receiver to update notification badge
    public BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        // Runs on every BROADCAST_NOTIFICATION intent and re-reads the local unread count.
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshNotificationBadge();
        }
    };
}
