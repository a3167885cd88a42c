/*
 * Lists the levels fetched from the server, lets the user pick one, and runs a two-step purchase
 * for a single or a group buy. Every request posts its reply to MyHandler with a code. whatGet
 * fills the list and scrolls to the current level, and whatSave closes the screen once a level is
 * saved. whatAddBuy and whatAddBuyGroup create an order, and whatAddBuyGroup + 1 returns the
 * signed fields that are handed to the WeChat SDK. A receiver for the "WeiXinPay" action reloads
 * the levels when a broadcast reports state 0.
 */
package com.zensalio.ideamost.wordhelp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.githang.statusbar.StatusBarCompat;
import com.zensalio.ideamost.wordhelp.R;
import com.zensalio.ideamost.wordhelp.adapter.MainLevelAdapter;
import com.zensalio.ideamost.wordhelp.service.MainService;
import com.zensalio.ideamost.wordhelp.util.MethodUtil;
import com.zensalio.ideamost.wordhelp.weidget.LoadingDialog;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * 关卡列表并购买
 * */
public class MainLevelActivity extends BaseActivity implements View.OnClickListener {
    private Context context;
    private LoadingDialog dialog;
    private MyHandler myHandler;
    private ListView levelList;

    /**
     * These are request codes for the shared handler. The second payment step uses whatAddBuyGroup
     * + 1, which is 5, so no other code may take that value.
     */
    private final int whatGet = 1;
    private final int whatSave = 2;
    private final int whatAddBuy = 3;
    private final int whatAddBuyGroup = 4;
    private MainLevelAdapter adapter;
    /**
     * This is written in the whatGet branch and read later by the delayed scroll runnable, which
     * is why it is a field and not a local.
     */
    private int nowLevelPosition;

    //微信
    private IWXAPI wxApi;
    /**
     * A broadcast with an extras bundle whose state is 0 shows a toast and calls getLevel again.
     * Other states are ignored, and any exception raised here is only printed.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try{
                if (intent.getExtras() != null && intent.getExtras().getInt("state") == 0) {
                    // The outer field is named explicitly because the onReceive parameter, also
                    // called context, shadows it.
                    Toast.makeText(MainLevelActivity.this.context, R.string.appWeiXinPayOk, Toast.LENGTH_SHORT).show();
                    getLevel();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_level);
        StatusBarCompat.setStatusBarColor(MainLevelActivity.this, ContextCompat.getColor(MainLevelActivity.this, R.color.mainLevelContentBg));
        context = MainLevelActivity.this;
        dialog = new LoadingDialog(context, false, null);
        myHandler = new MyHandler(Looper.myLooper());
        // The SDK instance is created and registered with the app ID from resources; payWeixin and
        // the final payment step both use it.
        wxApi = WXAPIFactory.createWXAPI(context, getString(R.string.appWeiXinID), false);
        wxApi.registerApp(getString(R.string.appWeiXinID));
        // The receiver is registered here and unregistered in onDestroy, so the two calls must
        // stay paired.
        registerReceiver(receiver, new IntentFilter("WeiXinPay"));

        ImageView returnImg = findViewById(R.id.returnImg);
        levelList = findViewById(R.id.levelList);

        // The adapter starts with an empty array so the list can be shown before the first reply
        // arrives; the whatGet branch replaces the data.
        adapter = new MainLevelAdapter(context, dialog, new JSONArray());
        levelList.setAdapter(adapter);

        returnImg.setOnClickListener(this);

        getLevel();

    }

    //获取所有关卡
    public void getLevel(){
        // The dialog shown here is dismissed in the whatGet branch, whatever the outcome.
        dialog.show();
        new MainService().post(context, "/data/getAppGradeTextBookLevel", null, myHandler, whatGet);
    }

    //设置选择的关卡
    public void setNowLevel(String levelID){
        dialog.show();
        Map<String, Object> params = new HashMap<>();
        params.put("levelID", levelID);

        // A reply with state 0 closes the screen; otherwise a toast appears and the screen stays
        // open.
        new MainService().post(context, "/data/user/saveUserTextBookNowLevel", params, myHandler, whatSave);
    }

    /**
     * v is the clicked button. Its id, singleBtnText or groupBtnText, decides which code the order
     * reply carries, and so which branch runs the second step. Both buttons post the same
     * parameters to the same endpoint.
     */
    public void payWeixin(String gradeTextBookNowID, View v){
        //检查微信是否支持支付
        if (wxApi.getWXAppSupportAPI() < Build.PAY_SUPPORTED_SDK_INT) {
            // The method returns before any request is sent when the installed app reports an API
            // level below the SDK's pay minimum.
            Toast.makeText(context, R.string.appWeiXinPaySupport, Toast.LENGTH_SHORT).show();
            return;
        }

        //请求微信
        dialog.show();

        Map<String, Object> param = new HashMap<>();
        new MethodUtil().addToken(context, param);
        param.put("gradeTextBookID", gradeTextBookNowID);
        param.put("createPlatform", 3);

        //是否团购
        if (v.getId() == R.id.singleBtnText){
            // The dialog stays shown across both payment steps. It is dismissed when step one
            // fails or when step two answers.
            new MainService().post(context, "/data/addUserBuy", param, myHandler, whatAddBuy);
        }
        else if (v.getId() == R.id.groupBtnText){
            new MainService().post(context, "/data/addUserBuy", param, myHandler, whatAddBuyGroup);
        }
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
        dialog = null;
        // Removing queued messages and nulling myHandler together make handleMessage drop any
        // reply that still arrives. The receiver is unregistered before its field is nulled.
        myHandler.removeCallbacksAndMessages(null);
        myHandler = null;
        levelList = null;
        adapter = null;
        unregisterReceiver(receiver);
        receiver = null;
        wxApi = null;
        super.onDestroy();
    }

    private class MyHandler extends Handler {
        private MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // myHandler is null only after onDestroy, so replies that arrive late are ignored.
            if (myHandler == null)
                return;

            JSONObject resultObj = (JSONObject) msg.obj;
            if (msg.what == whatGet) {
                dialog.dismiss();
                //设置列表
                if (resultObj != null && resultObj.getIntValue("state") == 0) {
                    //设置
                    JSONArray gradeTextBookLevelList = resultObj.getJSONArray("gradeTextBookLevelList");
                    // The adapter's data is replaced wholesale with the new array, and it is
                    // redrawn only after the position is worked out below.
                    adapter.setDataList(gradeTextBookLevelList);

                    //计算当前跳到第几个
                    nowLevelPosition = 0;
                    // The position defaults to 0, and the loop keeps the last index whose
                    // userNowLevelFlag is above 0. For example, flags [0,1,0,1] give 3.
                    for (int i = 0; i < gradeTextBookLevelList.size(); i++) {
                        if (gradeTextBookLevelList.getJSONObject(i).getIntValue("userNowLevelFlag") > 0) {
                            nowLevelPosition = i;
                        }
                    }
                    // The scroll is posted to the list with a 10 ms delay instead of being run at
                    // once, so it runs after the list has taken the new data.
                    adapter.notifyDataSetChanged();

                    //跳到当前关
                    levelList.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The list scrolls to two rows past the current level, which also
                            // brings the two following rows into view; for example, index 3
                            // scrolls to position 5.
                            levelList.smoothScrollToPosition(nowLevelPosition + 2);
                        }
                    }, 10);

                } else {
                    Toast.makeText(context, R.string.appToastFailed, Toast.LENGTH_LONG).show();
                    // A failed load shows a toast and closes the screen, since there is no list to
                    // show.
                    finish();
                }
            } else if (msg.what == whatSave) {
                dialog.dismiss();
                if (resultObj != null && resultObj.getIntValue("state") == 0) {
                    finish();
                } else {
                    Toast.makeText(context, R.string.appToastFailed, Toast.LENGTH_LONG).show();
                }
            }
            else if (msg.what == whatAddBuy){
                //微信第一步
                if (resultObj != null && resultObj.getIntValue("state") == 0) {
                    //其他补充参数
                    Map<String, Object> map = new HashMap<>();
                    // This is step one for a single buy. The order id from msg.id is sent with
                    // payPlatform 3 to the single-buy payment endpoint, and its reply comes back
                    // as the step-two code.
                    new MethodUtil().addToken(context, map);
                    map.put("orderID", resultObj.getJSONObject("msg").getString("id"));
                    map.put("payPlatform", 3);
                    //请求微信第二步
                    new MainService().post(context, "/data/wx/weixinOrder", map, myHandler, whatAddBuyGroup + 1);
                } else {
                    dialog.dismiss();
                    Toast.makeText(context, R.string.appToastFailed, Toast.LENGTH_LONG).show();
                }
            }
            else if (msg.what == whatAddBuyGroup){
                //微信第一步
                if (resultObj != null && resultObj.getIntValue("state") == 0) {
                    //其他补充参数
                    Map<String, Object> map = new HashMap<>();
                    new MethodUtil().addToken(context, map);
                    map.put("orderID", resultObj.getJSONObject("msg").getString("id"));
                    // The group branch differs only in also sending groupBuyTypeID, taken from
                    // adapter.getLastClickIsCanObj(), and in using the group-buy endpoint.
                    map.put("payPlatform", 3);
                    //获取团购ID
                    map.put("groupBuyTypeID", adapter.getLastClickIsCanObj().getString("id"));
                    //请求微信第二步
                    new MainService().post(context, "/data/groupbuy/weixinGroupBuyOrder", map, myHandler, whatAddBuyGroup + 1);
                } else {
                    dialog.dismiss();
                    Toast.makeText(context, R.string.appToastFailed, Toast.LENGTH_LONG).show();
                }
            }
            else if (msg.what == whatAddBuyGroup + 1){
                // This closes the dialog opened in payWeixin, whichever step-one branch led here.
                dialog.dismiss();
                if (resultObj != null && resultObj.getIntValue("state") == 0) {
                    //微信请求支付
                    PayReq req = new PayReq();
                    // All seven PayReq fields, the signature included, are copied unchanged from
                    // the server's msg object; the app computes none of them.
                    req.appId = resultObj.getJSONObject("msg").getString("appid");
                    req.partnerId = resultObj.getJSONObject("msg").getString("partnerid");
                    req.prepayId = resultObj.getJSONObject("msg").getString("prepayid");
                    req.packageValue = resultObj.getJSONObject("msg").getString("package");
                    req.nonceStr = resultObj.getJSONObject("msg").getString("noncestr");
                    req.timeStamp = resultObj.getJSONObject("msg").getString("timestamp");
                    req.sign = resultObj.getJSONObject("msg").getString("sign");
                    //发给微信
                    wxApi.sendReq(req);
                }
                else{
                    // When step two fails, only a toast is shown and the screen stays open, so the
                    // user can try again.
                    Toast.makeText(context, R.string.appToastFailed, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
