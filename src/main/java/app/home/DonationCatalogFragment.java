/*
 * Lists donation catalog items vertically, starting from a first page of JSON passed in the "data"
 * argument, then paging, searching and sorting through form POSTs to one endpoint. onViewCreated
 * parses that argument into catalogItems and sets up the adapter and an infinite-scroll listener,
 * which asks for the next page while fewer items are shown than the server's total. A search
 * submit and every choice in SortDialog reset to page 1 and call loadCatalog, which builds its
 * form from the shared page, keyword, sortType and sortBy fields. The isLoading flag stops scroll
 * events from starting another page request while one is pending.
 */
package app.home;

import com.github.pwittchen.infinitescroll.library.InfiniteScrollListener;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.SpacingItemDecoration;
import app.adapter.ScrollCartAdapter;

import app.dialog.CustomAlertDialog;

import app.storage.AppDataStore;

import id.weldelin.istkalbis.R;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class DonationCatalogFragment extends Fragment {
    View connectionErrorLayout, loadingLayout;
    private ConstraintLayout contentContainer;
    private SwipeRefreshLayout swipeRefreshLayout;
    ArrayList<HashMap<String, String>> catalogItems = new ArrayList<>();
    RecyclerView recyclerView;
    ScrollCartAdapter catalogAdapter;
    private LinearLayoutManager layoutManager;
    private Context context;
    GifImageView loadMoreView;
    /**
     * page is the next page to request. shownCount and totalCount come from the replies' "show"
     * and "total" and decide in onScrolledToEnd whether another page exists. limit is both the
     * page size sent to the server and the first argument to InfiniteScrollListener.
     */
    int page = 1, shownCount = 0, totalCount = 0, limit = 100;
    /**
     * Set at the start of loadCatalog and cleared only when onCompleted runs; while it is true,
     * reaching the end of the list requests nothing.
     */
    private boolean isLoading = false;
    /**
     * "-" in sortType means no sort fields are sent, and an empty keyword means no keyword field
     * is sent. For example, keyword "x" with sortType "-" posts only page, limit and keyword.
     */
    private String sortBy = "-", sortType = "-", keyword = "";
    private EditText searchInput;
    private ImageButton sortButton;
    AppDataStore api;

    /**
     * Must be called after layoutManager is assigned, because the listener is built around it;
     * onViewCreated adds it only after creating the manager. The two scroll overrides only pass
     * through to the superclass.
     */
    private InfiniteScrollListener createScrollListener() {
        return new InfiniteScrollListener(limit, layoutManager) {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrolledToEnd(int itemCount) {
                // Example: with totalCount 250, limit 100 and two pages loaded, shownCount is 200,
                // so reaching the end asks for page 3. Once shownCount reaches 250, no more
                // requests are made.
                if (shownCount < totalCount && !isLoading) {
                    page++;
                    loadCatalog();
                }
            }
        };
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.donation_catalogue, container, false);
    }

    public final void bindView(View v) {
        connectionErrorLayout = v.findViewById(R.id.connectionErrorLayout);
        loadingLayout = v.findViewById(R.id.loadingLayout);
        contentContainer = v.findViewById(R.id.contentContainer);
        swipeRefreshLayout = v.findViewById(R.id.swipeRefreshLayout);
        // Pull-to-refresh is turned off; full reloads come only from search, sort and the retry
        // button.
        swipeRefreshLayout.setEnabled(false);
        recyclerView = v.findViewById(R.id.recyclerView);
        loadMoreView = v.findViewById(R.id.loadMore);
        searchInput = v.findViewById(R.id.searchKeyword);
        ImageButton search = v.findViewById(R.id.btnSearch);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search button fires the same editor action as the keyboard's search key, so
                // both go through the listener below.
                searchInput.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            }
        });
        sortButton = v.findViewById(R.id.btnSort);
        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new SortDialog is built on every tap, and its create() wires each option to
                // the fragment's sort fields.
                new SortDialog(context).create().show();
            }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Submitting a search clears any chosen sort and starts again from page 1 with the
                // typed text; a search with empty text reloads the unfiltered list. Other editor
                // actions return false so the default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    keyword = searchInput.getText().toString();
                    page = 1;
                    sortType = "-";
                    sortBy = "-";
                    loadCatalog();
                    api.hideKeyboard(searchInput);
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindView(view);
        try {
            // The first page arrives from the parent as a JSON string, so this fragment makes no
            // request when it is created. If parsing throws a JSONException, the catch skips the
            // rest of the block, so the adapter and scroll listener are never set up.
            JSONObject data = new JSONObject(getArguments().getString("data"));
            totalCount = data.getInt("total");
            shownCount = data.getInt("show");
            // data is read only when show is above zero, so a first page with no items leaves
            // catalogItems empty.
            if (shownCount > 0) {
                JSONArray subs = data.getJSONArray("data");
                api.copyJsonArrayToList(catalogItems, subs);
            }
            layoutManager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(layoutManager);
            catalogAdapter = new ScrollCartAdapter(catalogItems, context);
            recyclerView.setAdapter(catalogAdapter);
            recyclerView.addItemDecoration(new SpacingItemDecoration(16, 0));
            recyclerView.addOnScrollListener(createScrollListener());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Page 1 resets shownCount and clears the list before the request, so the running count
     * restarts for the new search or sort. Later pages keep both and only show loadMoreView. The
     * form takes one of four shapes, depending on whether sortType is "-" and whether keyword is
     * empty.
     */
    private void loadCatalog() {
        isLoading = true;
        if (page == 1) {
            shownCount = 0;
            swipeRefreshLayout.setRefreshing(false);
            loadingLayout.setVisibility(View.VISIBLE);
            contentContainer.setVisibility(View.GONE);
            catalogItems.clear();
            catalogAdapter.notifyDataSetChanged();
        } else {
            loadMoreView.setVisibility(View.VISIBLE);
        }
        FormBody data;
        if (sortType.equals("-")) {
            if (keyword.equals("")) {
                FormBody.Builder formBody = new FormBody.Builder();
                formBody.add("page", String.valueOf(page));
                formBody.add("limit", String.valueOf(limit));
                data = formBody.build();
            } else {
                FormBody.Builder formBody = new FormBody.Builder();
                formBody.add("page", String.valueOf(page));
                formBody.add("limit", String.valueOf(limit));
                formBody.add("keyword", keyword);
                data = formBody.build();
            }
        } else {
            // When a sort is chosen, sorttype and sortby are always sent together, matching
            // SortDialog, which sets both at once.
            if (keyword.equals("")) {
                FormBody.Builder formBody = new FormBody.Builder();
                formBody.add("page", String.valueOf(page));
                formBody.add("limit", String.valueOf(limit));
                formBody.add("sorttype", sortType);
                formBody.add("sortby", sortBy);
                data = formBody.build();
            } else {
                FormBody.Builder formBody = new FormBody.Builder();
                formBody.add("page", String.valueOf(page));
                formBody.add("limit", String.valueOf(limit));
                formBody.add("keyword", keyword);
                formBody.add("sorttype", sortType);
                formBody.add("sortby", sortBy);
                data = formBody.build();
            }
        }
        api.postJsonWithCallback("https://library.example/api/wl/kontenNonKoleksi", data, new AppDataStore.ResponseCallback() {
            @Override
            public void onAuthError(JSONObject error) {
                api.sendLogoutBroadcast();
            }

            @Override
            public void onCompleted(JSONObject result) {
                loadingLayout.setVisibility(View.GONE);
                loadMoreView.setVisibility(View.GONE);
                contentContainer.setVisibility(View.VISIBLE);
                isLoading = false;
                try {
                    JSONArray jsonArray;
                    int code = result.getInt("code");
                    if (code == 200) {
                        // totalCount is refreshed from every 200 reply, so a new keyword or sort
                        // also changes where paging stops.
                        totalCount = result.getInt("total");
                        if (result.getInt("show") > 0) {
                            shownCount += result.getInt("show");
                            jsonArray = result.getJSONArray("data");
                            api.copyJsonArrayToList(catalogItems, jsonArray);
                            catalogAdapter.notifyDataSetChanged();
                        }
                    } else if (code == 401) {
                        connectionErrorLayout.setVisibility(View.VISIBLE);
                        contentContainer.setVisibility(View.GONE);
                        Button btnRetry = connectionErrorLayout.findViewById(R.id.btnRetry);
                        btnRetry.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                connectionErrorLayout.setVisibility(View.GONE);
                                loadCatalog();
                            }
                        });
                    } else {
                        CustomAlertDialog builder = new CustomAlertDialog(context);
                        builder.setTitleText(context.getString(R.string.attention));
                        builder.showMessage(result.getString("msg"));
                        builder.create().show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, null);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
        api = AppDataStore.getInstance(context);
    }

    /**
     * An inner class, so its click handlers can write the enclosing fragment's sort fields and
     * call loadCatalog. The options are wired in create() rather than the constructor, because
     * each handler dismisses the dialog that create() assigns.
     */
    public class SortDialog extends AlertDialog.Builder {
        TextView priceLowHighView, priceHighLowView, titleAZView, titleZAView;
        AlertDialog dialog;

        public SortDialog(@NonNull Context context) {
            super(context);
            View v = LayoutInflater.from(context).inflate(R.layout.sort_donation_content_layout, null);
            setView(v);
            priceLowHighView = v.findViewById(R.id.priceLowHigh);
            priceHighLowView = v.findViewById(R.id.priceHighLow);
            titleAZView = v.findViewById(R.id.titleAZ);
            titleZAView = v.findViewById(R.id.titleZA);
        }

        @NonNull
        @Override
        public AlertDialog create() {
            dialog = super.create();
            // The window background is made transparent so that only the inflated layout's own
            // background shows.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            priceLowHighView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each option dismisses the dialog, sets sortBy and sortType as a pair and
                    // restarts at page 1 while keeping the current keyword. For example, the price
                    // high-to-low view sends sortby "harga" and sorttype "desc".
                    dialog.dismiss();
                    sortBy = "harga";
                    sortType = "asc";
                    page = 1;
                    loadCatalog();
                }
            });
            priceHighLowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    sortBy = "harga";
                    sortType = "desc";
                    page = 1;
                    loadCatalog();
                }
            });
            titleAZView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    sortBy = "judul";
                    sortType = "asc";
                    page = 1;
                    loadCatalog();
                }
            });
            titleZAView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    sortBy = "judul";
                    sortType = "desc";
                    page = 1;
                    loadCatalog();
                }
            });
            return dialog;
        }
    }
}
