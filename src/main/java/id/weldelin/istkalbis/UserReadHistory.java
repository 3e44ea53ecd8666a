/*
 * Shows the books the user read recently as a list that loads page by page while scrolling and
 * starts over on pull-to-refresh. Paging counters and layout views are inherited from
 * BaseScrollingActivity. loadHistory either resets everything for page 1 or shows the load-more
 * footer for later pages, then posts page and limit to the listLastRead endpoint. Responses append
 * rows and move offset forward. The loading flag and the offset/total check keep the scroll
 * listener from requesting past the end or twice at once.
 */
package id.weldelin.istkalbis;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.pwittchen.infinitescroll.library.InfiniteScrollListener;

import com.google.android.material.snackbar.Snackbar;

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

public class UserReadHistory extends BaseScrollingActivity {

    private LinearLayoutManager layoutManager;
    private BookScrollAdapter adapter;
    private ArrayList<HashMap<String, String>> items = new ArrayList<>();
    /**
     * True from the start of a request until its callback runs. It blocks further scroll-triggered
     * loads during that time.
     */
    private boolean loading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        setToolbarTitle(getString(R.string.my_read_history));

        // Uses a vertical linear list. The infinite-scroll listener below reads its positions.
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new BookScrollAdapter(items, context);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new SpacingItemDecoration(8, 0));
        recyclerView.addOnScrollListener(createScrollListener());

        // The first load runs with the inherited page value. Pull-to-refresh below sets page back
        // to 1 explicitly.
        loadHistory();

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Page 1 takes the reset branch in loadHistory, so the old rows are dropped before
                // the reload.
                page = 1;
                reloadHistory(UserReadHistory.this);
            }
        });
    }

    private InfiniteScrollListener createScrollListener() {
        return new  InfiniteScrollListener(pageLimit, layoutManager) {
            @Override
            public void onScrolledToEnd(int dy) {
                // Another page is asked for only while fewer rows are loaded than the server's
                // count and no request is pending. For example, a count of 12 with pageLimit 10
                // loads two pages and then stops.
                if (UserReadHistory.this.offset < UserReadHistory.this.total && !UserReadHistory.this.loading) {
                    UserReadHistory.this.page++;
                    reloadHistory(UserReadHistory.this);
                }
            }
        };
    }

    private void loadHistory() {
        loading = true;

        if (page == 1) {
            // Dropping the rows and zeroing offset makes the counters match the empty list before
            // page 1 arrives.
            items.clear();
            offset = 0;
            adapter.notifyDataSetChanged();
            // The swipe spinner is turned off in favour of the full loading layout.
            swipeRefreshLayout.setRefreshing(false);
            contentContainer.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
        } else {
            // Later pages keep the current rows visible and show only the footer indicator.
            loadMoreView.setVisibility(View.VISIBLE);
        }

        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("page", String.valueOf(page));
        formBuilder.add("limit", String.valueOf(pageLimit));

        FormBody formBody = formBuilder.build();

        api.postJsonWithCallback("https://api.library.example/api/wl/listLastRead", formBody, new AppDataStore.ResponseCallback() {
            @Override
            public void onAuthError(JSONObject response) {
                api.sendLogoutBroadcast();
            }

            @Override
            public void onCompleted(JSONObject response) {
                // Reset first so the scroll listener can trigger again even if parsing below
                // fails.
                loading = false;

                loadingLayout.setVisibility(View.GONE);
                loadMoreView.setVisibility(View.GONE);
                contentContainer.setVisibility(View.VISIBLE);

                try {
                    int responseCode = response.getInt("code");

                    if (responseCode == 200) {
                        // total takes the overall count. offset grows by this page's row count
                        // from the total field.
                        total = response.getInt("count");
                        // An empty page adds nothing and leaves offset as it was.
                        if (response.getInt("total") > 0) {
                            offset += response.getInt("total");
                            JSONArray data = response.getJSONArray("data");
                            api.copyJsonArrayToList(items, data);
                            adapter.notifyDataSetChanged();
                        }
                    } else if (responseCode == 401) {
                       connectionErrorLayout.setVisibility(View.VISIBLE);
                       contentContainer.setVisibility(View.GONE);

                        Button retryBtn = connectionErrorLayout.findViewById(R.id.btnRetry);
                        retryBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The retry reloads the current page number. It then hides the
                                // error layout, which the load does not show again unless another
                                // 401 arrives.
                                reloadHistory(UserReadHistory.this);
                                connectionErrorLayout.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        // Shows the server's msg text for any other code, with a retry action that
                        // repeats the same page request.
                        Snackbar snackbar = Snackbar.make(contentContainer, response.getString("msg"), Snackbar.LENGTH_LONG);
                        snackbar.setAction(context.getString(R.string.button_retry), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                reloadHistory(UserReadHistory.this);
                            }
                        });

                        snackbar.show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, null);
    }

    /**
     * Static helper that runs loadHistory on the given activity. The listeners above call it.
     */
    private static void reloadHistory(UserReadHistory history) { history.loadHistory(); }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the up arrow closes the screen. Every item is reported as handled.
        if (id == android.R.id.home) {
            finish();
        }
        return true;
    }
}
