/*
 * Base for screens that edit one part of the user's profile. onCreate inflates the subclass
 * layout, sets its title and turns otherText into a Save button. A tap asks getSaveParams for the
 * fields, and a null result stops there. Otherwise the map is posted through MainFileService, and
 * the whatSave reply stores the returned user in ApplicationAttrs and closes the screen.
 * Subclasses must call super.onCreate before findViewById, since their views exist only after
 * setContentView(getLayoutId()).
 */
package com.zensalio.ideamost.wordhelp.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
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

import java.util.Map;

/**
 * 修改个人资料的一项
 * A title bar with a save text; the subclass checks its fields and gives what /data/user/editUser
 * saves. The reply's user replaces the cached one, which MainUserActivity shows on resume.
 */
abstract class MainUserEditActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Protected so subclasses can show toasts from getSaveParams.
     */
    protected Context context;
    private LoadingDialog dialog;
    private MyHandler myHandler;
    private final int whatSave = 1;

    /**
     * Called from onCreate before any subclass field is set, so it should only return a constant.
     */
    protected abstract int getLayoutId();

    protected abstract int getTitleId();

    /**
     * The fields to save, or null when a check failed (the subclass has shown its toast).
     */
    protected abstract Map<String, Object> getSaveParams();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        StatusBarCompat.setStatusBarColor(this, ContextCompat.getColor(this, R.color.mainColor));
        context = this;
        dialog = new LoadingDialog(context, false, null);
        myHandler = new MyHandler(Looper.myLooper());

        ImageView returnImg = findViewById(R.id.returnImg);
        TextView titleText = findViewById(R.id.titleText);
        TextView otherText = findViewById(R.id.otherText);
        returnImg.setOnClickListener(this);
        otherText.setOnClickListener(this);

        titleText.setText(getTitleId());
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
                Map<String, Object> map = getSaveParams();
                // A failed check sends nothing and shows no loading dialog.
                if (map == null) {
                    return;
                }
                dialog.show();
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
                // State 0 is the only reply treated as success.
                if (object != null && object.getIntValue("state") == 0) {
                    // Replaces the cached user with the one in the reply, so later screens show
                    // the saved value.
                    ApplicationAttrs.getInstance().setUserInfo(object.getObject("user", UserInfo.class));
                    Toast.makeText(context, R.string.appSaveOk, Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    // The screen stays open with the input kept, so saving can be tried again.
                    Toast.makeText(context, R.string.appSaveFailed, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
