package com.zensalio.ideamost.wordhelp.weidget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.zensalio.ideamost.wordhelp.R;

import java.text.DecimalFormat;

/**
 * 关卡购买框
 * Offers the single purchase at rmbPrice and, when canGroupBuy holds an open group offer, the group
 * purchase at its groupPrice for minNum people. joinReply is the isUserAreadyJoinTheGroupBuy reply:
 * state 3 means the user already waits in an open group, so the group button is hidden; state 4
 * means the user's group has ended. The pressed button is handed to the listener.
 */
public class MainLevelBuyDialog extends Dialog implements View.OnClickListener {
    private final DecimalFormat priceFormat = new DecimalFormat("0.##");
    private OnItemClickListener onItemClickListener;

    public MainLevelBuyDialog(Context context, double rmbPrice, JSONObject canGroupBuy, JSONObject joinReply) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_main_level_buy);

        //获取控件
        TextView singleBtnText = findViewById(R.id.singleBtnText);
        TextView groupBtnText = findViewById(R.id.groupBtnText);
        TextView groupHintText = findViewById(R.id.groupHintText);
        singleBtnText.setOnClickListener(this);
        groupBtnText.setOnClickListener(this);

        singleBtnText.setText(context.getString(R.string.dialogMainLevelBuySingle, priceFormat.format(rmbPrice)));

        //团购
        if (canGroupBuy == null) {
            groupBtnText.setVisibility(View.GONE);
            groupHintText.setVisibility(View.GONE);
            return;
        }
        groupBtnText.setText(context.getString(R.string.dialogMainLevelBuyGroup, canGroupBuy.getIntValue("minNum"), priceFormat.format(canGroupBuy.getDoubleValue("groupPrice"))));
        int joinState = joinReply == null ? 0 : joinReply.getIntValue("state");
        if (joinState == 3) {
            groupBtnText.setVisibility(View.GONE);
            groupHintText.setText(R.string.dialogMainLevelBuyJoined);
        } else if (joinState == 4) {
            groupHintText.setText(R.string.dialogMainLevelBuyEnded);
        } else {
            groupHintText.setText(canGroupBuy.getString("title"));
        }
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public void onClick(View view) {
        if (onItemClickListener != null) {
            onItemClickListener.onClick(view);
        }
    }

    public interface OnItemClickListener {
        void onClick(View v);
    }
}
