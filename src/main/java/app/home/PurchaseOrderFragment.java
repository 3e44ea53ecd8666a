/*
 * Lists purchase orders for one status in a paged RecyclerView. The list starts from a first page
 * passed as JSON in the arguments and grows by posting page numbers to the server. It uses paging
 * state inherited from BaseScrollFragment: page, offset (rows loaded so far), total (the server's
 * count) and pageLimit. Pull-to-refresh sets page back to 1; scrolling to the end raises page
 * while offset is below total and no request is running. fetchPage appends each response's rows to
 * the items list the adapter shows.
 */
package app.home;

import com.github.pwittchen.infinitescroll.library.InfiniteScrollListener;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.SpacingItemDecoration;
import app.adapter.TransactionAdapter;
import app.storage.AppDataStore;
import app.ui.base.BaseScrollFragment;

import id.weldelin.istkalbis.R;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseOrderFragment extends BaseScrollFragment {

    public JSONObject data;
    public TransactionAdapter adapter;
    public LinearLayoutManager layoutManager;

    /**
     * The same list object is given to the adapter, so changing it and then calling
     * notifyDataSetChanged updates the screen.
     */
    public ArrayList<HashMap<String, String>> items = new ArrayList<>();
    /**
     * True from the start of fetchPage until onCompleted, which keeps the scroll listener from
     * starting overlapping requests. onAuthError does not reset it.
     */
    public boolean loading = false;
    /**
     * Read from the arguments and sent with every page request.
     */
    public String status;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostContext = getContext();
        status = getArguments().getString("status");

        try {
            data = new JSONObject(getArguments().getString("data"));
            api = AppDataStore.getInstance(hostContext);
            // The argument's "count" becomes total and "show" becomes offset. For example, count
            // 25 and show 10 allow more pages until offset reaches 25.
            total = data.getInt("count");
            offset = data.getInt("show");

            api.copyJsonArrayToList(items, data.getJSONArray("data"));

            adapter = new TransactionAdapter(items, hostContext);
            adapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindView(view);

        // With an empty first page, no layout manager, adapter, scroll listener or refresh handler
        // is set, so the list stays empty and cannot be refreshed.
        if (items.size() > 0) {

            layoutManager = new LinearLayoutManager(hostContext);
            recyclerView.setLayoutManager(layoutManager);

            recyclerView.setAdapter(adapter);

            recyclerView.addItemDecoration(new SpacingItemDecoration(8, 0));

            // createScrollListener reads layoutManager, so it must run after the manager is
            // assigned.
            recyclerView.addOnScrollListener(createScrollListener());

            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

                @Override
                public void onRefresh() {
                    page = 1;

                    requestPage(PurchaseOrderFragment.this);
                }
            });
        }
    }

    public final InfiniteScrollListener createScrollListener() {

        return new InfiniteScrollListener(pageLimit, layoutManager) {
            @Override
            public void onScrolledToEnd(int firstVisibleItemPosition) {
                // For example, with total 25, offset 20 and no request running, page goes from 2
                // to 3 and the next page is requested.
                if (offset < total && !loading) {
                    page++;

                    requestPage(PurchaseOrderFragment.this);
                }
            }
        };
    }

    public static void requestPage(PurchaseOrderFragment fragment) {
        fragment.fetchPage();
    }

    public final void fetchPage() {

        loading = true;

        // The first page starts over: it clears the counters and rows, shows the full-screen
        // loader and stops the refresh spinner. Later pages show only the load-more footer.
        if (page == 1) {
            total = 0;
            offset = 0;

            items.clear();
            adapter.notifyDataSetChanged();

            loadingLayout.setVisibility(View.VISIBLE);
            swipeRefreshLayout.setRefreshing(false);
        } else {
            loadMoreView.setVisibility(View.VISIBLE);
        }

        FormBody.Builder body = new FormBody.Builder();

        body.add("page", String.valueOf(page));
        body.add("status", status);

        api.postJsonWithCallback("https://ebook.example/api/wl/listPO", body.build(), new AppDataStore.ResponseCallback() {

            @Override
            public void onAuthError(JSONObject response) {
                api.sendLogoutBroadcast();
            }

            public void onCompleted(JSONObject response) {
                loading = false;

                loadingLayout.setVisibility(View.GONE);
                loadMoreView.setVisibility(View.GONE);

                try {
                    int code = response.getInt("code");

                    if (code == 200) {
                        total = response.getInt("count");

                        // offset grows by each response's "show", so 10 plus 10 gives 20. A "show"
                        // of 0 leaves the rows and offset as they are.
                        if (response.getInt("show") > 0) {
                            offset += response.getInt("show");

                            api.copyJsonArrayToList(items, response.getJSONArray("data"));

                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // Any code other than 200 shows the error panel. Retry requests the same
                        // page number again.
                        connectionErrorLayout.setVisibility(View.VISIBLE);

                        Button btnRetry = connectionErrorLayout.findViewById(R.id.btnRetry);

                        btnRetry.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                connectionErrorLayout.setVisibility(View.GONE);

                                requestPage(PurchaseOrderFragment.this);
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, null);
    }
}
