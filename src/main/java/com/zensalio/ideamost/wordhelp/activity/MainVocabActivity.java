/*
 * Shows a word list passed in by the caller on three tabs: every word, words not yet learned and
 * words already learned. onCreate splits the incoming list by each entry's practiceNum, gives each
 * list to its own MainVocabFragment, and binds the fragments with their tab titles to a ViewPager
 * driven by a tab strip.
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
import com.zensalio.ideamost.wordhelp.fragment.MainVocabFragment;
import com.zensalio.ideamost.wordhelp.weidget.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 词汇页
 */
public class MainVocabActivity extends BaseActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_vocab);
        StatusBarCompat.setStatusBarColor(this, ContextCompat.getColor(this, R.color.mainColor));

        // Read from the "gradeBookLevelWordList" extra; when absent the loop is skipped, the first
        // tab gets null and the other two get empty lists.
        ArrayList<HashMap<String, Object>> arrayList = (ArrayList<HashMap<String, Object>>)getIntent().getSerializableExtra("gradeBookLevelWordList");
        ArrayList<HashMap<String, Object>> arrayList0 = new ArrayList<>();  //未背
        ArrayList<HashMap<String, Object>> arrayList1 = new ArrayList<>();  //已背
        if(arrayList != null){
            for(int i = 0;i < arrayList.size();i ++){
                // A missing or zero practiceNum counts as not yet learned; any other value counts
                // as learned.
                Integer practiceNum = (Integer) arrayList.get(i).get("practiceNum");
                if (practiceNum == null || practiceNum == 0) {
                    arrayList0.add(arrayList.get(i));
                } else {
                    arrayList1.add(arrayList.get(i));
                }
            }
        }

        ImageView  returnImg = findViewById(R.id.returnImg);
        TextView titleText = findViewById(R.id.titleText);
        TextView otherText = findViewById(R.id.otherText);
        returnImg.setOnClickListener(this);
        otherText.setOnClickListener(this);

        titleText.setText(R.string.activityMainVocab);

        PagerSlidingTabStrip mTabs = findViewById(R.id.tabs);
        ViewPager mViewPager = findViewById(R.id.viewPager);

        // The fragment order must match the title order in mTabContents, since the adapter pairs
        // them by position: all, not learned, learned.
        List<Fragment> mFragments = new ArrayList<>();
        mFragments.add(MainVocabFragment.newInstance(arrayList));
        mFragments.add(MainVocabFragment.newInstance(arrayList0));
        mFragments.add(MainVocabFragment.newInstance(arrayList1));

        String[] mTabContents = {getString(R.string.activityMainVocabAll),
                getString(R.string.activityMainVocabNo),
                getString(R.string.activityMainVocabFinish)};

        FragmentManager mFragmentManager = getSupportFragmentManager();
        ViewPagerTabsAdapter mAdapter = new ViewPagerTabsAdapter(mFragmentManager, mFragments,
                mTabContents);
        // The tab strip is bound only after the pager has its adapter, so it can read the pages
        // and their titles.
        mViewPager.setAdapter(mAdapter);

        mTabs.setTextSize(16);
        mTabs.setTextColorResource(R.color.mainColor);
        mTabs.setViewPager(mViewPager);
    }

    @Override
    public void onClick(View view) {
        // Only the back button is acted on; the other header text is registered as a listener but
        // falls through the switch.
        switch (view.getId()) {
            case R.id.returnImg:
                finish();
                break;
        }
    }
}
