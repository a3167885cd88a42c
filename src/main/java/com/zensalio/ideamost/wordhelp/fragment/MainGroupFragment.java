/*
 * Shows a paged list of group buys and counts down each one's end time. onCreate builds the view
 * and starts the first request. get sends the request through MainService with this fragment's
 * handler, and the reply comes back as a whatGet message that appends or replaces rows and moves
 * the offset. A self-repeating whatTime message refreshes the countdown of the on-screen rows each
 * second until onDestroy clears the handler.
 */
package com.zensalio.ideamost.wordhelp.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zensalio.ideamost.wordhelp.R;
import com.zensalio.ideamost.wordhelp.adapter.MainGroupAdapter;
import com.zensalio.ideamost.wordhelp.model.Group;
import com.zensalio.ideamost.wordhelp.service.MainService;
import com.zensalio.ideamost.wordhelp.weidget.LoadingDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * @title MainGroupFragment
 */
public class MainGroupFragment extends BaseFragment {
    /**
     * "added" makes get call the user's joined-group endpoint, and any other value calls the
     * current system list; the value is also passed to the adapter.
     */
    private String addType = "added";
    private Context context;
    private View view;
    private RelativeLayout noneLayout;
    private ListView listView;
    private MainGroupAdapter adapter;
    /**
     * isMore remembers the mode of the request in flight for the handler. isGetting allows one
     * request at a time. isEnd is set by the scroll listener and makes get return early.
     */
    private boolean isMore, isGetting, isEnd;
    private LoadingDialog dialog;
    private MyHandler myHandler;
    private final int whatGet = 1;
    private final int whatTime = 2;
    /**
     * Next paging offset: it grows by each appended page's size and resets to a replacing page's
     * size. length is the page size sent with every request.
     */
    private int offset = 0;
    private int length = 10;
    /**
     * Parses each group's end time; a string not in this pattern makes parse throw, which the
     * timer and getDateCompare catch.
     */
    private SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    public static MainGroupFragment newInstance(String type) {
        MainGroupFragment fragment = new MainGroupFragment();
        Bundle args = new Bundle();
        args.putSerializable("addType", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            addType = (String) bundle.getSerializable("addType");
        }
        context = getActivity();
        dialog = new LoadingDialog(context, false, null);
        // Bound to the main looper that runs onCreate, so replies and timer ticks are handled on
        // the thread that may touch views.
        myHandler = new MyHandler(Looper.myLooper());

        // The view is built here rather than in onCreateView, which returns this same instance;
        // the new LinearLayout only supplies layout parameters.
        view = LayoutInflater.from(context).inflate(R.layout.activity_main_vocab_fragment, new LinearLayout(context), false);

        noneLayout = view.findViewById(R.id.noneLayout);
        ImageView noneImg = view.findViewById(R.id.noneImg);
        noneImg.setImageResource(R.drawable.activity_main_group_none);
        // Tapping the empty-state image requests the next page.
        noneImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                get(true);
            }
        });

        adapter = new MainGroupAdapter(context, new ArrayList<Group>(), addType);
        listView = view.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // True once the last item is on screen, e.g. first 5 + visible 4 == total 9.
                if ((firstVisibleItem + visibleItemCount) == totalItemCount) {  //计算最后可见条目的索引
                    //获取最后一个可见view
                    View lastChildView = listView.getChildAt(totalItemCount - firstVisibleItem - 1);
                    // The index total - first - 1 equals visible - 1, the last child (9 - 5 - 1 =
                    // 3 of children 0..3). Paging fires only when that child's bottom meets the
                    // list's bottom edge. isEnd is set after the call, so later get calls return
                    // early until a scroll away from the bottom clears it.
                    if (lastChildView!=null&&lastChildView.getBottom() == view.getHeight()) {
                        get(true);
                        isEnd = true;
                    } else {
                        isEnd = false;
                    }
                }
            }
        });

        get(true);
        // Starts the once-a-second countdown loop; each tick schedules the next one.
        myHandler.sendEmptyMessage(whatTime);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return view;
    }

    /**
     * isMore true asks from the current offset so rows are appended; false asks from 0 so the list
     * is replaced. Nothing is sent while isEnd is set or another request is pending.
     */
    public void get(boolean isMore) {
        if(isEnd){
            return;
        }
        if (isGetting) {
            return;
        } else {
            isGetting = true;
            this.isMore = isMore;
        }

        // Dismissed in the handler when the whatGet reply arrives, or in onDestroy.
        dialog.show();
        Map<String, Object> map = new HashMap<>();
        if (isMore) {
            map.put("offset", offset);
            map.put("length", length);
        } else {
            map.put("offset", 0);
            map.put("length", length);
        }

        if (addType.equals("added")) {
            new MainService().post(context, "/data/groupbuy/getUserTakePartInGroupBuyList", map, myHandler, whatGet);
        } else {
            new MainService().post(context, "/data/groupbuy/getSystemNowGroupBuyList", map, myHandler, whatGet);
        }
    }

    private class MyHandler extends Handler {
        private MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // After onDestroy nulls the field, late replies and pending ticks stop here. A stopped
            // tick does not reschedule, so the timer ends.
            if (myHandler == null) {
                return;
            }

            JSONObject obj = (JSONObject) msg.obj;
            if (msg.what == whatGet) {
                // Cleared before the result is checked, so a failed reply still allows the next
                // request.
                isGetting = false;
                dialog.dismiss();
                // state 0 counts as success. Anything else, or no object at all, shows the failure
                // toast and keeps the current rows.
                if (obj != null && obj.getIntValue("state") == 0) {
                    JSONArray groupList = obj.getJSONArray("list");
                    List<Group> gList = groupList.toJavaList(Group.class);

                    if (isMore) {
                        // E.g. offset 10 plus a page of 10 rows gives 20 for the next request.
                        offset += gList.size();
                        adapter.getDataList().addAll(gList);
                        // 刷新
                        adapter.notifyDataSetChanged();
                    } else {
                        offset = gList.size();
                        adapter.setDataList(gList);
                        // 刷新
                        adapter.notifyDataSetChanged();
                    }
                    // The empty state depends on the whole list, not only on the page just
                    // received.
                    if (adapter.getDataList().size() == 0) {
                        noneLayout.setVisibility(View.VISIBLE);
                    } else {
                        noneLayout.setVisibility(View.GONE);
                    }
                } else {
                    Toast.makeText(context, R.string.appToastFailed, Toast.LENGTH_LONG).show();
                }
            } else if (msg.what == whatTime) {
                Date nowDate = new Date();
                // Only rows currently attached as children are walked; each row's holder is its
                // tag, and the Group it shows is the tag on timeText.
                for (int i = 0; i < listView.getChildCount(); i++) {
                    View v = listView.getChildAt(i);
                    MainGroupAdapter.ViewHolder holder = (MainGroupAdapter.ViewHolder) v.getTag();
                    try {
                        Group groupTag =  (Group)holder.timeText.getTag();
                        Date groupDate = sf.parse(groupTag.getEndingTimeSt());
                        // The row keeps counting down only while the end time is in the future and
                        // buySum is below maxNum; otherwise it shows the finished text and hides
                        // the hint.
                        if ((nowDate.getTime() - groupDate.getTime() < 0) && (groupTag.getBuySum() < groupTag.getMaxNum())) {
                            // 未结束
                            holder.timeText.setText(getDateCompare(groupTag.getEndingTimeSt()));
                            holder.timeHintText.setVisibility(View.VISIBLE);
                        } else {
                            // 已结束
                            holder.timeText.setText(R.string.activityMainGroupAdapterTimeFinish);
                            holder.timeHintText.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        // A missing tag or an unparseable time lands here, and the row shows
                        // zeros.
                        e.printStackTrace();
                        holder.timeText.setText("00:00:00");
                    }
                }

                // Reposts itself; the chain ends only when a tick finds myHandler null.
                myHandler.sendEmptyMessageDelayed(whatTime, 1000L);
            }
        }
    }

    /**
     * Formats the gap between now and the given time as HH:mm:ss using the absolute difference, so
     * a past time counts upward. E.g. 3725 s gives second 5, temp 3720, minute 62 % 60 = 2, temp2
     * 60 and hour 1, which prints 01:02:05. Hours do not wrap at 24, so 90000 s gives 25:00:00.
     */
    private String getDateCompare(String string) {
        try {
            Date endDate = sf.parse(string);
            Date nowDate = new Date();

            long ms = ((endDate.getTime() - nowDate.getTime()) > 0 ? (endDate.getTime() - nowDate.getTime()) : (nowDate.getTime() - endDate.getTime())) / 1000;

            long temp = ms - ms % 60;
            int second = (int) (ms % 60);
            int minute = 0;
            int hour = 0;
            if (temp > 0) {
                minute = (int) ((temp / 60) % 60);
                long temp2 = temp / 60;
                temp2 = temp2 - temp2 % 60;
                if (temp2 > 0) {
                    hour = (int) (temp2 / 60);
                }
            }

            // Values under 10 get a leading zero; hours of 100 or more print every digit.
            return (hour >= 10 ? hour : ("0" + hour))
                    + ":" + (minute >= 10 ? minute : ("0" + minute))
                    + ":" + (second >= 10 ? second : ("0" + second));
        } catch (Exception e) {
            e.printStackTrace();
            return "00:00:00";
        }
    }

    @Override
    public void onDestroy() {
        // Nulling myHandler below is what makes the handler ignore messages that arrive later.
        context = null;
        view = null;
        noneLayout = null;
        listView = null;
        adapter = null;
        addType = null;
        // A reply still on its way is dropped, so its loading dialog is closed here.
        dialog.dismiss();
        dialog = null;
        myHandler = null;
        sf =null;
        super.onDestroy();
    }
}
