/*
 * Builds the rows of a level map: each row is one of ten background images repeated in a cycle,
 * with a square level badge placed on it at a spot given by the table in array, and the badge
 * colour, status icon and blinking highlight chosen from the row's JSON fields. Tapping a free or
 * bought level hands its id to the owning MainLevelActivity. Tapping any other level starts a
 * two-step server check, whose replies arrive in MyHandler, before a buy dialog opens.
 * lastClickPosition and lastClickIsCanObj carry the tapped row and the first reply from the click
 * through both handler steps.
 */
package com.zensalio.ideamost.wordhelp.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zensalio.ideamost.wordhelp.R;
import com.zensalio.ideamost.wordhelp.activity.MainLevelActivity;
import com.zensalio.ideamost.wordhelp.service.MainService;
import com.zensalio.ideamost.wordhelp.util.DisplayUtil;
import com.zensalio.ideamost.wordhelp.weidget.LoadingDialog;
import com.zensalio.ideamost.wordhelp.weidget.MainLevelBuyDialog;

import java.util.HashMap;
import java.util.Map;

public class MainLevelAdapter extends BaseAdapter {
    /**
     * Message code for the first server reply, which says whether the book can be group-bought;
     * the second check uses the literal 2.
     */
    private final int whatGroupIsCan = 1;
    private Context context;
    private LayoutInflater inflater;
    private JSONArray dataList;
    private LoadingDialog dialog;
    private MyHandler myHandler;
    /**
     * Row tapped last; it is set before the request is sent and read by both handler steps and by
     * the pay button.
     */
    private int lastClickPosition;
    /**
     * One animation object shared by every highlighted row.
     */
    private AlphaAnimation alpha;
    /**
     * Badge side in pixels, 26% of windowArr[0]; for example, 1080 gives 280.
     */
    private int width;
    // Size of each of the ten background images and the relative position of the level badge on it
    private JSONArray array = JSON.parseArray("[\n" +
            "{w:750,h:402,x:0.2533,y:0.6095},\n" +
            "{w:750,h:211,x:0.5507,y:0.4739},\n" +
            "{w:750,h:230,x:0.8160,y:0.5652},\n" +
            "{w:750,h:240,x:0.3747,y:0.3958},\n" +
            "{w:750,h:251,x:0.1573,y:0.4701},\n" +
            "{w:750,h:242,x:0.3760,y:0.5372},\n" +
            "{w:750,h:265,x:0.6547,y:0.4151},\n" +
            "{w:750,h:255,x:0.5520,y:0.5412},\n" +
            "{w:750,h:246,x:0.1600,y:0.4959},\n" +
            "{w:750,h:325,x:0.4080,y:0.4615}" +
            "]");
    /**
     * Filled from DisplayUtil in the constructor; only windowArr[0] is read here, as the scale for
     * badge size and position.
     */
    private int[] windowArr;
    /**
     * Group-buy data from the first reply, or null when that check fails; passed into
     * MainLevelBuyDialog and exposed through getLastClickIsCanObj.
     */
    private JSONObject lastClickIsCanObj;

    public final class ViewHolder {
        public ImageView bgImg;
        public RelativeLayout contentLayout;
        public View halfView;
        public View progressBgView;
        public TextView indexText;
        public ImageView statusImg;
    }

    /**
     * The context is cast to Activity here and to MainLevelActivity on clicks and payment, so it
     * must be one. The handler uses the looper of the constructing thread, so replies are handled
     * on that thread.
     */
    public MainLevelAdapter(Context context, LoadingDialog dialog, JSONArray dataList) {
        this.context = context;
        this.dialog = dialog;
        this.dataList = dataList;
        this.inflater = LayoutInflater.from(context);
        myHandler = new MyHandler(Looper.myLooper());
        // Fades the highlight from opaque to clear over 1200 ms and back, without end, so one full
        // blink takes 2.4 s.
        alpha = new AlphaAnimation(1, 0);
        alpha.setDuration(1200);
        alpha.setRepeatCount(Animation.INFINITE);
        alpha.setRepeatMode(Animation.REVERSE);
        alpha.setInterpolator(new LinearInterpolator());
        windowArr = new DisplayUtil().getDisplayWindow((Activity) context);
        width = (int) (windowArr[0] * 0.26);
    }

    @Override
    public int getCount() {
        return this.dataList.size();
    }

    @Override
    public Object getItem(final int position) {
        return this.dataList.get(position);
    }

    /**
     * Only swaps the reference; the list redraws only after the caller calls notifyDataSetChanged.
     */
    public void setDataList(JSONArray dataList) {
        this.dataList = dataList;
    }

    public JSONObject getLastClickIsCanObj() {
        return this.lastClickIsCanObj;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            // A throwaway ListView serves as parent only so the row's layout attributes are
            // resolved; false keeps the row unattached.
            convertView = inflater.inflate(R.layout.activity_main_level_adapter, new ListView(context), false);
            holder.bgImg = convertView.findViewById(R.id.bgImg);
            holder.contentLayout = convertView.findViewById(R.id.contentLayout);
            holder.halfView = convertView.findViewById(R.id.halfView);
            holder.progressBgView = convertView.findViewById(R.id.progressBgView);
            holder.indexText = convertView.findViewById(R.id.indexText);
            holder.statusImg = convertView.findViewById(R.id.statusImg);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.indexText.setText(this.dataList.getJSONObject(position).getString("level"));
        // The background image is picked by name from position % 10, so row 13 uses image 3, and
        // the same index picks the badge entry from array; both must keep ten entries.
        holder.bgImg.setImageResource(this.context.getResources().getIdentifier("activity_main_level_" + (position % 10), "drawable", context.getPackageName()));
        JSONObject obj = this.array.getJSONObject(position % 10);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.contentLayout.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = width;
        // The badge is centred on the point (x, y), given as fractions of the image. For row 0
        // with windowArr[0] = 1080, left = 0.2533 * 1080 - 140 = 133.
        layoutParams.leftMargin = (int) (obj.getFloat("x") * windowArr[0] - width / 2);
        // The image height at this scale is windowArr[0] * h / w in integer arithmetic, and y
        // picks the point inside it. For row 0 at 1080: 1080 * 402 / 750 = 578, times 0.6095 is
        // 352, minus 140 gives a top margin of 212.
        layoutParams.topMargin = (int) (windowArr[0] * obj.getIntValue("h") / obj.getIntValue("w") * obj.getFloat("y") - width / 2);
        holder.contentLayout.setLayoutParams(layoutParams);

        // A cleared level gets the filled bar and the finish icon. An uncleared one gets the lock
        // bar, and also the lock icon unless it is row 0 or bought.
        if (this.dataList.getJSONObject(position).getIntValue("clearanceNum") > 0) {
            holder.progressBgView.setBackgroundResource(R.drawable.activity_main_level_item_progress);
            holder.indexText.setTextColor(ContextCompat.getColor(context, R.color.mainLevelContentBg));
            holder.statusImg.setVisibility(View.VISIBLE);
            holder.statusImg.setImageResource(R.drawable.activity_main_level_finish);
        } else {
            holder.progressBgView.setBackgroundResource(R.drawable.activity_main_level_item_progress_lock);
            holder.indexText.setTextColor(ContextCompat.getColor(context, R.color.white));
            if (position == 0 || this.dataList.getJSONObject(position).getIntValue("isBuy") > 0) {
                holder.statusImg.setVisibility(View.INVISIBLE);
            } else {
                holder.statusImg.setVisibility(View.VISIBLE);
                holder.statusImg.setImageResource(R.drawable.activity_main_level_lock);
            }
        }

        // Runs after the status block and overrides its bar and text colour for the user's current
        // level. clearAnimation comes first because a recycled view may still carry the blink from
        // another row.
        if (this.dataList.getJSONObject(position).getIntValue("userNowLevelFlag") > 0) {
            holder.progressBgView.setBackgroundResource(R.drawable.activity_main_level_item_progress);
            holder.indexText.setTextColor(ContextCompat.getColor(context, R.color.mainLevelContentBg));
            holder.halfView.clearAnimation();
            holder.halfView.startAnimation(alpha);
            holder.halfView.setVisibility(View.VISIBLE);
        } else {
            holder.halfView.clearAnimation();
            holder.halfView.setVisibility(View.INVISIBLE);
        }

        // A new listener on each bind captures this row's position, replacing the one left on a
        // recycled view.
        holder.contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Row 0 and bought levels open at once through the activity, with no server check.
                if (position == 0 || dataList.getJSONObject(position).getIntValue("isBuy") > 0) {
                    ((MainLevelActivity) context).setNowLevel(dataList.getJSONObject(position).getString("id"));
                    return;
                }
                // The loading dialog stays up until a handler step dismisses it.
                dialog.show();
                lastClickPosition = position;
                Map<String, Object> params = new HashMap<>();
                params.put("bookID", dataList.getJSONObject(lastClickPosition).getString("textGradeBookID"));
                // The reply is handled in MyHandler under code whatGroupIsCan.
                new MainService().post(context, "/data/groupbuy/isBookCanGroupBuy", params, myHandler, whatGroupIsCan);
            }
        });

        return convertView;
    }

    private class MyHandler extends Handler {
        private MyHandler(Looper loop) {
            super(loop);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (myHandler == null) {
                return;
            }
            final JSONObject returnObj = (JSONObject) msg.obj;
            if (msg.what == whatGroupIsCan) {
                // Cleared first, so a failed check does not show the group of an earlier tap.
                lastClickIsCanObj = null;
                // Only state 0 with a non-null msg object leads to the join check; any other reply
                // falls through to a plain buy dialog.
                if (returnObj != null && returnObj.getIntValue("state") == 0) {
                    lastClickIsCanObj = returnObj.getJSONObject("msg");
                    if (lastClickIsCanObj != null) {
                        // Group buy is possible: check whether the user already joined one
                        Map<String, Object> params = new HashMap<>();
                        params.put("bookID", dataList.getJSONObject(lastClickPosition).getString("textGradeBookID"));
                        new MainService().post(context, "/data/groupbuy/isUserAreadyJoinTheGroupBuy", params, myHandler, 2);
                        return;
                    }
                }
                dialog.dismiss();
                // The dialog gets the row's rmbPrice, group data that may be null, and null for
                // the join status.
                final MainLevelBuyDialog buyDialog = new MainLevelBuyDialog(context, dataList.getJSONObject(lastClickPosition).getDoubleValue("rmbPrice"), lastClickIsCanObj, null);
                buyDialog.setOnItemClickListener(new MainLevelBuyDialog.OnItemClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The pay button closes the dialog and passes the tapped row's
                        // textGradeBookID and the clicked view to the activity.
                        buyDialog.dismiss();
                        ((MainLevelActivity) context).payWeixin(dataList.getJSONObject(lastClickPosition).getString("textGradeBookID"), v);
                    }
                });
                buyDialog.show();
            } else if (msg.what == 2) {
                dialog.dismiss();
                // States 2, 3 and 4 open the buy dialog with both replies; any other state, or no
                // reply, shows a failure toast and no dialog.
                if (returnObj != null && (returnObj.getIntValue("state") == 2 || returnObj.getIntValue("state") == 3 || returnObj.getIntValue("state") == 4)) {
                    final MainLevelBuyDialog buyDialog = new MainLevelBuyDialog(context, dataList.getJSONObject(lastClickPosition).getDoubleValue("rmbPrice"), lastClickIsCanObj, returnObj);
                    buyDialog.setOnItemClickListener(new MainLevelBuyDialog.OnItemClickListener() {
                        @Override
                        public void onClick(View v) {
                            buyDialog.dismiss();
                            ((MainLevelActivity) context).payWeixin(dataList.getJSONObject(lastClickPosition).getString("textGradeBookID"), v);
                        }
                    });
                    buyDialog.show();
                } else {
                    Toast.makeText(context, context.getString(R.string.appToastFailed), Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
