/*
 * Runs a four-choice meaning quiz over one level's review words. getData posts the level ID and
 * review type, and the whatGet reply fills wordList before changePage shows wordList[index]. A
 * tapped choice goes to choose, which sets isSubmit, marks the result and records the word ID in
 * the right or wrong list. Next moves index on, but only once isSubmit is set. Once index passes
 * the end, changePage posts both ID lists and the whatSave reply opens the finish panel. Its retry
 * button clears the lists and calls getData again.
 */
package com.zensalio.ideamost.wordhelp.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.githang.statusbar.StatusBarCompat;
import com.zensalio.ideamost.wordhelp.R;
import com.zensalio.ideamost.wordhelp.adapter.MainReviewFinishAdapter;
import com.zensalio.ideamost.wordhelp.service.MainService;
import com.zensalio.ideamost.wordhelp.util.DisplayUtil;
import com.zensalio.ideamost.wordhelp.util.MusicPlayer;
import com.zensalio.ideamost.wordhelp.weidget.LoadingDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Meaning review: shows each word with four meanings, its own and three others taken from the
 * level's word list, and posts the right and wrong word IDs when the list ends. Previously wrong
 * words come first in the list.
 */
public class MainReviewMeanActivity extends BaseActivity implements View.OnClickListener {
    private Context context;
    private LoadingDialog dialog;
    private MyHandler myHandler;
    private TextView otherText;
    private TextView wordText;
    private ImageView statusImg;
    private TextView[] meanTexts;
    private TextView nextText;
    private RelativeLayout finishLayout;
    /**
     * Plays the right, wrong and finish sounds from raw resources.
     */
    private MusicPlayer rawPlayer = new MusicPlayer();
    /**
     * Sent with every request so the server treats this as the meaning review type.
     */
    private final int reviewType = 3;
    /**
     * Cursor into wordList. It moves past the last entry once the quiz ends, which is how
     * changePage knows to save.
     */
    private int index = 0;
    /**
     * Set by choose and cleared by changePage. While set, choice taps are ignored and Next is
     * allowed.
     */
    private boolean isSubmit;
    /**
     * Filled in the whatGet branch: previously wrong words first, then words not yet reviewed.
     */
    private JSONArray wordList;
    /**
     * Only its "description" values are read, as the source of the other three choices.
     */
    private JSONArray levelWordList;
    /**
     * Message codes that MainService passes back with each reply, so handleMessage can tell the
     * get, reset and save replies apart.
     */
    private final int whatGet = 1;
    private final int whatAgain = 2;
    private final int whatSave = 3;
    /**
     * The contains checks in choose keep each word ID in at most one of the right and wrong lists,
     * so only a word's first answer is recorded. The string list runs in step with the wrong ID
     * list and feeds the finish panel.
     */
    private List<String> userWrongReviewWordIDList = new ArrayList<>();
    private List<String> userWrongReviewWordStrList = new ArrayList<>();
    private List<String> userRightReviewWordIDList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_review_mean);

        StatusBarCompat.setStatusBarColor(this, ContextCompat.getColor(this, R.color.mainColor));

        //获取context
        context = this;
        dialog = new LoadingDialog(context, false, null);
        // Looper.myLooper() here is the main thread's looper, so replies are handled on the UI
        // thread.
        myHandler = new MyHandler(Looper.myLooper());
        // The level's words supply the other meanings. The extra arrives as a fastjson JSONArray
        // or, after parcelling, as an ArrayList of HashMap; a JSON round trip reads both.
        levelWordList = JSON.parseArray(JSON.toJSONString(getIntent().getSerializableExtra("gradeBookLevelWordList")));

        //获取控件
        ImageView returnImg = findViewById(R.id.returnImg);
        TextView titleText = findViewById(R.id.titleText);
        otherText = findViewById(R.id.otherText);
        wordText = findViewById(R.id.wordText);
        statusImg = findViewById(R.id.statusImg);
        meanTexts = new TextView[]{findViewById(R.id.meanText1), findViewById(R.id.meanText2), findViewById(R.id.meanText3), findViewById(R.id.meanText4)};
        nextText = findViewById(R.id.nextText);
        finishLayout = findViewById(R.id.finishLayout);

        //绑定点击事件
        returnImg.setOnClickListener(this);
        nextText.setOnClickListener(this);
        // All four choices share onClick and are told apart by view ID.
        for (TextView meanText : meanTexts) {
            meanText.setOnClickListener(this);
        }

        titleText.setText(R.string.activityMainReviewMeanTitle);
        // otherText shows progress in this screen rather than an action.
        otherText.setVisibility(View.VISIBLE);

        // Nothing is shown until the list arrives. The first word appears from the whatGet branch.
        getData();
    }

    //获取列表数据
    private void getData() {
        // The loading dialog is dismissed in the whatGet branch. The same path runs on first load,
        // after retry and after a reset.
        dialog.show();
        Map<String, Object> map = new HashMap<>();
        map.put("levelID", getIntent().getStringExtra("levelID"));
        map.put("reviewType", reviewType);
        new MainService().post(context, "/data/review/getUserReviewWordList_new", map, myHandler, whatGet);
    }

    @Override
    public void onClick(View view) {
        // finishReturnImg and finishBtnText only get this listener once the finish panel has been
        // shown.
        switch (view.getId()) {
            case R.id.returnImg:
            case R.id.finishReturnImg:
                finish();
                break;
            case R.id.meanText1:
            case R.id.meanText2:
            case R.id.meanText3:
            case R.id.meanText4:
                // One choice per word; later taps are ignored until the next word.
                if (!isSubmit) {
                    choose((TextView) view);
                }
                break;
            case R.id.nextText:
                if (!isSubmit) {
                    return;
                }
                // With 10 words, Next on the tenth word makes index 10, and changePage then saves
                // instead of showing a word.
                index++;
                changePage();
                break;
            case R.id.finishBtnText:
                // Retry restores the status bar colour and starts fresh counters before reloading.
                StatusBarCompat.setStatusBarColor(this, ContextCompat.getColor(this, R.color.mainColor));
                // Counters start empty so the next round's result counts only answers given in
                // that round. isSubmit is cleared later, when changePage shows the first word.
                index = 0;
                userWrongReviewWordIDList = new ArrayList<>();
                userWrongReviewWordStrList = new ArrayList<>();
                userRightReviewWordIDList = new ArrayList<>();
                finishLayout.setVisibility(View.GONE);
                getData();
                break;
        }
    }

    //选择词义
    private void choose(TextView chosenText) {
        // Set before anything else, so taps that arrive during this method's sound and colour
        // changes are ignored.
        isSubmit = true;
        statusImg.setVisibility(View.VISIBLE);
        nextText.setBackgroundResource(R.drawable.activity_main_review_next_bg_hit);
        JSONObject word = wordList.getJSONObject(index);
        String wordID = word.getString("id");
        String description = word.getString("description");
        String userAnswer = chosenText.getText().toString();
        // The right meaning is always marked, so a wrong choice shows both.
        for (TextView meanText : meanTexts) {
            // The match is by text. changePage drops other meanings equal to the word's own, so
            // exactly one choice matches.
            if (meanText.getText().toString().equals(description)) {
                meanText.setTextColor(ContextCompat.getColor(context, R.color.mainColor));
            }
        }
        if (userAnswer.equals(description)) {
            rawPlayer.playRawAudio(context, R.raw.base_right);
            statusImg.setImageResource(R.drawable.activity_main_review_answer_right);
            // If the same ID appears twice in wordList, the second answer leaves both lists
            // unchanged.
            if (!userRightReviewWordIDList.contains(wordID) && !userWrongReviewWordIDList.contains(wordID)) {
                userRightReviewWordIDList.add(wordID);
            }
        } else {
            //保存错题
            Map<String, Object> map = new HashMap<>();
            map.put("reviewType", reviewType);
            map.put("wordID", wordID);
            map.put("word", word.getString("word"));
            map.put("userAnswer", userAnswer);
            new MainService().post(context, "/data/review/saveUserReviewWrongWord", map, null, -1);
            rawPlayer.playRawAudio(context, R.raw.base_wrong);
            statusImg.setImageResource(R.drawable.activity_main_review_answer_wrong);
            chosenText.setTextColor(ContextCompat.getColor(context, R.color.mainColorRed));
            if (!userRightReviewWordIDList.contains(wordID) && !userWrongReviewWordIDList.contains(wordID)) {
                userWrongReviewWordIDList.add(wordID);
                userWrongReviewWordStrList.add(word.getString("word"));
            }
        }
    }

    //切换页面
    private void changePage() {
        //完成后保存
        if (index > wordList.size() - 1) {
            rawPlayer.playRawAudio(context, R.raw.base_finish);
            StatusBarCompat.setStatusBarColor(this, ContextCompat.getColor(this, R.color.mainColorFinishBg));
            Map<String, Object> map = new HashMap<>();
            map.put("reviewType", reviewType);
            // Both lists are sent as JSON array strings such as ["12","15"], and may be empty.
            map.put("userWrongReviewWordIDList", JSON.toJSONString(userWrongReviewWordIDList));
            map.put("userRightReviewWordIDList", JSON.toJSONString(userRightReviewWordIDList));
            // Dismissed in the whatSave branch.
            dialog.show();
            new MainService().post(context, "/data/review/saveUserReviewWord", map, myHandler, whatSave);
            return;
        }
        // Clears the previous word's answered state: choices become tappable, the status icon
        // hides and Next goes back to its idle background.
        isSubmit = false;
        statusImg.setVisibility(View.GONE);
        nextText.setBackgroundResource(R.drawable.activity_main_review_next_bg);
        // Integer addition runs before string concatenation, so index 0 of 20 shows "1/20".
        otherText.setText(index + 1 + "/" + wordList.size());
        JSONObject word = wordList.getJSONObject(index);
        wordText.setText(word.getString("word"));

        // The word's own meaning plus up to three different meanings of other level words, in
        // random order.
        String description = word.getString("description");
        List<String> others = new ArrayList<>();
        // Gathers distinct non-null meanings of level words that differ from this word's own.
        for (int i = 0; i < levelWordList.size(); i++) {
            String other = levelWordList.getJSONObject(i).getString("description");
            if (other != null && !other.equals(description) && !others.contains(other)) {
                others.add(other);
            }
        }
        // Shuffling first makes the three picked meanings random. The second shuffle moves the
        // right one off the first slot.
        Collections.shuffle(others);
        List<String> meanList = new ArrayList<>();
        meanList.add(description);
        // With fewer than three other meanings, say two, meanList holds three entries and the
        // fourth choice is hidden below.
        meanList.addAll(others.subList(0, Math.min(3, others.size())));
        Collections.shuffle(meanList);
        for (int i = 0; i < meanTexts.length; i++) {
            // Resets the colours choose set on the previous word.
            meanTexts[i].setTextColor(ContextCompat.getColor(context, R.color.c222222));
            if (i < meanList.size()) {
                meanTexts[i].setText(meanList.get(i));
                meanTexts[i].setVisibility(View.VISIBLE);
            } else {
                meanTexts[i].setVisibility(View.GONE);
            }
        }
    }

    //自定义handler对象
    private class MyHandler extends Handler {

        private MyHandler(Looper myLooper) {
            super(myLooper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // myHandler is null after onDestroy, so a reply that is still delivered then is
            // dropped.
            if (myHandler == null) {
                return;
            }
            // Can be null when the request failed, which each branch checks.
            JSONObject result = (JSONObject) msg.obj;
            if (msg.what == whatGet) {
                dialog.dismiss();
                // State 0 is the only reply treated as success.
                if (result != null && result.getIntValue("state") == 0) {
                    // Previously wrong words are asked first.
                    wordList = new JSONArray();
                    wordList.addAll(result.getJSONArray("userWrongReviewWordList"));
                    wordList.addAll(result.getJSONArray("userNotReviewWordList"));
                    if (wordList.size() > 0) {
                        changePage();
                    } else {
                        // Nothing left: reset this level's meaning review or leave.
                        final AlertDialog alertDialog = new AlertDialog.Builder(context, R.style.alertDialog).create();
                        // Not cancelable, so one of the two buttons must be used.
                        alertDialog.setCancelable(false);
                        alertDialog.show();
                        Window window = alertDialog.getWindow();
                        if (window != null) {
                            window.setContentView(R.layout.alert_dialog);
                            TextView titleText = window.findViewById(R.id.titleText);
                            TextView cancelText = window.findViewById(R.id.cancelText);
                            TextView confirmText = window.findViewById(R.id.confirmText);
                            titleText.setText(getString(R.string.activityMainReviewNoneTitle));
                            // cancelText carries the Yes label and starts the reset. confirmText
                            // carries No and closes the screen.
                            cancelText.setText(getString(R.string.activityMainReviewNoneYes));
                            confirmText.setText(getString(R.string.activityMainReviewNoneNo));
                            cancelText.setTextColor(ContextCompat.getColor(context, R.color.mainColor));
                            confirmText.setTextColor(ContextCompat.getColor(context, R.color.c999999));
                            cancelText.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    alertDialog.dismiss();
                                    dialog.show();
                                    Map<String, Object> map = new HashMap<>();
                                    map.put("levelID", getIntent().getStringExtra("levelID"));
                                    map.put("reviewType", reviewType);
                                    // The reset reply comes back as whatAgain, which reloads the
                                    // list.
                                    new MainService().post(context, "/data/review/userReviewWordReset", map, myHandler, whatAgain);
                                }
                            });
                            confirmText.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    alertDialog.dismiss();
                                    finish();
                                }
                            });
                        }
                    }
                } else {
                    // Without a list the quiz cannot run, so the screen closes.
                    Toast.makeText(context, R.string.appToastFailed, Toast.LENGTH_LONG).show();
                    finish();
                }
            } else if (msg.what == whatAgain) {
                // The reset reply is not checked. getData shows the dialog again and the whatGet
                // branch dismisses it.
                getData();
            } else if (msg.what == whatSave) {
                dialog.dismiss();
                // The finish panel appears only after a successful save. On failure the user stays
                // on the last word and Next sends the save again.
                if (result != null && result.getIntValue("state") == 0) {
                    finishLayout.setVisibility(View.VISIBLE);
                    // The finish views are looked up only here, when the panel first becomes
                    // useful.
                    RelativeLayout finishTotalLayout = findViewById(R.id.finishTotalLayout);
                    ImageView finishReturnImg = findViewById(R.id.finishReturnImg);
                    LinearLayout finishContentRightLayout = findViewById(R.id.finishContentRightLayout);
                    LinearLayout finishContentWrongLayout = findViewById(R.id.finishContentWrongLayout);
                    TextView finishContentListText = findViewById(R.id.finishContentListText);
                    ListView finishContentList = findViewById(R.id.finishContentList);
                    TextView finishBtnText = findViewById(R.id.finishBtnText);
                    finishReturnImg.setOnClickListener(MainReviewMeanActivity.this);
                    finishBtnText.setOnClickListener(MainReviewMeanActivity.this);
                    // Wrong words shown: top padding of 40 dp, a list sized to 0.45 of the second
                    // value from getDisplayWindow, and the retry button. The cast truncates, so
                    // 1999 gives 899.
                    if (userWrongReviewWordStrList.size() > 0) {
                        finishTotalLayout.setPadding(0, new DisplayUtil().dp2px(context, 40), 0, 0);
                        finishContentRightLayout.setVisibility(View.GONE);
                        finishContentWrongLayout.setVisibility(View.VISIBLE);
                        finishBtnText.setVisibility(View.VISIBLE);
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) finishContentList.getLayoutParams();
                        layoutParams.height = (int) (new DisplayUtil().getDisplayWindow(MainReviewMeanActivity.this)[1] * 0.45);
                        finishContentList.setLayoutParams(layoutParams);
                        // The wrong-word count is formatted into the list title.
                        finishContentListText.setText(getString(R.string.activityMainReviewFinishWrongTitle, userWrongReviewWordStrList.size()));
                        finishContentList.setAdapter(new MainReviewFinishAdapter(context, userWrongReviewWordStrList));
                    } else {
                        // No wrong answers: only the all-right view, with no retry button.
                        finishTotalLayout.setPadding(0, 0, 0, 0);
                        finishContentRightLayout.setVisibility(View.VISIBLE);
                        finishContentWrongLayout.setVisibility(View.GONE);
                        finishBtnText.setVisibility(View.GONE);
                    }
                } else {
                    // index stays past the end, so Next sends the save again.
                    Toast.makeText(context, R.string.appToastFailed, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Views and lists are dropped. removeCallbacksAndMessages(null) clears every queued
        // message, so no reply runs against the null fields.
        context = null;
        dialog = null;
        myHandler.removeCallbacksAndMessages(null);
        myHandler = null;
        otherText = null;
        wordText = null;
        statusImg = null;
        meanTexts = null;
        nextText = null;
        finishLayout = null;
        // Any sound still playing is stopped before the player is released.
        rawPlayer.stopPlay();
        rawPlayer = null;
        wordList = null;
        levelWordList = null;
        userWrongReviewWordIDList = null;
        userWrongReviewWordStrList = null;
        userRightReviewWordIDList = null;
        super.onDestroy();
    }
}
