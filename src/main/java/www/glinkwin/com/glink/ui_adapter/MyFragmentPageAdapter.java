/*
 * Feeds a ViewPager from the caller's fragment list: getItem returns the fragment at the page
 * position and getCount the list's size.
 */
package www.glinkwin.com.glink.ui_adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pages of a ViewPager, one fragment each, in the list's order.
 */
public class MyFragmentPageAdapter extends FragmentPagerAdapter {
    /**
     * The list is held by reference, not copied, so the caller's later changes to it are what both
     * methods read.
     */
    private final ArrayList<Fragment> list;

    public MyFragmentPageAdapter(FragmentManager fm, ArrayList<Fragment> list) {
        super(fm);
        this.list = list;
    }

    @Override
    public Fragment getItem(int position) {
        return list.get(position);
    }

    @Override
    public int getCount() {
        return list.size();
    }
}
