package com.zensalio.ideamost.wordhelp.activity;

import android.content.Context;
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
import com.zensalio.ideamost.wordhelp.model.UserInfo;
import com.zensalio.ideamost.wordhelp.service.MainFileService;
import com.zensalio.ideamost.wordhelp.util.ApplicationAttrs;
import com.zensalio.ideamost.wordhelp.weidget.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * 设置密码
 * Opened after the SMS check of MainUserVerifyActivity. Both fields must hold the same non-empty
 * password before it is saved.
 */
public class MainUserPasswordActivity extends BaseActivity implements View.OnClickListener {
    private Context context;
    private LoadingDialog dialog;
    private EditText passwordEdit, passwordAgainEdit;
    private MyHandler myHandler;
    private final int whatSave = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_user_password);
        StatusBarCompat.setStatusBarColor(this, ContextCompat.getColor(this, R.color.mainColor));
        context = this;
        dialog = new LoadingDialog(context, false, null);
        myHandler = new MyHandler(Looper.myLooper());

        ImageView returnImg = findViewById(R.id.returnImg);
        TextView titleText = findViewById(R.id.titleText);
        TextView otherText = findViewById(R.id.otherText);
        passwordEdit = findViewById(R.id.passwordEdit);
        passwordAgainEdit = findViewById(R.id.passwordAgainEdit);
        returnImg.setOnClickListener(this);
        otherText.setOnClickListener(this);

        titleText.setText(R.string.activityMainUserPasswordTitle);
        otherText.setText(R.string.appSave);
        otherText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.returnImg:
                finish();
                break;
            case R.id.otherText:
                String password = passwordEdit.getText().toString();
                if (password.equals("")) {
                    Toast.makeText(context, R.string.activityLoginPasswordHint, Toast.LENGTH_LONG).show();
                    return;
                }
                if (!password.equals(passwordAgainEdit.getText().toString())) {
                    Toast.makeText(context, R.string.activityMainUserPasswordDiffer, Toast.LENGTH_LONG).show();
                    return;
                }
                dialog.show();
                Map<String, Object> map = new HashMap<>();
                map.put("password", password);
                new MainFileService().post(context, "/data/user/editUser", null, map, myHandler, whatSave);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        context = null;
        dialog = null;
        myHandler.removeCallbacksAndMessages(null);
        myHandler = null;
        passwordEdit = null;
        passwordAgainEdit = null;
        super.onDestroy();
    }

    private class MyHandler extends Handler {
        private MyHandler(Looper looper) {
            super(looper);
        }

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (myHandler == null) {
                return;
            }
            JSONObject object = (JSONObject) msg.obj;
            if (msg.what == whatSave) {
                dialog.dismiss();
                if (object != null && object.getIntValue("state") == 0) {
                    ApplicationAttrs.getInstance().setUserInfo(object.getObject("user", UserInfo.class));
                    Toast.makeText(context, R.string.appSaveOk, Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    Toast.makeText(context, R.string.appSaveFailed, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
