/*
 * Base activity that keeps the app-wide ApplicationAttrs singleton in step with the activity
 * lifecycle and holds text at the default font scale. Each instance registers itself on create and
 * unregisters on destroy. The session id, user info and login type are written to the saved-state
 * bundle and read back when the activity is recreated, so they survive a restore.
 */
package com.zensalio.ideamost.wordhelp.activity;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.zensalio.ideamost.wordhelp.model.UserInfo;
import com.zensalio.ideamost.wordhelp.util.ApplicationAttrs;

public class BaseActivity extends AppCompatActivity {
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApplicationAttrs.getInstance().addActivity(this);
        if (savedInstanceState != null){
            ApplicationAttrs.getInstance().setSessionId(savedInstanceState.getString("sessionId"));
            // User info makes a round trip as a fastjson string. These three keys must match the
            // ones written in onSaveInstanceState.
            ApplicationAttrs.getInstance().setUserInfo(JSON.parseObject(savedInstanceState.getString("userInfo"), UserInfo.class));
            ApplicationAttrs.getInstance().setLoginType(savedInstanceState.getInt("loginType"));
        }
    }

    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("sessionId", ApplicationAttrs.getInstance().getSessionId());
        outState.putString("userInfo", JSON.toJSONString(ApplicationAttrs.getInstance().getUserInfo()));
        outState.putInt("loginType", ApplicationAttrs.getInstance().getLoginType());
        super.onSaveInstanceState(outState);
    }

    protected void onDestroy() {
        ApplicationAttrs.getInstance().removeActivity(this);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (newConfig.fontScale != 1) {
            // This call is made only for its side effect: getResources resets the scale before the
            // superclass handles the change.
            getResources();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        if (resources.getConfiguration().fontScale != 1) {
            Configuration newConfig = new Configuration();
            // setToDefaults resets every field, not just fontScale, so the whole resource
            // configuration is replaced by defaults with fontScale 1.
            newConfig.setToDefaults();
            resources.updateConfiguration(newConfig, resources.getDisplayMetrics());
        }
        return resources;
    }
}
