/*
 * Hosts the account editing screen: a toolbar with a back arrow above tabs bound to a view pager
 * holding three fragments, for biodata, address and password. onCreate sets the layout and builds
 * the views. It then sets the title and only after that fills the pager, because setupPager needs
 * the viewPager that initViews looks up. The JSON text in the launching intent's data extra is
 * forwarded to the biodata fragment only.
 */
package id.weldelin.istkalbis;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import app.address.ChangePasswordFragment;
import app.address.EditAddressFragment;
import app.address.EditBiodataFragment;
import app.adapter.HomePagerAdapter;
import app.dialog.CustomAlertDialog;
import app.storage.AppDataStore;

public class AccountEdit extends AppCompatActivity {

    public Context context = this;
    public androidx.appcompat.widget.Toolbar toolbar;
    public TextView toolbarTitle;
    public TabLayout tabLayout;
    public ViewPager viewPager;
    public HomePagerAdapter pagerAdapter;
    public View loadingView;
    public View errorView;

    public final void initViews() {
        toolbar = findViewById(R.id.toolbar);
        toolbarTitle = findViewById(R.id.toolbarTitle);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        tabLayout = findViewById(R.id.tabLayout);
        viewPager = findViewById(R.id.viewPager);
        // The tab labels follow the pager adapter's page titles once setupPager installs the
        // adapter.
        tabLayout.setupWithViewPager(viewPager);

        CoordinatorLayout container = findViewById(R.id.container);
        new CustomAlertDialog(context);

        // Inflating without a parent drops the layout's own root parameters, so the lines below
        // give both views full width and height instead.
        loadingView = View.inflate(context, R.layout.loading_layout, null);
        errorView = View.inflate(context, R.layout.connection_error_layout, null);
        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.MATCH_PARENT);
        loadingView.setLayoutParams(lp);
        errorView.setLayoutParams(lp);
    }

    public final void setupPager() {
        Bundle pBundle = new Bundle();
        pBundle.putString("data", getIntent().getStringExtra("data"));
        Fragment fragmentInfo = new EditBiodataFragment();
        fragmentInfo.setArguments(pBundle);
        Fragment fragmentAddress = new EditAddressFragment();
        Fragment fragmentPassword = new ChangePasswordFragment();

        // Pages appear in the order they are added: biodata, address, then password. The address
        // and password fragments get no arguments.
        pagerAdapter = new HomePagerAdapter(getSupportFragmentManager(), 1);
        pagerAdapter.addFragment(fragmentInfo, getString(R.string.biodata));
        pagerAdapter.addFragment(fragmentAddress, getString(R.string.address));
        pagerAdapter.addFragment(fragmentPassword, getString(R.string.edit_password));
        viewPager.setAdapter(pagerAdapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the category layout, which supplies the toolbar, tabs, pager and container ids
        // looked up in initViews.
        setContentView(R.layout.category);
        AppDataStore.getInstance(context);
        initViews();
        toolbarTitle.setText(getString(R.string.account_edit));
        setupPager();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item. The up arrow finishes the screen, and any other item counts
        // as handled with no action.
        if(item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
