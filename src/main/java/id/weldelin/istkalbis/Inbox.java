/*
 * Shows a paged inbox list. onCreate wires a RecyclerView to an adapter over the shared items
 * list, then loadInbox posts the current page number and page size to the service and appends the
 * returned data array to items. Scrolling to the end bumps page and fetches again while offset is
 * below total and no request is in flight. Pull-to-refresh resets page to 1, which makes loadInbox
 * clear items and offset before requesting. The loading flag is set at the start of each request
 * and cleared in onCompleted, which keeps scroll-triggered fetches from overlapping.
 */
package id.weldelin.istkalbis;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.pwittchen.infinitescroll.library.InfiniteScrollListener;

import app.adapter.InboxAdapter;
import app.adapter.SpacingItemDecoration;

import app.storage.AppDataStore;

import id.weldelin.istkalbis.base.BaseScrollingActivity;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

public class Inbox extends BaseScrollingActivity
{
    /**
     * Rows backing the adapter. The list is only cleared or appended in place, each time followed
     * by notifyDataSetChanged.
     */
    public ArrayList<HashMap<String, String>> items = new ArrayList<>();
    public LinearLayoutManager layoutManager = null;
    /**
     * Set at the start of loadInbox and cleared in onCompleted; while it is true the scroll
     * listener requests no further pages.
     */
    public boolean loading = false;
    /**
     * Adapter for RecyclerView
     */
    public InboxAdapter adapter = null;

    public static void fetchPage(Inbox inbox)
    {
        inbox.loadInbox();
    }

    public final InfiniteScrollListener createScrollListener()
    {
        // onScrolledToEnd fires once the layout manager nears the last item, with pageLimit given
        // as the page size.
        return new InfiniteScrollListener(pageLimit, layoutManager)
        {
            @Override
            public void onScrolledToEnd(int firstVisibleItemPosition)
            {
                // Example: with total 45 and pageLimit 20, offset goes 0, 20, 40, then 45 after a
                // page showing 5, at which point no further page is requested.
                if (offset < total && !loading)
                {
                    ++page;
                    fetchPage(Inbox.this);
                }
            }
        };
    }

    public final void loadInbox()
    {
        loading = true;
        // Page 1 is a fresh load, so the list and offset are reset and the full-screen loader is
        // shown; later pages keep existing rows and show only the footer spinner.
        if (page == 1)
        {
            items.clear();
            offset = 0;
            adapter.notifyDataSetChanged();

            contentContainer.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);

            // The pull-to-refresh spinner is stopped here because the loading layout already
            // signals progress.
            swipeRefreshLayout.setRefreshing(false);
        }
        else
        {
            loadMoreView.setVisibility(View.VISIBLE);
        }

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("page", String.valueOf(page));
        builder.add("limit", String.valueOf(pageLimit));

        FormBody body = builder.build();
        // The response arrives in one of the callbacks below; onAuthError only sends the logout
        // broadcast and leaves the views unchanged.
        api.postJsonWithCallback("https://library-service.example/api/wl/mitraInbox", body, new AppDataStore.ResponseCallback()
        {
            @Override
            public void onAuthError(JSONObject json)
            {
                api.sendLogoutBroadcast();
            }

            @Override
            public void onCompleted(JSONObject json)
            {
                // The loaders and footer are hidden before the code is read, so the views reset
                // whatever the outcome.
                contentContainer.setVisibility(View.VISIBLE);
                loadingLayout.setVisibility(View.GONE);

                loadMoreView.setVisibility(View.GONE);

                loading = false;

                try
                {
                    int code = json.getInt("code");
                    if (code == 200)
                    {
                        // total counts all entries while show counts rows in this response; adding
                        // show to offset lets the scroll check tell when everything has been
                        // loaded.
                        total = json.getInt("total");
                        int show = json.getInt("show");
                        // A page with zero rows leaves the list and offset untouched.
                        if (show > 0)
                        {
                            offset += json.getInt("show");
                            api.copyJsonArrayToList(items, json.getJSONArray("data"));
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else if (code == 401)
                    {
                        // A 401 code in the body shows the error layout, whose retry button
                        // refetches the same page number.
                        connectionErrorLayout.setVisibility(View.VISIBLE);
                        contentContainer.setVisibility(View.GONE);

                        Button btnRetry = connectionErrorLayout.findViewById(R.id.btnRetry);
                        btnRetry.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                connectionErrorLayout.setVisibility(View.GONE);
                                fetchPage(Inbox.this);
                            }
                        });
                    }
                }
                catch (JSONException ex)
                {
                    // A missing or mistyped field stops processing, leaving already-loaded rows in
                    // place.
                    ex.printStackTrace();
                }
            }
        }, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        initViews();
        setToolbarTitle(getString(R.string.inbox));

        layoutManager = new LinearLayoutManager(Inbox.this.context);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new InboxAdapter(items, context);
        recyclerView.setAdapter(adapter);

        recyclerView.addItemDecoration(new SpacingItemDecoration(8, 0));
        recyclerView.addOnScrollListener(createScrollListener());

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // Resetting page before fetching routes loadInbox through its clear-and-reload
                // branch.
                page = 1;
                fetchPage(Inbox.this);
            }
        });

        // The first fetch runs only after the adapter exists, because loadInbox calls
        // notifyDataSetChanged on it.
        loadInbox();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            finish();
        }

        // Returning true marks every menu selection as handled, though only home closes the
        // screen.
        return true;
    }
}
