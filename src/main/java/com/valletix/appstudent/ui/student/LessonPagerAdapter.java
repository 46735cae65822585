/*
 * Pages through a list of lesson menus with one web-view fragment per menu, and each fragment
 * loads its menu's URL with caching turned off. The pager calls getItem only when it has no
 * fragment for a position. instantiateItem records the fragment it returns, whether new or
 * restored, in an array sized to the list at construction. setPrimaryItem tracks the position
 * currently shown.
 */
package com.valletix.appstudent.ui.student;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;
import android.webkit.WebSettings;

import com.valletix.appstudent.model.LessonMenu;
import com.jalrorix.commonlib.fragment.AbsFragment;
import com.jalrorix.commonlib.fragment.AbsWebViewFragment;

import java.util.List;

public class LessonPagerAdapter extends FragmentPagerAdapter {
    private List<LessonMenu> menus;
    private AbsFragment[] fragments;
    /**
     * Stays at -1 until the pager first reports a primary item.
     */
    private int currentIndex = -1;

    public LessonPagerAdapter(List<LessonMenu> menus, FragmentManager fm) {
        super(fm);
        this.menus = menus;
        fragments = new AbsFragment[menus.size()];
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        fragments[position] = (AbsFragment) super.instantiateItem(container, position);
        return fragments[position];
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        if (currentIndex != position) {
            currentIndex = position;
        }
    }

    @Override
    public Fragment getItem(int i) {
        AbsWebViewFragment webViewFragment = new AbsWebViewFragment();
        webViewFragment.setMode(WebSettings.LOAD_NO_CACHE);
        webViewFragment.setOriginUrl(menus.get(i).url);
        return webViewFragment;
    }

    @Override
    public int getCount() {
        return menus == null ? 0 : menus.size();
    }
}
