/*
 * Runs a listening-review session for one level: it fetches the words to review, plays each word's
 * audio, grades the spelling typed on a custom keyboard, and at the end saves the results and
 * shows a summary screen. getData's reply reaches MyHandler as whatGet, which builds wordList and
 * calls changePage to show the first word. The keyboard's enter callback grades the word at index,
 * and the Next button raises index and calls changePage again, which after the last word posts the
 * save whose reply (whatSave) fills the finish screen. The callbacks share index, isSubmit,
 * wordList and the three result lists, and they all run on the looper that onCreate ran on.
 */
package com.zensalio.ideamost.wordhelp.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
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

public class MainReviewListenActivity extends BaseActivity implements View.OnClickListener{
    private Context context;
    private LoadingDialog dialog;
    private MyHandler myHandler;
    private KeyboardUtil keyboardUtil;
    private TextView otherText;
    private EditText editText;
    private ImageView statusImg;
    private ImageView playImg;
    private LinearLayout sentenceLayout;
    private TextView sentenceText;
    private LinearLayout answerLayout;
    private TextView wordText;
    private TextView descriptionText;
    private TextView nextText;
    private RelativeLayout finishLayout;
    private RelativeLayout keyboardLayout;
    /**
     * Plays the current word's web audio, and its completion listener puts back the still play
     * icon; the right, wrong and finish sounds go through rawPlayer instead, so pausePlay in
     * changePage stops only the word audio.
     */
    private MusicPlayer musicPlayer = new MusicPlayer();
    private MusicPlayer rawPlayer = new MusicPlayer();
    /**
     * Sent as reviewType with every request this screen makes: fetch, reset, wrong-word save and
     * final save.
     */
    private final int reviewType = 1;
    /**
     * Position in wordList of the word on screen; Next on the last word moves it one past the end,
     * which changePage takes as the end of the session.
     */
    private int index = 0;
    /**
     * Set once the current answer has been graded; Next does nothing until then, and changePage
     * clears it for each new word.
     */
    private boolean isSubmit;
    private JSONArray wordList;
    /**
     * Message codes that MainService replies carry into MyHandler; the wrong-word save passes a
     * null handler and -1, so its reply is never handled here.
     */
    private final int whatGet = 1;
    private final int whatAgain = 2;
    private final int whatSave = 3;
    /**
     * A word ID goes into at most one of the right or wrong lists, on its first graded answer;
     * userWrongReviewWordStrList holds the matching word text, in the same order, for the finish
     * screen.
     */
    private List<String> userWrongReviewWordIDList = new ArrayList<>();
    private List<String> userWrongReviewWordStrList = new ArrayList<>();
    private List<String> userRightReviewWordIDList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_review_listen);

        StatusBarCompat.setStatusBarColor(this, ContextCompat.getColor(this,R.color.mainColor));

        //获取context
        context = this;
        //获取LoadingDialog
        dialog = new LoadingDialog(context,false,null);
        //获取handler
        myHandler = new MyHandler(Looper.myLooper());
        //获取KeyboardUtil
        keyboardUtil = new KeyboardUtil(context);

        //获取控件
        ImageView returnImg = findViewById(R.id.returnImg);
        TextView titleText = findViewById(R.id.titleText);
        otherText = findViewById(R.id.otherText);
        editText = findViewById(R.id.editText);
        statusImg = findViewById(R.id.statusImg);
        playImg = findViewById(R.id.playImg);
        sentenceLayout = findViewById(R.id.sentenceLayout);
        sentenceText = findViewById(R.id.sentenceText);
        wordText = findViewById(R.id.wordText);
        descriptionText = findViewById(R.id.descriptionText);
        answerLayout = findViewById(R.id.answerLayout);
        nextText = findViewById(R.id.nextText);
        finishLayout = findViewById(R.id.finishLayout);
        keyboardLayout = findViewById(R.id.keyboardLayout);

        //绑定点击事件
        returnImg.setOnClickListener(this);
        playImg.setOnClickListener(this);
        nextText.setOnClickListener(this);

        //设置页面资源
        titleText.setText(R.string.activityMainReviewTypeListen);
        otherText.setVisibility(View.VISIBLE);
        // Disabled, so text reaches it only through keyboardClick and KeyboardUtil.
        editText.setEnabled(false);

        //设置mediaPlayer播放事件
        musicPlayer.getMediaPlayer().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                playImg.setImageResource(R.drawable.activity_main_review_listen_play_3);
            }
        });

        //设置键盘事件
        keyboardUtil.setOnMoreClickListener(new KeyboardUtil.OnMoreClickListener() {
            @Override
            public boolean onEnterClick(View view) {
                // An empty answer returns before grading, so isSubmit stays false and Next stays
                // blocked.
                String userAnswer = editText.getText().toString();
                if(userAnswer.equals("")){
                    return false;
                }
                isSubmit = true;
                statusImg.setVisibility(View.VISIBLE);
                nextText.setBackgroundResource(R.drawable.activity_main_review_next_bg_hit);
                String result = replaceStr(userAnswer);
                String wordID=wordList.getJSONObject(index).getString("id");
                String word = wordList.getJSONObject(index).getString("word");
                //大小写修正
                char firstWordLetter = word.charAt(0);
                // When the expected word starts in lower case, the answer's first letter is
                // lowered too, so "Apple" passes for "apple"; for a word such as "London" no
                // change is made, and "london" fails.
                if(Character.isLowerCase(firstWordLetter)){
                    //处理后可能为空(如只输入了空格或点)
                    if(!result.isEmpty()){
                        result = result.substring(0,1).toLowerCase() + result.substring(1);
                    }
                    word = word.substring(0,1).toLowerCase() + word.substring(1);
                }
                // Both sides go through replaceStr, so a period in the stored word does not count:
                // "Mr." is compared as "Mr".
                if(result.equals(replaceStr(word))){
                    rawPlayer.playRawAudio(context,R.raw.base_right);
                    statusImg.setImageResource(R.drawable.activity_main_review_answer_right);
                    //写入答对集合
                    if(!userRightReviewWordIDList.contains(wordID) && !userWrongReviewWordIDList.contains(wordID)){
                        userRightReviewWordIDList.add(wordID);
                    }
                }else {
                    //保存错题
                    Map<String,Object> map = new HashMap<>();
                    map.put("reviewType",reviewType);
                    map.put("wordID",wordID);
                    map.put("word",word);
                    map.put("userAnswer",result);
                    new MainService().post(context,"/data/review/saveUserReviewWrongWord", map, null, -1);
                    //显示结果
                    rawPlayer.playRawAudio(context,R.raw.base_wrong);
                    statusImg.setImageResource(R.drawable.activity_main_review_answer_wrong);
                    // Reveals the word and description that changePage already filled in for this
                    // index.
                    answerLayout.setVisibility(View.VISIBLE);
                    //写入错题集合
                    if(!userRightReviewWordIDList.contains(wordID) && !userWrongReviewWordIDList.contains(wordID)){
                        userWrongReviewWordIDList.add(wordID);
                        // Stores the word text as it came from wordList, not the case-adjusted
                        // copy, for the finish screen's list.
                        userWrongReviewWordStrList.add(wordList.getJSONObject(index).getString("word"));
                    }
                }
                // The keyboard stays hidden until changePage shows it again for the next word.
                keyboardLayout.setVisibility(View.GONE);
                return false;
            }
        });

        getData();

    }

    //获取列表数据
    private void getData(){
        //显示加载框
        dialog.show();
        // The levelID comes from the starting intent, and the reply arrives as whatGet, where the
        // loading dialog shown above is dismissed.
        Map<String,Object> map = new HashMap<>();
        map.put("levelID",getIntent().getStringExtra("levelID"));
        map.put("reviewType",reviewType);
        new MainService().post(context,"/data/review/getUserReviewWordList_new", map, myHandler, whatGet);
    }

    @Override
    public void onClick(View view) {
        // Handles the header's return and play views, Next, and the finish screen's return and
        // retry views, whose listeners are set in the whatSave branch.
        switch(view.getId()){
            case R.id.returnImg:
            case R.id.finishReturnImg:
                finish();
                break;
            case R.id.playImg:
                // The animated drawable has to be set before the cast, since getDrawable must
                // return an AnimationDrawable; the completion listener swaps it for the still
                // frame when the audio ends.
                playImg.setImageResource(R.drawable.activity_main_review_listen_play);
                AnimationDrawable animationDrawable = (AnimationDrawable)playImg.getDrawable();
                animationDrawable.start();
                musicPlayer.playWebAudio(context,(String) wordList.getJSONObject(index).get("audioPath"));
                break;
            case R.id.nextText:
                if(!isSubmit){
                    return;
                }
                index++;
                changePage();
                break;
            case R.id.finishBtnText:
                // Retry puts back the status bar colour that the finish step changed, starts index
                // and the result lists over, and fetches again, so the server's new list decides
                // which words come up.
                StatusBarCompat.setStatusBarColor(this, ContextCompat.getColor(this,R.color.mainColor));
                index = 0;
                userWrongReviewWordIDList = new ArrayList<>();
                userWrongReviewWordStrList = new ArrayList<>();
                userRightReviewWordIDList = new ArrayList<>();
                finishLayout.setVisibility(View.GONE);
                getData();
                break;
        }
    }

    //切换页面
    private void changePage(){
        // Stops the previous word's audio before either the finish sound or the next word's audio
        // starts.
        pausePlay();
        //完成书写后
        if(index > wordList.size() - 1){
            //播放声音
            rawPlayer.playRawAudio(context,R.raw.base_finish);
            //切换状态栏颜色
            StatusBarCompat.setStatusBarColor(this, ContextCompat.getColor(this,R.color.mainColorFinishBg));
            Map<String,Object> map = new HashMap<>();
            map.put("reviewType",reviewType);
            // Each list is sent as a JSON array string, for example ["12","40"].
            map.put("userWrongReviewWordIDList", JSON.toJSONString(userWrongReviewWordIDList));
            map.put("userRightReviewWordIDList", JSON.toJSONString(userRightReviewWordIDList));
            //显示加载框
            dialog.show();
            new MainService().post(context,"/data/review/saveUserReviewWord", map, myHandler, whatSave);
        }else{
            //播放音频
            playImg.performClick();
            //重置编辑框
            isSubmit = false;
            editText.setText(null);
            statusImg.setVisibility(View.GONE);
            answerLayout.setVisibility(View.INVISIBLE);
            keyboardLayout.setVisibility(View.VISIBLE);
            nextText.setBackgroundResource(R.drawable.activity_main_review_next_bg);
            // Java evaluates left to right, so index + 1 is added as numbers before the text is
            // joined: index 2 of 10 words shows "3/10".
            otherText.setText(index + 1 + "/" + wordList.size());
            wordText.setText(wordList.getJSONObject(index).getString("word"));
            descriptionText.setText(wordList.getJSONObject(index).getString("description"));
            JSONArray sentenceList = wordList.getJSONObject(index).getJSONArray("sentenceList");
            if(sentenceList != null && sentenceList.size() > 0){
                String sentence = (String) sentenceList.getJSONObject(0).get("sentence");
                if(sentence != null){
                    String[] sentenceArray = sentence.split("#");
                    StringBuilder result = new StringBuilder();
                    for(int i=0; i<sentenceArray.length; i++){
                        if(i % 2 != 0){
                            result.append("______");
                        }else{
                            result.append(sentenceArray[i]);
                        }
                    }
                    sentenceText.setText(result);
                    sentenceLayout.setVisibility(View.VISIBLE);
                }else{
                    sentenceLayout.setVisibility(View.GONE);
                }
            }else{
                sentenceLayout.setVisibility(View.GONE);
            }
        }
    }

    //暂停播放
    private void pausePlay(){
        musicPlayer.pausePlay();
        playImg.setImageResource(R.drawable.activity_main_review_listen_play_3);
    }

    //预处理字符串
    private String replaceStr(String str){
        // Each pass halves runs of spaces, so the loop ends with no double spaces. The ellipsis
        // replacements must come before periods are removed, or "wait...now" would become
        // "waitnow" instead of "wait now". Example: "  Mr.  Smith… " becomes "Mr. Smith…", then
        // "Mr. Smith ", then "Mr Smith ", and finally "Mr Smith".
        while(str.contains("  ")) {
            str = str.replace("  ", " ");
        }
        str = str.trim()
                .replace("...", " ")
                .replace("…", " ")
                .replace(".", "")
                .replace("‘", "'")
                .replace("’", "'")
                .replace("“", "\"")
                .replace("”", "\"")
                // Spaces next to replaced periods and ellipses are collapsed again.
                .replaceAll(" {2,}", " ")
                .trim();
        return str;
    }

    //KeyboardUtil单击事件
    public void keyboardClick(View view){
        // Passes each key view to KeyboardUtil, which edits editText and calls onEnterClick for
        // the enter key.
        keyboardUtil.keyboardClick(view,editText);
    }

    //自定义handler对象
    private class MyHandler extends Handler {

        /**
         * Built with the looper of the thread that ran onCreate, so replies are handled on that
         * thread.
         */
        private MyHandler(Looper myLooper){
            super(myLooper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // onDestroy sets myHandler to null, so any message delivered after teardown is dropped
            // here.
            if(myHandler == null){
                return;
            }
            // The reply may be null; both the whatGet and whatSave branches count it as success
            // only when it is not null and its state is 0.
            JSONObject result = (JSONObject) msg.obj;
            if(msg.what == whatGet){
                dialog.dismiss();
                if(result != null && result.getIntValue("state") == 0){
                    JSONArray userWrongReviewWordList = result.getJSONArray("userWrongReviewWordList");
                    JSONArray userNotReviewWordList = result.getJSONArray("userNotReviewWordList");
                    // Words the user got wrong before come first, followed by words not yet
                    // reviewed.
                    wordList = new JSONArray();
                    wordList.addAll(userWrongReviewWordList);
                    wordList.addAll(userNotReviewWordList);
                    if(wordList.size() > 0){
                        //修改页面
                        changePage();
                    }else{
                        // With nothing left to review, the user must choose: cancelText, labelled
                        // yes, resets the level's review, and confirmText closes the screen;
                        // setCancelable(false) blocks dismissing it any other way.
                        final AlertDialog alertDialog = new AlertDialog.Builder(context,R.style.alertDialog).create();
                        alertDialog.setCancelable(false);
                        alertDialog.show();
                        Window window = alertDialog.getWindow();
                        if(window != null){
                            window.setContentView(R.layout.alert_dialog);
                            TextView titleText = window.findViewById(R.id.titleText);
                            TextView cancelText = window.findViewById(R.id.cancelText);
                            TextView confirmText = window.findViewById(R.id.confirmText);
                            titleText.setText(getString(R.string.activityMainReviewNoneTitle));
                            cancelText.setText(getString(R.string.activityMainReviewNoneYes));
                            confirmText.setText(getString(R.string.activityMainReviewNoneNo));
                            cancelText.setTextColor(ContextCompat.getColor(context,R.color.mainColor));
                            confirmText.setTextColor(ContextCompat.getColor(context,R.color.c999999));
                            cancelText.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    alertDialog.dismiss();
                                    //显示加载框
                                    dialog.show();
                                    Map<String,Object> map = new HashMap<>();
                                    map.put("levelID",getIntent().getStringExtra("levelID"));
                                    map.put("reviewType",reviewType);
                                    // The reply comes back as whatAgain, which fetches the list
                                    // again; the loading dialog shown here is dismissed in the
                                    // whatGet branch.
                                    new MainService().post(context,"/data/review/userReviewWordReset", map, myHandler, whatAgain);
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
                }else{
                    // A failed or missing fetch reply closes the screen, since there are no words
                    // to show.
                    Toast.makeText(context,R.string.appToastFailed,Toast.LENGTH_LONG).show();
                    finish();
                }
            }else if(msg.what == whatAgain){
                // Fetches again without checking the reset reply.
                getData();
            }else if(msg.what == whatSave){
                //关闭加载框
                dialog.dismiss();
                if(result != null && result.getIntValue("state") == 0){
                    // The finish views are looked up and their click listeners set on each
                    // successful save.
                    finishLayout.setVisibility(View.VISIBLE);
                    final RelativeLayout finishTotalLayout = findViewById(R.id.finishTotalLayout);
                    ImageView finishReturnImg = findViewById(R.id.finishReturnImg);
                    LinearLayout finishContentRightLayout = findViewById(R.id.finishContentRightLayout);
                    LinearLayout finishContentWrongLayout = findViewById(R.id.finishContentWrongLayout);
                    TextView finishContentListText = findViewById(R.id.finishContentListText);
                    ListView finishContentList = findViewById(R.id.finishContentList);
                    TextView finishBtnText = findViewById(R.id.finishBtnText);
                    finishReturnImg.setOnClickListener(MainReviewListenActivity.this);
                    finishBtnText.setOnClickListener(MainReviewListenActivity.this);
                    if(userWrongReviewWordStrList.size() > 0){
                        finishTotalLayout.setPadding(0,new DisplayUtil().dp2px(context,40),0,0);
                        finishContentRightLayout.setVisibility(View.GONE);
                        finishContentWrongLayout.setVisibility(View.VISIBLE);
                        finishBtnText.setVisibility(View.VISIBLE);
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) finishContentList.getLayoutParams();
                        // The list height is 0.45 of the value at index 1 of getDisplayWindow's
                        // result; for 2000 that is 900 pixels.
                        layoutParams.height = (int) (new DisplayUtil().getDisplayWindow(MainReviewListenActivity.this)[1] * 0.45);
                        finishContentList.setLayoutParams(layoutParams);
                        finishContentListText.setText(getString(R.string.activityMainReviewFinishWrongTitle,userWrongReviewWordStrList.size()));
                        finishContentList.setAdapter(new MainReviewFinishAdapter(context,userWrongReviewWordStrList));
                    }else{
                        // With no wrong words the retry button is hidden and the finish screen
                        // offers only the return view.
                        finishTotalLayout.setPadding(0,0,0,0);
                        finishReturnImg.setOnClickListener(MainReviewListenActivity.this);
                        finishContentRightLayout.setVisibility(View.VISIBLE);
                        finishContentWrongLayout.setVisibility(View.GONE);
                        finishBtnText.setVisibility(View.GONE);
                    }
                }else{
                    // index goes back to the last word, which is still shown: play reads it and
                    // Next sends the save again.
                    index--;
                    Toast.makeText(context,R.string.appToastFailed,Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        context = null;
        dialog = null;
        // Pending messages are removed before the field is set to null, and the check at the top
        // of handleMessage covers anything delivered after that.
        myHandler.removeCallbacksAndMessages(null);
        myHandler = null;
        keyboardUtil = null;
        otherText = null;
        editText = null;
        statusImg = null;
        playImg = null;
        sentenceLayout = null;
        answerLayout = null;
        sentenceText = null;
        wordText = null;
        descriptionText = null;
        nextText = null;
        finishLayout = null;
        keyboardLayout = null;
        // Both players are stopped before their references are dropped, so no audio keeps playing
        // after the screen is closed.
        musicPlayer.stopPlay();
        musicPlayer = null;
        rawPlayer.stopPlay();
        rawPlayer = null;
        wordList = null;
        userWrongReviewWordIDList = null;
        userWrongReviewWordStrList = null;
        userRightReviewWordIDList = null;
        super.onDestroy();
    }
}
