/*
 * Shows the "My" tab: name, day count and portrait, plus entries that open profile editing,
 * groups, store rating, about and the privacy page. The view is built once in onCreate, and user
 * info is fetched again each time the tab becomes visible. A successful reply is stored in
 * ApplicationAttrs, and updateUserInfo then reads it back from there to fill the views. onDestroy
 * clears pending messages and nulls the handler so later replies are dropped.
 */
package com.zensalio.ideamost.wordhelp.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.zensalio.ideamost.wordhelp.R;
import com.zensalio.ideamost.wordhelp.activity.MainAboutActivity;
import com.zensalio.ideamost.wordhelp.activity.MainGroupActivity;
import com.zensalio.ideamost.wordhelp.activity.MainUserActivity;
import com.zensalio.ideamost.wordhelp.activity.WebViewActivity;
import com.zensalio.ideamost.wordhelp.model.UserInfo;
import com.zensalio.ideamost.wordhelp.service.MainService;
import com.zensalio.ideamost.wordhelp.util.ApplicationAttrs;
import com.zensalio.ideamost.wordhelp.util.GlideApp;

/**
 * 我的
 */

public class TabMyFragment extends BaseFragment implements View.OnClickListener {


    //上下文
    private Context context = null;
    /**
     * Inflated once in onCreate and returned by onCreateView; it stays null when onCreate takes
     * the restart path.
     */
    private View view = null;
    /**
     * Gets the user-info reply; onDestroy sets it to null so handleMessage can ignore late
     * replies.
     */
    private MyHandler myHandler = null;

    //头像
    private ImageView portraitImg = null;

    //昵称
    private TextView nickText = null;

    //修改
    private TextView modifyText = null;

    //天数
    private TextView dayText = null;


    /**
     * Tag passed to MainService so handleMessage can match the reply; it is the only request this
     * fragment sends.
     */
    private final int whatUser = 1;

    /**
     * 返回一个实例
     */
    public static TabMyFragment newInstance() {
        return new TabMyFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this.getActivity();

        // With empty app-wide state the app restarts and nothing below runs, so no view, handler
        // or listeners are created.
        if (ApplicationAttrs.getInstance().isNull()) {
            ApplicationAttrs.getInstance().restartApp(context);
            return;
        }

        myHandler = new MyHandler(Looper.myLooper());

        // Inflated detached, using the throwaway LinearLayout only for layout params, so the
        // fragment container can attach it.
        view = LayoutInflater.from(context).inflate(R.layout.fragment_tab_my, new LinearLayout(context), false);

        portraitImg = view.findViewById(R.id.portraitImg);
        nickText = view.findViewById(R.id.nickText);
        modifyText = view.findViewById(R.id.modifyText);
        dayText = view.findViewById(R.id.dayText);
        RelativeLayout groupLayout = view.findViewById(R.id.groupLayout);
        RelativeLayout rateLayout = view.findViewById(R.id.rateLayout);
        RelativeLayout aboutLayout = view.findViewById(R.id.aboutLayout);
        RelativeLayout privacyLayout = view.findViewById(R.id.privacyLayout);

        //监听
        modifyText.setOnClickListener(this);
        groupLayout.setOnClickListener(this);
        rateLayout.setOnClickListener(this);
        aboutLayout.setOnClickListener(this);
        privacyLayout.setOnClickListener(this);
    }

    @Override
    protected void onVisible() {
        super.onVisible();

        // Fetches again on every show, so edits made on the profile screen appear when the user
        // comes back.
        new MainService().post(context, "/data/user/getUserInfoNew", null, myHandler, whatUser);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //修改
            case R.id.modifyText:
                startActivity(new Intent(context, MainUserActivity.class));

                break;

            //小组
            case R.id.groupLayout:
                startActivity(new Intent(context, MainGroupActivity.class));
                break;

            //评分
            case R.id.rateLayout:
                // The market: URI needs an app that can handle it; if none is present
                // startActivity throws, and the catch shows a toast instead.
                try {
                    Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, R.string.activityMainLeftRateNone, Toast.LENGTH_SHORT).show();
                }

                break;

            //关于
            case R.id.aboutLayout:
                startActivity(new Intent(context, MainAboutActivity.class));

                break;

            //隐私
            case R.id.privacyLayout: {
                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("title", getString(R.string.activityMainLeftPrivacy));
                // The privacy page URL is the site base string with "disclaimer" appended.
                intent.putExtra("url", getString(R.string.appWebsite) + "disclaimer");
                startActivity(intent);

                break;
            }
        }
    }

    private class MyHandler extends Handler {

        private MyHandler(@NonNull Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // After onDestroy this is null, so a reply landing then is dropped instead of touching
            // released views.
            if (myHandler == null) {
                return;
            }

            int ret;
            JSONObject obj = (JSONObject) msg.obj;

            if (msg.what == whatUser) {
                if (obj != null) {
                    ret = obj.getIntValue("state");

                    if (ret == 0) {
                        UserInfo userInfo = obj.getObject("user", UserInfo.class);

                        //设置用户信息
                        ApplicationAttrs.getInstance().setUserInfo(userInfo);
                        // The views are filled from the copy just stored in ApplicationAttrs, not
                        // from the local userInfo.
                        updateUserInfo();
                    }
                }
            }
        }
    }

    /**
     * 更新用户信息
     */
    private void updateUserInfo() {
        // Reads the user last stored by a successful reply.
        UserInfo userInfo = ApplicationAttrs.getInstance().getUserInfo();

        nickText.setText(userInfo.getName());
        dayText.setText(userInfo.getBookLevelNum() + "");

        //头像
        if (userInfo.getHeadPortrait() != null) {
            GlideUrl glideUrl = new GlideUrl(getString(R.string.appIpUpload) + userInfo.getHeadPortrait(),
                    new LazyHeaders.Builder()
                            .addHeader("Cookie", ApplicationAttrs.getInstance().getSessionId())
                            .build());

            GlideApp.with(context)
                    .load(glideUrl)
                    .circleCrop()
                    .into(portraitImg);
        } else {
            if (userInfo.getSex() == 1) {
                portraitImg.setImageResource(R.drawable.activity_login_profile_male);
            } else {
                portraitImg.setImageResource(R.drawable.activity_login_profile_female);
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return view;
    }


    @Override
    public void onDestroy() {
        // Unlike the home tab, this fragment registers no receiver, so there is nothing to
        // unregister here.
        context = null;

        //移除所有未处理的消息
        myHandler.removeCallbacksAndMessages(null);
        myHandler = null;

        portraitImg = null;
        nickText = null;
        modifyText = null;
        dayText = null;

        super.onDestroy();
    }
}
