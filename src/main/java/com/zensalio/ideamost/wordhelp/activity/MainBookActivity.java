/*
 * Shows the user's textbooks as swipeable tabs and switches the current book. onCreate requests
 * the book list, and MyHandler, bound to the looper of the thread that created it, receives every
 * server reply and routes it by message code. The whatGet code builds one tab and one page per
 * book. The whatAdd code, posted by a page, saves the chosen book to the user profile, and
 * whatEdit then closes the screen.
 */
package com.zensalio.ideamost.wordhelp.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.githang.statusbar.StatusBarCompat;
import com.zensalio.ideamost.wordhelp.R;
import com.zensalio.ideamost.wordhelp.adapter.ViewPagerAdapter;
import com.zensalio.ideamost.wordhelp.fragment.MainBookItemFragment;
import com.zensalio.ideamost.wordhelp.service.MainFileService;
import com.zensalio.ideamost.wordhelp.service.MainService;
import com.zensalio.ideamost.wordhelp.weidget.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 切换/选择书
 * */
public class MainBookActivity extends BaseActivity implements View.OnClickListener {
    private Context context;
    private MyHandler myHandler;
    /**
     * These codes tag each request so that the one shared handler can tell the replies apart, so
     * they must stay distinct.
     */
    private final int whatGet = 1;
    private final int whatAdd = 2;
    private final int whatEdit = 3;

    //切换书
    private String addBookID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivity_main_book);
        StatusBarCompat.setStatusBarColor(MainBookActivity.this, ContextCompat.getColor(MainBookActivity.this, R.color.white));

        //加载
        context = MainBookActivity.this;
        // This is created in onCreate on the current thread's looper, so replies are handled on
        // the UI thread, where views may be touched.
        myHandler = new MyHandler(Looper.myLooper());

        findViewById(R.id.returnImg).setOnClickListener(this);

        // No parameters are sent, and the reply comes back to MyHandler as whatGet.
        new MainService().post(context, "/data/getAppGradeTextBookListNew", null, myHandler, whatGet);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.returnImg ) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        context = null;
        myHandler = null;
        super.onDestroy();
    }

    //设置要切换的书
    public void setAddBookID(String addBookID) {
        // This must be set before a whatAdd reply is handled, because that branch sends this value
        // as nowBookID; until then the field is null.
        this.addBookID = addBookID;
    }

    public class MyHandler extends Handler {
        private MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // msg.obj is read as a JSONObject for every code and may be null, which each branch
            // checks before use.
            JSONObject resultObj = (JSONObject) msg.obj;
            if (msg.what == whatGet) {
                //获得书的列表
                if (resultObj != null && resultObj.getIntValue("state") == 0) {
                    //声明
                    List<String> titles = new ArrayList<>();
                    // When the state is not 0 or the reply is null, no tabs are built and the
                    // screen stays empty.
                    List<View> views = new ArrayList<>();

                    //循环添加
                    JSONArray textBookList = resultObj.getJSONArray("textBookList");
                    // One title and one page are added per entry in the same order, so tab i
                    // labels page i; an empty list gives no tabs.
                    for (int i = 0; i < textBookList.size(); i++){
                        titles.add(textBookList.getJSONObject(i).getString("textName"));
                        // Each page gets this handler and the whatAdd code, so replies it posts
                        // with that code land in the whatAdd branch below.
                        views.add(new MainBookItemFragment(context, myHandler, whatAdd, textBookList.getJSONObject(i)));
                    }

                    //获得viewPager
                    PagerSlidingTabStrip tabs = findViewById(R.id.tabs);
                    ViewPager viewPager = findViewById(R.id.viewPager);

                    //设置adapter
                    ViewPagerAdapter adapter = new ViewPagerAdapter(views, titles.toArray(new String[0]));
                    // The titles array is built from the same list order as views, which keeps
                    // labels and pages matched.
                    viewPager.setAdapter(adapter);

                    //设置tabs
                    tabs.setShouldExpand(true);
                    tabs.setTextSize(15); //文字大小
                    tabs.setIndicatorbgResource(R.color.eeeeee);     //下划线颜色
                    tabs.setIndicatorPadding(30);     //下划线左右padding
                    tabs.setTextColorResource(R.color.mainColorRed);             //文字选中颜色
                    tabs.setTextHintColorResource(R.color.black);
                    tabs.setLeftRightPadding(30);    //设置左右padding
                    // The strip is bound after the adapter is set, so the pager already has its
                    // pages when the strip attaches.
                    tabs.setViewPager(viewPager);
                }
            }
            else if (msg.what == whatAdd){
                //切换
                if (resultObj != null && (resultObj.getIntValue("state") == 0 || resultObj.getIntValue("state") == 2)) {
                    // Both state 0 and state 2 lead to saving the book; any other state, or a null
                    // reply, does nothing.
                    Map<String, Object> params = new HashMap<>();
                    params.put("nowBookID", addBookID);
                    // The reply to this profile edit comes back as whatEdit.
                    new MainFileService().post(context, "/data/user/editUser", null, params, myHandler, whatEdit);
                }
            }
            else if (msg.what == whatEdit){
                // The screen closes whatever the edit reply says, success or failure.
                finish();
            }
        }
    }
}
