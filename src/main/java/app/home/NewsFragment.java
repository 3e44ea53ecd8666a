/*
 * Shows a paged news list that loads more items as the user scrolls and restarts from page 1 on
 * pull-to-refresh. The first batch comes from the "data" argument, and later pages are posted to
 * the news endpoint with a page and a limit. total (the server's count) and offset (the number of
 * items shown so far) decide whether another page exists. The loading flag keeps the scroll
 * listener from starting a second request while one is running.
 */
package app.home;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.NewsAdapter;
import app.adapter.SpacingItemDecoration;
import app.storage.AppDataStore;
import app.ui.base.BaseScrollFragment;

import com.github.pwittchen.infinitescroll.library.InfiniteScrollListener;

import id.weldelin.istkalbis.R;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsFragment extends BaseScrollFragment {
  public ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
  public NewsAdapter newsAdapter;
  public LinearLayoutManager layoutManager;
  /**
   * Set when a request starts and cleared when its response arrives.
   */
  public boolean loading = false;

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    hostContext = getContext();
    api = AppDataStore.getInstance(hostContext);
  }

  @Override
  public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(v, savedInstanceState);
    bindView(v);

    try {
      JSONObject data = new JSONObject(getArguments().getString("data"));
      // count is the total number of news items. show is how many came with this first batch, so
      // it seeds offset.
      total = data.getInt("count");
      offset = data.getInt("show");

      layoutManager = new LinearLayoutManager(hostContext);
      // With show at 0 the adapter is still created over an empty list, so later pages can be
      // appended to it.
      if (offset > 0) {
        JSONArray dataArray = data.getJSONArray("data");
        api.copyJsonArrayToList(items, dataArray);
      }
        newsAdapter = new NewsAdapter(items, hostContext);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(newsAdapter);
        recyclerView.addItemDecoration(new SpacingItemDecoration(8, 0));

      swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
          // Refresh restarts at page 1, which makes loadNewsPage empty the list and reset the
          // counters first.
          page = 1;
          requestPage(NewsFragment.this);
        }
      });

      recyclerView.addOnScrollListener(createScrollListener());
    }
    catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public final InfiniteScrollListener createScrollListener() {
    return new InfiniteScrollListener(pageLimit, layoutManager) {
      @Override
      public void onScrolledToEnd(int firstVisibleItemPosition) {
        // Load the next page while not everything is shown and no request is running
        if (offset < total && !loading) {
          // If each page brings 10 of 25 items, for example, offset goes 10, 20, 25. At that point
          // offset equals total and no more pages are requested.
          page++;
          requestPage(NewsFragment.this);
        }
      }
    };
  }

  public static void requestPage(final NewsFragment fragment) {
    fragment.loadNewsPage();
  }

  public final void loadNewsPage() {
    loading = true;
    // Page 1 replaces everything: the list and counters are reset and the full loading layout is
    // shown. Later pages only show the load-more view.
    if (page == 1) {
      loadingLayout.setVisibility(View.VISIBLE);
      contentContainer.setVisibility(View.GONE);

      // Stops the swipe spinner, since the loading layout takes its place.
      swipeRefreshLayout.setRefreshing(false);

      items.clear();
      newsAdapter.notifyDataSetChanged();
      total = 0;
      offset = 0;
    }else {
      loadMoreView.setVisibility(View.VISIBLE);
    }
    connectionErrorLayout.setVisibility(View.GONE);

    FormBody.Builder formBuilder = new FormBody.Builder();
    // For page 2 with a limit of 10 the body is page=2&limit=10.
    formBuilder.add("page", String.valueOf(page));
    formBuilder.add("limit", String.valueOf(pageLimit));
    FormBody requestBody = formBuilder.build();

    api.postJsonWithCallback(
      "https://library.example/api/wl/news",
      requestBody,
      new AppDataStore.ResponseCallback() {
        @Override
        public void onCompleted(JSONObject response) {
          loadMoreView.setVisibility(View.GONE);
          loadingLayout.setVisibility(View.GONE);
          contentContainer.setVisibility(View.VISIBLE);
          // Cleared before parsing, so a malformed response does not block further scroll loads.
          loading = false;
          try {
            int code = response.getInt("code");
            if (code == 200) {
              // total follows the latest count from the server, and offset grows by each page's
              // show, so 10 and then 10 more gives 20.
              total = response.getInt("count");
              int show = response.getInt("show");
              // A page with show at 0 adds nothing and leaves offset unchanged.
              if (show > 0) {
                offset += response.getInt("show");
                JSONArray dataArray = response.getJSONArray("data");
                api.copyJsonArrayToList(items, dataArray);
                newsAdapter.notifyDataSetChanged();
              }
            }else if (code == 401) {
              // Retry requests the same page number again, because page is not changed when a
              // request fails.
              connectionErrorLayout.setVisibility(View.VISIBLE);
              Button retryBut = connectionErrorLayout.findViewById(R.id.btnRetry);
              retryBut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  requestPage(NewsFragment.this);
                }
              });
            }
          }
          catch (JSONException e) {
            e.printStackTrace();
          }
        }

        @Override
        public void onAuthError(JSONObject response) {
          // Only the logout broadcast is sent; the layouts and the loading flag are left as they
          // were.
          api.sendLogoutBroadcast();
        }
      },
      null
    );
  }
}
