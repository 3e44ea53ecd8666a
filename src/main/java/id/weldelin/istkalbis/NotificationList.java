/*
 * Lists the notifications saved on the device, loading them once when the screen is created. The
 * recycler view, loading layout, swipe-refresh layout, data store and context are inherited from
 * BaseScrollingActivity and are used only after initViews has run.
 */
package id.weldelin.istkalbis;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.adapter.SpacingItemDecoration;
import app.adapter.NotificationAdapter;

import id.weldelin.istkalbis.base.BaseScrollingActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class NotificationList extends BaseScrollingActivity {
    public ArrayList<HashMap<String, String>> items = new ArrayList<>();
    public LinearLayoutManager layoutManager;
    public NotificationAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the recycler view and layouts below are used.
        initViews();
        setToolbarTitle(getString(R.string.notification_list));

        layoutManager = new LinearLayoutManager(this.context);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new NotificationAdapter(items, this.context);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new SpacingItemDecoration(4, 0));

        // The data is read synchronously from local storage, so the loading view is hidden at once
        // and pull-to-refresh is turned off, since nothing here would reload the list.
        loadingLayout.setVisibility(View.GONE);
        swipeRefreshLayout.setEnabled(false);

        try {
            JSONArray data = api.getNotifications();
            if(data != null && data.length() > 0){
                // The adapter holds this same list object, so filling it and then calling
                // notifyDataSetChanged shows the rows. A null or empty result leaves the list
                // empty.
                api.copyJsonArrayToList(items, data);
                adapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            Log.e("[BOOKSHELF]", "42 : " + e.getMessage());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if(menuItem.getItemId() == android.R.id.home){
            finish();
        }
        return true;
    }
}
