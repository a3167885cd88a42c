/*
 * Pages a ViewPager through a fixed list of prebuilt views. instantiateItem adds the view for a
 * position to the container and returns that same view as the page key, which isViewFromObject
 * matches by identity. destroyItem removes the view again, and the view stays in the list for
 * reuse.
 */
package com.zensalio.ideamost.wordhelp.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/**
 * Description:
 * ViewPager适配器
 */

public class ViewPagerAdapter extends PagerAdapter {
    private List<View> viewList;// 要显示的页面
    private String[] titles;

    public ViewPagerAdapter(List<View> viewList) {
        this.viewList = viewList;
    }

    public ViewPagerAdapter(List<View> viewList, String[] titles) {
        this.viewList = viewList;
        this.titles = titles;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Indexes titles by page position; only the two-argument constructor sets titles.
        return titles[position];
    }

    @Override
    public int getCount() {
        // A null list yields no pages.
        if (viewList != null) {
            return viewList.size();
        }
        return 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(viewList.get(position));
        return viewList.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(viewList.get(position));
    }
}
