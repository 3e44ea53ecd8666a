/*
 * Shows a friend's profile header and their books in a paged list, loaded from the server using
 * the friend id from the intent. loadBooks is the single loader: page 1 clears the list and shows
 * the full loading layout, and later pages show a small load-more indicator. Each reply appends
 * its rows to books, which the adapter displays. page, loadedCount, totalCount and isLoading are
 * shared between loadBooks, the infinite-scroll listener and pull-to-refresh, which set page
 * before calling loadBooks. initViews must run before loadBooks because the loader touches the
 * adapter and layouts.
 */
package id.weldelin.istkalbis;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.squareup.picasso.RequestCreator;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import app.adapter.BookScrollAdapter;
import app.adapter.SpacingItemDecoration;
import app.dialog.CustomAlertDialog;
import app.storage.AppDataStore;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class FriendProfile extends AppCompatActivity {
    public Context activityContext = this;
    public AppDataStore api;
    public CircleImageView profileImage;
    public TextView fullNameView, usernameView;
    public View connectionErrorLayout, loadingLayout;
    public SwipeRefreshLayout swipeRefreshLayout;
    public RecyclerView recyclerView;
    public BookScrollAdapter friendBooksAdapter;
    public GifImageView loadMoreView;
    public CustomAlertDialog messageDialog;
    /**
     * page is the next page to request, loadedCount the rows received so far and totalCount the
     * server's total. With pageLimit 100 and a total of 250, pages 1 to 3 are needed.
     */
    public int page = 1, loadedCount = 0, totalCount = 0, pageLimit = 100;
    public ArrayList<HashMap<String, String>> books = new ArrayList<>();
    public LinearLayoutManager layoutManager;
    /**
     * True from the start of a request until its reply, so reaching the list end does not start a
     * second load.
     */
    public boolean isLoading = false;
    public String friendId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.friend_profile);

        api = AppDataStore.getInstance(activityContext);
        // The id_friend extra is sent with every page request.
        friendId = getIntent().getStringExtra("id_friend");
        initViews();
        setActionBarTitle(getString(R.string.friend_profile));
        loadBooks();
    }

    public final void initViews() {
        profileImage = findViewById(R.id.imageProfile);
        fullNameView = findViewById(R.id.fullname);
        usernameView = findViewById(R.id.username);
        View contentLayout = findViewById(R.id.contentLayout);
        connectionErrorLayout = findViewById(R.id.connectionErrorLayout);
        loadingLayout = findViewById(R.id.loadingLayout);
        ConstraintLayout contentContainer = findViewById(R.id.contentContainer);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        recyclerView = findViewById(R.id.recyclerView);
        loadMoreView = findViewById(R.id.loadMore);
        FrameLayout frameLayout = findViewById(R.id.frameLayout);

        // A single message dialog with only an OK button is prepared here; OK just dismisses it.
        messageDialog = new CustomAlertDialog(activityContext);
        messageDialog.cancelButton.setVisibility(View.GONE);
        messageDialog.okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                messageDialog.dialog.dismiss();
            }
        });

        layoutManager = new LinearLayoutManager(activityContext);
        recyclerView.setLayoutManager(layoutManager);
        friendBooksAdapter = new BookScrollAdapter(books, activityContext);
        recyclerView.setAdapter(friendBooksAdapter);
        recyclerView.addItemDecoration(new SpacingItemDecoration(8, 0)); // add spacing
        // The scroll listener is attached after the layout manager is created, because it is built
        // on that same manager.
        recyclerView.addOnScrollListener(createScrollListener());

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh restarts at page 1, which makes loadBooks clear the list and load the
                // profile header again.
                page = 1;
                loadBooks();
            }
        });
    }

    /**
     * At the list end, the next page is requested only while fewer rows are loaded than the
     * server's total and no request is running. Example: totalCount 250 and loadedCount 100 move
     * page to 2; at loadedCount 250 nothing more is requested.
     */
    public final com.github.pwittchen.infinitescroll.library.InfiniteScrollListener createScrollListener() {
        return new com.github.pwittchen.infinitescroll.library.InfiniteScrollListener(pageLimit, layoutManager) {
            @Override
            public void onScrolledToEnd(int firstVisibleItemPosition) {
                if (loadedCount < totalCount) {
                    if (!isLoading) {
                        page++;
                        loadBooks();
                    }
                }
            }
        };
    }

    public final void loadBooks() {
        // isLoading is set first, so scroll events during the request are ignored.
        isLoading = true;
        String url = "https://library.example/api/wl/friendBooks";
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("page", String.valueOf(page));
        formBuilder.add("limit", String.valueOf(pageLimit));
        formBuilder.add("id_friend", friendId);
        FormBody formBody = formBuilder.build();

        // Page 1 empties books and resets loadedCount before the request, so old rows do not mix
        // with the new first page; the refresh spinner gives way to the loading layout.
        if (page == 1) {
            books.clear();
            loadedCount = 0;
            friendBooksAdapter.notifyDataSetChanged();
            swipeRefreshLayout.setRefreshing(false);
            loadingLayout.setVisibility(View.VISIBLE);
        } else {
            loadMoreView.setVisibility(View.VISIBLE);
        }

        api.postJsonWithCallback(url, formBody, new AppDataStore.ResponseCallback() {
            @Override
            public void onCompleted(JSONObject result) {
                // Both indicators are hidden on every reply, whatever its code.
                isLoading = false;
                loadingLayout.setVisibility(View.GONE);
                loadMoreView.setVisibility(View.GONE);

                try {
                    int code = result.getInt("code");

                    if (code == 200) {
                        // totalCount is refreshed from each reply, so the scroll check follows the
                        // server's latest total.
                        totalCount = result.getInt("total");

                        // jika page 1 set data profil
                        if (page == 1) {
                            JSONObject profileData = result.getJSONObject("profile");
                            fullNameView.setText(profileData.getString("nama"));
                            usernameView.setText(profileData.getString("username"));
                            // The photo is fitted and center-cropped into the circle view, with
                            // the launcher icon shown while loading and on error.
                            RequestCreator request = Picasso.get().load(profileData.getString("photo"));
                            request.fit();
                            request.centerCrop();
                            request.placeholder(R.mipmap.ic_launcher);
                            request.error(R.mipmap.ic_launcher);
                            request.into(profileImage);
                        }

                        // show is the number of rows in this page; only a positive count adds rows
                        // and advances loadedCount. Example: show 100 after page 1 makes
                        // loadedCount 100.
                        int show = result.getInt("show");

                        if (show > 0) {
                            loadedCount += result.getInt("show");
                            JSONArray data = result.getJSONArray("data");
                            api.copyJsonArrayToList(books, data);
                            friendBooksAdapter.notifyDataSetChanged();
                        }
                    } else if (code == 401) {
                        // Retry hides the error layout and reloads the current page number.
                        connectionErrorLayout.setVisibility(View.VISIBLE);

                        Button retryButton = connectionErrorLayout.findViewById(R.id.btnRetry);
                        retryButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                connectionErrorLayout.setVisibility(View.GONE);
                                loadBooks();
                            }
                        });
                    } else {
                        // Any other code shows the server's msg text.
                        Toast.makeText(activityContext, result.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAuthError(JSONObject jsonObject) {
                api.sendLogoutBroadcast();
            }
        }, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id_item = item.getItemId();

        // The up arrow finishes the screen; every item is reported as handled.
        if (id_item == android.R.id.home) {
            finish();
        }

        return true;
    }

    /**
     * Replaces the action bar title with a custom TextView in colorCloud, shown through
     * DISPLAY_SHOW_CUSTOM, and enables the up arrow.
     */
    public void setActionBarTitle(String title) {
        TextView textView = new TextView(this);
        textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textView.setText(title);
        textView.setTextColor(ContextCompat.getColor(activityContext, R.color.colorCloud));
        getSupportActionBar().setDisplayOptions(getSupportActionBar().DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(textView);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
