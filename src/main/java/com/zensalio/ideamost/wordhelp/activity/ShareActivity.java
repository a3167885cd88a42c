/*
 * Builds a shareable daily study card and sends a capture of it through the WeChat open SDK.
 * onCreate asks MainService for a random background image and the user's figures for today, and
 * MyHandler fills in the card from the replies. Each reply is routed by the what code it was
 * posted with and arrives as a JSONObject in msg.obj, where state 0 is treated as success. Sharing
 * to a friend sends the card at once. Sharing to the timeline first fetches a random sentence,
 * which is shown in a dialog that can refresh it or copy it before share runs. share crops the
 * window to contentLayout, saves a JPEG under a per-user folder, and sends the bitmap.
 */
package com.zensalio.ideamost.wordhelp.activity;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.githang.statusbar.StatusBarCompat;
import com.zensalio.ideamost.wordhelp.R;
import com.zensalio.ideamost.wordhelp.model.UserInfo;
import com.zensalio.ideamost.wordhelp.service.MainService;
import com.zensalio.ideamost.wordhelp.util.ApplicationAttrs;
import com.zensalio.ideamost.wordhelp.util.GlideApp;
import com.zensalio.ideamost.wordhelp.weidget.LoadingDialog;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Objects;

public class ShareActivity extends BaseActivity implements View.OnClickListener{
    /**
     * These what codes tell MyHandler which request a reply belongs to; whatWord and whatWordSet
     * use the same endpoint and differ only in how the reply is shown.
     */
    private final int whatWord = 1;
    private final int whatWordSet = 2;
    private final int whatBg = 3;
    private final int whatUser = 4;
    /**
     * The fields below are nulled in onDestroy; changeImg and wordText stay null until the first
     * sentence dialog is built.
     */
    private Context context;
    private LoadingDialog dialog;
    private MyHandler myHandler;
    private IWXAPI wxApi;
    private ImageView changeImg;
    private TextView wordText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        StatusBarCompat.setStatusBarColor(this,ContextCompat.getColor(this,R.color.white));
        context=this;
        // Within this class the loading dialog is only dismissed, in the failure branch for user
        // data.
        dialog=new LoadingDialog(context,false,null);
        // onCreate runs on the main thread, so replies are handled on the UI thread and may touch
        // views.
        myHandler = new MyHandler(Looper.myLooper());
        // The API object is registered with the app id before any share can call sendReq on it.
        wxApi= WXAPIFactory.createWXAPI(this,getString(R.string.appWeiXinID),false);
        wxApi.registerApp(getString(R.string.appWeiXinID));

        ImageView returnImg=findViewById(R.id.returnImg);
        TextView bottomText=findViewById(R.id.bottomText);

        returnImg.setOnClickListener(this);
        bottomText.setOnClickListener(this);

        // Both requests go out together and their replies may arrive in either order, since each
        // is handled on its own by its what code.
        new MainService().post(context,"/data/word/sharePageBackground/getRandomPageBackgroundImg",null,myHandler,whatBg);
        new MainService().post(context,"/data/user/getUserTodayWordData",null,myHandler,whatUser);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.returnImg:
                finish();
                break;
            case R.id.bottomText:
                // Bottom sheet with the two share targets; it is shown before its window is
                // configured and given content.
                final AlertDialog alertDialog=new AlertDialog.Builder(context,R.style.alertDialogSelector).create();
                alertDialog.setCanceledOnTouchOutside(true);
                alertDialog.show();

                Window window = alertDialog.getWindow();
                // getWindow can return null, and in that case no targets are wired and the sheet
                // stays empty.
                if (window!=null){
                    window.setGravity(Gravity.BOTTOM);
                    WindowManager.LayoutParams layoutParams=window.getAttributes();
                    // Stretches the sheet to the full display width.
                    layoutParams.width=getWindowManager().getDefaultDisplay().getWidth();
                    window.setAttributes(layoutParams);
                    window.setContentView(R.layout.alert_dialog_share);

                    window.findViewById(R.id.wxFriendText).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            alertDialog.dismiss();
                            // A share to a friend captures the card as it is now, with no sentence
                            // step.
                            share(SendMessageToWX.Req.WXSceneSession);
                        }
                    });
                    window.findViewById(R.id.wxCircleText).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            alertDialog.dismiss();
                            // A timeline share first asks for a sentence; the whatWord reply
                            // either opens the sentence dialog or, if the sentence is empty,
                            // shares at once.
                            getWord(whatWord);
                        }
                    });
                }

                break;
        }
    }

    public void getWord(int what){
        // The icon spins only on a refresh (whatWordSet). It also needs the word dialog to have
        // been built, because changeImg is only set there.
        if (changeImg!=null&&what==whatWordSet) {
            // The rotation pivots on the icon's centre; 500 ms with one repeat gives two full
            // turns, about one second.
            RotateAnimation rotateAnimation=new RotateAnimation(0f, 360f,Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setDuration(500);
            rotateAnimation.setRepeatCount(1);
            rotateAnimation.setInterpolator(new LinearInterpolator());

            changeImg.startAnimation(rotateAnimation);
        }

        // The what code passed in decides whether the reply builds a new dialog (whatWord) or only
        // replaces the shown text (whatWordSet).
        new MainService().post(context,"/data/word/shareWords/getRandomShareWords",null,myHandler,what);
    }

    /**
     * Inner class, so it reads and writes the activity's views and fields directly.
     */
    private class MyHandler extends Handler {

        private MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // onDestroy sets myHandler to null, so replies that arrive after the activity is gone
            // are dropped instead of touching released views.
            if (myHandler==null)
                return;
            else {
                // Each branch checks for null before using the reply.
                JSONObject jsonObject = (JSONObject) msg.obj;
                if (msg.what==whatWord){
                    if (jsonObject!=null&&jsonObject.getIntValue("state")==0){
                        // A non-empty sentence opens the dialog; an empty or missing one goes
                        // straight to the timeline share.
                        if (!TextUtils.isEmpty(jsonObject.getString("msg"))){
                            AlertDialog alertDialog=new AlertDialog.Builder(context,R.style.alertDialogSelector).create();
                            alertDialog.setCanceledOnTouchOutside(true);
                            alertDialog.show();

                            Window window = alertDialog.getWindow();
                            if (window!=null){
                                window.setGravity(Gravity.BOTTOM);
                                WindowManager.LayoutParams layoutParams=window.getAttributes();
                                layoutParams.width=getWindowManager().getDefaultDisplay().getWidth();
                                window.setAttributes(layoutParams);

                                window.setContentView(R.layout.alert_dialog_share_word);
                                window.findViewById(R.id.closeImg).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        alertDialog.dismiss();
                                    }
                                });
                                window.findViewById(R.id.changeLayout).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Refresh reuses this dialog; the whatWordSet reply only
                                        // swaps the text in wordText.
                                        getWord(whatWordSet);
                                    }
                                });
                                window.findViewById(R.id.copyText).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                        // Copies whatever wordText shows now, including a
                                        // refreshed sentence, then closes the dialog and shares.
                                        ClipData clipData = ClipData.newPlainText("单词帮",wordText.getText());
                                        clip.setPrimaryClip(clipData);

                                        alertDialog.dismiss();
                                        share(SendMessageToWX.Req.WXSceneTimeline);
                                    }
                                });
                                // Cancel skips the copy but still shares to the timeline, so both
                                // buttons end in a share.
                                window.findViewById(R.id.cancelText).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        alertDialog.dismiss();
                                        share(SendMessageToWX.Req.WXSceneTimeline);
                                    }
                                });

                                // Stored so that later refreshes and the spin in getWord reach
                                // this dialog; each new whatWord reply points them at the newest
                                // dialog.
                                changeImg=window.findViewById(R.id.changeImg);
                                wordText=window.findViewById(R.id.wordText);
                                wordText.setText(jsonObject.getString("msg"));
                            }
                        }else
                            share(SendMessageToWX.Req.WXSceneTimeline);
                    }
                }else if (msg.what==whatWordSet){
                    if (jsonObject!=null&&jsonObject.getIntValue("state")==0){
                        if (!TextUtils.isEmpty(jsonObject.getString("msg"))){
                            // Guards against a refresh reply arriving before any sentence dialog
                            // has set wordText.
                            if (wordText!=null)
                                wordText.setText(jsonObject.getString("msg"));
                        }
                    }
                }else if (msg.what==whatBg){
                    if (jsonObject!=null&&jsonObject.getIntValue("state")==0){
                        // The image URL is the upload base string plus the path in msg, and the
                        // session id is sent as a Cookie header on the image request.
                        GlideApp.with(context).load(new GlideUrl(context.getString(R.string.appIpUpload) + jsonObject.getString("msg"),
                                new LazyHeaders.Builder().addHeader("Cookie", ApplicationAttrs.getInstance()
                                        .getSessionId()).build())).into((ImageView) findViewById(R.id.bgImg));
                    }
                }else if (msg.what==whatUser){
                    if (jsonObject!=null&&jsonObject.getIntValue("state")==0){
                        ImageView portraitImg=findViewById(R.id.portraitImg);
                        TextView nickText=findViewById(R.id.nickText);
                        TextView sloganText=findViewById(R.id.sloganText);
                        TextView numText1=findViewById(R.id.numText1);
                        TextView numText2=findViewById(R.id.numText2);
                        TextView numText3=findViewById(R.id.numText3);
                        TextView monthText=findViewById(R.id.monthText);
                        TextView dayText=findViewById(R.id.dayText);

                        // Avatar, name and book come from the app-wide stored UserInfo, not from
                        // this reply.
                        UserInfo userInfo = ApplicationAttrs.getInstance().getUserInfo();
                        // With no avatar path, sex 1 gets the male placeholder and any other value
                        // the female one.
                        if (userInfo.getHeadPortrait()!=null){
                            GlideApp.with(context).load(new GlideUrl(getString(R.string.appIpUpload)+userInfo.getHeadPortrait(),
                                    new LazyHeaders.Builder().addHeader("Cookie",ApplicationAttrs.getInstance()
                                            .getSessionId()).build())).circleCrop().into(portraitImg);
                        }else {
                            if (userInfo.getSex()==1)
                                portraitImg.setImageResource(R.drawable.activity_login_profile_male);
                            else
                                portraitImg.setImageResource(R.drawable.activity_login_profile_female);
                        }

                        nickText.setText(ApplicationAttrs.getInstance().getUserInfo().getName());
                        sloganText.setText(getString(R.string.shareSlogan1,userInfo.getNowBookName()));

                        // The three counts are read from the nested todayWordData object and shown
                        // as strings.
                        JSONObject wordData = jsonObject.getJSONObject("todayWordData");
                        numText1.setText(wordData.getString("todayUserPracticeWordNum"));
                        numText2.setText(wordData.getString("todayReviewWordNum"));
                        numText3.setText(wordData.getString("todayBookLevelNum"));

                        // Calendar.MONTH counts from zero, so March gives 2 and indexes "Mar"; the
                        // date is the device's local date.
                        String[] strings={"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"};
                        Calendar calendar = Calendar.getInstance();
                        monthText.setText(strings[calendar.get(Calendar.MONTH)]);
                        dayText.setText(calendar.get(Calendar.DAY_OF_MONTH)+"");
                    }else {
                        // Only a failed user-data reply gives feedback; a failed background reply
                        // leaves the default background with no message.
                        dialog.dismiss();
                        Toast.makeText(context,R.string.appToastFailed,Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    private void share(int scene){
        // 获取当前屏幕截图
        View view = getWindow().getDecorView();
        // The decor view's drawing cache holds the whole window, including the status bar, so it
        // is cropped below.
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap bitmap = view.getDrawingCache();

        if (bitmap != null) {
            RelativeLayout contentLayout=findViewById(R.id.contentLayout);

            int width = contentLayout.getWidth();
            int height = contentLayout.getHeight();
            int []locations=new int[2];
            contentLayout.getLocationOnScreen(locations);
            // The on-screen position is used as the offset into the window bitmap; for example,
            // content at (0, 72) sized 1080×1800 is cut from rows 72 to 1871.
            bitmap = Bitmap.createBitmap(bitmap, locations[0], locations[1], width, height);

            contentLayout.setDrawingCacheEnabled(false);

            String filename;
            // From Android 10 the image goes to app-specific external storage (requireNonNull
            // throws if that is unavailable); earlier versions write under the external storage
            // root plus the app directory string; both end in a folder named by user id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                filename = Objects.requireNonNull(context.getExternalFilesDir("data")).getAbsolutePath()+"/share/"
                        + ApplicationAttrs.getInstance().getUserInfo().getId()+"/";
            else
                filename = Environment.getExternalStorageDirectory() + getString(R.string.appDirectory)+"/share/"
                        + ApplicationAttrs.getInstance().getUserInfo().getId()+"/";

            File directory = new File(filename);
            if (!directory.exists())
                if (!directory.mkdirs()) {
                    Toast.makeText(context, R.string.appToastFailed, Toast.LENGTH_SHORT).show();
                    return;
                }

            // A millisecond timestamp names the file, so each share writes a new file.
            String screenImg = System.currentTimeMillis() + ".jpg";
            File file = new File(directory, screenImg);

            // try-with-resources closes the stream; a write error is only logged and the share
            // still goes ahead.
            try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                fileOutputStream.flush();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The message carries the cropped bitmap held in memory, not the saved file.
        WXImageObject wxImageObject=new WXImageObject(bitmap);
        WXMediaMessage wxMediaMessage=new WXMediaMessage(wxImageObject);
        SendMessageToWX.Req req=new SendMessageToWX.Req();
        req.transaction=buildTransaction();
        req.message=wxMediaMessage;
        // The scene chooses the target: WXSceneSession for a friend chat, WXSceneTimeline for the
        // timeline.
        req.scene=scene;
        wxApi.sendReq(req);
    }

    private String buildTransaction() {
        // The prefix plus the current time in milliseconds gives each request its own transaction
        // id.
        return "img"+ System.currentTimeMillis();
    }

    @Override
    protected void onDestroy() {
        context=null;
        dialog=null;
        // Pending messages are cleared before the handler is nulled, and any reply posted later
        // hits the null check in handleMessage.
        myHandler.removeCallbacksAndMessages(null);
        myHandler=null;
        wxApi=null;
        wordText=null;
        changeImg=null;
        super.onDestroy();
    }
}
