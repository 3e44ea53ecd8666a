/*
 * Loads the donation screen through two chained requests, then shows two tabs built from their
 * replies. loadCatalog posts page 1 with limit 100; on code 200 it keeps the whole reply as a
 * string and calls loadPoints. loadPoints fetches five point values with a GET and turns them into
 * a JSON array string. Only when both succeed does setupViewPager pass the two strings as the
 * "data" argument to DonationCatalogFragment and DonationPointFragment, which parse them instead
 * of loading their own first page.
 */
package app.home;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import app.adapter.HomePagerAdapter;

import app.storage.AppDataStore;

import id.weldelin.istkalbis.R;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DonationFragment extends Fragment {
    /**
     * Holds the tab content. It is hidden while either request runs and shown again only by
     * loadPoints.
     */
    LinearLayout container;
    AppDataStore api;
    Context context;
    View loadingLayout, connectionErrorLayout;
    TabLayout tabLayout;
    ViewPager viewPager;
    View rootView;
    HomePagerAdapter pagerAdapter;
    /**
     * Filled one after the other by the two requests and read only by setupViewPager; catalogJson
     * is the full reply object, including code, total, show and data.
     */
    private String catalogJson, pointsJson;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.donation, container, false);
    }

    public final void bindView(View v) {
        rootView = v;
        tabLayout = v.findViewById(R.id.tabLayout);
        viewPager = v.findViewById(R.id.viewPager);
        loadingLayout = v.findViewById(R.id.loadingLayout);
        connectionErrorLayout = v.findViewById(R.id.connectionErrorLayout);
        // The tabs are linked to the pager here, before setupViewPager gives the pager an adapter.
        tabLayout.setupWithViewPager(viewPager);
        container = v.findViewById(R.id.container);
    }

    /**
     * The fixed page 1 and limit 100 match the starting values in DonationCatalogFragment, which
     * asks for page 2 when the user scrolls to the end.
     */
    private void loadCatalog() {
        loadingLayout.setVisibility(View.VISIBLE);
        container.setVisibility(View.GONE);
        FormBody.Builder formBody = new FormBody.Builder();
        formBody.add("page", "1");
        formBody.add("limit", "100");
        FormBody data = formBody.build();
        api.postJsonWithCallback("https://library.example/api/wl/kontenNonKoleksi", data, new AppDataStore.ResponseCallback() {
            @Override
            public void onAuthError(JSONObject error) {
                api.sendLogoutBroadcast();
            }

            @Override
            public void onCompleted(JSONObject result) {
                try {
                    int code = result.getInt("code");
                    if (code == 200) {
                        // The reply is stored untouched as a string, since it travels to the child
                        // fragment as a Bundle argument. The loading layout stays visible because
                        // loadPoints runs next.
                        catalogJson = result.toString();
                        loadPoints();
                    } else if (code == 401) {
                        loadingLayout.setVisibility(View.GONE);
                        connectionErrorLayout.setVisibility(View.VISIBLE);
                        container.setVisibility(View.GONE);
                        Button btnRetry = connectionErrorLayout.findViewById(R.id.btnRetry);
                        btnRetry.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                connectionErrorLayout.setVisibility(View.GONE);
                                loadCatalog();
                            }
                        });
                    } else {
                        loadingLayout.setVisibility(View.GONE);
                        Snackbar.make(rootView, result.getString("msg"), Snackbar.LENGTH_LONG)
                                .setAction(context.getString(R.string.button_retry), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        loadCatalog();
                                    }
                                }).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, null);
    }

    /**
     * Runs only after a successful catalog reply. A retry here repeats only this step, since
     * catalogJson is already set.
     */
    private void loadPoints() {
        loadingLayout.setVisibility(View.VISIBLE);
        container.setVisibility(View.GONE);
        api.getWithCallback("https://library.example/api/wl/mitra", new AppDataStore.ResponseCallback() {
            @Override
            public void onAuthError(JSONObject error) {
                api.sendLogoutBroadcast();
            }

            @Override
            public void onCompleted(JSONObject result) {
                // The reply can arrive after the fragment has left its activity; returning early
                // keeps it from touching views or building child fragments.
                if (!isAdded()) {
                    return;
                }
                loadingLayout.setVisibility(View.GONE);
                container.setVisibility(View.VISIBLE);
                try {
                    int code = result.getInt("code");
                    if (code == 200) {
                        // Exactly five keys, poin1 to poin5, are read. If any one is missing,
                        // getString throws and the catch skips setupViewPager, leaving the
                        // container visible but empty.
                        JSONObject data = result.getJSONObject("data");
                        String poin1 = data.getString("poin1");
                        String poin2 = data.getString("poin2");
                        String poin3 = data.getString("poin3");
                        String poin4 = data.getString("poin4");
                        String poin5 = data.getString("poin5");
                        // Build the points list as a JSON array so the values are escaped properly
                        JSONArray points = new JSONArray();
                        points.put(new JSONObject().put("poin", poin1));
                        points.put(new JSONObject().put("poin", poin2));
                        points.put(new JSONObject().put("poin", poin3));
                        points.put(new JSONObject().put("poin", poin4));
                        points.put(new JSONObject().put("poin", poin5));
                        pointsJson = points.toString();
                        setupViewPager();
                    } else if (code == 401) {
                        connectionErrorLayout.setVisibility(View.VISIBLE);
                        container.setVisibility(View.GONE);
                        Button btnRetry = connectionErrorLayout.findViewById(R.id.btnRetry);
                        btnRetry.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                connectionErrorLayout.setVisibility(View.GONE);
                                loadPoints();
                            }
                        });
                    } else {
                        Snackbar.make(rootView, result.getString("msg"), Snackbar.LENGTH_LONG)
                                .setAction(context.getString(R.string.button_retry), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        loadPoints();
                                    }
                                }).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, null);
    }

    /**
     * Each call creates new child fragments and a new adapter on the child fragment manager.
     * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT keeps only the visible tab resumed, and the catalog
     * tab is added first so it becomes the first page.
     */
    private void setupViewPager() {
        Bundle catalog = new Bundle();
        Bundle point = new Bundle();
        catalog.putString("data", catalogJson);
        point.putString("data", pointsJson);
        DonationCatalogFragment donationCatalogFragment = new DonationCatalogFragment();
        donationCatalogFragment.setArguments(catalog);
        DonationPointFragment donationPointFragment = new DonationPointFragment();
        donationPointFragment.setArguments(point);
        pagerAdapter = new HomePagerAdapter(getChildFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        pagerAdapter.addFragment(donationCatalogFragment, context.getString(R.string.donation_catalog));
        pagerAdapter.addFragment(donationPointFragment, context.getString(R.string.donation_point));
        viewPager.setAdapter(pagerAdapter);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // bindView must run before loadCatalog, which uses the loading and container views it
        // assigns.
        bindView(view);
        loadCatalog();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The context and AppDataStore are taken here, before onViewCreated, so both are ready
        // when the first request starts.
        context = getContext();
        api = AppDataStore.getInstance(context);
    }
}
