/*
 * Builds the home tab's view once in onCreate and keeps it. Each time the tab becomes visible, and
 * whenever a "refresh" broadcast arrives, it sends two MainService requests. Their JSON replies
 * reach MyHandler, which tells them apart by msg.what. One reply fills the textbook level
 * progress, the other fills the user counters. A one-time banner request builds a ViewPager
 * carousel with dot indicators, which a self-rescheduling whatAuto message advances every 5
 * seconds. onDestroy unregisters the receiver, drops pending messages and clears references, and
 * the handler ignores any reply that arrives after that.
 */
package com.zensalio.ideamost.wordhelp.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.zensalio.ideamost.wordhelp.R;
import com.zensalio.ideamost.wordhelp.activity.MainLevelActivity;
import com.zensalio.ideamost.wordhelp.activity.MainReviewActivity;
import com.zensalio.ideamost.wordhelp.activity.MainStartActivity;
import com.zensalio.ideamost.wordhelp.activity.MainVocabActivity;
import com.zensalio.ideamost.wordhelp.activity.ShareActivity;
import com.zensalio.ideamost.wordhelp.activity.WebViewActivity;
import com.zensalio.ideamost.wordhelp.adapter.ViewPagerAdapter;
import com.zensalio.ideamost.wordhelp.model.UserInfo;
import com.zensalio.ideamost.wordhelp.service.MainService;
import com.zensalio.ideamost.wordhelp.util.ApplicationAttrs;
import com.zensalio.ideamost.wordhelp.util.DisplayUtil;
import com.zensalio.ideamost.wordhelp.util.GlideApp;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页的Fragment
 */

public class TabIndexFragment extends BaseFragment implements View.OnClickListener {


    //上下文
    private Context context = null;
    /**
     * Inflated once in onCreate and returned as is by onCreateView, so the same view object lives
     * for the whole fragment; it stays null if onCreate takes the restart path.
     */
    private View view = null;
    /**
     * Gets every server reply and the carousel ticks; onDestroy sets it to null, which
     * handleMessage checks to drop late replies.
     */
    private MyHandler myHandler = null;


    //数字部分的内容
    private TextView numText1 = null, numText2 = null, numText3 = null;

    //课本名称
    private TextView textbookText = null;

    //当前课本的当前等级
    private TextView levelText = null;

    //学习单词的数量
    private TextView numLearnedText = null;

    //完成百分比
    private TextView progressText = null;

    //进度条
    private ProgressBar progressBar = null;

    //ViewPager
    private ViewPager viewPager = null;


    /**
     * Tags that MainService is given with each request so handleMessage can tell the replies
     * apart; whatAuto is never sent to the server and only drives the banner carousel.
     */
    private final int whatGet = 1;
    private final int whatUser = 2;
    private final int whatBanner = 3;
    private final int whatAuto = 4;


    /**
     * 返回一个实例
     */
    public static TabIndexFragment newInstance() {
        return new TabIndexFragment();
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this.getActivity();

        // When the app-wide state is empty the app is restarted and setup stops here, so the
        // handler, view, listeners, banner request and receiver registration are all skipped.
        if (ApplicationAttrs.getInstance().isNull()) {
            ApplicationAttrs.getInstance().restartApp(context);
            return;
        }

        // Bound to the looper of the thread running onCreate, which is the UI thread, so
        // handleMessage may touch views directly.
        myHandler = new MyHandler(Looper.myLooper());

        // The throwaway LinearLayout only supplies layout params; with attachToRoot false the view
        // stays detached so the fragment container can attach it.
        view = LayoutInflater.from(context).inflate(R.layout.fragment_tab_index, new LinearLayout(context), false);
        numText1 = view.findViewById(R.id.numText1);
        numText2 = view.findViewById(R.id.numText2);
        numText3 = view.findViewById(R.id.numText3);
        textbookText = view.findViewById(R.id.textbookText);
        levelText = view.findViewById(R.id.levelText);
        numLearnedText = view.findViewById(R.id.numLearnedText);
        progressText = view.findViewById(R.id.progressText);
        progressBar = view.findViewById(R.id.progressBar);
        viewPager = view.findViewById(R.id.viewPager);
        LinearLayout shareLayout = view.findViewById(R.id.shareLayout);

        //设置监听
        levelText.setOnClickListener(this);
        shareLayout.setOnClickListener(this);


        //获取Banner
        // The banner list is fetched only once per fragment instance. The last argument is the tag
        // that handleMessage matches the reply against.
        new MainService().post(context, "/data/banner/getWordBannerList", null, myHandler, whatBanner);


        //注册广播
        context.registerReceiver(receiver, new IntentFilter("MainActivity"));
    }

    /**
     * Refreshes on every show, so progress and counters changed on other screens appear when the
     * user comes back to this tab.
     */
    @Override
    protected void onVisible() {
        super.onVisible();
        refresh();
    }

    /**
     * The two requests are independent and update separate views, so their replies may be handled
     * in either order.
     */
    private void refresh() {
        MainService mainService = new MainService();

        //获取用户的课本等级详情
        mainService.post(context, "/data/user/getUserTextBookNowLevelDetail_new", null, myHandler, whatGet);

        //获取用户信息
        mainService.post(context, "/data/user/getUserInfoNew", null, myHandler, whatUser);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //级别
            case R.id.levelText:
                Intent intent = new Intent(context, MainLevelActivity.class);
                startActivity(intent);

                break;

            //分享
            case R.id.shareLayout:
                startActivity(new Intent(context, ShareActivity.class));

                break;
        }
    }

    /**
     * Runs on the UI thread and branches on msg.what; every server reply is read as a JSONObject
     * from msg.obj and counts as a success only when "state" is 0.
     */
    private class MyHandler extends Handler {

        private MyHandler(@NonNull Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // After onDestroy this is null, so replies that land later return here instead of
            // writing into views that were released.
            if (myHandler == null) {
                return;
            }

            int ret;
            JSONObject obj = (JSONObject) msg.obj;

            if (msg.what == whatGet) {
                if (obj != null) {
                    ret = obj.getIntValue("state");


                    // Any non-zero state, or a null reply, leaves the level views showing whatever
                    // the previous refresh set.
                    if (ret == 0) {
                        ApplicationAttrs.getInstance().setGradeTextBook(obj.getJSONObject("gradeTextBook"));

                        //当前课本等级详情
                        final JSONObject gradeBookLevel = obj.getJSONObject("gradeBookLevel");

                        //课本等级下的所有单词列表
                        final JSONArray gradeBookLevelWordList = obj.getJSONArray("gradeBookLevelWordList");



                        // A word counts as learned once its practiceNum is above zero. Example: 40
                        // words with 10 practised gives "10/40", (int)(10*100.0/40) = 25 percent,
                        // and a bar of 10 out of 40.
                        int learnedNum = 0; //已学习的单词数量
                        for (int i = 0; i < gradeBookLevelWordList.size(); i++) {
                            JSONObject bookLevelWord = gradeBookLevelWordList.getJSONObject(i);
                            int practiceNum = bookLevelWord.getIntValue("practiceNum");

                            if (practiceNum > 0) {
                                learnedNum++;
                            }
                        }


                        //设置课本等级
                        levelText.setText(getString(R.string.activityMainLevel,
                                gradeBookLevel.getInteger("level")));

                        //设置学习的单词数量
                        numLearnedText.setText(getString(R.string.activityMainVocabNum,
                                learnedNum + "/" + gradeBookLevelWordList.size()));

                        //设置完成百分比
                        progressText.setText(getString(R.string.activityMainFinish,
                                (int) (learnedNum * 100.0 / gradeBookLevelWordList.size()) + ""));

                        //设置进度条
                        progressBar.setMax(gradeBookLevelWordList.size());
                        // The review button reads this progress back, so it acts as the stored
                        // learned count for the current level.
                        progressBar.setProgress(learnedNum);


                        //词汇
                        TextView vocabText = view.findViewById(R.id.vocabText);
                        // These listeners are replaced on every refresh, so each click uses the
                        // word list and level from the latest reply.
                        vocabText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(context, MainVocabActivity.class);
                                intent.putExtra("gradeBookLevelWordList", gradeBookLevelWordList);
                                startActivity(intent);
                            }
                        });

                        //开始学习
                        ImageView startImg = view.findViewById(R.id.startImg);
                        startImg.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(context, MainStartActivity.class);
                                // The level id and the full word list are passed as extras to the
                                // study screen.
                                intent.putExtra("bookLevelID", gradeBookLevel.getString("id"));
                                intent.putExtra("gradeBookLevelWordList", gradeBookLevelWordList);
                                startActivity(intent);

                            }
                        });

                        //复习
                        ImageView reviewImg = view.findViewById(R.id.reviewImg);
                        reviewImg.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // Progress 0 means no word in this level has been practised, so a
                                // toast is shown instead of opening review.
                                if (progressBar.getProgress() == 0) {
                                    Toast.makeText(context, R.string.activityMainReviewNone,
                                            Toast.LENGTH_LONG).show();

                                    return;
                                }

                                Intent intent = new Intent(context, MainReviewActivity.class);
                                intent.putExtra("bookLevelID", gradeBookLevel.getString("id"));
                                intent.putExtra("gradeBookLevelWordList", gradeBookLevelWordList);
                                startActivity(intent);

                            }
                        });
                    }
                }
            } else if (msg.what == whatUser) {
                if (obj != null) {
                    ret = obj.getIntValue("state");

                    if (ret == 0) {
                        UserInfo userInfo = obj.getObject("user", UserInfo.class);

                        //设置用户信息
                        ApplicationAttrs.getInstance().setUserInfo(userInfo);

                        //学习的单词数量
                        numText1.setText(userInfo.getUserPracticeWordNum() + "");

                        //复习的单词数量
                        numText2.setText(userInfo.getReviewWordNum() + "");

                        //坚持的天数
                        numText3.setText(userInfo.getBookLevelNum() + "");

                        //当前课本名称
                        textbookText.setText(userInfo.getNowBookName());

                    }
                }
            } else if (msg.what == whatBanner) {
                if (obj != null) {
                    ret = obj.getIntValue("state");

                    if (ret == 0) {
                        // Pages collected here are handed to ViewPagerAdapter in the same order as
                        // the dots added to dotLayout.
                        List<View> viewList = new ArrayList<>();

                        //小圆点布局
                        final LinearLayout dotLayout = view.findViewById(R.id.dotLayout);

                        //大小
                        DisplayUtil displayUtil = new DisplayUtil();
                        // An 8dp value in pixels, used as each dot's width, height and left and
                        // right margin.
                        final int size = displayUtil.dp2px(context, 8);

                        final JSONArray wordBannerList = obj.getJSONArray("wordBannerList");
                        // Each banner entry produces exactly one page and one dot at the same
                        // index, which onPageSelected relies on to highlight the right dot.
                        for (int i = 0; i < wordBannerList.size(); i++) {
                            final JSONObject banner = wordBannerList.getJSONObject(i);

                            //View
                            View view = LayoutInflater.from(context).inflate(R.layout.fragment_tab_index_viewpager_item,
                                    new LinearLayout(context), false);
                            // Inside this loop, view is the local page item, which hides the
                            // fragment's view field.
                            ImageView imageView = view.findViewById(R.id.imageView);
                            //加载
                            GlideUrl glideUrl = new GlideUrl(getString(R.string.appIpUploadNoAsk) + banner.getString("img"),
                                    new LazyHeaders.Builder()
                                            .addHeader("Cookie", ApplicationAttrs.getInstance().getSessionId())
                                            .build());
                            // The image URL is the upload base string plus the banner's "img"
                            // path, and the session id goes in the Cookie header so the server
                            // accepts the request.
                            GlideApp.with(context)
                                    .load(glideUrl)
                                    .into(imageView);

                            //监听
                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Type 1 does nothing on click; type 2 opens "content" as a
                                    // URL with "title" in WebViewActivity; any other type is
                                    // ignored.
                                    if (banner.getIntValue("type") == 1) {

                                    } else if (banner.getIntValue("type") == 2) {
                                        Intent intent = new Intent(context, WebViewActivity.class);
                                        intent.putExtra("title", banner.getString("title"));
                                        intent.putExtra("url", banner.getString("content"));
                                        startActivity(intent);
                                    }
                                }
                            });

                            //添加
                            viewList.add(view);

                            //圆点
                            View dotView = new View(context);
                            // The dot is added before its params are read, because addView gives
                            // it LinearLayout.LayoutParams, which the cast below depends on.
                            dotLayout.addView(dotView);

                            // The first dot starts highlighted to match page 0, which the adapter
                            // shows first.
                            if (i == 0) {
                                dotView.setBackgroundResource(R.drawable.fragment_tab_index_dot_hit);
                            } else {
                                dotView.setBackgroundResource(R.drawable.fragment_tab_index_dot);
                            }

                            //大小
                            LinearLayout.LayoutParams dotLayoutParams = (LinearLayout.LayoutParams) dotView.getLayoutParams();
                            dotLayoutParams.width = size;
                            dotLayoutParams.height = size;
                            dotLayoutParams.setMargins(size, 0, size, 0);
                        }

                        //Adapter
                        ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(viewList);
                        // The page listener below keeps the dots in step with the page, whether
                        // the user swipes or the auto-advance changes it.
                        viewPager.setAdapter(viewPagerAdapter);
                        //监听
                        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                            @Override
                            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                            }

                            @Override
                            public void onPageSelected(int position) {

                                // All dots are reset first, so exactly one dot stays highlighted
                                // after each page change.
                                for (int i = 0; i < dotLayout.getChildCount(); i++) {
                                    dotLayout.getChildAt(i).setBackgroundResource(R.drawable.fragment_tab_index_dot);
                                }

                                dotLayout.getChildAt(position).setBackgroundResource(R.drawable.fragment_tab_index_dot_hit);
                            }

                            @Override
                            public void onPageScrollStateChanged(int state) {

                            }
                        });


                        // Starts the carousel at page 0, with arg2 carrying the page count that
                        // each tick passes on to the next.
                        Message autoMsg = new Message();
                        autoMsg.what = whatAuto;
                        autoMsg.arg1 = 0;
                        autoMsg.arg2 = viewList.size();
                        myHandler.sendMessage(autoMsg);

                    }
                }
            } else if (msg.what == whatAuto) {
                // Each tick shows page arg1 and schedules the next one 5 seconds later, wrapping
                // to 0: with 3 banners it shows 0, 1, 2, 0 and so on. With no banners the next
                // page stays 0.
                int current = msg.arg1;
                int all = msg.arg2;
                viewPager.setCurrentItem(current);

                Message autoMsg = new Message();
                autoMsg.what = whatAuto;
                autoMsg.arg1 = current + 1 < all ? current + 1 : 0;
                autoMsg.arg2 = all;
                // The chain has no stop of its own; it ends only when onDestroy removes all
                // pending messages.
                myHandler.sendMessageDelayed(autoMsg, 5000);
            }
        }
    }

    /**
     * Returns the view built in onCreate rather than inflating a new one here.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return view;
    }


    @Override
    public void onDestroy() {
        // Unregisters with the same context used in onCreate, which is why this comes before
        // context is cleared.
        context.unregisterReceiver(receiver);
        receiver = null;

        context = null;

        //移除所有未处理的消息
        myHandler.removeCallbacksAndMessages(null);
        // Nulling the handler after clearing its queue makes any reply that still arrives return
        // early in handleMessage.
        myHandler = null;

        viewPager = null;


        numText1 = null;
        numText2 = null;
        numText3 = null;
        textbookText = null;
        levelText = null;
        numLearnedText = null;
        progressText = null;
        progressBar = null;

        super.onDestroy();
    }


    /**
     * Registered in onCreate for the "MainActivity" action. It parses the "msg" extra as JSON and
     * reruns refresh when its type is "refresh"; an intent with no extras is ignored.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras() == null) {
                return;
            }

            JSONObject msgObj = JSONObject.parseObject(intent.getExtras().getString("msg"));
            if (msgObj.getString("type").equals("refresh")) {
                refresh();
            }
        }
    };
}
