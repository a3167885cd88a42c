/*
 * Buys a textbook through WeChat Pay using two server calls in a row. Tapping the WeChat text
 * first checks that the installed WeChat supports payment. It then posts a purchase for the
 * textbook id from the launching intent (what 1). When that reply's state is 0, its msg.id is
 * posted to create a WeChat order (what 2), and the fields of that reply fill a PayReq handed to
 * the WeChat SDK. The loading dialog stays up across both calls and closes when either one fails
 * or the second reply arrives. Payment results come back as a "WeiXinPay" broadcast.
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.githang.statusbar.StatusBarCompat;
import com.zensalio.ideamost.wordhelp.R;
import com.zensalio.ideamost.wordhelp.service.MainService;
import com.zensalio.ideamost.wordhelp.util.MethodUtil;
import com.zensalio.ideamost.wordhelp.weidget.LoadingDialog;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

public class BuyActivity extends BaseActivity implements View.OnClickListener {
    private Context context;
    private LoadingDialog dialog;
    private MethodUtil methodUtil = new MethodUtil();
    private MyHandler myHandler;
    private IWXAPI wxApi;

    /**
     * This is the message code for the first reply. The second call uses the literal 2, and the
     * two codes must differ.
     */
    private final int whatAddBuy = 1;
    private BroadcastReceiver receiver = new BroadcastReceiver() {//微信支付返回信息
        @Override
        public void onReceive(Context context, Intent intent) {
            try{
                // Only a state of 0 in the extras shows a toast; any other state, or missing
                // extras, is ignored silently.
                if (intent.getExtras() != null && intent.getExtras().getInt("state") == 0){
                    Toast.makeText(BuyActivity.this.context, R.string.appWeiXinPayOk, Toast.LENGTH_SHORT).show();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy);
        //设置沉浸式状态栏
        StatusBarCompat.setStatusBarColor(this, ContextCompat.getColor(this, R.color.mainColor));
        context = this;

        dialog = new LoadingDialog(context, false, null);
        // The handler is bound to the looper of the creating thread, here the main thread, so
        // server replies are handled where the UI can be touched.
        myHandler = new MyHandler(Looper.myLooper());

        //注册微信通道
        wxApi = WXAPIFactory.createWXAPI(this, getString(R.string.appWeiXinID), false);
        // Registering with the app id must come before sendReq. Both calls read the same id from
        // resources.
        wxApi.registerApp(getString(R.string.appWeiXinID));
        //注册广播接收器接收微信支付返回信息
        registerReceiver(receiver, new IntentFilter("WeiXinPay"));

        TextView weiXinText = findViewById(R.id.weiXinText);
        weiXinText.setOnClickListener(this);
    }

    public void onClick(View v) {
        switch (v.getId()){
            case R.id.weiXinText:
                if (wxApi.getWXAppSupportAPI() < Build.PAY_SUPPORTED_SDK_INT){//检测是否支持微信支付
                    Toast.makeText(context, R.string.appWeiXinPaySupport, Toast.LENGTH_SHORT).show();
                }else{
                    dialog.show();
                    Map<String, Object> paramsMap = new HashMap<>();
                    // addToken fills in the auth fields first, then the order fields are added to
                    // the same map.
                    methodUtil.addToken(context, paramsMap);
                    paramsMap.put("gradeTextBookID", getIntent().getStringExtra("textGradeBookID"));
                    // The value 3 marks the purchase platform as WeChat, matching payPlatform 3 in
                    // the follow-up call.
                    paramsMap.put("createPlatform", 3);//购买平台：微信
                    new MainService().post(context, "/data/addUserBuy", paramsMap, myHandler, whatAddBuy);
                }
                break;
        }
    }



    protected void onDestroy() {
        context = null;
        dialog = null;
        // Queued messages are dropped and myHandler is cleared, so handleMessage's null check
        // ignores any reply still in flight.
        myHandler.removeCallbacksAndMessages(null);
        myHandler = null;
        methodUtil = null;
        // The receiver is unregistered before the field is cleared, pairing with the
        // registerReceiver call in onCreate.
        unregisterReceiver(receiver);
        receiver = null;
        wxApi = null;
        super.onDestroy();
    }

    private class MyHandler extends Handler{
        private MyHandler(Looper mainLooper) {
            super(mainLooper);
        }

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // myHandler is null only after onDestroy, so a late reply stops here instead of
            // touching the cleared fields.
            if (myHandler == null) {
                return;
            }
            JSONObject param = (JSONObject) msg.obj;
            if (msg.what == whatAddBuy){
                if (param != null && param.getIntValue("state") == 0){//订单创建成功
                    Map<String, Object> paramsMap = new HashMap<>();
                    methodUtil.addToken(context, paramsMap);
                    // The id of the order just created links the two calls. The dialog stays open
                    // while the second call runs.
                    paramsMap.put("orderID", param.getJSONObject("msg").getString("id"));
                    paramsMap.put("payPlatform", 3);//支付平台：微信
                    new MainService().post(context, "/data/wx/weixinOrder", paramsMap, myHandler, 2);
                }else{
                    dialog.dismiss();
                    Toast.makeText(context, R.string.appToastFailed, Toast.LENGTH_LONG).show();
                }
            }else if (msg.what == 2){//微信订单创建返回
                dialog.dismiss();
                if (param != null && param.getIntValue("state") == 0){
                    // Every PayReq field is copied unchanged from the server's msg object, so
                    // these keys must match the ones the server returns.
                    PayReq req = new PayReq();
                    req.appId = param.getJSONObject("msg").getString("appid");
                    req.partnerId = param.getJSONObject("msg").getString("partnerid");
                    req.prepayId = param.getJSONObject("msg").getString("prepayid");
                    req.packageValue = param.getJSONObject("msg").getString("package");
                    req.nonceStr = param.getJSONObject("msg").getString("noncestr");
                    req.timeStamp = param.getJSONObject("msg").getString("timestamp");
                    req.sign = param.getJSONObject("msg").getString("sign");
                    //调起微信支付
                    wxApi.sendReq(req);
                }else{
                    Toast.makeText(context, R.string.appToastFailed, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
