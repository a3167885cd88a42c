/*
 * Lets a signed-in user replace their phone number in two chained server exchanges on one handler.
 * Tapping the code button first asks checkTelRegister whether the number is taken; only if it is
 * free does the handler request an SMS code and start a 60-second countdown on the button. Tapping
 * save first checks the typed code with checkSmsToken and, only on success, posts the new number
 * to editUser. On success the number is stored as the login number, the cached user is replaced
 * with the server's copy and the screen closes. Replies and countdown ticks all arrive as messages
 * told apart by their what codes.
 */
package com.zensalio.ideamost.wordhelp.activity;

import android.content.Context;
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

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.githang.statusbar.StatusBarCompat;
import com.zensalio.ideamost.wordhelp.R;
import com.zensalio.ideamost.wordhelp.model.UserInfo;
import com.zensalio.ideamost.wordhelp.service.MainFileService;
import com.zensalio.ideamost.wordhelp.service.MainService;
import com.zensalio.ideamost.wordhelp.util.ApplicationAttrs;
import com.zensalio.ideamost.wordhelp.util.MethodUtil;
import com.zensalio.ideamost.wordhelp.weidget.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * 修改手机号
 */
public class MainUserTelActivity extends BaseActivity implements View.OnClickListener {

    private MethodUtil methodUtil = new MethodUtil();
    private Context context;
    /**
     * Shown when a request starts and left up while one reply triggers the next request; the
     * handler dismisses it when a chain ends in success or failure.
     */
    private LoadingDialog dialog;
    private EditText editText, codeEdit;
    private TextView codeText;
    /**
     * Receives every server reply and every countdown tick; onDestroy sets it to null, which
     * handleMessage uses as its signal that the screen is gone.
     */
    private MyHandler myHandler;

    /**
     * Message codes: whatCheck = 1 (registration check), whatSave = 2, whatVerify = 5. Two more are
     * derived: whatCheck + 2 = 3 is the send-code reply and whatCheck + whatCheck + 2 = 4 is the
     * countdown tick. All five must stay distinct.
     */
    private final int whatCheck = 1;
    private final int whatSave = 2;
    private final int whatVerify = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_user_tel);
        StatusBarCompat.setStatusBarColor(this, ContextCompat.getColor(this, R.color.mainColor));
        context = this;
        dialog = new LoadingDialog(context, false, null);
        // Created in onCreate, so the looper is the UI thread's and handleMessage may touch views
        // directly.
        myHandler = new MyHandler(Looper.myLooper());

        ImageView returnImg = findViewById(R.id.returnImg);
        TextView titleText = findViewById(R.id.titleText);
        TextView otherText = findViewById(R.id.otherText);
        returnImg.setOnClickListener(this);
        otherText.setOnClickListener(this);

        titleText.setText(R.string.activityMainUserTelChange);
        otherText.setText(R.string.appSave);
        otherText.setVisibility(View.VISIBLE);

        editText = findViewById(R.id.editText);
        codeEdit = findViewById(R.id.codeEdit);
        codeText = findViewById(R.id.codeText);
        ImageView clearImg = findViewById(R.id.clearImg);
        codeText.setOnClickListener(this);
        clearImg.setOnClickListener(this);

        editText.setHint(R.string.activityMainUserTelChangeHint);
        // Shows the clear button only while the number field holds at least one character.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.toString().length() > 0) {
                    clearImg.setVisibility(View.VISIBLE);
                } else {
                    clearImg.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.returnImg:
                finish();
                break;
            case R.id.clearImg:
                editText.setText(null);
                break;
            case R.id.codeText:
                // A code is only requested for exactly 11 characters after trimming, and the first
                // call only checks registration; the code itself is sent from the handler once the
                // number proves free.
                if (editText.getText().toString().trim().length() != 11) {
                    Toast.makeText(context, R.string.activityLoginTelCheck, Toast.LENGTH_LONG).show();
                    return;
                }

                dialog.show();
                Map<String, Object> map = new HashMap<>();
                map.put("tel", editText.getText().toString().trim());
                new MainService().post(context, "/data/user/checkTelRegister", map, myHandler, whatCheck);
                break;
            case R.id.otherText:
                // Saving needs a non-empty number and a 6-character code; the code is verified
                // before anything is written.
                if (editText.getText().toString().trim().length() == 0) {
                    Toast.makeText(context, R.string.activityMainUserTelChangeHint, Toast.LENGTH_LONG).show();
                    return;
                }
                if (codeEdit.getText().toString().trim().length() != 6) {
                    Toast.makeText(context, R.string.activityLoginCodeCheck, Toast.LENGTH_LONG).show();
                    return;
                }

                dialog.show();
                Map<String, Object> map1 = new HashMap<>();
                methodUtil.addToken(context, map1);
                map1.put("tel", editText.getText().toString().trim());
                map1.put("smsToken", codeEdit.getText().toString().trim());
                new MainService().post(context, "/data/login/checkSmsToken", map1, myHandler, whatVerify);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        context = null;
        dialog = null;
        // Drops any pending countdown tick or queued reply before the fields it would touch are
        // cleared below.
        myHandler.removeCallbacksAndMessages(null);
        myHandler = null;
        methodUtil = null;
        editText = null;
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
            // A reply delivered after onDestroy finds the field null and is ignored instead of
            // touching cleared views.
            if (myHandler == null) {
                return;
            }

            JSONObject object = (JSONObject) msg.obj;
            if (msg.what == whatCheck) {
                int isRegister = 0;
                // Only state 0 with isRegister 0 leads on to sending a code; a non-zero isRegister
                // means the number is already in use, and a null reply or other state is a plain
                // failure.
                if (object != null && object.getIntValue("state") == 0) {
                    isRegister = object.getIntValue("isRegister");
                    if (isRegister == 0) {
                        Map<String, Object> map = new HashMap<>();
                        methodUtil.addToken(context, map);
                        map.put("tel", editText.getText().toString().trim());
                        // The dialog stays up here and is dismissed when this send-code reply
                        // arrives.
                        new MainService().post(context, "/data/login/sendSmsToken", map, myHandler, whatCheck + 2);
                    } else {
                        dialog.dismiss();
                        Toast.makeText(context, R.string.activityMainUserTelChangeCheck, Toast.LENGTH_LONG).show();
                    }
                } else {
                    dialog.dismiss();
                    Toast.makeText(context, R.string.appToastFailed, Toast.LENGTH_LONG).show();
                }
            } else if (msg.what == whatCheck + 2) {
                dialog.dismiss();
                if (object != null && (object.getIntValue("state") == 0)) {
                    Toast.makeText(context, R.string.activityLoginCodeOk, Toast.LENGTH_LONG).show();
                    Message message = new Message();
                    message.what = whatCheck + whatCheck + 2;
                    // The first tick is sent at once with 60 and each tick schedules the next one
                    // second later.
                    message.arg1 = 60;
                    myHandler.sendMessage(message);
                } else {
                    Toast.makeText(context, R.string.activityLoginCodeFailed, Toast.LENGTH_LONG).show();
                }
            } else if (msg.what == whatCheck + whatCheck + 2) {
                // Trace: ticks show 60, 59, …, 0 with the button disabled; the tick carrying -1
                // arrives about 61 seconds after the first and makes the button clickable with its
                // normal label again.
                int second = msg.arg1;
                if (second < 0) {
                    codeText.setClickable(true);
                    codeText.setText(getString(R.string.activityLoginCodeGet));
                } else {
                    codeText.setClickable(false);
                    codeText.setText(getString(R.string.activityLoginCodeAgain, second));
                    Message message = new Message();
                    message.what = whatCheck + whatCheck + 2;
                    message.arg1 = second - 1;
                    myHandler.sendMessageDelayed(message, 1000);
                }
            } else if (msg.what == whatVerify) {
                // On a valid code the dialog stays up and the number is posted to editUser; a
                // rejected code ends the chain here.
                if (object != null && (object.getIntValue("state") == 0)) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("tel", editText.getText().toString().trim());
                    new MainFileService().post(context, "/data/user/editUser", null, map, myHandler, whatSave);
                } else {
                    dialog.dismiss();
                    Toast.makeText(context, R.string.activityMainUserVerifyFailed, Toast.LENGTH_LONG).show();
                }
            } else if (msg.what == whatSave) {
                dialog.dismiss();
                if (object != null) {
                    // Success stores the trimmed number under loginTel, replaces the cached user
                    // with the reply's user object and closes the screen.
                    if (object.getIntValue("state") == 0) {
                        new MethodUtil().setSharedPreferencesParam(context, "loginTel", editText.getText().toString().trim());
                        Toast.makeText(context, R.string.appSaveOk, Toast.LENGTH_LONG).show();
                        ApplicationAttrs.getInstance().setUserInfo(object.getObject("user", UserInfo.class));
                        finish();
                        return;
                    } else if (object.getIntValue("state") == 3) {
                        dialog.dismiss();
                        Toast.makeText(context, R.string.activityMainUserTelChangeCheck, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                // Reached for a null reply or any state other than 0 or 3.
                Toast.makeText(context, R.string.appSaveFailed, Toast.LENGTH_LONG).show();
            }
        }
    }
}
