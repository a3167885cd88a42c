/*
 * Walks through the level's words one by one, with index as the cursor shared by onClick and
 * changePage. changePage fills the word, phonetic, meaning and first example sentence, then clicks
 * playImg to animate the icon and play that word's audio. Next moves forward until the last word,
 * where saveData posts every word ID with the level ID instead. The whatSave reply either closes
 * the screen or leaves the last word shown for another try.
 */
package com.zensalio.ideamost.wordhelp.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.githang.statusbar.StatusBarCompat;
import com.zensalio.ideamost.wordhelp.R;
import com.zensalio.ideamost.wordhelp.service.MainService;
import com.zensalio.ideamost.wordhelp.util.MusicPlayer;
import com.zensalio.ideamost.wordhelp.weidget.LoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 开始学习
 * Shows the current level's words one at a time. After the last word the level's word ids are
 * saved as practised, the home tab is told to refresh through the "MainActivity" broadcast and the
 * screen closes.
 */
public class MainStartActivity extends BaseActivity implements View.OnClickListener {
    private Context context;
    private LoadingDialog dialog;
    private MyHandler myHandler;
    private TextView otherText;
    private ImageView playImg;
    private TextView wordText;
    private TextView phoneticText;
    private TextView descriptionText;
    private LinearLayout sentenceLayout;
    private TextView sentenceText;
    /**
     * Plays each word's audio from its "audioPath" URL. The completion listener set in onCreate
     * belongs to its MediaPlayer.
     */
    private MusicPlayer musicPlayer = new MusicPlayer();
    private JSONArray wordList;
    /**
     * Stays within the list bounds. The last index triggers the save instead of advancing.
     */
    private int index = 0;
    /**
     * Message code that MainService returns with the save reply.
     */
    private final int whatSave = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_start);
        StatusBarCompat.setStatusBarColor(this, ContextCompat.getColor(this, R.color.mainColor));

        //获取context
        context = this;
        dialog = new LoadingDialog(context, false, null);
        myHandler = new MyHandler(Looper.myLooper());
        // The extra arrives as a fastjson JSONArray or, after parcelling, as an ArrayList of
        // HashMap; a JSON round trip reads both the same way.
        wordList = JSON.parseArray(JSON.toJSONString(getIntent().getSerializableExtra("gradeBookLevelWordList")));

        //获取控件
        ImageView returnImg = findViewById(R.id.returnImg);
        TextView titleText = findViewById(R.id.titleText);
        otherText = findViewById(R.id.otherText);
        playImg = findViewById(R.id.playImg);
        wordText = findViewById(R.id.wordText);
        phoneticText = findViewById(R.id.phoneticText);
        descriptionText = findViewById(R.id.descriptionText);
        sentenceLayout = findViewById(R.id.sentenceLayout);
        sentenceText = findViewById(R.id.sentenceText);
        TextView nextText = findViewById(R.id.nextText);

        returnImg.setOnClickListener(this);
        playImg.setOnClickListener(this);
        nextText.setOnClickListener(this);

        titleText.setText(R.string.activityMainStartTitle);
        otherText.setVisibility(View.VISIBLE);

        // When playback ends, the icon is reset to its static image.
        musicPlayer.getMediaPlayer().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                playImg.setImageResource(R.drawable.activity_main_start_play_0);
            }
        });

        // Shows and plays the first word straight away.
        changePage();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.returnImg:
                finish();
                break;
            case R.id.playImg:
                // The animated drawable must be set before getDrawable can be cast to
                // AnimationDrawable and started.
                playImg.setImageResource(R.drawable.activity_main_start_play);
                AnimationDrawable drawable = (AnimationDrawable) playImg.getDrawable();
                drawable.start();
                musicPlayer.playWebAudio(context, wordList.getJSONObject(index).getString("audioPath"));
                break;
            case R.id.nextText:
                // The last word stays shown until the save succeeds, so Next can send it again.
                if (index < wordList.size() - 1) {
                    index++;
                    changePage();
                } else {
                    saveData();
                }
                break;
        }
    }

    //切换单词
    private void changePage() {
        // Pauses the previous word's audio before the next one is played.
        musicPlayer.pausePlay();
        JSONObject word = wordList.getJSONObject(index);
        // Addition runs first, so index 2 of 5 shows "3/5".
        otherText.setText(index + 1 + "/" + wordList.size());
        wordText.setText(word.getString("word"));
        descriptionText.setText(word.getString("description"));
        String phonetic = word.getString("phonetic");
        // A missing or empty phonetic hides the line. Otherwise it is shown in brackets, such as
        // "[abc]".
        if (phonetic == null || phonetic.equals("")) {
            phoneticText.setVisibility(View.GONE);
        } else {
            phoneticText.setVisibility(View.VISIBLE);
            phoneticText.setText("[" + phonetic + "]");
        }

        //例句，#号之间的单词高亮
        JSONArray sentenceList = word.getJSONArray("sentenceList");
        // Only the first sentence is used. It is null when the list is missing or empty, or when
        // the first entry has no sentence.
        String sentence = sentenceList == null || sentenceList.size() == 0 ? null : sentenceList.getJSONObject(0).getString("sentence");
        if (sentence == null) {
            sentenceLayout.setVisibility(View.GONE);
            // Clears the last word's sentence while its layout is hidden.
            sentenceText.setText(null);
        } else {
            sentenceLayout.setVisibility(View.VISIBLE);
            SpannableString title = new SpannableString(sentence.replace("#", ""));
            String[] s = sentence.split("#");
            int strPos = 0;
            for (int k = 0; k < s.length; k++) {
                int end = s[k].length();
                if (k % 2 != 0) {
                    title.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.mainColor)),
                            strPos, strPos + end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                strPos += end;
            }
            sentenceText.setText(title);
        }
        //播放音频
        playImg.performClick();
    }

    //保存学习记录
    private void saveData() {
        dialog.show();
        // Every word's ID is sent, since saving is only reached from the last word.
        List<String> idList = new ArrayList<>();
        for (int i = 0; i < wordList.size(); i++) {
            idList.add(wordList.getJSONObject(i).getString("id"));
        }
        Map<String, Object> map = new HashMap<>();
        // The level ID here comes from the "bookLevelID" extra.
        map.put("levelID", getIntent().getStringExtra("bookLevelID"));
        map.put("userPracticeWordIDList", JSON.toJSONString(idList));
        new MainService().post(context, "/data/user/saveUserPracticeWord", map, myHandler, whatSave);
    }

    private class MyHandler extends Handler {
        private MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (myHandler == null) {
                return;
            }
            JSONObject object = (JSONObject) msg.obj;
            if (msg.what == whatSave) {
                dialog.dismiss();
                // setPackage limits the refresh broadcast to this app's own receivers.
                if (object != null && object.getIntValue("state") == 0) {
                    //通知首页刷新
                    Intent intent = new Intent("MainActivity");
                    intent.setPackage(getPackageName());
                    intent.putExtra("msg", "{\"type\":\"refresh\"}");
                    sendBroadcast(intent);
                    finish();
                } else {
                    // The screen stays on the last word, so pressing Next sends the save again.
                    Toast.makeText(context, R.string.appToastFailed, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        context = null;
        dialog = null;
        // Clears queued replies, and nulling myHandler makes any late one return early.
        myHandler.removeCallbacksAndMessages(null);
        myHandler = null;
        otherText = null;
        playImg = null;
        wordText = null;
        phoneticText = null;
        descriptionText = null;
        sentenceLayout = null;
        sentenceText = null;
        // Playback is stopped before the player reference is dropped.
        musicPlayer.stopPlay();
        musicPlayer = null;
        wordList = null;
        super.onDestroy();
    }
}
