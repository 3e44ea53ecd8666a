/*
 * Shows the home feed in a RecyclerView. The first list comes from the "data" argument, and a
 * reload fetches initial data from the server and rebuilds it. loadInitialData turns each
 * non-empty part of the response into one JSON row tagged with a HomeAdapter type and collects the
 * rows in a fixed order. dataArray and items hold the current rows and are shared between the
 * initial bind, the reload and the adapter, which is created once and notified after that. Error
 * responses show either a retry layout or a dialog.
 */
package app.home;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.HomeAdapter;
import app.adapter.SpacingItemDecoration;
import app.dialog.CustomAlertDialog;
import app.storage.AppDataStore;
import app.ui.base.BaseScrollFragment;

import id.weldelin.istkalbis.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends BaseScrollFragment {
  public JSONArray dataArray;
  public ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
  public HomeAdapter homeAdapter;
  public LinearLayoutManager layoutManager;
  /**
   * Built once per view and reused for every error response other than 401; only its title and
   * message change.
   */
  public CustomAlertDialog errorDialog;

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    hostContext = getContext();
    api = AppDataStore.getInstance(hostContext);

    try {
      dataArray = new JSONArray(getArguments().getString("data"));
    }
    catch (JSONException e){
      e.printStackTrace();
    }
  }

  @Override
  public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
    bindView(v);
    errorDialog = new CustomAlertDialog(hostContext);
    errorDialog.cancelButton.setVisibility(View.GONE);
    errorDialog.okButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        errorDialog.dialog.dismiss();
      }
    });

    // Pull-to-refresh is disabled, so the listener set below fires only if something enables it
    // again.
    swipeRefreshLayout.setEnabled(false);
    layoutManager = new LinearLayoutManager(hostContext);

    recyclerView.setLayoutManager(layoutManager);
    // With an empty array no adapter or spacing decoration is set. A later reload then creates the
    // adapter but adds no decoration.
    if (dataArray.length() > 0) {
      api.copyJsonArrayToList(items, dataArray);
      homeAdapter = new HomeAdapter(items, hostContext);
      recyclerView.setAdapter(homeAdapter);
      // The item count passed here is the count at bind time.
      recyclerView.addItemDecoration(new SpacingItemDecoration(16, items.size()));
    }

    swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        // Empties items and notifies the adapter before reloading, so the old rows disappear while
        // the request runs.
        swipeRefreshLayout.setRefreshing(false);
        items.clear();
        homeAdapter.notifyDataSetChanged();
        reload(HomeFragment.this);
      }
    });
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Cancels the adapter's banner timer when the view is destroyed. The two null checks cover the
    // cases where no adapter was made or it has no timer.
    if (homeAdapter != null && homeAdapter.bannerTimer != null) {
      homeAdapter.bannerTimer.cancel();
    }
  }

  /**
   * Static entry point for the refresh and retry handlers; it only delegates to loadInitialData.
   */
  public static void reload(final HomeFragment fragment) {
    fragment.loadInitialData();
  }

  public final void loadInitialData() {
    // Only the loading layout stays visible until the response arrives.
    loadingLayout.setVisibility(View.VISIBLE);
    connectionErrorLayout.setVisibility(View.GONE);
    contentContainer.setVisibility(View.GONE);

    api.getWithCallback(
      "https://library.example/api/wl/initialData",
      new AppDataStore.ResponseCallback() {
        @Override
        public void onCompleted(JSONObject response) {
          // The content is made visible for every response before the code is checked. For a 401
          // or another error it therefore stays visible alongside the error layout or the dialog.
          loadingLayout.setVisibility(View.GONE);
          contentContainer.setVisibility(View.VISIBLE);
          try {
            int code = response.getInt("code");
            if (code == 200) {
              // Rows are added in this order: banner, top readers, random categories, then one row
              // per homepage section. Parts that are absent, or that report a total of 0, are left
              // out.
              final JSONArray completeData = new JSONArray();

              if (response.has("banner")) {
                JSONObject slider = response.getJSONObject("banner");
                int total = slider.getInt("total");
                if (total > 0) {
                  // The type key is written into the response object itself, which is then added
                  // as a single row.
                  slider.put("type", HomeAdapter.TYPE_BANNER);
                  completeData.put(slider);
                }
              }

              if (response.has("top_reader")) {
                JSONObject topReaders = response.getJSONObject("top_reader");
                int total = topReaders.getInt("total");
                if (total > 0) {
                  topReaders.put("type", HomeAdapter.TYPE_TOP_READERS);
                  completeData.put(topReaders);
                }
              }

              if (response.has("menu")) {
                JSONArray departments = response.getJSONObject("menu")
                  .getJSONArray("data_departemen");
                // Only the first department's categories are used. With no departments the list is
                // empty and no category row is added.
                JSONArray categories = departments.length() > 0
                  ? departments.getJSONObject(0).getJSONArray("data_kategori") : new JSONArray();

                JSONObject randomCategories = new JSONObject();
                randomCategories.put("type", HomeAdapter.TYPE_RANDOM_CATEGORIES);

                JSONArray pickedCategories = new JSONArray();
                if (categories.length() > 0) {
                  // Pick six random categories; the same one may come up more than once
                  for (int i = 0; i < 6; i++) {
                    // Each pick is independent. With three categories, for example, the six
                    // entries use indexes 0 to 2 with repeats, such as 2, 0, 2, 1, 1, 0.
                    Random random = new Random();
                    int index = random.nextInt(categories.length());
                    JSONObject category = categories.getJSONObject(index);
                    pickedCategories.put(category);
                  }
                  randomCategories.put("data", pickedCategories);
                  completeData.put(randomCategories);
                }
              }

              if (response.has("homepage")) {
                JSONObject homepage = response.getJSONObject("homepage");
                int total = homepage.getInt("total");
                if (total > 0) {
                  JSONArray sections = homepage.getJSONArray("data");
                  // Every section becomes its own row, so three sections add three rows after the
                  // category row.
                  for (int i = 0; i < sections.length(); i++) {
                    JSONObject section = sections.getJSONObject(i);
                    section.put("type", HomeAdapter.TYPE_SECTION);
                    completeData.put(section);
                  }
                }
              }

              // dataArray, items and the adapter are updated together so all three reflect the
              // same rows. items is emptied before it is refilled from completeData.
              dataArray = completeData;
              items.clear();
              api.copyJsonArrayToList(items, completeData);
              // The adapter is created here on the first successful reload if the initial data was
              // empty; later reloads only notify it.
              if (homeAdapter == null) {
                homeAdapter = new HomeAdapter(items, hostContext);
                recyclerView.setAdapter(homeAdapter);
              } else {
                homeAdapter.notifyDataSetChanged();
              }
            }else if(code == 401){
              loadingLayout.setVisibility(View.GONE);
              connectionErrorLayout.setVisibility(View.VISIBLE);

              // Each 401 replaces the retry listener. Retry calls reload, which shows the loading
              // layout again and repeats the whole request.
              Button retryBut = connectionErrorLayout.findViewById(R.id.btnRetry);
              retryBut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  reload(HomeFragment.this);
                }
              });
            }else{
              // Any other code shows the server's msg in the shared dialog.
              errorDialog.setTitleText(getString(R.string.attention));
              errorDialog.showMessage(response.getString("msg"));
              errorDialog.create().show();
            }
          }catch (Exception e) {
            e.printStackTrace();
          }
        }

        @Override
        public void onAuthError(JSONObject response) {
          // An auth error leaves the layouts untouched and only sends the logout broadcast.
          api.sendLogoutBroadcast();
        }
      },
      null
    );
  }
}
