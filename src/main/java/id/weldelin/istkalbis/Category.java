/*
 * Builds a tabbed browser of library categories. loadCategories fetches a list of departments and
 * adds one CategoryListFragment tab per department, passing that department's data_kategori array
 * as JSON text. Each fragment parses that text into a two-column grid. While the request runs, a
 * loading overlay covers the container. On a 401 code an error overlay with a retry button takes
 * its place, and other non-200 codes show the server's msg in a one-button dialog. An auth error
 * sends a logout broadcast.
 */
package id.weldelin.istkalbis;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import app.adapter.CategoryAdapter;
import app.adapter.GridSpacingItemDecoration;
import app.adapter.HomePagerAdapter;
import app.dialog.CustomAlertDialog;
import app.storage.AppDataStore;
import app.ui.base.BaseScrollFragment;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Category extends AppCompatActivity {

    public Context context = this;
    public androidx.appcompat.widget.Toolbar toolbar;
    public TabLayout tabLayout;
    public ViewPager viewPager;
    public HomePagerAdapter pagerAdapter;
    public CoordinatorLayout container;
    public View loadingView, errorView;
    public AppDataStore api;
    public CustomAlertDialog alertDialog;

    /**
     * One tab page. It expects its arguments to hold a data string with a JSON array, as
     * loadCategories sets, and it uses the hostContext and api fields inherited from its base
     * fragment.
     */
    public static class CategoryListFragment extends BaseScrollFragment {

        public ArrayList<HashMap<String, String>> items = new ArrayList<>();
        public CategoryAdapter contentAdapter;
        public GridLayoutManager layoutManager;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Set here, before onViewCreated, because the grid setup there needs both the context
            // and the store.
            hostContext = getContext();
            api = AppDataStore.getInstance(hostContext);
        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            bindView(view);
            // Pulling to refresh only stops the spinner, because the page's data comes from the
            // arguments and is never fetched again.
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
            try {
                JSONArray arrayData = new JSONArray(getArguments().getString("data"));
                // An empty array leaves the list with no layout manager or adapter, so the tab
                // stays blank.
                if(arrayData.length() > 0) {
                    layoutManager = new GridLayoutManager(hostContext, 2);
                    recyclerView.setLayoutManager(layoutManager);
                    // Copies the array entries into items before the adapter is built on that same
                    // list.
                    api.copyJsonArrayToList(items, arrayData);
                    contentAdapter = new CategoryAdapter(items, hostContext);
                    recyclerView.setAdapter(contentAdapter);
                    recyclerView.addItemDecoration(new GridSpacingItemDecoration(4, hostContext));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static void reloadCategories(Category category) {
        category.loadCategories();
    }

    public void initViews() {
        toolbar = findViewById(R.id.toolbar);
        TextView toolbarTitle = findViewById(R.id.toolbarTitle);
        toolbarTitle.setText(getString(R.string.category));
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        tabLayout = findViewById(R.id.tabLayout);
        viewPager = findViewById(R.id.viewPager);
        tabLayout.setupWithViewPager(viewPager);

        // The container receives the loading and error overlays that loadCategories adds and
        // removes.
        container = findViewById(R.id.container);
        alertDialog = new CustomAlertDialog(context);

        // Inflated without a parent and then given full width and height, so each overlay covers
        // the container when added.
        loadingView = View.inflate(context, R.layout.loading_layout, null);
        errorView = View.inflate(context, R.layout.connection_error_layout, null);
        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.MATCH_PARENT);
        loadingView.setLayoutParams(lp);
        errorView.setLayoutParams(lp);
    }

    public final void loadCategories() {
        // Shown until the completion handler removes it, which that handler does first for every
        // response code.
        container.addView(loadingView);
        api.getWithCallback("https://library.example/api/wl/menu", new AppDataStore.ResponseCallback() {
            @Override
            public void onCompleted(JSONObject response) {
                container.removeView(loadingView);
                try {
                    int status = response.getInt("code");
                    if(status == 200) {
                        // A new adapter is built on every success, so a retry replaces the tabs
                        // instead of appending to them.
                        pagerAdapter = new HomePagerAdapter(getSupportFragmentManager(), 1);
                        JSONArray departments = response.getJSONArray("data_departemen");
                        // Adds one tab per department, in array order. For example, two
                        // departments give two tabs titled by their nama_departemen, each carrying
                        // its own data_kategori array.
                        for(int i = 0; i < departments.length(); i++) {
                            JSONObject department = departments.getJSONObject(i);
                            JSONArray items = department.getJSONArray("data_kategori");
                            Bundle pBundle = new Bundle();
                            pBundle.putString("data", items.toString());
                            Fragment fragment = new CategoryListFragment();
                            fragment.setArguments(pBundle);
                            pagerAdapter.addFragment(fragment, department.getString("nama_departemen"));
                        }
                        viewPager.setAdapter(pagerAdapter);
                    } else if(status == 401) {
                        // The retry handler removes this overlay before reloading, so it is not
                        // stacked on the next attempt.
                        container.addView(errorView);
                        Button retryButton = errorView.findViewById(R.id.btnRetry);
                        retryButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                container.removeView(errorView);
                                loadCategories();
                            }
                        });
                    } else {
                        alertDialog.setTitleText(getString(R.string.attention));
                        alertDialog.showMessage(response.getString("msg"));
                        // Only the OK button is shown, and it just dismisses the dialog.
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.category);
        api = AppDataStore.getInstance(context);
        initViews();
        // initViews must run before the request, because its handlers use the container, overlays,
        // pager and dialog set up there. api is assigned before both.
        loadCategories();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
