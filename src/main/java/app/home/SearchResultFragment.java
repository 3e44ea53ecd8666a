/*
 * Shows search results for a keyword, either books or matching sentences, chosen by the "type"
 * argument, which also picks the endpoint and the adapter. The first page arrives as JSON in the
 * arguments; later pages are posted with page, limit and keyword and appended to the items list
 * shared with the active adapter. Paging uses the inherited page, offset, total and pageLimit.
 * Refresh restarts at page 1, and scrolling to the end asks for the next page while offset is
 * below total and nothing is loading.
 */
package app.home;

import com.github.pwittchen.infinitescroll.library.InfiniteScrollListener;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.BookScrollAdapter;
import app.adapter.SentenceSearchAdapter;
import app.adapter.SpacingItemDecoration;
import app.storage.AppDataStore;
import app.ui.base.BaseScrollFragment;

import id.weldelin.istkalbis.R;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultFragment extends BaseScrollFragment {

    /**
     * These are compared with the int read from the "type" argument.
     */
    public static int TYPE_SEARCH_BOOK = 1;
    public static int TYPE_SEARCH_SENTENCE = 2;

    public JSONObject data;
    public LinearLayoutManager layoutManager;
    public BookScrollAdapter bookAdapter;
    public SentenceSearchAdapter sentenceAdapter;

    public ArrayList<HashMap<String, String>> items = new ArrayList<>();
    public boolean loading = false;
    public String searchUrl;
    public int searchType;
    public String keyword;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostContext = getContext();
        api = AppDataStore.getInstance(hostContext);
        searchType = getArguments().getInt("type");
        keyword = getArguments().getString("keyword");

        // Any type other than TYPE_SEARCH_BOOK selects the sentence endpoint and adapter. That
        // includes a missing argument, since Bundle.getInt returns 0.
        if (searchType == TYPE_SEARCH_BOOK) {
            this.searchUrl = "https://ebook.example/api/wl/searching";
        } else {
            this.searchUrl = "https://ebook.example/api/wl/searchingKalimat";
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindView(view);

        // Set before the JSON is parsed, so the list has a layout manager even if parsing fails.
        layoutManager = new LinearLayoutManager(hostContext);
        recyclerView.setLayoutManager(layoutManager);

        try {
            data = new JSONObject(getArguments().getString("data"));
            // "total_rows" becomes total, and "total_show" is added to offset. For example,
            // total_rows 40 and total_show 10 give offset 10, and paging continues until offset
            // reaches 40.
            total = data.getInt("total_rows");

            if (data.getInt("total_show") > 0) {
                offset += data.getInt("total_show");

                api.copyJsonArrayToList(items, data.getJSONArray("data"));
            }
                // The adapter must match searchType, because fetchPage notifies the adapter chosen
                // by the same test. The sentence adapter also receives the keyword.
                if (searchType == TYPE_SEARCH_BOOK){
                    bookAdapter = new BookScrollAdapter(items, hostContext);
                    recyclerView.setAdapter(bookAdapter);
                } else {
                    sentenceAdapter = new SentenceSearchAdapter(items, hostContext, getArguments().getString("keyword"));
                    recyclerView.setAdapter(sentenceAdapter);
                }

                recyclerView.addItemDecoration(new SpacingItemDecoration(16, 0));

                // The adapter, decoration and scroll listener are attached even when the first
                // page is empty.
                recyclerView.addOnScrollListener(createScrollListener());

            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

                @Override
                public void onRefresh() {
                    page = 1;

                    requestPage(SearchResultFragment.this);
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public final InfiniteScrollListener createScrollListener() {

        return new InfiniteScrollListener(pageLimit, layoutManager) {
            @Override
            public void onScrolledToEnd(int firstVisibleItemPosition) {
                if (offset < total && !loading) {
                    page++;

                    requestPage(SearchResultFragment.this);
                }
            }
        };
    }

    public static void requestPage(SearchResultFragment fragment) {
        fragment.fetchPage();
    }

    public final void fetchPage() {

        loading = true;

        // Each request sends the page, the inherited pageLimit and the keyword read in onCreate.
        FormBody.Builder body = new FormBody.Builder();

        body.add("page", String.valueOf(page));
        body.add("limit", String.valueOf(pageLimit));
        body.add("keyword", keyword);

        // Page 1 clears the rows and offset but not total. No response here updates total, so it
        // keeps the value from "total_rows" in the arguments.
        if (page == 1) {
            items.clear();
            offset = 0;

            if (searchType == TYPE_SEARCH_BOOK)
                this.bookAdapter.notifyDataSetChanged();
            else
                this.sentenceAdapter.notifyDataSetChanged();

            swipeRefreshLayout.setRefreshing(false);

            loadingLayout.setVisibility(View.VISIBLE);
            connectionErrorLayout.setVisibility(View.GONE);
            // The content stays hidden during a first-page load, and onCompleted shows it again.
            contentContainer.setVisibility(View.GONE);
        } else {
            loadMoreView.setVisibility(View.VISIBLE);
        }

        api.postJsonWithCallback(searchUrl, body.build(), new AppDataStore.ResponseCallback() {

            @Override
            public void onAuthError(JSONObject response) {
                api.sendLogoutBroadcast();
            }

            public void onCompleted(JSONObject response) {
                // Every completion clears the loading flag and hides both loaders, whatever the
                // response code.
                loading = false;
                loadingLayout.setVisibility(View.GONE);
                contentContainer.setVisibility(View.VISIBLE);
                loadMoreView.setVisibility(View.GONE);

                try {
                    int code = response.getInt("code");

                    if (code == 200) {

                        // offset grows by "total_show", so 10 plus 10 gives 20. A "total_show" of
                        // 0 adds no rows.
                        if (response.getInt("total_show") > 0){
                            offset += response.getInt("total_show");

                            api.copyJsonArrayToList(items, response.getJSONArray("data"));

                            if (searchType == TYPE_SEARCH_BOOK)
                                bookAdapter.notifyDataSetChanged();
                            else
                                sentenceAdapter.notifyDataSetChanged();
                        }
                    } else if (code == 401) {
                        connectionErrorLayout.setVisibility(View.VISIBLE);
                        contentContainer.setVisibility(View.GONE);

                        Button btnRetry = connectionErrorLayout.findViewById(R.id.btnRetry);

                        btnRetry.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                connectionErrorLayout.setVisibility(View.GONE);

                                requestPage(SearchResultFragment.this);
                            }
                        });
                    } else {
                        Toast.makeText(hostContext, response.getString("msg"), Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, null);
    }
}
