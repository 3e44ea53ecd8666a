/*
 * Shows a paged list of books for one section, identified by the id and title extras of the
 * starting intent. reloadItems posts the section id, page and limit to the section-detail endpoint
 * and appends each page to the items list behind the adapter. The scroll listener and the swipe
 * refresh both drive it through the page, offset and total counters inherited from
 * BaseScrollingActivity. A loading flag keeps a second request from starting while one is pending.
 */
package id.weldelin.istkalbis;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.pwittchen.infinitescroll.library.InfiniteScrollListener;

import app.adapter.BookScrollAdapter;
import app.adapter.SpacingItemDecoration;
import app.storage.AppDataStore;

import id.weldelin.istkalbis.base.BaseScrollingActivity;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SectionDetail extends BaseScrollingActivity {

    private LinearLayoutManager layoutManager;
    private ArrayList<HashMap<String, String>> items = new ArrayList<>();
    private BookScrollAdapter adapter;
    private boolean loading = false;
    /**
     * Read from the id extra in onCreate before the first reloadItems, which sends it as
     * id_homepage.
     */
    private String sectionId;

    private InfiniteScrollListener createScrollListener() {
        return new InfiniteScrollListener(super.pageLimit, layoutManager) {
            @Override
            public void onScrolledToEnd(int firstVisibleItemPosition) {
                // Requests the next page only while fewer items are held than the server's count
                // and no request is pending.
                if (offset < total && !loading) {
                    page += 1;
                    reloadItems();
                }
            }
        };
    }

    /**
     * Page one is a full reload that clears items and offset behind the loading layout; later
     * pages show the load-more view instead. Both paths hide any earlier error layout before
     * posting.
     */
    private void reloadItems() {
        if (page == 1) {
            contentContainer.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
            loadingLayout.setVisibility(View.VISIBLE);
            items.clear();
            offset = 0;
            adapter.notifyDataSetChanged();
            connectionErrorLayout.setVisibility(View.GONE);
        } else {
            loadMoreView.setVisibility(View.VISIBLE);
            connectionErrorLayout.setVisibility(View.GONE);
        }

        loading = true;

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("id_homepage", sectionId);
        builder.add("page", String.valueOf(page));
        builder.add("limit", String.valueOf(super.pageLimit));

        FormBody formBody = builder.build();

        api.postJsonWithCallback("https://books.example/api/wl/listHomepageDetail", formBody,
                new AppDataStore.ResponseCallback() {
                    @Override
                    public void onAuthError(JSONObject response) {
                        api.sendLogoutBroadcast();
                    }

                    @Override
                    public void onCompleted(JSONObject response) {
                        contentContainer.setVisibility(View.VISIBLE);
                        loadingLayout.setVisibility(View.GONE);
                        loadMoreView.setVisibility(View.GONE);
                        // The flag is cleared and the views restored before parsing, so they reset
                        // for every code and even when parsing throws.
                        loading = false;
                        try {
                            int respCode = response.getInt("code");
                            if (respCode == 200) {
                                // In this response, count is the total across all pages and total
                                // is the size of this page. With count 30 and total 10, the first
                                // page leaves offset at 10 of 30, so two more pages are fetched.
                                total = response.getInt("count");
                                int currentShow = response.getInt("total");
                                if (currentShow > 0) {
                                    offset += currentShow;
                                    JSONArray data = response.getJSONArray("data");
                                    api.copyJsonArrayToList(items, data);
                                    adapter.notifyDataSetChanged();
                                }
                            } else if (respCode == 401) {
                                // A 401 code shows the error layout, whose retry reruns the
                                // current page.
                                connectionErrorLayout.setVisibility(View.VISIBLE);
                                contentContainer.setVisibility(View.GONE);
                                connectionErrorLayout.findViewById(R.id.btnRetry)
                                        .setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                reloadItems();
                                            }
                                        });
                            } else {
                                // Other codes show a fixed error message in a dialog from the base
                                // class's dialogBuilder, not the server's text.
                                dialogBuilder.setTitle(getString(R.string.attention));
                                dialogBuilder.setMessage(getString(R.string.error_section_detail));
                                dialogBuilder.create().show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();

        setToolbarTitle(getIntent().getStringExtra("title"));

        sectionId = getIntent().getStringExtra("id");

        layoutManager = new LinearLayoutManager(context);

        adapter = new BookScrollAdapter(items, context);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new SpacingItemDecoration(8,0));
        // Added after layoutManager is set, since the listener captures the manager when it is
        // constructed.
        recyclerView.addOnScrollListener(createScrollListener());
        reloadItems();

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe restarts from page one, and reloadItems then clears the list.
                page = 1;
                reloadItems();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        // Returns true for every item, whether handled or not.
        return true;
    }
}
