/*
 * Feeds a ViewPager with a fixed list of fragments and their tab titles. Both are indexed by page
 * position, so the title array must be at least as long as the fragment list.
 */
package com.zensalio.ideamost.wordhelp.adapter;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Description:
 * ViewPager带Tabs适配器
 */

public class ViewPagerTabsAdapter extends FragmentPagerAdapter {
    private List<Fragment> viewList;
    private String[] titles;

    public ViewPagerTabsAdapter(FragmentManager fm, List<Fragment> viewList, String[] titles) {
        super(fm);
        this.viewList = viewList;
        this.titles = titles;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    @Override
    public int getCount() {
        return viewList.size();
    }

    @Override
    public Fragment getItem(int position) {
        return viewList.get(position);
    }

    /**
     * Because this override leaves out the superclass call, FragmentPagerAdapter never detaches a
     * fragment that scrolls off screen, so each fragment keeps its view and state.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        //不销毁页面，保留已创建的Fragment
    }
}
