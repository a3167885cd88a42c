/*
 * Splash screen that runs startup checks and then sends the user to the right screen. After the
 * storage-write permission is granted, or if none is needed, a background thread does three
 * things. It reports app activation to the server until one report succeeds, tries an automatic
 * phone login from saved preferences, and then starts the profile, main or login screen. onDestroy
 * nulls context and methodUtil, and the thread checks these fields so it stops or skips work once
 * the activity is gone.
 */
package com.zensalio.ideamost.wordhelp.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONObject;
import com.zensalio.ideamost.wordhelp.R;
import com.zensalio.ideamost.wordhelp.model.UserInfo;
import com.zensalio.ideamost.wordhelp.service.MainLoginService;
import com.zensalio.ideamost.wordhelp.service.MainNoCookieService;
import com.zensalio.ideamost.wordhelp.util.ApplicationAttrs;
import com.zensalio.ideamost.wordhelp.util.MethodUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IndexActivity extends AppCompatActivity {
    private Activity context;
    private MethodUtil methodUtil = new MethodUtil();
    private final int permissionRequestCode = 1;
    private List<String> permissionList = new ArrayList<>();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_index);
        context = this;

        //申请权限
        permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);//SD卡的写入权限
        methodUtil.checkPermission(context, permissionList);
        // A list that is still non-empty after checkPermission means permissions have to be
        // requested. The flow then resumes in onRequestPermissionsResult.
        if (permissionList.size() > 0) {//检测权限
            ActivityCompat.requestPermissions(context, permissionList.toArray(new String[0]), permissionRequestCode);//申请权限
        } else {
            permissionFinish();
        }
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Startup continues only on a true result; otherwise nothing more runs from here.
        if (methodUtil.isPermission(context, permissionList, permissions, grantResults, permissionRequestCode)){
            permissionFinish();
        }
    }

    private void permissionFinish(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    //是否写入激活
                    if (methodUtil != null && methodUtil.getSharedPreferencesParamInt(context, "isAddAppActivation") != 1) {
                        Map<String, Object> paramsMap = new HashMap<>();
                        methodUtil.addToken(context, paramsMap);
                        paramsMap.put("channelCode", getString(R.string.appChannel));
                        paramsMap.put("deviceCode", methodUtil.getDeviceID(context));
                        // Activation uses the cookie-less service, while the login below uses
                        // MainLoginService.
                        JSONObject result = new MainNoCookieService().doPost(context, "/data/login/addAppActivation", paramsMap);
                        if (result != null && result.getIntValue("state") == 0 && methodUtil != null) {
                            methodUtil.setSharedPreferencesParam(context, "isAddAppActivation", 1);
                        }
                    }

                    if (methodUtil == null) {
                        return;
                    }
                    Map<String, Object> paramsMap = new HashMap<>();
                    methodUtil.addToken(context, paramsMap);
                    int loginType = methodUtil.getSharedPreferencesParamInt(context, "loginType");
                    String loginTel = methodUtil.getSharedPreferencesParam(context, "loginTel");
                    String action = null;
                    // Auto-login needs two things: the saved login type must equal the phone-login
                    // value, and the saved number must be neither empty nor the literal text
                    // "null".
                    if (loginType == ApplicationAttrs.getInstance().getLoginTel() &&
                            !TextUtils.isEmpty(loginTel) && !loginTel.equals("null")){//手机登陆自动登陆
                        action = "/data/login/login";
                        paramsMap.put("tel", loginTel);
                    }
                    if (action != null) {
                        JSONObject result = new MainLoginService().doPost(context, action, paramsMap);
                        if (result != null && result.getIntValue("state") == 0) {
                            if (context == null) {
                                return;
                            }
                            UserInfo userInfo = result.getObject("user", UserInfo.class);
                            ApplicationAttrs.getInstance().setLoginType(loginType);//登陆方式
                            ApplicationAttrs.getInstance().setUserInfo(userInfo);//用户信息
                            // A missing name sends the user to LoginProfileActivity instead of
                            // MainActivity.
                            if (userInfo.getName() == null){
                                startActivity(new Intent(context, LoginProfileActivity.class));
                            }else {
                                //跳转主界面
                                startActivity(new Intent(context, MainActivity.class));
                            }
                            // Returning here skips the fallback below, which would otherwise also
                            // open the login screen.
                            finish();
                            return;
                        }
                    }
                    // This line is reached when there is no saved login or the login fails. The
                    // one-second pause keeps the splash screen showing before the login screen
                    // opens.
                    Thread.sleep(1000);
                }catch (Exception e){
                    e.printStackTrace();
                }
                // Any exception also lands here, so every failure path ends on LoginActivity,
                // unless the activity was destroyed in the meantime.
                if (context != null){
                    startActivity(new Intent(context, LoginActivity.class));
                    finish();
                }
            }
        }).start();
    }

    protected void onDestroy() {
        context = null;
        methodUtil = null;
        permissionList = null;
        super.onDestroy();
    }
}
