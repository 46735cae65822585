/*
 * Builds the fragment list and its matching title list once in the constructor: points and lesson
 * always, and chat third when hasIM is set. A position indexes both lists, so they must stay the
 * same length and order.
 */
package com.jalrorix.wangxiao;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The portrait tabs under the video: points, lesson, and the chat when the class has one.
 */
public class PageAdapter extends FragmentPagerAdapter {
    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();
    /**
     * Kept separately so callers reach the chat tab without knowing its position; it stays null
     * without chat.
     */
    private TabImFragment imFragment;

    public PageAdapter(FragmentManager fm, boolean hasIM) {
        super(fm);
        fragments.add(TabPointFragment.newInstance());
        titles.add("学分");
        fragments.add(TabLessonFragment.newInstance());
        titles.add("课程");
        if (hasIM) {
            imFragment = TabImFragment.newInstance();
            fragments.add(imFragment);
            titles.add("聊天");
        }
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when its FragmentManager doesn't already hold the
        // fragment for this position, so the instances built in the constructor are reused.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    public Fragment getFragment(int position) {
        return fragments.get(position);
    }

    /**
     * The chat tab, null in a class without chat.
     */
    public TabImFragment getImFragment() {
        return imFragment;
    }
}
