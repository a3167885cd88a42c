/*
 * One page of the book tabs. It inflates its layout into this RelativeLayout and binds the list to
 * a TabBookItemAdapter that starts empty; replaceAdapter later swaps in the data.
 */
package com.zensalio.ideamost.wordhelp.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONArray;
import com.zensalio.ideamost.wordhelp.R;
import com.zensalio.ideamost.wordhelp.adapter.TabBookItemAdapter;

/**
 * @title TabBookItemFragment
 */
public class TabBookItemFragment extends RelativeLayout {
    private TabBookItemAdapter adapter;
    private LinearLayout noneLayout;
    /**
     * Page type from TabBookFragment: 2 is the finished page, and any other value is the
     * unfinished one.
     */
    private int type;

    /**
     * Builds no content, so adapter and noneLayout stay null; replaceAdapter needs the
     * five-argument constructor.
     */
    public TabBookItemFragment(Context context) {
        super(context);
    }

    public TabBookItemFragment(Context context, TabBookFragment.MyHandler myHandler, int whatEdit, int whatDelete, int type) {
        super(context);
        this.type = type;
        initView(context, myHandler, whatEdit, whatDelete, type);
    }

    private void initView(Context context, TabBookFragment.MyHandler myHandler, int whatEdit, int whatDelete, int type) {
        // The ViewPager only supplies layout parameters; with attachToRoot false, addView attaches
        // the view.
        View view = LayoutInflater.from(context).inflate(R.layout.fragment_tab_book_item, new ViewPager(context), false);

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(view, params);

        ListView listView = view.findViewById(R.id.listView);
        noneLayout = view.findViewById(R.id.noneLayout);
        adapter = new TabBookItemAdapter(context, myHandler, whatEdit, whatDelete, type, new JSONArray());
        listView.setAdapter(adapter);
    }

    /**
     * Only type 2 shows the empty-state layout, and only for an empty array; other types always
     * hide it. The array is then handed to the adapter.
     */
    public void replaceAdapter(JSONArray array) {
        if (this.type == 2) {
            if (array.size() == 0) {
                noneLayout.setVisibility(View.VISIBLE);
            } else {
                noneLayout.setVisibility(View.GONE);
            }
        } else {
            noneLayout.setVisibility(View.GONE);
        }

        adapter.replace(array);
    }
}
