/*
 * Confirms the user owns their phone number with an SMS code before sending them on to change
 * their password or number. The number is prefilled from the cached user; the code button sends a
 * code at once and starts a 60-second countdown, and the submit button checks the code with the
 * server. The caller's "title" extra sets the heading and its "type" extra picks the next screen.
 * All replies and countdown ticks come back through one handler.
 */
package com.zensalio.ideamost.wordhelp.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.githang.statusbar.StatusBarCompat;
import com.zensalio.ideamost.wordhelp.R;
import com.zensalio.ideamost.wordhelp.service.MainService;
import com.zensalio.ideamost.wordhelp.util.ApplicationAttrs;
import com.zensalio.ideamost.wordhelp.util.MethodUtil;
import com.zensalio.ideamost.wordhelp.weidget.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * 用户认证
 */
public class MainUserVerifyActivity extends BaseActivity implements View.OnClickListener {
    private Context context;
    private LoadingDialog dialog;
    private EditText telEdit, codeEdit;
    private TextView codeText;
    private MethodUtil methodUtil = new MethodUtil();
    /**
     * Receives server replies and countdown ticks; set to null in onDestroy so late messages are
     * ignored.
     */
    private MyHandler myHandler;

    private final int whatCode = 1;
    /**
     * The countdown tick uses whatCode + whatCode + 2 = 4, which must stay distinct from these two
     * codes.
     */
    private final int whatVerify = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_user_verify);
        StatusBarCompat.setStatusBarColor(this, ContextCompat.getColor(this, R.color.mainColor));
        context = this;
        dialog = new LoadingDialog(context, false, null);
        // Built on the looper of the thread running onCreate, so handleMessage may update views.
        myHandler = new MyHandler(Looper.myLooper());

        ImageView returnImg = findViewById(R.id.returnImg);
        TextView titleText = findViewById(R.id.titleText);
        returnImg.setOnClickListener(this);

        // The heading text comes entirely from the caller.
        titleText.setText(getIntent().getStringExtra("title"));

        telEdit = findViewById(R.id.telEdit);
        codeEdit = findViewById(R.id.codeEdit);
        codeText = findViewById(R.id.codeText);
        TextView btnText = findViewById(R.id.btnText);
        codeText.setOnClickListener(this);
        btnText.setOnClickListener(this);

        // Prefilled from the cached user info; the field stays editable, and the code goes to
        // whatever number is in it when tapped.
        telEdit.setText(ApplicationAttrs.getInstance().getUserInfo().getTel());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.returnImg:
                finish();
                break;
            case R.id.clearImg:
                telEdit.setText(null);
                break;
            case R.id.codeText:
                // Requires exactly 11 characters after trimming; unlike the number-change screen,
                // no registration check comes first.
                if (telEdit.getText().toString().trim().length() != 11) {
                    Toast.makeText(context, R.string.activityLoginTelCheck, Toast.LENGTH_LONG).show();
                    return;
                }

                dialog.show();
                Map<String, Object> map = new HashMap<>();
                methodUtil.addToken(context, map);
                map.put("tel", telEdit.getText().toString().trim());
                new MainService().post(context, "/data/login/sendSmsToken", map, myHandler, whatCode);
                break;
            case R.id.passwordText:
                startActivity(new Intent(context, LoginPasswordActivity.class));
                finish();
                break;
            case R.id.btnText:
                // The same 11-character number rule plus a 6-character code must hold before the
                // code is checked.
                if (telEdit.getText().toString().trim().length() != 11) {
                    Toast.makeText(context, R.string.activityLoginTelCheck, Toast.LENGTH_LONG).show();
                    return;
                }
                if (codeEdit.getText().toString().trim().length() != 6) {
                    Toast.makeText(context, R.string.activityLoginCodeCheck, Toast.LENGTH_LONG).show();
                    return;
                }
                dialog.show();
                Map<String, Object> map1 = new HashMap<>();
                methodUtil.addToken(context, map1);
                map1.put("tel", telEdit.getText().toString().trim());
                map1.put("smsToken", codeEdit.getText().toString().trim());
                new MainService().post(context, "/data/login/checkSmsToken", map1, myHandler, whatVerify);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        context = null;
        dialog = null;
        // Removes pending ticks and replies before the views they would update are cleared.
        myHandler.removeCallbacksAndMessages(null);
        myHandler = null;
        methodUtil = null;
        telEdit = null;
        codeEdit = null;
        codeText = null;

        super.onDestroy();
    }

    private class MyHandler extends Handler {
        private MyHandler(Looper looper) {
            super(looper);
        }

        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            // Any message that arrives after onDestroy is dropped here.
            if (myHandler == null) {
                return;
            }

            JSONObject object = (JSONObject) msg.obj;
            if (msg.what == whatCode) {
                dialog.dismiss();
                // On success the countdown starts at 60; a null reply or any non-zero state shows
                // the failure message and leaves the button usable.
                if (object != null && (object.getIntValue("state") == 0)) {
                    Toast.makeText(context, R.string.activityLoginCodeOk, Toast.LENGTH_LONG).show();
                    Message message = new Message();
                    message.what = whatCode + whatCode + 2;
                    message.arg1 = 60;
                    myHandler.sendMessage(message);
                } else {
                    Toast.makeText(context, R.string.activityLoginCodeFailed, Toast.LENGTH_LONG).show();
                }
            } else if (msg.what == whatCode + whatCode + 2) {
                // Trace: ticks display 60 down to 0 one second apart with the button disabled, and
                // the tick carrying -1 restores the button about 61 seconds after the first.
                int second = msg.arg1;
                if (second < 0) {
                    codeText.setClickable(true);
                    codeText.setText(getString(R.string.activityLoginCodeGet));
                } else {
                    codeText.setClickable(false);
                    codeText.setText(getString(R.string.activityLoginCodeAgain, second));
                    Message message = new Message();
                    message.what = whatCode + whatCode + 2;
                    message.arg1 = second - 1;
                    myHandler.sendMessageDelayed(message, 1000);
                }
            } else if (msg.what == whatVerify) {
                dialog.dismiss();
                if (object != null && (object.getIntValue("state") == 0)) {
                    // "password" opens the password screen and "tel" the number-change screen; any
                    // other type just closes this screen after a successful check.
                    String type = getIntent().getStringExtra("type");
                    if (type.equals("password")) {
                        Intent intent = new Intent(context, MainUserPasswordActivity.class);
                        startActivity(intent);
                    } else if (type.equals("tel")) {
                        Intent intent = new Intent(context, MainUserTelActivity.class);
                        startActivity(intent);
                    }
                    finish();
                } else {
                    Toast.makeText(context, R.string.activityMainUserVerifyFailed, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
