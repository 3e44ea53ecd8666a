/*
 * Shows purchase orders in two tabs, pending and done. Loading runs as a chain.
 * loadPendingTransactions posts status 0 to listPO and stores the raw response, then calls
 * loadDoneTransactions. That method posts status 2 and, on success, calls setupTabs. setupTabs
 * gives each PurchaseOrderFragment its stored JSON text and status as arguments, then attaches
 * both to the ViewPager. If either request returns a non-200 code, the error layout appears, and
 * its retry starts again from the pending request.
 */
package id.weldelin.istkalbis;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import app.adapter.HomePagerAdapter;
import app.home.PurchaseOrderFragment;
import app.storage.AppDataStore;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

public class TransactionList extends AppCompatActivity {

    private Toolbar toolbar;
    private View loadingLayout, errorLayout;
    private HomePagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private Context context = this;
    private TabLayout tabLayout;
    private AppDataStore api;
    /**
     * Each holds a whole response as JSON text so it can pass through a Bundle string argument.
     * Both must be set before setupTabs runs.
     */
    private String pendingData, doneData;
    private PurchaseOrderFragment pendingFragment, doneFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transaction_list);
        api = AppDataStore.getInstance(context);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // initViews links the tabs to the pager before any adapter exists. Tabs appear once
        // setupTabs sets the adapter.
        initViews();
        loadPendingTransactions();
    }

    private void loadPendingTransactions() {
        // The loader stays visible through both requests. Only setupTabs hides it.
        loadingLayout.setVisibility(View.VISIBLE);

        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("page", "1");
        // Status 0 is the value the pending tab's fragment also receives in its arguments.
        formBuilder.add("status", "0");
        FormBody formBody = formBuilder.build();

        api.postJsonWithCallback("https://api.library.example/api/wl/listPO", formBody, new AppDataStore.ResponseCallback() {
            @Override
            public void onAuthError(JSONObject response) {
                api.sendLogoutBroadcast();
            }

            @Override
            public void onCompleted(JSONObject response) {
                try {
                    int responseCode = response.getInt("code");
                    if (responseCode == 200) {
                        // ambil data pending
                        pendingData = response.toString();

                        // ambil data done
                        loadDoneTransactions();
                    } else {
                        errorLayout.setVisibility(View.VISIBLE);

                        Button retryBtn = errorLayout.findViewById(R.id.btnRetry);
                        retryBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                errorLayout.setVisibility(View.GONE);
                                loadPendingTransactions();
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, null);
    }

    private void loadDoneTransactions() {
        // No loader call here, since the loader shown by the pending request is still visible.
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("page", "1");
        formBuilder.add("status", "2");
        FormBody formBody = formBuilder.build();

        api.postJsonWithCallback("https://api.library.example/api/wl/listPO", formBody, new AppDataStore.ResponseCallback() {
            @Override
            public void onAuthError(JSONObject response) {
                api.sendLogoutBroadcast();
            }

            @Override
            public void onCompleted(JSONObject response) {
                try {
                    int responseCode = response.getInt("code");
                    if (responseCode == 200) {
                        // doneData is set before setupTabs reads it. pendingData was set by the
                        // earlier step of the chain.
                        doneData = response.toString();
                        setupTabs();
                    } else {
                        errorLayout.setVisibility(View.VISIBLE);

                        Button retryBtn = errorLayout.findViewById(R.id.btnRetry);
                        retryBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                errorLayout.setVisibility(View.GONE);
                                // The retry starts from the pending request, so both lists are
                                // fetched again even if only this one failed.
                                loadPendingTransactions();
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        return true;
    }

    private void initViews() {
        loadingLayout = findViewById(R.id.loadingLayout);
        errorLayout = findViewById(R.id.connectionErrorLayout);
        tabLayout = findViewById(R.id.tabLayout);
        viewPager = findViewById(R.id.viewPager);
        // setupWithViewPager makes the tab strip follow the pager's adapter. Tab titles therefore
        // come from the titles passed to addFragment.
        tabLayout.setupWithViewPager(viewPager);
    }

    private void setupTabs() {
        loadingLayout.setVisibility(View.GONE);

        Bundle bundlePending = new Bundle();
        Bundle bundleDone = new Bundle();
        bundlePending.putString("data", pendingData);
        bundlePending.putString("status", "0");

        bundleDone.putString("data", doneData);
        bundleDone.putString("status", "2");

        // A fresh adapter and fresh fragments are built each time this runs.
        pagerAdapter = new HomePagerAdapter(getSupportFragmentManager(), 1);

        pendingFragment = new PurchaseOrderFragment();
        pendingFragment.setArguments(bundlePending);
        doneFragment = new PurchaseOrderFragment();
        doneFragment.setArguments(bundleDone);

        // The order of addFragment calls sets the tab order: pending first, done second.
        pagerAdapter.addFragment(pendingFragment, getString(R.string.pending_transaction));
        pagerAdapter.addFragment(doneFragment, getString(R.string.done_transaction));
        // The adapter is attached only after both fragments are added.
        viewPager.setAdapter(pagerAdapter);
    }
}
