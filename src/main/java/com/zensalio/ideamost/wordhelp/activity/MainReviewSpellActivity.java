/*
 * Runs one round of spelling review: the level's words are fetched from the server and shown one
 * at a time, and what the user types on the KeyboardUtil keyboard is graded against the word.
 * onCreate wires the views and the Enter callback, then getData posts a request whose reply
 * reaches MyHandler, where whatGet builds wordList and calls changePage. Next raises index and
 * calls changePage again; once index passes the last word, changePage posts the round's results
 * and the whatSave reply shows the finish panel. index, wordList, isSubmit and the three result
 * lists are shared by all of these steps. Each wrong answer is also posted to the server on its
 * own as soon as it is graded.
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
import android.widget.EditText;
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
import com.zensalio.ideamost.wordhelp.util.KeyboardUtil;
import com.zensalio.ideamost.wordhelp.util.MusicPlayer;
import com.zensalio.ideamost.wordhelp.weidget.LoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 复习 - 拼写
 */
public class MainReviewSpellActivity extends BaseActivity implements View.OnClickListener {

    private Context context;

    //Loading
    private LoadingDialog dialog;

    //Handler
    private MyHandler myHandler;

    // 键盘
    private KeyboardUtil keyboardUtil;

    //数目
    private TextView otherText;

    //内容
    private EditText editText;
    //状态图标
    private ImageView statusImg;
    //句子
    private LinearLayout sentenceLayout, answerLayout;
    private TextView sentenceText, wordText, descriptionText;
    //下一个
    private TextView nextText;
    //结束
    private RelativeLayout finishLayout;
    //键盘
    private RelativeLayout keyboardLayout,numkeyboardLayout;

    //音频
    private MusicPlayer rawPlayer = new MusicPlayer();

    //下标
    private int index = 0;
    //所有单词
    private JSONArray wordList;
    //是否提交
    private boolean isSubmit;
    //复习类型
    private final int reviewType = 2;
    //handler what
    private final int whatGet = 1, whatAgain = 2, whatSave = 3;
    //用户复习错误的对象ID列表
    private List<String> userWrongReviewWordIDList = new ArrayList<>();
    //用户复习错误的单词字符串列表
    private List<String> userWrongReviewWordStrList = new ArrayList<>();
    //用户复习正确的对象ID列表
    private List<String> userRightReviewWordIDList = new ArrayList<>();

    //------------------Override------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The dialog, handler and keyboard helper are created here before getData is called at the
        // end, because getData shows the dialog and its reply is delivered to myHandler.
        super.onCreate(savedInstanceState);

        //布局
        setContentView(R.layout.activity_main_review_spell);
        //状态栏
        StatusBarCompat.setStatusBarColor(this, ContextCompat.getColor(this, R.color.mainColor));

        //变量
        context = this;

        //loading
        dialog = new LoadingDialog(context, false, null);
        //handler
        myHandler = new MyHandler(Looper.myLooper());
        //键盘
        keyboardUtil = new KeyboardUtil(context);

        //标题
        ImageView returnImg = findViewById(R.id.returnImg);
        TextView titleText = findViewById(R.id.titleText);
        otherText = findViewById(R.id.otherText);

        //内容
        editText = findViewById(R.id.editText);
        statusImg = findViewById(R.id.statusImg);
        sentenceLayout = findViewById(R.id.sentenceLayout);
        sentenceText = findViewById(R.id.sentenceText);
        wordText = findViewById(R.id.wordText);
        descriptionText = findViewById(R.id.descriptionText);
        answerLayout = findViewById(R.id.answerLayout);
        nextText = findViewById(R.id.nextText);
        finishLayout = findViewById(R.id.finishLayout);
        keyboardLayout = findViewById(R.id.keyboardLayout);
        numkeyboardLayout = findViewById(R.id.numkeyboardLayout);

        //标题
        returnImg.setOnClickListener(this);
        titleText.setText(R.string.activityMainReviewTypeSpell);
        otherText.setVisibility(View.VISIBLE);

        //内容
        editText.setEnabled(false);
        // With the field disabled, text reaches it only through keyboardClick, which hands each
        // key view and editText to KeyboardUtil.
        nextText.setOnClickListener(this);

        //键盘点击回调
        keyboardUtil.setOnMoreClickListener(new KeyboardUtil.OnMoreClickListener() {
            // This is called when the keyboard's Enter key is pressed. Blank input returns at once
            // without setting isSubmit, so Next stays blocked. Every path returns false.
            @Override
            public boolean onEnterClick(View view) {
                //输入字符串
                String userAnswer = editText.getText().toString();
                //判断
                if (userAnswer.equals("")) return false;
                // This flag lets onClick accept Next; changePage clears it again for the next
                // word.
                isSubmit = true;
                //内容
                editText.setPadding(new DisplayUtil().dp2px(context, 35), 0, 0, 0);
                // The 35dp left padding and the status icon appear together here, and changePage
                // sets the padding back to 0 and hides the icon.
                statusImg.setVisibility(View.VISIBLE);
                nextText.setBackgroundResource(R.drawable.activity_main_review_next_bg_hit);

                //处理字符串
                userAnswer = replaceStr(userAnswer);

                //jsonobject
                String wordID = wordList.getJSONObject(index).getString("id");
                // The stored word goes through replaceStr too, so both sides are compared in the
                // same normalized form.
                String word = wordList.getJSONObject(index).getString("word");

                //判断大小写
                if (Character.isLowerCase(word.charAt(0))) {
                    //处理后可能为空(如只输入了空格或点)
                    if (!userAnswer.isEmpty()) {
                        // Only when the stored word starts lowercase is the first letter of both
                        // strings lowered, so "Apple" typed for "apple" counts as right. Any later
                        // letters, and words that start uppercase, are compared case-sensitively.
                        // The guard is needed because replaceStr can return an empty string, for
                        // example from ".", and substring(0, 1) throws on an empty string.
                        userAnswer = userAnswer.substring(0, 1).toLowerCase() + userAnswer.substring(1);
                    }
                    word = word.substring(0, 1).toLowerCase() + word.substring(1);
                }

                //判断对错
                if (userAnswer.equals(replaceStr(word))) {
                    //播放正确音频
                    rawPlayer.playRawAudio(context, R.raw.base_right);
                    //改状态图标为正确icon
                    statusImg.setImageResource(R.drawable.activity_main_review_answer_right);
                    //加入用户复习正确的对象ID列表
                    if (!userRightReviewWordIDList.contains(wordID) && !userWrongReviewWordIDList.contains(wordID)) {
                        // An ID is recorded only by its first result; if it is already in either
                        // list, a later attempt at the same ID in this round changes neither list.
                        userRightReviewWordIDList.add(wordID);
                    }
                } else {

                    //提交用户答错单词
                    Map<String, Object> map = new HashMap<>();
                    // The wrong answer is sent with a null handler and what -1, so no reply is
                    // handled. This call is separate from the end-of-round save in changePage.
                    map.put("reviewType", reviewType);
                    map.put("wordID", wordID);
                    map.put("word", word);
                    map.put("userAnswer", userAnswer);
                    new MainService().post(context, "/data/review/saveUserReviewWrongWord", map, null, -1);

                    //播放错误音频
                    rawPlayer.playRawAudio(context, R.raw.base_wrong);
                    //改状态图标为错误icon
                    statusImg.setImageResource(R.drawable.activity_main_review_answer_wrong);
                    //展示答案
                    answerLayout.setVisibility(View.VISIBLE);
                    //加入用户复习错误的对象ID列表
                    if (!userRightReviewWordIDList.contains(wordID) && !userWrongReviewWordIDList.contains(wordID)) {
                        // The string list gets the word as stored, without the case change above,
                        // and it grows in step with the ID list; the finish panel shows this list.
                        userWrongReviewWordIDList.add(wordID);
                        //添加用户复习错误的单词字符串列表
                        userWrongReviewWordStrList.add(wordList.getJSONObject(index).getString("word"));
                    }
                }

                //收起键盘
                keyboardLayout.setVisibility(View.GONE);
                // Hiding the keyboard stops further input for this word until changePage makes it
                // visible again.
                return false;
            }
        });

        //请求网络数据
        getData();
    }

    //获取数据
    private void getData() {
        // The whatGet branch of MyHandler dismisses this dialog.
        dialog.show();
        //发送请求.
        Map<String, Object> map = new HashMap<>();
        // The same levelID extra is sent again in the reset request.
        map.put("levelID", getIntent().getStringExtra("levelID"));
        map.put("reviewType", reviewType);
        new MainService().post(context, "/data/review/getUserReviewWordList_new", map, myHandler, whatGet);
    }

    //------------------OnClick------------------
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.returnImg:  // 返回
            case R.id.finishReturnImg:  // 结束-返回
                finish();
                break;
            case R.id.nextText: // 下一个
                // Next is ignored until Enter has graded the current answer.
                if (!isSubmit) return;
                // index may now be one past the last word; changePage treats that as the end of
                // the round.
                index++;
                changePage();
                break;
            // Starts a new round: the status bar color that changePage set for the finish screen
            // is put back, index and the result lists are reset, and the words are fetched again.
            case R.id.finishBtnText: // 结束-按钮(开始下一轮)
                StatusBarCompat.setStatusBarColor(this, ContextCompat.getColor(this, R.color.mainColor));
                index = 0;
                userWrongReviewWordIDList = new ArrayList<>();
                userWrongReviewWordStrList = new ArrayList<>();
                userRightReviewWordIDList = new ArrayList<>();
                finishLayout.setVisibility(View.GONE);
                getData();
                break;
        }
    }

    //改变页面
    private void changePage() {
        //是否已经完成
        if (index > wordList.size() - 1) {

            //播放完成音频
            rawPlayer.playRawAudio(context, R.raw.base_finish);
            //状态栏
            StatusBarCompat.setStatusBarColor(this, ContextCompat.getColor(this, R.color.mainColorFinishBg));
            //完成复习
            Map<String, Object> map = new HashMap<>();
            // This branch runs after Next is pressed on the last word; with 5 words, index 5 fails
            // the size - 1 = 4 check. Both ID lists are sent as JSON strings.
            map.put("reviewType", reviewType);
            map.put("userWrongReviewWordIDList", JSON.toJSONString(userWrongReviewWordIDList));
            map.put("userRightReviewWordIDList", JSON.toJSONString(userRightReviewWordIDList));
            dialog.show();
            // The reply arrives on whatSave, which shows the finish panel.
            new MainService().post(context, "/data/review/saveUserReviewWord", map, myHandler, whatSave);

        } else {
            //下一个
            isSubmit = false;
            //内容
            editText.setText(null);
            // Clearing the text and resetting the padding, icon, answer panel, keyboard and button
            // style undoes what onEnterClick changed for the previous word.
            editText.setPadding(0, 0, 0, 0);
            statusImg.setVisibility(View.GONE);

            answerLayout.setVisibility(View.INVISIBLE);
            keyboardLayout.setVisibility(View.VISIBLE);
            nextText.setBackgroundResource(R.drawable.activity_main_review_next_bg);

            //赋值
            otherText.setText((index + 1) + "/" + wordList.size());
            // The counter is shown 1-based, so index 2 of 10 words reads "3/10".
            wordText.setText(wordList.getJSONObject(index).getString("word"));
            descriptionText.setText(wordList.getJSONObject(index).getString("description"));

            //句子
            JSONArray sentenceArray = wordList.getJSONObject(index).getJSONArray("sentenceList");
            // Only the first entry of sentenceList is used.
            if (sentenceArray != null && sentenceArray.size() > 0) {
                //获取句子
                String sentence = (String) sentenceArray.getJSONObject(0).get("sentence");

                if (sentence != null) {
                    //获取句子数组
                    String[] sentenceStrArray = sentence.split("#");

                    // Parts at odd positions after splitting on '#' are replaced by a blank, so "I
                    // #ate# an apple" splits into "I ", "ate", " an apple" and becomes "I ______
                    // an apple".
                    StringBuilder stringBuilder = new StringBuilder();
                    for (int i = 0; i < sentenceStrArray.length; i++) {
                        if (i % 2 != 0) {
                            stringBuilder.append("______");
                        } else {
                            stringBuilder.append(sentenceStrArray[i]);
                        }
                    }
                    sentenceText.setText(stringBuilder);
                    sentenceLayout.setVisibility(View.VISIBLE);
                    // The return skips the line below that hides the sentence area.
                    return;
                }
            }
            // This line is reached when there is no sentence list, it is empty, or its first
            // sentence is null.
            sentenceLayout.setVisibility(View.GONE);

        }
    }

    /**
     * 处理字符串
     *
     * @param str:字符串
     * @return 处理后的字符串
     */
    private String replaceStr(String str) {
        //替换多位空格
        while (str.contains("  ")) {
            str = str.replace("  ", " ");
        }
        //替换特殊字符
        return str.trim().replace("...", " ")
                .replace("\u2026", " ")
                .replace(".", "")
                .replace("\u2018", "'")
                .replace("\u2019", "'")
                .replace("\u201c", "\"")
                .replace("\u201d", "\"");
    }

    /**
     * 键盘点击
     *
     * @param view keyboardView
     */
    public void keyboardClick(View view) {
        keyboardUtil.keyboardClick(view, editText);
    }

    //------------------Handler------------------
    private class MyHandler extends Handler {

        /**
         * The looper comes from onCreate, so replies are handled on the thread that created the
         * activity.
         */
        private MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // onDestroy nulls myHandler, so a message that arrives after that is dropped here.
            super.handleMessage(msg);
            //页面已销毁
            if (myHandler == null) return;
            // 转换json
            JSONObject jsonObject = (JSONObject) msg.obj;
            //获取数据回调
            if (msg.what == whatGet) {
                dialog.dismiss();
                // A state of 0 counts as success; a missing reply or any other state shows a toast
                // and closes the screen.
                if (jsonObject == null || jsonObject.getIntValue("state") != 0) {
                    Toast.makeText(context, R.string.appToastFailed, Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }

                //分割数据
                JSONArray userWrongReviewWordList = jsonObject.getJSONArray("userWrongReviewWordList");
                // Words answered wrong earlier come first in wordList, followed by words not yet
                // reviewed.
                JSONArray userNotReviewWordList = jsonObject.getJSONArray("userNotReviewWordList");
                //赋值
                wordList = new JSONArray();
                wordList.addAll(userWrongReviewWordList);
                wordList.addAll(userNotReviewWordList);

                //判断
                if (wordList.size() > 0) {
                    //改变页面
                    changePage();
                } else {
                    //提示对话框
                    AlertDialog alertDialog = new AlertDialog.Builder(context, R.style.alertDialog).create();
                    // When no words come back, a dialog that cannot be dismissed asks whether to
                    // reset the level's review progress or leave.
                    alertDialog.setCancelable(false);
                    alertDialog.show();
                    Window window = alertDialog.getWindow();
                    if (window == null) return;

                    //布局
                    window.setContentView(R.layout.alert_dialog);

                    //获取控件
                    TextView titleText = window.findViewById(R.id.titleText);
                    TextView cancelText = window.findViewById(R.id.cancelText);
                    TextView confirmText = window.findViewById(R.id.confirmText);

                    //赋值
                    titleText.setText(getString(R.string.activityMainReviewNoneTitle));
                    // cancelText carries the "yes" label and starts the reset; confirmText carries
                    // the "no" label and closes the screen.
                    cancelText.setText(getString(R.string.activityMainReviewNoneYes));
                    confirmText.setText(getString(R.string.activityMainReviewNoneNo));
                    cancelText.setTextColor(ContextCompat.getColor(context, R.color.mainColor));
                    confirmText.setTextColor(ContextCompat.getColor(context, R.color.c999999));

                    //是:重置后重新复习
                    cancelText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            alertDialog.dismiss();
                            //loading框
                            dialog.show();
                            //重置用户复习列表
                            Map<String, Object> map = new HashMap<>();
                            map.put("levelID", getIntent().getStringExtra("levelID"));
                            map.put("reviewType", reviewType);
                            // The reset reply comes back as whatAgain, which fetches the words
                            // again.
                            new MainService().post(context, "/data/review/userReviewWordReset", map, myHandler, whatAgain);
                        }
                    });
                    //否:退出
                    confirmText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            alertDialog.dismiss();
                            finish();
                        }
                    });
                }
            } else if (msg.what == whatAgain) {
                // The reset reply is not checked; the list is fetched again whatever it says.
                getData();
            } else if (msg.what == whatSave) {
                dialog.dismiss();
                if (jsonObject == null || jsonObject.getIntValue("state") != 0) {
                    Toast.makeText(context, R.string.appToastFailed, Toast.LENGTH_LONG).show();
                    // On failure the finish panel stays hidden and index stays past the end while
                    // isSubmit is still true, so pressing Next again calls changePage and sends
                    // the save again.
                    return;
                }

                //显示结束页面
                finishLayout.setVisibility(View.VISIBLE);

                //布局
                RelativeLayout finishTotalLayout = findViewById(R.id.finishTotalLayout);
                ImageView finishReturnImg = findViewById(R.id.finishReturnImg);
                LinearLayout finishContentRightLayout = findViewById(R.id.finishContentRightLayout);
                LinearLayout finishContentWrongLayout = findViewById(R.id.finishContentWrongLayout);
                TextView finishContentListText = findViewById(R.id.finishContentListText);
                ListView finishContentList = findViewById(R.id.finishContentList);
                TextView finishBtnText = findViewById(R.id.finishBtnText);
                // These listeners are set each time the finish panel is shown and lead to onClick.
                finishReturnImg.setOnClickListener(MainReviewSpellActivity.this);
                finishBtnText.setOnClickListener(MainReviewSpellActivity.this);

                //判断有无错误数据
                if (userWrongReviewWordStrList.size() > 0) {
                    // When there were mistakes, the wrong-word list and the restart button are
                    // shown. The list height is set to 0.45 times the second value returned by
                    // getDisplayWindow.
                    finishTotalLayout.setPadding(0, new DisplayUtil().dp2px(context, 40), 0, 0);
                    //正确
                    finishContentRightLayout.setVisibility(View.GONE);
                    //错误
                    finishContentWrongLayout.setVisibility(View.VISIBLE);
                    finishBtnText.setVisibility(View.VISIBLE);
                    //修改list高度
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) finishContentList.getLayoutParams();
                    layoutParams.height = (int) (new DisplayUtil().getDisplayWindow(MainReviewSpellActivity.this)[1] * 0.45);
                    finishContentList.setLayoutParams(layoutParams);
                    //赋值
                    finishContentListText.setText(getString(R.string.activityMainReviewFinishWrongTitle, userWrongReviewWordStrList.size()));
                    // The adapter gets the words as stored, in the order they were first answered
                    // wrong.
                    finishContentList.setAdapter(new MainReviewFinishAdapter(context, userWrongReviewWordStrList));

                } else {
                    finishTotalLayout.setPadding(0, 0, 0, 0);
                    //返回键
                    finishReturnImg.setOnClickListener(MainReviewSpellActivity.this);
                    //正确
                    finishContentRightLayout.setVisibility(View.VISIBLE);
                    //错误
                    finishContentWrongLayout.setVisibility(View.GONE);
                    // With no mistakes, only the success view and the return icon remain; there is
                    // no restart button.
                    finishBtnText.setVisibility(View.GONE);
                }

            }
        }
    }

    //------------------Destroy------------------
    @Override
    protected void onDestroy() {
        context = null;
        dialog = null;
        // Pending replies are removed, and nulling the field makes any handleMessage call that
        // still arrives return at its first check.
        myHandler.removeCallbacksAndMessages(null);
        myHandler = null;
        keyboardUtil = null;
        otherText = null;
        editText = null;
        statusImg = null;
        sentenceLayout = null;
        answerLayout = null;
        sentenceText = null;
        wordText = null;
        descriptionText = null;
        nextText = null;
        finishLayout = null;
        keyboardLayout = null;
        // The audio is stopped before the player is released, so a sound that is still playing
        // does not outlive the screen.
        rawPlayer.stopPlay();
        rawPlayer = null;
        wordList = null;
        userWrongReviewWordIDList = null;
        userWrongReviewWordStrList = null;
        userRightReviewWordIDList = null;
        super.onDestroy();
    }
}
