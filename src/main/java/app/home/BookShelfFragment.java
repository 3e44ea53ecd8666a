/*
 * Shows the user's book shelf in a two-column grid, fetched by a form POST and reloaded from page
 * 1 on swipe-to-refresh, on a local "BROADCAST_SHELF" broadcast, or from the retry button.
 * onCreate takes the context and AppDataStore and registers the receiver; onViewCreated binds the
 * views, gives the adapter the shared books list, and starts the first load. Returning a book goes
 * through returnBook, which hands the server reply to ReturnCallback. That class reads and changes
 * this fragment's package-visible fields directly to hide the loading view, drop the returned row
 * or show the retry layout.
 */
package app.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.BookshelfAdapter;
import app.adapter.GridSpacingItemDecoration;

import app.storage.AppDataStore;

import id.weldelin.istkalbis.R;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class BookShelfFragment extends Fragment {
    /**
     * The adapter is given this same list instance, so loadBooks and ReturnCallback change it in
     * place and then call notifyDataSetChanged rather than replacing it.
     */
    ArrayList<HashMap<String, String>> books = new ArrayList<>();
    RecyclerView recyclerView;
    BookshelfAdapter adapter;

    GifImageView loadMoreView;
    /**
     * page 1 means a full reload that clears the list; any other value keeps existing rows and
     * shows loadMoreView instead. shownCount adds up each reply's "show" count, totalBooks keeps
     * the last reported "total", and limit is sent as the page size.
     */
    int page = 1;
    int shownCount = 0, totalBooks, limit = 100;

    View loadingLayout, connectionErrorLayout;
    ConstraintLayout contentContainer;
    private SwipeRefreshLayout swipeRefreshLayout;
    AppDataStore api;
    private GridLayoutManager layoutManager;
    Context context;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it stays active for the fragment's
     * whole life; it resets to page 1 and reloads just like a pull-to-refresh.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            page = 1;
            loadBooks();
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.book_shelf, container, false);
    }

    /**
     * Must run after onCreate, because the layout manager, adapter and spacing decoration all use
     * the context field set there. The ReturnListener routes each row's return action to
     * returnBook with that row's id and adapter position.
     */
    public void bindView(View v) {
        connectionErrorLayout = v.findViewById(R.id.connectionErrorLayout);
        loadingLayout = v.findViewById(R.id.loadingLayout);
        contentContainer = v.findViewById(R.id.contentContainer);
        swipeRefreshLayout = v.findViewById(R.id.swipeRefreshLayout);
        recyclerView = v.findViewById(R.id.recyclerView);
        loadMoreView = v.findViewById(R.id.loadMore);
        layoutManager = new GridLayoutManager(context, 2);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new BookshelfAdapter(books, context, new BookshelfAdapter.ReturnListener() {
            @Override
            public void onReturn(String idPinjam, int position) {
                returnBook(idPinjam, position);
            }
        });
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(18, context));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                page = 1;
                loadBooks();
            }
        });
    }

    /**
     * bindView has to come first, since loadBooks touches the adapter, swipe layout and loading
     * views that it assigns.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindView(view);
        loadBooks();
    }

    /**
     * Posts page and limit as form fields and fills books from the reply's "data" array. On page 1
     * the list is emptied up front, the swipe spinner is stopped and the full-screen loading
     * layout replaces the content; other pages only show the small loadMoreView.
     */
    private void loadBooks() {
        if (page == 1) {
            books.clear();
            adapter.notifyDataSetChanged();
            swipeRefreshLayout.setRefreshing(false);
            loadingLayout.setVisibility(View.VISIBLE);
            contentContainer.setVisibility(View.GONE);
        } else {
            loadMoreView.setVisibility(View.VISIBLE);
        }
        FormBody.Builder formBody = new FormBody.Builder();
        formBody.add("page", String.valueOf(page));
        formBody.add("limit", String.valueOf(limit));
        FormBody build = formBody.build();
        api.postJsonWithCallback("https://library.example/api/wl/storeUserKonten", build, new AppDataStore.ResponseCallback() {
            @Override
            public void onAuthError(JSONObject error) {
                api.sendLogoutBroadcast();
            }

            @Override
            public void onCompleted(JSONObject result) {
                // Both loading indicators are hidden for every completed reply, before its code is
                // even read.
                loadMoreView.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.GONE);
                contentContainer.setVisibility(View.VISIBLE);
                try {
                    JSONArray jsonArray;
                    int code = result.getInt("code");
                    // A 200 reply whose show is 0 leaves the list untouched, so an empty shelf
                    // appears as an empty grid with the content visible.
                    if (code == 200) {
                        totalBooks = result.getInt("total");
                        if (result.getInt("show") > 0) {
                            shownCount += result.getInt("show");
                            jsonArray = result.getJSONArray("data");
                            // The existing books list is passed in, so whatever the helper adds
                            // lands in the list the adapter is showing.
                            api.copyJsonArrayToList(books, jsonArray);
                            adapter.notifyDataSetChanged();
                        }
                    } else if (code == 401) {
                        connectionErrorLayout.setVisibility(View.VISIBLE);
                        contentContainer.setVisibility(View.GONE);
                        Button btnRetry = connectionErrorLayout.findViewById(R.id.btnRetry);
                        btnRetry.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                connectionErrorLayout.setVisibility(View.GONE);
                                loadBooks();
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, null);
    }

    /**
     * Hides the content behind the loading layout while the request runs. position is the adapter
     * index at tap time, and ReturnCallback removes that index from books on success; package
     * visibility lets ReturnRetryListener call this again.
     */
    void returnBook(String idPinjam, final int position) {
        loadingLayout.setVisibility(View.VISIBLE);
        contentContainer.setVisibility(View.GONE);
        FormBody.Builder formBody = new FormBody.Builder();
        formBody.add("id_pinjam", idPinjam);
        FormBody build = formBody.build();
        api.postJsonWithCallback("https://library.example/api/wl/returnPinjam", build, new ReturnCallback(this, position, idPinjam), null);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The context captured here is reused by bindView, the receiver registration, the
        // unregistration in onDestroy and ReturnCallback's dialogs.
        context = getContext();
        api = AppDataStore.getInstance(context);
        LocalBroadcastManager.getInstance(context).registerReceiver(refreshReceiver, new IntentFilter("BROADCAST_SHELF"));
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate, so shelf broadcasts stop reaching this fragment
        // once it is destroyed.
        LocalBroadcastManager.getInstance(context)
                .unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }
}
