/*
 * Lists the user's friends in a scrollable dialog so one can be picked as a reading partner,
 * loading them page by page from the friendList API. The constructor wires a FriendListAdapter to
 * a shared items list and sends the first request at once, before create() is called. Each
 * successful response appends rows to that list and refreshes the adapter. The infinite scroll
 * listener asks for the next page only when more rows remain and no request is running. Choosing a
 * friend closes the dialog and passes the friend id to the OnSendClickListener.
 */
package app.dialog;

import com.github.pwittchen.infinitescroll.library.InfiniteScrollListener;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.SpacingItemDecoration;
import app.storage.AppDataStore;

import id.weldelin.istkalbis.R;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

public class ReadingPartnerDialog extends AlertDialog.Builder {

    private AlertDialog dialog;
    private RecyclerView recyclerView;
    private AppDataStore apiClient;
    private FriendListAdapter adapter;
    private LinearLayoutManager layoutManager;
    private ImageButton closeButton;
    private Context context;
    private View view;

    /**
     * Paging state: page is the next page number sent, limit is the page size, totalCount is the
     * server's reported total and loadedCount is the sum of rows received so far.
     */
    private int page = 1;
    private int limit = 100;
    private int totalCount = 0;
    private int loadedCount = 0;
    /**
     * Shared by reference with the adapter, so rows appended here appear once notifyDataSetChanged
     * runs.
     */
    private ArrayList<HashMap<String, String>> items = new ArrayList<>();
    /**
     * True while a request is in flight. The scroll listener checks it so that a second page is
     * not requested before the current one returns.
     */
    private boolean loading = false;

    private OnSendClickListener listener;

    public ReadingPartnerDialog(@NonNull Context context, OnSendClickListener listener) {
        super(context);
        view = LayoutInflater.from(context).inflate(R.layout.reading_partner_dialog, null);
        setView(view);
        this.listener = listener;

        // ambil id recycler
        recyclerView = view.findViewById(R.id.recyclerView);

        // ambil id tombol close
        closeButton = view.findViewById(R.id.btnClose);

        // initialisasi api helper
        apiClient = AppDataStore.getInstance(context);

        // dialog tidak bisa dibatalkan
        setCancelable(false);

        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        this.context = context;


        // dialog is assigned in create(), so create() must have run before a row is tapped for
        // this handler to dismiss it.
        adapter = new FriendListAdapter(items, this.context, new FriendListAdapter.OnChooseListener() {
            @Override
            public void onChoose(String friendId) {
                dialog.dismiss();
                listener.onSendClick(friendId);
            }
        });
        recyclerView.setAdapter(adapter);

        recyclerView.addItemDecoration(new SpacingItemDecoration(16, 0));
        recyclerView.addOnScrollListener(createScrollListener());

        // load daftar data dari api
        loadFriends();
    }

    @NonNull
    @Override
    public AlertDialog create() {

        // tampilkan dialog
        dialog = super.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        return dialog;
    }

    /**
     * Sends the current page and limit as form fields. The scroll listener advances page before
     * calling this for the next page.
     */
    private void loadFriends() {

        // tandai progress loading
        loading = true;

        // buat parameter post
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("page", String.valueOf(page));
        formBuilder.add("limit", String.valueOf(limit));
        FormBody formBody = formBuilder.build();

        apiClient.postJsonWithCallback("https://library.example/api/wl/friendList", formBody, new AppDataStore.ResponseCallback() {
            @Override
            public void onCompleted(JSONObject json) {

                // batalkan progress loading
                loading = false;

                try {
                    // Only code 200 counts as success. Any other code shows the server's "msg"
                    // text in a toast and leaves the list unchanged.
                    if(json.getInt("code") == 200) {

                        // totalCount is refreshed from every successful response, so the stopping
                        // condition follows the server's latest count.
                        totalCount = json.getInt("total");

                        // jika ada data yang tampil
                        if(json.getInt("show") > 0) {

                            // tambah jumlah
                            loadedCount = (loadedCount + json.getInt("show"));

                            // ambil data dari array json
                            apiClient.copyJsonArrayToList(items, json.getJSONArray("data"));

                            // muat data ke layar
                            adapter.notifyDataSetChanged();
                        }
                    } else {

                        // kesalahan dari api
                        Toast.makeText(context, json.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A response that lacks an expected key, or has one of the wrong type, lands
                    // here and shows the generic network error.
                    Toast.makeText(context, context.getString(R.string.error_network), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            // An authentication failure sends the app-wide logout broadcast instead of showing a
            // message.
            @Override
            public void onAuthError(JSONObject json) {

                // token login salah
                apiClient.sendLogoutBroadcast();
            }
        }, null);
    }

    private InfiniteScrollListener createScrollListener() {
        // The library calls onScrolledToEnd when the end of the list is reached. Example: with
        // total 250 and limit 100, pages 1, 2 and 3 return show values of 100, 100 and 50. That
        // takes loadedCount to 250, which equals totalCount, so no further page is requested.
        return new InfiniteScrollListener(limit, layoutManager) {
            @Override
            public void onScrolledToEnd(int firstVisibleItemPosition) {

                // pastikan data sudah selesai loading
                if(loadedCount < totalCount && !loading) {

                    // tambah page
                    page++;

                    // lakukan paging
                    loadFriends();
                }
            }
        };
    }

    /**
     * Receives the "id_friend" value of the tapped row.
     */
    public interface OnSendClickListener {
        void onSendClick(String friendId);
    }
}
