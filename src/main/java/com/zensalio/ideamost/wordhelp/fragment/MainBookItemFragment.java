/*
 * Inflates the book item layout to fill this RelativeLayout and binds its list to a
 * MainBookItemAdapter once, at construction.
 */
package com.zensalio.ideamost.wordhelp.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONObject;
import com.zensalio.ideamost.wordhelp.R;
import com.zensalio.ideamost.wordhelp.activity.MainBookActivity;
import com.zensalio.ideamost.wordhelp.adapter.MainBookItemAdapter;

/**
 * @title MainBookItemFragment
 */
public class MainBookItemFragment extends RelativeLayout {
    /**
     * This constructor builds no content; the view stays empty because only the four-argument
     * constructor runs initView.
     */
    public MainBookItemFragment(Context context) {
        super(context);
    }

    /**
     * This is a view used as one ViewPager page, not a Fragment. The handler, message code and book
     * object go straight to the list adapter.
     */
    public MainBookItemFragment(Context context, MainBookActivity.MyHandler myHandler, int whatAdd, JSONObject wordBookObj) {
        super(context);
        initView(context, myHandler, whatAdd, wordBookObj);
    }

    private void initView(Context context, MainBookActivity.MyHandler myHandler, int whatAdd, JSONObject wordBookObj) {
        // The throwaway ViewPager only supplies layout parameters; with attachToRoot false, the
        // inflated view is attached by the addView call below.
        View view = LayoutInflater.from(context).inflate(R.layout.activity_main_book_item, new ViewPager(context), false);
        // Match-parent on both axes, so the page fills whatever size the pager gives it.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(view, params);

        ListView listView = view.findViewById(R.id.listView);
        MainBookItemAdapter adapter = new MainBookItemAdapter(context, myHandler, whatAdd, wordBookObj);
        listView.setAdapter(adapter);

    }
}
