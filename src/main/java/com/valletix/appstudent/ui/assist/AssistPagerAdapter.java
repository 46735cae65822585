/*
 * Serves a fixed pair of pages to a ViewPager: the device page at position 0 and the network page
 * at position 1. Each request returns the same fragment instance.
 */
package com.valletix.appstudent.ui.assist;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class AssistPagerAdapter extends FragmentPagerAdapter {

    AssistPagerAdapter(FragmentManager fm) {
        super(fm);
        // The field initializer runs before this constructor body, so the list already exists
        // here.
        fragments.add(new AssistDeviceFragment());
        fragments.add(new AssistNetworkFragment());
    }

    private List<Fragment> fragments = new ArrayList<>();

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
