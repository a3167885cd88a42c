/*
 * Holds two list pages in a tabbed ViewPager that split the user's added books into unfinished and
 * finished ones. Each time the fragment becomes visible it fetches the user info. A successful
 * reply is stored in ApplicationAttrs and triggers a second request for the added books, whose
 * reply is split by bookFinishFlag and handed to the two pages. The pages report edits and
 * deletions through the same handler, which reruns this chain. If the app state is missing at
 * creation, the app is restarted and no view is built.
 */
package com.zensalio.ideamost.wordhelp.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zensalio.ideamost.wordhelp.R;
import com.zensalio.ideamost.wordhelp.adapter.ViewPagerAdapter;
import com.zensalio.ideamost.wordhelp.model.UserInfo;
import com.zensalio.ideamost.wordhelp.service.MainService;
import com.zensalio.ideamost.wordhelp.util.ApplicationAttrs;
import com.zensalio.ideamost.wordhelp.weidget.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

/**
 * @title TabBookFragment
 */
public class TabBookFragment extends BaseFragment {
    private Context context;
    private MyHandler myHandler;
    private View view;
    /**
     * Page 0 shows unfinished books and page 1 finished ones; the handler relies on this order.
     */
    private List<View> viewList = new ArrayList<>();
    /**
     * Message codes for this handler; whatEdit and whatDelete are passed into each page so that
     * its rows can report back.
     */
    private final int whatUser = 1;
    private final int whatGet = 2;
    private final int whatEdit = 3;
    private final int whatDelete = 4;

    public static TabBookFragment newInstance() {
        return new TabBookFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();

        // Returns before the view is built, so view stays null and onCreateView returns null.
        if (ApplicationAttrs.getInstance().isNull()) {
            ApplicationAttrs.getInstance().restartApp(context);
            return;
        }

        myHandler = new MyHandler(Looper.myLooper());
        view = LayoutInflater.from(context).inflate(R.layout.fragment_tab_book, new LinearLayout(context), false);
        PagerSlidingTabStrip tabsStrip = view.findViewById(R.id.tabs);
        ViewPager pager = view.findViewById(R.id.viewPager);

        // The last argument is the page type: 1 for unfinished and 2 for finished, which sets the
        // empty-state rule in TabBookItemFragment.
        TabBookItemFragment itemFragment1 = new TabBookItemFragment(context, myHandler, whatEdit, whatDelete, 1);
        viewList.add(itemFragment1);

        TabBookItemFragment itemFragment2 = new TabBookItemFragment(context, myHandler, whatEdit, whatDelete, 2);
        viewList.add(itemFragment2);

        // The titles follow the same order as viewList.
        pager.setAdapter(new ViewPagerAdapter(viewList, new String[]{getString(R.string.fragmentBookTitle1), getString(R.string.fragmentBookTitle2)}));
        tabsStrip.setIndicatorPadding(200);
        tabsStrip.setTextSize(14);
        tabsStrip.setTextColorResource(R.color.mainColorRed);
        tabsStrip.setTextHintColorResource(R.color.black);
        tabsStrip.setViewPager(pager);
    }

    @Override
    protected void onVisible() {
        super.onVisible();
        // Runs on each resume and each unhide, so both lists reload whenever the tab comes back
        // into view.
        new MainService().post(context, "/data/user/getUserInfoNew", null, myHandler, whatUser);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return view;
    }

    public class MyHandler extends Handler {
        private MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Set to null in onDestroy, so replies that arrive afterwards are ignored.
            if (myHandler == null) {
                return;
            }
            JSONObject obj = (JSONObject) msg.obj;
            if (msg.what == whatUser) {
                // A failed reply keeps the signed-in user and the pages as they are.
                if (obj == null || obj.getIntValue("state") != 0) {
                    return;
                }
                // The book request is sent only after the fresh user info is stored.
                UserInfo userInfo = obj.getObject("user", UserInfo.class);
                ApplicationAttrs.getInstance().setUserInfo(userInfo);
                new MainService().post(context, "/data/user/getUserAddedBookData", null, myHandler, whatGet);
            } else if (msg.what == whatGet) {
                if (obj != null && obj.getIntValue("state") == 0) {
                    JSONArray noFinishAdded = new JSONArray();
                    JSONArray finishAdded = new JSONArray();
                    JSONArray userAddedBookArr = obj.getJSONArray("userAddedBookArr");
                    for (int i = 0; i < userAddedBookArr.size(); i++) {
                        JSONObject bookObj = userAddedBookArr.getJSONObject(i);
                        // A flag of 0 means unfinished, and any other value goes to the finished
                        // list; e.g. flags [0, 1, 0] give two unfinished books and one finished
                        // book.
                        if (bookObj.getInteger("bookFinishFlag") == 0) {
                            noFinishAdded.add(bookObj);
                        } else {
                            finishAdded.add(bookObj);
                        }
                    }

                    // Both pages are replaced even when their array is empty, so stale rows are
                    // cleared.
                    TabBookItemFragment itemFragment1 = (TabBookItemFragment) viewList.get(0);
                    itemFragment1.replaceAdapter(noFinishAdded);
                    TabBookItemFragment itemFragment2 = (TabBookItemFragment) viewList.get(1);
                    itemFragment2.replaceAdapter(finishAdded);
                }
            } else if (msg.what == whatEdit) {
                // An edit or a delete reloads both lists through the full user info chain.
                onVisible();
            } else if (msg.what == whatDelete) {
                onVisible();
            }
        }
    }

    @Override
    public void onDestroy() {
        context = null;
        viewList = null;
        myHandler = null;
        super.onDestroy();
    }
}
