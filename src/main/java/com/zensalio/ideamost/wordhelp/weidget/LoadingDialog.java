package com.zensalio.ideamost.wordhelp.weidget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import com.zensalio.ideamost.wordhelp.R;

/**
 * 加载框
 * A small non-titled progress dialog. dismiss() is inherited from Dialog, which does nothing when
 * the dialog is not showing, so callers may dismiss it on every reply.
 */
public class LoadingDialog extends Dialog {

    /**
     * Every caller passes a null message; the dialog shows only its spinner.
     */
    public LoadingDialog(Context context, boolean cancelable, String message) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_loading);
        setCancelable(cancelable);
        setCanceledOnTouchOutside(false);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }
}
