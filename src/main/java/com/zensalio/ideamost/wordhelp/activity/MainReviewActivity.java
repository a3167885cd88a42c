/*
 * Shows right, wrong and progress counts for three review modes (listening, spelling and meaning)
 * for one level, and opens the review screen of the chosen mode. The level id arrives in the
 * "bookLevelID" extra and is forwarded to each review screen as "levelID". Counts are fetched
 * again in every onResume, so they refresh when the user comes back from a review screen. The
 * meaning mode also needs the "gradeBookLevelWordList" extra and is refused when that list holds
 * fewer than four entries.
 */
package com.zensalio.ideamost.wordhelp.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.githang.statusbar.StatusBarCompat;
import com.zensalio.ideamost.wordhelp.R;
import com.zensalio.ideamost.wordhelp.service.MainService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 复习第一个界面(统计)
 * */
public class MainReviewActivity extends BaseActivity implements View.OnClickListener {
    private Context context;
    private MyHandler myHandler;

    /**
     * These are nine count views, three per mode. They are filled only in the whatGet branch and
     * nulled in onDestroy.
     */
    private TextView listenTotalText;
    private TextView listenRightText;
    private TextView listenWrongText;
    private TextView spellTotalText;
    private TextView spellRightText;
    private TextView spellWrongText;
    private TextView meanTotalText;
    private TextView meanRightText;
    private TextView meanWrongText;

    /**
     * This is the only request code, used for the statistics request made in onResume.
     */
    private final int whatGet = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_review);
        StatusBarCompat.setStatusBarColor(MainReviewActivity.this, ContextCompat.getColor(MainReviewActivity.this, R.color.mainColor));
        context = MainReviewActivity.this;
        myHandler = new MyHandler(Looper.myLooper());

        ImageView returnImg = findViewById(R.id.returnImg);
        TextView titleText = findViewById(R.id.titleText);
        returnImg.setOnClickListener(this);
        titleText.setText(R.string.activityMainReviewTitle);

        //其他
        LinearLayout listenLayout = findViewById(R.id.listenLayout);
        LinearLayout spellLayout = findViewById(R.id.spellLayout);
        LinearLayout meanLayout = findViewById(R.id.meanLayout);

        listenLayout.setOnClickListener(this);
        spellLayout.setOnClickListener(this);
        meanLayout.setOnClickListener(this);

        listenTotalText = findViewById(R.id.listenTotalText);
        listenRightText = findViewById(R.id.listenRightText);
        listenWrongText = findViewById(R.id.listenWrongText);
        spellTotalText = findViewById(R.id.spellTotalText);
        spellRightText = findViewById(R.id.spellRightText);
        spellWrongText = findViewById(R.id.spellWrongText);
        meanTotalText = findViewById(R.id.meanTotalText);
        meanRightText = findViewById(R.id.meanRightText);
        meanWrongText = findViewById(R.id.meanWrongText);
    }

    @Override
    protected void onResume() {
        super.onResume();
        //获取复习统计
        Map<String, Object> params = new HashMap<>();
        // The same extra is read again in onClick. If it is missing, getStringExtra returns null
        // and null is put in the map.
        params.put("levelID", getIntent().getStringExtra("bookLevelID"));

        new MainService().post(context, "/data/review/getReviewIndexData", params, myHandler, whatGet);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            //返回
            case R.id.returnImg:
                finish();
                break;
            //跳到听力复习
            case R.id.listenLayout:
                Intent intentListen = new Intent(context, MainReviewListenActivity.class);
                // The id is forwarded under the key "levelID", not the key it arrived with.
                intentListen.putExtra("levelID", getIntent().getStringExtra("bookLevelID"));
                startActivity(intentListen);
                break;
            //跳到拼词复习
            case R.id.spellLayout:
                Intent intentSpell = new Intent(context, MainReviewSpellActivity.class);
                intentSpell.putExtra("levelID", getIntent().getStringExtra("bookLevelID"));
                startActivity(intentSpell);
                break;
            //跳到选择词义复习
            case R.id.meanLayout:
                //判断词库
                ArrayList reviewMeanWordList = (ArrayList) getIntent().getSerializableExtra("gradeBookLevelWordList");
                // With 0 to 3 entries, the toast is shown and this statistics screen closes too,
                // rather than the mode just being skipped.
                if (reviewMeanWordList.size() < 4){
                    Toast.makeText(context, R.string.activityMainReviewTypeMeanNoEnough, Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }

                Intent intentMean = new Intent(context, MainReviewMeanActivity.class);
                intentMean.putExtra("levelID", getIntent().getStringExtra("bookLevelID"));

                // The same list from this screen's intent is passed on to the meaning review
                // screen.
                intentMean.putExtra("gradeBookLevelWordList", reviewMeanWordList);

                startActivity(intentMean);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        context = null;
        // Removing queued messages and then nulling the field make any reply that arrives later
        // return early in handleMessage.
        myHandler.removeCallbacksAndMessages(null);
        myHandler = null;
        listenTotalText = null;
        listenRightText = null;
        listenWrongText = null;
        spellTotalText = null;
        spellRightText = null;
        spellWrongText = null;
        meanTotalText = null;
        meanRightText = null;
        meanWrongText = null;
        super.onDestroy();
    }

    private class MyHandler extends Handler {
        private MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The field is nulled only in onDestroy, so late replies do nothing.
            if (myHandler == null)
                return;

            JSONObject resultObj = (JSONObject) msg.obj;
            if (msg.what == whatGet) {
                //获取
                if (resultObj != null && resultObj.getIntValue("state") == 0) {
                    //声明
                    JSONObject reviewIndexDataObj = resultObj.getJSONObject("reviewIndexData");
                    // This total is the second number in each mode's progress text.
                    int totalNumber = reviewIndexDataObj.getIntValue("reviewWordTotal");
                    //听力
                    int listenRightNumber = reviewIndexDataObj.getIntValue("reviewWordRightSum1");
                    // The suffixes 1, 2 and 3 select listening, spelling and meaning, matching the
                    // three blocks below.
                    int listenWrongNumber = reviewIndexDataObj.getIntValue("reviewWordWrongSum1");
                    //拼词
                    int spellRightNumber = reviewIndexDataObj.getIntValue("reviewWordRightSum2");
                    int spellWrongNumber = reviewIndexDataObj.getIntValue("reviewWordWrongSum2");
                    //词义
                    int meanRightNumber = reviewIndexDataObj.getIntValue("reviewWordRightSum3");
                    int meanWrongNumber = reviewIndexDataObj.getIntValue("reviewWordWrongSum3");

                    //设置-听力
                    int listenTotalNumber = listenRightNumber + listenWrongNumber;
                    if (listenTotalNumber == 0)
                        listenTotalText.setText(getString(R.string.activityMainReviewOkNoStart));
                    else
                        listenTotalText.setText(getString(R.string.activityMainReviewOk, listenTotalNumber, totalNumber));
                    // Html.fromHtml renders any markup in the formatted string resource, so the
                    // counts can be styled.
                    listenRightText.setText(Html.fromHtml(getString(R.string.activityMainReviewRight, listenRightNumber)));
                    listenWrongText.setText(Html.fromHtml(getString(R.string.activityMainReviewWrong, listenWrongNumber)));

                    //设置-拼词
                    int spellTotalNumber = spellRightNumber + spellWrongNumber;
                    // Spelling follows the same rule as listening: 0 done shows the not-started
                    // string.
                    if (spellTotalNumber == 0)
                        spellTotalText.setText(getString(R.string.activityMainReviewOkNoStart));
                    else
                        spellTotalText.setText(getString(R.string.activityMainReviewOk, spellTotalNumber, totalNumber));
                    spellRightText.setText(Html.fromHtml(getString(R.string.activityMainReviewRight, spellRightNumber)));
                    spellWrongText.setText(Html.fromHtml(getString(R.string.activityMainReviewWrong, spellWrongNumber)));

                    //设置-词义
                    int meanTotalNumber = meanRightNumber + meanWrongNumber;
                    // Meaning follows the same rule, using its own right and wrong sums.
                    if (meanTotalNumber == 0)
                        meanTotalText.setText(getString(R.string.activityMainReviewOkNoStart));
                    else
                        meanTotalText.setText(getString(R.string.activityMainReviewOk, meanTotalNumber, totalNumber));
                    meanRightText.setText(Html.fromHtml(getString(R.string.activityMainReviewRight, meanRightNumber)));
                    meanWrongText.setText(Html.fromHtml(getString(R.string.activityMainReviewWrong, meanWrongNumber)));
                }
                else{
                    // A failed or null reply shows a toast and closes the screen, as there are no
                    // counts to show.
                    Toast.makeText(context, R.string.appToastFailed, Toast.LENGTH_LONG).show();
                    finish();
                }

            }
        }
    }
}
