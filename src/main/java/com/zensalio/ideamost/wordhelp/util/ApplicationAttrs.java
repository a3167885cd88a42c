package com.zensalio.ideamost.wordhelp.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.zensalio.ideamost.wordhelp.activity.IndexActivity;
import com.zensalio.ideamost.wordhelp.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide state: the open BaseActivity screens, the session cookie, the signed-in user, the
 * login type and the current grade book. Everything is lost when the process ends.
 */
public class ApplicationAttrs {
    private static final ApplicationAttrs instance = new ApplicationAttrs();

    //手机登陆
    private static final int loginTel = 1;

    private final List<Activity> activityList = new ArrayList<>();
    // The whole Cookie header value, e.g. "JSESSIONID=abc"; set by MainLoginService.
    private String sessionId;
    private UserInfo userInfo;
    private int loginType;
    private JSONObject gradeTextBook;

    private ApplicationAttrs() {
    }

    public static ApplicationAttrs getInstance() {
        return instance;
    }

    public void addActivity(Activity activity) {
        activityList.add(activity);
    }

    public void removeActivity(Activity activity) {
        activityList.remove(activity);
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public int getLoginType() {
        return loginType;
    }

    public void setLoginType(int loginType) {
        this.loginType = loginType;
    }

    public void setGradeTextBook(JSONObject gradeTextBook) {
        this.gradeTextBook = gradeTextBook;
    }

    public int getLoginTel() {
        return loginTel;
    }

    /**
     * True when the user info is gone, e.g. after the system restarted the process.
     */
    public boolean isNull() {
        return userInfo == null;
    }

    /**
     * Starts the launch screen as a new task, then ends this process, so the screens that found
     * no user are not torn down half set up.
     */
    public void restartApp(Context context) {
        Intent intent = new Intent(context, IndexActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Finishes every registered screen and forgets the session and the user.
     */
    public void resetApp() {
        // A copy, because finished screens remove themselves in onDestroy.
        for (Activity activity : new ArrayList<>(activityList)) {
            activity.finish();
        }
        activityList.clear();
        sessionId = null;
        userInfo = null;
        gradeTextBook = null;
    }
}
