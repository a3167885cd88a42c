/*
 * Signs a user in with a phone number and password. onCreate fills the phone field from the
 * launching intent or from the saved "loginTel" preference, and wires the clear icon, the switch
 * link and the submit button to onClick. Submit checks the input, shows the loading dialog and
 * posts the credentials through MainLoginService. The reply arrives as a message on MyHandler. A
 * state of 0 stores the login details, sets the user in ApplicationAttrs and opens MainActivity,
 * and any other reply shows a toast. onDestroy drops pending messages so that late replies are
 * ignored.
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
import com.zensalio.ideamost.wordhelp.util.ApplicationAttrs;
import com.zensalio.ideamost.wordhelp.util.MethodUtil;
import com.zensalio.ideamost.wordhelp.weidget.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

public class LoginPasswordActivity extends AppCompatActivity implements View.OnClickListener {

    private Context context;
    private LoadingDialog dialog;
    private MyHandler myHandler;

    /**
     * Message code passed with the login request and matched in handleMessage to recognise its
     * reply.
     */
    private final int whatNormal = 1;

    private EditText telEdit;
    private EditText passwordEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_password);
        StatusBarCompat.setStatusBarColor(this, ContextCompat.getColor(this, R.color.white));

        context = this;
        dialog = new LoadingDialog(context, false, null);
        // Bound to the looper of the thread running onCreate, which is the main thread, so replies
        // are handled where views and toasts may be touched.
        myHandler = new MyHandler(Looper.myLooper());

        telEdit = findViewById(R.id.telEdit);
        ImageView clearImg = findViewById(R.id.clearImg);
        passwordEdit = findViewById(R.id.passwordEdit);
        TextView passwordText = findViewById(R.id.passwordText);
        TextView btnText = findViewById(R.id.btnText);

        clearImg.setOnClickListener(this);
        passwordText.setOnClickListener(this);
        btnText.setOnClickListener(this);

        String tel = getIntent().getStringExtra("tel");
        // An absent or empty extra falls back to the phone number saved after the last successful
        // login.
        if (tel == null || tel.equals("")) {
            tel = new MethodUtil().getSharedPreferencesParam(context, "loginTel");
        }
        telEdit.setText(tel);
        // Places the cursor after the prefilled number so typing continues at its end.
        telEdit.setSelection(telEdit.getText().toString().length());

        // The watcher is registered after setText, so the prefill does not change the clear icon,
        // and its starting visibility comes from the layout.
        telEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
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
                telEdit.setText(null);
                break;
            case R.id.passwordText:
                // Switches to LoginActivity and hands over the trimmed number, then finishes this
                // screen so Back does not return here.
                Intent intent = new Intent(context, LoginActivity.class);
                intent.putExtra("tel", telEdit.getText().toString().trim());
                startActivity(intent);
                finish();
                break;
            case R.id.btnText:
                // Only a trimmed number of exactly 11 characters goes on, so 10 or 12 characters
                // are rejected. The password is only checked for being empty and is sent
                // untrimmed.
                if (telEdit.getText().toString().trim().length() != 11) {
                    Toast.makeText(context, R.string.activityLoginTelCheck, Toast.LENGTH_LONG).show();
                    return;
                }
                if (passwordEdit.getText().toString().length() == 0) {
                    Toast.makeText(context, R.string.activityLoginPasswordHint, Toast.LENGTH_LONG).show();
                    return;
                }
                // Dismissed in handleMessage when the reply arrives.
                dialog.show();
                Map<String, Object> params = new HashMap<>();
                // The params start with whatever addToken puts in for this context, then carry the
                // trimmed phone and the raw password.
                new MethodUtil().addToken(context, params);
                params.put("tel", telEdit.getText().toString().trim());
                params.put("password", passwordEdit.getText().toString());
                new MainLoginService().post(context, "/data/login/passwordLogin", params, myHandler, whatNormal);
                break;
            default:
                break;
        }
    }

    private class MyHandler extends Handler {
        private MyHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // myHandler is nulled in onDestroy, so a reply that slips in afterwards returns here
            // before touching released fields.
            if (myHandler == null) {
                return;
            }
            JSONObject data = (JSONObject) msg.obj;
            if (msg.what == whatNormal) {
                dialog.dismiss();
                if (data != null) {
                    // State 0 is success. The phone is saved under loginTel for the next prefill,
                    // and the tel login type is recorded both in preferences and in
                    // ApplicationAttrs.
                    if (data.getIntValue("state") == 0) {
                        new MethodUtil().setSharedPreferencesParam(context, "loginType", ApplicationAttrs.getInstance().getLoginTel());
                        new MethodUtil().setSharedPreferencesParam(context, "loginTel", telEdit.getText().toString().trim());
                        ApplicationAttrs.getInstance().setUserInfo(data.getObject("user", UserInfo.class));
                        ApplicationAttrs.getInstance().setLoginType(ApplicationAttrs.getInstance().getLoginTel());
                        startActivity(new Intent(context, MainActivity.class));
                        finish();
                    } else if (data.getIntValue("state") == 1) {
                        Toast.makeText(context, R.string.activityLoginPasswordFailed, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(context, R.string.activityLoginFailed, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(context, R.string.activityLoginFailed, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        context = null;
        dialog = null;
        // Pending messages are removed before the handler is nulled, so none is delivered to this
        // destroyed activity.
        myHandler.removeCallbacksAndMessages(null);
        myHandler = null;
        telEdit = null;
        passwordEdit = null;
        super.onDestroy();
    }

}
