/*
 * Holds the views and paging state of a list screen under a toolbar, all in public fields that
 * code outside the class reads and writes directly. initViews must run first: it inflates the
 * layout, installs the toolbar as the action bar, looks up every view and opens the store, and
 * until then each view field and the store handle are null.
 */
package id.weldelin.istkalbis.base;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.storage.AppDataStore;
import id.weldelin.istkalbis.R;
import pl.droidsonroids.gif.GifImageView;

/**
 * The Activity twin of BaseScrollFragment: a toolbar over a refreshable, paged list with its
 * loading and connection-error views.
 */
public class BaseScrollingActivity extends AppCompatActivity {
    /**
     * Initialised at construction, so it refers to this activity even before onCreate, but
     * resources and services are only usable after it.
     */
    public Context context = this;
    public AppDataStore api;
    public View connectionErrorLayout, loadingLayout;
    public ConstraintLayout contentContainer;
    public RecyclerView recyclerView;
    public GifImageView loadMoreView;
    public SwipeRefreshLayout swipeRefreshLayout;
    public TextView toolbarTitle;
    public AlertDialog.Builder dialogBuilder;
    /**
     * Paging starts at page 1 with offset 0 and total 0; nothing here bounds or resets them, so
     * any code that pages must update them itself.
     */
    public int page = 1, offset = 0, total = 0;
    public int pageLimit = 100;

    /**
     * setContentView has to come before the lookups, because findViewById searches the content
     * view. Calling getSupportActionBar is only non-null here because setSupportActionBar ran
     * first. The built-in title is turned off so that only the toolbarTitle text shows.
     */
    public void initViews() {
        setContentView(R.layout.base_scrolling_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbarTitle = findViewById(R.id.toolbarTitle);

        connectionErrorLayout = findViewById(R.id.connectionErrorLayout);
        loadingLayout = findViewById(R.id.loadingLayout);
        contentContainer = findViewById(R.id.contentContainer);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        recyclerView = findViewById(R.id.recyclerView);
        loadMoreView = findViewById(R.id.loadMore);

        api = AppDataStore.getInstance(context);
        dialogBuilder = new AlertDialog.Builder(context);
    }

    /**
     * Throws NullPointerException if called before initViews, since toolbarTitle is still null.
     */
    public void setToolbarTitle(String title) {
        toolbarTitle.setText(title);
    }
}
