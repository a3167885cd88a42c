/*
 * Logs a user in by phone number and SMS code, then links the account given by the qqOpenid and
 * unionid launch extras. Clicks start background threads that run the network requests one after
 * another and post the results to MyHandler on the main looper, which tells them apart by their
 * what codes. MyHandler updates the loading dialog, toasts, the resend countdown and navigation.
 * Sending a code first checks the phone binding, then requests the SMS. Logging in checks the
 * code, logs in, checks the binding and then sets it. onDestroy nulls the shared fields, so the
 * threads and the handler guard against results that arrive afterwards.
 */
package com.zensalio.ideamost.wordhelp.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.githang.statusbar.StatusBarCompat;
import com.zensalio.ideamost.wordhelp.R;
import com.zensalio.ideamost.wordhelp.model.UserInfo;
import com.zensalio.ideamost.wordhelp.service.MainLoginService;
import com.zensalio.ideamost.wordhelp.service.MainNoCookieService;
import com.zensalio.ideamost.wordhelp.service.MainService;
import com.zensalio.ideamost.wordhelp.util.ApplicationAttrs;
import com.zensalio.ideamost.wordhelp.util.MethodUtil;
import com.zensalio.ideamost.wordhelp.weidget.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * 登录
 */
public class LoginTelActivity extends AppCompatActivity implements View.OnClickListener {

    private Context context;
    /**
     * Handler bound to the main looper; it also drives the resend countdown, whose self-posted
     * messages keep coming until onDestroy removes them.
     */
    private MyHandler myHandler;

    private EditText telEdit,codeEdit;
    private TextView codeText;
    /**
     * Shown before each background request and dismissed by MyHandler when the result or a toast
     * message arrives.
     */
    private LoadingDialog dialog;
    private MethodUtil methodUtil=new MethodUtil();

    /**
     * Message codes for MyHandler: whatStr carries toast text, whatCode the SMS send reply and
     * whatNormal the final login result. The countdown uses whatCode+2, which is 4, so any new
     * code must avoid that value.
     */
    private final int whatStr=1,whatCode=2,whatNormal=3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_tel);
        StatusBarCompat.setStatusBarColor(this, ContextCompat.getColor(this,R.color.white));
        context=this;
        dialog=new LoadingDialog(context,false,null);
        // Runs on the UI thread in onCreate, so this is the main looper and handleMessage may
        // touch views.
        myHandler=new MyHandler(Looper.myLooper());
        telEdit=findViewById(R.id.telEdit);
        ImageView clearImg=findViewById(R.id.clearImg);
        codeEdit=findViewById(R.id.codeEdit);
        codeText=findViewById(R.id.codeText);
        TextView btnText=findViewById(R.id.btnText);

        //监听
        findViewById(R.id.returnImg).setOnClickListener(this);clearImg.setOnClickListener(this);codeText.setOnClickListener(this);
        btnText.setOnClickListener(this);
        // Places the cursor after any text the field already holds.
        telEdit.setSelection(telEdit.getText().toString().length());
        telEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                if(s.toString().length()>0){
                    clearImg.setVisibility(View.VISIBLE);
                }else{
                    clearImg.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.returnImg:
                finish();
                break;
            case R.id.clearImg:
                telEdit.setText(null);
                break;
            case R.id.codeText:
                // A phone number is accepted only if it has exactly 11 characters after trimming;
                // otherwise no request is made.
                if(telEdit.getText().toString().trim().length()!=11){
                    Toast.makeText(context, R.string.activityLoginTelCheck,Toast.LENGTH_LONG).show();
                    return;
                }
                dialog.show();
                // The thread keeps its own references, because onDestroy clears the fields while
                // the requests may still run.
                final Context threadContext=context;final MethodUtil threadUtil=methodUtil;final MyHandler threadHandler=myHandler;
                final String tel=telEdit.getText().toString().trim();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Map<String,Object> params=new HashMap<>();threadUtil.addToken(threadContext,params);params.put("tel",tel);
                        // The setType extra from the launch intent is sent as checkType, so the
                        // binding check depends on how this screen was started.
                        params.put("checkType",getIntent().getStringExtra("setType"));
                        // Runs synchronously on this thread. Only state 0 goes on to send the SMS;
                        // any other state shows the server's msg, and a null reply shows the
                        // generic failure text.
                        JSONObject json=new MainNoCookieService().doPost(threadContext,"/data/login/checkTelBangding",params);
                        if(json!=null){
                            if(json.getIntValue("state")==0){
                                Map<String,Object> params2=new HashMap<>();threadUtil.addToken(threadContext,params2);params2.put("tel",tel);
                                // Passes the handler and whatCode so the send result is taken up
                                // by the whatCode branch, which dismisses the dialog and starts
                                // the countdown.
                                new MainNoCookieService().post(threadContext,"/data/login/sendSmsToken",params2,threadHandler, whatCode);
                            }else{
                                // showToast's message also dismisses the dialog, since no whatCode
                                // message follows on this path.
                                showToast(json.getString("msg"));
                            }
                        }else{
                            showToast(getString(R.string.activityLoginCodeFailed));
                        }
                    }
                }).start();
                break;
            case R.id.protocolText://用户服务协议
                Intent intentPro=new Intent(context,WebViewActivity.class);
                intentPro.putExtra("title",getString(R.string.activityLoginProtocolTitle));
                intentPro.putExtra("url",getString(R.string.appWebsite)+"disclaimer");
                startActivity(intentPro);
                break;
            case R.id.btnText:
                if(telEdit.getText().toString().trim().length()!=11){
                    Toast.makeText(context, R.string.activityLoginTelCheck,Toast.LENGTH_LONG).show();
                    return;
                }
                // The SMS code must have exactly 6 characters after trimming.
                if(codeEdit.getText().toString().trim().length()!=6){
                    Toast.makeText(context, R.string.activityLoginCodeCheck,Toast.LENGTH_LONG).show();
                    return;
                }
                dialog.show();
                // The thread keeps its own references, because onDestroy clears the fields while
                // the requests may still run.
                final Context loginContext=context;final MethodUtil loginUtil=methodUtil;final MyHandler loginHandler=myHandler;
                final String loginTel=telEdit.getText().toString().trim();
                final String smsToken=codeEdit.getText().toString().trim();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // One whatNormal message is sent at the end of run. Its obj stays null
                        // unless every step gets state 0, and a null obj is shown as a login
                        // failure.
                        Message msg=new Message();
                        msg.what=whatNormal;
                        Map<String,Object> params=new HashMap<>();loginUtil.addToken(loginContext,params);params.put("tel",loginTel);
                        params.put("smsToken",smsToken);
                        JSONObject json=new MainNoCookieService().doPost(loginContext,"/data/login/checkSmsToken",params);
                        if(json!=null){
                           // Each step runs only if the previous reply is non-null with state 0,
                           // in the order checkSmsToken, login, checkQqOrWeixinBangding,
                           // setUserQqOrWeixin.
                           if(json.getIntValue("state")==0){
                               //登录
                               Map<String,Object> params2=new HashMap<>();loginUtil.addToken(loginContext,params2);params2.put("tel",loginTel);
                               params2.put("channelCode",getString(R.string.appChannel));
                               params2.put("deviceCode",loginUtil.getDeviceID(loginContext));
                               JSONObject jsonLogin=new MainLoginService().doPost(loginContext,"/data/login/login",params2);
                               if(jsonLogin!=null){
                                   if(jsonLogin.getIntValue("state")==0){//用户信息
                                       // The user object is stored app-wide before the binding
                                       // steps, so it stays set even if a later step fails.
                                       ApplicationAttrs.getInstance().setUserInfo(jsonLogin.getObject("user",UserInfo.class));
                                       //判断绑定用户信息
                                       Map<String,Object> params3=new HashMap<>();loginUtil.addToken(loginContext,params3);
                                       params3.put("checkType",getIntent().getStringExtra("setType"));
                                       params3.put("qqOpenid",getIntent().getStringExtra("qqOpenid"));
                                       params3.put("unionid",getIntent().getStringExtra("unionid"));
                                       JSONObject jsonCheck=new MainService().doPost(loginContext,"/data/user/checkQqOrWeixinBangding",params3);
                                       if(jsonCheck!=null){
                                           if(jsonCheck.getIntValue("state")==0){
                                               Map<String,Object> params4=new HashMap<>();loginUtil.addToken(loginContext,params4);
                                               params4.put("setType",getIntent().getStringExtra("setType"));
                                               params4.put("operateType",getIntent().getStringExtra("operateType"));
                                               params4.put("qqOpenid",getIntent().getStringExtra("qqOpenid"));
                                               params4.put("unionid",getIntent().getStringExtra("unionid"));
                                               JSONObject jsonSet=new MainService().doPost(loginContext,"/data/user/setUserQqOrWeixin",params4);
                                               // The handler judges success by the state of this
                                               // last reply alone.
                                               msg.obj=jsonSet;
                                           }
                                       }
                                   }
                               }
                           }
                        }
                        // Sent through the captured handler, so it is still queued after
                        // onDestroy, where handleMessage drops it.
                        loginHandler.sendMessage(msg);
                    }
                }).start();
                break;
        }
    }

    /**
     * 显示toast
     * @param str
     */
    private void showToast(String str){
        Message msg=new Message();
        msg.what=whatStr;
        msg.obj=str;
        // After onDestroy the field is null and the toast is dropped, as the handler drops it.
        MyHandler handler=myHandler;
        if(handler!=null){
            handler.sendMessage(msg);
        }
    }

    /**
     * handler定义
     */
    private class MyHandler extends Handler {
        private MyHandler(Looper looper){
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // onDestroy nulls myHandler, so any message delivered after it, such as a result from
            // a request thread still running, is ignored rather than touching cleared views.
            if(myHandler==null){
                return;
            }
            if(msg.what==whatStr){//显示toast
                if(dialog!=null){
                    dialog.dismiss();
                }
                Toast.makeText(context,msg.obj.toString(), Toast.LENGTH_LONG).show();
                return;
            }
            // The cast happens before the branch. For countdown messages obj is null, so json is
            // null and unused.
            JSONObject json=(JSONObject)msg.obj;
            if(msg.what==whatCode){//发送验证码
                dialog.dismiss();
                if(json!=null){
                    if(json.getIntValue("state")==0){
                        Toast.makeText(context, R.string.activityLoginCodeOk,Toast.LENGTH_LONG).show();
                        Message msgSend=new Message();
                        msgSend.what=whatCode+2;
                        // The countdown starts at 60 and runs on delayed messages to this same
                        // handler.
                        msgSend.arg1=60;
                        myHandler.sendMessage(msgSend);
                    }else{
                        Toast.makeText(context, R.string.activityLoginCodeFailed,Toast.LENGTH_LONG).show();
                    }
                }else{
                    Toast.makeText(context, R.string.activityLoginCodeFailed,Toast.LENGTH_LONG).show();
                }
            }else if(msg.what==whatCode+2){
                // Each tick shows time and reposts time-1 after 1000 ms. Starting from 60, the
                // text counts 60 down to 0, and the message carrying -1 re-enables the button
                // about 61 seconds after the start.
                int time=msg.arg1;
                if(time<0){//可以发送验证码
                    codeText.setClickable(true);
                    codeText.setText(getString(R.string.activityLoginCodeGet));
                }else{//还在等待中
                    // The code button stays unclickable while counting, so a new request cannot
                    // start.
                    codeText.setClickable(false);
                    codeText.setText(getString(R.string.activityLoginCodeAgain,time));
                    Message msgSend=new Message();
                    msgSend.what=whatCode+2;
                    msgSend.arg1=time-1;
                    myHandler.sendMessageDelayed(msgSend,1000);
                }
            }else if(msg.what==whatNormal){//登录
                dialog.dismiss();
                if(json!=null){
                   if(json.getIntValue("state")==0){
                       //成功保存用户信息
                       new MethodUtil().setSharedPreferencesParam(context,"loginType",ApplicationAttrs.getInstance().getLoginTel());
                       new MethodUtil().setSharedPreferencesParam(context,"loginTel",telEdit.getText().toString().trim());
                       ApplicationAttrs.getInstance().setLoginType(ApplicationAttrs.getInstance().getLoginTel());
                       // A user with no name goes to the profile screen and anyone else to the
                       // main screen; the user info was stored by the login thread.
                       if(ApplicationAttrs.getInstance().getUserInfo().getName()==null){
                           Intent intent=new Intent(context, LoginProfileActivity.class);
                           startActivity(intent);
                       }else{
                           Intent intent=new Intent(context, MainActivity.class);
                           startActivity(intent);
                       }
                       // Result code 1 goes back to the caller before this screen closes.
                       setResult(1);
                       finish();
                   }else{
                       Toast.makeText(context, R.string.activityLoginTelBtnFailed,Toast.LENGTH_LONG).show();
                   }
                }else{
                    Toast.makeText(context, R.string.activityLoginTelBtnFailed,Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        context=null;
        dialog=null;
        // Clears queued messages, including the pending countdown tick, before the handler
        // reference is dropped.
        myHandler.removeCallbacksAndMessages(null);
        myHandler=null;
        methodUtil=null;
        telEdit=null;
        codeEdit=null;
        codeText=null;
        super.onDestroy();
    }
}
