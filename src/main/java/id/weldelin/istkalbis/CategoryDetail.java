/*
 * Shows a paged, endlessly scrolling list of books for one category, and can switch to one of its
 * sub categories. The paging state (page, pageLimit, offset, total) and the loading, load-more and
 * error layouts are inherited from the base scrolling activity. byCategory chooses which of the
 * two loaders is called by the scroll listener, by pull-to-refresh and by the sub category picker.
 * Each loader posts page, limit and an id as a form. On a 200 reply it appends the returned rows
 * to items, adds the row count to offset and sets total from count. Setting page to 1 before a
 * call starts over.
 */
package id.weldelin.istkalbis;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.pwittchen.infinitescroll.library.InfiniteScrollListener;

import app.subcategory.SubCategoryFragment;
import app.adapter.BookScrollAdapter;
import app.adapter.SpacingItemDecoration;
import app.dialog.CustomAlertDialog;
import app.storage.AppDataStore;

import id.weldelin.istkalbis.base.BaseScrollingActivity;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryDetail extends BaseScrollingActivity {
    /**
     * categoryId comes from the intent's id_kategori extra. subCategoryId is set only when the
     * picker returns an id other than the head entry's.
     */
    public String categoryId, subCategoryId;
    /**
     * True while the list shows the whole category, false after a sub category is chosen. Every
     * reload path branches on it.
     */
    public boolean byCategory = true;
    public LinearLayoutManager layoutManager;
    public ArrayList<HashMap<String, String>> items = new ArrayList<>();
    /**
     * Set when a request starts and cleared when it completes, so the scroll listener asks for no
     * new page while one is in flight.
     */
    public boolean loading = false;
    public BookScrollAdapter contentAdapter;
    public CustomAlertDialog alertDialog;

    public SubCategoryFragment subCategoryDialog;

    /**
     * layoutManager must be set before this runs, because it is handed to the listener. onCreate
     * builds the manager first.
     */
    public final InfiniteScrollListener createScrollListener() {
        return new InfiniteScrollListener(pageLimit, layoutManager) {
            @Override
            public void onScrolledToEnd(int firstVisibleItemPosition) {
                // Loads the next page only while fewer rows are loaded than the server's count.
                // For example, with count 25 and pages of 10 rows, offset goes 10, 20, 25. At 25,
                // reaching the end of the list no longer sends a request.
                if(offset < total && !loading) {
                    page++;
                    if(byCategory) {
                        reloadByCategory(CategoryDetail.this);
                    } else {
                        reloadBySubCategory(CategoryDetail.this);
                    }
                }
            }
        };
    }

    public final void loadCategoryContent() {
        loading = true;
        // Page 1 is a fresh load: the old rows are dropped, offset resets, and the full-screen
        // loader replaces the list. Later pages show only the small load-more view below the
        // existing rows.
        if(page == 1) {
            swipeRefreshLayout.setRefreshing(false);
            items.clear();
            offset = 0;
            // Tells the adapter at once, so the emptied list is not drawn with old positions.
            contentAdapter.notifyDataSetChanged();

            loadingLayout.setVisibility(View.VISIBLE);
            contentContainer.setVisibility(View.GONE);
        } else {
            loadMoreView.setVisibility(View.VISIBLE);
        }
        // Any earlier error layout is hidden before each attempt, retries included.
        connectionErrorLayout.setVisibility(View.GONE);
        // Send parameter
        final FormBody.Builder formbuilder = new FormBody.Builder();
        formbuilder.add("page", String.valueOf(page));
        formbuilder.add("limit", String.valueOf(pageLimit));
        formbuilder.add("id_kategori", categoryId);
        final FormBody postBody = formbuilder.build();
        api.postJsonWithCallback("https://library.example/api/wl/listContentCategory", postBody, new AppDataStore.ResponseCallback() {
            @Override
            public void onCompleted(JSONObject response) {
                // These lines run before the code check, so every completed reply removes the
                // loaders and lets scrolling request again.
                loadingLayout.setVisibility(View.GONE);
                contentContainer.setVisibility(View.VISIBLE);
                loadMoreView.setVisibility(View.GONE);
                loading = false;
                try {
                    int status = response.getInt("code");
                    if(status == 200) {
                        // count is the server's total for the category, while the reply's total is
                        // the number of rows in this page. A page with zero rows leaves items and
                        // offset as they are.
                        total = response.getInt("count");
                        if(response.getInt("total") > 0) {
                            offset += response.getInt("total");
                            JSONArray jsonData = response.getJSONArray("data");
                            api.copyJsonArrayToList(items, jsonData);
                            contentAdapter.notifyDataSetChanged();
                        }
                    } else if(status == 401) {
                        // A 401 code shows the error layout with a retry that reloads the category
                        // at the current page value.
                        connectionErrorLayout.setVisibility(View.VISIBLE);
                        Button retryButton = connectionErrorLayout.findViewById(R.id.btnRetry);
                        retryButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                reloadByCategory(CategoryDetail.this);
                            }
                        });
                    } else {
                        // Any other code shows the server's msg in a dialog whose only button
                        // dismisses it.
                        alertDialog.setTitleText(getString(R.string.attention));
                        alertDialog.showMessage(response.getString("msg"));
                        alertDialog.cancelButton.setVisibility(View.GONE);
                        alertDialog.okButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alertDialog.dialog.dismiss();
                            }
                        });
                        alertDialog.create().show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onAuthError(JSONObject response) {
                api.sendLogoutBroadcast();
            }
        }, null);
    }

    public static void reloadByCategory(CategoryDetail context) {
        context.loadCategoryContent();
    }

    /**
     * Follows loadCategoryContent step by step, but posts id_sub_kategori to the sub category
     * endpoint, and its retry reloads the sub category.
     */
    public final void loadSubCategoryContent() {
        loading = true;
        if(page == 1) {
            swipeRefreshLayout.setRefreshing(false);
            items.clear();
            offset = 0;
            contentAdapter.notifyDataSetChanged();

            loadingLayout.setVisibility(View.VISIBLE);
            contentContainer.setVisibility(View.GONE);
        } else {
            loadMoreView.setVisibility(View.VISIBLE);
        }
        connectionErrorLayout.setVisibility(View.GONE);
        // Send parameter
        final FormBody.Builder formbuilder = new FormBody.Builder();
        formbuilder.add("page", String.valueOf(page));
        formbuilder.add("limit", String.valueOf(pageLimit));
        // subCategoryId must be set before this runs, and only the picker's listener sets it.
        formbuilder.add("id_sub_kategori", subCategoryId);
        final FormBody postBody = formbuilder.build();
        api.postJsonWithCallback("https://library.example/api/wl/listContentSubCategory", postBody, new AppDataStore.ResponseCallback() {
            @Override
            public void onCompleted(JSONObject response) {
                loadingLayout.setVisibility(View.GONE);
                contentContainer.setVisibility(View.VISIBLE);
                loadMoreView.setVisibility(View.GONE);
                loading = false;
                try {
                    int status = response.getInt("code");
                    if(status == 200) {
                        total = response.getInt("count");
                        if(response.getInt("total") > 0) {
                            offset += response.getInt("total");
                            JSONArray jsonData = response.getJSONArray("data");
                            api.copyJsonArrayToList(items, jsonData);
                            contentAdapter.notifyDataSetChanged();
                        }
                    } else if(status == 401) {
                        connectionErrorLayout.setVisibility(View.VISIBLE);
                        Button retryButton = connectionErrorLayout.findViewById(R.id.btnRetry);
                        retryButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                reloadBySubCategory(CategoryDetail.this);
                            }
                        });
                    } else {
                        alertDialog.setTitleText(getString(R.string.attention));
                        alertDialog.showMessage(response.getString("msg"));
                        alertDialog.cancelButton.setVisibility(View.GONE);
                        alertDialog.okButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alertDialog.dialog.dismiss();
                            }
                        });
                        alertDialog.create().show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onAuthError(JSONObject response) {
                api.sendLogoutBroadcast();
            }
        }, null);
    }

    public static void reloadBySubCategory(CategoryDetail context) {
        context.loadSubCategoryContent();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before the list setup below, which uses the inherited recyclerView,
        // swipeRefreshLayout and loader views.
        initViews();
        setToolbarTitle(getIntent().getStringExtra("nama_kategori"));

        categoryId = getIntent().getStringExtra("id_kategori");
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter holds the same items list that the loaders fill, so notifyDataSetChanged is
        // enough after each page.
        contentAdapter = new BookScrollAdapter(items, context);
        recyclerView.setAdapter(contentAdapter);
        recyclerView.addOnScrollListener(createScrollListener());
        recyclerView.addItemDecoration(new SpacingItemDecoration(16, 0));
        alertDialog = new CustomAlertDialog(context);
        // The first load is always by category, because byCategory starts true.
        loadCategoryContent();

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh restarts from page 1 in whichever mode is active, so the loader clears
                // the list before fetching.
                page = 1;
                if(byCategory) {
                    reloadByCategory(CategoryDetail.this);
                } else {
                    reloadBySubCategory(CategoryDetail.this);
                }
            }
        });

        try {
            JSONArray subCategories = new JSONArray(getIntent().getStringExtra("data"));
            // Entry with id "0" stands for all content of the category
            JSONObject headItem = new JSONObject();
            headItem.put("id_sub_kategori", "0");
            headItem.put("nama_sub_kategori", getString(R.string.all_content));
            JSONArray data = new JSONArray();
            // Builds a list one entry longer than the input, with the head entry first. For three
            // sub categories, i runs from 0 to 3, and each index i above 0 takes input entry i -
            // 1.
            for(int i = 0; i < subCategories.length() + 1; i++) {
                if(i == 0) {
                    data.put(headItem);
                } else {
                    data.put(subCategories.getJSONObject(i - 1));
                }
            }
            subCategoryDialog = SubCategoryFragment.newInstance();
            Bundle subBundle = new Bundle();
            subBundle.putString("data", data.toString());
            subCategoryDialog.setArguments(subBundle);
            // Picking the head entry, with id 0, switches back to the whole category, and any
            // other id switches to that sub category. Both choices restart at page 1.
            subCategoryDialog.listener = new SubCategoryFragment.OnSubCategoryClickListener() {
                @Override
                public void onSubCategoryClick(String id, String name) {
                    subCategoryDialog.dismiss();
                    if(!id.equals("0")) {
                        byCategory = false;
                        subCategoryId = id;
                        page = 1;
                        reloadBySubCategory(CategoryDetail.this);
                    } else {
                        byCategory = true;
                        page = 1;
                        reloadByCategory(CategoryDetail.this);
                    }
                }
            };
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // Adds the sub category action whose id onOptionsItemSelected checks.
        menuInflater.inflate(R.menu.menu_sub_category, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            finish();
        } else if(item.getItemId() == R.id.navigation_sub_category) {
            // subCategoryDialog stays null when the data extra could not be parsed in onCreate,
            // and then this menu item does nothing.
            if(subCategoryDialog != null) {
                subCategoryDialog.show(getSupportFragmentManager(), "Sub Category");
            }
        }
        return true;
    }
}
