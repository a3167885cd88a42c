/*
 * Signs a user in by phone plus SMS code, phone plus password, WeChat authorization or QQ
 * authorization, then opens LoginProfileActivity or MainActivity. onClick validates input, shows
 * the loading dialog and starts requests; results return as Messages to MyHandler on the main
 * looper, which branches on what codes 1 (SMS code sent), 2 (login result), 3 (close dialog) and 4
 * (countdown tick). The WeChat path waits for a "WeiXinLogin" broadcast carrying the auth code,
 * while QQ results reach qqLoginListener through onActivityResult. When the server answers a
 * social login with state 1, LoginTelActivity is opened, and a matching result from it ends this
 * screen. onDestroy clears the handler queue and nulls fields, so worker threads copy the handler
 * before they start.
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
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.githang.statusbar.StatusBarCompat;
import com.zensalio.ideamost.wordhelp.R;
import com.zensalio.ideamost.wordhelp.model.UserInfo;
import com.zensalio.ideamost.wordhelp.service.MainLoginService;
import com.zensalio.ideamost.wordhelp.service.MainNoCookieService;
import com.zensalio.ideamost.wordhelp.util.ApplicationAttrs;
import com.zensalio.ideamost.wordhelp.util.MethodUtil;
import com.zensalio.ideamost.wordhelp.weidget.LoadingDialog;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.HashMap;
import java.util.Map;

/**
 * 登录
 */

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Set to this activity in onCreate and nulled in onDestroy; the WeChat and QQ worker threads
     * read this field directly, while the SMS thread copies it first.
     */
    private Context context;
    /**
     * Shown before each request or authorization; dismissed by MyHandler for what codes 1, 2 and
     * 3, by the receiver on a rejected broadcast, and in onActivityResult for QQ results.
     */
    private LoadingDialog dialog;
    /**
     * Bound to the looper of the thread running onCreate, the UI thread, so handleMessage may
     * touch views; nulled in onDestroy, which handleMessage checks to drop late messages.
     */
    private MyHandler myHandler;
    private MethodUtil methodUtil = new MethodUtil();

    private TextView telText;
    private TextView passwordText;

    private EditText telEdit;

    private RelativeLayout codeLayout;
    private EditText codeEdit;
    private TextView codeText;

    private RelativeLayout passwordLayout;
    private EditText passwordEdit;

    /**
     * What codes for MyHandler: 1 carries the SMS code request result, 2 any login result (a null
     * obj means failure), 3 only closes the dialog; the countdown uses the literal 4.
     */
    private final int whatCode = 1;
    private final int whatNormal = 2;

    private final int whatDismiss = 3;

    private IWXAPI wxApi;
    /**
     * Static, so the QQ SDK instance outlives this activity instance; onCreate creates it only
     * while it is still null.
     */
    public static Tencent mTencent;

    /**
     * Request code for LoginTelActivity; onActivityResult finishes this screen only when the
     * result code equals it as well.
     */
    private final int requestTel = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        StatusBarCompat.setStatusBarColor(LoginActivity.this, ContextCompat.getColor(LoginActivity.this, R.color.white));

        context = LoginActivity.this;
        dialog = new LoadingDialog(context, false, null);
        // onCreate runs on the main thread, so this is the main looper and every handled message
        // runs on the UI thread.
        myHandler = new MyHandler(Looper.myLooper());

        // The WeChat API is created and registered with the same app id resource before any
        // SendAuth request can be sent from onClick.
        wxApi = WXAPIFactory.createWXAPI(context, getString(R.string.appWeiXinID), false);
        wxApi.registerApp(getString(R.string.appWeiXinID));

        // Receives the WeChat authorization result as a "WeiXinLogin" broadcast with errCode and
        // code extras; it stays registered until onDestroy unregisters it.
        registerReceiver(receiver, new IntentFilter("WeiXinLogin"));

        if (mTencent == null) {
            mTencent = Tencent.createInstance(getString(R.string.appQQID), context);
        }

        telText = findViewById(R.id.telText);
        passwordText = findViewById(R.id.passwordText);
        telEdit = findViewById(R.id.telEdit);
        ImageView clearImg = findViewById(R.id.clearImg);
        codeLayout = findViewById(R.id.codeLayout);
        codeEdit = findViewById(R.id.codeEdit);
        codeText = findViewById(R.id.codeText);
        passwordLayout = findViewById(R.id.passwordLayout);
        passwordEdit = findViewById(R.id.passwordEdit);
        TextView btnText = findViewById(R.id.btnText);
        TextView protocolText = findViewById(R.id.protocolText);
        ImageView wxImg = findViewById(R.id.wxImg);
        ImageView qqImg = findViewById(R.id.qqImg);

        telText.setOnClickListener(this);
        passwordText.setOnClickListener(this);
        clearImg.setOnClickListener(this);
        codeText.setOnClickListener(this);
        btnText.setOnClickListener(this);
        protocolText.setOnClickListener(this);
        wxImg.setOnClickListener(this);
        qqImg.setOnClickListener(this);

        String tel = getIntent().getStringExtra("tel");

        // A phone number passed in the launching Intent wins; when it is null or empty, the number
        // saved under "loginTel" after the last successful login is used.
        if (tel == null || tel.equals("")) {
            tel = new MethodUtil().getSharedPreferencesParam(context, "loginTel");
        }

        telEdit.setText(tel);
        // Puts the cursor after the prefilled number.
        telEdit.setSelection(telEdit.getText().toString().length());
        // The watcher is added after setText, so the prefilled number does not fire it; it reacts
        // only to later edits.
        telEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear icon is visible only while the field holds at least one character.
                if (s.toString().length() > 0) {
                    clearImg.setVisibility(View.VISIBLE);
                } else {
                    clearImg.setVisibility(View.GONE);
                }
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.clearImg:
                // Clearing the text fires the watcher, which hides the clear icon.
                telEdit.setText(null);
                break;

            //验证码
            case R.id.codeText:
                // Only length is checked: exactly 11 characters after trimming passes, so a
                // 10-character entry shows the phone-check toast and no request is sent.
                if (telEdit.getText().toString().trim().length() != 11) {
                    Toast.makeText(context, R.string.activityLoginTelCheck, Toast.LENGTH_LONG).show();
                    return;
                }

                dialog.show();

                // The result arrives in MyHandler under whatCode, which on state 0 starts the
                // 60-step resend countdown.
                Map<String, Object> params = new HashMap<>();
                methodUtil.addToken(context, params);
                params.put("tel", telEdit.getText().toString().trim());

                new MainNoCookieService().post(context, "/data/login/sendSmsToken", params, myHandler, whatCode);
                break;

            //手机登录
            case R.id.telText:
                // The selected tab gets size 24 and color c222222, the other size 18 and cccccc;
                // the layout visibility set here is what the login button later reads to pick the
                // mode.
                telText.setTextSize(24);
                telText.setTextColor(ContextCompat.getColor(context, R.color.c222222));

                passwordText.setTextSize(18);
                passwordText.setTextColor(ContextCompat.getColor(context, R.color.cccccc));

                codeLayout.setVisibility(View.VISIBLE);
                passwordLayout.setVisibility(View.GONE);
                break;

            //密码登录
            case R.id.passwordText:
                telText.setTextSize(18);
                telText.setTextColor(ContextCompat.getColor(context, R.color.cccccc));

                passwordText.setTextSize(24);
                passwordText.setTextColor(ContextCompat.getColor(context, R.color.c222222));

                codeLayout.setVisibility(View.GONE);
                passwordLayout.setVisibility(View.VISIBLE);
                break;

            //登录
            case R.id.btnText:
                if (telEdit.getText().toString().trim().length() != 11) {
                    Toast.makeText(context, R.string.activityLoginTelCheck, Toast.LENGTH_LONG).show();
                    return;
                }

                // isShown picks the login mode, so exactly one of codeLayout and passwordLayout
                // should be visible; if neither is, the click does nothing and no dialog appears.
                if (codeLayout.isShown()) {
                    // The SMS code must be exactly 6 characters after trimming.
                    if (codeEdit.getText().toString().trim().length() != 6) {
                        Toast.makeText(context, R.string.activityLoginCodeCheck, Toast.LENGTH_LONG).show();
                        return;
                    }

                    dialog.show();

                    // The thread keeps its own references, because onDestroy clears the fields
                    // while the requests may still run.
                    final Context threadContext = context;
                    final MethodUtil threadUtil = methodUtil;
                    final MyHandler threadHandler = myHandler;
                    final String tel = telEdit.getText().toString().trim();
                    final String smsToken = codeEdit.getText().toString().trim();

                    // Both requests run in sequence on one worker thread with blocking doPost: the
                    // code is checked first and login runs only when the check returns state 0. If
                    // the check fails, message.obj stays null and MyHandler shows the login
                    // failure toast.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Message message = new Message();
                            message.what = whatNormal;

                            Map<String, Object> checkParams = new HashMap<>();
                            threadUtil.addToken(threadContext, checkParams);
                            checkParams.put("tel", tel);
                            checkParams.put("smsToken", smsToken);

                            JSONObject checkData = new MainNoCookieService().doPost(threadContext, "/data/login/checkSmsToken", checkParams);

                            if (checkData != null && checkData.getIntValue("state") == 0) {
                                Map<String, Object> loginParams = new HashMap<>();
                                threadUtil.addToken(threadContext, loginParams);
                                loginParams.put("tel", tel);
                                loginParams.put("channelCode", getString(R.string.appChannel));
                                // The server receives the channel resource and a device id
                                // alongside the phone number.
                                loginParams.put("deviceCode", threadUtil.getDeviceID(threadContext));

                                message.obj = new MainLoginService().doPost(threadContext, "/data/login/login", loginParams);
                            }

                            // Sent whether the check passed or not, so MyHandler dismisses the
                            // dialog in both cases.
                            threadHandler.sendMessage(message);
                        }
                    }).start();
                } else if (passwordLayout.isShown()) {
                    // The password is neither trimmed nor length-checked beyond being non-empty,
                    // and it is sent exactly as typed.
                    if (passwordEdit.getText().toString().length() == 0) {
                        Toast.makeText(context, R.string.activityLoginPasswordHint, Toast.LENGTH_LONG).show();
                        return;
                    }

                    dialog.show();

                    Map<String, Object> loginParams = new HashMap<>();
                    new MethodUtil().addToken(context, loginParams);
                    loginParams.put("tel", telEdit.getText().toString().trim());
                    loginParams.put("password", passwordEdit.getText().toString());

                    // Asynchronous post; the reply is delivered to MyHandler under whatNormal, the
                    // same branch the SMS login uses.
                    new MainLoginService().post(context, "/data/login/passwordLogin", loginParams, myHandler, whatNormal);
                }
                break;

            //微信登录
            case R.id.wxImg:
                // Returns before the dialog is shown, so a missing WeChat app leaves only the
                // toast.
                if (!wxApi.isWXAppInstalled()) {
                    Toast.makeText(context, R.string.appWeiXinPayInstall, Toast.LENGTH_LONG).show();
                    return;
                }

                dialog.show();

                // Requests the user-info scope; WeChat's answer comes back as the "WeiXinLogin"
                // broadcast handled by receiver.
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = "DanCiBang";
                wxApi.sendReq(req);
                break;

            //QQ登录
            case R.id.qqImg:
                dialog.show();

                // The QQ SDK returns its result through onActivityResult, which forwards it to
                // qqLoginListener.
                mTencent.login(LoginActivity.this, "all", qqLoginListener);
                break;

            //协议
            case R.id.protocolText:
                Intent protocolIntent = new Intent(context, WebViewActivity.class);
                protocolIntent.putExtra("title", getString(R.string.activityLoginProtocolTitle));
                // The page address is the website resource with "disclaimer" appended.
                protocolIntent.putExtra("url", getString(R.string.appWebsite) + "disclaimer");
                startActivity(protocolIntent);
                break;
        }
    }

    /**
     * 处理验证码、倒计时、登录结果和关闭加载框
     */
    private class MyHandler extends Handler {

        private MyHandler(Looper looper) {
            super(looper);
        }

        /**
         * Runs on the main thread and handles four what codes; each branch reads obj as a fastjson
         * JSONObject, which is null for empty messages.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // onDestroy empties the queue and then nulls myHandler; worker threads that copied the
            // handler can still post afterwards, and this guard drops those messages.
            if (myHandler == null) {
                return;
            }

            JSONObject data = (JSONObject) msg.obj;

            if (msg.what == whatCode) {
                //获取验证码
                dialog.dismiss();

                // State 0 is the success value for every server endpoint used on this screen.
                if (data != null && data.getIntValue("state") == 0) {
                    Toast.makeText(context, R.string.activityLoginCodeOk, Toast.LENGTH_LONG).show();

                    // Starts the countdown at 60: each tick shows i and reposts itself with i - 1
                    // after 1000 ms, so ticks run 60 down to 0 with the button disabled, and the
                    // tick with -1 about 61 seconds later re-enables it.
                    Message millisMsg = new Message();
                    millisMsg.what = 4;
                    millisMsg.arg1 = 60;

                    myHandler.sendMessage(millisMsg);
                } else {
                    Toast.makeText(context, R.string.activityLoginCodeFailed, Toast.LENGTH_LONG).show();
                }
            } else if (msg.what == 4) {
                //验证码倒计时
                int i = msg.arg1;

                if (i < 0) {
                    codeText.setClickable(true);
                    codeText.setText(getString(R.string.activityLoginCodeGet));
                } else {
                    codeText.setClickable(false);
                    codeText.setText(getString(R.string.activityLoginCodeAgain, i));

                    Message millisMsg = new Message();
                    millisMsg.what = 4;
                    millisMsg.arg1 = i - 1;

                    myHandler.sendMessageDelayed(millisMsg, 1000);
                }
            } else if (msg.what == whatNormal) {
                dialog.dismiss();

                if (data != null && data.getIntValue("state") == 0) {
                    // Saves the value from getLoginTel() as loginType and the typed phone number
                    // as loginTel, which prefills the field on the next launch.
                    new MethodUtil().setSharedPreferencesParam(context, "loginType", ApplicationAttrs.getInstance().getLoginTel());
                    new MethodUtil().setSharedPreferencesParam(context, "loginTel", telEdit.getText().toString().trim());

                    UserInfo userInfo = data.getObject("user", UserInfo.class);

                    ApplicationAttrs.getInstance().setLoginType(ApplicationAttrs.getInstance().getLoginTel());
                    ApplicationAttrs.getInstance().setUserInfo(userInfo);

                    // A user record without a name opens LoginProfileActivity, otherwise
                    // MainActivity; finish removes this screen in both cases.
                    if (userInfo.getName() == null) {
                        startActivity(new Intent(context, LoginProfileActivity.class));
                    } else {
                        startActivity(new Intent(context, MainActivity.class));
                    }

                    finish();
                } else {
                    Toast.makeText(context, R.string.activityLoginFailed, Toast.LENGTH_LONG).show();
                }
            } else if (msg.what == whatDismiss) {
                //关闭加载框
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, final Intent intent) {
            // errCode defaults to -1, so a broadcast without the extra counts as a failure.
            int code = intent.getIntExtra("errCode", -1);

            // A non-zero errCode or an empty code closes the dialog without any toast.
            if (code != 0 || TextUtils.isEmpty(intent.getStringExtra("code"))) {
                dialog.dismiss();
                return;
            }

            // Kept for the failure message: onDestroy clears the field while the requests may run.
            final MyHandler threadHandler = myHandler;

            // Three blocking requests on one worker thread: exchange the code for access_token and
            // openid, fetch the user info for its unionid, then send unionid to the server's
            // WeChat login.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject accessObject = JSON.parseObject(new MethodUtil().get("https://api.weixin.qq.com/sns/oauth2/access_token?appid=" + getString(R.string.appWeiXinID) + "&secret=" + getString(R.string.appWeiXinSecret) + "&code=" + intent.getStringExtra("code") + "&grant_type=authorization_code"));

                        JSONObject userInfoObject = JSON.parseObject(new MethodUtil().get("https://api.weixin.qq.com/sns/userinfo?access_token=" + accessObject.getString("access_token") + "&openid=" + accessObject.getString("openid")));
                        // unionid, not openid, is the value the server receives.
                        String weiXinID = userInfoObject.getString("unionid");

                        Map<String, Object> weiXinParams = new HashMap<>();
                        methodUtil.addToken(context, weiXinParams);
                        weiXinParams.put("unionid", weiXinID);

                        JSONObject data = new MainLoginService().doPost(context, "/data/login/weixinLogin", weiXinParams);

                        if (data != null) {
                            // Posted before branching because the state 0 and state 1 paths open
                            // another activity instead of messaging MyHandler; any other state
                            // just closes the dialog.
                            myHandler.sendEmptyMessage(whatDismiss);

                            if (data.getIntValue("state") == 0) {
                                UserInfo userInfo = data.getObject("user", UserInfo.class);

                                new MethodUtil().setSharedPreferencesParam(context, "loginType", ApplicationAttrs.getInstance().getLoginTel());
                                // Unlike the SMS path, the saved phone number comes from the
                                // server's user record.
                                new MethodUtil().setSharedPreferencesParam(context, "loginTel", userInfo.getTel());

                                ApplicationAttrs.getInstance().setLoginType(ApplicationAttrs.getInstance().getLoginTel());
                                ApplicationAttrs.getInstance().setUserInfo(userInfo);

                                if (userInfo.getName() == null) {
                                    startActivity(new Intent(context, LoginProfileActivity.class));
                                } else {
                                    startActivity(new Intent(context, MainActivity.class));
                                }

                                finish();
                            } else if (data.getIntValue("state") == 1) {
                                Intent loginTelIntent = new Intent(context, LoginTelActivity.class);
                                loginTelIntent.putExtra("setType", "2");
                                loginTelIntent.putExtra("operateType", "1");
                                loginTelIntent.putExtra("unionid", weiXinID);
                                startActivityForResult(loginTelIntent, requestTel);
                            }
                        } else {
                            // A failed request closes the loading dialog with the failure toast.
                            threadHandler.sendEmptyMessage(whatNormal);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any exception, including a null parse result whose getString throws,
                        // ends in the login failure toast through whatNormal.
                        threadHandler.sendEmptyMessage(whatNormal);
                    }
                }
            }).start();
        }
    };

    /**
     * qq登录
     */
    private IUiListener qqLoginListener = new IUiListener() {
        @Override
        public void onComplete(Object response) {
            // A null response shows the failure toast; the dialog was already closed in
            // onActivityResult.
            if (response == null) {
                Toast.makeText(context, R.string.activityLoginFailed, Toast.LENGTH_LONG).show();
            } else {
                // Kept for the failure message: onDestroy clears the field while the requests may
                // run.
                final MyHandler threadHandler = myHandler;

                // The server call runs on a worker thread because doPost blocks.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The SDK hands back an org.json.JSONObject, a different type from the
                            // fastjson objects used for server replies; its getString throws when
                            // openid is missing, which lands in the catch.
                            org.json.JSONObject userInfoObject = (org.json.JSONObject) response;

                            Map<String, Object> qqParams = new HashMap<>();
                            methodUtil.addToken(context, qqParams);
                            qqParams.put("qqOpenid", userInfoObject.getString("openid"));

                            JSONObject data = new MainLoginService().doPost(context, "/data/login/qqLogin", qqParams);

                            // No whatDismiss is sent here because onActivityResult closed the
                            // dialog before this callback ran.
                            if (data != null) {
                                if (data.getIntValue("state") == 0) {
                                    UserInfo userInfo = data.getObject("user", UserInfo.class);

                                    new MethodUtil().setSharedPreferencesParam(context, "loginType", ApplicationAttrs.getInstance().getLoginTel());
                                    new MethodUtil().setSharedPreferencesParam(context, "loginTel", userInfo.getTel());

                                    ApplicationAttrs.getInstance().setLoginType(ApplicationAttrs.getInstance().getLoginTel());
                                    ApplicationAttrs.getInstance().setUserInfo(userInfo);

                                    if (userInfo.getName() == null) {
                                        startActivity(new Intent(context, LoginProfileActivity.class));
                                    } else {
                                        startActivity(new Intent(context, MainActivity.class));
                                    }

                                    finish();
                                } else if (data.getIntValue("state") == 1) {
                                    Intent loginTelIntent = new Intent(context, LoginTelActivity.class);
                                    // setType "1" together with the QQ openid tells
                                    // LoginTelActivity which account to bind, mirroring the WeChat
                                    // branch.
                                    loginTelIntent.putExtra("setType", "1");
                                    loginTelIntent.putExtra("operateType", "1");
                                    loginTelIntent.putExtra("qqOpenid", userInfoObject.getString("openid"));
                                    startActivityForResult(loginTelIntent, requestTel);
                                }
                            } else {
                                // A failed request yields an empty whatNormal message, so
                                // MyHandler shows the failure toast.
                                threadHandler.sendEmptyMessage(whatNormal);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            threadHandler.sendEmptyMessage(whatNormal);
                        }
                    }
                }).start();
            }
        }

        @Override
        public void onError(UiError e) {
            // SDK errors show the same failure toast as a failed server login.
            Toast.makeText(context, R.string.activityLoginFailed, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCancel() {
            // A cancelled QQ authorization shows its own cancel message.
            Toast.makeText(context, R.string.activityLoginCancel, Toast.LENGTH_LONG).show();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // QQ SDK results use its own request codes; the dialog is closed here and the data is
        // handed to the SDK, which calls qqLoginListener.
        if (requestCode == com.tencent.connect.common.Constants.REQUEST_LOGIN || requestCode == com.tencent.connect.common.Constants.REQUEST_APPBAR) {
            dialog.dismiss();
            Tencent.onActivityResultData(requestCode, resultCode, data, qqLoginListener);
        } else if (requestCode == requestTel && resultCode == requestTel) {
            finish();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        context = null;
        dialog = null;
        // The queue is cleared before the field is nulled, so pending countdown ticks stop;
        // threads still running hold their own handler copies.
        myHandler.removeCallbacksAndMessages(null);
        myHandler = null;
        methodUtil = null;

        telText = null;
        passwordText = null;

        codeLayout = null;
        telEdit = null;

        codeEdit = null;
        codeText = null;

        passwordLayout = null;
        passwordEdit = null;

        // Must match the registerReceiver call in onCreate, since unregistering an unregistered
        // receiver throws.
        unregisterReceiver(receiver);
        receiver = null;

        wxApi = null;

        super.onDestroy();
    }
}
