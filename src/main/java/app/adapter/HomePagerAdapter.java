/*
 * Feeds a ViewPager from two lists kept in step, fragments and their tab titles, so index i of
 * each belongs to the same page. removeAllFragments drops them from the FragmentManager and
 * empties both lists.
 */
package app.adapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

public class HomePagerAdapter extends FragmentPagerAdapter {

    public final List<Fragment> fragments = new ArrayList<>();
    public final List<String> titles = new ArrayList<>();
    public FragmentManager fragmentManager;

    public HomePagerAdapter(@NonNull FragmentManager fm, int behavior) {
        super(fm, behavior);
        this.fragmentManager = fm;
    }

    /**
     * Adding to both lists together keeps getItem and getPageTitle aligned by position.
     */
    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    /**
     * All removals go into one transaction, and commitAllowingStateLoss lets it commit even after
     * the host's state is saved instead of throwing.
     */
    public void removeAllFragments() {

        FragmentTransaction ft = fragmentManager.beginTransaction();
        for (Fragment f : fragments) {
            ft.remove(f);
        }
        fragments.clear();
        titles.clear();
        ft.commitAllowingStateLoss();
    }
}
