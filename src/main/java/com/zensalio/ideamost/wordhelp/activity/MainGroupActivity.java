/*
 * Shows two tabs of groups, each a MainGroupFragment made with the key "added" or "adding", in a
 * ViewPager under a tab strip. Titles come from string resources in the same order as the
 * fragments, so the first title labels the "added" page. Each time the pager switches back to the
 * first page, that page's get(false) is called again. The second page gets no such call.
 */
package com.zensalio.ideamost.wordhelp.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.githang.statusbar.StatusBarCompat;
import com.zensalio.ideamost.wordhelp.R;
import com.zensalio.ideamost.wordhelp.adapter.ViewPagerTabsAdapter;
import com.zensalio.ideamost.wordhelp.fragment.MainGroupFragment;
import com.zensalio.ideamost.wordhelp.weidget.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

/**
 * 主页左边导航
 * */
public class MainGroupActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_group);
        StatusBarCompat.setStatusBarColor(MainGroupActivity.this, ContextCompat.getColor(MainGroupActivity.this, R.color.mainColor));
        ImageView returnImg = findViewById(R.id.returnImg);
        TextView titleText = findViewById(R.id.titleText);

        returnImg.setOnClickListener(this);
        titleText.setText(R.string.activityMainLeftGroup);

        //viewPager
        PagerSlidingTabStrip tabsStrip = findViewById(R.id.tabs);
        ViewPager viewPager = findViewById(R.id.viewPager);

        //设置viewPager
        final List<Fragment> viewList = new ArrayList<>();
        // The list is final so the page listener below can reach it. Index 0 must stay the
        // fragment that is cast and refreshed there.
        viewList.add(MainGroupFragment.newInstance("added"));       //"已加入"
        viewList.add(MainGroupFragment.newInstance("adding"));      //"可加入"
        // The order of the titles must match viewList, because the adapter pairs them by index.
        String[] titles = {getString(R.string.activityMainGroupTitle1), getString(R.string.activityMainGroupTitle2)};

        FragmentManager fm = getSupportFragmentManager();
        ViewPagerTabsAdapter adapter = new ViewPagerTabsAdapter(fm, viewList, titles);
        viewPager.setAdapter(adapter);

        //设置tabs
        tabsStrip.setTextSize(16);    //文字大小
        tabsStrip.setTextColorResource(R.color.mainColor);     //文字选中颜色
        // The strip is attached after setAdapter, so it can read the pages and titles that are
        // already set.
        tabsStrip.setViewPager(viewPager);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
            @Override
            public void onPageSelected(int position) {
                // Only the first page reacts. The cast holds because every entry in viewList comes
                // from MainGroupFragment.newInstance.
                if (position == 0) {
                    ((MainGroupFragment) viewList.get(0)).get(false);
                }
            }
            @Override
            public void onPageScrollStateChanged(int state) { }
        });

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.returnImg){
            finish();
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }
}
