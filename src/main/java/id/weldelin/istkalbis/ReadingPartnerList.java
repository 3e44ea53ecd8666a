/*
 * Shows a paged list of reading partners and lets the user add one by scanning a QR code. onCreate
 * wires up the list, the swipe refresh and the scroll listener, then calls reloadFriends.
 * reloadFriends posts page and limit to the friend-list endpoint and appends each returned page to
 * the friends list behind the adapter. The paging counters page, offset and total come from
 * BaseScrollingActivity and are shared by the scroll listener, the refresh handler and the scan
 * callback. Adding a partner goes through a camera permission check and then the scan dialog; a
 * successful add restarts the list from page one.
 */
package id.weldelin.istkalbis;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.pwittchen.infinitescroll.library.InfiniteScrollListener;
import com.google.zxing.client.android.BeepManager;

import app.adapter.ReadingPartnerAdapter;
import app.adapter.SpacingItemDecoration;
import app.dialog.LoadingDialog;
import app.dialog.ScanDialog;
import app.storage.AppDataStore;

import id.weldelin.istkalbis.base.BaseScrollingActivity;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

public class ReadingPartnerList extends BaseScrollingActivity {

    /**
     * Created in onCreate before createScrollListener runs, because the listener takes this
     * manager when it is constructed.
     */
    private LinearLayoutManager layoutManager;
    /**
     * Backing list handed to the adapter in onCreate; the code only clears it or appends to it,
     * each time followed by notifyDataSetChanged.
     */
    private ArrayList<HashMap<String, String>> friends = new ArrayList<>();
    private ReadingPartnerAdapter adapter;
    /**
     * True from the start of reloadFriends until its response arrives. The scroll listener checks
     * it so that reaching the end twice does not request the same page twice.
     */
    private boolean loading = false;
    private LoadingDialog loadingDialogBuilder;
    /**
     * loadingDialog is shown while an add-friend request is pending and is passed along with that
     * request; qrDialog holds the scanner built in setupQrDialog.
     */
    private AlertDialog loadingDialog, qrDialog;
    private BroadcastReceiver qrReceiver;

    /**
     * Loads the next page when the list reaches its end, but only while fewer rows are held than
     * the server reported and no request is pending. With total 25 and a page limit of 10, pages 1
     * to 3 bring offset to 10, 20 and 25. After that offset equals total and scrolling no longer
     * loads.
     */
    private InfiniteScrollListener createScrollListener() {
        return new InfiniteScrollListener(super.pageLimit, layoutManager) {
            @Override
            public void onScrolledToEnd(int firstVisibleItemPosition) {
                if (offset < total && !loading) {
                    page += 1;
                    reloadFriends();
                }
            }
        };
    }

    /**
     * Builds the scan dialog and the receiver that closes it. It must run before onCreate
     * registers qrReceiver, since that field stays null until this method runs.
     */
    private void setupQrDialog() {
        Intent thisIntent = getIntent();
        BeepManager beepManager = new BeepManager(this);
        ScanDialog qrDialogBuilder = new ScanDialog(context, thisIntent, beepManager, new ScanDialog.OnScanListener() {
            @Override
            public void onScan(String qrData) {
                // The scanned text is sent unchanged as the form field qr.
                FormBody.Builder builder = new FormBody.Builder();
                builder.add("qr", qrData);

                FormBody formBody = builder.build();

                // Shown before posting; the same dialog is passed as the last argument of
                // postJsonWithCallback.
                loadingDialog.show();

                api.postJsonWithCallback("https://books.example/api/wl/addFriendList", formBody,
                        new AppDataStore.ResponseCallback() {
                            @Override
                            public void onAuthError(JSONObject response) {
                                api.sendLogoutBroadcast();
                            }

                            @Override
                            public void onCompleted(JSONObject response) {
                                try {
                                    int respCode = response.getInt("code");

                                    // A successful add resets all paging counters and empties the
                                    // list, so the partners are fetched again from page one.
                                    if (respCode == 200) {
                                        page = 1;
                                        offset = 0;
                                        total = 0;
                                        friends.clear();
                                        adapter.notifyDataSetChanged();
                                        reloadFriends();
                                    } else {
                                        // Any other code shows the server's msg text and leaves
                                        // the list as it was.
                                        Toast.makeText(context, response.getString("msg"), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    // A response without code or msg is only logged.
                                    e.printStackTrace();
                                }
                            }
                        }, loadingDialog);
            }
        });

        qrDialog = qrDialogBuilder.create();

        // Dismisses the QR dialog when an add-QR broadcast arrives
        qrReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (qrDialog.isShowing()) {
                    qrDialog.dismiss();
                }
            }
        };
    }

    /**
     * Requests the current page. Page one is a full reload: it hides the content behind the
     * loading layout, stops the swipe spinner, and clears the list and offset. Later pages only
     * show the load-more view. On code 200 the callback sets total from the response and appends
     * its data.
     */
    private void reloadFriends() {
        // Set before the request so the scroll listener cannot start another one while this one is
        // pending.
        loading = true;
        if (page == 1) {
            loadingLayout.setVisibility(View.VISIBLE);
            contentContainer.setVisibility(View.GONE);
            // A swipe refresh arrives here with page set to 1, so the spinner is stopped at once
            // and the loading layout is shown instead.
            swipeRefreshLayout.setRefreshing(false);
            offset = 0;
            friends.clear();
            adapter.notifyDataSetChanged();
        } else {
            loadMoreView.setVisibility(View.VISIBLE);
        }

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("page", String.valueOf(page));
        // pageLimit comes from the base class and is the same value given to the scroll listener.
        builder.add("limit", String.valueOf(super.pageLimit));

        FormBody formBody = builder.build();

        api.postJsonWithCallback("https://books.example/api/wl/friendList", formBody,
                new AppDataStore.ResponseCallback() {
                    @Override
                    public void onAuthError(JSONObject response) {
                        api.sendLogoutBroadcast();
                    }

                    @Override
                    public void onCompleted(JSONObject response) {
                        // The flag is cleared and the views restored before parsing, so they reset
                        // for every response code and even if parsing throws.
                        loading = false;
                        loadingLayout.setVisibility(View.GONE);
                        contentContainer.setVisibility(View.VISIBLE);
                        loadMoreView.setVisibility(View.GONE);
                        try {
                            int respCode = response.getInt("code");

                            if (respCode == 200) {
                                // total is the server's full row count, which the scroll listener
                                // compares with offset. offset grows by show, the number of rows
                                // in this page; for example, offset 10 plus show 10 gives 20. A
                                // page with show 0 leaves both the list and offset unchanged.
                                total = response.getInt("total");
                                int getCount = response.getInt("show");
                                if (getCount > 0) {
                                    offset += response.getInt("show");
                                    api.copyJsonArrayToList(friends, response.getJSONArray("data"));
                                    adapter.notifyDataSetChanged();
                                }
                            } else if (respCode == 401) {
                                // A 401 code in the body is handled as a connection error with a
                                // retry button. The retry reruns the same page number, so a failed
                                // first page is fetched again as a full reload.
                                connectionErrorLayout.setVisibility(View.VISIBLE);
                                contentContainer.setVisibility(View.GONE);
                                connectionErrorLayout.findViewById(R.id.btnRetry)
                                        .setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                connectionErrorLayout.setVisibility(View.GONE);
                                                reloadFriends();
                                            }
                                        });
                            } else {
                                Toast.makeText(context, response.getString("msg"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, null);
    }

    /**
     * Order matters here: layoutManager must exist before the scroll listener that captures it,
     * the adapter before the first reloadFriends that notifies it, and setupQrDialog before its
     * receiver is registered.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();

        setToolbarTitle(getString(R.string.friend_list));

        layoutManager = new LinearLayoutManager(context);

        recyclerView.setLayoutManager(layoutManager);

        adapter = new ReadingPartnerAdapter(friends, context);

        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(createScrollListener());
        recyclerView.addItemDecoration(new SpacingItemDecoration(8,0));

        reloadFriends();
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                page = 1;   //reset page
                reloadFriends();
            }
        });

        loadingDialogBuilder = new LoadingDialog(context);

        loadingDialog = loadingDialogBuilder.create();

        setupQrDialog();

        // Registered with the local broadcast manager for the BROADCAST_ADD_QR action and
        // unregistered again in onDestroy.
        LocalBroadcastManager.getInstance(context).registerReceiver(qrReceiver,
                new IntentFilter("BROADCAST_ADD_QR"));

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add_partner, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(qrReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button closes the screen; the add-partner item opens the scanner.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.nav_add_partner) {
            // Starts as granted, so on versions below M, which have no runtime permission
            // requests, the dialog opens directly.
            int cameraPermitted = PackageManager.PERMISSION_GRANTED;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_DENIED) {
                    cameraPermitted = PackageManager.PERMISSION_DENIED;
                    // When permission is denied the dialog is not shown here;
                    // onRequestPermissionsResult opens it if the user grants the request made with
                    // code 2002.
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, 2002);
                }
            }
            if (cameraPermitted == PackageManager.PERMISSION_GRANTED) {
                    qrDialog.show();
            }
        }
        // Returns true for every item, including ones not matched above.
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the camera request with code 2002 is handled. An empty result array is treated as a
        // refusal and shows a warning.
        if (requestCode == 2002) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                qrDialog.show();
            } else {
                Toast.makeText(context, getString(R.string.warning_scanner_dialog), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
